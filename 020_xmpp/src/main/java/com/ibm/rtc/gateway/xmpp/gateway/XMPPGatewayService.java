/*
 * A process-wide singleton that, when constructed, starts the inbound connection listener. In
 * single-server mode it listens on the external port with an authenticated handler. In cluster
 * mode it listens on the internal port and opens a link to the proxy. It keeps a table of gateways
 * keyed by domain: createGateway fills it per community, getGatewayFromUser resolves a sender's
 * domain and caches the result, and disconnectAll cleans every entry. create() must run before
 * getInstance() returns anything but null.
 */
package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.exception.ConfigurationException;
import com.ibm.rtc.gateway.service.bo.CommunityBo;
import com.ibm.rtc.gateway.xmpp.auth.ProviderDetector;
import com.ibm.rtc.gateway.xmpp.community.CommunityService;
import com.ibm.rtc.gateway.xmpp.conn.AbstractConnectionInListener;
import com.ibm.rtc.gateway.xmpp.conn.GWTagHandler;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionHandler;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionHandlerException;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionService;
import com.ibm.rtc.gateway.xmpp.impl.NodeGWTagHandler;
import com.ibm.rtc.gateway.xmpp.server.XMPPCommunityService;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.WASConfigServiceUtility;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

/**
 * This class is responsible for starting / stopping the gateway(s). 
 * It returns the gateway instance for a given domain.
 *
 */
@SuppressWarnings("rawtypes")
public class XMPPGatewayService{
	private static final String _className = XMPPGatewayService.class.getName();
	private static final Logger _logger = Logger.getLogger(_className,
			LoggerMultiLangUtil.getRsrcBundleName(XMPPGatewayService.class));
	
	private static XMPPGatewayService SINGLETON = null;

	/**
	 * Set only in cluster mode when the proxy's internal port attributes are found; otherwise
	 * null. createGateway and getGatewayFromUser use null here to choose the non-proxy path.
	 */
	private XMPPGatewayToProxy _toProxy;
	
	public static XMPPGatewayService getInstance() {
		return SINGLETON;
	};

	/**
	 * creates the XMPPGatewayService instance
	 */

	public static synchronized void create() {
		// Repeated calls keep the first instance; getInstance itself is unsynchronized and simply
		// reads the field.
		if (SINGLETON == null) {
			SINGLETON = new XMPPGatewayService();
		}
	}
	
	/**
	 * createGateway stores the community's first domain exactly as configured, while
	 * getGatewayFromUser looks up and stores lower-cased domains, so the two only meet when the
	 * configured domain is already lower case.
	 */
	private Hashtable<String,XMPPGateway> _gatewayInstancesByDomain;
	
	protected XMPPGatewayService() {
		_gatewayInstancesByDomain = new Hashtable<String,XMPPGateway>();
		// init runs inside the constructor, so the listener starts while create() still holds the
		// class lock and before SINGLETON is assigned.
		init();
	}

