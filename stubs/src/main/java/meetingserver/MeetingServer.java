// Stand-in for the meeting server's web applications beside rtc4web (/rtcauth, /stmeetings, /userinfo,
// /summary, /DocumentShare, /AppShare, /strecordings): plain in-memory services on embedded Jetty that answer from what
// was sent to them. Sign-in is a plain token cookie, not a real single sign-on service.
package meetingserver;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/** The state of all services and their Jetty contexts. */
public class MeetingServer {

    /** Where the services write the shared state of a meeting: the maps of its rtc4web session. */
    public interface SessionMaps {
        void put(String sid, String map, Map<String, String> entries);

        /** Removes the keys starting with keyPrefix, or the whole map when keyPrefix is null. */
        void remove(String sid, String map, String keyPrefix);
    }

    static class User {
        final String uid, password, cn, mail, uniqueId = UUID.randomUUID().toString();

        User(String uid, String password, String cn, String mail) {
            this.uid = uid;
            this.password = password;
            this.cn = cn;
            this.mail = mail;
        }
    }

    static class Token {
        final String uid;
        final long expires;

        Token(String uid, long expires) {
            this.uid = uid;
            this.expires = expires;
        }
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Event log of each room for the summaries: JSON objects as the summary service returns them. */
    final Map<String, List<JSONObject>> roomEvents = new ConcurrentHashMap<>();
    long tokenLifetime = 2 * 60 * 60 * 1000L;
    SessionMaps sessionMaps = new RtcSessionMaps();
    private Server server;

    public void addUser(String uid, String password, String displayName, String mail) {
        users.put(uid, new User(uid, password, displayName, mail));
    }

    /** How long a sign-in token stays valid, in milliseconds. */
    public void setTokenLifetime(long ms) {
        tokenLifetime = ms;
    }

    public void setSessionMaps(SessionMaps maps) {
        sessionMaps = maps;
    }

    /** The contexts of all services, to be served beside the web application. */
    public List<Handler> contexts() {
        List<Handler> list = new ArrayList<>();
        list.add(context("/rtcauth", new AuthServlet(this), ServletContextHandler.SESSIONS));
        list.add(context("/stmeetings", new RoomServlet(this), ServletContextHandler.NO_SESSIONS));
        list.add(context("/userinfo", new InfoServlet(this), ServletContextHandler.NO_SESSIONS));
        ServletContextHandler summary = context("/summary", new InfoServlet(this), ServletContextHandler.NO_SESSIONS);
        summary.addServlet(new ServletHolder(new ReportServlet(this)), "/report/*");
        list.add(summary);
        list.add(context("/strecordings", new RecordingServlet(this), ServletContextHandler.NO_SESSIONS));
        list.add(context("/DocumentShare", new DocShareServlet(this), ServletContextHandler.NO_SESSIONS));
        list.add(context("/AppShare", new AppShareServlet(this), ServletContextHandler.NO_SESSIONS));
        return list;
    }

    /** The rtc4web web application of the given folder at /rtc, seeing the users signed in here. */
    public WebAppContext rtc4web(String webapp) {
        // without the filter plug-ins (027's sample appends to every map value), so that the meeting
        // clients read back the JSON and numbers they store
        System.setProperty("rtc4web.extension.pref", "off");
        if (System.getProperty("was.install.root") == null) {
            System.setProperty("was.install.root", new File("").getAbsolutePath()); // as JettyStart sets it
        }
        WebAppContext context = new WebAppContext(webapp, "/rtc");
        context.setParentLoaderPriority(true);
        context.getSecurityHandler().setLoginService(
                new HashLoginService("rtc4web", new File(webapp, "WEB-INF/realm.properties").getPath()));
        context.addFilter(new FilterHolder(new TokenSignOn(this)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(new ActivityLog(this)), "/*", EnumSet.of(DispatcherType.REQUEST));
        return context;
    }

    private static ServletContextHandler context(String path, HttpServlet servlet, int options) {
        ServletContextHandler ctx = new ServletContextHandler(options);
        ctx.setContextPath(path);
        ServletHolder holder = new ServletHolder(servlet);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        ctx.addServlet(holder, "/*");
        return ctx;
    }

    /** Serves the given contexts and this server's on 127.0.0.1:port (0: a free port); returns the port. */
    public int start(int port, Handler... more) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ContextHandlerCollection all = new ContextHandlerCollection();
        for (Handler h : more) {
            all.addHandler(h);
        }
        for (Handler h : contexts()) {
            all.addHandler(h);
        }
        server.setHandler(all);
        server.setStopAtShutdown(true); // as JettyStart: the web applications are taken down at exit
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** The signed-in user of a request (token cookie), or null. */
    String userOf(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (c.getName().startsWith("LtpaToken")) {
                    Token t = tokens.get(c.getValue());
                    if (t != null && t.expires > System.currentTimeMillis()) {
                        return t.uid;
                    }
                }
            }
        }
        return null;
    }

    void putInSession(String sid, String map, Map<String, String> entries) {
        if (sessionMaps != null) {
            sessionMaps.put(sid, map, entries);
        }
    }

    void removeFromSession(String sid, String map, String keyPrefix) {
        if (sessionMaps != null) {
            sessionMaps.remove(sid, map, keyPrefix);
        }
    }

    /** Logs an event as the summary service gives it: no key or value is "", a JSON object value is an object. */
    void logEvent(String roomId, String operation, String key, Object value) {
        JSONObject e = new JSONObject();
        e.put("sessionId", roomId);
        e.put("serverName", "127.0.0.1");
        e.put("operationTimeStamp", System.currentTimeMillis());
        e.put("operation", operation);
        e.put("key", key == null ? "" : key);
        try {
            e.put("value", value == null ? "" : String.valueOf(value).startsWith("{") ? JSONObject.parse((String) value) : value);
        } catch (IOException notJson) {
            e.put("value", value);
        }
        List<JSONObject> log = roomEvents.computeIfAbsent(roomId, k -> new ArrayList<>());
        synchronized (log) {
            log.add(e);
        }
    }

    /** A form value as the JSON type it names: true/false as Boolean, digits as Long, else the text. */
    static Object typed(String v) {
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v != null && v.matches("-?\\d{1,18}")) {
            return Long.valueOf(v);
        }
        return v;
    }

    static void json(HttpServletResponse resp, Object body) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(body instanceof JSONArray ? ((JSONArray) body).serialize() : ((JSONObject) body).serialize());
    }

    /** Path segments after the servlet, e.g. "/a/b/" gives [a, b]. */
    static String[] parts(HttpServletRequest req) {
        String p = req.getPathInfo();
        if (p == null) {
            return new String[0];
        }
        List<String> out = new ArrayList<>();
        for (String s : p.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * Serves rtc4web (030_servlet/src/main/webapp) and the services on 127.0.0.1:port (default 8080), with the
     * users named as uid:password.
     */
    public static void main(String[] args) throws Exception {
        MeetingServer ms = new MeetingServer();
        for (int i = 1; i < args.length; i++) {
            String[] up = args[i].split(":", 2);
            ms.addUser(up[0], up[1], up[0], up[0] + "@example.com");
        }
        int port = ms.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, ms.rtc4web("030_servlet/src/main/webapp"));
        System.out.println("rtc4web and the meeting server stand-in on http://127.0.0.1:" + port);
    }
}
