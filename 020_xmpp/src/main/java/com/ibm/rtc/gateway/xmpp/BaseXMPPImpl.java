package com.ibm.rtc.gateway.xmpp;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.service.bo.CommunityBo;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared base for the XMPP handlers: holds the gateway singletons and resolves a JID's domain to a
 * community.
 */
public class BaseXMPPImpl {
	private static final String _className = BaseXMPPImpl.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(BaseXMPPImpl.class));
	
	protected static final String XMPP_SUBSCRIPTION_KEY = "XMPP_SUBSCRIPTION_KEY"; 
	
	protected static final String XMPP_SESSION_KEY = "XMPP_SESSION_KEY"; 
	
	protected GwUtil _gwUtil;
	protected CoreManager _coreManager;
	protected SessionManager _sessionManager;

	protected XMPPGatewayService _xmppGWService = XMPPGatewayService.getInstance();
	protected UserRepository _userRepository;

	public BaseXMPPImpl() {
		// init() runs from the constructor, so a subclass override runs before that subclass's own
		// field initializers.
		init();
	}
	
	protected void init() {
		_gwUtil = GwUtil.getInstance();
		_coreManager = CoreManager.getInstance();
		_sessionManager = SessionManager.getInstance();
		_userRepository = UserRepository.getInstance();
		// create() runs before getInstance() so the field refers to the service instance after
		// create().
		XMPPGatewayService.create() ;
		_xmppGWService = XMPPGatewayService.getInstance();
	}
	
	/**
	 * Sets the originator community name of an event.
	 */
	protected void setOriginatorCommunity(EventImpl event) {
		String userName = event.getOriginatorUser();
		// With no '@', ix is -1 and substring(0) yields the whole name, so a bare domain is used
		// as is.
		int ix = userName.indexOf('@');
		String domain = userName.substring(ix + 1);
		Community community = getCommunityByDomain(domain);
		// The name is left null if neither lookup finds a community for the domain.
		event.setOriginatorCommunityName(community == null ? null : community.getName());
	}
	
	/**
	 * Get the community object of a remote XMPP server given its domain. 
	 * If user's community is not originating from the current XMPP server,
	 * retrieve the community using user to remote XMPP server gateway
	 */
	protected Community getCommunityByDomain(String domain) {
		// Lookup order: first the domain as a local community; if that misses, the community
		// behind the gateway that serves the domain.
		Community community = null;
		CommunityBo communityBo = CommunityBo.getInstance();
		//is this community local to this XMPP server
		community = communityBo.getByDomain(domain);
		if(community == null){
	    	XMPPGateway gateway = XMPPGatewayService.getInstance().getGatewayForADomain(domain) ;
		    if (gateway != null) {
		    	// The gateway's target domain is tried as the community domain; the result stays
		    	// null if that misses too.
		    	community = communityBo.getByDomain(gateway.getToDomain());
	    	}
		}
		if (_logger.isLoggable(Level.FINEST)) {
			StringBuffer sb = new StringBuffer();
			sb.append("domain: ").append(domain);
			sb.append(" community: ").append(community == null ? null : community.getName());
			_logger.logp(Level.FINEST, _className, "getCommunityByDomain", sb.toString());
		}
		return community;
	}

	/**
	 * Gets the community name of a user when give a bare JID.
	 */
	protected String getCommunityName(String jid) {
		int ix = jid.indexOf('@');
		String domain = jid.substring(ix+1);
		String communityName = null;
		Community community = null;
		if ((community = getCommunityByDomain(domain)) != null) {
			communityName = community.getName();
		}
		return communityName;
	}
	
	/**
	 * Get the community name of a user given his bare JID
	 * then lookup the user via the userRepository
	 */
	protected UserImpl getUser(String jid) {
		// communityName may be null when the domain has no community; it is passed on unchanged.
		String communityName = getCommunityName(jid);
		return _userRepository.getUser(jid, communityName);
	}
	
}
