/*
 * Gives the advertising code its database access over a pooled JDBC data source, implementing
 * IDataAPI. init must run first: it builds the DBCP pool from properties and calls setQueries,
 * which loads every SQL text from an XML properties file into the String fields that the query
 * methods prepare. Each query method borrows a pooled connection, runs one prepared statement or a
 * look-up followed by an insert, maps rows into Abonent, Banner, Service, Operator or ClickCounter
 * objects using the column index tables in ASqlIndexBase, and closes statement and connection in
 * finally. Per-abonent click counters exist for banners, services and operators, and
 * getSQLQueryForClickCOunters picks their SQL by owner type and function code. Most SQLExceptions
 * are logged and turned into null, -1 or a partly filled object rather than thrown.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Abonent;
import com.evvitro.advertising.dataobjects.AdvDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.ClickCounter;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;
import com.evvitro.advertising.dataobjects.TransactionInfo;
import com.evvitro.advertising.util.JDBCUtils;
import com.evvitro.advertising.util.PropertiesUtil;
import com.evvitro.advertising.util.Times;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DB2DataAPI implements IDataAPI {
	/**
	 * Receives the SQLExceptions that the methods below log and swallow.
	 */
	public static Logger logger = Logger.getLogger(DB2DataAPI.class);
	/**
	 * Separate log category that gets the SEND and ERRINFO records built by addToLog and
	 * addToLog2; no database table is written for them.
	 */
	public static Logger traffic=Logger.getLogger("com.evvitro.advertising.traffic");
    /**
     * Set in init from the property pathToDB2DataAPIQueries and read only by setQueries.
     */
    private String pathToQueries = null;
    
    
    /**
     * Every SQL field below stays null until setQueries succeeds, and each one is filled from the
     * file key of the same name, except searchBannersBySid, which comes from the key spelled
     * searchBannersbySid.
     */
    private String queryAdd = null;
    private String  searchAbonentByNumber = null, searchBannersBySid = null, searchBannersBySname = null, searchOperator = null, searchServiceBySid = null, searchServiceBySname = null;
    private String searchBannerClickCounter = null, searchServiceClickCounter = null, searchOperatorClickCounter = null;
    private String updateBannerClickCounter = null, updateServiceClickCounter = null, updateOperatorClickCounter = null;
    private String decrementBannerClickCounter = null, decrementServiceClickCounter = null, decrementOperatorClickCounter = null;
    private String incrementObjectCounter = null, decrementObjectCounter = null, decrementServiceObjectCounter = null;
    private String insertAddAbonent = null, insertBannerClickCounter = null, insertServiceClickCounter = null, insertOperatorClickCounter = null;
    private String resetBannerClickCounter = null, resetServiceClickCounter = null, resetOperatorClickCounter = null;
    private String moveBannerToArch = null, moveRestrictionToArch = null, deleteBanner = null, deleteRestriction = null;
    private String searchAbonent = null;
    private String searchBannersWithClicks = null;
    private String updBannerState = null;

    /**
     * Function codes for getSQLQueryForClickCOunters; only their being distinct within one switch
     * matters.
     */
    public static final int INCREMENT_COUNTER = 1, DECREMENT_COUNTER = 2; 
    public static final int RESET_CLICK_COUNTER = 6,
							 GET_OBJECT             = 7,      
					         INSERT_OBJECT          = 5 ;


    /**
     * Created only in init, so calling a query method before init throws NullPointerException at
     * dataSource.getConnection().
     */
    private BasicDataSource dataSource = null;

    
    /**
     *
     * @param abonentNumber String
     * @param service Service
     * @param operator Operator
     * @return Abonent
     */
    public Abonent getAbonent(String abonentNumber, Service service, Operator operator) {
		// Returns the Abonent built here, so after a SQLException the caller gets an object with
		// only its number set. One searchAbonent row carries the abonent and both counters; a
		// missing row creates the abonent with fresh operator and service periods.
		Abonent abonent = null;
		abonent =  new Abonent();
		abonent.setAbonentNumber(abonentNumber);
		Connection connection=null;
		PreparedStatement ast=null;
		try { 			
			connection = dataSource.getConnection();
			// Parameter order is service id, then abonent number; columns 1, 3 and 4, and 6 and 7
			// give the id, the operator count and end time, and the service count and end time.
			ast = connection.prepareStatement(searchAbonent);
			ast.setInt(1, service.getObjectId());
			ast.setString(2, abonentNumber); /* ABONENT_NUMBER */
			ResultSet rs = ast.executeQuery();
			if(rs.next()) {
				abonent.setObjectId(rs.getInt(1));
				// The operator counter is owned by the abonent object itself, not by the Operator,
				// unlike the service counter, which is owned by the service.
				abonent.setOperatorClickCounter(new ClickCounter(rs.getInt(3), rs.getLong(4),abonent));
				ClickCounter counter = new ClickCounter(rs.getInt(6), rs.getLong(7),service);
				counter.setAbonentId(abonent.getAbonentId());
				abonent.setServiceClickCounter(counter);
			}else{ /* Adding new abonent */
				long now = Times.current_timestamp();
				// The period is multiplied by 3,600,000 and added to now, so a period of 24 puts
				// the end 86,400,000 later than the current timestamp.
				long endPeriod = now + operator.getRestriction().getPeriod() * 1000 * 3600;
				// todo: проверить что вернул метод!
				ClickCounter operatorCounter = new ClickCounter(0, endPeriod, abonent);
				// addAbonent takes its own pooled connection, so this method holds two connections
				// while it runs; it yields -1 when the insert fails or the new row cannot be read
				// back.
				int abonentId = addAbonent(abonent, operatorCounter);
				abonent.setOperatorClickCounter(operatorCounter);

				long serviceEndPeriod = now + service.getRestriction().getPeriod() * 1000 * 3600;
				ClickCounter serviceCounter = new ClickCounter(0, serviceEndPeriod, service);
				serviceCounter.setAbonentId(abonentId);
				// The service counter row is written only when the abonent id is known, but the
				// in-memory counter is attached either way. doInsertServiceClickCounter reuses
				// this connection, binds 1 where getServiceClickCounter binds the initial count 0,
				// and recomputes its own end time.
				if(abonentId != -1)
					doInsertServiceClickCounter(connection, serviceCounter);
				abonent.setServiceClickCounter(serviceCounter);
			}
		}
		catch(SQLException eError){
			logger.error("cannot execute query or get data from ResultSet",eError);
		}finally{
			 JDBCUtils.closeStatement(ast);
			 JDBCUtils.closeConnection(connection);
			 ast=null;
			 connection=null;
		 }
		return abonent;
    }
    /**
     *
     * @param abonentNumber String
     * @return Abonent
     */
    public Abonent getAbonent(String abonentNumber) {
		// Plain look-up by number with no counters; a missing abonent is inserted through
		// addAbonent with count 0 and end 0, and the id then set on the abonent is the one
		// addAbonent read back.
		Abonent abonent = null;
		abonent =  new Abonent();
		abonent.setAbonentNumber(abonentNumber);
		Connection connection=null;
		PreparedStatement ast=null;
			 try {
				connection = dataSource.getConnection();
				 ast = connection.prepareStatement(searchAbonentByNumber);
				 ast.setString(1,abonentNumber);
	                     ResultSet rs = ast.executeQuery();
				 if(rs.next())
					 abonent.setObjectId(rs.getInt(ASqlIndexBase.IDX_ABONENT_SCHEMA1[0][0]));
				         else
					  addAbonent(abonent);
			 }
			 catch(SQLException eError){
				 logger.error("cannot execute query or get data from ResultSet",eError);
			 }finally{
				 JDBCUtils.closeStatement(ast);
				 JDBCUtils.closeConnection(connection);
				 ast=null;
				 connection=null;
			 }
			 return abonent;
   }

     /**
      * Inserts the abonent with count 0 and end time 0, then learns the id by re-running
      * searchAbonentByNumber and reading column 1. Returns -1 on SQLException or when the row is
      * not found again.
      */
     public int addAbonent(Abonent abonent) {
		 int abonentId=-1;
		 Connection connection=null;
		PreparedStatement ast=null;
		ResultSet rs=null;
		try{
			connection = dataSource.getConnection();
			ast = connection.prepareStatement(insertAddAbonent, Statement.RETURN_GENERATED_KEYS);
			ast.setString(1, abonent.getAbonentNumber());
			ast.setInt(2, 0);
			ast.setLong(3, 0l);
			ast.executeUpdate();
			// The insert statement is closed before the same connection is reused for the look-up.
			JDBCUtils.closeStatement(ast);
			ast = connection.prepareStatement(searchAbonentByNumber);
			ast.setString(1, abonent.getAbonentNumber());
			ast.executeQuery();
			rs = ast.getResultSet();
			if(rs.next()) {
			abonentId=rs.getInt(1);
			abonent.setObjectId(abonentId);
			}
	     	rs.close();
		}
		catch (SQLException eError) {
		logger.error("cannot execute query or get data from ResultSet", eError);
		return -1;
		} finally {
		JDBCUtils.closeStatement(ast);
		JDBCUtils.closeConnection(connection);
		ast=null;
		connection=null;
		rs=null;
		}
		return abonentId;
    }

    /**
     * Same insert-then-look-up as addAbonent(Abonent), but stores the given counter's count and
     * end time in the abonent row; getAbonent with three arguments uses it for the new operator
     * period.
     */
    private int addAbonent(Abonent abonent, ClickCounter counter) {
	int abonentId = -1;
	Connection connection = null;
	PreparedStatement ast = null;
	ResultSet rs = null;
	try{
	    connection = dataSource.getConnection();
	    ast = connection.prepareStatement(insertAddAbonent);
	    ast.setString(1, abonent.getAbonentNumber());
	    ast.setInt(2, counter.getClickCounter());
	    ast.setLong(3, counter.getEndPeriod());
	    ast.executeUpdate();
	    JDBCUtils.closeStatement(ast);

	    // The look-up runs on the same connection right after the insert, so it sees the inserted
	    // row under auto-commit.
	    ast = connection.prepareStatement(searchAbonentByNumber);ast.setString(1, abonent.getAbonentNumber());
	    ast.executeQuery();
	    rs = ast.getResultSet();
	    if(rs.next()){
		abonentId = rs.getInt(1);
		abonent.setObjectId(abonentId);
	    }
		} catch (SQLException eError) {
			logger.error("cannot execute query or get data from ResultSet", eError);
			return -1;
		} finally {
			JDBCUtils.closeStatement(ast);
			JDBCUtils.closeConnection(connection);
			ast = null;
			connection = null;
			rs = null;
		}
		return abonentId;
	}
    /**
     *
     * @param serviceId int
     * @return List
     */
    public List  getBanners(int serviceId) {
		 // Gives null when the failure comes before the list exists, such as getConnection
		 // failing, a list holding the rows read so far when a later row fails, and an empty list
		 // when the service has no banners.
		 ResultSet rs = null;
		 PreparedStatement ast = null;
		 List  banners=null;
		 Connection connection=null;
 			 try {
 				 connection = dataSource.getConnection();
				 ast = connection.prepareStatement(searchBannersBySid);
				 ast.setInt(1, serviceId);
				 rs = ast.executeQuery();
				 // The list is created only after the query succeeds, which is why an early
				 // failure leaves banners null.
				 banners=new ArrayList();
				 while (rs.next()) {
					banners.add(Banner.setFromResultSet(rs, ASqlIndexBase.IDX_BANNER_SCHEMA1));
 			   	 }
               	 }
 			 catch(SQLException eError){
				 logger.error("cannot execute query",eError);
			 }finally{
				 JDBCUtils.closeStatement(ast);
				 JDBCUtils.closeConnection(connection);
				 ast=null;
				 connection=null;
				 rs = null;

			 }
			 return banners;
		 }
    /**
     *
     * @param shortName String
     * @return List
     */
    public List  getBanners(String shortName) {
		 // Same result rules as getBanners(int), keyed by the banner short name.
		 ResultSet rs = null;
		 PreparedStatement ast = null;
		 List  banners=null;
		 Connection connection=null;
 			 try {
 				 connection = dataSource.getConnection();
				 ast = connection.prepareStatement(searchBannersBySname);
				 ast.setString(1, shortName);
				 rs = ast.executeQuery();
				 banners=new ArrayList();
				 while (rs.next()) {

					 // setFromResultSet reads the current row through the banner column index
					 // table, so the cursor must already be on a row.
					 banners.add((Banner)(Banner.setFromResultSet(rs,ASqlIndexBase.IDX_BANNER_SCHEMA1)));
 			   	 }
               	 }
 			 catch(SQLException eError){
				 logger.error("cannot execute query",eError);
			 }finally{
				 JDBCUtils.closeStatement(ast);
				 JDBCUtils.closeConnection(connection);
				 ast=null;
				 connection=null;
				 rs = null;
			 }
			 return banners;
		 }

    /**
     *
     * @param shortName String
     * @param abonent Abonent
     * @return List
     */
    public List getBannersWithClicks(String shortName, Abonent abonent) {
	// Parameters are the abonent's id, then the short name. Each row carries a banner plus that
	// abonent's click count and end time at the IDX_CLICKCOUNTER_SCHEMA2 positions, and each
	// counter is tied to the abonent and attached to its banner.
	ResultSet rs = null;
	PreparedStatement ast = null;
	List  banners = null;
	Connection connection = null;
	try {
	    connection = dataSource.getConnection();
		ast = connection.prepareStatement(searchBannersWithClicks);
	    ast.setInt(1, abonent.getAbonentId());
	    ast.setString(2, shortName);
	    rs = ast.executeQuery();
	    banners = new ArrayList();
	    while (rs.next()){
		Banner curBanner = (Banner)Banner.setFromResultSet(rs, ASqlIndexBase.IDX_BANNER_SCHEMA1);
		ClickCounter counter = new ClickCounter(rs.getInt(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA2[0][0]), rs.getLong(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA2[0][1]),curBanner);
		counter.setAbonentId(abonent.getAbonentId());
		curBanner.setClick(counter);
		banners.add(curBanner);
	    }
	} catch(SQLException eError) {
	    logger.error("cannot execute query",eError);
	}finally{
	    JDBCUtils.closeStatement(ast);
	    JDBCUtils.closeConnection(connection);
		ast = null;
	    connection = null;
	    rs = null;
	}
	 return banners;
    }

    /**
     * Fixed capability flags: this backend reports itself as simple, not smart.
     */
    public boolean isSmart() {
	return false;
    }

    public boolean isSimple() {
			return true;
    }
  
    /**
     * The in-memory restriction counts are lowered before the database update and are not restored
     * if it fails. Returns -1 in these cases: the decrementObjectCounter query (for a service
     * decrementServiceObjectCounter) was not configured, there is no restriction, zero rows
     * matched, or an error occurred. Otherwise it returns the updated row count. obj must be an
     * AdvDataObject. The row is found by the banner's or service's id, because the rollback passes
     * stand-ins whose restriction carries no id.
     */
    public int decrementObjectCounter(Object obj) {
	    PreparedStatement ast=null;
	    Connection connection=null;
		int res=-1;
		String sqlString=(obj instanceof Service)?decrementServiceObjectCounter:decrementObjectCounter;
	   		if(sqlString!=null) {
				Restriction rest=((AdvDataObject)(obj)).getRestriction();
				if(rest!=null) {
					rest.decreaseCountForPeriod();
					rest.decreaseCurrentCount();

					try {
				  		connection =dataSource.getConnection();
			            ast = connection.prepareStatement(sqlString);
			  	  		if(ast!=null)   {
							   ast.setInt(1, ((AdvDataObject)obj).getObjectId());
				  			   res=ast.executeUpdate();
				  			   if(res==0) res=-1;
				  		}
				   	 } catch(SQLException error){
				  		 res=-1;
					     logger.error("cannot execute query",error);
				    }
					finally{
						JDBCUtils.closeStatement(ast);
						JDBCUtils.closeConnection(connection);
					    ast=null;
						connection=null;
					}
                }
			}
			return res;
	}


    /**
     * Writes one row with queryAdd and returns 1 on success or -1 on SQLException. The service id
     * is taken from the banner, not from the service argument.
     */
    public int addQuery(String abonentNumber, Service service, Banner banner, int status, int partNumber, long sendTime, Operator operator, long period, int channel) {
		PreparedStatement ps = null;
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			ps = connection.prepareStatement(queryAdd);
			ps.setString( 1,abonentNumber);
			ps.setInt(    2,banner.getServiceId());
			ps.setInt(    3,banner.getObjectId());
			ps.setInt(    4,channel);
			ps.setInt(    5,status);
			ps.setInt(    6,partNumber);
			// sendTime is taken as milliseconds and wrapped in java.sql.Time before binding.
			ps.setTime(   7,new Time(sendTime));
			// A null operator binds id 1 instead of failing.
			if (operator==null){
				// default operator id
				ps.setInt(8,1);
			}else{
				ps.setInt(8,operator.getObjectId());
			}
	        	ps.executeUpdate();		
		}catch(SQLException error){
			logger.error("Can't execute statement",error);
			return -1;
		}finally{
	            	JDBCUtils.closeStatement(ps);
			JDBCUtils.closeConnection(connection);
		    	ps=null;
			connection=null;
		}
	        return 1;
    }

    /**
     *
     * @param serviceId int
     * @param period long
     * @return Service
     */
    public Service getService(int serviceId, long period) {
		// Returns null both when no service has this id and when the query fails; the period
		// argument plays no part in the look-up.
		ResultSet rs = null;
		PreparedStatement ast = null;
		Service service=null;
		Connection connection=null;
			try {
				connection = dataSource.getConnection();
				ast = connection.prepareStatement(searchServiceBySid);
				ast.setInt(1, serviceId);
				rs = ast.executeQuery();
				if(rs.next()) {
					service = Service.setFromResultSet(rs,ASqlIndexBase.IDX_SERVICE_SCHEMA1);
					}
               }
			catch(SQLException eError){
				logger.error("cannot execute query or get data from ResultSet",eError);
				return null;
			}finally{
				JDBCUtils.closeStatement(ast);
				JDBCUtils.closeConnection(connection);
		  		ast=null;
				connection=null;
			}
		return service;
    }
    /**
     *
     * @param name String
     * @param period long
     * @return Service
     */
   public Service getService(String name, long period) {
		// Same as the id look-up, keyed by service short name; null on no row or on SQLException.
		ResultSet rs = null;
		PreparedStatement ast = null;
		Service service=null;
		Connection connection=null;
			   try {
				    connection = dataSource.getConnection();
				    ast = connection.prepareStatement(searchServiceBySname);
				    ast.setString(1, name);
				    rs = ast.executeQuery();
				    if(rs.next()) {
					   service = Service.setFromResultSet(rs,ASqlIndexBase.IDX_SERVICE_SCHEMA1);
					}
			   	}
				catch(SQLException eError){
					   logger.error("cannot execute query ",eError);
					   return null;
				}finally{
					   JDBCUtils.closeStatement(ast);
					   JDBCUtils.closeConnection(connection);
					   ast=null;
					   connection=null;
					   rs = null;
				}
			return service;
		}

     /**
     *
     * @param opPrefix String
     * @return Operator
     */
    public Operator getOperator(String opPrefix) {
		// The operator's restriction is read from the same row through IDX_RESTRICTION_SCHEMA1[0],
		// while id and name come from columns 1 and 2. The prefix stored is the argument, not a
		// column. Returns null on no match or on error.
		ResultSet rs = null;
		PreparedStatement ast = null;
		Operator operator=null;
		Connection connection=null;
			try {
				connection = dataSource.getConnection();
				ast = connection.prepareStatement(searchOperator);
				ast.setString(1, opPrefix);
				rs = ast.executeQuery();
				if(rs.next()) {
					operator = new Operator();
					operator.setRestriction(Restriction.setFromResultSet(rs,ASqlIndexBase.IDX_RESTRICTION_SCHEMA1[0]));
					operator.setPrefix(opPrefix);
					operator.setObjectId(rs.getInt(1));   //shema id
					operator.setOperatorName(rs.getString(2));  //shema op_name
				}
			}
			catch(SQLException eError){
    		 		logger.error("cannot execute query or get data from ResultSet",eError);
					return null;
			}finally{
					 JDBCUtils.closeStatement(ast);
					 JDBCUtils.closeConnection(connection);
					 ast=null;
					 connection=null;
					 rs = null;
			}
		return operator;
    }

    /**
     *
     * @return int
     */
    public int freeResources() {
 	  // Both resource hooks do nothing and report success with 1.
 	  return 1;
	}

    public int renewResources() {
 	  return 1;
	}
  
    /**
     *
     * @param intProp Properties
     * @return boolean
     */
  public boolean  init(Properties intProp) {
	  	// Each call builds a new pool, replacing any earlier one without closing it. The driver,
	  	// credentials, URL and validation query come from the keys driverClassName, user,
	  	// password, urlDB2 and validationQuery.
	  	dataSource=new BasicDataSource();
	  	dataSource.setDriverClassName(intProp.getProperty("driverClassName"));
	  	dataSource.setUsername(intProp.getProperty("user"));
        dataSource.setPassword(intProp.getProperty("password"));
        dataSource.setUrl(intProp.getProperty("urlDB2"));
	  	dataSource.setValidationQuery(intProp.getProperty("validationQuery"));
		// DBCP maxWait is in milliseconds: a borrower waits at most 100 ms for a free connection,
		// then gets a SQLException that the query methods log.
		dataSource.setMaxWait(100);
  	 	pathToQueries=intProp.getProperty("pathToDB2DataAPIQueries");
		// With statement pooling, preparing the same SQL again on a pooled connection can reuse
		// the earlier statement.
		dataSource.setPoolPreparedStatements(true);
		int resultSetQuery=setQueries();   		
		// init succeeds only when setQueries returns 1; a missing file or key gives false.
		return resultSetQuery>0;
		}
    
  /**
   * Returns -1 if the file cannot be read or any listed key is missing. Fields are assigned only
   * after every check passes, so a failed load leaves them all null. The decrement, reset,
   * incrementObjectCounter, decrementObjectCounter and decrementServiceObjectCounter keys are not
   * in the list; when absent they stay null and are not reported.
   */
  private int setQueries(){
   Properties mFile=null;
   try {
          mFile=PropertiesUtil.getPropertiesFromXML(pathToQueries);
          }
   catch(Exception exc){
            logger.error("cannot find file with path = " + pathToQueries , exc);
	        return -1;
   }
   // Key names must match exactly, including searchBannersbySid with a lowercase b. Several
   // checked keys are not stored in any field.
   String strQuery[]=new String[]{"queryAdd","searchBannersbySid","searchBannersBySname","searchOperator",
		   "searchServiceBySid","searchServiceBySname","updBannerCounts","updAbonentCountForPeriod","updCurrentCountBanner",
		   "updOperatorCountForPeriod","updServiceCountForPeriod","searchAbonentByNumber","insertAddAbonent", "searchBannerClickCounter",
		   "searchServiceClickCounter","searchOperatorClickCounter", "insertBannerClickCounter", "insertServiceClickCounter",
		   "insertOperatorClickCounter", "updateBannerClickCounter", "updateServiceClickCounter", "updateOperatorClickCounter",
		   "moveBannerToArch","moveRestrictionToArch","deleteBanner","deleteRestriction", "searchAbonent", "searchBannersWithClicks",
           "updBannerState"};
   // The loop stops at the first missing key, so only one absent key is logged per attempt.
   for(int iIndex=0; iIndex<strQuery.length;iIndex++)
	    if(mFile.getProperty(strQuery[iIndex])==null){
		    logger.error("Cant't find "+strQuery[iIndex]+" query in QueriesDB2DataAPI.properties.");
		    return -1;
	    }
  queryAdd=mFile.getProperty("queryAdd");
  searchBannersBySid=mFile.getProperty("searchBannersbySid");
  searchBannersBySname=mFile.getProperty("searchBannersBySname");
  searchOperator=mFile.getProperty("searchOperator");
  searchServiceBySid=mFile.getProperty("searchServiceBySid");
  searchServiceBySname=mFile.getProperty("searchServiceBySname");
  searchAbonentByNumber=mFile.getProperty("searchAbonentByNumber");
  insertAddAbonent=mFile.getProperty("insertAddAbonent");
  searchBannerClickCounter=mFile.getProperty("searchBannerClickCounter");
  searchServiceClickCounter=mFile.getProperty("searchServiceClickCounter");
  searchOperatorClickCounter=mFile.getProperty("searchOperatorClickCounter");
  insertBannerClickCounter=mFile.getProperty("insertBannerClickCounter");
  insertServiceClickCounter=mFile.getProperty("insertServiceClickCounter");
  insertOperatorClickCounter=mFile.getProperty("insertOperatorClickCounter");
  updateBannerClickCounter=mFile.getProperty("updateBannerClickCounter");
  updateServiceClickCounter=mFile.getProperty("updateServiceClickCounter");
  updateOperatorClickCounter=mFile.getProperty("updateOperatorClickCounter");
  decrementBannerClickCounter=mFile.getProperty("decrementBannerClickCounter");
  decrementServiceClickCounter=mFile.getProperty("decrementServiceClickCounter");
  decrementOperatorClickCounter=mFile.getProperty("decrementOperatorClickCounter");
  incrementObjectCounter=mFile.getProperty("incrementObjectCounter");
  decrementObjectCounter=mFile.getProperty("decrementObjectCounter");
  decrementServiceObjectCounter=mFile.getProperty("decrementServiceObjectCounter");
  this.resetBannerClickCounter=mFile.getProperty("resetBannerClickCounter");
  this.resetServiceClickCounter=mFile.getProperty("resetServiceClickCounter");
  this.resetOperatorClickCounter=mFile.getProperty("resetOperatorClickCounter");
  this.moveBannerToArch=mFile.getProperty("moveBannerToArch");
  this.moveRestrictionToArch=mFile.getProperty("moveRestrictionToArch");
  this.deleteBanner=mFile.getProperty("deleteBanner");
  this.deleteRestriction=mFile.getProperty("deleteRestriction");
  searchAbonent=mFile.getProperty("searchAbonent");
  searchBannersWithClicks=mFile.getProperty("searchBannersWithClicks");
  updBannerState=mFile.getProperty("updBannerState");
  return 1;
  }

  /**
   * Reports 0 for every sender, matching isSmart returning false.
   */
  public int supportSmartAlgorithm(String senderAddress) {
	   return 0;
  }

    /**
     * Uses the caller's connection and leaves it open; only the statement is closed here. A
     * SQLException is logged and not passed on, so the caller cannot tell whether the row was
     * written.
     */
    private void doInsertServiceClickCounter(Connection connection, ClickCounter counter){
	PreparedStatement ast = null;
	try{
	    ast = connection.prepareStatement(insertServiceClickCounter);
	    ast.setInt(1, counter.getAbonentId());
	    ast.setInt(2, counter.getOwner().getObjectId());
	    ast.setInt(3, 1);
	    // The end time is recomputed here from the service restriction period, independently of
	    // any end time the caller holds.
	    ast.setLong(4, Times.current_timestamp() + counter.getOwner().getRestriction().getPeriod() * 1000 * 3600);
	    ast.executeUpdate();
	}catch(SQLException ex){
	    logger.error("cannot execute doInsertServiceClickCounter", ex);
	}finally{
	    JDBCUtils.closeStatement(ast);
	}
    }

    /**
     * Read-or-create: looks up the counter by abonent id and service id. With no row, it inserts
     * count 0 with a fresh end time and returns a counter with those same values; null on
     * SQLException. setAbonentId is not called on the returned counter.
     */
    public ClickCounter getServiceClickCounter(Service service, Abonent abonent){
	Connection connection = null;
	PreparedStatement ast = null;
	ResultSet rs = null;
	ClickCounter counter = null;
	try{
	    connection = dataSource.getConnection();
	    ast = connection.prepareStatement(searchServiceClickCounter);
	    ast.setInt(1, abonent.getObjectId());
	    ast.setInt(2, service.getObjectId());
	    rs = ast.executeQuery();
	    if(rs.next())
		counter = new ClickCounter(rs.getInt(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA1[0][0]), rs.getLong(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA1[0][1]), service);
	    else{
		// The look-up statement is closed before the insert reuses the connection.
		JDBCUtils.closeStatement(ast);
		ast = connection.prepareStatement(insertServiceClickCounter);
		ast.setInt(1, abonent.getObjectId());
		ast.setInt(2, service.getObjectId());
		long endPeriod = Times.current_timestamp() + service.getRestriction().getPeriod() * 1000 * 3600;
		ast.setInt(3, 0);
		ast.setLong(4, endPeriod);
		ast.executeUpdate();
		counter= new ClickCounter(0, endPeriod, service);
	}

      }catch(SQLException eError){
	  logger.error("cannot execute query or get data from ResultSet", eError);
	  return null;
      }finally{
	  JDBCUtils.closeStatement(ast);
	  JDBCUtils.closeConnection(connection);
	  connection = null;
	  ast = null;
	  rs = null;
      }
      return counter;
    }

    /**
     * The operator look-up binds only the abonent id, so one operator counter row is found per
     * abonent. The insert that creates it binds the operator id as well, with count 0 and a new
     * end time.
     */
    public ClickCounter getOperatorClickCounter(Operator op, Abonent abonent){
      Connection connection = null;
      PreparedStatement ast = null;
      ResultSet rs = null;
      ClickCounter counter=null;;
       try{
	   connection = dataSource.getConnection();
	   ast = connection.prepareStatement(searchOperatorClickCounter);
	   ast.setInt(1,abonent.getObjectId());
	   rs = ast.executeQuery();
	   if(rs.next())
	       counter = new ClickCounter(rs.getInt(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA2[0][0]), rs.getLong(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA2[0][1]), op);
	   else{
	       JDBCUtils.closeStatement(ast);
	       ast = connection.prepareStatement(insertOperatorClickCounter);
	       ast.setInt(1, abonent.getObjectId());
	       ast.setInt(2, op.getObjectId());
	       long endPeriod = Times.current_timestamp() + op.getRestriction().getPeriod() * 1000 * 3600;
	       ast.setInt(3, 0);
	       ast.setLong(4, endPeriod);
	       ast.executeUpdate();
	       counter = new ClickCounter(0, endPeriod, op);
	   }
      }catch(SQLException eError){
	   logger.error("cannot execute query or get data from ResultSet",eError);
	   return null;
      }finally{
	   JDBCUtils.closeStatement(ast);
	   JDBCUtils.closeConnection(connection);
	   connection = null;
	   ast = null;
	   rs = null;
      }
    return counter;

    }
    /**
     * Runs four statements in one transaction: copy the banner to the archive and delete it, then
     * the same for its restriction by restriction id. A SQLException rolls all four back.
     */
    private void moveBannerToArchive(Banner banner){
      Connection connection = null;
      PreparedStatement ast = null;
      try{
		  connection = dataSource.getConnection();
          // Auto-commit is turned off so the archive copy and the delete either both persist or
          // neither does.
          connection.setAutoCommit(false);

          ast = connection.prepareStatement(moveBannerToArch);
          ast.setInt(1, banner.getObjectId());
          ast.executeUpdate();
          ast = connection.prepareStatement(deleteBanner);
          ast.setInt(1, banner.getObjectId());
          ast.executeUpdate();

          ast = connection.prepareStatement(moveRestrictionToArch);
          ast.setInt(1, banner.getRestriction().getObjectId());
          ast.executeUpdate();
          ast = connection.prepareStatement(deleteRestriction);
          ast.setInt(1, banner.getRestriction().getObjectId());
          ast.executeUpdate();
          connection.commit();
          connection.setAutoCommit(true);
	}catch(SQLException eError){
	    try{
	    connection.rollback();}catch(Exception ex){}
	    logger.error("cannot execute query",eError);
	}finally{
	    JDBCUtils.closeStatement(ast);
	    JDBCUtils.closeConnection(connection);
	    ast = null;
	    connection = null;
	}
    }

    /**
     * Builds one multi-line SEND record for the traffic log and returns 1. The operator, service
     * and abonent parts are skipped when null, but banner is dereferenced, so a null banner throws
     * NullPointerException. partNumber is printed under the label charSet.
     */
    public int addToLog(String abonentNumber, Service service, Banner banner, int status, int partNumber, long sendTime, Operator op, long period, int channel) {
		StringBuffer log = new StringBuffer(2048);
        log.append("\n============ SEND");
        if(op!=null) {
			log.append("\nOPERATOR:");
	        log.append(op.getOperatorName());
        }
        if(service!=null) {
			log.append("\nSERVICE:");
	        log.append(service.getName());
        }
        if(abonentNumber!=null) {
			log.append("\nABONENT:");
		    log.append(abonentNumber);
        }
        log.append("\nBANNER:");
		log.append("shortName=");
		log.append(banner.getShortName());
        log.append(" bannerId=");
		log.append(banner.getObjectId());
		log.append(" perClickCost=");
		log.append(banner.getPerClickCost());
		log.append(" charSet=");
		log.append(partNumber);
		traffic.info(log.toString());
		return 1;
    }
    
    /**
     * Writes an ERRINFO record; a null msg produces only the header line. Returns 1.
     */
    public int addToLog2(TransactionInfo msg){
		StringBuffer log = new StringBuffer(2048);
        log.append("\n============ ERRINFO");
        if(msg!=null) {
			log.append("\nABONENT:");
	        log.append(msg.getAbonentNumberString());
	        log.append(" bannerId=");
			log.append(msg.getBannerId());
	        log.append(" bannerSn=");
			log.append(msg.getBannerShortName());
	        log.append(" service="); 
	        log.append(msg.getServiceNameString());
        }
		traffic.info(log.toString());
		return 1;
    }
    
	/**
	 * Returns false in every case, including after a successful close; dataSource keeps its
	 * reference to the closed pool.
	 */
	public boolean deInit() {
		// Closes the connection pool created in init.
		try {
			if (dataSource != null) dataSource.close();
		} catch (SQLException e) {
			logger.error("cannot close connection pool", e);
		}
		return false;
			
	}

  	/**
     *
     * @param clickCounter ClickCounter
     * @return int
     */
  	public int decrementClickCounter(ClickCounter clickCounter) {
	    // The operator decrement SQL takes only the abonent id, while banner and service SQL also
	    // take the owner's id. The in-memory decCounter runs only after executeUpdate returns; on
	    // SQLException the method returns -1 and leaves the in-memory count unchanged.
	    int res=-1;
	   	PreparedStatement ast=null;
		Connection connection=null;
		boolean isOperator = clickCounter.getOwner() instanceof Operator;
        try {
        	connection =dataSource.getConnection();
            // The SQL is chosen by the owner's runtime type; decrementBannerClickCounter and its
            // siblings are optional keys and stay null when absent from the file.
            ast = connection.prepareStatement(getSQLQueryForClickCOunters(clickCounter.getOwner(), DECREMENT_COUNTER));
            ast.setInt(1, clickCounter.getAbonentId());
		// The rollback builds its counter without an owner id, so the id is taken from the owner.
		if(!isOperator)
		    ast.setInt(2, clickCounter.getOwner().getObjectId());
 		   	res=ast.executeUpdate();
   	     } catch(SQLException error){
		     	logger.error("cannot execute query",error);
		     	return res;
		 }
	     finally{
	     		JDBCUtils.closeStatement(ast);
	     		JDBCUtils.closeConnection(connection);
	            ast=null;
	     		connection=null;
			}
			clickCounter.decCounter();
			return res;
   }      

    /**
     * Generic read-or-create for any owner type. For example, a Banner uses
     * searchBannerClickCounter with the abonent id and banner id, while an Operator uses
     * searchOperatorClickCounter with the abonent id alone. Returns null on SQLException.
     */
    public ClickCounter getClickCounter(AdvDataObject obj, Abonent abonent){
	Connection connection = null;
	PreparedStatement ast = null;
	ResultSet rs = null;
	ClickCounter counter = null;
	boolean isOperator = obj instanceof Operator;
	try{
	    connection = dataSource.getConnection();
	    ast = connection.prepareStatement(getSQLQueryForClickCOunters(obj, GET_OBJECT));
	    ast.setInt(1, abonent.getObjectId());
	    if(!isOperator)
		ast.setInt(2, obj.getObjectId());
	    rs = ast.executeQuery();
	    if(rs.next()){
		counter = new ClickCounter(rs.getInt(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA1[0][0]), rs.getLong(ASqlIndexBase.IDX_CLICKCOUNTER_SCHEMA1[0][1]), obj);
		counter.setAbonentId(abonent.getAbonentId());
	    }else{ /* no counter yet: start a new period and store it */
		// A new counter starts at 0 and ends one restriction period from now; insertClickCounter
		// stores it on a second connection while this one is still open.
		long endPeriod = Times.current_timestamp() + obj.getRestriction().getPeriod() * 1000 * 3600;
		counter = new ClickCounter(0, endPeriod, obj);
		counter.setAbonentId(abonent.getAbonentId());
		insertClickCounter(counter);
	    }
      }catch(SQLException eError){
	  logger.error("cannot execute query or get data from ResultSet", eError);
	  return null;
      }finally{
	  JDBCUtils.closeStatement(ast);
	  JDBCUtils.closeConnection(connection);
	  connection = null;
	  ast = null;
	  rs = null;
      }
      return counter;
    }

 	/**
     *
     * @param clickCounter ClickCounter
     * @return int
     */
  	public int increaseClickCounter(ClickCounter clickCounter) {
        // A count of -1 marks a counter whose period restarts: the reset SQL writes the new end
        // time. Any other count uses the increment SQL. incCounter runs after either update
        // returns, and is skipped on SQLException.
        int res = -1;
       if(clickCounter==null) return res;
	   PreparedStatement ast = null;
	   Connection connection = null;
		boolean isOperator = clickCounter.getOwner() instanceof Operator;
       try {
		   connection=dataSource.getConnection();
			if (clickCounter.getClickCounter() == -1) {
				ast = connection.prepareStatement(getSQLQueryForClickCOunters(clickCounter.getOwner(), RESET_CLICK_COUNTER));
				// Reset parameters are the end time, the abonent id, then the owner id for banners
				// and services only.
				ast.setLong(1, clickCounter.getEndPeriod());
				ast.setInt(2, clickCounter.getAbonentId());
				if(!isOperator)
					ast.setInt(3, clickCounter.getOwnerId());
				res = ast.executeUpdate();
		   } else {
			   ast = connection.prepareStatement(getSQLQueryForClickCOunters(clickCounter.getOwner(), INCREMENT_COUNTER));
			   ast.setInt(1, clickCounter.getAbonentId());
			   if(!isOperator)
				   ast.setInt(2, clickCounter.getOwnerId());
			   res = ast.executeUpdate();
	       }
           clickCounter.incCounter();
   	     } catch(SQLException error){
				logger.error("cannot execute query",error);
				res=-1;
			} finally{
				JDBCUtils.closeStatement(ast);
				JDBCUtils.closeConnection(connection);
				ast=null;
	     	}
       // Zero matched rows means no counter row exists yet, so the counter is inserted with its
       // in-memory values, which already include the incCounter call above.
       if (res == 0) {
          insertClickCounter(clickCounter);
       }
      return res;
	}

  /**
   * Counterpart of decrementObjectCounter, but the row is keyed by the restriction's own id, not
   * the owner's. The in-memory counts are raised before the database update and stay raised if it
   * fails. Returns -1 when the SQL is missing, there is no restriction, no row matched, or an
   * error occurred.
   */
  public int incrementObjectCounter(Object obj, long period) {
	  int res=-1;
	  PreparedStatement ast=null;
	  Connection connection=null;
		String sqlString=incrementObjectCounter;
	   	if(sqlString!=null) {
			Restriction rest=((AdvDataObject)(obj)).getRestriction();
			if(rest!=null) {
				// The finished-state check below reads these in-memory counts and runs whatever
				// res is, so a banner can be switched even when the database increment failed.
				rest.increaseCountForPeriod();
				rest.increaseCurrentCount();

					try {
			            connection =dataSource.getConnection();
			  				ast = connection.prepareStatement(sqlString);
			                if(ast!=null)   {
							   ast.setInt(1,rest.getObjectId());
				  			   res=ast.executeUpdate();
				  			   if(res==0) res=-1;
				  			}
				   		} catch(SQLException error){
				 			res=-1;
							logger.error("cannot execute query",error);
		    			}
					finally{
							JDBCUtils.closeStatement(ast);
							JDBCUtils.closeConnection(connection);
				            ast=null;
							connection=null;
						}

					// banner has reached its maximum count (a negative one means no limit): switch it to state 4
					if(obj instanceof Banner && rest.getMaxCount() >= 0 && rest.getCurrentCount() >= rest.getMaxCount()) {
						// For example, with maxCount 100, the call that raises currentCount to 100
						// finishes the banner; with maxCount -1 the check never fires.
						Banner banner = (Banner)obj;
						banner.setState( IDataObject.STATE_WORKFINISH );
						updateBannerState( banner );
					}
               }
		}
		return res;
	}

 	/**
     *
     * @param banner Banner
     * @return int
     */
  	private int updateBannerState(Banner banner) {
	    // Binds the state first and the banner id second, and opens its own connection separate
	    // from the caller's.
	    int res=-1;
	   	PreparedStatement ast=null;
		Connection connection=null;
	       try {
			  	connection =dataSource.getConnection();
			  	ast = connection.prepareStatement(updBannerState);
				ast.setInt(1, banner.getState());
				ast.setInt(2, banner.getBannerId());
		   		ast.executeUpdate();
		   } catch(SQLException eError){
			  logger.error("cannot execute query or get data from ResultSet",eError);
		   	   return res;
		   } finally{
			   JDBCUtils.closeStatement(ast);
			   JDBCUtils.closeConnection(connection);
		  	   ast=null;
	    	   connection=null;
			}
		  return res;
     } 
	 /**
	  * Insert parameters are abonent id, owner id, count and end time. The table is chosen by
	  * owner type, and a SQLException is logged and not thrown.
	  */
	 private int insertClickCounter(ClickCounter clickCounter) {
	    int res=-1;
	   	PreparedStatement ast=null;
		Connection connection=null;
        try {
			connection=dataSource.getConnection();
            ast = connection.prepareStatement(getSQLQueryForClickCOunters(clickCounter.getOwner(), INSERT_OBJECT));
            ast.setInt(1, clickCounter.getAbonentId());
			ast.setInt(2, clickCounter.getOwnerId());
		       	ast.setInt(3, clickCounter.getClickCounter());
	  			ast.setLong(4, clickCounter.getEndPeriod());
		   		ast.executeUpdate();
   		   } catch(SQLException eError){
	  		  logger.error("cannot execute query or get data from ResultSet",eError);
		   	  return res;
		  } finally{
				  JDBCUtils.closeStatement(ast);
				  JDBCUtils.closeConnection(connection);
			      ast=null;
				  connection=null;
		  }
		return res;
	 }

	 /**
	  * Maps owner type and function code to the loaded SQL text. It returns null for any other
	  * owner type or code, and also when the chosen key was absent from the file, since the
	  * decrement and reset keys are not required by setQueries.
	  */
	 private String getSQLQueryForClickCOunters(Object obj, int counterFunction) {
		if(obj instanceof Banner) {
			switch(counterFunction) {
			   case INCREMENT_COUNTER: return updateBannerClickCounter;
			   case DECREMENT_COUNTER: return decrementBannerClickCounter;
			   case RESET_CLICK_COUNTER: return resetBannerClickCounter;
			   case INSERT_OBJECT: return insertBannerClickCounter;
			   case GET_OBJECT: return searchBannerClickCounter;
		       default:           return null;
			}
		}
		if(obj instanceof  Operator) {
			switch(counterFunction) {
			   case INCREMENT_COUNTER: return updateOperatorClickCounter;
			   case DECREMENT_COUNTER: return decrementOperatorClickCounter;
			   case RESET_CLICK_COUNTER: return resetOperatorClickCounter;
			   case INSERT_OBJECT: return insertOperatorClickCounter;
			   case GET_OBJECT: return searchOperatorClickCounter;
		       default:           return null;
			}
		}
		if(obj instanceof Service) {
			switch(counterFunction) {
			   case INCREMENT_COUNTER: return updateServiceClickCounter;
			   case DECREMENT_COUNTER: return decrementServiceClickCounter;
			   case RESET_CLICK_COUNTER: return resetServiceClickCounter;
			   case INSERT_OBJECT: return insertServiceClickCounter;
			   case GET_OBJECT: return searchServiceClickCounter;
		       default:           return null;
			}
		}
		return null;
	}

/**
 * Gives other code direct access to the pool created in init; it is null before init.
 */
public BasicDataSource getDataSource() {
	return dataSource;
  }

}
