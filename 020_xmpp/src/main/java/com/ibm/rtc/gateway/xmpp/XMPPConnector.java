/*
 * Serves one community: the constructor files the instance in a static map under the community
 * name and builds a subscriber, a notifier, an instant messager and an iq handler that all share
 * it. Calls from the core for presence and IM, and packets from the XMPP gateway, are mostly
 * handed on to those helpers. coreIsReady must follow construction; it creates the community's
 * gateway and then registers this object with the core four times. Connection changes are turned
 * from a domain into a community and reported to the core.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.exception.ConfigurationException;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayListener;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayService;
import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
* This is the core XMPP class */

public class XMPPConnector extends BaseXMPPImpl implements Connector, XMPPGatewayListener,
                                        PresenceListener, PresenceService, ImService, ImListener {
    private static final String className = XMPPConnector.class.getName();
    private final static Logger logger = Logger.getLogger(className, 
        LoggerMultiLangUtil.getRsrcBundleName(XMPPConnector.class));
    public static final String RE_SUBSCRIBE = "RE_SUBSCRIBE";

    protected CoreManager _coreManager;
    protected Community _community;
    
    protected Hashtable _communitiesSubscriptions = new Hashtable();
    protected ConfigurationManager configManager;
    protected GwUtil gwUtil;
    protected Hashtable imUsers;
    private Subscriber _subscriber;
    private Notifier _notifier;
    private InstantMessager _instantMessager;
    private Iq _iq;
   
    /**
     * One connector per community name; a second connector built for the same name replaces the
     * earlier entry.
     */
    private static HashMap<String, XMPPConnector> _instancesByCommunityName = new HashMap<String, XMPPConnector>();
    
    /**
     * Returns null when no connector was constructed for that name.
     */
    public static XMPPConnector getInstance(String communityName){
    	return _instancesByCommunityName.get(communityName);
    }
    
    /**
     * Each helper is given this object and the community name. This constructor leaves imUsers and
     * gwUtil null.
     */
    public XMPPConnector(Community aCom){
    	if(logger.isLoggable(Level.FINER))logger.entering(className, "XMPPConnector", aCom);
    	_community = aCom;
    	_instancesByCommunityName.put(_community.getName(), this);
    	_coreManager = CoreManager.getInstance();
        configManager = _coreManager.getConfigurationManager();
    	_subscriber = new Subscriber(this,this,_community.getName());
    	_notifier = new Notifier(this,this,_community.getName());
    	_instantMessager = new InstantMessager(this, this, _community.getName());
    	_iq = new Iq(this);
    	 if(logger.isLoggable(Level.FINER))logger.exiting(className, "XMPPConnector");
    }
    
    
    /**
     * Sets only imUsers and gwUtil. _community, _coreManager and the helpers stay null, so the
     * methods that use them throw NullPointerException on an object built this way.
     */
    public XMPPConnector() {
        if(logger.isLoggable(Level.FINER))
        	logger.entering(className, "XMPPConnector");
        imUsers = new Hashtable();
        gwUtil = GwUtil.getInstance();
        
    }

    public void coreIsReady() {
    	if(logger.isLoggable(Level.FINER)){
    		logger.entering(className, "coreIsReady");
    	}
    	
    	// A ConfigurationException is only logged as severe. The core registrations below still
    	// run.
    	try {
			XMPPGatewayService.getInstance().createGateway(_community, this);
		} catch (ConfigurationException ignore) {
			logger.log(Level.SEVERE, "error.unabletoconnecttocommunity", new Object[]{_community.getName()});
		}
		// Registers as both presence service and presence listener, then as both IM service and IM
		// listener, all under the community name.
		_coreManager.registerOnPresence(this, _community.getName());
		_coreManager.registerAsPresenceListener(this, _community.getName());
		_coreManager.registerOnIm(this,_community.getName());
		_coreManager.registerAsImListener(this, _community.getName());
    }
   
    /**
     * Returns null, not an empty collection, so callers must check for null.
     */
    public Collection<Service> getImplementedServices() {
        return null;
    }

    /**
     * For a domain other than this community's, the cleanup below is done for that domain's
     * community.
     */
    public void serverDisconnected(String aDomain) {
    	if(logger.isLoggable(Level.FINER))logger.entering("XMPPConnector", "serverDisconnected", aDomain);  	
        
        // With a null domain or this community's own name, this community is used. Any other
        // domain is looked up, and that lookup may give null; then the core is not told, but
        // sessions are still cleared below.
        Community com = _community;
        if (aDomain != null && !(aDomain.equals(_community.getName()))){
        	com = getCommunityByDomain(aDomain);
        }

        if (com != null) {
        	// For each IM session of the community, the core is told that the session between its
        	// originator and destination has ended. The session returned for an ID is used without
        	// a null check.
        	Set imSessionIDs = _sessionManager.getIMSessionIDsForCommunity(com.getName());
    	
            if (imSessionIDs != null) {
                Iterator<String> it = imSessionIDs.iterator();
                while (it.hasNext()) {
                    String sessionID = it.next();
                    GatewaySession se = _sessionManager.getSession(sessionID);
                    String originatorUserID = se.getOriginatorUserDetails().getUserId();
                    String destinationUserID = se.getDestinationUserDetails().getUserId();
                    _instantMessager.endSessionToCore(originatorUserID, destinationUserID);
                }
            }
            communityDisconnectedToCore(com.getName());
        }
        // Runs even when no community was found, and clears the instant messager's sessions for
        // every domain, not only the one that went down.
        _instantMessager.clearSessions();

        if(logger.isLoggable(Level.FINER))logger.exiting("XMPPConnector", "serverDisconnected");  
    }

    protected void communityDisconnectedToCore(String aDomain){
    	_coreManager.communityDisconnected(aDomain);
    }
    
    public void serverConnected(String aDomain) {
    	if(logger.isLoggable(Level.FINER)){
    		logger.entering(className, "serverConnected", aDomain);
    	}
    	
        // The name match here ignores case, while serverDisconnected uses equals. For
        // "Example.com" against a community named "example.com", this line reports the own
        // community, but serverDisconnected would take the domain lookup path.
        if (aDomain != null && aDomain.equalsIgnoreCase(_community.getName())) {
        	_coreManager.communityConnected(_community.getName());
        } else {
        	Community newCom = getCommunityByDomain(aDomain);
        	if (newCom != null)
        	_coreManager.communityConnected(newCom.getName());
        }

    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting("XMPPConnector", "serverConnected");
    	}
    }
  
 
    public void terminate() {
    	if(logger.isLoggable(Level.FINER)){
    		logger.logp(Level.FINER, className, "terminate",
					"XMPP connector is going down - terminating services"); 
    	}
        // Clears IM sessions first, then calls disconnectAll on the shared gateway service.
        _instantMessager.clearSessions();
        disconnectAllCommunities();   
    	if(logger.isLoggable(Level.FINER)){
    		logger.exiting(className, "terminate");
    	}
    }
    

	protected void disconnectAllCommunities(){
		XMPPGatewayService.getInstance().disconnectAll();    	
    }
    
	
    /**
     * configManager is filled in if it is null, but the result is still read through
     * ConfigurationManager.getInstance(), keyed by the name from getProtocolName.
     */
    public int getProtocolType() {
    	if (configManager == null) {
	    	configManager = ConfigurationManager.getInstance();
    	}
    	return ConfigurationManager.getInstance().getConnectorType(getProtocolName());
    }
   
    /**
     * Only traces the event; it changes no state, and neither does communityDisconnected.
     */
    public void communityConnected(ComConnectionEvent aCCE) {
    	if(logger.isLoggable(Level.FINER)){
    		logger.entering(className, "communityConnected", aCCE);
    	}	
    }

    public void communityDisconnected(ComConnectionEvent aCCE) {
    	if(logger.isLoggable(Level.FINER)){
            logger.entering(className, "communityDisconnected", aCCE);
        }
        	
    }
       
    public void unsubscribe(SubscriptionEventImpl aSE) {
    	_subscriber.unsubscribe(aSE);
    }
    
    public void notify(PresenceEventImpl aPE) {
    	_notifier.notify(aPE);
    }
    
    public void onSubscribe(SubscriptionEventImpl aSE) {
    	_notifier.onSubscribe(aSE);
    }
    
    /**
     * Beyond the notifier's handling, this also ends any IM session between the two users to the
     * core.
     */
    public void onUnsubscribe(SubscriptionEventImpl aSE) {
    	_notifier.onUnsubscribe(aSE);
    	_instantMessager.endSessionToCore(aSE.getOriginatorUser(), aSE.getDestinationUser());
    }
    
    

	
	public void onNotify(PresenceEventImpl aPE) {
		_subscriber.onNotify(aPE);
	}
	
	public void endSession(SessionEventImpl aSE) {
		_instantMessager.endSession(aSE);
	}
	public void onInstantMessage(ImEventImpl aIIE) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className, "onInstantMessage", aIIE);
		}
    	// Only the session ID and the community name are passed on; the message content is not
    	// used here.
    	_sessionManager.onInstantMessage(aIIE.getSessionID(), _community.getName());
	}
	
	public void fetch(PresenceEventImpl aPE) {
		_subscriber.fetch(aPE);
	}
	
	public void onFetch(PresenceEventImpl aPE) {
		_notifier.onFetch(aPE);
	}
	protected void cancelSubscribeToCore(PresenceEventImpl aPE) {
		_notifier.cancelSubscribeToCore(aPE);
	}
	public void presenceReceived(XMPPPresence aPac){
		if(logger.isLoggable(Level.FINER)){
			logger.entering(className, "presenceReceived", ParserHelper.logElement(aPac));
		}
		

		// Only the first matching type is handled. Presence of any other type is just logged.
		if (aPac.isTypeStatus()) {// Filter non Type
			_subscriber.notify(aPac);
		} else if(aPac.isTypeSubscribe()) {
			_notifier.subscribe(aPac);
		} else if(aPac.isTypeProbe()) {
			_notifier.probe(aPac);
		} else if (aPac.isTypeUnavailable()) {
			// An unavailable presence first removes the IM session between sender and recipient,
			// then the subscriber and then the notifier each handle it.
			_instantMessager.removeIMSession(aPac.getFrom(), aPac.getTo());
			_subscriber.unavailable(aPac);
			_notifier.unavailable(aPac);
		} else if (aPac.isTypeSubscribed()) {
			_subscriber.subscribed(aPac); 
		} else if(aPac.isTypeUnsubscribe()) {
			_notifier.unsubscribeToCore(aPac);
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(className, "presenceReceived");
    	}
		
	}
	public void messageReceived(XMPPMessage xMessage) {
		_instantMessager.messageReceived(xMessage);
	}
	
	
	/**
	 * Looks the gateway up by user within this community only.
	 */
	protected XMPPGateway getGatewayFromUser(String aUserName) {
		return XMPPGatewayService.getInstance().getGatewayFromUser(aUserName, _community.getName());
	}
	
	public void instantMessage(ImEventImpl aIME) {
		_instantMessager.instantMessage(aIME);
	}
	
    /**
     * The name comes from the configured mapping for the runtime class, so a subclass is looked up
     * under its own class.
     */
    public String getProtocolName() {
    	return ConfigurationManager.getInstance().getConnectorNameByImpl(this.getClass());
    }
    
	public void subscribe(SubscriptionEventImpl aSE){
		_subscriber.subscribe(aSE);
	}
	public void cancelSubscribe(PresenceEventImpl aPE){
		_subscriber.cancelSubscribe(aPE);
	}

    protected Subscriber getSubscriber() {
        return _subscriber;
    }
    protected Notifier getNotifier() {
        return _notifier;
    }
    protected InstantMessager getInstantMessager() {
        return _instantMessager;
    }
    
    /**
     * Each setter replaces the field that the forwarding methods read, so later calls go to the
     * new object.
     */
    protected void setSubscriber(Subscriber newSubscriber) {
        _subscriber = newSubscriber;
    }
    protected void setNotifier(Notifier newNotifier) {
        _notifier = newNotifier;
    }
    protected void setInstantMessager(InstantMessager newInstantMessager) {
        _instantMessager = newInstantMessager;
    }

	@Override
	public void onStartSession(SessionEventImpl aSE) {
		_instantMessager.onStartSession(aSE);
	}
	public void onEndSession(SessionEventImpl aSE) {
		_instantMessager.onEndSession(aSE);
	}
	/**
	 * Unlike the other forwards, this one goes through getInstantMessager(), so a subclass that
	 * overrides that getter changes where startSession goes.
	 */
	public void startSession(SessionEventImpl aSE) {
		getInstantMessager().startSession(aSE);
	}
	
	public void iqReceived(XMPPIq xIq) {
		_iq.iqReceived(xIq);
	}
	public XMPPInstantMessager getXMPPInstantMessager(){
		return _instantMessager;
	}
	/**
	 * Returns the notifier object as the XMPPSubscriber view; getXMPPNotifier below returns the
	 * subscriber as the XMPPNotifier view.
	 */
	public XMPPSubscriber getXMPPSubscriber(){
		return _notifier;
	}
	public XMPPNotifier getXMPPNotifier(){
		return _subscriber;
	}	
}
