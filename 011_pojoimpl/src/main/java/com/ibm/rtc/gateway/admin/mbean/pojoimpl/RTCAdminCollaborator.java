/*
 * Builds one RTCAdminMBeanImpl service and registers it with the WebSphere MBean factory under
 * three MBean types, each paired with its own descriptor XML. start creates and initializes the
 * service, then activates the MBeans and keeps their ObjectNames. stop deactivates those MBeans,
 * shuts the service down and clears the fields so start can run again. scriptObjectName serves as
 * the started flag read by start, stop and isInit. Log messages are resource-bundle keys, not
 * literal text.
 */
package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import com.ibm.rtc.gateway.admin.mbean.RTCMBeanService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.UserMBeanCollaborator;
import com.ibm.websphere.management.exception.AdminException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

public class RTCAdminCollaborator
{
	private static final String THECLASS=RTCAdminCollaborator.class.getName();
    private static final Logger logger = Logger.getLogger(THECLASS,"com.ibm.rtc.gateway.admin.mbean.pojoimpl.pojoimpl");
    
    private static final String RTC_SCRIPT_TYPE = "RTCAdminMbean";
    private static final String RTC_SCRIPT_CONFIG_TYPE = "RTCAdminMbean";
    private static final String RTC_OBJECT_TYPE = "RTCAdminMbeanInternal";
    private static final String RTC_OBJECT_CONFIG_TYPE = "RTCAdminMbeanInternal";
    private static final String RTC_ADMIN_TYPE = "RTCAdminMbeanProtected";
    private static final String RTC_ADMIN_CONFIG_TYPE = "RTCAdminMbeanProtected";
    
    /**
     * Eagerly created singleton: the constructor is private, so every caller of
     * getRTCAdminCollaborator shares the same ObjectName and service fields.
     */
    private static RTCAdminCollaborator INSTANCE = new RTCAdminCollaborator();
    private ObjectName scriptObjectName = null;
    private ObjectName objectObjectName = null;
    private ObjectName adminObjectName = null;
    
    private RTCMBeanService mbeanService = null;
     
    private RTCAdminCollaborator() 
    {
        	
    }
    
    public static RTCAdminCollaborator getRTCAdminCollaborator() 
    {
        return INSTANCE;
    }
    
    /**
     * Once scriptObjectName is set, later calls only write trace entries, so the MBeans are not
     * activated a second time. An AdminException from activation is logged and then rethrown to
     * the caller.
     */
    public void start(Properties properties) throws Exception{
        final boolean ENTERING_LOG = logger.isLoggable(Level.FINER);
        if (ENTERING_LOG)
        {
            logger.entering(THECLASS, "start");             
        }

        if (scriptObjectName ==  null) 
        {
            final boolean INFO_LOG = logger.isLoggable(Level.INFO);
            if (INFO_LOG)
            {
                logger.info("info.attemtRTCAdminMbeanInit");            
            }
            mbeanService =new RTCAdminMBeanImpl();
            UserMBeanCollaborator auc = new UserMBeanCollaborator(mbeanService);
            UserMBeanCollaborator auc2 = new UserMBeanCollaborator(mbeanService);
            MBeanFactory mBF = AdminServiceFactory.getMBeanFactory();

            // The service gets the caller's properties before any MBean is activated, so it is
            // configured before the factory exposes it.
            mbeanService.initialize(properties);
              
            try {              
            	// Each activation returns the ObjectName that stop later passes to deactivateMBean
            	// for that MBean.
            	scriptObjectName = mBF.activateMBean(RTC_SCRIPT_TYPE, auc, RTC_SCRIPT_CONFIG_TYPE,"/com/ibm/ws/management/descriptor/xml/RTCAdminMbean.xml");
            	objectObjectName = mBF.activateMBean(RTC_OBJECT_TYPE, auc, RTC_OBJECT_CONFIG_TYPE,"/com/ibm/ws/management/descriptor/xml/RTCAdminMbean_internal.xml");
            	adminObjectName = mBF.activateMBean(RTC_ADMIN_TYPE, auc, RTC_ADMIN_CONFIG_TYPE,"/com/ibm/ws/management/descriptor/xml/RTCAdminMbean_protected.xml");
                		
                if (INFO_LOG)
                {
                    logger.info("info.RTCAdminMbeanInit");                    
                }
            }
            catch (AdminException e)
            {
                if (logger.isLoggable(Level.SEVERE))
                {
                    logger.log(Level.SEVERE,"err.failedToInitRTCAdminMbean",e);
                }
                if (ENTERING_LOG)
                {
                    logger.throwing(THECLASS, "start", e);
                }
                throw e;
            }
        }
        if (ENTERING_LOG)
        {
            logger.exiting(THECLASS, "start");
        }
    }
    
    /**
     * Does nothing unless start has set scriptObjectName.
     */
    public void stop() throws Exception {
        if (scriptObjectName != null) 
        {
    		MBeanFactory mBF = AdminServiceFactory.getMBeanFactory();
    		// If one deactivation throws, the remaining ones in this block are skipped and the
    		// error is only logged. The service is still shut down and all fields reset below.
    		try	{
        		mBF.deactivateMBean(scriptObjectName);
        		mBF.deactivateMBean(objectObjectName);
        		mBF.deactivateMBean(adminObjectName);
    		} catch (AdminException e) {
    			if (logger.isLoggable(Level.SEVERE))	{
    				logger.log(Level.SEVERE,"err.stop",e);
    			}
    		}

			mbeanService.shutdown();
    		mbeanService = null;
    		scriptObjectName = null;
    		objectObjectName = null;
    		adminObjectName = null;
        }
    } 
    
    /**
     * The started state is taken from scriptObjectName alone.
     */
    public boolean isInit()
	{
    	return null != scriptObjectName;
	}
}
