package com.ibm.rtc.gateway.vp.util;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.onlinedirectory.Locator;
import com.pelrara.sametime.onlinedirectory.OnlineDirectoryService;
import com.pelrara.sametime.onlinedirectory.OnlineDirectoryServiceEvent;
import com.pelrara.sametime.onlinedirectory.OnlineDirectoryServiceListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for create {@link Locator} once the 
 * {@link OnlineDirectoryService} is available, and passes it to the {@link VPServerLoginManager}.
 */
public class HomeServerLocatorFactory  implements OnlineDirectoryServiceListener 
{
    /**  String representation of this class name */
    private static String           s_className = VPServerLogin.class.getName();
    /** Standard logger */
    private final static Logger 	s_logger   = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(
                    VPServerLogin.class));
    STSession _stSession;
    OnlineDirectoryService _onlineDirSvc;

    /**
     * 
     * @param stSession
     * The STSession that is going to depended
     */
    public HomeServerLocatorFactory (STSession stSession) {
    	// The logger uses VPServerLogin's class name and resource bundle, so these entries appear
    	// under that logger.
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.entering(s_className, "HomeServerLocatorFactory", stSession);
    	}
        _stSession = stSession;
    	// The component is looked up by class name string; the cast assumes the session registers
    	// it under that name.
    	_onlineDirSvc = (OnlineDirectoryService)_stSession.getCompApi("com.pelrara.sametime.onlinedirectory.OnlineDirectoryComp");
    	// The listener is registered in the constructor, so creating the object is enough to
    	// trigger locator creation later.
    	_onlineDirSvc.addOnlineDirectoryServiceListener(this);
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.exiting(s_className, "HomeServerLocatorFactory");
    	}
	}

    
    /**
     * Create {@link Locator}  on available
     * 
     * @param onlineDirectoryServiceEvent use to check what the reason to call this method actually be
     */
    public void serviceAvailable(OnlineDirectoryServiceEvent onlineDirectoryServiceEvent) 
    {
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.entering(s_className, "serviceAvailable", onlineDirectoryServiceEvent);
    	}
    	// The locator is created before the listener is removed.
    	Locator locator= _onlineDirSvc.createLocator();
    	// Removing the listener makes this a one-shot factory: at most one locator is created for
    	// each instance.
    	_onlineDirSvc.removeOnlineDirectoryServiceListener(this);
        // notify VP server login manager that a locator was created
        VPServerLoginManager.getInstance().locatorCreated(_stSession,locator);
    	if (s_logger.isLoggable(Level.FINER)) {
    		s_logger.exiting(s_className, "serviceAvailable");
    	}
    }


    /**
     * Unavailability is only logged; the listener stays registered, so a later availability event
     * still creates the locator.
     */
    public void serviceUnavailable(OnlineDirectoryServiceEvent onlineDirectoryServiceEvent) {
        if (s_logger.isLoggable(Level.WARNING)) {
            s_logger.logp(Level.WARNING, s_className, "serviceUnavailable", "Event: " + onlineDirectoryServiceEvent);
        }
        
    }
	
}
