/*
 * Implements IWebDataAPI on top of a Commons DBCP connection pool for banners, services and
 * operators, and for the DELSERVICES and DELBANNERS object names. init must run first: it builds
 * the pool, and LoadQueries fills sqls with the SQL text for each required query name read from an
 * XML properties file. Every data method looks its SQL up in sqls by name. Each public method
 * turns the object-name string into an index through objtoint and picks the SQL for that index.
 * Reads borrow a pooled connection and map rows to data objects through objFactory.
 * Multi-statement writes run in one manual-commit transaction. The props field is refilled from
 * the caller's properties on reads and deletes, and it is shared by all calls on the same
 * instance.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.util.Loggers;
import com.evvitro.advertising.util.PropertiesUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class WebDB2DataAPI implements IWebDataAPI {

  /**
   * Public and static, so every instance writes to the same logger that Loggers supplies for the
   * web data API.
   */
  public static Logger logger = Loggers.loggerWebDataAPI;
  /**
   * The database stores booleans as integers, and getBooleanInt converts restriction flags using
   * these two values.
   */
  private final static int INT_TRUE = 1;
  private final static int INT_FALSE = 0;
  /**
   * Holds query name to SQL text; it stays null until LoadQueries runs, so any data method called
   * before init fails with a NullPointerException at the first sqls.get.
   */
  private HashMap sqls = null;
  /**
   * Parsed request values (intKey, strKey, startRow) set by initValues. This one object is reused
   * by every call, and getObjectsList increments its startRow in place.
   */
  PropertyValues props = new PropertyValues();
  /**
   * Position in this list is the object-type code used by every switch in the class, so entries
   * must keep this order; nametoInt returns -1 for any name not listed.
   */
  private static ArrayList objtoint = new ArrayList();
  private BasicDataSource dataSource = null;

  /**
   * Every name here must have an entry in the queries file, or LoadQueries throws. The trailing
   * index comments are not used by the code, because all lookups go by name.
   */
  String sqlNames[] = {
      "bannersGetObject",                 //0
      "servicesGetObject",                //1
      "delbannersGetObject",              //2
      "delservicesGetObject",             //3
      "bannersGetObjectsCount",           //4
      "servicesGetObjectsCount",          //5
      "delservicesGetObjectsCount",       //6
      "delbannersGetObjectsCount",        //7
      "bannersGetObjectsList",            //8
      "servicesGetObjectsList",           //9
      "delservicesGetObjectsList",        //10
      "delbannersGetObjectsList",         //11

      "bannersDelRestriction",            //12
      "bannersDelBanner",                 //13
      "bannersMoveBannToARCH",             //14
      "bannersMoveRestrToARCH",             //15
      "bannersUpdBanner",                  //16
      "bannersUpdRestriction",             //17
      "bannersInsRestriction",             //18
      "bannersInsBanner",                   //19

      "servicesInsRestriction",             //20
      "servicesInsService",                 //21
      "servicesDelRestriction",             //22
      "servicesDelService",                 //23
      "servicesDelServBanner",              //24
      "servicesDelServBannerRestriction",   //25
      "servicesMoveServToARCH"   ,          //26
      "servicesMoveRestrToARCH"   ,          //27
      "servicesMoveBanRestrToARCH"   ,          //28
      "servicesMoveBanToARCH"   ,               //29
      "servicesUpdService",                  //30
      "servicesUpdRestriction",               //31
      "servicesGetObjectByName",
      "operatorsGetObject",                //33
      "operatorsUpdOperator",               //34
      "operatorsUpdRestriction",            //35
      "operatorsGetObjectsCount",           //36
      "operatorsGetObjectsList"            //37
  };

  /**
   * Run in this order inside one transaction by doServiceDelete. All four MoveToARCH queries
   * execute before any Del query, so rows are read for the move before the deletes remove them.
   * Reordering would move rows that are already gone.
   */
  String[] delservsql = {
      "servicesMoveServToARCH",             //26
      "servicesMoveRestrToARCH"  ,          //27
      "servicesMoveBanRestrToARCH"  ,       //28
      "servicesMoveBanToARCH"  ,            //29
      "servicesDelRestriction",             //22
      "servicesDelService",                 //23
      "servicesDelServBanner",              //24
      "servicesDelServBannerRestriction"   //25
  };

  static {
    objtoint.add("BANNERS");     //0
    objtoint.add("BANNER");      //1
    objtoint.add("SERVICES");    //2
    objtoint.add("SERVICE");     //3
    objtoint.add("DELSERVICES");  //4
    objtoint.add("DELBANNERS");   //5
    objtoint.add("OPERATORS");    //6
  }

  /**
   * Maps true to INT_TRUE (1) and false to INT_FALSE (0), for the isPeriodRestriction and
   * isCountersRestriction parameters.
   */
  private static int getBooleanInt(boolean b) {
    if (b) {
      return INT_TRUE;
    } else {
      return INT_FALSE;
    }
  }

  /**
   * Case-sensitive lookup through ArrayList.indexOf: "SERVICES" gives 2, while "services" or null
   * gives -1, which every caller treats as unknown.
   */
  private int nametoInt(String s) {
    return objtoint.indexOf(s);
  }

  /**
   * Builds one data object from the row the ResultSet cursor is on now, so callers must position
   * it first with next or absolute. Codes 0, 1 and 5 share the banner schema, 2 to 4 share the
   * service schema, and 6 uses the operator schema; any other code yields null.
   */
  private Object objFactory(int type, ResultSet rs) {
    AdvDataObject advDataObject = null;
    switch (type) {
      case 0: // Select for BANNERS
        advDataObject = Banner.setFromResultSet(rs, ASqlIndexBase.bannerSchema1);
        break;
      case 1: // Select for BANNER
        advDataObject = Banner.setFromResultSet(rs, ASqlIndexBase.bannerSchema1);
        break;
      case 2: // Select for SERVICES
        advDataObject = Service.setFromResultSet(rs, ASqlIndexBase.serviceSchema1);
        break;
      case 3: // Select for SERVICE
        advDataObject = Service.setFromResultSet(rs, ASqlIndexBase.serviceSchema1);
        break;
      case 4: // Select for DELETED SERVICES
        advDataObject = Service.setFromResultSet(rs, ASqlIndexBase.serviceSchema1);
        break;
      case 5: // Select for DELETED BANNERS
        advDataObject = Banner.setFromResultSet(rs, ASqlIndexBase.bannerSchema1);
        break;
      case 6: // Select for OPERATORS
        advDataObject = Operator.setFromResultSet(rs, ASqlIndexBase.operatorSchema1);
        break;
      default:
        break;
    }
    return advDataObject;
  }

  /**
   * Add object to data base with given parameters from properties
   *
   * @param objectName "BANNERS" or "SERVICES"
   * @param obj        object ot add (Banner or Service instance)
   * @return added object
   * @throws Exception when it cant' create beans, or it hasn't been initialized
   */
  public Object addObject(String objectName, Object obj) throws Exception {
    Object retObj = null;

    // An unknown name returns null before any cast or database work happens.
    int objectInt = nametoInt(objectName);
    if (objectInt == -1)
      return null;
    switch (objectInt) {

      case 0: // for BANNERS

        // The cast throws ClassCastException if obj is not a Banner. The returned object is the
        // inserted clone carrying the new ids, not obj itself.
        retObj = doBannerInsert((Banner) obj);
        break;

      // BANNER, SERVICE and all other names fall through with retObj still null, so only BANNERS
      // and SERVICES insert anything.
      case 1: // for BANNER. not allowed

        break;

      case 2: // for SERVICES

        retObj = doServiceInsert((Service) obj);
        break;

      case 3: // for SERVICE. not allowed

        break;
      default:
        break;

    }
    return retObj;
  }

  /**
   * Delete object from data source which can be get with given parameters from properties
   *
   * @param objectName   "BANNERS" or "SERVICES"
   * @param getPropeties properties for db query which selects object
   * @return null
   */
  public Object deleteObject(String objectName, Properties getPropeties) {
    // Fills props before the name check, so even a call with an unknown name overwrites the shared
    // props values.
    props.initValues(getPropeties, 2);
    int objectInt = nametoInt(objectName);
    if (objectInt == -1)
      return null;
    switch (objectInt) {
      case 0: // for BANNERS
        // The helper logs and rolls back on SQLException without rethrowing, so the caller gets
        // null whether or not the delete succeeded.
        doBannerDelete(props.intKey);
        break;

      case 1: // for BANNER. not allowed

        break;
      case 2: // for SERVICES
        doServiceDelete(props.intKey);
        break;
      case 3: // for SERVICE. not allowed

        break;

    }
    return null;
  }

  /**
   * Update object from data source which can be get with given parameters from properties
   *
   * @param objectName    "BANNERS", "SERVICES" or "OPERATORS"
   * @param objectContent object to update
   * @return udated object
   * @throws Exception when it cant' create beans, or it hasn't been initialized
   */
  public Object updateObject(String objectName, Object objectContent) throws Exception {

    int objectInt = nametoInt(objectName);
    // The result is the caller's own object, returned unchanged; nothing is re-read from the
    // database after the update.
    Object result = objectContent;
    if (objectInt == -1)
      return null;
    switch (objectInt) {
      case 0:  // for BANNERS
        doBannerUpdate((Banner) objectContent);
        break;
      case 1: // for BANNER. not allowed
        return null;
      case 2:   // for SERVICES
        doServiceUpdate((Service) objectContent);
        break;
      case 3:  // for SERVICE. not allowed
        return null;
      case 6: // for OPERATORS updating
        doOperatorUpdate((Operator) objectContent);
        break;
      // DELSERVICES (4) and DELBANNERS (5) reach here, run no SQL, and still return objectContent.
      default:
        break;

    }

    return result;
  }

  /**
   * Get single object from data source which can be get with given parameters from properties
   *
   * @param objectName    "BANNERS", "SERVICES", "DELSERVICES", "DELBANNERS" or "OPERATORS"
   * @param getProperties properties for db query which selects object
   * @return selected object
   * @throws Exception when it cant' create beans, or it hasn't been initialized
   */
  public Object getObject(String objectName, Properties getProperties) throws Exception {

    Object result = null;
    // The key comes from props: strKey when it is set, otherwise intKey.
    props.initValues(getProperties, 2);
    int objectInt = nametoInt(objectName);
    if (objectInt == -1)
      return null;
    String sql = null;
    boolean intKey = true;
    switch (objectInt) {
      case 0: // select for BANNERS
        sql = (String) sqls.get("bannersGetObject");
        break;

      case 1: // select for BANNER. not allowed
        return null;

      case 2: // select  for SERVICES
        // A non-null strKey takes precedence for services: the lookup goes by name, and the
        // parameter is bound as a string instead of an int.
        if (props.strKey != null) {
          sql = (String) sqls.get("servicesGetObjectByName");
          intKey = false;
          break;
        }
        sql = (String) sqls.get("servicesGetObject");
        break;

      case 3: // select for SERVICE. not allowed
        return null;
      case 4: // select for DELETED SERVICES
        sql = (String) sqls.get("delservicesGetObject");
        break;
      case 5: // select for DELETED BANNERS
        sql = (String) sqls.get("delbannersGetObject");
        break;
      case 6: // select for OPERATORS
        sql = (String) sqls.get("operatorsGetObject");
        break;
    }
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    Connection conn = null;
    try {

      conn = dataSource.getConnection();
      // Opened scroll-insensitive and read-only; only the first row is used here.
      ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); // read only resultset
      if (intKey) ps.setInt(1, props.intKey);
      else ps.setString(1, props.strKey);
      resultSet = ps.executeQuery();

      // No matching row gives null. If several rows match, only the first is mapped and the rest
      // are ignored.
      if (resultSet.next() == false) { // if result is void
        return null;
      }
      result = objFactory(objectInt, resultSet);
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      // Logged and rethrown, so the caller sees the SQLException. The finally block still returns
      // the connection and closes the statement.
      throw ex1;
    } finally {
      // The connection is closed before the statement. closeStatement also closes the statement's
      // current result set, and it logs any close error instead of throwing.
      closeConnection(conn);
      closeStatement(ps);
    }
    return result;
  }

  /**
   * Initialize classes from properties
   *
   * @param props properties
   * @return true if not errors
   * @throws Exception when it cant' create beans, or it hasn't been initialized
   */
  public boolean init(Properties props) throws Exception {
    // Each call builds a new pool and replaces the field, without closing any earlier pool. deInit
    // closes only the current one.
    dataSource = new BasicDataSource();
    dataSource.setDriverClassName(props.getProperty("driverClassName"));
    dataSource.setUsername(props.getProperty("user"));
    dataSource.setPassword(props.getProperty("password"));
    dataSource.setUrl(props.getProperty("urlDB2"));
    dataSource.setValidationQuery(props.getProperty("validationQuery"));
    // Two connections are opened when the pool starts. maxWait is 100 milliseconds, after which a
    // borrow fails with SQLException when the pool is exhausted. Prepared statements are not
    // cached by the pool.
    dataSource.setInitialSize(new Integer(2).intValue());
    dataSource.setMaxWait(100);
    dataSource.setPoolPreparedStatements(false);

    // Directory for the queries file. When configPath is absent the directory is "./", otherwise
    // configPath with "/" appended. For example, configPath "conf" and WebDataAPIQueries "q.xml"
    // give "conf/q.xml".
    String fileQuery = props.getProperty("configPath");
    if (null == fileQuery)
      fileQuery = "./";
    else fileQuery = fileQuery + "/";
    fileQuery = fileQuery + props.getProperty("WebDataAPIQueries");
    if ((fileQuery == null) || (fileQuery.length() == 0)) {
      return false;
    }
    // Surrounding whitespace is trimmed before loading. LoadQueries throws if a query is missing,
    // so init either returns true with sqls fully populated or throws.
    LoadQueries(fileQuery.trim());
    return true;
  }

  /**
   * Loads queries for data base from file
   *
   * @param fileQuery filenema
   * @throws Exception if file cannot be found or there is absent one of necessary queries
   */
  public void LoadQueries(String fileQuery) throws Exception {
    Properties sqlProps = null;
    // Reads the XML file through PropertiesUtil. A fresh map replaces sqls only after that read,
    // so a load that fails leaves sqls as it was; a query missing from the file throws with sqls
    // only partly filled.
    sqlProps = PropertiesUtil.getPropertiesFromXML(fileQuery);
    sqls = new HashMap();
    // Checks each name in sqlNames in order, and stops at the first one missing from the file.
    // That name is logged and carried in the thrown Exception.
    for (int i = 0; i < sqlNames.length; i++) {
      String sql = sqlProps.getProperty(sqlNames[i]);
      if (sql == null) {
        String errMess = new StringBuffer().append("Cant't find ").append(sqlNames[i]).append(" query in QueriesDB2DataAPI.properties.").toString();
        logger.error(errMess);
        throw new Exception(errMess);
      }
      sqls.put(sqlNames[i], sql);
    }

  }

  /**
   * Detects quantity of objects in data source  which can be get with given parameters from properties
   *
   * @param objectName    "BANNERS" or "SERVICES"
   * @param getProperties properties for db query which selects objects
   * @return quantity
   * @throws Exception if cannot detect if cannot create beans
   */
  public Integer getObjectsCount(String objectName, Properties getProperties) throws Exception {
    // Stays null when the query returns no row, so callers must handle a null count as well as -1
    // for an unknown name.
    Integer resultInt = null;
    int objectInt = nametoInt(objectName);
    if (objectInt == -1)
      return new Integer(-1);

    String sql = null;
    switch (objectInt) {
      case 0: // select for BANNERS
        sql = (String) sqls.get("bannersGetObjectsCount");
        break;
      // BANNER and SERVICE answer 1 without touching the database.
      case 1: // single BANNER
        return new Integer(1);
      case 2: // select for SERVICES
        sql = (String) sqls.get("servicesGetObjectsCount");
        break;
      case 3: // single SERVICE
        return new Integer(1);
      case 4: // select for DELETED SERVICES
        sql = (String) sqls.get("delservicesGetObjectsCount");
        break;
      case 5: // select for DELETED BANNERS
        sql = (String) sqls.get("delbannersGetObjectsCount");
        break;
      case 6: // select  for OPERATORS
        sql = (String) sqls.get("operatorsGetObjectsCount");
        break;
    }
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    Connection conn = null;
    try {

      conn = dataSource.getConnection();
      // Runs the count SQL with no bound parameters, so the count SQL must select everything it
      // counts by itself.
      ps = conn.prepareStatement(sql);
      resultSet = ps.executeQuery();

      if (resultSet.next() == false) { // if result is void
      } else
        resultInt = new Integer(resultSet.getInt("total"));
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    } finally {
      closeConnection(conn);
      closeStatement(ps);
    }
    return resultInt;

  }

  /**
   * Get array of objects from data source which can be get with given parameters from properties
   *
   * @param objectName    "BANNERS" or "SERVICES"
   * @param getProperties properties for db query which select objects
   * @param quantity      maximum for result list
   * @return list of objects from data base
   */
  public List getObjectsList(String objectName, Properties getProperties, int quantity) {

    // Reads startRow, among other values, from the caller's properties into the shared props.
    props.initValues(getProperties, 1);
    List resultList = new ArrayList();
    int objectInt = nametoInt(objectName);
    if (objectInt == -1)
      return null;
    String sql = null;
    switch (objectInt) {
      case 0: // select for BANNERS
        sql = (String) sqls.get("bannersGetObjectsList");
        break;
      case 1: // select for BANNER. not allowed
        return null;
      case 2: // select for SERVICES
        sql = (String) sqls.get("servicesGetObjectsList");
        break;
      case 3: // select for SERVICE. not allowed
        return null;
      case 4: // select for DELETED SERVICES
        sql = (String) sqls.get("delservicesGetObjectsList");
        break;
      case 5: // select for DELETED BANNERS
        sql = (String) sqls.get("delbannersGetObjectsList");
        break;
      case 6: // select  for OPERATORS
        sql = (String) sqls.get("operatorsGetObjectsList");
        break;
    }
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    Connection conn = null;
    try {

      conn = dataSource.getConnection();
      // Scroll-insensitive, so absolute positioning below can jump straight to the page start.
      ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      resultSet = ps.executeQuery();
      // result set rows are 1-based
      props.startRow++;
      // absolute returns false when the start is past the last row, which gives an empty list
      // rather than null.
      if (resultSet.absolute(props.startRow) == false)
        return resultList;
      // Collects at most quantity rows, and quantity 0 or less gives an empty list. With 5 rows,
      // startRow 3 and quantity 10, the loop adds rows 4 and 5, then isLast on row 5 returns a
      // list of two.
      for (int j = 0; j < quantity; j++) {
        resultList.add(objFactory(objectInt, resultSet));
        if (resultSet.isLast())
          return resultList;
        resultSet.next();
      }
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      // Unlike getObject, a query failure here returns null instead of throwing, so null means
      // either an error or a name not allowed.
      return null;
    } finally {
      closeConnection(conn);
      closeStatement(ps);
    }
    return resultList;
  }

  /**
   * Four statements run in one transaction on the banner id: the two MoveToARCH queries, then the
   * restriction delete, then the banner delete. Either all commit or, on SQLException, all roll
   * back. The error is only logged and never reaches deleteObject's caller.
   */
  private void doBannerDelete(int bannerId) {
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      // Auto-commit is switched off so the four statements below commit or roll back together.
      conn.setAutoCommit(false);
      ps = conn.prepareStatement((String) sqls.get("bannersMoveBannToARCH"));
      ps.setInt(1, bannerId);
      ps.executeUpdate();
      closeStatement(ps);

      ps = conn.prepareStatement((String) sqls.get("bannersMoveRestrToARCH"));
      ps.setInt(1, bannerId);
      ps.executeUpdate();
      closeStatement(ps);

      ps = conn.prepareStatement((String) sqls.get("bannersDelRestriction"));
      ps.setInt(1, bannerId);
      ps.executeUpdate();
      closeStatement(ps);

      ps = conn.prepareStatement((String) sqls.get("bannersDelBanner"));
      ps.setInt(1, bannerId);
      ps.executeUpdate();
      closeStatement(ps);
      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      rollback(conn);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * Updates the banner row, then its restriction row keyed by the banner id, and commits both
   * together. The banner's restriction must be non-null, because unlike doBannerInsert no default
   * is created here. On SQLException the error is logged and rethrown, and the connection is
   * closed in finally.
   */
  private void doBannerUpdate(Banner banner) throws SQLException {
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);
      String sql = (String) sqls.get("bannersUpdBanner");
      ps = conn.prepareStatement(sql);
      ps.setInt(1, banner.getPriority());
      ps.setFloat(2, banner.getTotalCost());
      ps.setFloat(3, banner.getPerClickCost());
      ps.setInt(4, banner.getServiceId());
      ps.setInt(5, banner.getCompanyId());
      // Parameters 6, 8, 9 and 10 all bind the same banner text, so the update SQL must have text
      // placeholders at exactly those positions.
      ps.setString(6, banner.getText());
      ps.setInt(7, banner.getGSM7_LEN());
      ps.setString(8, banner.getText());
      ps.setString(9, banner.getText());
      ps.setString(10, banner.getText());
      ps.setInt(11, banner.getUTF16_LEN());
      ps.setInt(12, banner.getState());
      // getActivationTime is taken as epoch milliseconds for the Timestamp constructor; the
      // restriction times below are converted the same way into Time and Timestamp.
      ps.setTimestamp(13, new java.sql.Timestamp(banner.getActivationTime()));
      ps.setString(14, banner.getShortName());
      ps.setInt(15, banner.getBannerId());
      ps.executeUpdate();
      closeStatement(ps);

      sql = (String) sqls.get("bannersUpdRestriction");
      Restriction restriction = banner.getRestriction();
      ps = conn.prepareStatement(sql);
      ps.setTime(1, new java.sql.Time(restriction.getBeginTime()));
      ps.setTime(2, new java.sql.Time(restriction.getEndTime()));
      ps.setInt(3, restriction.getMaxCountForPeriod());
      ps.setInt(4, restriction.getPeriod());
      ps.setTime(5, new java.sql.Time(restriction.getPeriodBetween()));
      ps.setInt(6, restriction.getMaxCount());
      ps.setInt(7, restriction.getCurrentCount());
      ps.setTimestamp(8, new java.sql.Timestamp(restriction.getLastClickTime()));
      ps.setInt(9, restriction.getCountForPeriod());
      ps.setInt(10, WebDB2DataAPI.getBooleanInt(restriction.isPeriodRestriction()));
      ps.setInt(11, WebDB2DataAPI.getBooleanInt(restriction.isCountersRestriction()));
      // The restriction row is matched by the banner id, not by a restriction id.
      ps.setInt(12, banner.getBannerId());
      ps.executeUpdate();
      closeStatement(ps);
      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    }
    finally {
      closeConnection(conn);
    }
  }

  /**
   * Works on the result of banner.clone(), filling in a default Restriction when none is set. The
   * restriction is inserted first so its generated key exists before the banner insert binds it as
   * parameter 5. Both inserts commit together, and the clone, carrying both new ids, is returned.
   */
  private Object doBannerInsert(Banner banner) throws SQLException {
    Banner bannerToInsert = (Banner) banner.clone();
    Connection conn = null;
    PreparedStatement ps = null;
    try {
      if (bannerToInsert.getRestriction() == null) {
        bannerToInsert.setRestriction(new Restriction());
      }
      Restriction restr = bannerToInsert.getRestriction();
      String sql = (String) sqls.get("bannersInsRestriction");
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      ps.setTime(1, new java.sql.Time(restr.getBeginTime()));
      ps.setTime(2, new java.sql.Time(restr.getEndTime()));
      ps.setInt(3, restr.getMaxCountForPeriod());
      ps.setInt(4, restr.getPeriod());
      ps.setTime(5, new java.sql.Time(restr.getPeriodBetween()));
      ps.setInt(6, restr.getMaxCount());
      ps.setInt(7, restr.getCurrentCount());
      ps.setTimestamp(8, new java.sql.Timestamp(restr.getLastClickTime()));
      ps.setInt(9, restr.getCountForPeriod());
      ps.setInt(10, WebDB2DataAPI.getBooleanInt(restr.isPeriodRestriction()));
      ps.setInt(11, WebDB2DataAPI.getBooleanInt(restr.isCountersRestriction()));
      ps.executeUpdate();
      ResultSet rs = ps.getGeneratedKeys();
      // Assumes the driver returns exactly one generated key. If no key row comes back, getInt
      // throws SQLException, which is logged and rethrown.
      rs.next();
      int newId = rs.getInt(1);
      bannerToInsert.getRestriction().setRestrictionId(newId);
      closeStatement(ps);

      sql = (String) sqls.get("bannersInsBanner");
      ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

      ps.setInt(1, bannerToInsert.getPriority());
      ps.setFloat(2, bannerToInsert.getTotalCost());
      ps.setFloat(3, bannerToInsert.getPerClickCost());
      ps.setInt(4, bannerToInsert.getServiceId());
      // This links the banner row to the restriction created above, which is why the restriction
      // insert must come first.
      ps.setInt(5, bannerToInsert.getRestriction().getRestrictionId());
      ps.setInt(6, bannerToInsert.getCompanyId());
      ps.setString(7, bannerToInsert.getText());
      ps.setInt(8, bannerToInsert.getGSM7_LEN());
      ps.setString(9, bannerToInsert.getText());
      ps.setString(10, bannerToInsert.getText());
      ps.setString(11, bannerToInsert.getText());
      ps.setInt(12, bannerToInsert.getUTF16_LEN());
      ps.setInt(13, bannerToInsert.getState());
      ps.setTimestamp(14, new java.sql.Timestamp(bannerToInsert.getActivationTime()));
      ps.setString(15, bannerToInsert.getShortName());
      ps.executeUpdate();
      rs = ps.getGeneratedKeys();
      rs.next();
      bannerToInsert.setBannerId(rs.getInt(1));
      closeStatement(ps);

      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    }
    finally {
      closeConnection(conn);
      // ps was already closed after the last insert, so this second close in finally only matters
      // when an exception skipped that earlier close.
      closeStatement(ps);
    }
    return bannerToInsert;
  }

  /**
   * Updates the operator name, then the operator's restriction keyed by the operator id (parameter
   * 12), and commits both together. A null restriction fails before the commit.
   */
  private void doOperatorUpdate(Operator operator) throws SQLException {
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);
      String sql = (String) sqls.get("operatorsUpdOperator");
      ps = conn.prepareStatement(sql);
      ps.setString(1, operator.getOperatorName());
      ps.setInt(2, operator.getOperatorId());
      ps.executeUpdate();
      closeStatement(ps);

      sql = (String) sqls.get("operatorsUpdRestriction");
      Restriction restriction = operator.getRestriction();
      ps = conn.prepareStatement(sql);
      ps.setTime(1, new java.sql.Time(restriction.getBeginTime()));
      ps.setTime(2, new java.sql.Time(restriction.getEndTime()));
      ps.setInt(3, restriction.getMaxCountForPeriod());
      ps.setInt(4, restriction.getPeriod());
      ps.setTime(5, new java.sql.Time(restriction.getPeriodBetween()));
      ps.setInt(6, restriction.getMaxCount());
      ps.setInt(7, restriction.getCurrentCount());
      ps.setTimestamp(8, new java.sql.Timestamp(restriction.getLastClickTime()));
      ps.setInt(9, restriction.getCountForPeriod());
      ps.setInt(10, WebDB2DataAPI.getBooleanInt(restriction.isPeriodRestriction()));
      ps.setInt(11, WebDB2DataAPI.getBooleanInt(restriction.isCountersRestriction()));
      ps.setInt(12, operator.getOperatorId());
      ps.executeUpdate();
      closeStatement(ps);
      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    }
    finally {
      closeConnection(conn);
    }
  }


  /**
   * Same two-step flow as doBannerInsert: a default Restriction if none is set, the restriction
   * insert for its generated key, then the service insert referencing it, all committed together.
   * Returns the clone carrying the new restriction and service ids.
   */
  private Object doServiceInsert(Service service) throws SQLException {
    Service serviceToInsert = (Service) service.clone();
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      if (serviceToInsert.getRestriction() == null) {
        serviceToInsert.setRestriction(new Restriction());
      }
      Restriction restr = serviceToInsert.getRestriction();
      String sql = (String) sqls.get("servicesInsRestriction");

      conn = dataSource.getConnection();
      conn.setAutoCommit(false);
      ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      ps.setTime(1, new java.sql.Time(restr.getBeginTime()));
      ps.setTime(2, new java.sql.Time(restr.getEndTime()));
      ps.setInt(3, restr.getMaxCountForPeriod());
      ps.setInt(4, restr.getPeriod());
      ps.setTime(5, new java.sql.Time(restr.getPeriodBetween()));
      ps.setInt(6, restr.getMaxCount());
      ps.setInt(7, restr.getCurrentCount());
      ps.setTimestamp(8, new java.sql.Timestamp(restr.getLastClickTime()));
      ps.setInt(9, restr.getCountForPeriod());
      ps.setInt(10, WebDB2DataAPI.getBooleanInt(restr.isPeriodRestriction()));
      ps.setInt(11, WebDB2DataAPI.getBooleanInt(restr.isCountersRestriction()));

      ps.executeUpdate();
      ResultSet rs = ps.getGeneratedKeys();
      rs.next();
      int newId = rs.getInt(1);
      serviceToInsert.getRestriction().setRestrictionId(newId);
      closeStatement(ps);

      sql = (String) sqls.get("servicesInsService");
      ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      ps.setString(1, serviceToInsert.getName());
      ps.setInt(2, serviceToInsert.getState());
      ps.setInt(3, serviceToInsert.getRestriction().getRestrictionId());
      // Parameter 4 is always this fixed string, so every service created through this class gets
      // the same value in that column.
      ps.setString(4, "BY WEB_DB2_DATA_API");
      ps.setString(5, serviceToInsert.getShortName());

      ps.executeUpdate();
      rs = ps.getGeneratedKeys();
      rs.next();
      serviceToInsert.setServiceId(rs.getInt(1));
      closeStatement(ps);

      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    }
    finally {
      closeConnection(conn);
    }
    return serviceToInsert;
  }

  /**
   * Runs each delservsql statement with the service id as its only parameter, in array order and
   * in one transaction. On SQLException the error is logged and everything is rolled back, and
   * nothing is thrown to deleteObject's caller.
   */
  private void doServiceDelete(int serviceId) {
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);

      for (int i = 0; i < delservsql.length; i++) {
        // Every query in delservsql must take exactly one parameter, the service id.
        ps = conn.prepareStatement((String) sqls.get(delservsql[i]));
        ps.setInt(1, serviceId);
        ps.executeUpdate();

        closeStatement(ps);
      }

      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);

      rollback(conn);
    } finally {
      closeConnection(conn);
    }
  }

  /**
   * Updates name, state and short name for the service id, then its restriction keyed by the same
   * id, and commits both together. On SQLException the error is logged and rethrown, and finally
   * returns the connection to the pool.
   */
  private void doServiceUpdate(Service service) throws SQLException {
    PreparedStatement ps = null;
    Connection conn = null;
    try {
      conn = dataSource.getConnection();
      conn.setAutoCommit(false);
      String sql = (String) sqls.get("servicesUpdService");
      ps = conn.prepareStatement(sql);
      ps.setString(1, service.getName());
      ps.setInt(2, service.getState());
      ps.setString(3, service.getShortName());
      ps.setInt(4, service.getServiceId());
      ps.executeUpdate();
      closeStatement(ps);

      sql = (String) sqls.get("servicesUpdRestriction");
      Restriction restriction = service.getRestriction();
      ps = conn.prepareStatement(sql);
      ps.setTime(1, new java.sql.Time(restriction.getBeginTime()));
      ps.setTime(2, new java.sql.Time(restriction.getEndTime()));
      ps.setInt(3, restriction.getMaxCountForPeriod());
      ps.setInt(4, restriction.getPeriod());
      ps.setTime(5, new java.sql.Time(restriction.getPeriodBetween()));
      ps.setInt(6, restriction.getMaxCount());
      ps.setInt(7, restriction.getCurrentCount());
      ps.setTimestamp(8, new java.sql.Timestamp(restriction.getLastClickTime()));
      ps.setInt(9, restriction.getCountForPeriod());
      ps.setInt(10, WebDB2DataAPI.getBooleanInt(restriction.isPeriodRestriction()));
      ps.setInt(11, WebDB2DataAPI.getBooleanInt(restriction.isCountersRestriction()));
      ps.setInt(12, service.getServiceId());
      ps.executeUpdate();
      closeStatement(ps);
      conn.commit();
    } catch (SQLException ex1) {
      logger.error("cannot execute query", ex1);
      throw ex1;
    }
    finally {
      closeConnection(conn);
    }
  }

  /**
   * Null-tolerant so catch blocks can call it even when getConnection itself failed and conn was
   * never assigned.
   */
  private void rollback(Connection conn) {
    if (conn != null) {
      try {
        conn.rollback();
      } catch (SQLException ex) {
        logger.error("cannot close connection", ex);
      }
    }
  }

  /**
   * Null-tolerant for the same reason. With a DBCP pool, closing hands the connection back to the
   * pool.
   */
  private void closeConnection(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException ex) {
        logger.error("cannot close connection", ex);
      }
    }
  }

  /**
   * Closes any open result set first, ignoring errors there, then closes the statement and logs
   * any failure. A null statement is ignored, so finally blocks can call this unconditionally.
   */
  private void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        if (stmt.getResultSet() != null)
          stmt.getResultSet().close();
      } catch (SQLException e) {

      }
      try {
        stmt.close();
      } catch (SQLException ex) {
        logger.error("cannot close preparedStatement", ex);
      }
    }
  }


  /**
   * Closes the connection pool created in init and always returns false.
   */
  public boolean deInit() throws Exception {
    if (dataSource != null) {
      dataSource.close();
    }
    return false;
  }

}
