// Stand-in for the meeting server's report service (/summary/report/<room>/rtf): the room's logged
// events between startDate and endDate (all when absent), one line each, as a plain RTF document.
package meetingserver;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ReportServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final MeetingServer ms;

    ReportServlet(MeetingServer ms) {
        this.ms = ms;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] parts = MeetingServer.parts(req);
        if (ms.userOf(req) == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (parts.length != 2 || !parts[1].equals("rtf")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        long from = req.getParameter("startDate") == null ? 0 : Long.parseLong(req.getParameter("startDate"));
        long to = req.getParameter("endDate") == null ? Long.MAX_VALUE : Long.parseLong(req.getParameter("endDate"));
        List<JSONObject> log = ms.roomEvents.getOrDefault(parts[0], new ArrayList<JSONObject>());
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\\f0\\fs20 ");
        rtf.append("{\\b Meeting report: ").append(escape(parts[0])).append("}\\par\n");
        synchronized (log) {
            for (JSONObject e : log) {
                long t = (Long) e.get("operationTimeStamp");
                if (t >= from && t <= to) {
                    rtf.append(escape(time.format(new Date(t)) + "  " + e.get("operation") + "  " + e.get("key")
                            + (e.get("value") == null ? "" : "  " + e.get("value")))).append("\\par\n");
                }
            }
        }
        rtf.append("}");
        resp.setContentType("application/rtf");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(rtf.toString());
    }

    /** RTF text: backslash and braces escaped, characters beyond ASCII as \\uN?. */
    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') {
                b.append('\\').append(c);
            } else if (c > 127) {
                b.append("\\u").append((int) (short) c).append('?');
            } else if (c == '\n') {
                b.append("\\line ");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
