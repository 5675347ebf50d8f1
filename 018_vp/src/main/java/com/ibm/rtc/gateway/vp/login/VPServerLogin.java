package com.ibm.rtc.gateway.vp.login;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.vp.util.FindExternalProviders;
import com.ibm.rtc.gateway.vp.util.config.VPConfigurationReader;
import com.ibm.rtc.gateway.vp.util.parsers.NOOCommunitiesParser;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;
import com.pelrara.sametime.generalawareness.AttributeEvent;
import com.pelrara.sametime.generalawareness.GeneralAwarenessListener;
import com.pelrara.sametime.generalawareness.GeneralAwarenessService;
import com.pelrara.sametime.generalawareness.GeneralAwarenessServiceEvent;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class representing login of RTC Gateway to specific Sametime server, and providing
 * data about this server to the rest of the VP components
 *
 */
public class VPServerLogin implements LoginListener, TimerListener, GeneralAwarenessListener {
    /**
     * Every timer tick and every login callback runs on this object, so one instance covers a
     * single Sametime server for its whole life.
     */
    private static String s_className = VPServerLogin.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className, 
                                                            LoggerMultiLangUtil.getRsrcBundleName(VPServerLogin.class));
    /**
     * Gateway presence attribute, pushed as a boolean true once general awareness is available.
     */
    private static final int GW_ATTRIBUTE_ID = 9015;
    /**
     * Attribute carrying the XML produced by NOOCommunitiesParser from the configured communities.
     */
    private static final int NOO_ATTRIBUTE_ID = 9031;
    private String _serverName;
    private String _serverURL;
    private String _serverID; // server ID will be taken after logged in to server from ST lib
    private STSession _stSession; // each ST server has its own ST session so that in case when RTC Gateway is connected 
                                  // to multiple servers, VP components will be able to access these specific user data/invoke services 
                                  // only of the corresponding server login
    private ServerAppService _saService;
    private GeneralAwarenessService _gaService;
    private boolean _connected = false;
    private long _reconnectTimeout;
    private int _maxReconnectAttempts;
    /**
     * Counts re-login attempts during the current outage; it is reset on each successful
     * login, so every later outage gets the full number of attempts.
     */
    private int _reconnectAttemptsCounter = 0;
    private Timer _reconnectTimer;
    
    /**
     * Creates new instance
     * @param serverName Name of ST server
     * @param serverURL IP/host name of ST server
     */
    public VPServerLogin(String serverName, String serverURL) {
        _serverName = serverName;
        _serverURL = serverURL;
        _reconnectTimeout = VPConfigurationReader.getInstance().getServerReconnectTimeout();
        _maxReconnectAttempts = VPConfigurationReader.getInstance().getMaxServerReconnectAttempts();
        // The timer is created once here and restarted on each abnormal logout in loggedOut.
        _reconnectTimer = new Timer(_reconnectTimeout, this);
    }
    
    /**
     * Initializes all ST component for this ST server and login to server
     */
    void connect() {
        if (s_logger.isLoggable(Level.FINE)) s_logger.logp(Level.FINE, s_className, "connect", "Connecting to ST server: " + _serverName + 
                                                           ", URL: " + _serverURL);
        initSTComponents();
        loginToServer();
    }

    /**
     * Creates the ST session for this server login and loads the necessary components into it
     */
    private void initSTComponents() {
        if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "initSTComponents");
        try {
            // If the session name is already taken, the error is only logged and _stSession keeps
            // its old value; when it is still null, the loadComponents call below throws.
            _stSession = new STSession("GW VPServerLogin" + toString());
        } catch (DuplicateObjectException e) {
            s_logger.logp(Level.SEVERE, s_className, "initSTComponents", e.getLocalizedMessage());
        }
        // STBase appears twice in this list. It supplies both the ServerAppService used for login
        // and the ChannelService used by ErrorMessageSender.
        String[] strComponentsNames = {"com.pelrara.sametime.community.STBase", "com.ibm.rtc.gateway.vp.tk.awareness.AwarenessComp", 
                                       "com.pelrara.sametime.lookup.LookupComp", "com.pelrara.sametime.community.STBase", 
                                       "com.pelrara.sametime.generalawareness.GeneralAwarenessComp", 
                                       "com.ibm.rtc.gateway.vp.tk.im.IMComp", 
                                       "com.pelrara.sametime.communityevents.CommunityEventsComp", 
                                       "com.pelrara.sametime.onlinedirectory.OnlineDirectoryComp"};
        // Listeners are registered before start() so that no login or awareness event is lost.
        _stSession.loadComponents(strComponentsNames);
        _saService = (ServerAppService)_stSession.getCompApi("com.pelrara.sametime.community.STBase");
        _saService.addLoginListener(this);
        _gaService = (GeneralAwarenessService)_stSession.getCompApi("com.pelrara.sametime.generalawareness.GeneralAwarenessComp");
        _gaService.addGeneralAwarenessListener(this);
        _stSession.start();
        if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "initSTComponents", "ST session: " + _stSession);
    }
    
    /**
     * Sends login request to this server using a new connection on the port of the SA community connection
     */
    private void loginToServer() {
        if (s_logger.isLoggable(Level.FINER)) s_logger.entering(s_className, "loginToServer", "name: " + 
                                                                _serverName + ", URL: " + _serverURL);
        if (_saService != null) {
            // The login uses a fixed client ID and login flags. The port is reused from the SA
            // community connection, so this server must listen on that same port; 17000 ms is
            // passed as the connection timeout value.
            short clientID = (short)8192;
            int loginFlags[] = { -2147483588 };
            // Port is taken from the SA community connection
            int port = VPServerLoginManager.getInstance().getCommunity().getConnection().getPort();
            if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "loginToServer", "port: " + port);
            Connection[] serverConnections = { new SocketConnection(port, 17000L) };
            _saService.setConnectivity(serverConnections);
            _saService.loginAsServerApp(_serverURL, clientID, "RTC Gateway SA", loginFlags);
        }
        if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "loginToServer");
    }
    
    /**
     * LoginListener listener method, invoked when this gateway server logged in successfully to corresponding Sametime server
     * @param loginEvent ST login event, containing Login object
     */
    public void loggedIn(LoginEvent loginEvent) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "loggedIn", "Logged in to: " + _serverName + ", event: " + loginEvent);
        }
        // The server ID is known only after login, so getServerID returns null until the first
        // loggedIn.
        _serverID = loginEvent.getLogin().getServer().getId().getId();
        // If the session is missing at login, the components are initialised before the manager is
        // told about this login.
        if (_stSession == null) {
            initSTComponents();
        }
        _connected = true;
        _reconnectAttemptsCounter = 0;
        // The object is created only for its side effects; no reference to it is kept.
        new FindExternalProviders(_serverURL);
        
        VPServerLoginManager.getInstance().serverLoggedIn(this);
        if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "loggedIn");
    }
    
    /**
     * LoginListener listener method, invoked when this gateway logged out from this server
     * @param logoutEvent Event containing reason for logging out
     */
    public void loggedOut(LoginEvent logoutEvent) {
        int reason = logoutEvent.getReason();
        if (s_logger.isLoggable(Level.FINER)) {
            StringBuffer buffer = new StringBuffer("Logged out from: ");
            buffer.append(_serverName);
            buffer.append(" due to ST reason: ").append(reason);
            buffer.append(", desc: ");
            buffer.append(STError.getMessageString(reason));
            buffer.append(", event: ").append(logoutEvent);
            s_logger.entering(s_className, "loggedOut", buffer.toString());
        }
        // The manager is informed only on a change from connected to disconnected, so repeated
        // logouts do not notify it twice.
        if (_connected) {
            _connected = false;
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "loggedOut", "Informing server manager.");
            }
            VPServerLoginManager.getInstance().serverLoggedOut(this, reason);
        }
        // Reason 0 counts as a requested logout and starts no reconnect; any other reason starts
        // the re-login timer.
        if (reason != 0) {
            if (s_logger.isLoggable(Level.WARNING)) {
                s_logger.logp(Level.WARNING, s_className, "loggedOut", "warn.server.loggedout", 
                              new String[] { _serverName, String.valueOf(_reconnectTimeout) });
            }
            _reconnectTimer.start();
        } else {
            if (s_logger.isLoggable(Level.FINE)) {
                s_logger.logp(Level.FINE, s_className, "loggedOut", "Timer for re-login was not triggered, logout reason: " + reason);
            }
        }
        if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "loggedOut");
    }

    /**
     * General awareness listener method, invoked when the general awareness service is available; pushes the GW attributes
     */
    public void serviceAvailable(GeneralAwarenessServiceEvent evt) { 
        if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "serviceAvailable", 
                                                             "General Awareness service is available, pushing GW attributes");
        // Both attributes are pushed with a null first argument, and they are pushed again every
        // time the service becomes available.
        STAttribute stAttr = new STAttribute(GW_ATTRIBUTE_ID, true);
        if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "serviceAvailable", 
                                                             "Pushing attribute # " + GW_ATTRIBUTE_ID);
        _gaService.changeAttr(null, stAttr);
        List communities = ConfigurationManager.getInstance().getCommunities();
        NOOCommunitiesParser parser = new NOOCommunitiesParser(communities);
        String xml = parser.parse();
        stAttr = new STAttribute(NOO_ATTRIBUTE_ID, xml);
        if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "serviceAvailable", "Pushing attribute # " + 
                                                             NOO_ATTRIBUTE_ID + ", communities xml:\n" + xml);
        _gaService.changeAttr(null, stAttr);
        if (s_logger.isLoggable(Level.FINER)) s_logger.exiting(s_className, "serviceAvailable");
    }
    
    /**
     * General awareness listener method, invoked when the general awareness service becomes unavailable
     */
    public void serviceUnavailable(GeneralAwarenessServiceEvent evt) { 
        if (s_logger.isLoggable(Level.FINE)) s_logger.logp(Level.FINE, s_className, "serviceUnavailable", 
                                                           "The General Awareness service is unavailable");
    }

    /**
     * GeneralAwarenessListener method, invoked when an attribute was successfully changed
     */
    public void attrChanged(AttributeEvent evt) {
        if (s_logger.isLoggable(Level.FINE)) s_logger.logp(Level.FINE, s_className, "attrChanged", 
                                                           "GW attribute " + evt.getAttr().getKey() + " was successfully sent");
    }

    /**
     * GeneralAwarenessListener method, invoked when removing an attribute was successful
     */
    public void attrRemoved(AttributeEvent evt) { }
    
    /**
     * GeneralAwarenessListener method, invoked when changing an attribute has failed
     */
    public void changeAttrFailed(AttributeEvent evt) {
        if (s_logger.isLoggable(Level.WARNING)) s_logger.logp(Level.WARNING, s_className, "changeAttrFailed", "warn.fail.push.attr", 
                                                              new Object[] { evt.getAttr(), evt.getReason(), STError.getMessageString(evt.getReason()) });
    }
    
    /**
     * GeneralAwarenessListener method, invoked when removing an attribute has failed
     */
    public void removeAttrFailed(AttributeEvent evt) { }
    
    /**
     * Returns ST server name
     * @return ST server name
     */
    public String getServerName() {
        return _serverName;
    }

    /**
     * Returns IP/hostname of Sametime server
     * @return Sametime server URL
     */
    public String getServerURL() {
        return _serverURL;
    }
    
    /**
     * Returns this ST server ID
     * @return ST server ID
     */
    public String getServerID() {
        return _serverID;
    }
    
    /**
     * Returns ST session corresponding to this server.
     * 
     * ST session containing ST components (AW, LU, IM etc.) of this server will be used by VP classes
     * in order to access these components only of server they should provide data for/receive data from
     * @return ST session of this server login
     */
    public STSession getSTSession() {
        return _stSession;
    }
    
    /**
     * Returns true if higherlevel components can access this server
     * @return True if logged in to this server, false otherwise
     */
    public boolean isConnected() {
        return _connected;
    }
    
    /**
     * Timer listener's method, is invoked each time timer's timeout occurs
     */
    public boolean timerTick() {
        // The stop check uses != rather than <, so a maximum of 0 or less never equals the counter
        // once it starts rising, and re-login attempts are then unbounded.
        if (!_connected && _reconnectAttemptsCounter != _maxReconnectAttempts) {
            _reconnectAttemptsCounter++;
            if (s_logger.isLoggable(Level.FINEST)) {
                StringBuffer buffer = new StringBuffer("Trying to re-login to ST server every ");
                buffer.append(_reconnectTimeout).append(" milliseconds, attempt #");
                buffer.append(_reconnectAttemptsCounter).append("/").append(_maxReconnectAttempts);
                s_logger.logp(Level.FINEST, s_className, "timerTick", buffer.toString());
            }
            loginToServer();
            // Returning false on both paths leaves the decision to tick again with the Timer; the
            // next logout restarts it either way.
            return false;
        } else {
            s_logger.logp(Level.INFO, s_className, "timerTick", "info.timer.done", 
                          new Object[] { _connected, _reconnectAttemptsCounter, _maxReconnectAttempts });
            return false;
        }
    }
    
    /**
     * Override toString() method of Object class to provide useful print out of ST server login info
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(500);
        buffer.append("Server name: ").append(_serverName).append(", Server URL: ").append(_serverURL);
        buffer.append(", serverID: ").append(_serverID).append(", Sametime session: ").append(_stSession);
        return buffer.toString();
    }
}
