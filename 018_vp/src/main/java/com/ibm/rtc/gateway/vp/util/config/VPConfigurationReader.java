/*
 * Reads the list of servers from the ST configuration of the gateway's single VP community and
 * hands it to a registered VPConfigReaderListener. It does this by logging in to that community as
 * a server application. A caller sets the listener first and then calls readConfiguration, which
 * reads the community's custom properties, opens an STSession and starts the login. On a
 * successful login, loggedIn attaches a configuration listener and onServiceAvailable subscribes
 * to the cluster servers path. onConfigChanged then turns each added entry into a VPServerLogin,
 * drops excluded hosts, notifies the listener and logs out. A logout that was not requested starts
 * a timer whose ticks retry the login up to the configured number of attempts.
 */
package com.ibm.rtc.gateway.vp.util.config;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.vp.connector.VPConnector;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.configuration.ConfigAttribute;
import com.pelrara.sametime.configuration.ConfigChangeEvent;
import com.pelrara.sametime.configuration.ConfigService;
import com.pelrara.sametime.configuration.ConfigServiceEvent;
import com.pelrara.sametime.configuration.ConfigServiceListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The VPConfigurationReader is a specialized server application which reads the list of servers
 * from the ST configuration of the community node and passes it to the configured listener.
 * 
 */
public class VPConfigurationReader implements LoginListener, ConfigServiceListener, TimerListener {

