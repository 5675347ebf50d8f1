// Stand-in for the meeting server's recording of room activity for its summaries: watches the requests that
// rtc4web answered and logs joins (with the user's info), leaves, chat messages and presentations, and when a
// room becomes active (first user in) or dormant (last user out).
package meetingserver;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class ActivityLog implements Filter {
    private final MeetingServer ms;
    /** The clients (HTTP sessions) joined to each room. */
    private final Map<String, Set<String>> present = new ConcurrentHashMap<>();

    ActivityLog(MeetingServer ms) {
        this.ms = ms;
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
        HttpServletRequest req = (HttpServletRequest) request;
        String[] p = req.getRequestURI().substring(req.getContextPath().length()).split("/");
        if (((HttpServletResponse) response).getStatus() != HttpServletResponse.SC_OK || p.length < 4) {
            return;
        }
        String method = req.getParameter("method") != null ? req.getParameter("method").toUpperCase() : req.getMethod();
        String room = p[2];
        if (p[1].equals("RTCServlet") && p[3].equals("user") && req.getSession(false) != null) {
            Set<String> in = present.computeIfAbsent(room, k -> ConcurrentHashMap.newKeySet());
            String client = req.getSession(false).getId();
            synchronized (in) {
                if (method.equals("PUT") && in.add(client)) {
                    if (in.size() == 1) {
                        ms.logEvent(room, "roomActive", null, null);
                    }
                    ms.logEvent(room, "userJoin", req.getParameter("userName"), req.getParameter("userInfo"));
                    ms.logEvent(room, "userInfo", req.getParameter("userName"), req.getParameter("userInfo"));
                } else if (method.equals("DELETE") && in.remove(client)) {
                    ms.logEvent(room, "userLeave", req.getParameter("userName"), req.getParameter("userName"));
                    if (in.isEmpty()) {
                        ms.logEvent(room, "roomDormant", null, null);
                    }
                }
            }
        } else if (p[1].equals("map") && p[3].equals("meetings.map.messages") && method.equals("PUT")) {
            ms.logEvent(room, "chatAdded", req.getParameter("key"), req.getParameter("value"));
        } else if (p[1].equals("map") && p[3].equals("meetings.map.projector")) {
            ms.logEvent(room, method.equals("PUT") ? "projectorChange" : "projectorRemove", req.getParameter("key"), req.getParameter("value"));
        }
    }
}
