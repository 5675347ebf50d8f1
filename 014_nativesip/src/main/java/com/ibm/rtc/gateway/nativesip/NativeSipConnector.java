/*
 * Connects one configured community to the gateway core over SIP. The constructor reads the
 * community's domains and addresses from ConfigurationManager. coreIsReady then registers the
 * connector with SipConnectorsMgr and ConnectorDetector and hooks the presence and session
 * implementors into the core. Incoming SIP requests, responses and application-session events go
 * to either the presence implementor or the session implementor. The community-connected event
 * needs both the core and the SIP service to be ready, whichever comes first, and
 * _sentCommunityConnected keeps a later readiness call from sending it again. Request URIs built
 * from connection settings are cached per community and dropped on disconnect.
 */
package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.sip.BaseSipConnector;
import com.ibm.rtc.gateway.sip.BaseSipSessionImplementor;
import com.ibm.rtc.gateway.sip.ConnectorDetector;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;
import com.ibm.rtc.gateway.sip.SipConnectorsMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.ServletParseException;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;

public class NativeSipConnector extends BaseSipConnector {

	private static final String POPULATE_MY_DOMAINS_METHOD_NAME = "populateMyDomains";
	private static final String CORE_IS_READY_METHOD_NAME = "coreIsReady";

	/**
	 * Splits the community's "servers" custom property into extra addresses for _myIPs.
	 */
	private static final String SERVERS_SEPARATOR = ",";
	/**
	 * Set once the connected event or keep-alive signal has been issued; both coreIsReady and
	 * sipServiceReady check it before sending.
	 */
	private boolean _sentCommunityConnected = false;

	/**
	 * Filled in the constructor with the community's configured domains and handed to
	 * SipConnectorsMgr in coreIsReady.
	 */
	protected List _myDomains;
	/**
	 * Holds the connection host address followed by the "servers" entries. It stays null when no
	 * community of this protocol type is configured, and that null is what ConnectorDetector then
	 * receives.
	 */
	protected List<String> _myIPs;
	/**
	 * Keyed by community name; filled by createRequestURI and emptied per community by
	 * communityDisconnected.
	 */
	private final Map<String,SipURI> _requestURIPerCommunity = new HashMap<String, SipURI>();
	
	/**
	 * Assigned only in sipServiceReady, and createRequestURI dereferences it for communities of
	 * this protocol type, so it must be set before such a call.
	 */
	SipFactory _sipFactory;
	/**
	 * Set to true by either populate method when the community is a clearing house; never reset to
	 * false.
	 */
	private boolean _isClearinghouse;

