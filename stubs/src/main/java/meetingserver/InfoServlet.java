// Stand-in for the meeting server's directory and summary services (/userinfo, /summary): users are the
// stand-in's signed-up users, summaries come from the events the stand-in services logged for a room.
package meetingserver;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class InfoServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /** A 1x1 transparent PNG: the stand-in keeps no photos. */
    private static final byte[] NO_PHOTO = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
    private final MeetingServer ms;

    InfoServlet(MeetingServer ms) {
        this.ms = ms;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = MeetingServer.parts(req);
        if (ms.userOf(req) == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (parts.length == 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (req.getContextPath().equals("/userinfo")) {
            userInfo(req, resp, parts[0]);
        } else {
            summary(req, resp, parts[0], parts.length > 1 ? parts[1] : null);
        }
    }

    private void userInfo(HttpServletRequest req, HttpServletResponse resp, String what) throws IOException {
        String text = String.valueOf(req.getParameter("searchText"));
        if (what.equals("image")) {
            resp.setContentType("image/png");
            resp.getOutputStream().write(NO_PHOTO);
        } else if (what.equals("search")) {
            String mode = String.valueOf(req.getParameter("mode"));
            for (MeetingServer.User u : ms.users.values()) {
                String field = mode.equals("uid") ? u.uid : mode.equals("mail") ? u.mail : mode.equals("cn") ? u.cn : u.uniqueId;
                if (text.equalsIgnoreCase(field)) {
                    MeetingServer.json(resp, describe(u));
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (what.equals("directory")) {
            JSONArray found = new JSONArray();
            for (MeetingServer.User u : ms.users.values()) {
                if ((u.uid + " " + u.cn + " " + u.mail).toLowerCase().contains(text.toLowerCase())) {
                    found.add(describe(u));
                }
            }
            MeetingServer.json(resp, found);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static JSONObject describe(MeetingServer.User u) {
        JSONObject o = new JSONObject();
        o.put("uid", u.uid);
        o.put("mail", u.mail);
        o.put("principalName", u.uid);
        o.put("cn", u.cn);
        o.put("uniqueId", u.uniqueId);
        return o;
    }

    /** usage/&lt;room&gt;: periods between roomActive and roomDormant; events/&lt;room&gt;: the logged events. */
    private void summary(HttpServletRequest req, HttpServletResponse resp, String what, String roomId) throws IOException {
        long from = req.getParameter("startDate") == null ? 0 : Long.parseLong(req.getParameter("startDate"));
        long to = req.getParameter("endDate") == null ? Long.MAX_VALUE : Long.parseLong(req.getParameter("endDate"));
        List<JSONObject> log = roomId == null ? null : ms.roomEvents.get(roomId);
        JSONArray events = new JSONArray();
        JSONArray usage = new JSONArray();
        if (log != null) {
            synchronized (log) {
                JSONObject open = null;
                for (JSONObject e : log) {
                    long t = (Long) e.get("operationTimeStamp");
                    if (t < from || t > to) {
                        continue;
                    }
                    events.add(e);
                    if (e.get("operation").equals("roomActive") && open == null) {
                        open = new JSONObject();
                        open.put("roomId", roomId);
                        open.put("serverId", e.get("serverName"));
                        open.put("startTime", t);
                        usage.add(open);
                    } else if (e.get("operation").equals("roomDormant") && open != null) {
                        open.put("endTime", t);
                        open = null;
                    }
                }
            }
        }
        JSONObject out = new JSONObject();
        if (what.equals("events")) {
            out.put("roomEvents", events);
        } else if (what.equals("usage") || what.equals("report")) {
            out.put("usageDates", usage);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        MeetingServer.json(resp, out);
    }
}
