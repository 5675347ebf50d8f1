package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.SaveException;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotableFlag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * Helper class to make working with lists of {@code JMXRemotable} 
 * objects easier.  This class observes {@code JMXRemotableFlag} 
 * rules for saving and fetching data.
 */
public class JMXRemotableList extends ArrayList implements JMXRemotable {
	
	private static final String THECLASS = JMXRemotableList.class.getName();
	private static final Logger logger = Logger.getLogger(THECLASS, JMXRemotableSupport.class.getPackage().getName() + ".pojoimpl");

	/**
	 * Shared with the elements. Every add passes this flag instance to JMXRemotable elements, so
	 * enabling or disabling it affects the whole list.
	 */
	private JMXRemotableFlag remotableFlag = new JMXRemotableFlag();
	
	/**
	 * Constructs a list containing the elements of the specified collection, 
	 * in the order they are returned by the collection's iterator.
	 * See super-class for more information.
	 * @param c
	 */
	public JMXRemotableList(Collection c) {
		super(c);
	}
	/**
	 * See super-class for more information.
	 */
	public JMXRemotableList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * See super-class for more information
	 */
	public JMXRemotableList() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.mbean.JMXRemotable#isRemotableEnabled()
	 */
	public boolean isRemotableEnabled() {
		return remotableFlag.isEnabled();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.mbean.JMXRemotable#setRemotableEnabled(boolean)
	 */
	public void setRemotableEnabled(boolean flag) {
		remotableFlag.setEnabled(flag);
	}

	/**
	 * Saves this list through the Admin MBean.
	 * @see {@code JMXRemotableSupportLite.getAdminMBean()}.
	 * @throws SaveException
	 * @throws RemoteException
	 */
	public void save() throws RemoteException, SaveException {
		if(isRemotableEnabled()) {
			// adminData[0] is the server connection and adminData[1] is the Admin MBean
			// ObjectName.
			Object[] adminData = JMXRemotableSupportLite.getAdminMBean();
			save(adminData[0], (ObjectName) adminData[1]);
		}
	}

	/**
	 * Calls {@code save(Object, ObjectName)} on all objects in this list that are 
	 * also {@code JMXRemotable}.  
	 * 
	 * @see JMXRemotable#save(Object, ObjectName)
	 * @param server - MBeanServerConnection of the Admin MBean.
	 * @param adminName - ObjectName of the Admin MBean.
	 * @throws RemoteException
	 * @throws SaveException
	 */
	public void save(Object server, ObjectName adminName) throws RemoteException, SaveException {
		if(isRemotableEnabled()) {
			for(Iterator it=iterator(); it.hasNext(); ){
				Object next = it.next();
				if(next instanceof JMXRemotable) {
					((JMXRemotable)next).save(server, adminName);
				}
			}
		}
	}

	/**
	 * Also used by replaceObject. The flag propagates after the insert, even to an element that
	 * replaces one at that index.
	 */
	public void add(int index, Object element) {
		super.add(index, element);
		if(element instanceof JMXRemotable) {
			((JMXRemotable)element).setRemotableFlag(getRemotableFlag());
		}
	}

	public boolean add(Object element) {
		boolean retval = super.add(element); 
		if(retval && element instanceof JMXRemotable) {
			((JMXRemotable)element).setRemotableFlag(getRemotableFlag());
		}
		return retval;
	}

	/**
	 * Adds each element through add(Object) so that every element gets the flag, which
	 * super.addAll would skip. Returns false for a null or empty collection.
	 */
	public boolean addAll(Collection c) {
		boolean retval = false;
		if(c != null) {
			for(Iterator it=c.iterator(); it.hasNext(); ) {
				if(add(it.next())) {
					retval = true;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Not an override of List.addAll(int, Collection) because its parameters are in a different
	 * order. Calls to addAll(int, Collection) still go through ArrayList and do not set the flag.
	 */
	public void addAll(Collection c, int index) { throw new UnsupportedOperationException(); }

	/* (non-Javadoc)
	 * @see JMXRemotable#getRemotableFlag()
	 */
	public JMXRemotableFlag getRemotableFlag() {
		return remotableFlag;
	}

	/* (non-Javadoc)
	 * @see JMXRemotable#setRemotableFlag(JMXRemotableFlag)
	 */
	public void setRemotableFlag(JMXRemotableFlag flag) throws IllegalArgumentException {
		// A null flag is rejected because add and save call through the flag.
		if(flag==null) {
			throw new IllegalArgumentException();
		}
		remotableFlag = flag;
		// Passes the new flag to the elements already in the list, so existing and future elements
		// share one flag.
		for(Iterator it=iterator(); it.hasNext(); ) {
			Object element = it.next();
			if(element instanceof JMXRemotable) {
				((JMXRemotable)element).setRemotableFlag(remotableFlag);
			}
		}
	}
}