	/**
	 * creates internal gateway instance and start connection listener
	 */
	protected void init() {
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, "init");
		}
		// The config utility must exist first because every mode decision and port below is read
		// from it.
		WASConfigServiceUtility.create();
		WASConfigServiceUtility wasConfig = WASConfigServiceUtility.getInstance();
		ConnectionHandler connectionHandler = null;
		ConnectionService connectionService = ConnectionService.getInstance();
		// The community service and its table are set up before listening starts, so the first
		// inbound connection can already resolve communities.
		CommunityService.INSTANCE = XMPPCommunityService.getInstance();
		XMPPCommunityService.getInstance().setCommunitiesHashtable();
		try {
			AbstractConnectionInListener connInListener = null;
			// No cluster name means a single gateway server.
			if (wasConfig.getClusterName() == null) {
				connInListener = new SingleServerConnInListener();
				connectionHandler = connectionService.getAuthenticatedConnectionHandler(wasConfig.getExternalPort(), 0);

			} else {
				connInListener = new ProxyConnectionInListener();
				connectionHandler = connectionService.getConnectionHandler(wasConfig.getInternalPort(), 0);
				AttributeList proxyList = wasConfig.getProxyInternalPort();
				// Without proxy attributes, _toProxy stays null and createGateway later registers
				// nothing in cluster mode.
				if (proxyList != null){
					String proxyHost = (String)ConfigServiceHelper.getAttributeValue(proxyList, "host");
					Integer proxyPort = (Integer)ConfigServiceHelper.getAttributeValue(proxyList, "port");
					_toProxy = new XMPPGatewayToProxy(proxyHost, proxyPort.intValue()); 
					GWTagHandler.setInstance(new NodeGWTagHandler());
					XMPPCommunityService.getInstance().setCommunitiesHashtable();
				} 
			}
			// Registered before startListening so the first accepted connection already has a
			// listener.
			connectionHandler.registerListener(connInListener);
			connectionHandler.startListening();
		} catch (ConnectionHandlerException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		} catch (IOException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConfigServiceException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
		} catch (ConnectorException e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (MalformedObjectNameException e){
            _logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (AttributeNotFoundException e) {
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (InstanceNotFoundException e) {
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (NullPointerException e) {
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (MBeanException e){
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (ReflectionException e){
        	_logger.log(Level.SEVERE, e.getMessage(), e);
        }
		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, "init", connectionHandler);
		}
	}
	
	public String getClusterName(){
		return WASConfigServiceUtility.getInstance().getClusterName();
	}

	/**
	 * Registers a gateway for the first domain of the given community: a proxy connection
	 * when running in a cluster, otherwise a started XMPPGateway.
	 */
	public void createGateway(Community xmppCommunity, XMPPGatewayListener listener) throws ConfigurationException {
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, "createGateway", new Object[]{xmppCommunity, listener});
		}
		// Takes the first element in the collection's iteration order. An empty domain collection
		// throws ArrayIndexOutOfBoundsException here.
		String masterDomain = (String) xmppCommunity.getDomains().toArray()[0];
		if (getClusterName() != null){
			// Cluster node without a proxy link: returns without registering anything, and without
			// the exit log.
			if (_toProxy == null){
				return;
			}
			_gatewayInstancesByDomain.put(masterDomain, new ProxyConnection(xmppCommunity.getName()));
			// start() is called again for every community registered on a cluster node.
			_toProxy.start();
		} else {
			XMPPGateway gateway = new XMPPGateway(listener, xmppCommunity);
			// The gateway is cached only if it started; otherwise the domain stays unmapped.
			if (gateway.start()){
				_gatewayInstancesByDomain.put(masterDomain, gateway);
			}
		}
		
		
		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, "createGateway", _gatewayInstancesByDomain.get(masterDomain));
		}
	}

	

	public XMPPGateway getGatewayFromUser(String from, String sourceHostname) {
		
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, "getGatewayFromUser", from);
		}
		
		String domain = from.substring(from.indexOf('@') + 1);
		XMPPGateway gateway = _gatewayInstancesByDomain.get(domain.toLowerCase());
		// not cached yet: register one for the domain
		if (gateway == null) {
			XMPPGatewayToProxy proxy = null; 
			if (_toProxy != null) {
				// In proxy mode every unknown domain gets its own ProxyConnection, named after the
				// source hostname rather than a community.
				_gatewayInstancesByDomain.put(domain.toLowerCase(), gateway = new ProxyConnection(sourceHostname));
				proxy = _toProxy;
			} else {
				// Receives the domain in its original case, while the cache key below is
				// lower-cased.
				XMPPGateway domainGateway = getGatewayForADomain(domain);
				if (domainGateway != null) {
					_gatewayInstancesByDomain.put(domain.toLowerCase(), gateway = domainGateway);
				}
			}
		}

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, "getGatewayFromUser", gateway);
		}
		return gateway;

	}

	/**
	 * Return the gateway for a particular domain. Searches the existing gateways.
	 * 
	 * @return XMPPGateway, null if not found.
	 */
	public XMPPGateway getGatewayForADomain(String domain) {

		if (_logger.isLoggable(Level.FINEST)) {
			_logger.entering(_className, "getGatewayForADomain", domain);
		}
		XMPPGateway gateway = null;

		// Returns the first gateway whose provider detector claims the domain. Hashtable value
		// order is unspecified, so if detectors overlap, the winner is not fixed. A gateway cached
		// under several domains is also visited more than once.
		Collection gateways = getAllGateways();
		Iterator iter = gateways.iterator();
		while (iter.hasNext() && (gateway == null)) {

			XMPPGateway tempgw = (XMPPGateway) iter.next();
			ProviderDetector pd = tempgw.getProviderDetector();
			if ((pd != null) && (pd.isProviderDomain(domain))) {
				gateway = tempgw;
			}
		}

		if (_logger.isLoggable(Level.FINEST)) {
			_logger.exiting(_className, "getGatewayForADomain", gateway);
		}
		return gateway;

	}

	/**
	 * Return all known gateways.
	 * 
	 * @return Collection of XMPPGateway
	 */
	public Collection getAllGateways() {
		// A live view backed by the table, so later puts show up in it.
		return _gatewayInstancesByDomain.values();
	}

	/**
	 * A LISTEN_FOR_PORT custom property overrides the default, e.g. "5270" gives 5270. A
	 * non-numeric value throws NumberFormatException.
	 */
	private int getListenForPort(int defaultPort, Community xmppCommunity) {

		int port = defaultPort;
		String customPropValue = xmppCommunity.getCustomPropertyValue("LISTEN_FOR_PORT");
		if (customPropValue != null) {
			port = Integer.parseInt(customPropValue);
		}

		return port;
	}
	
	/**
	 * Filters the XMPP community's domains by a DNS check, with useDNS read from the internal
	 * community and defaulting to true. A wildcard such as "*.example.com" is checked as
	 * "example.com". Throws ConfigurationException when no domain passes.
	 */
	public List<String> getInternalCommunityXMPPDomain(Community xmppCommunity, Community internalCommunity) throws ConfigurationException{
		Collection domains = xmppCommunity.getDomains();
		List list = new ArrayList();
		boolean _useDNS = getUseDNS(true, internalCommunity);
		Iterator iter = domains.iterator();
		while (iter.hasNext()) {
			String domain = (String) iter.next();

			if (domain.startsWith("*.")) {
				domain = domain.substring(domain.indexOf('.') + 1);
			}

			if (DNSUtil.getInstance().isXMPPDomain(domain, _useDNS)) {
				list.add(domain);				
			}
		}
		
		if (list.size()>0){
			if (_logger.isLoggable(Level.FINER)) {
				_logger.exiting(_className, "getInternalCommunityXMPPDomain", list+" "+Boolean.toString(_useDNS));
			}
			return list;	
		} else {
			ConfigurationException exception = new ConfigurationException(
					"error.dnssrvnotfound");
			_logger.log(Level.SEVERE, "error.dnssrvnotfound", new String[] { domains.toString() });
			throw exception;
		}
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any case, so a value such as "yes" gives
	 * false.
	 */
	private boolean getUseDNS(boolean defaultValue, Community xmppCommunity){
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.entering(_className, "getUseDNS", xmppCommunity.getName());
		}
		boolean _useDNS = defaultValue;
		String customPropValue = xmppCommunity.getCustomPropertyValue("useDNS");
		if (customPropValue != null) {
			_useDNS = Boolean.parseBoolean(customPropValue);
		}
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.exiting(_className, "getUseDNS", "useDNS: "+Boolean.toString(_useDNS));
		}
		return _useDNS;
	}


	/**
	 * Shutdown all gateways!
	 * 
	 */
	public void disconnectAll() {

		// Entries are cleaned but never removed from the table. A gateway cached under several
		// domains is cleaned once per entry.
		Collection _gateways = getAllGateways();
		Iterator iter = _gateways.iterator();
		while (iter.hasNext()) {
			XMPPGateway tempgw = (XMPPGateway) iter.next();
			tempgw.cleanResources();
		}

	}
	
	/**
	 * Returns the proxy link, which is null outside cluster mode or when no proxy port was
	 * configured.
	 */
	public XMPPGateway getInternalGateway(){
		return _toProxy;
	}
	
	

	protected Community getInternalCommunity() {
		return CommunityBo.getInstance().getInternalCommunity();
	}
	


}
