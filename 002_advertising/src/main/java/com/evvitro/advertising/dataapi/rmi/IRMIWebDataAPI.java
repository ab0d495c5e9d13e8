/*
 * Remote contract that ClientWebDataAPI calls and RMIWebDataAPI exports, mirroring the web data
 * operations. Each method declares RemoteException as RMI requires, and arguments and results must
 * be serializable; the list method returns the concrete ArrayList type.
 */
package com.evvitro.advertising.dataapi.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

public interface IRMIWebDataAPI extends Remote {

    public Integer getObjectsCount(String objectId, Properties operatorId) throws RemoteException;
    public ArrayList getObjectsList(String objectId, Properties operatorId, int numRows) throws RemoteException;
	public Object addObject(String tableName, Object obj) throws RemoteException;
	public Object getObject(String tableName, Properties props) throws RemoteException;
	public Object updateObject(String tableName, Object obj) throws RemoteException;
	public Object deleteObject(String tableName,Properties props) throws RemoteException;
}
