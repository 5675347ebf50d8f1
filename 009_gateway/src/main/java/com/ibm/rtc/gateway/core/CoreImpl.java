/*
 * Routes presence, subscription and instant-messaging requests between the protocol connectors of
 * different communities. A request from an originating connector is validated, passed through the
 * plugins manager and forwarded to the destination community's CoreConnector; replies arrive
 * through the on* methods and travel back through the plugins to the originator's CoreConnector.
 * The single instance keeps a community-to-connector map filled by startConnectors, the set of
 * connected communities changed by communityConnected and communityDisconnected, and two buffers
 * of subscription session IDs. Subscriptions that cannot proceed are parked there and replayed by
 * a background thread each minute, or when the originator community connects. Failures set a
 * status on the event and call the originator connector's matching on* callback.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.common.ConcurrentHashSet;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.connector.SessionService;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.plugin.PluginConfigurationManager;
import com.ibm.rtc.gateway.plugin.PluginsManager;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.stats.StatsCollector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* CoreImpl - This class is the real implementation of the core.
* Implementation of Singleton design pattern used for global access.  
*/
class CoreImpl implements Core {
	
	/**
	 * Exclusive upper bound on a connector's protocol type: startConnectors accepts types 0
	 * through 49 only, and reports 49 as the allowed maximum when it rejects one.
	 */
	private static final int MAX_CONNECTORS_NUM = 50;
	
	/**
	 * Created once in the static initializer; terminate sets it to null, so getInstance returns
	 * null after shutdown.
	 */
	private static CoreImpl s_instance;
	
	private static String s_className = CoreImpl.class.getName();
	/**
	 * Built with a resource bundle, so keys such as "err.CoreImpl.e1" passed as log messages are
	 * resolved to localized text with their parameters.
	 */
	private static Logger s_logger;

    // connected community name -> community name
    private ConcurrentHashMap<String, String> _connectedCommunities;

    /**
     * Supplies the community list read by startConnectors and the subscription and IM session
     * limits read in the constructor.
     */
    private ConfigurationManager _config;
	/**
	 * Kept only so terminate can shut it down.
	 */
	private GwUtil _gwUtil;

	// real plugins manager inside WAS, a faked one otherwise
    private PluginsManager _pluginsManager;
    
    // Set the limiting number of subscriptions
    private int _maxSubscriptions;

    // Set the limiting number of IM sessions
    private int _maxImSessions;
    
	/**
	 * Assigned only when running inside the container (see constructor); otherwise it stays null
	 * and getPluginConfigurationManager returns null.
	 */
	private PluginConfigurationManager _pluginConfigurationManager;
	
	/**
	 * Turns a numeric status into the description passed as the log parameter of
	 * "err.CoreImpl.e4".
	 */
	private static final GatewayReturnCodeMessages s_gw_messages = GatewayReturnCodeMessages.getInstance();
	
	/**
	 * Every stats call in this class is guarded by isStatEnabled() or the _statEnabled field, so a
	 * disabled collector records nothing.
	 */
	private StatsCollector _stats = StatsCollector.getInstance();

	
    // community name -> core connector
    private HashMap<String,CoreConnector> _communityToCoreConnectorMap;

    /**
     * Keyed by originator community name; each set holds session IDs whose subscription waits for
     * that community to connect and is drained by communityConnected. A set exists only for
     * communities started by startConnectors, so any community name used with get() on this map
     * must be one of those.
     */
    private ConcurrentHashMap<String, Set> _bufferedOutBoundSubscriptions;
    /**
     * Session IDs for the resubscriber thread to retry; filled by subscribe, onSubscribe and
     * failSubscribe, and each ID is removed just before its retry.
     */
    private ConcurrentHashSet _bufferedFailedSubscriptions;
    
    /**
     * Pause between resubscriber passes: 60000 ms, one minute.
     */
    private int RESUBSCRIBER_SLEEP_TIME = 60000; //milli seconds
    /**
     * Time of the last logged status-3 startSession failure; it starts at construction time, so a
     * status-3 failure within the first minute after startup is not logged.
     */
    private long START_SESSION_LOG_TIMER = System.currentTimeMillis();
	
    /**
     * Owner of the gateway sessions; most methods here look a session up by the event's session ID
     * before routing.
     */
    private SessionManager _sessionManager;
    private UserRepository _userRepository;
    
    /**
     * Session attribute key under which subscribe stores the latest SubscriptionEventImpl, so the
     * resubscriber and communityConnected can replay it later.
     */
    private String CORE_RESUBSCRIPTION_EVENT = "cre";

    static {
    	// Static initializers run in textual order, and the logger must be set before the
    	// constructor runs because the constructor can log a warning.
    	s_logger = Logger.getLogger(CoreImpl.class.getName(), LoggerMultiLangUtil.getRsrcBundleName(CoreImpl.class));
        s_instance = new CoreImpl();
    }
	
    /**
     * Gathers the shared singletons, selects a plugins manager, loads the limits and starts the
     * resubscriber thread; it runs once, during class initialization.
     */
    private CoreImpl() {
		super();
		_sessionManager = SessionManager.getInstance();
		_communityToCoreConnectorMap = new HashMap<String,CoreConnector>();
		_userRepository = UserRepository.getInstance();

		_connectedCommunities = new ConcurrentHashMap<String, String>();

	    _config = ConfigurationManager.getInstance();
		_gwUtil = GwUtil.getInstance();
		
        // Inside the container the real plugins and plugin configuration managers are used;
        // otherwise a FakedPluginsManager is used and a warning is logged.
        if (ConfigurationManager.isRunningInsideWAS())
        {
    		_pluginsManager = PluginsManager.getInstance();
    		_pluginConfigurationManager = PluginConfigurationManager.getInstance();
    		
        }
        else
        {
    		_pluginsManager = FakedPluginsManager.getInstance();
    		s_logger.warning("warn.CoreImpl.w1");
        }
		
		// Both limits are compared with ">" against the current session counts in the pre-plugin
		// validators.
		_maxSubscriptions = _config.getMaxSubscriptions();
		_maxImSessions = _config.getMaxIMSessions();
    	
    	_bufferedOutBoundSubscriptions = new ConcurrentHashMap<String, Set>();
    	_bufferedFailedSubscriptions = new ConcurrentHashSet();
		
		// -1 means no limit: Integer.MAX_VALUE can never be exceeded by an int count, so the limit
		// check never fails.
		if(_maxSubscriptions == -1)
			_maxSubscriptions = Integer.MAX_VALUE;

		if(_maxImSessions == -1)
			_maxImSessions = Integer.MAX_VALUE;
		
		// Starting the thread here means it begins as soon as the class is initialized; its loop
		// has no exit condition.
		new ResubscriberThread().start();
	}

	/**
	 * Package-private accessor to the instance created at class initialization.
	 */
	static CoreImpl getInstance() {
		return s_instance;
    }

	/**
	 * Each minute, retries subscriptions whose session IDs are in _bufferedFailedSubscriptions,
	 * picking one of three paths from the event saved under CORE_RESUBSCRIPTION_EVENT.
	 */
	private class ResubscriberThread extends Thread {
    	public void run() {
    		String sessionID;
			GatewaySession session;
    		
			CoreConnector coreConnectorOut;
			CoreConnector coreConnectorIn;

    		String failedSessionIDs[];
    		SubscriptionEventImpl subscriptionEvent;
    		
    		
    		while (true) {
        		try {

        			
        			// Takes a snapshot, so IDs re-added during this pass by the calls below are
        			// retried on the next pass, not in the same loop.
        			failedSessionIDs = (String[])_bufferedFailedSubscriptions.toArray(new String[0]);
        			if (failedSessionIDs.length > 0)
        			{
           				s_logger.logp(Level.FINER, "ResubscriberThread", "run", "Retrying " + failedSessionIDs.length + " subscriptions that previously failed.");
        			}
        			for (int i = 0; i < failedSessionIDs.length; i++)
        			{
        				sessionID = failedSessionIDs[i];
        				// Removed before the retry; a retry that fails again is added back by
        				// subscribe, onSubscribe or failSubscribe.
        				_bufferedFailedSubscriptions.remove(sessionID);
        				// If the session has ended, the ID is simply dropped.
        				session = _sessionManager.getSession(sessionID);
        				if (session != null)
        				{
        					subscriptionEvent = (SubscriptionEventImpl)session.getAttribute(CORE_RESUBSCRIPTION_EVENT);
        					if (subscriptionEvent != null) {
        						// Status 0 (failSubscribe resets it) or 11 (the over-limit code)
        						// means the request never got past the core, so it is replayed
        						// from the start through the plugins and limit check.
        						if (subscriptionEvent.getStatus() == 0 ||
        							subscriptionEvent.getStatus() == 11)
        						{
        							// Replaying through subscribe repeats the limit check, the
        							// plugins-up check, the plugins and the post-plugin
        							// validation.
        							subscriptionEvent.setStatus(0, "");
        							subscribe(subscriptionEvent);
        						}
        						else
        						{
            						// if the destination is already up, go the connector and let it retry the subscription
            						if (isCommunityAvailable(subscriptionEvent.getDestinationCommunityName()))
            						{
            							// try on the destination
        								if (isCommunityAvailable(session.getOrigCommunityName()))
        								{
        									// The request already passed the plugins, so with both
        									// communities connected it is sent straight to the
        									// destination connector.
        									subscriptionEvent.setEventStatus(0, "");
            								coreConnectorOut = _communityToCoreConnectorMap.get(session.getDestCommunityName());
	                						if (coreConnectorOut != null) {       							
	                							coreConnectorOut.subscribe(subscriptionEvent);
	                						}
        								}
        								else
        								{
        									// Originator community is down: park the ID for
        									// communityConnected to pick up when it reconnects.
        									_bufferedOutBoundSubscriptions.get(subscriptionEvent.getOriginatorCommunityName()).add(subscriptionEvent.getSessionID());
        								}
            						}
            						else
            						{
            							// Destination still down: the event goes back to the
            							// originator connector with status 0.
            							coreConnectorIn = _communityToCoreConnectorMap.get(session.getOrigCommunityName());
            	    					subscriptionEvent.setStatus(0, "");
                						if (coreConnectorIn != null) {
                							coreConnectorIn.onSubscribe(subscriptionEvent);
                						}
            						}
        						}
        					}
        				}
        			}
        			            			
        			// The sleep sits inside the try, so when any Throwable, including an
        			// interrupt, is logged, the loop restarts at once without sleeping.
        			Thread.sleep(RESUBSCRIBER_SLEEP_TIME);
        		} catch (Throwable th) {
               		s_logger.logp(Level.FINE, "ResubscriberThread", "run", th.getLocalizedMessage());
        		}
        		
    		}
    	}
    }
    
