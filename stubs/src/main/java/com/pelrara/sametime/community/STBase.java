// Stand-in for the community server toolkit: the base component of a session. It logs in to a server of the
// in-process community (as a server application, or passively as a user), and opens and receives channels.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.connection.Connection;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class STBase extends STComp implements ServerAppService, CommunityService, ChannelService, LightLoginService {
    public static final String COMP_NAME = "com.pelrara.sametime.community.STBase";

    private final List<LoginListener> _loginListeners = new CopyOnWriteArrayList<LoginListener>();
    private final List<ServiceListener> _serviceListeners = new CopyOnWriteArrayList<ServiceListener>();
    private final List<ChannelServiceListener> _channelListeners = new CopyOnWriteArrayList<ChannelServiceListener>();
    private final Set<Integer> _sensed = new HashSet<Integer>();
    private final List<Channel> _channels = new CopyOnWriteArrayList<Channel>();
    private Connection[] _connections;
    private short _loginType;
    private short _loginProperty;
    private volatile Login _login;
    private volatile String _host;

    public STBase(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
        session.registerComponent(COMP_NAME, this);
    }

    public void addLoginListener(LoginListener listener) {
        _loginListeners.add(listener);
    }

    public void removeLoginListener(LoginListener listener) {
        _loginListeners.remove(listener);
    }

    public void setConnectivity(Connection[] connections) {
        _connections = connections;
    }

    public void loginAsServerApp(String host, short loginType, String appName, int[] serviceTypes) {
        _host = host;
        InProcessCommunity.get().loginServerApp(this, host, loginType, appName, serviceTypes);
    }

    public void setLoginType(short type) {
        _loginType = type;
    }

    public void setLoginProperty(short property) {
        _loginProperty = property;
    }

    public void loginWithoutCredentials(String userId, ServerAppService via, InetAddress address) {
        _host = via instanceof STBase ? ((STBase) via)._host : null;
        InProcessCommunity.get().loginUser(this, userId, (STBase) via, _loginType, address);
    }

    public void logout() {
        InProcessCommunity.get().logout(this, 0);
    }

    public boolean isLoggedIn() {
        return _login != null;
    }

    public Login getLogin() {
        return _login;
    }

    public ConnectionInfo getConnectionInfo() {
        return new ConnectionInfo(_host);
    }

    public void serviceUp(int[] serviceTypes) {
        InProcessCommunity.get().serviceUp(this, serviceTypes);
    }

    public void addServiceListener(ServiceListener listener) {
        _serviceListeners.add(listener);
    }

    public void removeServiceListener(ServiceListener listener) {
        _serviceListeners.remove(listener);
    }

    public void senseService(int serviceType) {
        synchronized (_sensed) {
            _sensed.add(serviceType);
        }
        InProcessCommunity.get().senseService(this, serviceType);
    }

    public Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
            byte[] createData, STId to) {
        return createChannel(serviceType, protocolType, protocolVersion, encLevel, createData, to, null);
    }

    public Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
            byte[] createData, STId to, STUserInstance creator) {
        Login login = _login;
        STUserInstance me = creator != null ? creator : login == null ? null : login.getMyUserInstance();
        Channel channel = new Channel(this, getSession()::invokeLater, serviceType, protocolType, protocolVersion,
                encLevel, createData, to, me);
        _channels.add(channel);
        return channel;
    }

    public void addChannelServiceListener(ChannelServiceListener listener) {
        _channelListeners.add(listener);
    }

    public void removeChannelServiceListener(ChannelServiceListener listener) {
        _channelListeners.remove(listener);
    }

    // ---- called by the in-process community ----

    String getHost() {
        return _host;
    }

    short getLoginType() {
        return _loginType;
    }

    void loggedIn(final Login login) {
        _login = login;
        getSession().invokeLater(() -> {
            LoginEvent e = new LoginEvent(this, LoginEvent.LOGGED_IN, login, 0, _host);
            for (LoginListener l : _loginListeners) {
                l.loggedIn(e);
            }
        });
    }

    void loggedOut(final int reason) {
        _login = null;
        for (Channel c : _channels) {
            c.lost();
        }
        _channels.clear();
        synchronized (_sensed) {
            _sensed.clear();
        }
        getSession().invokeLater(() -> {
            LoginEvent e = new LoginEvent(this, LoginEvent.LOGGED_OUT, null, reason, _host);
            for (LoginListener l : _loginListeners) {
                l.loggedOut(e);
            }
        });
    }

    /** Tells the service listeners once that a sensed service type is there. */
    void serviceAvailable(final int serviceType) {
        synchronized (_sensed) {
            if (!_sensed.remove(serviceType)) {
                return;
            }
        }
        getSession().invokeLater(() -> {
            ServiceEvent e = new ServiceEvent(this, serviceType);
            for (ServiceListener l : _serviceListeners) {
                l.serviceAvailable(e);
            }
        });
    }

    boolean isSensing(int serviceType) {
        synchronized (_sensed) {
            return _sensed.contains(serviceType);
        }
    }

    /** A channel that another party opens to this login. */
    Channel receive(Channel from) {
        Login login = _login;
        final Channel mine = from.received(this, getSession()::invokeLater, login == null ? null : login.getMyUserInstance());
        _channels.add(mine);
        getSession().invokeLater(() -> {
            ChannelEvent e = mine.receivedEvent();
            for (ChannelServiceListener l : _channelListeners) {
                l.channelReceived(e);
            }
        });
        return mine;
    }
}
