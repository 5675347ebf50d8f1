package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidUserGroupNameException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * An ACL contains a list of users or groups.  The ACL can then be used 
 * to determine if a user or a user who belongs to a group is allowed or 
 * denied. 
 * 
 * It is not allowed for an ACL to contain both users and groups.
 * For example, an ACL cannot contain both a user joe and a group, smith.
 */
public interface Acl extends Serializable{
	
	/** 
	 * Get a listing of the users and groups (if present) allowed on this ACL.
	 * @param pageStart The starting index of the list
	 * @param pageSize The number of users and groups in the list
	 * @return A List containing the user and group names.
	 * @throws RemoteException
	 * @throws IndexOutOfBoundsException Starting index exceeds maximum list index size
	 */
	public List getUsers(int pageStart, int pageSize) throws RemoteException, IndexOutOfBoundsException;
	
	/** 
	 * Get the number of users and groups allowed on this ACL.
	 * @return An integer containing the count of users and groups.
	 * @throws RemoteException
	 */
	public int getNumberOfUsers() throws RemoteException;
	
	/** 
	 * Add a user to this ACL.
	 * @param username The name of the user.
	 * @throws RemoteException
	 * @throws InvalidUserGroupNameException Null username or a username which already exists
	 */
	public void addUser(String username) throws RemoteException, InvalidUserGroupNameException;
	
	/** 
	 * Remove a user from this ACL.
	 * @param username The name of the user.
	 * @throws RemoteException
	 * @throws InvalidUserGroupNameException Null username or a username that does not currently exist
	 */
	public void removeUser(String username) throws RemoteException, InvalidUserGroupNameException;
	
	/** 
	 * Get a listing of the users and groups (if present) allowed on this ACL.
	 * @param pageStart The index of the list
	 * @param pageSize The number of users and groups in the list
	 * @return A List containing the user and group names.
	 * @throws RemoteException
	 * @throws IndexOutOfBoundsException Starting index exceeds maximum list index size
	 */
	public List getGroups(int pageStart, int pageSize) throws RemoteException, IndexOutOfBoundsException;
	
	/** 
	 * Get the number of users and groups allowed on this ACL.
	 * @return An integer containing the count of users and groups.
	 * @throws RemoteException
	 */
	public int getNumberOfGroups() throws RemoteException;
	
	/** 
	 * Add a group to this ACL.
	 * @param groupname The name of the group.
	 * @throws RemoteException
	 * @throws InvalidUserGroupNameException Null groupname or a groupname which already exists
	 */
	public void addGroup(String groupname) throws RemoteException, InvalidUserGroupNameException;
	
	/** 
	 * Remove a group from this ACL.
	 * @param groupname The name of the group.
	 * @throws RemoteException
	 * @throws InvalidUserGroupNameException Null groupname or a groupname that does not currently exist
	 */
	public void removeGroup(String groupname) throws RemoteException, InvalidUserGroupNameException;
    
	/** 
     * Save the changes made to the configuration.
     * @throws RemoteException
     * @throws SaveException Unable to save the configuration.
     */
	public void save() throws RemoteException, SaveException; 
	
}