    /** 
     * Start the instantiation of all Connectors.
     */
    void startConnectors() {
        // Run all connectors listed in the config file
    	if(s_logger.isLoggable(Level.FINER)){
    		// The count logged comes from getConnectors(), while the loop below walks
    		// getCommunities().
    		s_logger.logp(Level.FINER, s_className, "startConnectors", "There are " + _config.getConnectors().size() + " connectors");
    	}
    	
    	// One connector is created per configured community, from the class name in the
    	// community's ProtocolConnector.
    	List communities = _config.getCommunities();
    	for(int i = 0; i < communities.size(); i++) {
    		Community community = (Community)communities.get(i);
    		ProtocolConnector protocolConnector = community.getProtocolConnector();
        	String className = protocolConnector.getConnectorClass();

    	    if(s_logger.isLoggable(Level.FINEST)){
    	    	StringBuffer classType = new StringBuffer();
    	    	classType.append("Connector #");
    	    	classType.append(i+1);
    	    	classType.append(" is of class ");
    	    	classType.append(className);
    	    	s_logger.logp(Level.FINEST, s_className, "startConnectors",classType.toString());
    	    }
    		
        	try {
                // Reflection needs a public constructor taking a Community; a missing class logs
                // "err.CoreImpl.e8", and any other Throwable is logged, so one bad community does
                // not stop the rest.
                Class connClass = Class.forName(className);
                Connector connector = (Connector)connClass.getConstructor(Community.class).newInstance(community);

                int protocolType = connector.getProtocolType(); 
                // Example: a protocol type of 50 is rejected and logged with arguments (50, 49); a
                // type of 0 or 49 is accepted.
                if (protocolType < MAX_CONNECTORS_NUM
                		&& protocolType >= 0) {
                    CoreConnector coreConnector = 
                			new CoreConnector(connector);
                	
                	// Registering here does not mark the community connected; it enters
                	// _connectedCommunities only when communityConnected is called.
                	_communityToCoreConnectorMap.put(community.getName(), coreConnector);

                	_sessionManager.addCommunity(community.getName());
                	_userRepository.add(community.getName());
                	
                	// Gives this community its outbound buffer, which validateSubscribePostPlugins
                	// and communityConnected later fetch by name.
                	_bufferedOutBoundSubscriptions.put(community.getName(), new ConcurrentHashSet());
                    if(s_logger.isLoggable(Level.INFO)) {
                		String protocolName = protocolConnector.getName();
                		s_logger.logp(Level.INFO, s_className, "startConnectors", "info.CoreImpl.i1", 
                    				  new String[]{connClass.getName(), protocolName, community.getName()});
                    }
                } else {
                    Integer[] args = new Integer[]{new Integer(protocolType), new Integer(MAX_CONNECTORS_NUM-1)}; 
                    s_logger.logp((Level.SEVERE), s_className, "startConnectors", 
                                  "err.CoreImpl.e1", args);
                }
        	} 
        	catch (ClassNotFoundException e) {
             	s_logger.logp(Level.SEVERE, s_className, "startConnectors", "err.CoreImpl.e8", new String[]{className, community.getName()});
            } 
            catch (InstantiationException e) {
             	s_logger.logp(Level.SEVERE, s_className, "startConnectors", e.getMessage(), e);                	
            } 
            catch (IllegalAccessException e) {
             	s_logger.logp(Level.SEVERE, s_className, "startConnectors", e.getMessage(), e);                	
            }
            catch (Throwable t) {
            	logCatchedThrowable(t, "startConnectors");
            }
    	}  

    	// Runs after the loop even when some connectors failed to start, so only the registered
    	// ones are told.
    	coreIsReady();
    }

