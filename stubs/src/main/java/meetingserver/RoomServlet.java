// Stand-in for the meeting server's room, administration, policy and configuration services
// (/stmeetings/restapi, /stmeetings/admin, /stmeetings/policy, /stmeetings/configuration), kept in memory.
package meetingserver;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RoomServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /** Policies a user gets until someone sets others: everything allowed, no passwords required. */
    private static final String DEFAULT_POLICY = "ms.1=true,ms.2=true,ms.3=true,ms.7=50,ms.8=500,ms.9=100,ms.11=true,"
            + "ms.12=true,ms.13=true,ms.14=true,ms.15=true,ms.16=true,ms.17=true,ms.18=true,ms.19=false,ms.20=0,"
            + "ms.21=true,ms.22=true,ms.23=true,ms.25=false,ms.26=0";

    private final MeetingServer ms;
    private final Map<String, JSONObject> rooms = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> policies = new ConcurrentHashMap<>();
    private final JSONObject configuration = new JSONObject();

    RoomServlet(MeetingServer ms) {
        this.ms = ms;
        Map<String, Object> defaults = new ConcurrentHashMap<>();
        for (String kv : DEFAULT_POLICY.split(",")) {
            String[] p = kv.split("=");
            defaults.put(p[0], MeetingServer.typed(p[1]));
        }
        policies.put("default", defaults);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = MeetingServer.parts(req);
        String user = ms.userOf(req);
        if (parts.length == 0 || (user == null && !parts[0].equals("configuration"))) {
            resp.sendError(parts.length == 0 ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_UNAUTHORIZED);
        } else if (parts[0].equals("restapi")) {
            rooms(req, resp, user, parts.length > 1 ? parts[1] : null);
        } else if (parts[0].equals("admin")) {
            admin(req, resp, parts.length > 1 ? parts[1] : "");
        } else if (parts[0].equals("policy")) {
            policy(req, resp, parts.length > 2 ? parts[2].replaceAll("^ms\\.|\\.policy$", "") : null);
        } else if (parts[0].equals("configuration")) {
            if (req.getMethod().equals("POST") && req.getParameter("key") != null) {
                synchronized (configuration) {
                    configuration.put(req.getParameter("key"), req.getParameter("value"));
                }
            }
            synchronized (configuration) {
                MeetingServer.json(resp, configuration);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void rooms(HttpServletRequest req, HttpServletResponse resp, String user, String id) throws IOException {
        String method = req.getMethod();
        if (method.equals("POST") && id == null) {
            JSONObject room = new JSONObject();
            fill(room, req);
            if (room.get("name") == null && room.get("permaName") == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "name or permaName required");
                return;
            }
            String owner = room.get("onBehalfOf") != null ? (String) room.remove("onBehalfOf") : user;
            long now = System.currentTimeMillis();
            room.put("id", UUID.randomUUID().toString().replace("-", ""));
            room.putIfAbsent("permaName", String.valueOf(room.get("name")).replaceAll("\\W", ""));
            room.putIfAbsent("name", room.get("permaName"));
            room.putIfAbsent("isUnlisted", false);
            room.putIfAbsent("isRestricted", false);
            room.putIfAbsent("largeMeetings", false);
            room.put("owner", owner);
            room.put("ownerName", ms.users.containsKey(owner) ? ms.users.get(owner).cn : owner);
            room.put("creator", user);
            room.put("createdDate", now);
            room.put("lastAccessed", now);
            room.put("activeUserCount", 0L);
            room.put("librarySize", 0L);
            room.put("allowsVideo", true);
            room.put("managersList", new JSONArray());
            rooms.put((String) room.get("id"), room);
            MeetingServer.json(resp, view(room));
            return;
        }
        JSONObject room = id == null ? null : rooms.get(id);
        if (id != null && room == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (room != null && method.equals("GET")) {
            List<JSONObject> one = new ArrayList<>();
            one.add(room);
            MeetingServer.json(resp, page(one, 1, 1));
        } else if (room != null && !mayManage(room, user)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (room != null && method.equals("DELETE")) {
            rooms.remove(id);
            resp.setStatus(HttpServletResponse.SC_OK);
        } else if (room != null && method.equals("POST")) {
            JSONArray managers = (JSONArray) room.get("managersList");
            String[] add = req.getParameterValues("addManager");
            String[] remove = req.getParameterValues("removeManager");
            synchronized (room) {
                if (add != null) {
                    for (String m : add) {
                        if (!managers.contains(m)) {
                            managers.add(m);
                        }
                    }
                }
                if (remove != null) {
                    for (String m : remove) {
                        managers.remove(m);
                    }
                }
                if (add == null && remove == null) {
                    fill(room, req);
                }
                MeetingServer.json(resp, view(room));
            }
        } else if (method.equals("GET")) {
            search(req, resp, user);
        } else {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    private void search(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
        String text = req.getParameter("search");
        String owner = req.getParameter("byOwner") != null ? req.getParameter("byOwner") : req.getParameter("owner");
        String perma = req.getParameter("permaName");
        String originType = req.getParameter("originType");
        boolean mine = "true".equals(req.getParameter("myRooms"));
        boolean hidden = "unListed".equals(req.getParameter("searchType"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : rooms.values()) {
            if (text != null && !(Boolean.TRUE.equals(r.get("isUnlisted")) && !hidden)
                    && (r.get("name") + " " + r.get("description") + " " + r.get("permaName")).toLowerCase().contains(text.toLowerCase())
                    || owner != null && owner.equals(r.get("owner")) && (perma == null || perma.equals(r.get("permaName")))
                    || originType != null && originType.equals(r.get("originType")) && req.getParameter("originId").equals(r.get("originId"))
                    || mine && mayManage(r, user)) {
                found.add(r);
            }
        }
        String key = req.getParameter("sortKey") == null || req.getParameter("sortKey").equals("roomName") ? "name" : req.getParameter("sortKey");
        Comparator<JSONObject> order = Comparator.comparing(r -> String.valueOf(r.get(key)));
        if (numeric(key)) {
            order = Comparator.comparing(r -> (Long) r.get(key));
        }
        found.sort("descending".equals(req.getParameter("sortOrder")) ? order.reversed() : order);
        int start = req.getParameter("start") == null ? 1 : Integer.parseInt(req.getParameter("start"));
        int count = req.getParameter("count") == null ? 10 : Integer.parseInt(req.getParameter("count"));
        MeetingServer.json(resp, page(found, start, count));
    }

    private static boolean numeric(String key) {
        return key.equals("activeUserCount") || key.equals("lastAccessed") || key.equals("createdDate");
    }

    /** One page of results, start counted from 1. */
    private JSONObject page(List<JSONObject> all, int start, int count) {
        JSONArray results = new JSONArray();
        for (int i = start - 1; i < all.size() && i < start - 1 + count; i++) {
            results.add(view(all.get(i)));
        }
        JSONObject o = new JSONObject();
        o.put("results", results);
        o.put("count", (long) results.size());
        o.put("start", (long) start);
        o.put("remaining", (long) Math.max(0, all.size() - (start - 1) - results.size()));
        return o;
    }

    /** A room as it is sent: without its password, with whether it has one. */
    private static JSONObject view(JSONObject room) {
        JSONObject v = new JSONObject();
        v.putAll(room);
        Object pw = v.remove("password");
        v.put("hasPassword", pw != null && !pw.toString().isEmpty());
        return v;
    }

    private static void fill(JSONObject room, HttpServletRequest req) {
        for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (!name.equals("id") && !name.equals("owner")) {
                String v = req.getParameter(name);
                room.put(name, v.equals("true") || v.equals("false") ? Boolean.valueOf(v) : v);
            }
        }
    }

    private static boolean mayManage(JSONObject room, String user) {
        return user != null && (user.equals(room.get("owner")) || ((JSONArray) room.get("managersList")).contains(user));
    }

    private void admin(HttpServletRequest req, HttpServletResponse resp, String page) throws IOException {
        int removed = 0;
        for (JSONObject r : new ArrayList<>(rooms.values())) {
            if (page.equals("deleteRoomByRoomId.jsp") && r.get("id").equals(req.getParameter("roomId"))
                    || page.equals("deleteRoomByOwnerId.jsp") && r.get("owner").equals(req.getParameter("ownerId"))) {
                rooms.remove(r.get("id"));
                removed++;
            }
        }
        if (removed == 0 && page.equals("deleteRoomByRoomId.jsp")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/plain");
        resp.getWriter().write("deleted " + removed);
    }

    /** GET ?userId= reads the user's policies, GET or POST api/ms.&lt;id&gt;.policy reads or sets a policy set. */
    private void policy(HttpServletRequest req, HttpServletResponse resp, String id) throws IOException {
        String setId = id != null ? id : req.getParameter("userId");
        Map<String, Object> set = policies.get(setId);
        if (req.getMethod().equals("POST") && id != null) {
            set = policies.computeIfAbsent(id, k -> new ConcurrentHashMap<>(policies.get("default")));
            for (int i = 1; req.getParameter("id." + i) != null; i++) {
                set.put(req.getParameter("id." + i), MeetingServer.typed(req.getParameter("value." + i)));
            }
        }
        if (set == null) {
            set = policies.get("default");
        }
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> e : set.entrySet()) {
            JSONObject v = new JSONObject();
            v.put("value", e.getValue());
            out.put(e.getKey(), v);
        }
        MeetingServer.json(resp, out);
    }
}
