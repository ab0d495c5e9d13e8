/*
 * Loads the advertising server's settings into static fields from an XML file whose path comes
 * from the advertising.config system property. loadfromARGS gets the document from getXMLDocument
 * and hands it to loadfromXML. That method reads each value through XPath (via getSingleParam and
 * its int/string wrappers or addBind) and checks the shared errXml flag after each read, stopping
 * at the first failure. Errors are reported through badconfig, which prints the message and sets
 * errXml to -1. The loadcount counter makes a second load or print do nothing, and logging is
 * configured as the last step of a successful load.
 */
package com.evvitro.advertising.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathSyntaxException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <p>Title: Class ServSettings </p>
 * <p>Description: Settings for Advertising server</p>
 */
public class ServSettings
{
  /**
   * Counts completed loads and prints; once it is above zero, loadfromARGS returns it at once and
   * printSettings prints nothing.
   */
  private static int loadcount = 0;

  /**
   * Shared error state for the current load: 0 means no error, -1 is a hard error set by
   * badconfig, and -2 marks an optional parameter that is absent or appears more than once;
   * loadfromXML resets it to 0 at the start.
   */
  private static int errXml = 0;

  public static int LINESIZE = 20; // max length ROTATION line
  public static int ERRINFTIMEOUT = 200; // Timeout to synchronize error log
  public static int ERRINFSIZE = 20; // Size of error log
  public static int THREADCOUNT = 5; //  Count of threads;
  public static String CODEBASE = "http://rmi-host.example/rmi/control.jar"; //  CODEBASE
  public static int STATPORT = 35000; //  port for statistic

  // socket adress list
  private static Object[] BINDS = new Object[20];
  /**
   * Number of filled slots at the front of BINDS; every slot from this index on is unused.
   */
  private static int bindcount = 0;

  // path to config.xml
  public static String CONFIGPATH = "./config/config.xml";

  // default algorithm name
  public static String ALGORITHM_NAME = "AlgorithmSingleEdition2";

  // default algorithm type
  public static String ALGORITHM_TYPE = "default";

  // default DataAPI
  public static String DATAAPI = "com.evvitro.advertising.hashfile.HashFileDataAPI";
  /**
   * The three *_CONFPATH fields start out pointing at the same properties file and are replaced
   * from the CACHE, DATAAPI and WEBDATAAPI elements of the config.
   */
  public static String DATAAPI_CONFPATH = "./config/DataAPI.properties";

  // default WEBDataAPI
  public static String WEBDATAAPI ="com.evvitro.advertising.hashfile.WebFileDataAPI";
  public static String WEBDATAAPI_CONFPATH = "./config/DataAPI.properties";

  // define the name of the server cache with which you want to work
  public static String CACHE ="com.evvitro.advertising.cache.RMICache";
  public static String CACHE_CONFPATH = "./config/DataAPI.properties";
  // define whether you need cache server or no
  public static String CASHE_FLAG = "false";

  // default path to dirrectory of statistics (Files)
  public static String STATISTIC_PATH = "./stat/";

  // defaul time period for unloading statistics(in miliseconds)
  public static long STATISTIC_UNLOAD_PERIOD = 10000;

  // path to log4j config file
  public static String LOG4J_CONFIGFILE = "./config/log4j.properties";

  /**
   *
   * @param AName String
   * @param Aport int
   */
  private static void addBind(String AName, int Aport)
  {
    // 0.0.0.0 can be only alone already registered ip not allowed
    AName = AName.trim();
    // The wildcard address must be the only bind: it is rejected as a second entry, and any entry
    // is rejected once the first slot already holds it.
    if (ServSettings.bindcount > 0)
    {
      if (AName.equals("0.0.0.0"))
      {
        badconfig("Wrong TCP: You have some IP before 0.0.0.0");
        return;
      }

      if (((HostAddr) ServSettings.BINDS[0]).getHostName().equals("0.0.0.0"))
      {
        badconfig("Wrong TCP: You have 0.0.0.0 before some IP");
        return;
      }
    }
    for (int i = 0; i < ServSettings.bindcount; i++)
    {
      if (((HostAddr) ServSettings.BINDS[i]).getHostName().equals(AName))
      {
        badconfig("Wrong TCP: You have duplicate IP:BIND");
        return;
      }
    }
    // Any failure here, including a 21st bind overrunning the 20 slots, goes through badconfig, so
    // loadfromXML stops at its next errXml check.
    try
    {
      ServSettings.BINDS[bindcount++] = new HostAddr(AName, Aport);
    }
    catch (Exception e)
    {
      badconfig("Wrong InetSocketAddress: " +
                AName + ":" + String.valueOf(Aport));
    }
  }

