// Stand-in for the meeting server's form sign-in application (/rtcauth): a correct user and password
// sets a random token cookie that the other stand-in services accept until it expires.
package meetingserver;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class AuthServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final MeetingServer ms;

    AuthServlet(MeetingServer ms) {
        this.ms = ms;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if (path.equals("/j_security_check")) {
            MeetingServer.User u = ms.users.get(String.valueOf(req.getParameter("j_username")));
            if (u == null || !u.password.equals(req.getParameter("j_password"))) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "wrong user or password");
                return;
            }
            String token = UUID.randomUUID().toString();
            ms.tokens.put(token, new MeetingServer.Token(u.uid, System.currentTimeMillis() + ms.tokenLifetime));
            req.getSession(true);
            Cookie c = new Cookie("LtpaToken2", token);
            c.setPath("/");
            resp.addCookie(c);
            resp.setContentType("text/html");
            resp.getWriter().write("<html><body>signed in</body></html>");
        } else if (path.equals("/token_check.jsp")) {
            String uid = ms.userOf(req);
            if (uid == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            long left = 0;
            for (Cookie c : req.getCookies()) {
                MeetingServer.Token t = ms.tokens.get(c.getValue());
                if (c.getName().startsWith("LtpaToken") && t != null) {
                    left = t.expires - System.currentTimeMillis();
                }
            }
            req.getSession(true);
            if ("json".equals(req.getParameter("format"))) {
                JSONObject o = new JSONObject();
                o.put("loginId", uid);
                o.put("tokenTime", left);
                MeetingServer.json(resp, o);
            } else {
                resp.setContentType("text/plain");
                resp.getWriter().write(Long.toString(left));
            }
        } else if (path.equals("/ibm_security_logout")) {
            if (req.getCookies() != null) {
                for (Cookie c : req.getCookies()) {
                    if (c.getName().startsWith("LtpaToken")) {
                        ms.tokens.remove(c.getValue());
                        Cookie gone = new Cookie(c.getName(), "");
                        gone.setPath("/");
                        gone.setMaxAge(0);
                        resp.addCookie(gone);
                    }
                }
            }
            if (req.getSession(false) != null) {
                req.getSession(false).invalidate();
            }
            resp.setContentType("text/html");
            resp.getWriter().write("<html><body>signed out</body></html>");
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
