/*
 * Builds one protocol connector per configured community by reflection and records, per service
 * type, which community provides which service. The constructor must fill communityToService with
 * an empty map per ServiceType before startConnectors runs, because registration writes into those
 * maps; the IM and presence maps are then handed to CoreImService and CorePresenceService. Session
 * ID sets are created alongside each connector, and terminate stops the connectors and shared
 * utilities and clears the singleton so the next getInstance builds a fresh manager.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.ConcurrentHashSet;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.stats.StatsCollector;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class instantiates all the protocol connectors and makes 
 * them visible to the CORE. 
 *
 */
public class ServiceManager {

	private final static String _className = ServiceManager.class.getName();
	private final static Logger _logger = Logger.getLogger(_className,LoggerMultiLangUtil.getRsrcBundleName(ServiceManager.class));
	 
	private  ConfigurationManager _config;

	/**
	 * Outer key is the service type, inner key the community name; a community holds at most one
	 * service per type, a later service of the same type replacing the earlier one.
	 */
	private HashMap<ServiceType, HashMap<String, Service>> communityToService = new HashMap<ServiceType, HashMap<String, Service>>();
	private  HashMap<String,Connector> communityToConnectorMap = new HashMap<String,Connector>();
	/**
	 * Indexed by ServiceType ordinal; only the IM and PRESENCE slots are filled by the
	 * constructor.
	 */
	private CoreService[] coreServices = new CoreService[ServiceType.values().length];
	/**
	 * Each community gets an array of three ConcurrentHashSet instances, created in
	 * startConnectors.
	 */
	private HashMap<String,ConcurrentHashSet[]> communityToSessionIdsMap = new HashMap<String,ConcurrentHashSet[]>();
	
    private static ServiceManager _instance;
    
    /**
     * Returns the shared instance, creating it on first use.
     */
    public static synchronized ServiceManager getInstance() {
        // Synchronization stops two concurrent first callers from building two managers, each of
        // which would start its own connectors.
        if (_instance == null) {
        	_instance = new ServiceManager();
        }
        return _instance;
    }
    
    
    public ServiceManager() {
    	_config = ConfigurationManager.getInstance();
		ServiceType[] services = ServiceType.values();
		for(int i=0;i< services.length;i++){
			ServiceType type = services[i];
			communityToService.put(type, new HashMap<String,Service>());
		}
		startConnectors();
		CoreImService imService = new CoreImService(communityToService.get(ServiceType.IM));
		CorePresenceService presenceService = new CorePresenceService(communityToService.get(ServiceType.PRESENCE));
		imService.setCommunityToServiceMap(communityToService.get(ServiceType.IM));
		presenceService.setCommunityToServiceMap(communityToService.get(ServiceType.PRESENCE));
		coreServices[ServiceType.IM.ordinal()] = imService;
		coreServices[ServiceType.PRESENCE.ordinal()] = presenceService;
	}

    

	void startConnectors() {
		String methodName = "startConnectors";
		
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, methodName);
		}

		List communities = _config.getCommunities();
		for(int i =0;i< communities.size();i++) {
			try {
				Community community = (Community)communities.get(i);
				// The connector class needs a public constructor taking a single Community;
				// otherwise getConstructor throws NoSuchMethodException, which is logged below.
				Class connectorClass = Class.forName(community.getProtocolConnector().getConnectorClass());
				Constructor constructor = connectorClass.getConstructor(new Class[]{Community.class});
				_logger.logp(Level.FINEST, _className, methodName, "Instantiating connector instance for " + community.getName() + ": " + connectorClass.getName());    
				Connector connector = (Connector)constructor.newInstance(new Object[]{community});
				// A failure for one community is caught per iteration, so the loop continues and
				// that community simply has no connector; if getImplementedServices fails after
				// this point, the connector and session sets stay registered with its services
				// only partly recorded.
				communityToConnectorMap.put(community.getName(), connector);
				communityToSessionIdsMap.put(community.getName(), new ConcurrentHashSet[]{new ConcurrentHashSet(5000,0.75f, 16), new ConcurrentHashSet(20000,0.75f, 16),new ConcurrentHashSet(20000,0.75f, 16)});
				//register the services it supports

				Collection<Service> services = (Collection<Service>) connector.getImplementedServices();

				for(Service service : services) {
					communityToService.get(service.getServiceType()).put(community.getName(), service);
					_logger.logp(Level.FINEST, _className, methodName, community.getName() + " supports Service of type ." + service.getServiceType());    
				}
			}
			
			catch(NoSuchMethodException e) {
				_logger.logp(Level.SEVERE, _className, methodName, e.getLocalizedMessage(), e);
			}catch( Throwable t) {
			    logCatchedThrowable( t, methodName );
			}
		}
		
		if(_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, methodName);
		}
		
	}

	private void logCatchedThrowable( Throwable t, String methodName ) {
        // Falls back to the exception class name when the throwable has no message, so the log
        // entry still has text.
        if ( t.getLocalizedMessage() == null ) {
            _logger.logp(Level.SEVERE, _className,   methodName,  t.getClass().getName(), t );
        } else {
            _logger.logp(Level.SEVERE, _className,   methodName,  t.getLocalizedMessage(), t );
        }
	}

	public void terminate( Object unused ) {
		String methodName = "terminate";
		
		if(_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, methodName);
		}
		
		_logger.logp(Level.INFO, _className, methodName,"info.CoreImpl.i5");
		Set<String> comms = communityToConnectorMap.keySet();
		for(String community : comms) {
			Connector connector = communityToConnectorMap.get(community);
			_logger.logp(Level.INFO, _className, methodName,"info.CoreImpl.i8", community);
			// Connectors are stopped in the HashMap's key order, which is unspecified.
			connector.terminate();
		}
		GwUtil.getInstance().terminate();
        StatsCollector.getInstance().terminate();
		// Clears the shared instance even when terminate is called on a separately constructed
		// manager.
		_instance = null;
		if(_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, methodName);
		}
	}

	public ConcurrentHashSet[] getSessionsForCommunity(String communityName) {
		// Returns null for a community whose connector was never created; otherwise the stored
		// array itself, so callers work on the same sets this manager holds.
		return communityToSessionIdsMap.get(communityName);
	}

}
