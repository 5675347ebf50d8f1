package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.xmpp.auth.ProviderDetector;
import com.ibm.rtc.gateway.xmpp.auth.XMPPDetector;
import com.ibm.rtc.gateway.xmpp.community.CommunityService;
import com.ibm.rtc.gateway.xmpp.conn.AbstractConnectionInListener;
import com.ibm.rtc.gateway.xmpp.conn.XMPPConnInListener;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionListener;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPing;
import com.ibm.rtc.gateway.xmpp.state.AuthenticateState;
import com.ibm.rtc.gateway.xmpp.state.ConnectedState;
import com.ibm.rtc.gateway.xmpp.state.DialbackState;
import com.ibm.rtc.gateway.xmpp.state.DisconnectedState;
import com.ibm.rtc.gateway.xmpp.state.SASL;
import com.ibm.rtc.gateway.xmpp.state.StateManager;
import com.ibm.rtc.gateway.xmpp.state.TLS;
import com.ibm.rtc.gateway.xmpp.state.XMPPState;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

/**
 * Drives an XMPP server-to-server link as a state machine: states are kept by name in a map, and
 * one executor thread repeatedly enters the current state until stopped.
 */
public class XMPPGateway implements StateManager, XMPPConnInListener, ConnectionListener{
	
	/**
	 * Create a new instance of XMPPGateway, based on the passed instance
	 * 
	 * @param gateway
	 * @param toDomain
	 * @return
	 */
	public static XMPPGateway createNewGatewayInstanceForADomain(XMPPGateway gateway, String toDomain){
		XMPPGateway newInst = new XMPPGateway(gateway.listener, gateway.fromDomain, toDomain, null,
				gateway.connOut.getPort(),
				gateway.listenForPort,
				gateway.protocolType,
				gateway.authAlias, gateway.communityName, gateway.useDNS, gateway.fromXMPPDomains);

		//Use same provider detector for all outbound connections of same gateway
		newInst.providerDetector = gateway.providerDetector;
		// The copy is started immediately, so the caller gets an instance whose state loop is
		// already running.
		newInst.start();
		
		return newInst;
	}
	
	private static final long serialVersionUID = 1L;
	
