package com.ibm.rtc.gateway.sip;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.service.ServiceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;

/***
 * COVERS PART OF THE HIERARCHY OF THE SIP (SIPLET) CONNECTORS
 * IN THE RTC GATEWAY.
 * Connector is the parent for all protocol (SIPLET related) connectors,
 * and therefore:
 * 1. IMPLEMENTATORS OF THIS CONNECTOR SHOULD REGISTER PRESENCE AND IM
 * 2. THIS CONNECTOR IS PROTOCOL SPECIFIC (ALL COMMUNITIES HAVE THE SAME PROTOCOL)
 */
public abstract class BaseSipConnector implements Connector,
SipApplicationSessionListener{

	protected CoreManager _gwCore=CoreManager.getInstance();
	protected GwUtil _gwUtil = GwUtil.getInstance();

	final protected BaseSipPresenceImplementor _presenceImpl;
	final protected BaseSipSessionImplementor _sessionImpl;
	protected Map<String,Integer> _methods=new HashMap<String,Integer>();

	/**
	 * @param community
	 * @param presenceImplementor
	 * @param sessionImpl
	 */
	public BaseSipConnector(Community community,
			BaseSipPresenceImplementor presenceImplementor,
			BaseSipSessionImplementor sessionImpl) {
		// The parent implementors are attached only after _communityName is set, because setParent
		// reads getCommunityName() and getProtocolType() back from this connector.
		super();
		if(s_logger.isLoggable(Level.FINER)) s_logger.entering(BaseSipConnector.class.getName(), "BaseSipConnector");
		this._community = community;
		// Throws NullPointerException if community is null, before any implementor is attached.
		_communityName=_community.getName();
		_presenceImpl = presenceImplementor;
		_sessionImpl = sessionImpl;
		// Either implementor may be null. It is then skipped here but still returned by
		// getImplementedServices() and getService().
		if(_presenceImpl!=null)_presenceImpl.setParent(this);
		if(_sessionImpl!=null)_sessionImpl.setParent(this);

		// Maps SIP method names to the int codes below so that subclasses can switch on a
		// request's method. Names not listed here have no entry, and a lookup returns null.
		_methods.put("NOTIFY", NOTIFY);
		_methods.put("BYE", BYE);
		_methods.put("ACK", ACK);
		_methods.put("INVITE", INVITE);
		_methods.put("SUBSCRIBE", SUBSCRIBE);
		_methods.put("INFO", INFO);
		_methods.put("MESSAGE", MESSAGE);
	}


	/**
	 * These codes are not contiguous: 5 is not assigned. A switch or array indexed by them must
	 * not assume a dense 0..N range.
	 */
	protected static final int NOTIFY=0;
	protected static final int BYE=1;
	protected static final int ACK=2;
	protected static final int INVITE=3;
	protected static final int SUBSCRIBE=4;
	protected static final int INFO=6;
	protected static final int MESSAGE=7;


	protected String _communityName;
	public String getCommunityName() {
		return _communityName;
	}

	protected Community _community;
	public Community  getCommunity() {
		return this._community;
	}


	private static final Logger s_logger = Logger.getLogger(BaseSipConnector.class.getName(), LoggerMultiLangUtil.getRsrcBundleName(BaseSipConnector.class));

	/**
	 * Builds a new list on every call, always presence first and then session. A null implementor
	 * is added as a null element.
	 */
	public final Collection<Service> getImplementedServices() {
		Collection<Service> $ = new ArrayList<Service>();
		$.add(_presenceImpl);
		$.add(_sessionImpl);
		return $;
	}

	abstract public void coreIsReady();
	abstract public void terminate();
	abstract public void communityConnected(ComConnectionEvent cce) ;
	abstract public void communityDisconnected(ComConnectionEvent cce);


	/**
	 * The type is looked up by the runtime subclass, so each concrete connector needs its own
	 * configuration entry. A negative value means no entry was found. It is logged and still
	 * returned, so callers must check for it.
	 */
	public final int getProtocolType() {
		int ret = ConfigurationManager.getInstance().getConnectorType(getClass());
		if(ret < 0){
			s_logger.log(Level.SEVERE, "getProtocolType() didn't find protocol:"+getProtocolName()+
					" check RTC GW database");
		}
		return ret;
	}

	abstract public Object getSource();

	/**
	 * Looked up by the runtime subclass, like getProtocolType().
	 */
	public final String getProtocolName(){
		return ConfigurationManager.getInstance().getConnectorNameByImpl(getClass());
	}


	/// ////  SIP PART
	///////////////////////////////////////////////////////
	abstract public void sipServiceReady(SipFactory  sipFactory);
	abstract public SipURI getRequestURI(String address);
	abstract public SipURI createRequestURI(Community community);

	/**
	 * Returns null for any service type other than PRESENCE or IM, and also when the matching
	 * implementor was given as null.
	 */
	public SipServiceInterface getService(final ServiceType serviceType){
		SipServiceInterface ret=null;
		if(serviceType==ServiceType.PRESENCE){
			ret=_presenceImpl;
		}else if(serviceType==ServiceType.IM){
			ret=_sessionImpl;
		}else{
			s_logger.log(Level.WARNING,"Unknown service type");
		}
		return ret;
	}

	/***
	 * @param optionsHeaderValue - whether the extension is present in the header.
	 * @return true if this Extension is exists in the header, else return false.    
	 */
	public boolean securedExtension(boolean optionsHeaderValue) {
		// By default the answer is exactly what the header reported. Subclasses may override this
		// to require or ignore the extension.
		return optionsHeaderValue;
	}

	/**
	 * Use this method when in need to add some message to the SDP Payload.
	 * *INDEX* would be used if we would want to implement more then one
	 * header message type.
	 * 
	 * @return A related extension message header for the specified community/
	 * NULL shall be returned if no extension/secured header is needed for the specified community.
	 */
	public StringBuffer getSdpMessageHeader(int index) {
		// The default adds no SDP extension for any index. A null return means nothing is to be
		// added.
		return null;
	}

	/***
	 * User is uri1, community is uri2.
	 * @return result user is uri2 with uri1 user pattern.
	 */
	public final SipURI uriForRequestExtension(SipURI uri2,SipURI uri1) {
		SipURI result = (SipURI)uri2.clone();
		result.setUser(uri1.getUser());
		return result;
	}

	abstract public void doNotify(SipServletRequest request);
	abstract public void doResponse(SipServletResponse response);
	abstract public void doSubscribe(SipServletRequest request);
	abstract public void doInvite(SipServletRequest request);
	abstract public void doBye(SipServletRequest request);
	abstract public void doAck(SipServletRequest request);
	abstract public void doMessage(SipServletRequest request);
	abstract public void doInfo(SipServletRequest request);

	abstract public void sessionExpired(SipApplicationSessionEvent ev);
	abstract public void sessionDestroyed(SipApplicationSessionEvent ev);
	abstract public void sessionWillPassivate(SipApplicationSessionEvent ev);
	abstract public void sessionDidActivate(SipApplicationSessionEvent ev);

	public void sessionReadyToInvalidate(SipApplicationSessionEvent ev) {
	}
}