	private static String s_className = com.ibm.rtc.gateway.nativesip.NativeSipConnector.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(NativeSipConnector.class));
	
	 
	
	public NativeSipConnector(Community community) {
		// Uses the session-mode implementor, which makes sipServiceReady also prepare the INVITE
		// SDP.
		this (community,new NativeSipPresenceImplementor(), new NativeSipSessionModeImplementor());
	}

	public NativeSipConnector(Community c, NativeSipPresenceImplementor presenceImplementor, BaseSipSessionImplementor sessionImplementor) {
		// The base constructor must run first because the populate methods read the inherited
		// _communityName. Domains and IPs are read before the implementors get their parent.
		super(c,presenceImplementor, sessionImplementor);

		populateMyDomains();
		populateMyIps();		
		registerImplementors();
		
	} 	

	/**
	 * Only gives both implementors this connector as parent; the domain loop just logs each
	 * domain.
	 */
	private void registerImplementors() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "registerImplementors");
		}

		_presenceImpl.setParent(this);
		_sessionImpl.setParent(this);
		if (_myDomains != null) {
			for(int i=0;i<_myDomains.size();i++) {
				if (s_logger.isLoggable(Level.FINEST)) {
					s_logger.logp(Level.FINEST, s_className, "registerImplementors","registering domain: {0} on presence and session",  _myDomains.get(i));
				}

			}
		}
		
        
	}

	public void coreIsReady() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, CORE_IS_READY_METHOD_NAME);
		}
		if (s_logger.isLoggable(Level.FINE)) {
			// _myDomains is never null here, because populateMyDomains always assigns a new list.
			s_logger.logp(Level.FINE, s_className, CORE_IS_READY_METHOD_NAME,"Registering connector: {0} CH: {1}",new Object[]{_myDomains.size(),_isClearinghouse});
		}

		// Registration with the managers happens before the implementors are told the core is
		// ready and before the core gets them as IM and presence providers and listeners under
		// this community's name.
		SipConnectorsMgr.getInstance().registerConnector(this, _myDomains,_isClearinghouse);		
		
		ConnectorDetector.getInstance().registerConnector(this, _myIPs);
		
		_presenceImpl.coreIsReady();
		_sessionImpl.coreIsReady();
		_gwCore.registerOnPresence(_presenceImpl, _community.getName());
		_gwCore.registerAsPresenceListener(_presenceImpl, _community.getName());
		_gwCore.registerOnIm(_sessionImpl, _community.getName());
		_gwCore.registerAsImListener(_sessionImpl, _community.getName());
		
		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, CORE_IS_READY_METHOD_NAME,"_presenceImpl.isSipServiceReady() = {0}  _sentCommunityConnected + {1}",new Object[]{_presenceImpl.isSipServiceReady(),_sentCommunityConnected});
		}

		// Covers the order where the SIP service became ready first; sipServiceReady covers the
		// opposite order.
		if(_presenceImpl.isSipServiceReady() && !_sentCommunityConnected) {
			sendCommunityConnectedEvent();
		}
	}

	public void communityConnected(ComConnectionEvent newEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objects = {newEvent};
			s_logger.entering(s_className, "communityConnected",objects);
		}
		
		String communityName = newEvent.getCommunityName();
		Community c = ConfigurationManager.getInstance().getCommunity(communityName);
		// Called for its side effect: it caches the URI so getRequestURI can find it. Nothing is
		// cached if the community uses another protocol type.
		SipURI uri = createRequestURI(c);
		
		_presenceImpl.communityConnected(newEvent);
		_sessionImpl.communityConnected(newEvent);
	}


	public void communityDisconnected(ComConnectionEvent newEvent) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objects = {newEvent};
			s_logger.entering(s_className, "communityDisconnected",objects);
		}
		// The URI entry is removed only after both implementors have handled the disconnect.
		_presenceImpl.communityDisconnected(newEvent);
		_sessionImpl.communityDisconnected(newEvent);	
		_requestURIPerCommunity.remove(newEvent.getCommunityName());
	}

	public Object getSource() {
		return this;
	}

	public void terminate() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "terminate", "SIP connector is going down - terminating services");
		}

		// Stops the session implementor, then presence, then the static connector manager.
		_sessionImpl.terminate();
		_presenceImpl.terminate();
		SipConnectorsMgr.terminate();
	}

	public void sipServiceReady(SipFactory sipFactory) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sipServiceReady");
		}
		// Stored first because createRequestURI below uses the factory.
		this._sipFactory = sipFactory;
		_sessionImpl.sipServiceReady(sipFactory);
		_presenceImpl.sipServiceReady(sipFactory);
		// A null _gwCore means the core is not ready yet; coreIsReady sends the event later.
		if(_gwCore != null && !_sentCommunityConnected) {
			sendCommunityConnectedEvent();

		}
		createRequestURI(_community);
		// The session-mode check is made on the runtime class, so subclasses of
		// NativeSipSessionModeImplementor also get an SDP.
		Class<?> sessionImplClass = ((Object) _sessionImpl).getClass();

		//if _sessionImpl is the session mode instance => create sdp for INVITE
		if(NativeSipSessionModeImplementor.class.isAssignableFrom(sessionImplClass)){
			Community community = _community;

			//need to get transport for NSIP connector.
			Connection c = community.getConnection();
			// The community connection's transport value is passed with the community name to
			// build the INVITE SDP.
			int transport = c.getTransport();

			((NativeSipSessionModeImplementor)_sessionImpl).createSDPforINVITE(_communityName,transport);

		}


	}

	private void sendCommunityConnectedEvent() {

		if(s_logger.isLoggable(Level.FINER) ) {
			s_logger.entering(s_className, "sendCommunityConnectedEvent");
		}
		// With keep-alive on, the presence implementor's sendSignal is called instead of notifying
		// the core directly. The flag is set in both cases.
		boolean runKeepAlive = runKeepAliveProcess();

		if (s_logger.isLoggable(Level.INFO))
			s_logger.log(Level.INFO,"NSIP keep alive thread activated="+runKeepAlive);
		if (runKeepAlive)
			((NativeSipPresenceImplementor)_presenceImpl).sendSignal();
		else {
			_gwCore.communityConnected(_communityName);
		}

		_sentCommunityConnected = true;


	}

	
	/**
	 * Only the exact system property value "false" disables keep-alive. An absent property,
	 * "FALSE" or "no" all leave it enabled.
	 */
	private boolean runKeepAliveProcess() {

		String value = System.getProperty("keepalive");

		if(value != null && value.equals("false")) {

			return false;
		}

		return true;
	}

	/**
	 * Creates a new list on each call. The community must exist under _communityName, because its
	 * clearing-house flag and domains are read without a null check.
	 */
	private void populateMyDomains() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, POPULATE_MY_DOMAINS_METHOD_NAME);
		}
		ConfigurationManager cm = ConfigurationManager.getInstance();
		_myDomains = new ArrayList();
		Community c = cm.getCommunityByName(_communityName);
		
		if(c.isClearingHouse()){
			_isClearinghouse = true;
		}
		_myDomains.addAll(c.getDomains());

		if(s_logger.isLoggable(Level.FINEST) ) {
			for(String newDomain:(List<String>)_myDomains){

				s_logger.logp(Level.FINEST, s_className, POPULATE_MY_DOMAINS_METHOD_NAME, 	"{0} for community {1}", new Object[]{newDomain,c.getName()});
			}
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, POPULATE_MY_DOMAINS_METHOD_NAME);
		}

		return;

	}

	private void populateMyIps() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "populateMyDomains");
		}
		ConfigurationManager cm = ConfigurationManager.getInstance();
		
		// If no community of this connector's protocol type is configured, this returns before the
		// list is created.
		List<Community> coms = cm.getCommunitiesByProtocolType(getProtocolType());
		if (coms.isEmpty())
			return;
		
		_myIPs = new ArrayList();
		Community myCommunity =  cm.getCommunity(_communityName);
		// An unknown community leaves _myIPs as an empty list instead of null.
		if (myCommunity == null)
			return;
		if(myCommunity.isClearingHouse()){
			_isClearinghouse = true;
		}
		// The connection host address always comes first, ahead of any "servers" entries.
		_myIPs.add(myCommunity.getConnection().getHostAddress());
		// Getting all servers from custom property
		String customPropServers = myCommunity.getCustomPropertyValue("servers");

		if(customPropServers != null) {
			String[] servers = customPropServers.split(SERVERS_SEPARATOR);			
			
			for(int i=0;i<servers.length;i++) {
				_myIPs.add(servers[i]);
			}
			
		}

		if (s_logger.isLoggable(Level.FINEST)) {
			for (String ip : _myIPs)
				s_logger.logp(Level.FINEST, s_className, "populateMyDomains", 	"{0} for community: {1}", new Object[]{ip,myCommunity.getName()});
		}

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "populateMyDomains");
		}

		return;

	}
	/**
	 * Returns null for a community whose URI was never built, failed to parse, or was removed on
	 * disconnect.
	 */
	@Override
	public SipURI getRequestURI(String communityName) {
		return _requestURIPerCommunity.get(communityName);
	}

	
	@Override
	public SipURI createRequestURI(Community community){
		Connection connectionDetails = community.getConnection();
		if(community.getProtocolConnector().getProtocolType()!=getProtocolType()){
			return null;
		}
		SipURI requestURI;
		try {
			requestURI = (SipURI)_sipFactory.createURI("sip:" + connectionDetails.getHostAddress());
		} catch (ServletParseException e) {

			// The parse failure is logged and swallowed, so callers must handle the null.
			s_logger.logp(Level.SEVERE, s_className,"createRequestURI", "",e);
			return null;
		}
		requestURI.setPort(connectionDetails.getPort());
		// transport type 1 is a secure (SSL) connection
		if (connectionDetails.getTransport() == 1) {
			requestURI.setSecure(true);
		}

		SIPCommonUtils.setUriTransportAsConnection(connectionDetails, requestURI);

		// Crate the request URI
		requestURI = requestUriExtension(requestURI, null);
		// The entry is keyed by the given community's name, so a later call for it replaces it.
		// communityDisconnected removes it again.
		this._requestURIPerCommunity.put(community.getName(), requestURI);
		return requestURI;
	}


	/**
	 * Extension point for subclasses; here it returns the URI unchanged, and createRequestURI
	 * always passes a null domain.
	 */
	protected SipURI requestUriExtension(SipURI uri, String domain) {
		return uri;
	}

	@Override
	public StringBuffer getSdpMessageHeader(int imPort) {
		StringBuffer sb = new StringBuffer(32);    
		sb.append("m=message ").append(imPort).append(" sip null"); 
		return sb;
	}

	/**
	 * Forwards to the session implementor. ServletException and IOException are logged at SEVERE
	 * and swallowed, so the caller never sees them; the other do* handlers follow the same
	 * pattern.
	 */
	public void doAck(SipServletRequest request) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doAck");
		}
		try {
			_sessionImpl.doAck(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doAck", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doAck", "",e);
		}

	}

	public void doBye(SipServletRequest request) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doBye");
		}
		try {
			_sessionImpl.doBye(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doBye", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doBye", "",e);
		}

	}

	public void doInvite(SipServletRequest request) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doInvite");
		}
		try {
			_sessionImpl.doInvite(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doInvite", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doInvite", "",e);
		}


	}

	public void doMessage(SipServletRequest request) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doMessage");
		}

		try {
			_sessionImpl.doMessage(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doMessage", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doMessage", "",e);
		}

	}

	/**
	 * NOTIFY requests go to the presence implementor, not the session implementor.
	 */
	public void doNotify(SipServletRequest request) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doNotify");
		}

		try {
			_presenceImpl.doNotify(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doNotify", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doNotify", "",e);
		}


	}

	public void doResponse(SipServletResponse response) {
		// The response's method name picks the handler, because a response carries no other
		// routing hint here.
		String methodName = response.getMethod();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doResponse method name is " + methodName);
		}
		int method = resolveMethod(methodName);
		
		try {
			// Codes 0 and 4 go to presence, codes 1, 2, 3, 6 and 7 go to session. Any other code,
			// including -1 for an unmapped name, is only logged.
			switch (method) {
			case 0: case 4:
				_presenceImpl.doResponse(response);
				break;
			case 1: case 2: case 3: case 6: case 7:
				_sessionImpl.doResponse(response);
				break;
			default:
				s_logger.logp(Level.SEVERE, s_className, "doResponse","unknown method "+ methodName);

			}

		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doResponse", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doResponse", "",e);
		}

	}

	/**
	 * Looks the name up in the inherited _methods map and returns -1 instead of unboxing a missing
	 * entry.
	 */
	private int resolveMethod(String methodName) {
		Integer method = _methods.get(methodName);
		return method == null ? -1 : method;
	}

	/**
	 * SUBSCRIBE requests go to the presence implementor.
	 */
	public void doSubscribe(SipServletRequest request) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doSubscribe");
		}

		try {
			_presenceImpl.doSubscribe(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doSubscribe", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doSubscribe", "",e);
		}

	}

	/**
	 * INFO requests go to the session implementor.
	 */
	public void doInfo(SipServletRequest request) {

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "doInfo");
		}

		try {
			_sessionImpl.doInfo(request);
		} catch (ServletException e) {
			s_logger.logp(Level.SEVERE, s_className, "doInfo", "",e);
		} catch (IOException e) {
			s_logger.logp(Level.SEVERE, s_className, "doInfo", "",e);
		}

	}

	public void sessionDidActivate(SipApplicationSessionEvent se) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.logp(Level.FINER, s_className, "sessionDidActivate",se.getApplicationSession().getId());
		}

		// An application session carrying the SIP_SUBSCRIPTION_FLAG attribute belongs to presence;
		// any other session goes to the session implementor. The lifecycle handlers below use the
		// same test.
		if( se.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG") != null){
			_presenceImpl.sessionDidActivate(se);

		}else {
			_sessionImpl.sessionDidActivate(se);
		}

	}

	/**
	 * Same split as sessionDidActivate: flagged subscription sessions go to presence, all others
	 * to the session implementor.
	 */
	public void sessionExpired(SipApplicationSessionEvent se) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sessionExpired");
		}

		if(se.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG") != null){
			_presenceImpl.sessionExpired(se);

		}else {
			_sessionImpl.sessionExpired(se);
		}

	}

	public void sessionWillPassivate(SipApplicationSessionEvent se) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sessionWillPassivate");
		}

		if(se.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG") != null){
			_presenceImpl.sessionWillPassivate(se);

		}else {
			_sessionImpl.sessionWillPassivate(se);
		}

	}

	/**
	 * Routing depends on the attribute still being readable on the application session when it is
	 * destroyed.
	 */
	public void sessionDestroyed(SipApplicationSessionEvent se) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sessionDestroyed");
		}
		if(se.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG") != null){
			_presenceImpl.sessionDestroyed(se);

		}else {
			_sessionImpl.sessionDestroyed(se);
		}


	}

	/**
	 * A session created without the flag goes to the session implementor even if the flag is added
	 * later.
	 */
	public void sessionCreated(SipApplicationSessionEvent ev) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sessionCreated");
		}
		if(ev.getApplicationSession().getAttribute("SIP_SUBSCRIPTION_FLAG") != null){
			_presenceImpl.sessionCreated(ev);

		}else {
			_sessionImpl.sessionCreated(ev);
		}

	}
	
}