    private void coreIsReady() {
    	if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "coreIsReady");
		}
    	
    	// A Throwable from one connector is logged and the remaining connectors are still told the
    	// core is ready.
    	Collection<CoreConnector> coreConnectors = _communityToCoreConnectorMap.values();
    	for (CoreConnector coreConnector : coreConnectors) {
			try {
				coreConnector.coreIsReady();
			}
			catch(Throwable t) {
				logCatchedThrowable(t, "coreIsReady");
			}
    	}    	
    }    
    
	public void registerOnPresence(PresenceService presenceService,  String communityName) { 
		
	    if(s_logger.isLoggable(Level.FINER)) {
	    	s_logger.logp(Level.FINEST, s_className, "registerOnPresence", "registering connector for {0} presence, presenceService = {1}", new Object[] {communityName, presenceService});
	    }
		
    	// The community must already be registered by startConnectors for the lookup to return a
    	// connector.
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(communityName);
    	coreConnector.registerOnPresence(presenceService);
	}

	public void registerOnIm( ImService imService,  String communityName) { 
	    if(s_logger.isLoggable(Level.FINER)) {
	    	s_logger.logp(Level.FINEST, s_className, "registerOnIm", "registering connector for " + communityName + " on IM");
	    }
    	
    		
    	// Same lookup rule as registerOnPresence: the community name must have been started.
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(communityName);
    	coreConnector.registerOnIm(imService);
	}
	
    
    
    /** 
     * Subscribe request issued from the connector that we
     * forward via our plugins to the destination connector
     * @param subscriptionEvent
     */
	public void subscribe(SubscriptionEventImpl subscriptionEvent) {
		
		// Steps: limit check, save the event on the session, buffer if plugins are down, run
		// plugins, then post-plugin checks and forwarding to the destination or back to the
		// originator.
		CoreConnector coreConnectorDst;
		CoreConnector coreConnectorOrg;	
		
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "subscribe", subscriptionEvent);
		}
		
		// On failure validateSubscribePrePlugins has already reported status 11 through
		// failSubscribe, which parks the ID for retry.
		if (!validateSubscribePrePlugins(subscriptionEvent))
			return;
		
		if (_stats.isStatEnabled())
			_stats.subBeforePlgInStats(subscriptionEvent);
		
		// Saved before any later check, so every buffered path below can be replayed from this
		// stored event.
		GatewaySession session = _sessionManager.getSession(subscriptionEvent.getSessionID());
		if (session != null)
			session.setAttribute(CORE_RESUBSCRIPTION_EVENT, subscriptionEvent);
		
		// Without a session there is nothing to replay, so such a request goes on to the plugins
		// even while they are not all up.
		if (!_pluginsManager.areAllPluginsUp() && session != null)
		{
			s_logger.logp(Level.FINE, s_className, "subscribe", "Buffering subscription with sessionID " + subscriptionEvent.getSessionID() + " due to all plugins are not up.");
			_bufferedFailedSubscriptions.add(subscriptionEvent.getSessionID());
			return;
		}
		
		_pluginsManager.subscribe(subscriptionEvent);

	    if (_stats.isStatEnabled())
			_stats.subAfterPlgInStats(subscriptionEvent);
		
		// The plugins may change the status; only 0 lets the request continue.
		int status = subscriptionEvent.getStatus();

	    if (status == 0) {
	    	// May itself report the failure, park the ID in the outbound buffer, or answer with
	    	// status 7 when the session is gone.
	    	if (!validateSubscribePostPlugins(subscriptionEvent))
	    		return;
    		// Looked up before the availability check, but used only when the destination
    		// community is connected.
    		coreConnectorDst = _communityToCoreConnectorMap.get(subscriptionEvent.getDestinationCommunityName());
			// Destination community not connected: the event goes back to the originator connector
			// with its status still 0.
			if (!isCommunityAvailable(subscriptionEvent.getDestinationCommunityName())) {
				coreConnectorOrg = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
				if (coreConnectorOrg != null)
					coreConnectorOrg.onSubscribe(subscriptionEvent);
			} else {				
	    		try {
	    			if (coreConnectorDst != null) {
	        			coreConnectorDst.subscribe(subscriptionEvent);
	    			}
	    		}
				catch(Throwable t) {
					logCatchedThrowable(t, "subscribe");
				}
			}
	    }
	    else {
	    	// Statuses 1 to 5 are reported to the originator; any other plugin status is reset to
	    	// 0 by failSubscribe and retried by the resubscriber.
	    	failSubscribe(subscriptionEvent, status, "err.CoreImpl.e4", new String[]{s_gw_messages.getGwDesc(status)});	
	    	
	    	if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(subscriptionEvent, "Plugins failed the subscription from reason: " + status);
	    }
	    
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "subscribe");
		}
	}

    /** 
     * This method is invoked if the connector requests presence entries info for all the
     * entries in it's roster. The method goes through several stages:
     * - verify request validity 
     * - verify plugins are allowing this request
     * - pass the request to the daughter connector
     * @param presenceEvent - holds the request parameters
     */
    public void fetch(PresenceEventImpl presenceEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "fetch", presenceEvent);
		}    	

		// Returns null after reporting the failure to the originator, or the connector of the
		// destination community, whose names were filled in from the session.
		CoreConnector coreConnectorDst = validateFetchPrePlugins(presenceEvent);
		if (coreConnectorDst == null)
	    		return;
	    
	    // Runs after validation, so the plugins see the community names filled in from the
	    // session.
	    _pluginsManager.fetch(presenceEvent);
	    
	    int status = presenceEvent.getStatus();

	    if (status == 0) {
	    	try {
				// A Throwable from the destination connector is logged and not reported back to
				// the originator.
				coreConnectorDst.fetch(presenceEvent);
			}
			catch(Throwable t) {
				logCatchedThrowable(t, "resubscribe");
			}
	    } else {
	    	// Plugin rejection: the status is set on the event and the originator connector
	    	// receives it through onFetch.
	    	failFetch(presenceEvent, status, "err.CoreImpl.e4", new String[]{s_gw_messages.getGwDesc(status)});	
	    }	    
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "fetch");
		}
    }
    
	/** 
     * This method is invoked if a connector need to notify 
     * a presence entry has changed
     * - verify request validity
     * - pass the request to the daughter connector
     * @param presenceEvent - holds the request parameters
     */
    public void notify(PresenceEventImpl presenceEvent) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "notify", presenceEvent);
		}    	
		
		// Null means the failure was already reported by failNotify, or the session, destination
		// community or its connector is missing.
		CoreConnector coreConnectorDst = validateNotifyPrePlugins(presenceEvent);
		if (coreConnectorDst == null)
    		return;
		
	    if (_stats.isStatEnabled())
	    	_stats.notifyBeforePlgInStat(presenceEvent);
	    // Run the plugins
	    _pluginsManager.notify(presenceEvent);
	    
	    if (_stats.isStatEnabled())
	    	_stats.notifyAfterPlgInStat(presenceEvent);

	    int status = presenceEvent.getStatus();

	    if (status == 0) {
	    	try {
				// Only status 0 reaches the destination connector; a Throwable there is logged and
				// not reported back.
				coreConnectorDst.notify(presenceEvent);
			}
			catch(Throwable t) {
				logCatchedThrowable(t, "notify");
			}			
	    } else 	{
	    	// The session manager is told of the failed notify unless the status is 7, then the
	    	// originator connector receives the event.
	    	failNotify(presenceEvent, status, "err.CoreImpl.e4", new String[]{s_gw_messages.getGwDesc(status)});	
	    	
	    	if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(presenceEvent, "Plugins failed the notify from reason: " + status);
	    }
	    
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "notify");
		}
    }

    /** 
     * This methos is invoked if a connector requests to stop
     * monitoring presence info of a contact (this will result with
     * no more pnotify events until the next subscribe request sent).
     * The method goes through several stages:
     * - verify request validity 
     * - pass the request to the daughter connector
     * @param presenceEvent - holds the request parameters
     */
    public void cancelSubscribe(PresenceEventImpl presenceEvent) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "cancelSubscribe", presenceEvent);
		}    	
		
		// Unlike fetch and notify, no plugins run here, and validation failures are only logged,
		// never reported to the originator.
		CoreConnector coreConnectorDst = validateCancelSubscribePreConnector(presenceEvent);
		if (coreConnectorDst == null)
    		return;
		
   		try {
			// A Throwable from the destination connector is logged and the method still reaches
			// its exit log.
			coreConnectorDst.cancelSubscribe(presenceEvent);
		}
		catch(Throwable t) {
			logCatchedThrowable(t, "cancelSubscribe");
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "cancelSubscribe");
		}    	
    }

    /** 
     * This methos is invoked if the connector requests 
     * to stop all subscriptions for a contact
     * The method goes through several stages:
     * - verify request validity 
     * - pass the request to the daughter connector
     * @param subscriptionEvent - holds the request parameters
     */
    public void unsubscribe(SubscriptionEventImpl subscriptionEvent)
    {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "unsubscribe", subscriptionEvent);
		}   	

		CoreConnector coreConnectorDst = null; 
		
		// Without a session the originator gets status 7 through failUnsubscribe, which skips the
		// session manager for that status.
		GatewaySession session = _sessionManager.getSession(subscriptionEvent.getSessionID());
	    if(session == null) { 
	    	failUnsubscribe(subscriptionEvent, 7, "err.CoreImpl.e6", new String[]{subscriptionEvent.getSessionID()});
	    	return;	    	
	    }

				// Blank community names are taken from the session, orig for the originator and
				// dest for the destination.
				if((subscriptionEvent.getOriginatorCommunityName() == null) 
	    	   || (subscriptionEvent.getOriginatorCommunityName().equals(""))){
	    	subscriptionEvent.setOriginatorCommunityName(session.getOrigCommunityName());
	    }

	    if((subscriptionEvent.getDestinationCommunityName() == null) 
	    	   || (subscriptionEvent.getDestinationCommunityName().equals(""))){
	    	subscriptionEvent.setDestinationCommunityName(session.getDestCommunityName());
	    }
	    
	    if(_stats._statEnabled)
	    	_stats.unsub(subscriptionEvent);
	    
	    // The plugins' resulting status is not checked; the request is forwarded to the
	    // destination connector in every case.
	    _pluginsManager.unsubscribe(subscriptionEvent);
		
        coreConnectorDst = _communityToCoreConnectorMap.get(subscriptionEvent.getDestinationCommunityName());
		try {
			if (coreConnectorDst != null) {
				coreConnectorDst.unsubscribe(subscriptionEvent);
			}
		} catch(Throwable t) {
			logCatchedThrowable(t, "unsubscribe");
		}
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "unsubscribe");
		}
    }

    /**
     * This method is invoked if the connector requests a new instant messaging
     * session.
     * - verify request validity
     * - pass the request to the dest. IM connector
     * @param sessionEvent
     */
    public void startSession(SessionEventImpl sessionEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "startSession", sessionEvent);
		}   

		// Checks required parameters (status 1) and the IM session limit (status 9); each failure
		// has already been reported to the originator.
		if (!validateStartSessionPrePlugins(sessionEvent))
			return;

		if (_stats.isStatEnabled())
			_stats.startSessionBeforePlgInForStat(sessionEvent);

		// The plugins may change the status; only 0 lets the session be started.
		_pluginsManager.startSession(sessionEvent);
		
	    if (_stats.isStatEnabled())
			_stats.startSessionAfterPlgInForStat(sessionEvent);
	    
	    int status = sessionEvent.getStatus();

	    if (status == 0) {
    		// Confirms the destination community is connected and registers the session under both
    		// communities before forwarding.
    		if (!validateStartSessionPostPlugins(sessionEvent))
    			return;
        	// The destination connector's startSession runs only if one is registered; a Throwable
        	// there is logged.
        	CoreConnector coreConnector = _communityToCoreConnectorMap.get(sessionEvent.getDestinationCommunityName());
    		try {
    			if (coreConnector != null) {
    				coreConnector.startSession(sessionEvent);
    			}
    		} catch(Throwable t) {
    			logCatchedThrowable(t, "startSession");
    		}
    			
	    }
	    else {
	    	// A status of 3 is logged at most once a minute by failStartSession, but it is still
	    	// reported to the originator each time.
	    	failStartSession(sessionEvent, status, "err.CoreImpl.e4", new String[]{s_gw_messages.getGwDesc(status)});
	    	
	    	if (_stats.isStatEnabled())
		    	_stats.addErrorForIM(sessionEvent, "Plugins failed the startSession from reason: " + status);
	    }
	    
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "startSession");
		}
    }

	/** 
	     * This method is invoked if the connector request to send an instant message
	     * to a contact.
	     * The method goes through several stages:
	     * - verify request validity
	     * - verify plugins allow it
	     * - pass the request to the destination connector
	     * @param imEvent - holds the request parameters
	     */
	public void instantMessage(ImEventImpl imEvent) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "instantMessage", imEvent);
		}
		
		// Returns early only when no connector came back and the event status is nonzero; a null
		// connector with status 0 goes on to the plugins.
		CoreConnector coreConnector = validateIMPrePlugins(imEvent);
		if (coreConnector == null && imEvent.getStatus() != 0)
			return;
		
		_pluginsManager.instantMessage(imEvent);
		
		if (_stats.isStatEnabled())
			_stats.IM(imEvent);

	    // The status is read after the plugins, so a plugin rejection is reported through
	    // failInstantMessage.
	    int status = imEvent.getStatus();

	    if (status == 0)
	    {
	 		try {
	 			// The destination community is re-read from the event after the plugins ran, and
	 			// the connector found for it is the one used.
	 			CoreConnector coreConnector1 = _communityToCoreConnectorMap.get(imEvent.getDestinationCommunityName());
	 			if (coreConnector1 != coreConnector)
	 				coreConnector = coreConnector1;
	 			if (coreConnector != null)
	 				coreConnector.instantMessage(imEvent);
 			}
			catch(Throwable t) {
				logCatchedThrowable(t, "instantMessage");
			}
	    }
	    else {
	    	// Unless the status is 7, the session manager is told of the failed message before the
	    	// originator connector is called.
	    	failInstantMessage(imEvent, status, "err.CoreImpl.e4", new String[]{s_gw_messages.getGwDesc(status)});
	    	
		    if (_stats.isStatEnabled())
				_stats.addErrorForIM(imEvent, "Plugins failed the instantMessage from reason: " + status);
	    }
	    
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "instantMessage");
		}

	}

    /**
     * This method is called if the connector requests to end an existing session
     * @param sessionEvent
     */
    public void endSession(SessionEventImpl sessionEvent) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "endSession", sessionEvent);
		}
		
		// Null only when the session is missing (reported with status 7) or no connector is
		// registered for the destination community.
		CoreConnector coreConnector = validateEndSessionPrePlugins(sessionEvent);
		if (coreConnector == null)
			return;
		
		// As with unsubscribe, the plugins' status is not checked before the connector is called.
		_pluginsManager.endSession(sessionEvent);

		try {
			// A Throwable from the destination connector is logged and not reported back.
			coreConnector.endSession(sessionEvent);
		}
		catch(Throwable t) {
			logCatchedThrowable(t, "endSession");
		}

	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "endSession");
		}
    }
	

	public void registerAsPresenceListener( PresenceListener presenceListener,  String communityName) { 
		
	    if(s_logger.isLoggable(Level.FINEST)) {
	    	s_logger.logp(Level.FINEST, s_className, "registerAsPresenceListener", "registering connector for " + communityName + " as presence listener");
	    }
		
    	// Requires the community to have been started, like the other register methods.
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(communityName);
    	coreConnector.registerAsPresenceListener(presenceListener);
	}

	public void registerAsImListener( ImListener imListener,  String communityName) { 
	    if(s_logger.isLoggable(Level.FINEST)) {
	    	s_logger.logp(Level.FINEST, s_className, "registerAsImListener", "registering connector for " + communityName + " as IM listener");
	    }
    	
    		
    	// Same lookup as registerAsPresenceListener, for the IM listener.
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(communityName);
    	coreConnector.registerAsImListener(imListener);
	}
	
    
    
    /** 
     * this method is invoked by the daughter connector if the subscription was approved.
     * In here we will invoke plugins and pass the request to the connector of the original 
     * requestor
     * @param subscriptionEvent holds the request parameters
     */
    public void onSubscribe(SubscriptionEventImpl subscriptionEvent) {
		
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onSubscribe", subscriptionEvent);
		}
		
		int status = subscriptionEvent.getStatus();
		
		// Only these statuses (0, 1, 2, 3, 4, 5, 15) are passed through the plugins to the
		// originator; any other status is parked for the resubscriber.
		if (status == 0 || status == 5 
				|| status == 2 || status == 4
				|| status == 15 || status == 1
				 || status == 3) {

			// The plugins run before the originator connector sees the result, so they can inspect
			// or change it first.
			_pluginsManager.onSubscribe(subscriptionEvent);
			
			CoreConnector coreConnector = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
			if(coreConnector!=null) {
			
				coreConnector.onSubscribe(subscriptionEvent);
				
			}
			if (_stats.isStatEnabled())
				_stats.onSubForStat(subscriptionEvent);

		} else {
			// Buffered only if the session still exists, since the resubscriber needs the saved
			// event on that session.
			if (_sessionManager.getSession(subscriptionEvent.getSessionID()) != null) {
				s_logger.logp(Level.FINE, s_className, "onSubscribe", "Subscribe failed. Buffering subscription for later retry by resubscriber thread. SessionID: " + subscriptionEvent.getSessionID());
				_bufferedFailedSubscriptions.add(subscriptionEvent.getSessionID());
			}
			// Returns without the exiting trace written at the end of this method.
			return;
		}
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onSubscribe");
		}
    }

    /** 
     * This method is invoked by a the daughter connctor when the fetch request
     * it passed was approved. In here we will invoke plugins and pass the response 
     * to the original requestor.
     * @param presenceEvent contains the request resultant presence doc
     */
    public void onFetch(PresenceEventImpl presenceEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onFetch", presenceEvent);
		}
		
	        // No status filtering here: every fetch result passes through the plugins and goes to
	        // the originator connector when one is registered.
	        _pluginsManager.onFetch(presenceEvent);
			CoreConnector coreConnector = _communityToCoreConnectorMap.get(presenceEvent.getOriginatorCommunityName());
			if(coreConnector!=null) {
				
				coreConnector.onFetch(presenceEvent);			
			}
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onFetch");
		}
    }
    
    /** 
     * This method is invoked by a daughter connector if a presence observation was terminated.
     * In here we will invoke plugins and pass the result to the original requestor
     * @param subscriptionEvent - holds the request status 
     */
    public void onUnsubscribe(SubscriptionEventImpl subscriptionEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onUnsubscribe", subscriptionEvent);
		}
	    
		if(_stats._statEnabled)
			_stats.unsubConfirmed(subscriptionEvent);

		_pluginsManager.onUnsubscribe(subscriptionEvent);
		
		// With no originator connector the session manager is still told of the unsubscribe, so
		// the session state is updated even though no one is notified.
		CoreConnector coreConnector = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
		if(coreConnector == null) {
			_sessionManager.onUnsubscribe(subscriptionEvent.getSessionID(), subscriptionEvent.getOriginatorCommunityName());
			s_logger.logp(Level.SEVERE, s_className, "onUnsubscribe", "err.CoreImpl.e7");
			return;
		}
		
		coreConnector.onUnsubscribe(subscriptionEvent);
		
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onUnsubscribe");
		}
    }

    /** 
     * This method is invoked by a daughter connector is it wants to update the presence status
     * of a contact. 
     * Here will will invoke plugins and then pass the notification to it's terget connector
     * @param presenceEvent - holds the notification information. Note: the presence doc was already preapared
     */
    public void onNotify(PresenceEventImpl presenceEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onNotify", presenceEvent);
		}		

		// Plugins run before the connector lookup, so they see every incoming notification, even
		// one with no originator connector.
		_pluginsManager.onNotify(presenceEvent);
		
		CoreConnector coreConnector = _communityToCoreConnectorMap.get(presenceEvent.getOriginatorCommunityName());
		if(coreConnector == null) {
			_sessionManager.onNotify(presenceEvent.getSessionID(), presenceEvent.getOriginatorCommunityName());
			s_logger.logp(Level.SEVERE, s_className, "onNotify", "err.CoreImpl.e7");
			return;
		}
		
		// Stats are recorded only after a successful handoff, not on the missing-connector path.
		coreConnector.onNotify(presenceEvent);
		
		
		if (_stats.isStatEnabled())
			_stats.onNotifyForStat(presenceEvent);
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onNotify");
		}
    }

    /** 
     * This method is invoked by a dsughter connector if a new IM session
     * has been established.
     * The method invoke plugins bound to the event and pass a success or failure
     * result to the originator
     * @param sessionEvent holds the request result
     */
    public void onStartSession(SessionEventImpl sessionEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onStartSession", sessionEvent);
		}

		// The plugins see the result before the originator is looked up.
		_pluginsManager.onStartSession(sessionEvent);
		
		CoreConnector coreConnector = _communityToCoreConnectorMap.get(sessionEvent.getOriginatorCommunityName());
		// Unlike the other on* callbacks, the session manager is not informed when the originator
		// connector is missing.
		if(coreConnector == null) { 
			s_logger.logp(Level.SEVERE, s_className, "onStartSession", "err.CoreImpl.e7");
			return;
		}
		
		
		if (_stats.isStatEnabled())
			_stats.startSessionConfirmationForStat(sessionEvent);

		coreConnector.onStartSession(sessionEvent);
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onStartSession");
		}

	}

    /** 
     * This method is invoked by a daughter connector when a message was delivered.
     * The method forward and invokes plugins on restul of an im attempt from source user to 
     * target user 
     * @param imEvent - holds the message status information 
     */
	public void onInstantMessage(ImEventImpl imEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onInstantMessage", imEvent);
		}

	    // Both the plugins and the confirmation stats run before the originator lookup, so they
	    // record messages even when the originator has no connector.
	    _pluginsManager.onInstantMessage(imEvent);	

		if (_stats.isStatEnabled())
			_stats.IMConfirmed(imEvent);
	    
		// With no originator connector the session manager is informed directly and the method
		// ends.
		CoreConnector coreConnector = _communityToCoreConnectorMap.get(imEvent.getOriginatorCommunityName());
		if(coreConnector == null) {
			_sessionManager.onInstantMessage(imEvent.getSessionID(), imEvent.getOriginatorCommunityName());
			s_logger.logp(Level.SEVERE, s_className, "onInstantMessage", "err.CoreImpl.e7");
			return;
		}

		coreConnector.onInstantMessage(imEvent);
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onInstantMessage");
		}
    }

    /** 
     * Code that invoked by a daughter connector if an IM session has ended.
     * The method and invokes plugins to the session result.
     * @param sessionEvent - holds the session status information 
     */
    public void onEndSession(SessionEventImpl sessionEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "onEndSession", sessionEvent);
		}
		
		// The plugins run first, so they see the end of every session, even one with no originator
		// connector.
		_pluginsManager.onEndSession(sessionEvent);
		
		// As in onInstantMessage, a missing originator connector means only the session manager is
		// told.
		CoreConnector coreConnector = _communityToCoreConnectorMap.get(sessionEvent.getOriginatorCommunityName());		
		if(coreConnector == null) {
			_sessionManager.onEndSession(sessionEvent.getSessionID(), sessionEvent.getOriginatorCommunityName());
			s_logger.logp(Level.SEVERE, s_className, "onEndSession", "err.CoreImpl.e7");
			return;
		}

		coreConnector.onEndSession(sessionEvent);
		
	    if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "onEndSession");
		}
    }


    /**
     * Before the gateway is terminated offline presence is sent to all impacted
     * subscribers and all the Connectors are stopped.
     * The Plugins are terminated after the Connectors.
     */
	public void terminate(Object coreStatsToken) {
	    // Order: send offline presence for outbound subscriptions, stop every connector, then the
	    // plugins, the util and stats, and finally clear the singleton.
	    s_logger.logp(Level.INFO, s_className, "terminate", "info.CoreImpl.i5");
        
        // send offline presence to all subscribers
        Set<String> communityNames = _communityToCoreConnectorMap.keySet();
        for (String communityName : communityNames)
        {
        	CoreConnector coreConnector = _communityToCoreConnectorMap.get(communityName);
        	if (coreConnector == null) 
        		break;
        	
        	coreConnector.getProtocolType();
            // Session IDs of outbound subscriptions recorded for this community; each one gets a
            // "closed" presence document.
            Set<String> suids = _sessionManager.getOutboundSubscriptionSessionIDsForCommunity(communityName);

            s_logger.logp(Level.FINE, s_className, "terminate", "Sending offline requests at termination to " + communityName + " community");
            for (String sessionID : suids)
            {
    			// The session manager's notify returns the session or null; null sessions are
    			// skipped.
    			GatewaySession gwSession = _sessionManager.notify(sessionID);
    			if (gwSession != null)
    			{
    				UserImpl originatorUserDetails = gwSession.getOriginatorUserDetails();
    				UserImpl destinationUserDetails = gwSession.getDestinationUserDetails();
    				// Offline document for the subscribed-to (destination) user, built with the
    				// "closed" status.
    				String offlinePresenceDoc = PresenceDocSAXParser.createPresenceDocument(destinationUserDetails.getUserId(), "closed", false, false, "");		            
    	   			// The destination user is the event's originator and the subscriber is its
    	   			// destination, as for a normal notification; the event carries status 3.
    	   			PresenceEventImpl presenceEvent = new PresenceEventImpl(_communityToCoreConnectorMap.get(destinationUserDetails.getCommunityName()), 3, gwSession.getSessionID(), 
    	   					gwSession.createRequestID(), destinationUserDetails, originatorUserDetails, offlinePresenceDoc);
    	   			// Sent directly to this community's connector, bypassing the core's notify
    	   			// validation and the plugins.
    	   			coreConnector.notify(presenceEvent);
    			}
            }
        }

		//First terminate listening Connectors
 		Collection<CoreConnector> coreConnectors = _communityToCoreConnectorMap.values();
 		String communityName;
		for (CoreConnector coreConnector : coreConnectors) {
			if (coreConnector != null) {
				// The logged name comes from the connector's protocol name, not from the community
				// map key.
				communityName = coreConnector.getProtocolName();
		        s_logger.logp(Level.INFO, s_className, "terminate", "info.CoreImpl.i6",communityName);
				// Connectors stop before the plugins, so connector shutdown can still reach the
				// plugins.
				coreConnector.terminate();
			}
		}

        // Second, stop all the Plugins
        _pluginsManager.terminate();
		_gwUtil.terminate();
		
		if (_stats._statEnabled)
			_stats.terminate();
		// After this, getInstance returns null.
		s_instance = null;

	}
	
	public ConfigurationManager getConfigurationManager(){
		return _config;
	}
	
	/**
	 * A live key view of the concurrent map, so it reflects later connects and disconnects.
	 */
	public Collection getAvailableCommunities(){
		return _connectedCommunities.keySet();
	}
	
	public PluginConfigurationManager getPluginConfigurationManager() {
        return _pluginConfigurationManager;
	}

	
    /**
     * Returns the live map itself, keyed and valued by the connected community name.
     */
    public Map getCommunities()
    {
    	return _connectedCommunities;
    }
    
	/**
	 * The null guard is required: ConcurrentHashMap.containsKey throws NullPointerException on a
	 * null key.
	 */
	private boolean isCommunityAvailable(String communityName) {
		if (communityName != null)
			return _connectedCommunities.containsKey(communityName);
		return false;
	}
	
	/**
	 * Statuses 1 to 5 are final and go to the originator through onSubscribe; any other status
	 * parks the request for the resubscriber.
	 */
	private void failSubscribe(SubscriptionEventImpl subscriptionEvent, int status, String errorMsg, Object[] params)
	{
	    s_logger.logp(Level.SEVERE, s_className, "failSubscribe", errorMsg, params);
	    // Looked up before the branch but used only on the parking path, to keep user details for
	    // the retry.
	    GatewaySession session = _sessionManager.getSession(subscriptionEvent.getSessionID());
		if (status == 5 || status == 2 
				|| status == 4 || status == 1
				|| status == 3) {

	    	// Set only on the reporting path; parked events are reset to status 0 so the
	    	// resubscriber replays them through the plugins.
	    	subscriptionEvent.setEventStatus(status, errorMsg);
			// On the reporting path the event goes to the originator community's connector, when
			// one is registered.
			CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
			if(coreConnectorOut != null) {
		    	coreConnectorOut.onSubscribe(subscriptionEvent);
	    	}
		}
		else {
			// keep the user details and let the resubscriber thread retry later
			subscriptionEvent.setStatus(0, "");
			// Example: a limit failure arrives with status 11, falls into this branch, becomes
			// status 0, and on the next resubscriber pass status 0 causes a full replay through
			// subscribe.
			if (session != null) {
				session.setOriginatorUserDetails(subscriptionEvent.getOriginatorUserDetails());
				session.setDestinationUserDetails(subscriptionEvent.getDestinationUserDetails());
			}
			// Added even when the session is gone; the resubscriber drops such IDs.
			_bufferedFailedSubscriptions.add(subscriptionEvent.getSessionID());
		}
	}
	
	/**
	 * Always reports the status to the originator connector through onFetch; no session manager
	 * call is made for fetch.
	 */
	private void failFetch(PresenceEventImpl presenceEvent, int status, 
			String errorMsg, Object[] params) {
		
		s_logger.logp(Level.SEVERE, s_className, "failFetch", errorMsg, params);
    	presenceEvent.setEventStatus(status, errorMsg);

    	CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(presenceEvent.getOriginatorCommunityName());
		if(coreConnectorOut != null) {
	    	coreConnectorOut.onFetch(presenceEvent);
    	}
	}
	
	/**
	 * Status 7 means the session is gone, so the session manager update is skipped and only the
	 * originator connector is told.
	 */
	private void failUnsubscribe(SubscriptionEventImpl subscriptionEvent, int status, 
			String errorMsg, Object[] params) {
		
		s_logger.logp(Level.SEVERE, s_className, "failUnsubscribe", errorMsg, params);
    	subscriptionEvent.setEventStatus(status, errorMsg);

    	CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
		if(coreConnectorOut != null) {
			// find the connector in case the session exists and is still active
			if (status != 7)
				_sessionManager.onUnsubscribe(subscriptionEvent.getSessionID(), subscriptionEvent.getDestinationCommunityName());
	    	coreConnectorOut.onUnsubscribe(subscriptionEvent);
    	}
	}
	
	/**
	 * Same pattern as failUnsubscribe: skip the session manager for status 7, then call the
	 * originator's onNotify.
	 */
	private void failNotify(PresenceEventImpl presenceEvent, int status, String errorMsg, Object[] params) {
		
		s_logger.logp(Level.SEVERE, s_className, "failNotify", errorMsg, params);
    	presenceEvent.setEventStatus(status, errorMsg);

    	CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(presenceEvent.getOriginatorCommunityName());
		if(coreConnectorOut != null) {
			// find the connector in case the session exists and is still active
			if (status != 7)
				_sessionManager.onNotify(presenceEvent.getSessionID(), presenceEvent.getDestinationCommunityName());
	    	coreConnectorOut.onNotify(presenceEvent);
    	}
	}
	
	/**
	 * Example: with the timer at T, a status-3 failure at T+30 s is not logged, one at T+61 s is
	 * logged and moves the timer there, and the next is logged no sooner than T+121 s.
	 */
	private void failStartSession(SessionEventImpl sessionEvent, int status, String errorMsg, Object[] params) {
		// avoid flooding of logs: failures with status 3 are logged at most once a minute
		if (status == 3)
		{
			long currentTime = System.currentTimeMillis();
			if ((currentTime - START_SESSION_LOG_TIMER) >= 60000) // only log every minute or so
			{
				s_logger.logp(Level.SEVERE, s_className, "failStartSession", errorMsg, params);
				START_SESSION_LOG_TIMER = currentTime;
			}
			
		}
		else
			s_logger.logp(Level.SEVERE, s_className, "failStartSession", errorMsg, params);
		
    	// The event is updated and reported even when its log entry was suppressed.
    	sessionEvent.setEventStatus(status, errorMsg);

		CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(sessionEvent.getOriginatorCommunityName());
		// With no originator connector, the session is removed so an unstarted IM session does not
		// stay open.
		if(coreConnectorOut != null) {
			coreConnectorOut.onStartSession(sessionEvent);
    	} else {
    		_sessionManager.removeSession(_sessionManager.getSession(sessionEvent.getSessionID()));
    	}
	}
	
	/**
	 * Same pattern as failNotify, reporting through the originator's onInstantMessage.
	 */
	private void failInstantMessage(ImEventImpl imEvent, int status, String errorMsg, Object[] params) {
		s_logger.logp(Level.SEVERE, s_className, "failInstantMessage", errorMsg, params);
    	imEvent.setEventStatus(status, errorMsg);

		CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(imEvent.getOriginatorCommunityName());
		if(coreConnectorOut != null) {
			// find the connector in case the session exists and is still active
			if (status != 7)
				_sessionManager.onInstantMessage(imEvent.getSessionID(), imEvent.getDestinationCommunityName());
	    	coreConnectorOut.onInstantMessage(imEvent);
    	}
	}

	/**
	 * Uses log rather than logp, so no class or method name is passed with the message.
	 */
	private void failEndSession(SessionEventImpl sessionEvent, int status, String errorMsg, Object[] params) {
		s_logger.log(Level.SEVERE, errorMsg, params);
    	sessionEvent.setEventStatus(status, errorMsg);

		CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(sessionEvent.getOriginatorCommunityName());
		if(coreConnectorOut != null) {
			// find the connector in case the session exists and is still active
			if (status != 7)
				_sessionManager.onEndSession(sessionEvent.getSessionID(), sessionEvent.getDestinationCommunityName());
	    	coreConnectorOut.onEndSession(sessionEvent);
    	}
	}
	
	
	/**
	 * Returns an empty string when all four fields are present, otherwise their names; example:
	 * missing requestID and destUser gives " requestID destUser" with a leading space.
	 */
	private String validateEventParams(EventImpl event) {
		String missingParams = "";
		if((event.getSessionID() == null) || (event.getSessionID().equals("")))
			missingParams += "sessionID";
		if((event.getRequestID() == null) || (event.getRequestID().equals("")))
			missingParams += " requestID";
		if((event.getOriginatorUser() == null) || (event.getOriginatorUser().equals("")))
			missingParams += " origUser";
		if((event.getDestinationUser() == null) || (event.getDestinationUser().equals("")))
			missingParams += " destUser";
		return missingParams;
	}
	
	/**
	 * Some Throwables have no message, so the class name is logged in its place; the stack trace
	 * is attached either way.
	 */
	private void logCatchedThrowable(Throwable t, String methodName) {
		if(t.getLocalizedMessage() == null) {
			s_logger.logp(Level.SEVERE, s_className, methodName, t.getClass().getName(), t);
		} else {
			s_logger.logp(Level.SEVERE, s_className, methodName, t.getLocalizedMessage(), t);
		}
	}

    /**
     * Rejects only when the current count exceeds the limit; example: with a limit of 100, a count
     * of 100 passes and a count of 101 fails with status 11.
     */
    private boolean validateSubscribePrePlugins(SubscriptionEventImpl subscriptionEvent)
	{
	    if(_sessionManager.numberOfSubscriptionSessions() > _maxSubscriptions) { //no room for another subscription
    		failSubscribe(subscriptionEvent, 11, "err.CoreImpl.e3", new String[]{Integer.toString(_maxSubscriptions)});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(subscriptionEvent, "Over the Max Subscriptions");
    		
    		return false;
	    }
	    return true;
	}
	
    /**
     * Returns true only when both community names are set, the session exists and the originator
     * community is connected; each false case has already reported, parked or answered the
     * request.
     */
    private boolean validateSubscribePostPlugins(SubscriptionEventImpl subscriptionEvent)
    {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateSubscribePostPlugins", subscriptionEvent);
		}
		
		String dstCommunityName = subscriptionEvent.getDestinationCommunityName();
		// A blank community name is reported with status 3, which failSubscribe sends to the
		// originator instead of parking.
		if((dstCommunityName == null) || (dstCommunityName.equals(""))){
    		failSubscribe(subscriptionEvent, 3, "err.CoreImpl.e10", new String[]{subscriptionEvent.getDestinationUser()});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(subscriptionEvent, "Destination community is not available = " + subscriptionEvent.getDestinationCommunityName());
    		
    		return false;
	    }

	    String orgCommunityName = subscriptionEvent.getOriginatorCommunityName();
	    if((orgCommunityName == null)||(orgCommunityName.equals(""))){
    		failSubscribe(subscriptionEvent, 3, "err.CoreImpl.e10", new String[]{subscriptionEvent.getOriginatorUser()});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(subscriptionEvent, "Originator community is not available = " + subscriptionEvent.getOriginatorCommunityName());
    		
    		return false;
	    }
       
	    GatewaySession session = _sessionManager.getSession(subscriptionEvent.getSessionID());
	    if (session != null) {
	    	// User details are copied onto the session so later replays can read them from it.
	    	session.setOriginatorUserDetails(subscriptionEvent.getOriginatorUserDetails());
	    	session.setDestinationUserDetails(subscriptionEvent.getDestinationUserDetails());

			if (isCommunityAvailable(subscriptionEvent.getOriginatorCommunityName()))
			{
	    		// Registers the session ID under both communities before forwarding, the same step
	    		// communityConnected performs for buffered requests.
	    		_sessionManager.addSessionIDForCommunity(subscriptionEvent.getOriginatorCommunityName(), session.getSessionID());
	    		_sessionManager.addSessionIDForCommunity(subscriptionEvent.getDestinationCommunityName(), session.getSessionID());		
	    		return true;
			}
			else
			{
				// buffered until the originator community connects
				_bufferedOutBoundSubscriptions.get(subscriptionEvent.getOriginatorCommunityName()).add(subscriptionEvent.getSessionID());
				return false;
			}
	    }//if session
	    else {
	    	s_logger.logp(Level.SEVERE, s_className, "validateSubscribePostPlugins", "err.CoreImpl.e6", new String[]{subscriptionEvent.getSessionID()});
    		// Status 7 is set directly instead of through failSubscribe, so this request is
    		// answered rather than parked for retry.
    		subscriptionEvent.setStatus(7, "SESSION_NOT_EXIST");
	    	CoreConnector coreConnectorOut = _communityToCoreConnectorMap.get(subscriptionEvent.getOriginatorCommunityName());
	    	if(coreConnectorOut != null) {
	    		coreConnectorOut.onSubscribe(subscriptionEvent);
	    	}
	    	return false;
	    }
    }
    
    
    

    
    /**
     * Rejects missing parameters (status 1), a missing session (status 7) and a destination
     * community that is not connected (status 3).
     */
    private CoreConnector validateFetchPrePlugins(PresenceEventImpl presenceEvent) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateFetchPrePlugins", presenceEvent);
		}
		
		String validateRes =  validateEventParams((EventImpl)presenceEvent);
		if(!validateRes.equals("")){
			failFetch(presenceEvent, 1, "err.CoreImpl.e2", new String[]{validateRes});
			return null;
		}
		
		GatewaySession session = _sessionManager.getSession(presenceEvent.getSessionID());
	    if(session == null) { //check if the session still exists
	    	failFetch(presenceEvent, 7, "err.CoreImpl.e6", new String[]{presenceEvent.getSessionID()});
	    	return null;
	    }
		
	    // Blank community names are taken from the session, so callers need only the session ID
	    // and the two users.
	    if((presenceEvent.getOriginatorCommunityName() == null) 
	    	   || (presenceEvent.getOriginatorCommunityName().equals("")))
	    	presenceEvent.setOriginatorCommunityName(session.getOrigCommunityName());

	    if((presenceEvent.getDestinationCommunityName() == null) 
	    	   || (presenceEvent.getDestinationCommunityName().equals("")))
	    	presenceEvent.setDestinationCommunityName(session.getDestCommunityName());

	    String dstCommunityName = presenceEvent.getDestinationCommunityName();
		if (!isCommunityAvailable(dstCommunityName)) {
    		failFetch(presenceEvent, 3, "err.CoreImpl.e5", new String[]{dstCommunityName});
    		return null;
		}
		
    	// May return null if the community is connected but has no registered connector, in which
    	// case fetch stops without a report.
    	return _communityToCoreConnectorMap.get(presenceEvent.getDestinationCommunityName());
	}
    
    
    
    /**
     * Like validateFetchPrePlugins, plus a status-7 report when the destination community has no
     * registered connector.
     */
    private CoreConnector validateNotifyPrePlugins(PresenceEventImpl presenceEvent) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateNotifyPrePlugins", presenceEvent);
		}
		
		String validateRes =  validateEventParams((EventImpl)presenceEvent);
		if(!validateRes.equals("")){
			failNotify(presenceEvent, 1, "err.CoreImpl.e2", new String[]{validateRes});
			
			if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(presenceEvent, "invalid parameters: " + validateRes);
			
			return null;
		}
		
		GatewaySession session = _sessionManager.getSession(presenceEvent.getSessionID());
	    if(session == null) { //check if the session still exists
	    	failNotify(presenceEvent, 7, "err.CoreImpl.e6", new String[]{presenceEvent.getSessionID()});
	    	return null;
	    }

		
	    // The fallbacks are swapped relative to fetch: a notification travels from the
	    // subscribed-to side back to the subscriber, so its originator defaults to the session's
	    // destination community.
	    if((presenceEvent.getOriginatorCommunityName() == null) 
	    	   || (presenceEvent.getOriginatorCommunityName().equals("")))
	    	presenceEvent.setOriginatorCommunityName(session.getDestCommunityName());

	    if((presenceEvent.getDestinationCommunityName() == null) 
	    	   || (presenceEvent.getDestinationCommunityName().equals(""))) {
	    	if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(presenceEvent, "Destination community is not available = null");
	    	
	    	// The error stat is recorded first, then the subscriber's community is used as the
	    	// destination.
	    	presenceEvent.setDestinationCommunityName(session.getOrigCommunityName());
	    }

	    String dstCommunityName = presenceEvent.getDestinationCommunityName();
		if (!isCommunityAvailable(dstCommunityName)) {
    		failNotify(presenceEvent, 3, "err.CoreImpl.e5", new String[]{dstCommunityName});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(presenceEvent, "Destination community is not available");
    		
    		return null;
		}
		
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(presenceEvent.getDestinationCommunityName());
	    // A connected community without a connector is reported with status 7, the same code used
	    // for a missing session.
	    if(coreConnector == null) { //no connector for the destination community
	    	failNotify(presenceEvent, 7, "err.CoreImpl.e6", new String[]{presenceEvent.getSessionID()});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForSubscription(presenceEvent, "session does not exist: " + presenceEvent.getSessionID());
    		
    		return null;
	    }
			
    	return coreConnector;
	}

    
    /**
     * Returns the destination connector, or null when the session ID is null, the session is
     * missing or the destination community is not connected; every failure is only logged, under
     * the name "failCancelSubscribe".
     */
    private CoreConnector validateCancelSubscribePreConnector(PresenceEventImpl presenceEvent) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateCancelSubscribePreConnector", presenceEvent);
		}
		
		String sessionID = presenceEvent.getSessionID();
		String methodName = "failCancelSubscribe";
		if(sessionID == null){
			s_logger.logp(Level.SEVERE, s_className, methodName, "err.CoreImpl.e6", new String[]{"null session ID"});
			return null;
		}
		
		GatewaySession session = _sessionManager.getSession(sessionID);
	    if(session == null) { //check if the session still exists
	    	s_logger.logp(Level.SEVERE, s_className, methodName, "err.CoreImpl.e6", new String[]{presenceEvent.getSessionID()});
	    	return null;
	    }
		
	    if((presenceEvent.getOriginatorCommunityName() == null) 
	    	   || (presenceEvent.getOriginatorCommunityName().equals("")))
	    	presenceEvent.setOriginatorCommunityName(session.getOrigCommunityName());

	    if((presenceEvent.getDestinationCommunityName() == null) 
	    	   || (presenceEvent.getDestinationCommunityName().equals("")))
	    	presenceEvent.setDestinationCommunityName(session.getDestCommunityName());

	    String dstCommunityName = presenceEvent.getDestinationCommunityName();
		if (!isCommunityAvailable(dstCommunityName)) {
			s_logger.logp(Level.SEVERE, s_className, methodName, "err.CoreImpl.e5", new String[]{dstCommunityName});
    		return null;
		}
		
    	CoreConnector coreConnector = _communityToCoreConnectorMap.get(presenceEvent.getDestinationCommunityName());
	    // The null is still returned, and cancelSubscribe stops on it.
	    if(coreConnector == null) {
	    	s_logger.logp(Level.SEVERE, s_className, "failCancelSubscribe", "err.CoreImpl.e6", new String[]{presenceEvent.getSessionID()});
	    }
		
    	return coreConnector;
	}

    
    /**
     * Runs before the plugins; the post-plugin check covers community availability.
     */
    private boolean validateStartSessionPrePlugins(SessionEventImpl sessionEvent) {
    	boolean allowSession = true;
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateStartSessionPrePlugins", sessionEvent);
		}
		
		String validateRes =  validateEventParams((EventImpl)sessionEvent);
		if(!validateRes.equals("")){
			failStartSession(sessionEvent, 1, "err.CoreImpl.e2", new String[]{validateRes});
			
			if (_stats.isStatEnabled())
				_stats.addErrorForIM(sessionEvent, "invalid parameters: " + validateRes);
			
			return false;
		}

		// Compared with ">", so the limit is exceeded only when the current count is above it;
		// failures carry status 9.
		if(_sessionManager.numberOfIMSessions() > _maxImSessions){
			failStartSession(sessionEvent, 9, 
					"err.CoreImpl.e3", new String[]{Integer.toString(_maxImSessions)});
			
			if (_stats.isStatEnabled())
				_stats.addErrorForIM(sessionEvent, "Max session exceeded");
			
			return false;
		}	
		
		return allowSession;
	}	