  /**
   * @return int
   */
  public static int getBINDScount()
  {
    return ServSettings.bindcount;
  }

  /**
   *
   * @param i int
   * @return HostAddr
   */
  public static HostAddr getBIND(int i)
  {
    // An index outside the array is caught and yields null; an index between bindcount and 19 also
    // yields null because that slot was never filled.
    try
    {
      return (HostAddr) ServSettings.BINDS[i];
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   *
   */
  public static void setDefaults()
  {
    // Restores hard-coded values to every setting, empties the bind list and resets its counter;
    // loadcount and errXml are not touched.
    ServSettings.LINESIZE = 20;
    ServSettings.ERRINFTIMEOUT = 200;
    ServSettings.ERRINFSIZE = 20;
    ServSettings.THREADCOUNT = 5;
    ServSettings.bindcount = 0;
    ServSettings.BINDS = new Object[20];
    ServSettings.CONFIGPATH = "./config/config.xml";
    ServSettings.CODEBASE = "http://rmi-host.example/rmi/control.jar";
    ServSettings.STATPORT = 35000;
    ServSettings.ALGORITHM_NAME = "AlgorithmSingleEditionMTS";
    ServSettings.ALGORITHM_TYPE = "default";
    ServSettings.DATAAPI = "com.evvitro.advertising.hashfile.HashFileDataAPI";
    ServSettings.DATAAPI_CONFPATH = "./config/DataAPI.properties";
    ServSettings.WEBDATAAPI = "com.evvitro.advertising.hashfile.WebFileDataAPI";
    ServSettings.WEBDATAAPI_CONFPATH = "./config/DataAPI.properties";
    ServSettings.CACHE ="com.evvitro.advertising.cache.RMICache";
    ServSettings.CACHE_CONFPATH = "./config/DataAPI.properties";
    ServSettings.CASHE_FLAG = "true";
    ServSettings.STATISTIC_PATH = "./log/";
    ServSettings.STATISTIC_UNLOAD_PERIOD = 10000;
    ServSettings.LOG4J_CONFIGFILE = "./config/log4j.properties";

  }

  /**
   *
   */
  private static void printUsage()
  {
    System.out.println("ADVERTISING BANNER ROTATOR V 1.51\n" +
                       "Set JAVA parametr -Dadvertising.config to advertising config.xml file.\n" +
                       "Main class name server.AdvServer. \n");
  }

  /**
   *
   */
  public static void printSettings()
  {
    // Prints only once; the counter is bumped here and again by loadfromARGS, so after a
    // successful first load loadcount is 2.
    if (loadcount > 0)
      return;
    System.out.println("Settings:\n");
    for (int i = 0; i < ServSettings.bindcount; i++)
    {
      System.out.println("     bind = " +
                         ((HostAddr) ServSettings.BINDS[i]).getHostName());
      System.out.println("     port = " +
                         ( (HostAddr) ServSettings.BINDS[i]).getPort() + "\n");
    }
    // Show some variables from config.xml
    String cfg = "     exec = " + ServSettings.THREADCOUNT + "\n" +
                   "     linesize = " +  ServSettings.LINESIZE + "\n" +
         "     errinfotimeout = " +  ServSettings.ERRINFTIMEOUT + "\n" +
      "     errinfosize = " +  ServSettings.ERRINFSIZE + "\n" +
     "     CODEBASE = " + ServSettings.CODEBASE + "\n" +
     "     STATPORT = " + ServSettings.STATPORT + "\n" +
     "     STATISTIC_PATH_TO_FILE = " + ServSettings.STATISTIC_PATH + "\n" +
     "     STATISTIC_UNLOAD_PERIOD = " + ServSettings.STATISTIC_UNLOAD_PERIOD + "\n" +
     "     AlgorithmName = " + ServSettings.ALGORITHM_NAME + "\n" +
     "     AlgorithmType = " + ServSettings.ALGORITHM_TYPE + "\n" +
     "     DataApi = " + ServSettings.DATAAPI + "\n" +
     "     DATAAPI_CONFPATH = " + ServSettings.DATAAPI_CONFPATH + "\n" +
     "     WEBDATAAPI = " + ServSettings.WEBDATAAPI + "\n" +
     "     WEBDATAAPI_CONFPATH = " + ServSettings.WEBDATAAPI_CONFPATH + "\n" +
     "     CACHE = " + ServSettings.CACHE + "\n" +
     "     CACHE_CONFPATH = " + ServSettings.CACHE_CONFPATH + "\n" +
     "     CASHE_FLAG = " + ServSettings.CASHE_FLAG + "\n" +
     "     LOG4J_CONFIGFILE = " + ServSettings.LOG4J_CONFIGFILE + "\n";
    System.out.println(cfg);
    loadcount++;
  }

  /**
   *
   * @param args String[]
   * @return int
   */
  public static int loadfromARGS(String[] args)
  {

    // After a successful load, any later call returns the positive load count without reading the
    // config again.
    if (ServSettings.loadcount > 0)
    {
      return ServSettings.loadcount;
    }
    int res = 0;
    String Ppath = "advertising.config";
    String s = System.getProperty(Ppath);
    // Without the system property there is no config path, so the result is -1 and the usage text
    // is printed.
    if (s != null)
    {
      ServSettings.CONFIGPATH = System.getProperty(Ppath).trim();
      Document doc = ServSettings.getXMLDocument(ServSettings.CONFIGPATH);
      res = ServSettings.loadfromXML(doc);
    }
    else
    {
      System.out.println("Advertising server can't start.");
      res = -1;
    }

    // A result of 0 means success, so only then are the settings printed and the counter advanced.
    if (res >= 0)
    {
      ServSettings.printSettings();
      ServSettings.loadcount++;
    }
    else
    {
      ServSettings.printUsage();
    }
    return res;
  }

  /**
   *
   * @param ErrStr String
   */
  private static void badconfig(String ErrStr)
  {
    // Sets the hard-error flag that every caller checks after each step.
    ServSettings.errXml = -1;
    System.out.println(ErrStr + "\n");
  }

  /**
   *
   * @param s String
   * @return int
   */
  private static int convStrInt(String s)
  {
    int r;
    try
    {
      // The string is trimmed before parsing, so " 25 " gives 25, while "-3" or "abc" gives -1
      // with errXml set to -1; a null string also lands in the catch and gives -1.
      r = Integer.parseInt( s.trim());
      if (r >= 0)
      {
        return r;
      }
      else
      {
        ServSettings.badconfig("Negative value found: " + r);
        return -1;
      }
    }
    catch (Exception e)
    {
      ServSettings.badconfig("String to int conversion error: " +
                             e);
      return -1;
    }
  }

  /**
   *
   * @param ParamName String
   * @param required boolean
   * @return Node
   */
  private static Node getSingleParam(Document doc, String ParamName,
                                     boolean required)
  {
    Node Param = null;
    List list = null;

    try
    {
      // The name is an XPath expression evaluated against the whole document, and a syntax error
      // yields null with errXml at -1.
      list = (new DOMXPath(ParamName)).selectNodes(doc);
    }
    catch (JaxenException e)
    {
      ServSettings.badconfig("CONFIG:Can't proceed path:" +
                             ParamName);
      return null;
    }

    // an optional parameter that is missing or ambiguous is marked with -2
    switch (list.size())
    {
      case 0:
        // A missing required value is a hard error (-1), while a missing optional value only sets
        // -2 so the caller can choose a default.
        if (required)
          badconfig("CONFIG:Can't find :" + ParamName);
        else
          errXml = -2;
        break;

      case 1:
        Param = (Node) list.get(0);
        break;

      default:
        // More than one match is treated like a missing value: a hard error when the value is
        // required, -2 when it is optional.
        if (required)
          ServSettings.badconfig("CONFIG:More then one value for :" +
                                 ParamName);
        else
          errXml = -2;
    }
    return Param;
  }

  /**
   *
   * @param ParamName String
   * @param required boolean
   * @return int
   */
  private static int getSingleIntParam(Document doc, String ParamName,
                                       boolean required)
  {
    // The result is -1 when the node is missing, and it is also -1 when convStrInt rejects the
    // text; callers tell these cases apart only by errXml.
    int r = -1;
    Node pr = ServSettings.getSingleParam(doc, ParamName, required);
    if (pr != null)
    {
      r = ServSettings.convStrInt(pr.getNodeValue());
    }
    return r;
  }

  /**
   *
   * @param ParamName String
   * @param required boolean
   * @return String
   */
  private static String getSingleStringParam(Document doc,
                                             String ParamName, boolean required)
  {
    String r = null;
    Node pr = ServSettings.getSingleParam(doc, ParamName, required);
    if (pr != null)
    {
      // For an attribute node the node value is the attribute text, taken as is without trimming.
      r = pr.getNodeValue();
    }
    return r;
  }

  /**
   *
   * @param filename String
   * @return Document
   */
  private static Document getXMLDocument(String filename)
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is turned on, and the next two features stop the parser from loading
    // external general and parameter entities.
    dbf.setNamespaceAware(true);
    DocumentBuilder db = null;
    Document doc = null;
    String ErrMsg = "Can't load advertising config.xml file.";
    try
    {
      // do not resolve external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      db = dbf.newDocumentBuilder();
      // Any parser-setup, parse or I/O failure gives a null document after badconfig has run;
      // loadfromXML then returns -1 because it checks for null.
      doc = db.parse(filename);
    }
    catch (ParserConfigurationException ex)
    {
      ServSettings.badconfig(ErrMsg + "\n" + ex.getMessage());
      doc = null;
    }
    catch (SAXException ex)
    {
      ServSettings.badconfig(ErrMsg + "\n" + ex.getMessage());
      doc = null;
    }
    catch (IOException ex)
    {
      ServSettings.badconfig(ErrMsg + "\n" + ex.getMessage());
      doc = null;
    }
    return doc;
  }

  /**
   *
   * @param doc Document
   * @return int
   */
  private static int loadfromXML(Document doc)
  {
    // The flag is cleared before the null check, so the -1 left by a failed getXMLDocument is
    // overwritten and only the null test catches that case.
    ServSettings.errXml = 0;
    if (doc == null)
    {
      return -1;
    }

    try
    {
      // The root element must be named exactly CONFIG.
      if (!"CONFIG".equals(doc.getDocumentElement().getNodeName()))
      {
        ServSettings.badconfig("Bad CONFIG ROOT!");
        return -1;
      }

      //// TCP

      List TCP = (new DOMXPath("/CONFIG/NET/TCP")).selectNodes(doc);
      // At least one TCP element is required, and the loop runs once for each of them.
      if (TCP.size() == 0)
      {
        ServSettings.badconfig("CONFIG:NO BIND LIST!");
        return -1;
      }
      int ic = TCP.size();
      // XPath positions start at 1, so i runs from 1 to the element count inclusive.
      for (int i = 1; i <= ic; i++)
      {
        // Each expression takes the i-th bind (or port) attribute in document order across all TCP
        // elements, so binds and ports pair up by count rather than by element; if the second of
        // three TCP elements lacks bind, i=2 pairs the third element's bind with the second's
        // port.
        List binds = (new DOMXPath("(/CONFIG/NET/TCP/@bind)[" + i + "]")).
            selectNodes(doc);
        Node nTCPBind = null;
        if (binds.size() == 1)
          nTCPBind = (Node) binds.get(0);

        List ports = (new DOMXPath("(/CONFIG/NET/TCP/@port)[" + i + "]")).
            selectNodes(doc);
        Node nTCPPort = null;
        if (ports.size() == 1)
          nTCPPort = (Node) ports.get(0);

        // When the i-th bind or port does not exist, this pass adds nothing and raises no error.
        if (nTCPBind != null && nTCPPort != null)
        {
          ServSettings.addBind(nTCPBind.getNodeValue(),
                               ServSettings.convStrInt(nTCPPort.getNodeValue()));
        }

        // Stops at the first bad bind, whether addBind or convStrInt raised the error.
        if (ServSettings.errXml < 0)
          return -1;
      }

      //// PARAMS

      ServSettings.LINESIZE = ServSettings.getSingleIntParam(doc,
          "/CONFIG/PARAMS/LINE/@size", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.ERRINFSIZE = ServSettings.getSingleIntParam(doc,
          "/CONFIG/PARAMS/ERRINFO/@size", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.ERRINFTIMEOUT = ServSettings.getSingleIntParam(doc,
          "/CONFIG/PARAMS/ERRINFO/@timeout", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.THREADCOUNT =
          ServSettings.getSingleIntParam(doc,
                                         "/CONFIG/PARAMS/WORKTHREADS/@count", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.ALGORITHM_NAME =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/ALGORITHM/@name", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.ALGORITHM_TYPE =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/ALGORITHM/@type", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.DATAAPI =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/DATAAPI/@name", true);
      if (ServSettings.errXml < 0)
        return -1;

      ServSettings.DATAAPI_CONFPATH =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/DATAAPI/@confpath", true);
      if (ServSettings .errXml < 0)
        return -1;

      ServSettings.WEBDATAAPI =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/WEBDATAAPI/@name", true);
      if (ServSettings .errXml < 0)
        return -1;

      ServSettings.WEBDATAAPI_CONFPATH =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/WEBDATAAPI/@confpath", true);
      if (ServSettings .errXml < 0)
        return -1;

      ServSettings.CACHE =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/CACHE/@name", true);
      if (ServSettings .errXml < 0)
        return -1;

      ServSettings.CACHE_CONFPATH =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/CACHE/@confpath", true);
      if (ServSettings .errXml < 0)
        return -1;

      ServSettings.CASHE_FLAG =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/CACHE/@enable", true);
      if (ServSettings .errXml < 0)
        return -1;

      //// Statistic//

      ServSettings.STATISTIC_PATH =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/STATISTIC/@statDir", false);
      if (ServSettings.errXml < 0)
      {
        ServSettings.STATISTIC_PATH = "./stat/";
        errXml = 0;
      }
      else
      {
        errXml = 0;
      }

      String sui =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/STATISTIC/@unloadPeriod", false);
      // A missing unloadPeriod leaves errXml at -2 and falls back to 1000 ms; a present one is
      // mapped by name in setSatisticUunloadPeriod.
      if (ServSettings.errXml >= 0)
      {
        setSatisticUunloadPeriod(sui);
      }
      else
      {
        ServSettings.STATISTIC_UNLOAD_PERIOD = 1000;
        errXml = 0;
      }

      //// Log4j config//

      ServSettings.LOG4J_CONFIGFILE =
          ServSettings.getSingleStringParam(doc,
                                            "/CONFIG/PARAMS/Log4J/@configFile", false);
      // With no configFile attribute the field is left null, and logging is set up from a
      // log4j.properties resource on the system class path or, failing that, from a file of that
      // name in the working directory.
      if (ServSettings .errXml < 0)
      {
        if (!ServSettings.configureFromSysResource("log4j.properties"))
          ServSettings.configure("log4j.properties");
        ServSettings.errXml = 0;
      }
      else
      {
        ServSettings.configure(LOG4J_CONFIGFILE);
      }

      // Success returns 0, which loadfromARGS treats as a valid load.
      return 0;
    }
    catch (XPathSyntaxException e)
    {
      System.err.println(e.getMultilineMessage());
      ServSettings.badconfig(e.toString());
      return -1;
    }
    catch (JaxenException e)
    {
      ServSettings.badconfig(e.toString());
      return -1;
    }
    catch (Exception e)
    {
      ServSettings.badconfig(e.toString());
      return -1;
    }
  }

  /**
   * Configure LOGGING system.
   * @param fileName String
   */
  public static void configure(String fileName)
  {
    String DefaultMsg = "Use default configuration for LOGGING system.";
    String NoPropMsg = "Can't find properties file:";
    String ConfMsg = "LOGGING system configuring from file: ";

    // A null name or a file that does not exist falls back to BasicConfigurator; only existence is
    // checked before the file is handed to PropertyConfigurator.
    if (fileName == null)
    {
      System.out.println(DefaultMsg);
      BasicConfigurator.configure();
    }
    else
    {
      File f = new File(fileName);
      if (f.exists())
      {
        PropertyConfigurator.configure(fileName);
        System.out.println(ConfMsg + " " + fileName + ".");
      }
      else
      {
        System.out.println(NoPropMsg + " " + fileName + ".");
        System.out.println(DefaultMsg);
        BasicConfigurator.configure();
      }
    }
  }

  /**
   * Configure LOGGING  system from resource.
   * @param f String
   * @return boolean
   */
  public static boolean configureFromSysResource(String f)
  {
    boolean ret = true;
    String MSG = "LOGGING system configuring from resource: ";

    Logger root = Logger.getRootLogger();

    // A console appender is added to the root logger whenever it has none, before the resource is
    // looked up, so it is present even when this method returns false.
    if (!root.getAllAppenders().hasMoreElements())
    {
      root.addAppender(new ConsoleAppender(new PatternLayout(
          "%r [%t] %p %c %x - %m%n")));
    }

    if (f == null)
    {
      ret = false;
    }
    else
    {
      // The resource is looked up through the system class loader, not through the file system.
      InputStream is = ClassLoader.getSystemResourceAsStream(f);
      if (is != null)
      {
        Properties properties = new Properties();
        try
        {
          // A load or configure failure is only printed; ret stays true because the resource was
          // found, so the caller does not fall back to the file.
          properties.load(is);
          PropertyConfigurator.configure(properties);
        }
        catch (Exception e)
        {
          System.out.println(
              "Can't load resource " + ClassLoader.getSystemResource(f) + ".");
          System.out.println(e.getMessage());
        }
        finally
        {
          try
          {
            // The stream is closed in every case once it has been opened, and a failure to close
            // is ignored.
            is.close();
          }
          catch (IOException ex)
          {
          }
        }
        System.out.println(MSG + " " + ClassLoader.getSystemResource(f) + ".");
      }
      else
      {
        ret = false;
      }

    }
    return ret;
  }

  /**
   * Set the unloading period for statistics.
   * @param unloadPeriod String
   */
  private static void setSatisticUunloadPeriod(String unloadPeriod)
  {
    // A null period gives the one-second default.
    if (unloadPeriod == null)
    {
      STATISTIC_UNLOAD_PERIOD = 1000;
      return;
    }

    // Each index in this array selects the matching case in the switch below, so the two must stay
    // in the same order.
    final String[] PERIODS =
        new String[]
        { "ONE_SECOND", "FIVE_SECOND", "TEN_SECOND",
        "ONE_MINUTE", "FIVE_MINUTE", "TEN_MINUTE", "ONE_HOUR"};

    int unloadVal = -1;
    unloadPeriod = unloadPeriod.trim();

    // The match ignores case and surrounding spaces, so " five_minute" gives index 4 and 300000
    // ms.
    for (int i = 0; i < PERIODS.length; i++)
    {
      if (PERIODS[i].equalsIgnoreCase(unloadPeriod))
      {
        unloadVal = i;
        break;
      }
    }

    switch (unloadVal)
    {
      case 0: // ONE_SECOND
        STATISTIC_UNLOAD_PERIOD = 1000l; // 1000 mSeconds
        break;
      case 1: // FIVE_SECOND
        STATISTIC_UNLOAD_PERIOD = 1000 * 5; // 5000 mSeconds
        break;
      case 2: // TEN_SECOND
        STATISTIC_UNLOAD_PERIOD = 10000; // 10000 mSeconds
        break;
      case 3: // ONE_MINUTE
        STATISTIC_UNLOAD_PERIOD = 60000; // 60000 mSeconds
        break;
      case 4: // FIVE_MINUTE
        STATISTIC_UNLOAD_PERIOD = 300000; // 300000 mSeconds
        break;
      case 5: // TEN_MINUTE
        STATISTIC_UNLOAD_PERIOD = 600000; // 600000 mSeconds
        break;
      case 6: // ONE_HOUR
        STATISTIC_UNLOAD_PERIOD = 3600000; // 3600000 mSeconds
        break;
      // Any name not in the array leaves the index at -1 and gives 1000 ms.
      default: // DEFAULT
        STATISTIC_UNLOAD_PERIOD = 1000; // 1000 mSeconds
    }
  }
}
