/*
 * Keeps two in-memory lists of id strings, users and groups, behind the Acl interface, and each
 * public method hands its list to a private helper that both lists share. Adding an id that is
 * already present does nothing. Removing an id that is absent throws
 * InvalidUserGroupNameException. saveSelf is called only when a list actually changes. Pages come
 * back as subList views of the live lists.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.InvalidUserGroupNameException;
import com.ibm.rtc.gateway.admin.model.Acl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class AclImpl 
		extends JMXRemotableSupportLite
		implements Acl
{
	private List users;
	private List groups;
	
	AclImpl()
	{
		init();
	}
	
	/**
	 * The save flag is set before the lists exist; the no-argument constructor leaves it unset.
	 */
	AclImpl(JMXSaveSelfFlag selfsaveflag){
		setSaveSelfFlag(selfsaveflag);
		init();
	}
	
	private void init()
	{
		users = new ArrayList();
		groups = new ArrayList();
	}
	
	public List getUsers (int startIndex, int maxResult)
		throws RemoteException, IndexOutOfBoundsException
	{
		return getPage(users, startIndex, maxResult);
	}
	
	public int getNumberOfUsers()
		throws RemoteException
	{
		return getSize(users);
	}
	
	public void addUser (String userid)
		throws RemoteException
	{
		addItem(users, userid);
	}
	
	public void removeUser(String userid)
		throws RemoteException
	{
		removeItem(users, userid);
	}
	
	public List getGroups (int startIndex, int maxResult)
		throws RemoteException
	{
		return getPage(groups, startIndex, maxResult);
	}
    
    public int getNumberOfGroups()
    throws RemoteException
    {
        return getSize(groups);
    }
	
	public void addGroup (String groupid)
		throws RemoteException, InvalidUserGroupNameException
	{
		addItem(groups, groupid);
	}
	
	public void removeGroup(String userid)
		throws RemoteException, InvalidUserGroupNameException
	{
		removeItem(groups, userid);
	}
    
    @SuppressWarnings("unchecked")
    private List getPage(List list, int startIndex, int maxResult)
    throws IndexOutOfBoundsException
    {
        // startIndex may equal the size, which yields an empty page, and the result is a view
        // backed by the list rather than a copy. Example: size 5, start 3, maxResult 10 gives 10 >
        // 2, so subList(3, 5) returns two ids.
        if (list.size() < startIndex || startIndex < 0)
            throw new IndexOutOfBoundsException();
        else if (maxResult <= list.size() - startIndex)
            return list.subList(startIndex, startIndex + maxResult);
        else
            return list.subList(startIndex, list.size());
    }
    
    private int getSize(List list)
    {
        if (list == null)
            return 0;
        return list.size();
    }
		
    @SuppressWarnings("unchecked")
	private void removeItem(List list, String item)
    throws InvalidUserGroupNameException
    {
        // Both a null list and an absent id end in the exception below, and no save happens in
        // either case.
        if (list != null && list.contains(item)) {
            list.remove(item);
            saveSelf();
            return;
        }
        throw new InvalidUserGroupNameException(item);
    }
    
    @SuppressWarnings("unchecked")
	private void addItem(List list, String item) 
    {
        if (!list.contains(item)) {
            list.add(item);
            saveSelf();
        }
    }
}
