package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.SaveException;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotableFlag;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * <code>JMXRemotableSupportLite</code>
 *
 */
public abstract class JMXRemotableSupportLite implements JMXRemotable {
	/**
	 * The logger is registered under JMXRemotableSupport's class name, the same name the subclass
	 * uses.
	 */
	final private static String THECLASS = JMXRemotableSupport.class.getName();
	final private static Logger logger = Logger.getLogger(THECLASS, "com.ibm.rtc.gateway.admin.service.pojoimpl.pojoimpl");
	
	// is the JMXRemotable instance "enabled" for performing operations on the RTC Server
	private JMXRemotableFlag remotableFlag = new JMXRemotableFlag();
	private JMXSaveSelfFlag saveSelfFlag;
	
	/**
	 * <code>JMXRemotableSupportLite</code>
	 */
	protected JMXRemotableSupportLite() {
		super();
	}

	/**
	 * Enable the ability to save itself on the RTC Server.
	 * Does not affect sub elements to this JMXRemotable instance.
	 *
	 * @param enable
	 */
	public void setRemotableEnabled(boolean enable) {
		remotableFlag.setEnabled(enable);
	}

	/**
	 * Is this JMXRemotable instance an enabled javabean jmx object
	 * @return boolean if the bean is enabled
	 */
	public final boolean isRemotableEnabled() {
		return remotableFlag.isEnabled();
	}

	/**
	 * Get the remotableFlag for this instance
	 * @return JMXRemotableFlag
	 */
	public JMXRemotableFlag getRemotableFlag() {
		return remotableFlag;
	}

	/**
	 * Set the remotableFlag for this instance
	 * @param remotableFlag
	 * @throws IllegalArgumentException
	 */
	public void setRemotableFlag(JMXRemotableFlag remotableFlag) throws IllegalArgumentException {
		// A null flag is rejected, so isRemotableEnabled never meets a null flag.
		if (remotableFlag == null) {
			throw new IllegalArgumentException();
		}
		this.remotableFlag = remotableFlag;
	}

	/**
	 * hook for subclasses to do their save work;
	 * does nothing by default
	 * @param connection
	 * @param mbeanobjname
	 * @throws RemoteException
	 * @throws SaveException
	 */
	protected void performAdditionalSaveWork(Object connection, ObjectName mbeanobjname) throws RemoteException, SaveException {
	}
	
	/**
     * For operation with no params, we use this to ask to save itself
	 */
	protected final void saveSelf() {
		getSaveSelfFlag().setSaveSelf(true);
	}
	
	/**
	 * @see com.ibm.rtc.gateway.admin.mbean.JMXRemotable#save()
	 */
	public void save() throws RemoteException, SaveException {
		boolean isFiner = logger.isLoggable(Level.FINER);
		boolean isFine = logger.isLoggable(Level.INFO);
		if (isFiner) {
			logger.entering(THECLASS, "save");
		}

		ObjectName objectName = null;
		AdminService conn = null;

		if (isRemotableEnabled()) {
			AdminService service = AdminServiceFactory.getAdminService();
			ObjectName mbeanobjname = getMBeanObjectName(service);

			save(service, mbeanobjname);
		}

		if (isFiner) {
			logger.exiting(THECLASS, "save");
		}
	}

	/**
	 * Persist this JMXRemotable instance on the RTC Server
	 */
	public void save(Object service, ObjectName mbeanobjname) throws RemoteException, SaveException {
		if (isRemotableEnabled()) {
			try {
				performAdditionalSaveWork(service, mbeanobjname);
			} catch (RemoteException e) {
				throw e;
			} catch (SaveException e) {
				throw e;
			} catch (Exception e) {
				throw new SaveException(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * get the ObjectName of our Server/Provider MBean object
	 * @param service
	 * @return ObjectName
	 * @throws RemoteException
	 */
	static protected ObjectName getMBeanObjectName(AdminService service) throws RemoteException {
		ObjectName retVal = null;
		boolean isFiner = logger.isLoggable(Level.FINER);
		boolean isFine = logger.isLoggable(Level.FINE);
		try {
			if (isFiner) {
				logger.entering(THECLASS, "getMBeanObjectName");
			}

			// Matches any MBean named RTCAdminMbeanInternal; an empty result raises
			// RemoteException, and if several match, the first one the set iterator returns is
			// used.
			String querystr = "WebSphere:name=RTCAdminMbeanInternal" + ",*";
			if (isFine) {
				logger.fine("Query String => " + querystr);
			}
			javax.management.ObjectName queryName = new javax.management.ObjectName(querystr);
			java.util.Set brokerBeans = service.queryNames(queryName, null);
			if (brokerBeans.size() == 0) {
				throw new RemoteException("No matching mbean objects for: " + queryName);
			}
			if (isFine) {
				logger.fine("Found " + brokerBeans.size() + " mbeans");
			}

			retVal = (ObjectName) brokerBeans.iterator().next();

			if (isFiner) {
				logger.exiting(THECLASS, "getMBeanObjectName", retVal);
			}
		} catch (RemoteException e) {
			if (isFiner) {
				logger.throwing(THECLASS, "getMBeanObjectName", e);
			}
			throw e;
		} catch (Exception e) {
			if (isFiner) {
				logger.throwing(THECLASS, "getMBeanObjectName", e);
			}
			throw new RemoteException(e.getLocalizedMessage(), e);
		}
		return retVal;
	}

	/**
	 * 
	 * @return [AdminService, ObjectName]
	 * @throws RemoteException
	 */
	static Object[] getAdminMBean() throws RemoteException{
		AdminService service = AdminServiceFactory.getAdminService();
		ObjectName mbeanName = getMBeanObjectName(service);
		
		return new Object[]{service, mbeanName};
	}

	/**
	 * @return the saveSelfFlag
	 */
	protected JMXSaveSelfFlag getSaveSelfFlag() {
		// Created on first use, so subclasses may install their own flag through setSaveSelfFlag
		// beforehand.
		if (saveSelfFlag == null) {
			setSaveSelfFlag(new JMXSaveSelfFlag());
		}
		return saveSelfFlag;
	}

	/**
	 * @param saveSelfFlag the saveSelfFlag to set
	 */
	protected void setSaveSelfFlag(JMXSaveSelfFlag saveSelfFlag) {
		this.saveSelfFlag = saveSelfFlag;
	}

}
