// Stand-in for the meeting server's recording service (/strecordings): starting a recording of a
// room sends a recording bot into the room's rtc4web session (a "bot" participant that sets its
// "recording" attribute), stopping it takes the attribute away and the bot out; the recordings made
// are listed.
package meetingserver;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RecordingServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String BOT = "recorder";

    private final MeetingServer ms;
    private final Map<String, List<JSONObject>> recordings = new ConcurrentHashMap<>();

    RecordingServlet(MeetingServer ms) {
        this.ms = ms;
    }

    /** GET &lt;room&gt;: the room's recordings. */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = MeetingServer.parts(req);
        if (ms.userOf(req) == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (parts.length != 1) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        JSONArray list = new JSONArray();
        list.addAll(recordings.getOrDefault(parts[0], new ArrayList<JSONObject>()));
        JSONObject out = new JSONObject();
        out.put("recordings", list);
        MeetingServer.json(resp, out);
    }

    /** POST &lt;room&gt;/start (format, recordingName) or &lt;room&gt;/stop. */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = MeetingServer.parts(req);
        if (ms.userOf(req) == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (parts.length != 2) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String room = parts[0];
        if (parts[1].equals("start")) {
            JSONObject rec = new JSONObject();
            rec.put("name", req.getParameter("recordingName"));
            rec.put("format", req.getParameter("format"));
            rec.put("startTime", System.currentTimeMillis());
            recordings.computeIfAbsent(room, k -> new ArrayList<>()).add(rec);
            JSONObject info = new JSONObject();
            info.put("displayName", "Recorder");
            info.put("loginId", BOT);
            info.put("clientType", "bot");
            Map<String, String> join = new LinkedHashMap<>();
            join.put(BOT, BOT);
            join.put(BOT + ".userInfo", info.serialize());
            ms.putInSession(room, "UserMap", join);
            Map<String, String> record = new LinkedHashMap<>();
            record.put(BOT + ".recording", "true");
            ms.putInSession(room, "UserMap", record);
        } else if (parts[1].equals("stop")) {
            ms.removeFromSession(room, "UserMap", BOT + ".recording");
            ms.removeFromSession(room, "UserMap", BOT);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/plain");
        resp.getWriter().write(parts[1] + "ed");
    }
}
