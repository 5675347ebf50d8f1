/*
 * Shared base for the SIP presence and session implementors. The owning connector binds itself
 * through setParent, and the container later hands over a SipFactory through sipServiceReady,
 * which the URI helpers need. Each instance takes singleton handles to the core, utilities,
 * session manager and user repository when it is built.
 */
package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.session.SessionManager;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipURI;

public abstract class BaseSipImplementor {

	protected transient CoreManager _gwCore=CoreManager.getInstance();
	protected transient GwUtil _gwUtil = GwUtil.getInstance();
	protected transient SessionManager _sessionManager=SessionManager.getInstance();
	protected transient UserRepository _userRepository = UserRepository.getInstance();

	protected transient SipFactory _sipFactory = null;

	protected transient BaseSipConnector _ownerConnector;
	protected String _communityName;
	protected int _protocolType;

	////////////////////////////////////////////////////////////////////
	public final void setParent(BaseSipConnector  sipConnector){
		// Caches the owner's community name and protocol type. BaseSipConnector's constructor
		// calls this, so a configuration lookup runs at that point.
		_ownerConnector=sipConnector;
		_communityName=_ownerConnector.getCommunityName();
		_protocolType=_ownerConnector.getProtocolType();
	}

	public void sipServiceReady(SipFactory sipFactory) {
		this._sipFactory = sipFactory;
	}

	public boolean isSipServiceReady() {
		// False until sipServiceReady is given a non-null factory.
		return (_sipFactory != null);
	}

	public int getProtocolType() {
		// Asks the owner on each call rather than reading _protocolType, so it fails if setParent
		// never ran.
		return _ownerConnector.getProtocolType();
	}

	public UserRepository getUserRepository(){
		return (_userRepository);
	}

	public SessionManager getSessionManager(){
		return _sessionManager;
	}

	public final BaseSipConnector getOwnerConnector(){
		return _ownerConnector;
	}

	public abstract void coreIsReady();


	// transport codes: 0 = tcp, 1 = tls, 2 = udp
	protected SipURI createURIForProxy(String [] proxy,RTCServer rtcServer) {
		// Requires sipServiceReady first, or _sipFactory is null. Per
		// SipFactory.createSipURI(user, host), proxy[0] becomes the user part and proxy[1] the
		// host.
		SipURI  proxyURI=_sipFactory.createSipURI(proxy[0], proxy[1]);
		// Code 0 gives tcp, 1 gives tls and 2 gives udp; any other code leaves the URI without a
		// transport parameter.
		if (rtcServer.getTransport() == 0) {
			proxyURI.setTransportParam("tcp");
		}
		else if (rtcServer.getTransport() == 2)
			proxyURI.setTransportParam("udp");
		else if (rtcServer.getTransport() == 1)
			proxyURI.setTransportParam("tls");
		return proxyURI;
	}

	public SipFactory getSipFactory(){
		return _sipFactory;
	}

	/**
	 * @param host is server host, port is server listening port, transport is udp/tls/tcp, user & domain make the aor.
	 * use this method when need to use SipFactory in order to create new init session message request.
	 * should be overriden by sessionImplementor - which is the SipletInterface implementor.
	 * */
	public SipServletRequest createMyTypeSessionInitiatorMethod(String host, String port, String transport,
			String user, String domain,SipApplicationSession sipAppSession, final int protocolType) {
		// The default creates no request, so callers get null unless a subclass overrides this.
		return null;
	}
}
