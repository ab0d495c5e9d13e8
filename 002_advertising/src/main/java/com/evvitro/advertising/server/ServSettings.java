/*
 * Holds the server's settings in static fields and fills them from the command line and an XML
 * config file. loadfromARGS is the entry point: with no arguments it installs the default bind,
 * with -c it sets CONFIGPATH and calls loadfromXML, and for anything else it prints usage.
 * loadfromXML reads binds through addBind and each parameter through getSingleIntParam or
 * getSingleStringParam. All of these report problems through badconfig, which sets the shared
 * errXml flag that loadfromXML checks after each step. The bind list is kept in BINDS, whose first
 * bindcount entries are the valid addresses.
 */
package com.evvitro.advertising.server;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathSyntaxException;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ServSettings
{
    /**
     * Counts calls to printSettings so the settings print only once per run.
     */
    private static int printcount = 0;
    /**
     * Shared error flag: 0 while parsing is fine, -1 once badconfig has run. Only loadfromXML
     * resets it, at its start and after its optional statistic steps.
     */
    private static int errXml = 0;
    public static int LINESIZE = 20;
    public static int ERRINFTIMEOUT = 200;
    public static int ERRINFSIZE = 20;
    public static int THREADCOUNT = 5;
    public static String CODEBASE = "http://codebase.example/rmi/control.jar";
    public static int STATPORT = 35000;
    
    /**
     * Holds up to 20 HostAddr entries, of which only indices below bindcount belong to the current
     * load.
     */
    private static Object[] BINDS = new Object[20];
    private static int bindcount = 0;
    private static HostAddr DEFAULTBIND = new HostAddr("0.0.0.0", 8555);
    public static String CONFIGPATH = "./config/config.xml";
 
    public static String ALGORITHM_NAME = "AlgorithmSingleEdition2";
    public static String ALGORITHM_TYPE ="default";
    
    public static String DATAAPI = "com.evvitro.advertising.hashfile.HashFileDataAPI";
    public static String DATAAPI_CONFPATH = "./config/DataAPI.properties";
    
    public static String WEBDATAAPI = "com.evvitro.advertising.hashfile.WebFileDataAPI";
    public static String WEBDATAAPI_CONFPATH = "./config/DataAPI.properties";
    
    public static String CACHE = "com.evvitro.advertising.cache.RMICache";
    public static String CACHE_CONFPATH = "./config/DataAPI.properties";
    public static String CASHE_FLAG="false";
    public static String STATISTIC_PATH="./stat/";
    public static long STATISTIC_UNLOAD_PERIOD=10*1000L;
    
    
    private static void addBind(String hostaddr, int port)
    {
        String temp = hostaddr.trim();
        if (bindcount > 0)
        {
            if (temp.equals("0.0.0.0"))
            {
                badconfig("Wrong TCP: You have some IP before 0.0.0.0");
                return;
            }
            if(((HostAddr) BINDS[0]).getHostName().equals("0.0.0.0"))
            {
                badconfig("Wrong TCP: You have 0.0.0.0 before some IP");
                return;
            }
        }
        for (int i = 0; i < bindcount; i++)
        {
            if (((HostAddr) BINDS[i]).getHostName().equals(temp))
            {
                badconfig("Wrong TCP: You have duplicate IP:BIND");
                return;
            }
        }
        try
        {
            BINDS[bindcount++] = new HostAddr(temp, port);
        }
        catch(Exception e)
        {
            badconfig("Wrong InetSocketAddress: " + temp + ":" + port);
            return;
        }
    }

    public static int getBINDScount()
    {
        return bindcount;
    }

    /**
     * Returns null when loc is outside the 20-slot array. Callers should stay below
     * getBINDScount(), since higher slots can still hold entries from an earlier load.
     */
    public static HostAddr getBIND(int loc)
    {
        try
        {
            return (HostAddr) BINDS[loc];
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Resets every setting and empties the bind list. Some values differ from the field
     * initializers: the algorithm name, CASHE_FLAG set to true, and STATISTIC_PATH set to ./log/.
     */
    public static void setDefaults()
    {
        LINESIZE = 20;
        ERRINFTIMEOUT = 200;
        ERRINFSIZE = 20;
        THREADCOUNT = 5;
        bindcount = 0;
        BINDS = new Object[20];
        CONFIGPATH = "./config/config.xml";
        CODEBASE = "http://codebase.example/rmi/control.jar";
        STATPORT = 35000;
        ALGORITHM_NAME = "AlgorithmSingleEditionMTS";
        ALGORITHM_TYPE = "default";
        DATAAPI = "com.evvitro.advertising.hashfile.HashFileDataAPI";
        DATAAPI_CONFPATH = "./config/DataAPI.properties";
        WEBDATAAPI = "com.evvitro.advertising.hashfile.WebFileDataAPI";
        WEBDATAAPI_CONFPATH = "./config/DataAPI.properties";
        CACHE = "com.evvitro.advertising.cache.RMICache";
        CACHE_CONFPATH = "./config/DataAPI.properties";
        CASHE_FLAG = "true";
        STATISTIC_PATH="./log/";
        STATISTIC_UNLOAD_PERIOD=10*1000L;
    }
    
    private static void printUsage()
    {
        System.out.println("Usage: java -classpath <server folders> "
                + "server.AdvServer [<key> [<param>]\n" + "\n"
                + " Options:\n" + "     -h             printing help \n"
                + "     -c <file_name> set conf file \n" + "\n"
                + " Defaults:\n" + "     bind = 0.0.0.0 port = 8555\n"
                + "     config = ./config.xml\n" 
                + "      exec = 5\n" + "     linesize = 20\n"
                + "     errinfotimeout = 200\n" + "     errinfosize = 20\n"
                + "      bannerfile = ./prop.txt\n"
                + "      CODEBASE = http://codebase.example/rmi/control.jar\n"
                + "      SERVERPOLICY = .\\policy\\server.policy\n" 
                + "      STATPORT = 35000 \n"
                + "      Algorithm = AlgorithmSingleEdition2 \n"
                + "\t\tCACHE = com.evvitro.advertising.cache.RMICache \n"
                + "\t\tCACHE_CONFPATH = ./config/DataAPI.properties \n"
                + "\t\tCASHE_FLAG = false"
                );
    }

    /**
     * Prints nothing after the first call, because printcount is never reset.
     */
    public static void printSettings()
    {
        if (printcount > 0) return;
        System.out.println("Settings:\n");
        for (int i = 0; i < bindcount; i++)
        {
            System.out.println("     bind = " + ((HostAddr) BINDS[i]).getHostName());
            System.out.println("     port = " + ((HostAddr) BINDS[i]).getPort() + "\n");
        }
        System.out.println("     exec = " + THREADCOUNT + "\n"
                + "     linesize = " + LINESIZE + "\n"
                + "     errinfotimeout = " + ERRINFTIMEOUT + "\n"
                + "     errinfosize = " + ERRINFSIZE + "\n"
                + "     CODEBASE = " + CODEBASE + "\n"
                + "     STATPORT = " + STATPORT + "\n"
                + "     STATISTIC_PATH_TO_FILE = " + STATISTIC_PATH + "\n"
                + "     STATISTIC_UNLOAD_PERIOD = " + STATISTIC_UNLOAD_PERIOD + "\n"
                + "     AlgorithmName = " + ALGORITHM_NAME + "\n"
                + "     AlgorithmType = " + ALGORITHM_TYPE + "\n"
                + "     DataApi = " + DATAAPI + "\n"
                + "     DATAAPI_CONFPATH = " + DATAAPI_CONFPATH + "\n"
                + "     WEBDATAAPI = " + WEBDATAAPI + "\n"
                + "     WEBDATAAPI_CONFPATH = " + WEBDATAAPI_CONFPATH + "\n"
                + "     CACHE = " + CACHE + "\n"
                + "     CACHE_CONFPATH = " + CACHE_CONFPATH + "\n"
                + "     CASHE_FLAG = " + CASHE_FLAG + "\n"
                );
        printcount++;
    }
    
    /**
     * Returns 0 on success or after printing help, and -1 on any error. More than two arguments
     * are rejected before keys are checked, and -h wins over -c wherever it appears. With -c as
     * the last argument the current CONFIGPATH is loaded, so [-c] reads ./config/config.xml and
     * [x, -c] ignores x. Otherwise the argument after -c is the path, as in [-c, my.xml].
     */
    public static int loadfromARGS(String[] args)
    {
        // Resetting the count starts a new bind list, but the array itself keeps its old entries.
        bindcount = 0;
        if ((args == null) || (args.length == 0))
        {
            BINDS[0] = DEFAULTBIND;
            bindcount++;
            printSettings();
            return 0;
        }
        if (args.length > 2)
        {
            printUsage();
            return -1;
        }
        int res;
        if ((res = checkKey("\\s*-h\\s*", args)) != -1)
        {
            printUsage();
            return 0;
        }
        if ((res = checkKey("\\s*-c\\s*", args)) != -1)
        {
            if ((args.length-1) == res)
            {
                if (loadfromXML() == 0)
                {
                    printSettings();
                }
                else
                {
                    printUsage();
                    return -1;
                }
                return 0;
            }
            CONFIGPATH = args[++res].trim();
            if (loadfromXML() == 0)
            {
                printSettings();
            }
            else
            {
                printUsage();
                return -1;
            }
            return 0;
        }
        printUsage();
        return -1;
    }
    
    /**
     * Returns the index of the first argument that the whole pattern matches, or -1. The \s* parts
     * let a key padded with spaces still match.
     */
    private static int checkKey(String re, String[] args)
    {
        Pattern p = Pattern.compile(re);
        int i;
        int k = -1;
        for (i =0; i< args.length; i++)
        {
            if (p.matcher(args[i]).matches())
            {
                k = i;
                break;
            }
        }
        return k;
    }
    
    /**
     * Callers get no return value and read errXml afterwards. The flag stays -1 until loadfromXML
     * starts again.
     */
    private static void badconfig(String msg)
    {
        errXml = -1;
        System.out.println(msg + "\n");
        System.out.println("WRONG CONFIG FILE!");
    }
    
    /**
     * Zero is allowed, while a negative number or an unparsable string flags an error and yields
     * -1. A null str lands in the catch as a conversion error.
     */
    private static int convStrInt(String str)
    {
        int res = 0;
        try
        {
            res = Integer.parseInt(str.trim());
            if (res < 0)
            {
                badconfig("Negative value found: " + res);
                return -1;
            }
            return res;
        }
        catch(Exception e)
        {
            badconfig("String to int conversion error: " + e);
            return -1;
        }
    }

    /**
     * Requires exactly one node for expr. Zero or several nodes both flag an error and yield null,
     * as does an XPath that cannot be evaluated. For the attribute paths used here, the node value
     * is the attribute text.
     */
    private static Node getSingleParam(Document doc, String expr)
    {
        List nodes;
        Node retVal = null;
        try
        {
            XPath xpath = new DOMXPath(expr);
            nodes = xpath.selectNodes(doc);
        }
        catch (JaxenException e)
        {
            badconfig("CONFIG:Can't proceed path:" + expr);
            return null;
        }
        if (nodes.size() == 1)
            retVal = (Node)nodes.get(0);
        else
        {
            retVal = null;
            badconfig("CONFIG:More then one value for :" + expr);
        }
        return retVal;
    }

    
    /**
     * Yields -1 with the flag set when the node is missing, and otherwise the result of
     * convStrInt, so a bad number also yields -1.
     */
    private static int getSingleIntParam(Document doc, String expr)
    {
        int retVal = -1;
        Node node = getSingleParam(doc, expr);
        if (node != null)
            retVal = convStrInt(node.getNodeValue());
        else
            badconfig("CONFIG:More then one value for :" + expr);
        return retVal;
    }
    
    /**
     * Yields null with errXml set when the attribute is absent or repeated.
     */
    private static String getSingleStringParam(Document doc, String expr)
    {
        String retVal = null;
        Node node = getSingleParam(doc, expr);
        if (node != null)
            retVal = node.getNodeValue();
        else
            badconfig("CONFIG:More then one value for :" + expr);
        return retVal;
    }

    
    /**
     * Returns 0 when every required setting was read, and -1 otherwise. Settings are assigned as
     * they are read, so after a failure part-way the fields read so far keep their new values and
     * the later ones keep their old ones.
     */
    private static int loadfromXML()
    {
        errXml = 0;
        try
        {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true); 
            // запрет внешних сущностей
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            // A root element with any other name fails before any setting changes.
            Document doc = builder.parse(CONFIGPATH);
            if (!("CONFIG".equals(doc.getDocumentElement().getNodeName())))
            {
                badconfig("Bad CONFIG ROOT!");
                return -1;
            }
            List nodes;
            XPath xpath;
            // ищем BINDы
            xpath = new DOMXPath("/CONFIG/NET/TCP");
            nodes = xpath.selectNodes(doc);
            if (nodes.size() == 0)
            {
                badconfig("CONFIG:NO BIND LIST!");
                return -1;
            }
            // err holds the number of TCP elements and only bounds the loop.
            int err = nodes.size();
            // XPath positions start at 1. Each pass takes the i-th bind and the i-th port
            // attribute across all TCP elements in document order, so every TCP element must carry
            // both for the pairs to line up. When either is absent for some i, that pass adds
            // nothing.
            for (int i = 1; i <= err; i++)
            {
                Node bind = null;
                Node binport = null;
                String expr = "(/CONFIG/NET/TCP/@bind)[" + i + "]";
                xpath = new DOMXPath(expr);
                nodes = xpath.selectNodes(doc);
                if (nodes.size() == 1)
                    bind = (Node)nodes.get(0);
                expr = "(/CONFIG/NET/TCP/@port)[" + i + "]";
                xpath = new DOMXPath(expr);
                nodes = xpath.selectNodes(doc);
                if (nodes.size() == 1)
                    binport = (Node)nodes.get(0);
                if ((bind != null) && (binport != null))                    
                    addBind(bind.getNodeValue(), convStrInt(binport.getNodeValue()));
                // Stops at the first bind error, including a negative or non-numeric port, which
                // convStrInt flags before addBind runs.
                if (errXml < 0)
                    return -1;
            }
            // Проверка размеров, таймаутов и количества потоков
            // Значение размера линии
            LINESIZE = getSingleIntParam(doc,  "/CONFIG/PARAMS/LINE/@size");
            // Each required parameter is checked right after it is read, so the first missing,
            // repeated or negative value stops the load.
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/LINE/@size!");
                return -1;
            }
            // Размер ERRINFO
            ERRINFSIZE = getSingleIntParam(doc,  "/CONFIG/PARAMS/ERRINFO/@size");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/ERRINFO/@size!");
                return -1;
            }
            // Таймаут ERRINFO
            ERRINFTIMEOUT = getSingleIntParam(doc,  "/CONFIG/PARAMS/ERRINFO/@timeout");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/ERRINFO/@timeout!");
                return -1;
            }
            // Количество рабочих потоков
            THREADCOUNT = getSingleIntParam(doc,  "/CONFIG/PARAMS/WORKTHREADS/@count");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/WORKTHREADS/@count!");
                return -1;
            }
            
            CODEBASE = getSingleStringParam(doc,  "/CONFIG/PARAMS/CODEBASE/@path");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/CODEBASE/@path!");
                return -1;
            }
            
            ALGORITHM_NAME = getSingleStringParam(doc,  "/CONFIG/PARAMS/ALGORITHM/@name");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/ALGORITHM/@name!");
                return -1;
            }
            
            ALGORITHM_TYPE = getSingleStringParam(doc,  "/CONFIG/PARAMS/ALGORITHM/@type");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/ALGORITHM/@type!");
                return -1;
            }
            
            DATAAPI = getSingleStringParam(doc,  "/CONFIG/PARAMS/DATAAPI/@name");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/DATAAPI/@name!");
                return -1;
            }
            
            DATAAPI_CONFPATH = getSingleStringParam(doc,  "/CONFIG/PARAMS/DATAAPI/@confpath");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/DATAAPI/@confpath!");
                return -1;
            }
            
            WEBDATAAPI = getSingleStringParam(doc,  "/CONFIG/PARAMS/WEBDATAAPI/@name");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/WEBDATAAPI/@name!");
                return -1;
            }
            
            WEBDATAAPI_CONFPATH = getSingleStringParam(doc,  "/CONFIG/PARAMS/WEBDATAAPI/@confpath");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/WEBDATAAPI/@confpath!");
                return -1;
            }
            
            
            CACHE = getSingleStringParam(doc,  "/CONFIG/PARAMS/CACHE/@name");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/CACHE/@name!");
                return -1;
            }
            
            CACHE_CONFPATH = getSingleStringParam(doc,  "/CONFIG/PARAMS/CACHE/@confpath");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/CACHE/@confpath!");
                return -1;
            }
            
            CASHE_FLAG = getSingleStringParam(doc,  "/CONFIG/PARAMS/CACHE/@enable");
            if (errXml < 0)
            {
                badconfig("CONFIG:NO /CONFIG/PARAMS/CACHE/@enable!");
                return -1;
            }
            
            // STATISTIC_PATH
            STATISTIC_PATH= getSingleStringParam(doc, "/CONFIG/PARAMS/STATISTIC/@statDir");
            // The statistic attributes are optional: a missing or repeated statDir falls back to
            // ./stat/, and the flag is cleared so loading goes on.
            if (errXml < 0)
            {	
            	STATISTIC_PATH = "./stat/";
            	errXml = 0;
            }
            
            // STATISTIC_UNLOAD_PERIOD
            String per = getSingleStringParam(doc, "/CONFIG/PARAMS/STATISTIC/@unloadPeriod");
            // A missing unloadPeriod gives 1000 ms. A present one is turned into milliseconds by
            // setSatisticUunloadPeriod.
            if (errXml < 0)
            {
            	STATISTIC_UNLOAD_PERIOD = 1000L;
            	errXml = 0;
            }
            else	setSatisticUunloadPeriod(per);
            
        }
        catch (XPathSyntaxException e)
        {
            // XPathSyntaxException is caught before its parent JaxenException, and its multi-line
            // message is printed to stderr.
            System.err.println( e.getMultilineMessage() );
            badconfig(e.toString());
            return -1;
        }  catch (JaxenException e)
        {
            badconfig(e.toString());
            return -1;
        } 
        catch(Exception e)
        {
            // Parse and I/O failures end here, including a config file that cannot be read.
            badconfig(e.toString());
            return -1;
        }
        
        // errXml is 0 here, since every failure above returned early.
        return errXml;
    }
   
    /**
     * Maps a period name, trimmed and compared ignoring case, to milliseconds. The name's index in
     * arr selects the case, so the array order must match the switch. ONE_SECOND (index 0) and any
     * unknown name both fall to the default of 1000 ms. For example, five_minute matches index 4
     * and gives 5*60*1000 = 300000 ms.
     */
    private static void setSatisticUunloadPeriod(String per )
    {
    	if( per==null )
    	{
    		STATISTIC_UNLOAD_PERIOD = 1000L;
    		return;
    	} 
    	
    	String[] arr = new String[]{"ONE_SECOND", "FIVE_SECOND", "TEN_SECOND", "ONE_MINUTE", "FIVE_MINUTE", "TEN_MINUTE", "ONE_HOUR"};
    	int num=-1;
    	String str = per.trim();
    	for(int i=0; i<arr.length; i++)
    	{
    		if(arr[i].equalsIgnoreCase(str))
    		{
    			num=i;
    			break;
    		}
    	}
    	switch(num)
    	{
    		case 1:  
    			STATISTIC_UNLOAD_PERIOD = 5*1000L;
    			break;
    			
    		case 2:  
    			STATISTIC_UNLOAD_PERIOD = 10*1000L;
    			break;
    			
    		case 3:  
    			STATISTIC_UNLOAD_PERIOD = 60*1000L;
    			break;
    			
    		case 4:  
    			STATISTIC_UNLOAD_PERIOD = 5*60*1000L;
    			break;
    			
    		case 5:  
    			STATISTIC_UNLOAD_PERIOD = 10*60*1000L;
    			break;
    		
    		case 6:  
    			STATISTIC_UNLOAD_PERIOD = 60*60*1000L;
    			break;
    			
    		default:
    			STATISTIC_UNLOAD_PERIOD = 1000L;
    			break;
    	}
    }
}
