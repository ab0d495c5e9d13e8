/*
 * Exports the web data operations over RMI when constructed and passes each call to a local
 * IWebDataAPI set through setWebDataAPI. Any exception from the delegate is wrapped in a
 * RemoteException with a short message, which the client treats as a lost connection.
 */
package com.evvitro.advertising.dataapi.rmi;

import com.evvitro.advertising.dataapi.IWebDataAPI;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Properties;

public class RMIWebDataAPI extends UnicastRemoteObject implements IRMIWebDataAPI {
	private static final long serialVersionUID =  4681681171908511777L;
	/**
	 * Until setWebDataAPI is called this is null; the resulting NullPointerException is caught and
	 * reaches callers as a RemoteException.
	 */
	private IWebDataAPI webDataAPI  = null;
	
	public RMIWebDataAPI() throws RemoteException{
		super();
	}
	
	public Object addObject(String tableName, Object obj) throws RemoteException {
		try {
			return webDataAPI.addObject(tableName, obj);
		} catch (Exception e) {
			throw new RemoteException("can't add object",e);
		}
	}

	public Object deleteObject(String tableName, Properties props) throws RemoteException {
		try {
			return webDataAPI.deleteObject(tableName, props);
		} catch (Exception e) {
			throw new RemoteException("can't delete object",e);
		}
	}

	public Object getObject(String tableName, Properties props) throws RemoteException {
		try {
			return webDataAPI.getObject(tableName, props);
		} catch (Exception e) {
			throw new RemoteException("can't get object",e);
		}
	}

	public Integer getObjectsCount(String tableName, Properties props) throws RemoteException {
		try {
			// The client's connection probe lands here with table name TESTOBJ and null
			// properties, so a delegate that rejects it makes every client call trigger a
			// reconnect.
			return webDataAPI.getObjectsCount(tableName, props);
		} catch (Exception e) {
			throw new RemoteException("can't get counters",e);
		}
	}

	public ArrayList getObjectsList(String tableName, Properties props, int rowWithResult) throws RemoteException {
		try {
			// A delegate list that is not an ArrayList causes a ClassCastException, which is
			// wrapped like any other failure.
			return (ArrayList)webDataAPI.getObjectsList(tableName, props, rowWithResult);
		} catch (Exception e) {
			throw new RemoteException("can't get list objects",e);
		}
	}

	public Object updateObject(String tableName, Object obj) throws RemoteException {
		try {
			return webDataAPI.updateObject(tableName, obj);
		} catch (Exception e) {
			throw new RemoteException("can't update object",e);
		}
	}
	public void setWebDataAPI(IWebDataAPI webDataAPI) {
		this.webDataAPI=webDataAPI;
	}
	public IWebDataAPI getWebDataAPI() {
		return webDataAPI;
	}
}