	private static String s_className = VPConfigurationReader.class.getName();
	/**
	 * The logger is bound to a resource bundle, so message ids such as "error.communities.size"
	 * passed to logp are keys into that bundle, filled with the given parameters.
	 */
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(VPConfigurationReader.class));

	/**
	 * Wait of 60 000 ms between login retries, used when the "server reconnection timeout"
	 * property is missing or empty.
	 */
	private static final long DEFAULT_TIMEOUT_BETWEEN_RECONNECTION = 60 * 1000;
	/**
	 * A value of -1 means retries have no fixed limit, because timerTick stops only when the
	 * counter equals the maximum, and a counter that starts at 0 and only counts up does not reach
	 * -1.
	 */
	private static final int DEFAULT_MAX_RECONNECTION_ATTEMPTS = -1;

	private static final String RECONNECT_TIMEOUT_CUSTOM_PROPERTY_NAME = "server reconnection timeout";
	private static final String MAX_RECONNECT_ATTEMPTS_CUSTOM_PROPERTY_NAME = "server reconnection attempts";	
	/**
	 * Custom property listing host names to skip, separated by commas, semicolons or spaces.
	 */
	private static final String ST_SERVERS_EXCLUDE_LIST = "Sametime community exclusion list";

	private STSession _stSession;
	private ConfigService _configService;
	private ServerAppService _saService;

	/**
	 * Host address of the community's connection, used as the host that login targets.
	 */
	private String _clusterName;
	
	private VPConfigReaderListener _configReaderListener;

	private Community _community;
	private long _reconnectTimeout;
	private int _maxReconnectAttempts;
	/**
	 * Counts login retries since the last successful login, and loggedIn resets it to 0.
	 */
	private int _reconnectAttemptsCounter = 0;
	/**
	 * Built in retrieveCommunityInfo with the reconnect timeout and started from loggedOut.
	 */
	private Timer _reconnectTimer;

	/**
	 * Stays empty until readConfiguration fills it, so isServerExcluded called before then matches
	 * nothing.
	 */
	private List<String> _excludedServers = new ArrayList<String>();

	/**
	 * The VPConfigurationReader implements the singleton design pattern through the use of a unique
	 * instance
	 */
	private static VPConfigurationReader s_instance = new VPConfigurationReader();

	/**
	 * Get the instance of this class
	 */
	public static VPConfigurationReader getInstance() {
		return s_instance;
	}

	// private constructor
	private VPConfigurationReader() {
		// The instance is created while the class loads, so a configuration without exactly one VP
		// community makes this class unusable from its first use.
		verifyCommunity();
	}

	/**
	 * Logs and throws an AssertionError when the number of communities with the VPConnector
	 * protocol type is not exactly one, for example zero or two.
	 */
	private void verifyCommunity() {

		ConfigurationManager configManager = ConfigurationManager.getInstance();

		int connectorType = configManager.getConnectorType(VPConnector.class);

		List<Community> vpCommunities = configManager.getCommunitiesByProtocolType(connectorType);

		// verify there is only one VP community in the configuration - no support for connecting to multiple VP
		// communities in a single gateway
		if (vpCommunities.size() != 1) {
			s_logger.logp(Level.SEVERE, s_className, "verifyCommunity", "error.communities.size", 
					new Integer[] { vpCommunities.size() });
			throw new AssertionError("Configuration error: " + vpCommunities.size() + " VP communities are not supported");
		}

	}

	/**
	 * Set the configuration reader listener, this is needed to complete the connection between server nodes
	 * once their ST information has been read
	 * 
	 * @param listener
	 */
	public void setConfigReaderListener(VPConfigReaderListener listener) {
		// Must be set before the configuration arrives, because onConfigChanged calls this
		// listener without a null check.
		_configReaderListener = listener;
	}

	/**
	 * The server list does not come back from this call; it arrives later through onConfigChanged
	 * once login and subscription succeed. The community's connection must be an RTCServer, since
	 * retrieveCommunityInfo casts it.
	 */
	public void readConfiguration(Community community) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "readConfiguration");

		// start a new Sametime session, load the Configuration Service component and login as a server
		// application to the specified node
		try {
			_community = community;
			// Runs first because login needs _clusterName and the port taken from _community, and
			// the retry timer needs the timeout.
			retrieveCommunityInfo();
			
			_stSession = new STSession("GW VPConfigurationReader");

			// STBase supplies the server application login API, and ConfigComp supplies the
			// ConfigService that loggedIn fetches later.
			String[] services = { "com.pelrara.sametime.community.STBase", "com.pelrara.sametime.configuration.ConfigComp" };

			_stSession.loadComponents(services);
			_saService = (ServerAppService) _stSession.getCompApi("com.pelrara.sametime.community.STBase");

		} catch (DuplicateObjectException e) {
			// A DuplicateObjectException is only logged, and the method still goes on to register
			// the listener and log in.
			if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "readConfiguration", "DuplicateObjectException: ", 
					e.getLocalizedMessage());
		}

		// The listener is registered before logging in so that the login outcome reaches loggedIn
		// or loggedOut.
		_saService.addLoginListener(this);
		_stSession.start();

		login();

		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "readConfiguration");

	}

	private void retrieveCommunityInfo() {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "retrieveCommunityInfo");

		_excludedServers = retrieveExcludedStServers();
		
		_reconnectTimeout = retrieveReconnectTimeout();
		_maxReconnectAttempts = retrieveMaxReconnectAttempts();
		
		if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "retrieveCommunityInfo",
				"Reconnect timeout: " + _reconnectTimeout 
				+ ", max reconnect attempts: " + _maxReconnectAttempts);
		
		// Each readConfiguration call creates a new timer, replacing any earlier one.
		_reconnectTimer = new Timer(_reconnectTimeout, this);
		
		// The cast requires the community connection to be an RTCServer, and its host address
		// becomes the login target.
		_clusterName = ((RTCServer)_community.getConnection()).getHostAddress();
		
		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "retrieveCommunityInfo", "ST host to login to: " 
				+ _clusterName);
		
	}
	
	private List<String> retrieveExcludedStServers() {
		String excludeServersStr = _community.getCustomPropertyValue(ST_SERVERS_EXCLUDE_LIST);
		
		if (excludeServersStr == null)
			excludeServersStr = "";
		
		if (s_logger.isLoggable(Level.FINER)) s_logger.logp(Level.FINER, s_className, "retrieveExcludedStServers", "Excluded server custom property value: " + excludeServersStr);

		ArrayList<String> excludedServers = new ArrayList<String>();	
        // For example, "a, b;c" gives [a, b, c], while a missing or empty property gives an empty
        // list.
        StringTokenizer tokenizer = new StringTokenizer(excludeServersStr, ",; ");
        while (tokenizer.hasMoreElements()) {
           excludedServers.add(tokenizer.nextToken().trim());
        }
        
		return excludedServers;
	}
	
	private long retrieveReconnectTimeout() {		
		String serverReconnectionTimeoutStr = _community.getCustomPropertyValue(RECONNECT_TIMEOUT_CUSTOM_PROPERTY_NAME);
		if (null!=serverReconnectionTimeoutStr && !serverReconnectionTimeoutStr.equals("")) {
			// The value is in milliseconds. Text that is not a number makes Long.valueOf throw
			// NumberFormatException, which readConfiguration does not catch.
			return Long.valueOf(serverReconnectionTimeoutStr);
		} else {
			return DEFAULT_TIMEOUT_BETWEEN_RECONNECTION;
		}
	}
	
	private int retrieveMaxReconnectAttempts() {		
		String maxServerReconnectionAttemptsStr = _community.getCustomPropertyValue(MAX_RECONNECT_ATTEMPTS_CUSTOM_PROPERTY_NAME);
		if (null!=maxServerReconnectionAttemptsStr && !maxServerReconnectionAttemptsStr.equals("")) {
			// Same parsing as the timeout. A value of "0" means no retries at all, because the
			// counter already equals 0 on the first tick.
			return Integer.valueOf(maxServerReconnectionAttemptsStr);
		} else {
			return DEFAULT_MAX_RECONNECTION_ATTEMPTS;
		}
	}

	// login to the node as a server application
	private void login() {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "login");

		int loginFlags = 8192;
		int[] capabilities = {};
		int port = _community.getConnection().getPort();
		
		// Connectivity is set on every call, so each retry from timerTick uses a new
		// SocketConnection on the community's port.
		Connection[] connections = {new SocketConnection(port, 17000)};
		_saService.setConnectivity(connections);
		
		if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "login", "Login to: " + _clusterName 
				+ ", using port: " + port);
		// The login result is not returned here; it comes back through the LoginListener callbacks
		// on this object.
		_saService.loginAsServerApp(_clusterName, (short) loginFlags, "GW VP Connector Config SA", capabilities);

		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "login");
	}

	// log out of ST 
	public void logout() {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "logout");

		// Called from onConfigChanged once the listener has the servers. A requested logout is
		// handled in loggedOut under reason 0, which releases the session.
		_saService.logout();
		
		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "logout");
	}

	// If we managed to login to ST, we will now wait for the configuration to be ready to parse
	@Override
	public void loggedIn(LoginEvent event) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "loggedIn", "Login event: " + event 
				+ ", logged in to: " + event.getHost() + ", waiting for ST configuration to be ready");

		// ConfigService is available because readConfiguration loaded ConfigComp. Registering here
		// is what leads to onServiceAvailable after a successful login.
		_configService = (ConfigService) _stSession.getCompApi("com.pelrara.sametime.configuration.ConfigComp");
		_configService.addConfigServiceListener(this);
		// The reset gives a later disconnect the full number of retries again.
		_reconnectAttemptsCounter = 0;

		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "loggedIn");
	}

	@Override
	public void loggedOut(LoginEvent event) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "loggedOut", "Event: " + event);
		
		// Any logout detaches the config listener and clears the service, so the next successful
		// login fetches and registers it again.
		if (_configService!=null)
			_configService.removeConfigServiceListener(this);

		_configService = null;
		
		int reason = event.getReason();
			
		// reason 0: the logout was requested, release the session
		if (reason == 0) {
			// Reason 0 tears everything down and nulls _saService and _stSession, so only a new
			// readConfiguration call can log in again.
			if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "loggedOut", 
					"The reconnect timer was not triggered, reason for log out: " + STError.getMessageString(reason));
			
			if (_saService != null)
				_saService.removeLoginListener(this);
			
			_saService = null;
			
			if (_stSession != null)
				_stSession.unloadSession();
			
			_stSession = null;
			
		} else {
			if (s_logger.isLoggable(Level.WARNING)) s_logger.logp(Level.WARNING, s_className, "loggedOut", "warn.disconnect.sametime", 
					new String[] {Integer.toHexString(reason), STError.getMessageString(reason)});			
			
			// if not done explicitly, try reconnecting to ST
			if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "loggedOut", "Trying to re-login to ST in " 
					+ _reconnectTimeout + " milliseconds");
			// Any non-zero reason starts the retry timer, and its ticks are handled in timerTick.
			_reconnectTimer.start();
		}

		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "loggedOut");

	}

	// Once we passed the "handshake" with ST and the configuration is ready to be read, we subscribe to
	// relevant events 
	@Override
	public void onServiceAvailable(ConfigServiceEvent event) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.logp(Level.FINER, s_className, "onServiceAvailable", "Event: " + event 
				+ ", configuration service is available - subscribing on configuration events");
		// Subscribes to the cluster's server list path; the entries under it are read in
		// onConfigChanged.
		_configService.subscribe("\\SametimeCommunity\\Cluster\\Servers");
	}

	@Override
	public void onServiceUnavailable(ConfigServiceEvent event) {
		if (s_logger.isLoggable(Level.WARNING)) s_logger.logp(Level.WARNING, s_className, "onServiceUnavailable",
				"warn.config.unavailable");
	}

	// After we finished parsing the configuration, we notify the gateway service 
	@Override
	public void onConfigChanged(ConfigChangeEvent event) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "onConfigChanged", "Event: " + event 
				+ ", retrieving configuration info");

		List<VPServerLogin> servers = new ArrayList<VPServerLogin>();

		// Only added entries are read, and each element is cast to ConfigAttribute.
		Vector addedChanges = event.getAddedChanges();
		assert (addedChanges != null);

		if (s_logger.isLoggable(Level.INFO)) s_logger.logp(Level.INFO, s_className, "onConfigChanged", "info.servers.size", 
				new Integer[] {addedChanges.size()});
		for (int i=0; i<addedChanges.size(); i++) {
			VPServerLogin vpServerGroup = getServer((ConfigAttribute)addedChanges.get(i));
			// Excluded entries come back as null and are left out, so the listener may receive an
			// empty list.
			if (vpServerGroup != null)
				servers.add(vpServerGroup);
		}
		
		if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "onConfigChanged", "Finished reading the ST" 
				+ " configuration, notifying listener");

		// The listener is notified even when the list is empty, and then the session is logged
		// out.
		_configReaderListener.configurationRead(servers);
		
		// we are done, logout from Sametime
		logout();

		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "onConfigChanged");
	}
	
	private VPServerLogin getServer(ConfigAttribute server) {
		if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "getServer");
		
		VPServerLogin vpServerLogin = null;
		// The object name is the node name, the FQDN is the last segment of the group path, and
		// the value is the display name.
		String nodeName = server.getObjectName();
		String fqdn = readServerFQDN(server.getGroupPath());
		String displayName = (String)server.getValue();
		
		// When the FQDN is null, the display name is used as the host to connect to instead.
		if (isServerExcluded(nodeName, fqdn, displayName) == false) {
			if (fqdn != null) {
				if (s_logger.isLoggable(Level.INFO)) s_logger.logp(Level.INFO, s_className, "getServer", "info.server.details", 
						new String[] {nodeName, fqdn});
				vpServerLogin = new VPServerLogin(nodeName, fqdn);
				
			} else { // FQDN is null, trying to connect to the server via the display name! (is it a valid hostname that can be resolved?)
				if (s_logger.isLoggable(Level.WARNING)) s_logger.logp(Level.WARNING, s_className, "addNode", "warn.null.fqdn", 
						new String[] {displayName, nodeName});
				vpServerLogin = new VPServerLogin(nodeName, displayName);
			}			
		} else {
			if (s_logger.isLoggable(Level.INFO)) s_logger.logp(Level.INFO, s_className, "isServerExcluded", "info.exclude.server.found", 
					new String[] {nodeName, fqdn, displayName});
			return null;
		}
		
		if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "getServer");
		return vpServerLogin;
	}
	
	private String readServerFQDN(String groupPath) {
		// For example, a group path ending in "\\Servers\\node1" gives "node1", a path with no
		// backslash gives null, and a trailing backslash gives an empty string.
		int fqdnIndex = groupPath.lastIndexOf("\\");
		if (fqdnIndex != -1) 
			return groupPath.substring(fqdnIndex + 1);
		return null;
	}
	
	public boolean isServerExcluded(String nodeName, String fqdn, String displayName) {
		for (String server : getExcludedServers()) {
			// The match ignores case, so an entry "NODE1" excludes "node1". Because
			// equalsIgnoreCase returns false for null, a null FQDN or display name never matches.
			if (server.equalsIgnoreCase(fqdn) || server.equalsIgnoreCase(displayName))
				return true;
		}
		return false;
	}

	@Override
	public boolean timerTick() {
		boolean loggedIn = _saService.isLoggedIn();
		
		// With a maximum of 3 and failing logins, ticks with the counter at 0, 1 and 2 each count
		// up and call login. On the tick with the counter at 3, the else branch logs and no
		// further login starts. Being logged in also ends the retries.
		if (!loggedIn && _reconnectAttemptsCounter != _maxReconnectAttempts) {
			_reconnectAttemptsCounter++;
			if (s_logger.isLoggable(Level.FINEST)) {
				StringBuffer buffer = new StringBuffer("Trying to re-login to ST server every ");
				buffer.append(_reconnectTimeout);
				buffer.append(" milliseconds, attempt #");
				buffer.append(_reconnectAttemptsCounter);
				buffer.append("/");
				buffer.append(_maxReconnectAttempts);
				s_logger.logp(Level.FINEST, s_className, "timerTick", buffer.toString());				
			}
			login();
			return false;
		} else {
			s_logger.logp(Level.INFO, s_className, "timerTick", "info.timer.done", 
					new Object[]{loggedIn, _reconnectAttemptsCounter, _maxReconnectAttempts});

			return false;
		}
	}

	public long getServerReconnectTimeout() {
		return _reconnectTimeout;
	}

	public int getMaxServerReconnectAttempts() {
		return _maxReconnectAttempts;
	}

	private List<String> getExcludedServers() {
		return _excludedServers;
	}

	/**
	 * Size of the exclusion list read by the most recent readConfiguration, or 0 before any call.
	 */
	public int getExcludeListSize() {
		return _excludedServers.size();
	}

}
