package com.pelrara.sametime.telephonymanager.config;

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
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

//	 **********************************************************************
//
//  Description :
//
//                Class STConfigurationReader -- reads the Sametime environment's configuration
//				data that is required for the proxy server. the configuration includes the 
//				connected names of the connected community servers and user populations 
//				that are defined in the Sametime directory.
//
class STConfigurationReader implements LoginListener, ConfigServiceListener, TimerListener
{
	private static String s_className = STConfigurationReader.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	private final ConfigurationManager	 	_configManager;
	private STSession					_stSession;
	private ConfigService 				_configService;
	private ServerAppService			_saService;
	private String						_clusterName;
	private int							_port;
	private STConfigReaderListener		_configReaderListener;
	private boolean						_connected = false;
	private long						_reconnectTimeout;
	private int							_maxReconnectAttempts;
	private int							_reconnectAttemptsCounter = 0;
	private Timer						_reconnectTimer;
	private List						_excludedServers = new ArrayList();
	/**
	 * Created eagerly at class load, so the constructor reads ConfigurationManager before any
	 * caller of getInstance can intervene.
	 */
	private static STConfigurationReader s_instance = new STConfigurationReader();

	public static STConfigurationReader getInstance()
	{
		return s_instance;
	}
	private STConfigurationReader() {		
		_configManager = ConfigurationManager.getInstance();
	}    
	public void setConfigReaderListener(STConfigReaderListener listener)
	{
		_configReaderListener = listener;
	}	
	/**
	 * Order matters: community info must be read first because login needs _port and _clusterName,
	 * and the login listener must be added before login so the loggedIn event is not missed.
	 */
	public void readSTConfiguration()
	{
		// retrieve community information from base components
		retrieveCommunityInfo();
		
		// load connector proxy server session + components
		try 
		{
			_stSession = new STSession("ConfigurationReader");
			String [] compNames = {"com.pelrara.sametime.community.STBase", "com.pelrara.sametime.configuration.ConfigComp"}; 
			_stSession.loadComponents(compNames);

			// get servers app service object
			_saService = (ServerAppService) _stSession.getCompApi("com.pelrara.sametime.community.STBase");
		} 
		catch (DuplicateObjectException e) 
		{
            // After this failure _saService stays null, so the addLoginListener call below throws
            // a NullPointerException.
            if (s_logger.isLoggable(Level.SEVERE))
            { 
               s_logger.logp(Level.SEVERE, s_className, "readSTConfiguration", e.getLocalizedMessage());
            }		 
		}

		// register as a login listener
		_saService.addLoginListener(this);
		
		// start the app service session thread
		_stSession.start(); 

		// log into the community servers (current server session can handle same community servers)
		login();
	}
	/**
	 * The reconnect timer is built here, so calling this again replaces the old timer without
	 * stopping it.
	 */
	private void retrieveCommunityInfo()
	{
		// read excluded server list from properties
		_excludedServers = retrieveExcludedStServers();

		// get values from the base configuration /////////////////////////////////////////////////
		_reconnectTimeout = _configManager.getServerReconnectTimeout();
		_maxReconnectAttempts  = _configManager.getMaxServerReconnectAttempts();
		_port = _configManager.getSametimeServerPort();
		// The check is for FINEST but the message is logged at FINE, so it only appears when
		// FINEST is enabled.
		if(s_logger.isLoggable(Level.FINEST))
		{
			s_logger.logp(Level.FINE, s_className, "retrieveCommunityInfo", 
								"Reconnect timeout: " + _reconnectTimeout + 
							", max reconnect attempts: " + _maxReconnectAttempts);
		}
		_reconnectTimer = new Timer(_reconnectTimeout, this);
		_clusterName = _configManager.getValue("connecting.server.dns");
	}
	/**
	 * read the server exclude list from the properties file
	 * return a list of server names that will not be included in the server list
	 * 		   given by the configuration service.
	 */
	private List retrieveExcludedStServers() {
		List excludeList = new ArrayList();
		Properties props = TelephonyPropertiesReader.getInstance().getProperties();
		String serversList = props.getProperty("servers.exclude.list");
		if(serversList!=null) {
			if (s_logger.isLoggable(Level.FINE)) {
	            s_logger.logp(Level.FINE, s_className, "retrieveExcludedStServers",
	                    "Excluded server custom property value: " + serversList);	            
			}			
			// tokenize and add to list
			StringTokenizer stringtokenizer = new StringTokenizer(serversList, ";");
			while(stringtokenizer.hasMoreElements()) {
				excludeList.add(stringtokenizer.nextToken().trim());
			}			
		}
		return excludeList;
	}
	private void login()
	{
		// 8 * 1024 = 8192, which fits in a short, so the cast below keeps the value unchanged.
		int listenerId = 8 * 1024;
		int[] attrIds = {};
		Connection[] conns = { new SocketConnection(_port, 17000) };
		short capacity = (short) listenerId;
		
		// Connectivity must be set before loginAsServerApp, since the login uses these
		// connections.
		_saService.setConnectivity(conns);
		if (s_logger.isLoggable(Level.FINE))
		{
		    s_logger.logp(Level.FINE, s_className, "login", "Login to: " + _clusterName + ", using port: " + _port);
		}
		_saService.loginAsServerApp(_clusterName, capacity, 
											"GW VP Connector Config SA", 
											attrIds);
	}
	public void logout()
	{
		_saService.logout();
	}
	// Implementation of the LoginListener interface ///////////////////
	// Event handler called when the server application has been successfully	
	// logged into the community. This is typically when we will want
	// to read the configuration data
	public void loggedIn(LoginEvent ev)
	{
		// Marks the connection so that later timer ticks do not start another login.
		_connected = true;
		// register as server application service listener (to give indications about every
		// cluster server and population that is defined in the sametime database)
		_configService = (ConfigService) _stSession.getCompApi("com.pelrara.sametime.configuration.ConfigComp");
		_configService.addConfigServiceListener(this);
	}
	// Event Handler called when the server application has been terminated or an	
	// error has occurred while login to the community.
	// This handler can re-try several times in order to connect again to the 		
	// community. in case the number of the reconnect retries was reached,
	// the connector will stop working.
	public void loggedOut(LoginEvent ev) {
		// disregard the community server from the configuration service
		if(_configService != null) _configService.removeConfigServiceListener(this);
		// Cleared on every logout so that a later loggedIn fetches the config service again and
		// re-registers.
		_configService = null;

		// reason 0: the logout was not caused by an error, release the session
		if(ev.getReason() == 0) {
			if(_saService != null) _saService.removeLoginListener(this);
			_saService = null;
			// unload the session from the workspace
			if(_stSession != null) _stSession.unloadSession();
			_stSession = null;
		} else {
			_connected = false; 
			// re-start the timer
			_reconnectTimer.start();
		}
	}
	// **************************************************************************
	// Implementation of the Configuration service listener
    //
	// Called when the configurations service has become available;
	// subscribes to the cluster servers configuration
	public void onServiceAvailable(ConfigServiceEvent ev)
	{
		// This subscription is what triggers onConfigChanged; the backslashes are path separators
		// in the configuration tree.
		_configService.subscribe("\\SametimeCommunity\\Cluster\\Servers");
	}
	// Informational function to learn that configurations service has become 
	// no longer available
	public void onServiceUnavailable(ConfigServiceEvent ev) 
	{
	}
	// Informational function to learn about changes in the configurations data.
	// initially this changes would include the list of new cluster servers and
	// user populations that are defined in the sametime environment
	// the data will not be fetced again (since we should be logged out by then)
	public void onConfigChanged(ConfigChangeEvent ev)
	{
		Vector addedChanges = ev.getAddedChanges();
		
		// Only enforced when assertions are enabled; otherwise a null list fails at size() below.
		assert(addedChanges != null);
		
		if (s_logger.isLoggable(Level.INFO))
		{
		    s_logger.logp(Level.INFO, s_className, "onConfigChanged", "number of servers in the community is "+addedChanges.size());
		}
		
		for(int i =0; i<addedChanges.size(); i++)
		{
			readServerDetails((ConfigAttribute)addedChanges.get(i));
		}
		
		// notify the listener and close the session
		_configReaderListener.readConfigurationCompleted();
		logout();
	}
	private void readServerDetails(ConfigAttribute pConfigAttr)
	{
		String pCommunityName = pConfigAttr.getObjectName();
		
		String groupPath = pConfigAttr.getGroupPath();
		// For a group path like "A\B\host" this yields "host"; with no backslash it yields null
		// and the URL is used instead.
		String communityFQDN = readServerFQDN(groupPath);
		
		String pCommunityUrl = (String)pConfigAttr.getValue();
		
		// check if server in exclude list
		if (isServerExcluded(pCommunityName, communityFQDN, pCommunityUrl)) {
			if (s_logger.isLoggable(Level.INFO))
			{
			    s_logger.logp(Level.INFO, s_className, "readServerDetails", "server " + pCommunityName + " is excluded");
			}
			return;
		}
		
		// prefer server fqdn over the host name
		String connectedServer = communityFQDN != null ? communityFQDN : pCommunityUrl;  
		
		if (s_logger.isLoggable(Level.INFO))
		{
		    s_logger.logp(Level.INFO, s_className, "readServerDetails", "name: " + pCommunityName + ", URL: " + connectedServer );
		}
		
		// notify listener about new server in the community (name + community prime fqdn \ IP address
		_configReaderListener.gotNewServer(pCommunityName, connectedServer);
	}
	private String readServerFQDN(String groupPath) {
		
	      String fqdn = null;
	      // A backslash at the very end gives an empty string, not null, which is then preferred
	      // over the URL.
	      int delimiterPos = groupPath.lastIndexOf("\\");
	      if (delimiterPos != -1)
	          fqdn = groupPath.substring(delimiterPos+1);
	      
	      return fqdn;
	}
	/**
	 * serverAlias is not compared; only the FQDN and the server name are matched, ignoring case,
	 * and a null FQDN never matches.
	 */
	private boolean isServerExcluded(String serverAlias, String fqdn, String serverName) {
		boolean excluded = false;
		for ( int i = 0  ; i < _excludedServers.size()  ; i++ ) {
        	String val = (String) _excludedServers.get(i);
        	if (val.equalsIgnoreCase(fqdn) || val.equalsIgnoreCase(serverName)) {
        		excluded = true;
        		break;
        	}
        }
		return excluded;
	}
	/**
	 * Implementation of TimerListener interface.
	 * 
	 * Called when the reconnect timer "ticks".<br>
	 * While disconnected and the max reconnect attempts parameter has not
	 * been reached, another login attempt is made.
	 * @return always false.
	 */
	public boolean timerTick() {
		if (_connected == false)
		{
			// Uses != rather than <, so a maximum of 0 or less never stops retries until the
			// counter reaches it; the counter is never reset after a successful login.
			if(_reconnectAttemptsCounter != _maxReconnectAttempts) {
				_reconnectAttemptsCounter++;
				login();
			}
		}
		// Returning false is the value this listener always gives the Timer.
		return false;
	}
}
