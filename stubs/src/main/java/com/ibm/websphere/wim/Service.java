/*
 * Stand-in for the application server's user directory service: get and search take and give data graphs.
 */
package com.ibm.websphere.wim;

import java.rmi.RemoteException;

import com.ibm.websphere.wim.exception.WIMException;

import commonj.sdo.DataObject;

public interface Service {

	DataObject get(DataObject root) throws WIMException, RemoteException;

	DataObject search(DataObject root) throws WIMException, RemoteException;
}
