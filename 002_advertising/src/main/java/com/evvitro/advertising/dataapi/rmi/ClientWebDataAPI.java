/*
 * Implements the web data contract on the client side by forwarding each call to a remote
 * IRMIWebDataAPI stub obtained through an RMI Naming lookup. Every data method first calls
 * testConnect, which pings the current stub with a count request and does a fresh lookup if there
 * is no stub or the ping fails. init must run first to choose the URL and do the first lookup. The
 * stub belongs to each instance, while the reconnect flag is a static shared by all instances.
 */
package com.evvitro.advertising.dataapi.rmi;

import com.evvitro.advertising.dataapi.IWebDataAPI;
import com.evvitro.advertising.util.Loggers;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClientWebDataAPI  implements IWebDataAPI{

    /**
     * Shared by all client instances: set true after any failed lookup or remote call, and false
     * after a successful lookup.
     */
    static boolean mustReconnect = true;
    public static Logger logger = Loggers.loggerWebDataAPI;

	private String serverInterfaceURL;
    private IRMIWebDataAPI server = null;

    public ClientWebDataAPI() {
		super();
		// Used unless init supplies a serverInterfaceURL property.
		serverInterfaceURL = "//localhost/rmidataapi";
	}

	/***************************************************************************************
     * Add object to table
     */
    public Object addObject(String tableName, Object obj) throws Exception {
        try{
            // When testConnect fails, this plain Exception bypasses the RemoteException handler
            // below, so only failures of the forwarded call itself are logged and flag a reconnect
            // here.
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
        	return server.addObject(tableName, obj);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
            // The stub is kept after the error is rethrown, so the probe in the next call's
            // testConnect decides whether a new lookup is needed.
            throw e;
        }
    }

    /***************************************************************************************
     * Delete object from table
     */
    public Object deleteObject(String tableName, Properties props) throws Exception {
        try{
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
            return server.deleteObject(tableName, props);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
            throw e;
        }
    }

    /***************************************************************************************
     * Retrieve object from table
     */
    public Object getObject(String tableName, Properties props) throws Exception {
        try{
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
            return server.getObject(tableName, props);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
            throw e;
        }
    }

    /***************************************************************************************
     * Retrieve count of object from table
     */
    public Integer getObjectsCount(String tableName, Properties prop) throws Exception {
        try {
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
            return server.getObjectsCount(tableName, prop);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
        }
        // Unlike the other methods, a remote failure here is logged and reported as a count of -1
        // instead of being rethrown.
        return new Integer(-1);
    }

    /***************************************************************************************
     * Retrieve objects from table <br/>
     *
     */
    public List getObjectsList(String obj, Properties props, int rowTypeWithOutput) throws Exception {
        try{
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
            return server.getObjectsList(obj, props, rowTypeWithOutput);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
            throw e;
        }
    }


    /*******************************************************************************
     * Test connection to server, reconnect if it is lost
     */
    public boolean testConnect(){
        boolean ret = false;
        try{
            if (server != null) {
            	// The probe is a real remote count call with a null filter, so every forwarded
            	// operation costs an extra round trip; its result is ignored, and only the absence
            	// of a RemoteException counts as success.
            	server.getObjectsCount("TESTOBJ",null);
            	ret = true;
            }else{
            	ret = connect();	
            }
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("cant execute remote method", e);
            // The old stub is replaced by a new lookup, and the method's result becomes the
            // lookup's result.
            ret = connect();
        }
        return ret;
	}

    /*******************************************************************************
     * Connect to server
     */
    public boolean connect(){
        boolean ret = false;
        try {
            server = (IRMIWebDataAPI)Naming.lookup(serverInterfaceURL);
        } catch (MalformedURLException e) {
        	logger.error("cant start work with RMI", e);
        	// Clearing the stub makes the next testConnect go straight to a fresh lookup instead
        	// of probing a stale reference.
        	server = null;
        	mustReconnect = true;
        	return ret;
        } catch (RemoteException e) {
        	logger.error("cant start work with RMI", e);
        	server = null;
        	mustReconnect = true;
        	return ret;
        } catch (NotBoundException e) {
        	logger.error("cant start work with RMI", e);
        	server = null;
        	mustReconnect = true;
        	return ret;
        }
        mustReconnect = false;
        ret = true;
        return ret;
	}


    /*******************************************************************************
     * Initialize DataController
     */
    public boolean init(Properties props) {
    	boolean ret = false;
    	
		// server interface URL
		String interfaceURL = null;
		// props must not be null here; a missing key keeps the current URL.
		interfaceURL = props.getProperty("serverInterfaceURL");
		if(interfaceURL!=null)serverInterfaceURL = interfaceURL;
		ret = connect();

		return ret;
	}

    /***************************************************************************************
     * Update object in table
     */
    public Object updateObject(String tableName, Object obj) throws Exception {
        try{
            if (testConnect() == false) throw new Exception ("Can't execute remote method");
            return server.updateObject(tableName, obj);
        }catch(RemoteException e){
            mustReconnect = true;
            logger.error("can't execute remote method", e);
            throw e;
        }
    }

    /**
     * @see com.evvitro.advertising.dataapi.IWebDataAPI#deInit()
     */
    public boolean deInit() throws Exception {
        // Nothing is released; the stub stays in place and false is returned.
        return false;
    }

}