	private static String _className = XMPPGateway.class.getName();
	private static final Logger logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(XMPPGateway.class));
	
	protected XMPPGatewayListener listener;

	//Connection instances to other servers
	protected ConnectionOut connOut;
	protected ConnectionIn connIn;
	
	protected String toDomain;
	protected String fromDomain;
	private String host;
	protected boolean useDNS;
	private String authAlias;
	private int protocolType;
	protected String communityName;
	
	protected Map<String, XMPPState> states = new HashMap<String, XMPPState>();
	private XMPPState currentState;
	private String listenForIP;
	private List<String> listenForDomain;
	private int listenForPort;
	private ExecutorService startExecutor;
	private ConnectedState connState;
	private ProviderDetector providerDetector;
	private List<String> fromXMPPDomains = new ArrayList<String>();
	private String errorCondition;

	/**
	 * Constructor that does no initialization (no DNS lookups, no
	 * connections, no states), used by subclasses such as the proxy gateway.
	 */
	protected XMPPGateway() {
		//Don't do anything here
		
	}
	
	/**
	 * Any exception during setup is logged rather than thrown, so the object can exist with
	 * connOut, connIn or the states unset; start() then returns false when connections are
	 * missing.
	 */
	public XMPPGateway(XMPPGatewayListener l, String from, String to,
			String providers, int port, int toPort, int protocolType, String authAlias, String communityName, boolean useDNS, 
			List<String> fromXMPPDomains) {

		if (logger.isLoggable(Level.FINER)) {
			String descr = fromXMPPDomains != null ? fromXMPPDomains.toString() : null;
			logger.entering("XMPPGateway", "XMPPGateway", new String[] {
					from,to,providers,Integer.toString(port),Integer.toString(toPort), 
					Integer.toString(protocolType), authAlias, communityName, String.valueOf(useDNS), descr});
		}
		
		try {
			this.listener = l;
			this.fromDomain = from;
			this.toDomain = to;
			this.listenForPort = toPort;
			this.listenForDomain = new ArrayList<String>();
			this.listenForDomain.add(to);
			this.authAlias = authAlias;
			this.protocolType = protocolType; 
			this.communityName = communityName;
			
			// The listen IP is resolved from the target domain, and the outbound connection is
			// later built against that IP, not against a host name.
			this.listenForIP = getXMPPDomainIP(to);
			
			if (providers != null) {
				if (useDNS) {
					this.providerDetector = new XMPPDetector(providers);
				} else {
					this.providerDetector = new ProviderDetector(providers);
				}
			}
			
			// A null domain list becomes an empty list so later callers never have to check for
			// null.
			this.fromXMPPDomains = (fromXMPPDomains != null) ? fromXMPPDomains : new ArrayList<String>(); 
					
			createConnectionInstances(this.listenForIP, this.listenForPort, this.protocolType,
				port, this.protocolType,
				from, to);
			createStates();
			// The machine always begins in "disconnected"; this name must match a key put in
			// createStates().
			this.setNextState("disconnected");
		} catch(Exception e){
			logger.logp(Level.SEVERE, "XMPPGateway", "ctor", e.getMessage(), e);
		}
		
		if(logger.isLoggable(Level.FINER)){
			logger.exiting("XMPPGateway", "XMPPGateway");
		}
		
	}
	
	/**
	 * Create a gateway from the configuration of a community
	 * 
	 * @param listener
	 * @param community
	 */
	public XMPPGateway(XMPPGatewayListener listener, Community community){

		try {
			this.listener = listener;
			CommunityService cs = CommunityService.INSTANCE;
			// From-domains come from the internal community, while the target domain and
			// connection settings come from the passed community.
			resolveFromDomains(cs.getInternalCommunity());
			
			if (fromXMPPDomains.size() > 0){
			    this.fromDomain = fromXMPPDomains.get(0);
			}
			
			RTCServer connection = (RTCServer) community.getConnection();

			//TODO: Warning - only toDomain[0] used, assumes only one incoming AND outgoing XMPP domain for a gateway, aka a community
			this.toDomain = (String) community.getDomains().toArray()[0];	
			this.authAlias = connection.getAuthAlias();
			this.protocolType = connection.getTransport();

			this.listenForIP = getXMPPDomainIP(this.toDomain);
				
			this.communityName = community.getName();	
			//
			// Check if we want to use DNS for this connection. If not set, we'll default to true
			//
			String useDNSStr = community.getCustomPropertyValue("useDNS");
			// An absent "useDNS" property means true; any value other than a case-insensitive
			// "true" means false.
			boolean useDNS = (useDNSStr == null || Boolean.parseBoolean(useDNSStr));

			host = community.getCustomPropertyValue("servers");
			if (host != null){				
				if (useDNS) {
					providerDetector = new XMPPDetector(host);
				} else {
					providerDetector = new ProviderDetector(host);
				}
			}
			
			//External domains of the community that are XMPP domains
			this.listenForDomain = new ArrayList<String>();		
			for (String domain: (Collection<String>) (Collection) community.getDomains()){
		
				if (isXMPPDomain(domain, useDNS)) {
					this.listenForDomain.add(domain);
				}							
			}
			
			// listenForPort is never assigned in this constructor, so it is 0 here.
			createConnectionInstances(this.listenForIP, this.listenForPort, this.protocolType,
					connection.getPort(), this.protocolType,
					this.fromDomain, this.toDomain);
			createStates();
			
			if(logger.isLoggable(Level.FINE)){
				logger.logp(Level.FINE, "XMPPGateway", "ctor", 
						"XMPP Connector starting... set the initial state to DISCONNECTED");	
			}
			this.setNextState("disconnected");
		} catch(Exception e){
			logger.logp(Level.SEVERE, "XMPPGateway", "ctor", e.getLocalizedMessage(), e);
		}
				
	}
	
	protected void createConnectionInstances(String listenForIP,
										int listenForPort,
										int protocolType, 
										int connPort, 
										int connProtocolType,
										String fromDomain, 
										String toDomain) throws IOException{

		
		//ConnectionOut instances are created here, the connections themselves are opened by the states
		connOut = new ConnectionOut(listenForIP, connPort, connProtocolType);				
		connOut.setFromDomain(fromDomain);
		connOut.setToDomain(toDomain);
		
		//List of xmpp domains forwarded to IM
		connOut.setFromDomains(this.fromXMPPDomains);
		
		connIn = new ConnectionIn(toDomain);
		
		
	}

	/**
	 * Indicates if gateway available and connected to server(s)
	 * 
	 * @return false if not available
	 */
	public boolean isAvailable() {
		// Available only while the executor exists and the current state is the very
		// connected-state instance held in the map.
		return (startExecutor != null) && (currentState == getConnectedState());
	}
	
	/*
	 * Start executor that manages state changes and connection to Server
	 */
	public boolean start(){
		if (logger.isLoggable(Level.FINER)){
			logger.entering(_className, "start");
		}
		if(connOut == null || connIn == null) {
			logger.logp(Level.SEVERE, "XMPPGateway", "start", "err.connection.init", new String[] { toDomain });
			return false;
		}
		
		// A second call while running does nothing, so only one state loop exists per gateway.
		if ( startExecutor == null){
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			startExecutor = executor;
			executor.execute(new Runnable(){
				public void run(){
					// The loop keeps calling stateEntered while the current state reports it has
					// not started; a failure moves to "disconnected" so the next pass reconnects.
					// It ends once its own executor is shut down (stop() then sets the field to null).
					while(!executor.isShutdown()){
						logger.logp(Level.FINE, "XMPPGateway", "start", "ENTERING STATE: " + currentState);
						if (! currentState.isAlreadyStarted()){
							try{
								currentState.stateEntered();
							} catch (Exception e){
								logger.log(Level.SEVERE, "run", e.getLocalizedMessage());
								logger.log(Level.SEVERE, "run", e);
								setNextState("disconnected");
							}
						}
					}
				}
			});
		}
		
		if (logger.isLoggable(Level.FINER)){
			logger.exiting("XMPPGateway", "start");
		}
		return true;
	}
	
	public void setNextState(String state){
		this.currentState = states.get(state);
	}

	/*
	 * Stop executor that manages state changes and connection to Server
	 */
	public void stop() {
		if ( startExecutor != null) {
			// Interrupts the waits between connection attempts, so a loop trying to reach a
			// peer that is down ends at once.
			startExecutor.shutdownNow();
			try {
				// Waits at most 30 seconds; the executor is discarded even if the loop has not
				// finished.
				startExecutor.awaitTermination(30, TimeUnit.SECONDS );
			} catch (InterruptedException e) {
				if(logger.isLoggable(Level.FINE)){
					logger.logp(Level.FINE, "XMPPGateway", "stop", "Stop interrupted");
				}
			}
			startExecutor = null;
		}

	}
	
	public List<String> getListenForDomain() {
		return listenForDomain;
	}
	
	public String getListenForIP() {
		return listenForIP;
	}
	
	public int getListenForPort() {
		return listenForPort;
	}
	
	// Create the states that are used in the state machine
	protected void createStates() {
		// Create the dialback state
		DialbackState dialbackState = new DialbackState(this, connIn, connOut,
				fromDomain, toDomain);

		DisconnectedState disconnectedState = new DisconnectedState(this, connIn, connOut, toDomain);
		ConnectedState connectedState = new ConnectedState(this, connIn, connOut, toDomain);
		TLS tlsHandshake = new TLS(this, connIn, connOut, toDomain);
		SASL sasl = new SASL(this, connIn, connOut, fromDomain, toDomain);
		AuthenticateState authenticateState = new AuthenticateState(this, connIn, connOut, fromDomain, toDomain);
		
		this.states.put("dialback", dialbackState);
		this.states.put("disconnected", disconnectedState);
		this.states.put("connected", connectedState);
		this.states.put("tls-handshake", tlsHandshake);
		this.states.put("sasl", sasl);
		this.states.put("authenticate", authenticateState);
		this.connState = connectedState;
	}
	
	public void sendPacket(XMPPPacket packet){
		// While connected, packets go straight out; otherwise they are queued on the connected
		// state and sent once it is reached, except pings, which are dropped.
		if (currentState == getConnectedState()){
			if (logger.isLoggable(Level.FINEST)){
				logger.logp(Level.FINEST, _className, "sendPacket", "sending packet: " + ParserHelper.logElement(packet));
			}
			currentState.handleXMPPPacket(packet);
			
		} else {
			//Ignore Ping requests if not connected   
			if(!(packet instanceof XMPPPing)){
				if (logger.isLoggable(Level.FINEST)){
					logger.logp(Level.FINEST, _className, "sendPacket", "packet queued pending connection available: " + ParserHelper.logElement(packet));
				}
				getConnectedState().addTask(packet);
				
			}
		}
	}
	
	protected ConnectedState getConnectedState(){
		return (ConnectedState)this.states.get("connected");
	}
	
	public void connIsDown(String fromDomain){
		if(logger.isLoggable(Level.FINER)){
			logger.entering(_className, "connIsDown", fromDomain);
		}
		//Inform the listener, unless the connection went down on a timeout
		if (!"connection-timeout".equals(getErrorCondition())){
			listener.serverDisconnected(fromDomain);
		}
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(_className, "connIsDown");
		}
	}

	public void connIsUp(String toDomain) {
		if(logger.isLoggable(Level.FINER)){
			logger.entering(_className, "connIsUp");
		}
		listener.serverConnected(toDomain);
		if(logger.isLoggable(Level.FINER)){
			logger.exiting(_className, "connIsUp");
		}
	}
	
	public void cleanResources(){
		if(logger.isLoggable(Level.FINER)){
			logger.entering("XMPPGateway", "cleanResources");
		}
		// The loop enters no further state; closing the connections below ends a state that is
		// reading from them, and stop() then waits for the loop.
		if (startExecutor != null) {
			startExecutor.shutdownNow();
		}
		if(connIn!=null){
			connIn.disconnect();
			connIn = null;
		}
		if(connOut!=null){
			try {
				// The closing element is written first (on a connected link only) so the peer sees
				// the stream end before the socket closes; a write failure is ignored so the
				// disconnect still happens.
				if (connOut.isConnected()) connOut.getWriter().writeEndElement();
			} catch (SAXException e) {
			}
			connOut.disconnect();
			connOut = null;
		}
		stop();
		states.clear();
		if(logger.isLoggable(Level.FINER)){
			logger.exiting("XMPPGateway", "cleanResources");
		}
	}

	private int getListenForPort(Community community, RTCServer connection) {
		int port = connection.getPort();

		String cPort = community.getCustomPropertyValue("LISTEN_FOR_PORT");
		if (cPort != null)
			port = Integer.parseInt(cPort);

		return port;
	}
	
	public ConnectionOut getOutConnectionInstance(){
		return connOut;
	}
	
	public ConnectionIn getInConnectionInstance(){
		return connIn;
	}

	public String getToDomain() {
		return this.toDomain;
	}
	
	public String getFromDomain() {
		return this.fromDomain;
	}
	
	public String getCommunityName(){
		return this.communityName;
	}
	
	public void incomingConnection(ConnectionIn connection){
		if(logger.isLoggable(Level.FINER)){
			logger.entering("XMPPGateway", "incomingConnection", connection);
		}
		// Only an incoming connection whose domain matches fromDomain, ignoring case, is accepted;
		// anything else is rejected as "host-unknown".
		if(connection.getDomain()==null){
			throw new IllegalArgumentException("host-unknown");
		}
		
		if(!connection.getDomain().equalsIgnoreCase(this.fromDomain)){
			throw new IllegalArgumentException("host-unknown");
		}
	
		AbstractConnectionInListener.INSTANCE.incomingConnection(connection);
		if(logger.isLoggable(Level.FINER)){
			logger.exiting("XMPPGateway", "incomingConnection");
		}
	}

	public void setErrorCondition(String code){
		this.errorCondition = code;
	}
	
	/**
	 * Returns the condition only once, then resets it to null, so a second call gets null.
	 */
	public synchronized String getErrorCondition(){
		String ec = this.errorCondition;
		this.errorCondition = null;  //Only return condition once, then reset
		return ec;
	}
	
	/**
	 * 
	 * @return Returns the providerDetector.
	 */
	public ProviderDetector getProviderDetector() {
		return providerDetector;
	}

	public boolean isUseDNS() {
		// Always returns false, whatever useDNS was given to a constructor.
		return false;
	}
	
	/**
	 * Resolve a domain into its IP address
	 * @param domain
	 * @return
	 */
	protected String getXMPPDomainIP(String domain) {
		DNSUtil dnsUtil = DNSUtil.getInstance();
		return dnsUtil.getXMPPDomainIP(domain);
	}
	
	/**
	 * Is a given domain an XMPP domain
	 * @param domain
	 * @param useDNS
	 * @return
	 */
	protected boolean isXMPPDomain(String domain, boolean useDNS) {
		DNSUtil dnsUtil = DNSUtil.getInstance();
		return dnsUtil.isXMPPDomain(domain, useDNS);
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if (communityName !=  null){
			sb.append("community:").append(communityName);
		}
		if (host !=  null){
			sb.append("\thost: ").append(host);
		}
		if (fromDomain !=  null){
			sb.append("\tgateway domain: ").append(fromDomain);
		}
		if (listenForDomain !=  null){
			sb.append("\texternal domains: ");
			for (String domain : listenForDomain){
				sb.append(domain).append(" ");
			}
		}
		if (authAlias !=  null){
			sb.append("\tauthAlias: ").append(authAlias);
		}
		return sb.toString();
	}
	
	public List<String> getFromDomains(){
		return fromXMPPDomains;
	}

	public void setFromDomains(List<String> fromDomains){
		fromXMPPDomains = fromDomains;
		// The outbound connection gets the same list object, so later changes to the list are seen
		// by both.
		if (connOut != null){
			connOut.setFromDomains(fromXMPPDomains);
		}
	}

	
	protected void resolveFromDomains(Community community) {

		if(fromXMPPDomains == null){
			fromXMPPDomains = new ArrayList<String>(); 
		} else {
			fromXMPPDomains.clear();
		}
		
		//
		// Check if we want to use DNS for this connection. If not set, we'll default to true
		//
		String useDNSStr = community.getCustomPropertyValue("useDNS");
		boolean useDNS = (useDNSStr == null || Boolean.parseBoolean(useDNSStr));

		for (String domain: (Collection<String>) (Collection) community.getDomains()){
			// A wildcard such as "*.example.org" is reduced to "example.org" before the XMPP
			// check.
			if (domain.startsWith("*.")){
				domain = domain.substring(domain.indexOf(".") + 1);
			}

			
			if (DNSUtil.getInstance().isXMPPDomain(domain, useDNS)) {
				fromXMPPDomains.add(domain);
			}
		}
	}
}