/**
 * Relies on the session existing; it writes the user details to the session and registers it under
 * both communities.
 */
private boolean validateStartSessionPostPlugins(SessionEventImpl sessionEvent) {
		boolean allowSession = true;
		
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateStartSessionPostPlugins", sessionEvent);
		}
		
	    String dstCommunityName = sessionEvent.getDestinationCommunityName();
		// An unconnected destination is reported with status 3, which failStartSession logs at
		// most once a minute.
		if (!isCommunityAvailable(dstCommunityName)) {
    		failStartSession(sessionEvent, 3, "err.CoreImpl.e5", new String[]{dstCommunityName});
    		if (_stats._statEnabled)
    			_stats.addErrorForIM(sessionEvent, "COMMUNITY_UNAVAILABLE");
    		allowSession = false;
    		return allowSession;
		}
		
		// Record the user details and register the session for both communities
	
		_sessionManager.getSession(sessionEvent.getSessionID()).setDestinationUserDetails(sessionEvent.getDestinationUserDetails());
		_sessionManager.getSession(sessionEvent.getSessionID()).setOriginatorUserDetails(sessionEvent.getOriginatorUserDetails());
		_sessionManager.addSessionIDForCommunity(sessionEvent.getOriginatorCommunityName(), sessionEvent.getSessionID());
		_sessionManager.addSessionIDForCommunity(sessionEvent.getDestinationCommunityName(), sessionEvent.getSessionID());

								
		return allowSession;
	}	
	
	/**
	 * Returns null after reporting bad parameters (1), a missing session (7) or an unconnected
	 * destination (3); otherwise returns the destination connector, which may be null.
	 */
	private CoreConnector validateIMPrePlugins(ImEventImpl imEvent) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "validateIMPrePlugins", "validating IM request before calling plugins");
		}	
		
		String validateRes =  validateEventParams((EventImpl)imEvent);
		if(!validateRes.equals("")){
			failInstantMessage(imEvent, 1, "err.CoreImpl.e2", new String[]{validateRes});
			
		    if (_stats.isStatEnabled())
				_stats.addErrorForIM(imEvent, "invalid parameters: " + validateRes);
		    
			return null;
		}
	    GatewaySession session = _sessionManager.getSession(imEvent.getSessionID());
	   	if(session == null){
			failInstantMessage(imEvent, 7, "err.CoreImpl.e6", new String[]{imEvent.getSessionID()});
			
			if (_stats._statEnabled)
				_stats.addErrorForIM(imEvent, "Session Not Found: " + imEvent.getSessionID());
			
			return null;
	    }

	    if((imEvent.getOriginatorCommunityName() == null) 
	    	   || (imEvent.getOriginatorCommunityName().equals(""))){
	    	// Either party of a session can send: example, session user A in X and B in Y; when B
	    	// sends to A, B is not the session originator so the originator community becomes Y.
	    	if (imEvent.getOriginatorUser().equalsIgnoreCase(session.getOriginatorUserDetails().getUserId()))
	    		imEvent.setOriginatorCommunityName(session.getOrigCommunityName());
	    	else
	    		imEvent.setOriginatorCommunityName(session.getDestCommunityName());
	    }

	    if((imEvent.getDestinationCommunityName() == null) 
	    	   || (imEvent.getDestinationCommunityName().equals(""))){
	    	// Continuing the example: the destination user A is not the session's destination B,
	    	// so the destination community becomes X.
	    	if (imEvent.getDestinationUser().equalsIgnoreCase(session.getDestinationUserDetails().getUserId()))
	    		imEvent.setDestinationCommunityName(session.getDestCommunityName());
	    	else
	    		imEvent.setDestinationCommunityName(session.getOrigCommunityName());
	    }
	    //get the destination connector
        String dstCommunityName = imEvent.getDestinationCommunityName();
		if(!isCommunityAvailable(dstCommunityName)) {
    		failInstantMessage(imEvent, 3, "err.CoreImpl.e5", new String[]{dstCommunityName});
    		
    		if (_stats.isStatEnabled())
				_stats.addErrorForIM(imEvent, "COMMUNITY_UNAVAILABLE");
    		return null;
		}

		
	   	// Looked up by the community name just chosen above.
	   	return _communityToCoreConnectorMap.get(imEvent.getDestinationCommunityName());
	}
	
	
    /**
     * Only the session is checked here; a missing connector returns null without a report.
     */
    private CoreConnector validateEndSessionPrePlugins(SessionEventImpl sessionEvent) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.entering(s_className, "validateEndSessionPrePlugins", sessionEvent);
		}
    	
	    GatewaySession session = _sessionManager.getSession(sessionEvent.getSessionID());
	    if(session == null){
			failEndSession(sessionEvent, 7, "err.CoreImpl.e6", new String[]{sessionEvent.getSessionID()});
			
			if (_stats._statEnabled)
				_stats.addErrorForIM(sessionEvent, "session not found: " + sessionEvent.getSessionID());
		    
			return null;
		}

	    if((sessionEvent.getOriginatorCommunityName() == null) 
	    	   || (sessionEvent.getOriginatorCommunityName().equals("")))
	    	sessionEvent.setOriginatorCommunityName(session.getOrigCommunityName());

	    if((sessionEvent.getDestinationCommunityName() == null) 
	    	   || (sessionEvent.getDestinationCommunityName().equals("")))
	    	sessionEvent.setDestinationCommunityName(session.getDestCommunityName());
	    
	    
	    return _communityToCoreConnectorMap.get(sessionEvent.getDestinationCommunityName());
    }

	/**
	 * Forwards to the stats collector only when statistics are enabled; otherwise the message is
	 * discarded.
	 */
	public void addErrorMessage(String errorMsgName, String errorMsgText, boolean isRepetitive) {

	    if(_stats.isStatEnabled())
			_stats.addErrorMessage(errorMsgName, errorMsgText, isRepetitive);
		
	}

	//notify CoreImpl that the specified community has been disconnected
	public void communityDisconnected(String disconnectedCommunity) {
		if (s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "communityDisconnected", "info.CoreImpl.i3", disconnectedCommunity);
		}
		
		// Removing returns null when the community was not connected, which makes repeated
		// disconnect calls return early.
		String purgeResult = _connectedCommunities.remove(disconnectedCommunity);
		if (purgeResult == null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "communityDisconnected", "The community "+disconnectedCommunity+" has already been disconnected or never connected");
			}
			return;
		}
		
	    // Each IM session touching this community is ended, and the connector of the other side
	    // gets an endSession event with status 7.
	    Set sessionIDs = _sessionManager.getIMSessionIDsForCommunity(disconnectedCommunity);
	    for (Iterator it = sessionIDs.iterator(); it.hasNext(); ) {
			String sessionID = (String)it.next();
			
			// end the session in SessionManager
			GatewaySession gwSession = _sessionManager.endSession(sessionID);
			if (gwSession != null)
			{
				UserImpl destinationUserDetails = gwSession.getDestinationUserDetails();
				UserImpl originatorUserDetails = gwSession.getOriginatorUserDetails();
	
				// we now notify the other community not involved in the disconnection event
				String originatorCommunityName = originatorUserDetails.getCommunityName();
				CoreConnector coreConnector;
				// The disconnected side was the originator, so the event keeps the original user
				// order and goes to the destination community's connector.
				if (disconnectedCommunity.equals(originatorCommunityName))
				{
					SessionEventImpl se = new SessionEventImpl(
							(SessionService)_communityToCoreConnectorMap.get(disconnectedCommunity), 
							7, gwSession.getSessionID(), 
							gwSession.createRequestID(), 
							originatorUserDetails,
							destinationUserDetails);
					
					String destinationCommunityName = destinationUserDetails.getCommunityName();
					CoreConnector coreConnector1 = _communityToCoreConnectorMap.get(destinationCommunityName);
					coreConnector1.endSession(se);
					// Skips the rest of this iteration; the else branch handles the opposite case.
					continue;
				}
				else
				{
					coreConnector = _communityToCoreConnectorMap.get(originatorCommunityName);
					// The disconnected side was the destination, so the users are swapped and the
					// originator community's connector receives the event.
					SessionEventImpl se = new SessionEventImpl(
							(SessionService)_communityToCoreConnectorMap.get(disconnectedCommunity), 
							7, gwSession.getSessionID(), 
							gwSession.createRequestID(), 
							destinationUserDetails,
							originatorUserDetails);
					
			    	if(coreConnector != null)
			    		coreConnector.endSession(se);
				}
			}
	    }

		
	    // send offline presence for the inbound subscriptions of the disconnected community
	    Set usv = _sessionManager.getInboundSubscriptionSessionIDsForCommunity(disconnectedCommunity);
	    
	    for(Iterator it = usv.iterator(); it.hasNext();) {
	    	String sessionID = (String)it.next();
			GatewaySession gwSession = _sessionManager.notify(sessionID);
			if (gwSession != null)
			{
				UserImpl originatorUserDetails = gwSession.getOriginatorUserDetails();
				UserImpl destinationUserDetails = gwSession.getDestinationUserDetails();
				String offlinePresenceDoc = PresenceDocSAXParser.createPresenceDocument(destinationUserDetails.getUserId(), "closed", false, false, "");
	    		PresenceEventImpl presenceEvent = new PresenceEventImpl(_communityToCoreConnectorMap.get(disconnectedCommunity), 3, gwSession.getSessionID(), 
	    				gwSession.createRequestID(), destinationUserDetails, originatorUserDetails, offlinePresenceDoc);
	    		// Sent through the core's own notify, so it goes through validation, the plugins
	    		// and the session lookup like any other notification.
	    		notify(presenceEvent);
			}
		}

	    if(s_logger.isLoggable(Level.FINER)) {
	    	s_logger.exiting(s_className, "communityDisconnected");
	    }
	    
	    return;
	}

	public void communityConnected(String connectedCommunity) {

		// A second connect for an already connected community changes nothing.
		if(isCommunityAvailable(connectedCommunity))
		{
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, s_className, "communityConnected", "The community is already connected.", connectedCommunity);
			}
			return;
		}
		if (s_logger.isLoggable(Level.INFO)) {
			s_logger.logp(Level.INFO, s_className, "communityConnected", "info.CoreImpl.i2", connectedCommunity);
		}

		// Marked connected first, so the availability checks below already see this community.
		_connectedCommunities.put(connectedCommunity, connectedCommunity);

		
		SubscriptionEventImpl subscriptionEvent;
    	// The set must exist, which holds only for communities started by startConnectors.
    	Set sessionIDSet = _bufferedOutBoundSubscriptions.get(connectedCommunity);
    	
    	// Snapshot of buffered outbound requests; each ID is removed from the set before it is
    	// replayed.
    	String sessionIDs[] = (String[])sessionIDSet.toArray(new String[]{});
    	if (sessionIDs.length > 0) {
           	s_logger.logp(Level.FINEST, s_className, "communityConnected", "Subscribing " + sessionIDs.length + " buffered subscriptions originating from " + connectedCommunity + " community.");
    	}
    	for (int i = 0; i < sessionIDs.length; i++) {
			String sessionID = sessionIDs[i];
			sessionIDSet.remove(sessionID);
	    	GatewaySession session = _sessionManager.getSession(sessionID);
	    	if (session != null)
	    	{
				// Registers the session under both communities, the step skipped when the request
				// was parked.
				_sessionManager.addSessionIDForCommunity(session.getOrigCommunityName(), session.getSessionID());
				_sessionManager.addSessionIDForCommunity(session.getDestCommunityName(), session.getSessionID());
				UserImpl destinationUserDetails = session.getDestinationUserDetails();
	        	CoreConnector coreConnector = _communityToCoreConnectorMap.get(destinationUserDetails.getCommunityName());
	    		
	    		subscriptionEvent = (SubscriptionEventImpl)session.getAttribute(CORE_RESUBSCRIPTION_EVENT);

	    		// Destination connected: the saved event is sent straight to the destination
	    		// connector with status 0, skipping the plugins it already passed.
	    		if (isCommunityAvailable(subscriptionEvent.getDestinationCommunityName())) {
	    			if (subscriptionEvent != null) {
		        		if (session != null)
		        		{
		            		subscriptionEvent.setStatus(0, "");
		            		if(coreConnector != null)
		            			coreConnector.subscribe(subscriptionEvent);
		        		}
	        		}	    			
	    		} else {
	    			// Destination still down: the originator connector receives the saved event
	    			// with status 0.
	    			CoreConnector coreConnectorOrig = _communityToCoreConnectorMap.get(session.getOrigCommunityName()); 
	    			if (coreConnectorOrig != null && subscriptionEvent != null){
		        		subscriptionEvent.setStatus(0, "");
	    				if (coreConnectorOrig != null)
	    					coreConnectorOrig.onSubscribe(subscriptionEvent);
	    			}
	    		}
	    	}
		}
    	
    	// resubscribe any existing inbound subscriptions toward this newly connected community
    	Set usv = _sessionManager.getInboundSubscriptionSessionIDsForCommunity(connectedCommunity);

    	// Subscriptions toward the newly connected community are sent again when their originator
    	// community is connected.
    	if (usv.size() > 0) {
           	s_logger.logp(Level.FINEST, s_className, "communityConnected", "Resubscribing " + usv.size() + " subscriptions toward " + connectedCommunity + " community.");
    	}
    	for (Iterator it = usv.iterator(); it.hasNext(); ) {
			String sessionID = (String)it.next();
	    	GatewaySession session = _sessionManager.getSession(sessionID);
	    	if (session != null)
	    	{
				UserImpl destinationUserDetails = session.getDestinationUserDetails();
				UserImpl originatorUserDetails = session.getOriginatorUserDetails();
				CoreConnector coreConnector1 = _communityToCoreConnectorMap.get(destinationUserDetails.getCommunityName());

				subscriptionEvent = (SubscriptionEventImpl)session.getAttribute(CORE_RESUBSCRIPTION_EVENT);

		    	if (isCommunityAvailable(originatorUserDetails.getCommunityName())) {
		    		if(subscriptionEvent != null) {
		        		subscriptionEvent.setStatus(0, "");
			        	if(coreConnector1 != null)
			        		coreConnector1.subscribe(subscriptionEvent);
		    		}
		    	}
		    	else
		    	{
		    		// Originator still down: the request is parked under the originator community
		    		// for its own reconnect.
		    		if (subscriptionEvent != null)
		    			_bufferedOutBoundSubscriptions.get(subscriptionEvent.getOriginatorCommunityName()).add(subscriptionEvent.getSessionID());
		    	}
	    	}
		}

	}
}
