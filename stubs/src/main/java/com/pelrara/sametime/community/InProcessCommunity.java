// Stand-in for the community server itself: an in-process community of cluster servers and users. Sessions of the
// toolkit stand-in log in to its servers (server applications, or users passively), watch users' statuses, set
// users' attributes, look users up, read the cluster configuration and open channels to its services (the community
// events service, service type 1) or to other logins. Its servers and users come from a file (system property
// community.users, or load(File)), which is read again when it changes, or from the caller (addServer, addUser,
// setStatus, setServerUp). All changes run on one community thread; listener callbacks run on each session's thread.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STServer;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class InProcessCommunity {
    /** System property naming the file of servers and users. */
    public static final String USERS_PROPERTY = "community.users";
    /** Service types the servers offer: community events, awareness (watch lists), user details. */
    public static final int EVENTS_SERVICE = 1, AWARENESS_SERVICE = 17, USER_DETAILS_SERVICE = 58;
    /** Service type of the buddy list gateway, and of the gateway: server applications announce them. */
    public static final int BUDDY_LIST_GATEWAY_SERVICE = 59, GATEWAY_SERVICE = 0x8000003C;
    /** Service type of instant messages. */
    public static final int IM_SERVICE = 4096;
    /** Reason given when a user in do-not-disturb refuses an instant message. */
    public static final int ST_DND = -2147475455;

    private static final Logger s_logger = Logger.getLogger(InProcessCommunity.class.getName());
    private static final short EVENT_MSG = 102, STATUS_SNAPSHOT = 500, STATUS_UPDATE = 501;
    private static final int USER_LOGIN = 17, USER_LOGOUT = 18, USER_STATUS = 19, USER_UP = 23, USER_DOWN = 24,
            SERVICE_UP = 81, SERVICE_DOWN = 82, SA_LOGIN = 83, SA_LOGOUT = 84;
    private static InProcessCommunity s_instance;

    /** Told of every change of a user attribute (value null when removed), on the community thread. */
    public interface AttributeListener {
        void attributeChanged(STId user, int key, String value);
    }

    /** Told of every change of a user status, on the watching login's session thread. */
    public interface StatusWatcher {
        void statusChanged(STId user, STUserStatus status);
    }

    private final ExecutorService _exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "in-process community");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Server> _servers = new LinkedHashMap<String, Server>();
    private final Map<String, User> _users = new LinkedHashMap<String, User>();
    private final List<AttributeListener> _attributeListeners = new CopyOnWriteArrayList<AttributeListener>();
    private final List<Map.Entry<STBase, StatusWatcher>> _watchList = new CopyOnWriteArrayList<Map.Entry<STBase, StatusWatcher>>();
    private final Map<Channel, Set<STId>> _awarenessWatches = new LinkedHashMap<Channel, Set<STId>>();
    private final Map<STBase, Map<Integer, String>> _appAttributes = new HashMap<STBase, Map<Integer, String>>();
    private final Map<String, String> _sent = new HashMap<String, String>();
    private String _name = "";
    private int _loginCount;
    private File _file;
    private long _fileStamp;

    private final class Server {
        final String host;
        final STId id;
        final STServer info;
        final STUserInstance instance;
        boolean up = true;
        final Map<STBase, STUserInstance> logins = new LinkedHashMap<STBase, STUserInstance>();
        final Map<STBase, int[]> services = new LinkedHashMap<STBase, int[]>();
        final Set<STBase> apps = new HashSet<STBase>();
        final Map<Channel, Set<Integer>> subscriptions = new LinkedHashMap<Channel, Set<Integer>>();

        Server(String host) {
            this.host = host;
            id = new STId(host, _name);
            info = new STServer(id, host);
            instance = new STUserInstance(new STLoginId(host, _name), (short) 0, id, host, "community server",
                    InetAddress.getLoopbackAddress(), id);
        }
    }

    private static final class User {
        STId id;
        String name;
        String email;
        Server home;
        STUserStatus status;
        final Map<Integer, String> attributes = new HashMap<Integer, String>();
        final Map<Integer, STBase> owners = new HashMap<Integer, STBase>();
        /** External contacts this user watches (through the buddy list gateway): community name, address. */
        final List<STId> contacts = new ArrayList<STId>();
        Channel contactsChannel;
        final List<String> inbox = new ArrayList<String>();
        final Map<String, Channel> chats = new HashMap<String, Channel>();
        final Map<String, List<String>> unsent = new HashMap<String, List<String>>();
        final Map<String, STUserStatus> contactStatus = new HashMap<String, STUserStatus>();
    }

    public static synchronized InProcessCommunity get() {
        if (s_instance == null) {
            s_instance = new InProcessCommunity();
            String file = System.getProperty(USERS_PROPERTY);
            if (file != null) {
                try {
                    s_instance.load(new File(file));
                } catch (IOException e) {
                    s_logger.log(Level.SEVERE, "cannot read the community file " + file, e);
                }
            }
        }
        return s_instance;
    }

    /** Drops the community (its logins stay with the sessions that made them); the next get() builds a new one. */
    public static synchronized void reset() {
        if (s_instance != null) {
            s_instance._exec.shutdownNow();
        }
        s_instance = null;
    }

    // ---------------------------------------------------------------- content: from the file or the caller

    /**
     * Reads a community file and watches it for changes. Keys: {@code community.name}; {@code servers} (host names of
     * the cluster, comma-separated); {@code user.<id>=<name>|<e-mail>|<status type>|<status text>[|<home server>]}
     * with status types 0 offline, 8 in a meeting, 32 active, 64 away (automatic), 96 away, 128 do not disturb; {@code watch.<id>=<community>:
     * <address>,...} the external users (of other communities of the gateway) that the user watches; {@code send.<id>=
     * <community>:<address>|<text>} an instant message the user sends to an external user (again when it changes).
     */
    public void load(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        synchronized (this) {
            boolean first = _file == null;
            _file = file;
            _fileStamp = file.lastModified();
            if (first) {
                startWatching();
            }
        }
        apply(props);
    }

    private void apply(Properties props) {
        synchronized (this) {
            if (_servers.isEmpty()) {
                _name = props.getProperty("community.name", "").trim();
            }
        }
        for (String host : props.getProperty("servers", "").split(",")) {
            if (host.trim().length() > 0) {
                addServer(host.trim());
            }
        }
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith("user.")) {
                continue;
            }
            String[] f = (props.getProperty(key) + "||||").split("\\|", -1);
            String id = key.substring(5);
            short type = f[2].trim().length() == 0 ? 0 : Short.parseShort(f[2].trim());
            if (!hasUser(id)) {
                addUser(id, f[0].trim(), f[1].trim(), type, f[3].trim(), f[4].trim());
            } else {
                setStatus(id, type, f[3].trim());
            }
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            if (key.startsWith("send.") && !value.equals(_sent.put(key, value))) {
                int colon = value.indexOf(':'), bar = value.indexOf('|');
                if (colon > 0 && bar > colon) {
                    sendMessage(key.substring(5), value.substring(0, colon).trim(), value.substring(colon + 1, bar).trim(),
                            value.substring(bar + 1));
                }
            }
            if (key.startsWith("watch.")) {
                for (String contact : props.getProperty(key).split(",")) {
                    int colon = contact.indexOf(':');
                    if (colon > 0) {
                        addContact(key.substring(6), contact.substring(0, colon).trim(), contact.substring(colon + 1).trim());
                    }
                }
            }
        }
    }

    private void startWatching() {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    File f;
                    synchronized (this) {
                        f = _file;
                        if (f.lastModified() == _fileStamp) {
                            continue;
                        }
                    }
                    load(f);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    s_logger.log(Level.WARNING, "cannot read the community file again", e);
                }
            }
        }, "community file watch");
        t.setDaemon(true);
        t.start();
    }

    public synchronized String getName() {
        return _name;
    }

    public synchronized void addServer(String host) {
        if (!_servers.containsKey(host.toLowerCase())) {
            _servers.put(host.toLowerCase(), new Server(host));
        }
    }

    public synchronized boolean hasUser(String id) {
        return _users.containsKey(id);
    }

    /** Adds a user whose home is the given server (the first server when empty). */
    public void addUser(String id, String name, String email, short statusType, String statusText, String home) {
        synchronized (this) {
            User u = new User();
            u.id = new STId(id, _name);
            u.name = name;
            u.email = email;
            u.home = home == null || home.length() == 0 ? firstServer() : _servers.get(home.toLowerCase());
            u.status = new STUserStatus((short) 0, 0, "");
            _users.put(id, u);
        }
        setStatus(id, statusType, statusText);
    }

    private Server firstServer() {
        return _servers.isEmpty() ? null : _servers.values().iterator().next();
    }

    /** Changes a user's status; watchers and community event subscribers are told. */
    public void setStatus(final String id, final short type, final String text) {
        _exec.execute(() -> {
            User u;
            STUserStatus old;
            STUserStatus status = new STUserStatus(type, (int) (System.currentTimeMillis() / 1000), text);
            synchronized (this) {
                u = _users.get(id);
                if (u == null || (u.status.getStatusType() == type && u.status.getStatusDescription().equals(status.getStatusDescription()))) {
                    return;
                }
                old = u.status;
                u.status = status;
            }
            s_logger.info("status of " + id + " is " + type + " " + text);
            boolean wasOnline = old.getStatusType() != 0, online = type != 0;
            try {
                if (!wasOnline && online) {
                    publish(u.home, USER_LOGIN, userInstanceData(u));
                    publish(u.home, USER_UP, userIdData(u));
                }
                NdrOutputStream out = new NdrOutputStream();
                status.dump(out);
                u.id.dump(out);
                publish(u.home, USER_STATUS, out.toByteArray());
                if (wasOnline && !online) {
                    publish(u.home, USER_LOGOUT, userInstanceData(u));
                    publish(u.home, USER_DOWN, userIdData(u));
                }
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "cannot write a community event", e);
            }
            List<Channel> watching = new ArrayList<Channel>();
            synchronized (this) {
                for (Map.Entry<Channel, Set<STId>> e : _awarenessWatches.entrySet()) {
                    if (e.getValue().contains(u.id)) {
                        watching.add(e.getKey());
                    }
                }
            }
            for (Channel c : watching) {
                try {
                    NdrOutputStream out = new NdrOutputStream();
                    out.writeMarked(statusBlock(u.id, status));
                    c.sendMsg(STATUS_UPDATE, out.toByteArray(), false);
                } catch (IOException e) {
                    s_logger.log(Level.WARNING, "cannot write a status", e);
                }
            }
            for (Map.Entry<STBase, StatusWatcher> w : _watchList) {
                final StatusWatcher watcher = w.getValue();
                final STId userId = u.id;
                if (w.getKey().isLoggedIn()) {
                    w.getKey().getSession().invokeLater(() -> watcher.statusChanged(userId, status));
                }
            }
        });
    }

    public synchronized STUserStatus getStatus(String id) {
        User u = _users.get(id);
        return u == null ? null : u.status;
    }

    /** The user's attribute value, or null. */
    public synchronized String getAttribute(String userId, int key) {
        User u = _users.get(userId);
        return u == null ? null : u.attributes.get(key);
    }

    public void addAttributeListener(AttributeListener listener) {
        _attributeListeners.add(listener);
    }

    public void removeAttributeListener(AttributeListener listener) {
        _attributeListeners.remove(listener);
    }

    /** Takes a server down (its logins are logged out with an error reason) or brings it up again. */
    public void setServerUp(final String host, final boolean up) {
        _exec.execute(() -> {
            Server s;
            List<STBase> lost;
            synchronized (this) {
                s = _servers.get(host.toLowerCase());
                if (s == null || s.up == up) {
                    return;
                }
                s.up = up;
                lost = new ArrayList<STBase>(s.logins.keySet());
                s.logins.clear();
                s.services.clear();
                s.apps.clear();
                s.subscriptions.clear();
            }
            for (STBase b : lost) {
                b.loggedOut(STError.ST_CONNECT_ERROR);
                dropAttributes(b);
            }
            publish(null, up ? SERVICE_UP : SERVICE_DOWN, serviceData(new int[] {EVENTS_SERVICE}, s.instance));
        });
    }

    // ---------------------------------------------------------------- logins

    void loginServerApp(final STBase base, final String host, final short type, final String appName, final int[] services) {
        _exec.execute(() -> {
            Server s;
            STUserInstance me;
            synchronized (this) {
                s = host == null ? null : _servers.get(host.toLowerCase());
                if (s == null || !s.up) {
                    s = null;
                    me = null;
                } else {
                    String app = appName == null ? "server application" : appName;
                    me = new STUserInstance(new STLoginId(app + "#" + (++_loginCount), _name), type,
                            new STId(app + "@" + s.host, _name), app, "", InetAddress.getLoopbackAddress(), s.id);
                    s.logins.put(base, me);
                    s.apps.add(base);
                }
            }
            if (s == null) {
                base.loggedOut(STError.ST_CONNECT_HOST_UNREACHABLE);
                return;
            }
            base.loggedIn(new Login(s.info, me, new STUserStatus(STUserStatus.ST_USER_STATUS_ACTIVE, 0, "")));
            publish(null, SA_LOGIN, saData(me, s));
            if (services != null && services.length > 0) {
                serviceUp(base, services);
            }
        });
    }

    void loginUser(final STBase base, final String userId, final STBase via, final short type, final InetAddress address) {
        _exec.execute(() -> {
            Server s;
            User u;
            STUserInstance me = null;
            synchronized (this) {
                s = via == null ? null : serverOf(via);
                u = _users.get(userId);
                if (s != null && u != null) {
                    me = new STUserInstance(new STLoginId(userId + "#" + (++_loginCount), _name), type, u.id, u.name,
                            u.email, address, s.id);
                    s.logins.put(base, me);
                }
            }
            if (me == null) {
                base.loggedOut(s == null ? STError.ST_NOT_LOGGED_IN : STError.ST_USER_NOT_FOUND);
                return;
            }
            base.loggedIn(new Login(s.info, me, u.status));
        });
    }

    void logout(final STBase base, final int reason) {
        _exec.execute(() -> {
            Server s;
            STUserInstance me;
            int[] services;
            boolean app;
            synchronized (this) {
                s = serverOf(base);
                if (s == null) {
                    return;
                }
                me = s.logins.remove(base);
                services = s.services.remove(base);
                app = s.apps.remove(base);
                _appAttributes.remove(base);
            }
            base.loggedOut(reason);
            dropAttributes(base);
            if (services != null) {
                publish(null, SERVICE_DOWN, serviceData(services, me));
            }
            if (app) {
                publish(null, SA_LOGOUT, saData(me, s));
            }
        });
    }

    private Server serverOf(STBase base) {
        for (Server s : _servers.values()) {
            if (s.logins.containsKey(base)) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- services

    void serviceUp(final STBase base, final int[] types) {
        _exec.execute(() -> {
            STUserInstance me;
            List<STBase> sensing = new ArrayList<STBase>();
            synchronized (this) {
                Server s = serverOf(base);
                if (s == null) {
                    return;
                }
                me = s.logins.get(base);
                int[] old = s.services.get(base);
                int[] all = old == null ? types : concat(old, types);
                s.services.put(base, all);
                for (Server t : _servers.values()) {
                    sensing.addAll(t.logins.keySet());
                }
            }
            for (STBase b : sensing) {
                for (int type : types) {
                    if (b.isSensing(type)) {
                        b.serviceAvailable(type);
                    }
                }
            }
            publish(null, SERVICE_UP, serviceData(types, me));
            watchContacts();
        });
    }

    void senseService(final STBase base, final int type) {
        _exec.execute(() -> {
            boolean there;
            synchronized (this) {
                there = serverOf(base) != null && (type == EVENTS_SERVICE || type == AWARENESS_SERVICE
                        || type == USER_DETAILS_SERVICE || provider(type) != null);
            }
            if (there) {
                base.serviceAvailable(type);
            }
        });
    }

    private STBase provider(int type) {
        for (Server s : _servers.values()) {
            if (!s.up) {
                continue;
            }
            for (Map.Entry<STBase, int[]> e : s.services.entrySet()) {
                for (int t : e.getValue()) {
                    if (t == type) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- channels

    /** Finds the party a channel is opened to: a server's service, or a server application offering the service. */
    void route(final Channel channel) {
        _exec.execute(() -> {
            Server target = null;
            STBase provider = null;
            int reason = 0;
            User user = null;
            synchronized (this) {
                Server s = serverOf(channel.getOwner());
                STId to = channel.getTo();
                if (s == null) {
                    reason = STError.ST_NOT_LOGGED_IN;
                } else if (to == null || serverById(to) != null) {
                    Server t = to == null ? s : serverById(to);
                    int type = channel.getServiceType();
                    if (t.up && (type == EVENTS_SERVICE || type == AWARENESS_SERVICE || type == USER_DETAILS_SERVICE)) {
                        target = t;
                    } else {
                        provider = provider(type);
                    }
                    reason = STError.ST_SERVICE_NOT_AVAILABLE;
                } else if (_users.containsKey(to.getId()) && channel.getServiceType() == IM_SERVICE) {
                    user = _users.get(to.getId());
                } else {
                    provider = provider(GATEWAY_SERVICE);
                    reason = STError.ST_USER_NOT_FOUND;
                }
            }
            if (target != null && channel.getServiceType() == EVENTS_SERVICE) {
                openEventsChannel(target, channel);
            } else if (target != null) {
                openServiceChannel(target, channel);
            } else if (user != null) {
                receiveIm(user, channel);
            } else if (provider != null) {
                provider.receive(channel);
            } else {
                channel.openFailed(reason);
            }
        });
    }

    private Server serverById(STId id) {
        for (Server s : _servers.values()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The community events service: message 100 subscribes to event ids, 101 unsubscribes. */
    private void openEventsChannel(final Server server, Channel from) {
        final Channel mine = from.received(null, _exec, server.instance);
        mine.addChannelListener(new ChannelListener() {
            public void channelOpened(ChannelEvent e) {
            }

            public void channelOpenFailed(ChannelEvent e) {
            }

            public void channelClosed(ChannelEvent e) {
                synchronized (InProcessCommunity.this) {
                    server.subscriptions.remove(mine);
                }
            }

            public void channelMsgReceived(ChannelEvent e) {
                subscribe(server, mine, e.getMessageType(), e.getData());
            }
        });
        synchronized (this) {
            server.subscriptions.put(mine, new HashSet<Integer>());
        }
        mine.accept(EncLevel.ENC_LEVEL_NONE, null);
    }

    private void subscribe(Server server, Channel channel, short type, byte[] data) {
        List<Integer> added = new ArrayList<Integer>();
        try {
            NdrInputStream in = new NdrInputStream(data);
            synchronized (this) {
                Set<Integer> subs = server.subscriptions.get(channel);
                if (subs == null) {
                    return;
                }
                for (int n = in.readInt(); n > 0; n--) {
                    int id = in.readInt();
                    if (type == 100 && subs.add(id)) {
                        added.add(id);
                    } else if (type == 101) {
                        subs.remove(id);
                    }
                }
            }
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "bad subscription message", e);
            return;
        }
        if (added.contains(SERVICE_UP)) {
            List<byte[]> ups = new ArrayList<byte[]>();
            synchronized (this) {
                for (Server s : _servers.values()) {
                    if (s.up) {
                        ups.add(serviceData(new int[] {EVENTS_SERVICE}, s.instance));
                        for (Map.Entry<STBase, int[]> e : s.services.entrySet()) {
                            ups.add(serviceData(e.getValue(), s.logins.get(e.getKey())));
                        }
                    }
                }
            }
            for (byte[] up : ups) {
                send(channel, SERVICE_UP, up);
            }
        }
    }

    /** Sends an event to the subscribers of the origin server, or of every server when origin is null. */
    private void publish(Server origin, int eventId, byte[] payload) {
        List<Channel> to = new ArrayList<Channel>();
        synchronized (this) {
            for (Server s : _servers.values()) {
                if (s.up && (origin == null || origin == s)) {
                    for (Map.Entry<Channel, Set<Integer>> e : s.subscriptions.entrySet()) {
                        if (e.getValue().contains(eventId)) {
                            to.add(e.getKey());
                        }
                    }
                }
            }
        }
        for (Channel c : to) {
            send(c, eventId, payload);
        }
    }

    private static void send(Channel c, int eventId, byte[] payload) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(eventId);
            out.writeInt(0);
            out.write(payload);
            c.sendMsg(EVENT_MSG, out.toByteArray(), false);
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "cannot send a community event", e);
        }
    }

    private byte[] userInstanceData(User u) throws IOException {
        NdrOutputStream out = new NdrOutputStream();
        new STUserInstance(new STLoginId(u.id.getId(), _name), (short) 0, u.id, u.name, u.email,
                InetAddress.getLoopbackAddress(), u.home == null ? null : u.home.id).dump(out, true);
        return out.toByteArray();
    }

    private byte[] userIdData(User u) throws IOException {
        NdrOutputStream out = new NdrOutputStream();
        out.writeUTF(u.id.getId());
        out.writeUTF(_name);
        return out.toByteArray();
    }

    private static byte[] serviceData(int[] types, STUserInstance provider) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(types.length);
            for (int t : types) {
                out.writeInt(t);
            }
            provider.dump(out, true);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] saData(STUserInstance sa, Server s) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            sa.dump(out, true);
            out.writeUTF(sa.getName() == null ? "" : sa.getName());
            out.writeInt(0);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- awareness and user details services

    /** A service of the server: awareness (watch lists over a channel) or user details. */
    private void openServiceChannel(final Server server, Channel from) {
        final int type = from.getServiceType();
        final Channel mine = from.received(null, _exec, server.instance);
        if (type == AWARENESS_SERVICE) {
            synchronized (this) {
                _awarenessWatches.put(mine, new HashSet<STId>());
            }
        }
        mine.addChannelListener(new ChannelListener() {
            public void channelOpened(ChannelEvent e) {
            }

            public void channelOpenFailed(ChannelEvent e) {
            }

            public void channelClosed(ChannelEvent e) {
                synchronized (InProcessCommunity.this) {
                    _awarenessWatches.remove(mine);
                }
            }

            public void channelMsgReceived(ChannelEvent e) {
                try {
                    if (type == AWARENESS_SERVICE) {
                        watchRequest(mine, e.getMessageType(), new NdrInputStream(e.getData()));
                    } else {
                        userDetailsRequest(mine, new NdrInputStream(e.getData()));
                    }
                } catch (IOException x) {
                    s_logger.log(Level.WARNING, "bad request on service " + type, x);
                }
            }
        });
        mine.accept(EncLevel.ENC_LEVEL_NONE, null);
    }

    /** 104 adds users (answered with a snapshot of their statuses, 500), 105 removes them. */
    private void watchRequest(Channel channel, short type, NdrInputStream in) throws IOException {
        List<STId> ids = new ArrayList<STId>();
        for (int n = in.readInt(); n > 0; n--) {
            in.readShort();
            ids.add(new STId(in));
        }
        NdrOutputStream out = new NdrOutputStream();
        synchronized (this) {
            Set<STId> watched = _awarenessWatches.get(channel);
            if (watched == null) {
                return;
            }
            if (type == 105) {
                watched.removeAll(ids);
                return;
            }
            watched.addAll(ids);
            out.writeInt(ids.size());
            for (STId id : ids) {
                User u = _users.get(id.getId());
                out.writeMarked(statusBlock(id, u == null ? null : u.status));
            }
        }
        channel.sendMsg(STATUS_SNAPSHOT, out.toByteArray(), false);
    }

    /** One user's status: type 2 (user id), id, a name, online flag, then instance, type, time, text and title. */
    private static byte[] statusBlock(STId id, STUserStatus status) throws IOException {
        NdrOutputStream b = new NdrOutputStream();
        b.writeShort(2);
        id.dump(b);
        b.writeUTF("");
        boolean online = status != null && status.getStatusType() != 0;
        b.writeByte(online ? 1 : 0);
        if (online) {
            b.writeUTF(id.getId());
            b.writeShort(status.getStatusType());
            b.writeInt(0);
            b.writeUTF(status.getStatusDescription());
            b.writeUTF("");
        }
        return b.toByteArray();
    }

    /** Request (0): request id, user id, property names; answer (1): error, request id, user id, "email", address. */
    private void userDetailsRequest(Channel channel, NdrInputStream in) throws IOException {
        int request = in.readInt();
        STId id = new STId(in);
        User u;
        synchronized (this) {
            u = _users.get(id.getId());
        }
        NdrOutputStream out = new NdrOutputStream();
        out.writeInt(u == null ? STError.ST_USER_NOT_FOUND : 0);
        out.writeInt(request);
        id.dump(out);
        out.writeUTF("email");
        out.writeUTF(u == null || u.email == null ? "" : u.email);
        channel.sendMsg((short) 1, out.toByteArray(), false);
    }

    // ---------------------------------------------------------------- the users' side: instant messages, contacts

    private STUserInstance instanceOf(User u) {
        return new STUserInstance(new STLoginId(u.id.getId() + "#client", _name), (short) 0x1000, u.id, u.name,
                u.email, InetAddress.getLoopbackAddress(), u.home == null ? null : u.home.id);
    }

    /** An instant message channel to a user: accepted while the user is online and not in do-not-disturb. */
    private void receiveIm(final User u, Channel from) {
        STUserStatus status;
        synchronized (this) {
            status = u.status;
        }
        if (status.getStatusType() == 0) {
            from.openFailed(STError.ST_USER_NOT_FOUND);
            return;
        }
        if (status.getStatusType() == STUserStatus.ST_USER_STATUS_DND) {
            from.openFailed(ST_DND);
            return;
        }
        int imType = 1;
        try {
            NdrInputStream in = new NdrInputStream(from.getCreateData());
            in.readInt();
            imType = in.readInt();
        } catch (IOException e) {
            // no type given: plain text
        }
        final STUserInstance partner = from.getCreator();
        final Channel mine = from.received(null, _exec, instanceOf(u));
        mine.addChannelListener(imListener(u, partner == null ? "?" : partner.getId().getId(), mine));
        try {
            NdrOutputStream accept = new NdrOutputStream();
            accept.writeInt(1);
            accept.writeInt(imType);
            accept.writeInt(2);
            accept.writeShort(status.getStatusType());
            accept.writeInt(0);
            accept.writeUTF(status.getStatusDescription());
            mine.accept(EncLevel.ENC_LEVEL_NONE, accept.toByteArray());
        } catch (IOException e) {
            mine.close(STError.ST_CONNECT_ERROR, null);
        }
    }

    private ChannelListener imListener(final User u, final String partner, final Channel channel) {
        return new ChannelListener() {
            public void channelOpened(ChannelEvent e) {
                List<String> texts;
                synchronized (InProcessCommunity.this) {
                    texts = u.unsent.remove(partner);
                }
                if (texts != null) {
                    for (String text : texts) {
                        sendText(channel, text);
                    }
                }
            }

            public void channelOpenFailed(ChannelEvent e) {
                synchronized (InProcessCommunity.this) {
                    u.chats.remove(partner);
                    u.unsent.remove(partner);
                    u.inbox.add("not delivered to " + partner + ": " + STError.getMessageString(e.getReason()));
                }
                s_logger.info("message of " + u.id + " to " + partner + " not delivered: " + STError.getMessageString(e.getReason()));
            }

            public void channelClosed(ChannelEvent e) {
                synchronized (InProcessCommunity.this) {
                    if (u.chats.get(partner) == channel) {
                        u.chats.remove(partner);
                    }
                }
            }

            public void channelMsgReceived(ChannelEvent e) {
                try {
                    NdrInputStream in = new NdrInputStream(e.getData());
                    if (e.getMessageType() != 100 || in.readInt() != 1) {
                        return;
                    }
                    String text = in.readUTF();
                    synchronized (InProcessCommunity.this) {
                        u.inbox.add(partner + ": " + text);
                        u.chats.put(partner, channel);
                    }
                    s_logger.info(u.id + " received from " + partner + ": " + text);
                } catch (IOException x) {
                    s_logger.log(Level.WARNING, "bad instant message", x);
                }
            }
        };
    }

    private static void sendText(Channel channel, String text) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(1);
            out.writeUTF(text);
            channel.sendMsg((short) 100, out.toByteArray(), true);
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "cannot write a message", e);
        }
    }

    /**
     * A community user sends an instant message to a user of another community of the gateway (its address there); the
     * conversation goes on in the same channel. Answers land in the user's messages.
     */
    public void sendMessage(final String userId, final String community, final String address, final String text) {
        _exec.execute(() -> {
            User u;
            Channel channel;
            STBase gateway;
            synchronized (this) {
                u = _users.get(userId);
                if (u == null) {
                    return;
                }
                channel = u.chats.get(address);
                if (channel != null && channel.isOpen()) {
                    gateway = null;
                } else if (channel != null) {
                    u.unsent.computeIfAbsent(address, k -> new ArrayList<String>()).add(text);
                    return;
                } else {
                    gateway = provider(GATEWAY_SERVICE);
                    u.unsent.put(address, new ArrayList<String>(java.util.Collections.singletonList(text)));
                }
            }
            if (gateway == null) {
                if (channel != null) {
                    sendText(channel, text);
                    return;
                }
            }
            try {
                NdrOutputStream data = new NdrOutputStream();
                data.writeInt(1);
                data.writeInt(1);
                Channel mine = new Channel(null, _exec, IM_SERVICE, IM_SERVICE, 3, EncLevel.ENC_LEVEL_NONE,
                        data.toByteArray(), new STId(address, community), instanceOf(u));
                mine.addChannelListener(imListener(u, address, mine));
                synchronized (this) {
                    u.chats.put(address, mine);
                }
                mine.markOpening();
                if (gateway == null) {
                    mine.openFailed(STError.ST_SERVICE_NOT_AVAILABLE);
                } else {
                    gateway.receive(mine);
                }
            } catch (IOException e) {
                s_logger.log(Level.WARNING, "cannot write a message", e);
            }
        });
    }

    /** What the user received ("<from>: <text>") and could not deliver, in order. */
    public synchronized List<String> getMessages(String userId) {
        User u = _users.get(userId);
        return u == null ? new ArrayList<String>() : new ArrayList<String>(u.inbox);
    }

    /** The user watches a user of another community of the gateway (community name, address there). */
    public void addContact(final String userId, final String community, final String address) {
        _exec.execute(() -> {
            synchronized (this) {
                User u = _users.get(userId);
                STId contact = new STId(address, community);
                if (u == null || u.contacts.contains(contact)) {
                    return;
                }
                u.contacts.add(contact);
                if (u.contactsChannel != null && u.contactsChannel.isOpen()) {
                    sendWatch(u, contact);
                    return;
                }
            }
            watchContacts();
        });
    }

    /** The status of an external contact as the user sees it, or null while not known. */
    public synchronized STUserStatus getContactStatus(String userId, String address) {
        User u = _users.get(userId);
        return u == null ? null : u.contactStatus.get(address);
    }

    /** Opens a buddy list gateway channel for each user with external contacts, once the gateway offers it. */
    private void watchContacts() {
        List<Object[]> open = new ArrayList<Object[]>();
        synchronized (this) {
            STBase gateway = provider(BUDDY_LIST_GATEWAY_SERVICE);
            if (gateway == null) {
                return;
            }
            for (User u : _users.values()) {
                if (!u.contacts.isEmpty() && u.contactsChannel == null) {
                    u.contactsChannel = new Channel(null, _exec, BUDDY_LIST_GATEWAY_SERVICE, BUDDY_LIST_GATEWAY_SERVICE, 2,
                            EncLevel.ENC_LEVEL_NONE, null, null, instanceOf(u));
                    open.add(new Object[] {u, gateway});
                }
            }
        }
        for (Object[] o : open) {
            final User u = (User) o[0];
            final Channel c = u.contactsChannel;
            c.addChannelListener(new ChannelListener() {
                public void channelOpened(ChannelEvent e) {
                    synchronized (InProcessCommunity.this) {
                        for (STId contact : u.contacts) {
                            sendWatch(u, contact);
                        }
                    }
                }

                public void channelOpenFailed(ChannelEvent e) {
                    channelClosed(e);
                }

                public void channelClosed(ChannelEvent e) {
                    synchronized (InProcessCommunity.this) {
                        u.contactsChannel = null;
                    }
                }

                public void channelMsgReceived(ChannelEvent e) {
                    if (e.getMessageType() == 2) {
                        contactStatus(u, new NdrInputStream(e.getData()));
                    }
                }
            });
            c.markOpening();
            ((STBase) o[1]).receive(c);
        }
    }

    /** Watch (0): the watcher's login id and id, the watched user's id. */
    private void sendWatch(User u, STId contact) {
        try {
            NdrOutputStream out = new NdrOutputStream();
            STUserInstance me = u.contactsChannel.getCreator();
            me.getLoginId().dump(out);
            me.getId().dump(out);
            contact.dump(out);
            u.contactsChannel.sendMsg((short) 0, out.toByteArray(), false);
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "cannot write a watch", e);
        }
    }

    /** Status update (2): the watcher's login id and id, the watched user's id, the status. */
    private void contactStatus(User u, NdrInputStream in) {
        try {
            new STLoginId(in);
            new STId(in);
            STId watched = new STId(in);
            STUserStatus status = new STUserStatus(in);
            synchronized (this) {
                u.contactStatus.put(watched.getId(), status);
            }
            s_logger.info(u.id + " sees " + watched.getId() + " (" + watched.getCommunityName() + "): " + status);
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "bad status update", e);
        }
    }

    // ---------------------------------------------------------------- what the toolkit's service components ask

    /** The cluster's servers, as name to host (the name is the host). */
    public synchronized Map<String, String> getServers() {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (Server s : _servers.values()) {
            r.put(s.host, s.host);
        }
        return r;
    }

    public void addWatcher(STBase owner, StatusWatcher watcher) {
        _watchList.add(new java.util.AbstractMap.SimpleEntry<STBase, StatusWatcher>(owner, watcher));
    }

    public void removeWatcher(StatusWatcher watcher) {
        for (Map.Entry<STBase, StatusWatcher> e : _watchList) {
            if (e.getValue() == watcher) {
                _watchList.remove(e);
            }
        }
    }

    /** Users whose id, e-mail address or name is the given name (ignoring case). */
    public synchronized List<STUser> lookup(String name) {
        List<STUser> r = new ArrayList<STUser>();
        for (User u : _users.values()) {
            if (name != null && (name.equalsIgnoreCase(u.id.getId()) || name.equalsIgnoreCase(u.email)
                    || name.equalsIgnoreCase(u.name))) {
                r.add(new STUser(u.id, u.name, u.email));
            }
        }
        return r;
    }

    /** Where a user is: [home server id, online] or null for an unknown user. */
    public synchronized Object[] locate(STId id) {
        User u = _users.get(id.getId());
        return u == null ? null : new Object[] {u.home == null ? null : u.home.id, u.status.getStatusType() != 0};
    }

    public synchronized STUserStatus statusOf(STId id) {
        User u = _users.get(id.getId());
        return u == null ? null : u.status;
    }

    /**
     * Sets (value non-null) or removes a user attribute through a logged-in server application; with a server id,
     * that server must be up. An attribute lasts as long as the login that set it. Returns false when it cannot be
     * done.
     */
    public boolean changeUserAttribute(STBase via, STId userId, int key, String value, STId serverId) {
        synchronized (this) {
            Server s = serverOf(via);
            User u = _users.get(userId.getId());
            if (s == null || u == null) {
                return false;
            }
            if (serverId != null) {
                Server t = serverById(serverId);
                if (t == null || !t.up) {
                    return false;
                }
            }
            if (value == null) {
                u.owners.remove(key);
                if (u.attributes.remove(key) == null) {
                    return true;
                }
            } else {
                u.owners.put(key, via);
                u.attributes.put(key, value);
            }
        }
        attributeChanged(userId, key, value);
        return true;
    }

    private void attributeChanged(final STId id, final int key, final String value) {
        s_logger.info("attribute " + key + " of " + id + (value == null ? " removed" : " set to " + value));
        _exec.execute(() -> {
            for (AttributeListener l : _attributeListeners) {
                l.attributeChanged(id, key, value);
            }
        });
    }

    private void dropAttributes(STBase login) {
        List<Object[]> dropped = new ArrayList<Object[]>();
        synchronized (this) {
            for (User u : _users.values()) {
                for (Integer key : new ArrayList<Integer>(u.owners.keySet())) {
                    if (u.owners.get(key) == login) {
                        u.owners.remove(key);
                        u.attributes.remove(key);
                        dropped.add(new Object[] {u.id, key});
                    }
                }
            }
        }
        for (Object[] d : dropped) {
            attributeChanged((STId) d[0], (Integer) d[1], null);
        }
    }

    /** Sets an attribute of a server application's own login; false when not logged in. */
    public synchronized boolean changeAppAttribute(STBase via, STAttribute attribute) {
        if (serverOf(via) == null) {
            return false;
        }
        Map<Integer, String> attrs = _appAttributes.get(via);
        if (attrs == null) {
            _appAttributes.put(via, attrs = new HashMap<Integer, String>());
        }
        attrs.put(attribute.getKey(), attribute.getString());
        return true;
    }

    /** The value of a server application's attribute, by application name, or null. */
    public synchronized String getAppAttribute(String appName, int key) {
        for (Server s : _servers.values()) {
            for (Map.Entry<STBase, STUserInstance> e : s.logins.entrySet()) {
                Map<Integer, String> attrs = _appAttributes.get(e.getKey());
                if (attrs != null && appName.equals(e.getValue().getName()) && attrs.containsKey(key)) {
                    return attrs.get(key);
                }
            }
        }
        return null;
    }

    /** Waits until the community thread has done what was asked before (for runs and tests). */
    public void flush() throws InterruptedException {
        final Object done = new Object();
        final boolean[] flag = {false};
        _exec.execute(() -> {
            synchronized (done) {
                flag[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
            while (!flag[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }
}
