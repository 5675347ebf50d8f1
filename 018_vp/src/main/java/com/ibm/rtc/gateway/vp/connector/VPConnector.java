package com.ibm.rtc.gateway.vp.connector;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.vp.im.VPInstantMessageImpl;
import com.ibm.rtc.gateway.vp.login.VPCommunityListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.presence.SubscriptionsFromCoreHandler;
import com.ibm.rtc.gateway.vp.presence.SubscriptionsToCoreHandler;
import com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp;
import com.ibm.rtc.gateway.vp.util.ReadinessListener;
import com.ibm.rtc.gateway.vp.util.VPUtil;
import com.ibm.rtc.gateway.vp.util.resolve.EmailResolver;
import com.ibm.rtc.gateway.vp.util.resolve.STIdResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the connector to the VP system.
 */
public class VPConnector implements Connector, VPCommunityListener, ReadinessListener {

	private static String s_className = VPConnector.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(VPConnector.class));
	
	// Members ***********************************************************************************************************
	
	private Community _community;
	private boolean _isCommunityConnected = false;
	
	// Constructors ******************************************************************************************************
	
	/**
	 * Constructor
	 * 
	 * @param community
	 */
	public VPConnector(Community community) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "VPConnector", "Initiating the VP connector for community: "+community.getName());
		}		
		_community = community;
			
		VPServerLoginManager loginManager = VPServerLoginManager.getInstance();
		// Register as readiness listener before connecting, so a resolver that becomes ready
		// during connect still reaches componentIsReady.
		EmailResolver.getInstance().setReadinessListener(this);
		STIdResolver.getInstance().setReadinessListener(this);
		// These getInstance calls are made for their side effect of creating the singletons now,
		// before the community connects, so they exist when core later registers them in
		// coreIsReady.
		BLGatewayComp.getInstance();	// Start the VP end of the BL gateway
		SubscriptionsFromCoreHandler.getInstance();  // Instantiate the subscriptions-from-core handler
		SubscriptionsToCoreHandler.getInstance();    // Instantiate the subscriptions-to-core handler
		VPInstantMessageImpl.getInstance();          // Instantiate the instant message handler
		// The listener is added before connect so a disconnect raised while connecting is not
		// missed.
		loginManager.addCommunityListener(this);   // if community disconnects, this object will get a callback 
		loginManager.connect(_community);
	}
	
	
	// Implementation of the VPCommunityListener interface ***************************************************************
	@Override
	public void vpCommunityConnected() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "vpCommunityConnected", "VP Vommunity Connected but not ready");
		}			
	}
	
	@Override
	public void vpCommunityDisconnected() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "vpCommunityDisconnected", "VP community "+ _community.getName() + " is disconnected");
		}			
		// Clearing the flag lets the next round of resolver readiness announce the community to
		// core again.
		_isCommunityConnected = false;
		CoreManager.getInstance().communityDisconnected(_community.getName());
	}
	
	// Community connection events ***************************************************************	
	@Override
	public void communityConnected(ComConnectionEvent e) {
		//A community was connected. We are not really interested in these events	
	}
	
	@Override
	public void communityDisconnected(ComConnectionEvent e) {
	}
	
	
    // Implementation of the Connector interface ***************************************************************
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.Connector#coreIsReady()
	 */
	public void coreIsReady() {
        /* register for all the notifications from core */
        final String methodName = "coreIsReady";
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, methodName);
        }
        // Presence and IM handlers are each registered both as a source for requests from core and
        // as a listener, all keyed by the community name.
        CoreManager coreManager = CoreManager.getInstance();
        /* register the presence document handler with the core as a presence source */
        coreManager.registerOnPresence(SubscriptionsFromCoreHandler.getInstance(), _community.getName());       
        coreManager.registerAsPresenceListener(SubscriptionsToCoreHandler.getInstance(), _community.getName());
        
        /* register the instant message handler with the core as an instant messaging source */
        coreManager.registerOnIm(VPInstantMessageImpl.getInstance(), _community.getName());
        coreManager.registerAsImListener(VPInstantMessageImpl.getInstance(), _community.getName());
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.Connector#getImplementedServices()
	 */
	public Collection<Service> getImplementedServices() {
		// Always an empty list, and a new one per call, so callers may modify it.
		return new ArrayList<Service>();
	}


	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.Connector#getProtocolName()
	 */
	public String getProtocolName() {
        return ConfigurationManager.getInstance().getConnectorNameByImpl(this.getClass());
	}


	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.Connector#getProtocolType()
	 */
	public int getProtocolType() {
		return VPUtil.getProtocolType();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.Connector#terminate()
	 */
	public void terminate() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "terminate", "VP connector is going down - terminating services");			
		}		
		// Only the three handlers are terminated; the login manager, resolvers and BL gateway
		// component are left running.
		SubscriptionsFromCoreHandler.getInstance().terminate();
		SubscriptionsToCoreHandler.getInstance().terminate();
		VPInstantMessageImpl.getInstance().terminate();
	}

	@Override
	public synchronized void componentIsReady() {
		/**
		 * In order to tell core that the community is ready to handle 
		 * requests (ex. 'get URI') we need to make sure that all the 
		 * required components have informed us that they are ready.
		 */
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "componentIsReady");	
		}			

		// Core is told the community is connected only once both resolvers report ready, and only
		// once per connection; the flag stops repeated readiness callbacks from announcing it
		// twice. The method is synchronized so two resolvers reporting at once cannot both pass
		// this check.
		if (!_isCommunityConnected && STIdResolver.getInstance().isReady() && EmailResolver.getInstance().isReady()) {
			_isCommunityConnected = true;
			
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, s_className, "componentIsReady", "VP community "+ _community.getName() + " is connected!");
			}			
			CoreManager.getInstance().communityConnected(_community.getName());
		}
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "componentIsReady");	
		}			
		
	}
}
