// Stand-in for the meeting server's screen-share relay (/AppShare): keeps the host's screen tiles in memory,
// announces the host and each new tile in the session's viewer-pull map, and serves tiles to viewers as
// multipart MIME.
package meetingserver;

import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

class AppShareServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String VIEWER_PULL_MAP = "meetings.map.appshare.viewerpull";
    private static final String BOUNDARY = "appshare-tiles";

    static class Tile {
        final String info;
        final byte[] bytes;

        Tile(String info, byte[] bytes) {
            this.info = info;
            this.bytes = bytes;
        }
    }

    private final MeetingServer ms;
    /** Tiles of each share ("meeting/host/share"), by image id. */
    private final Map<String, Map<String, Tile>> shares = new ConcurrentHashMap<>();
    private final Map<String, Long> frames = new ConcurrentHashMap<>();

    AppShareServlet(MeetingServer ms) {
        this.ms = ms;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String[] parts = MeetingServer.parts(req);
        if (ms.userOf(req) == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (parts.length < 3) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String mid = parts[0];
        String share = parts[0] + "/" + parts[1] + "/" + parts[2];
        String method = req.getParameter("method") != null ? req.getParameter("method").toUpperCase() : req.getMethod();
        Map<String, Tile> tiles = shares.get(share);
        if (method.equals("PUT")) {
            Map<String, String> updates = new LinkedHashMap<>();
            for (Part p : req.getParts()) {
                byte[] body;
                try (InputStream in = p.getInputStream()) {
                    body = DocShareServlet.readAll(in);
                }
                Properties info = fields(p.getSubmittedFileName() != null ? p.getSubmittedFileName() : new String(body, StandardCharsets.UTF_8));
                if ("hostInfo".equals(info.getProperty("type"))) {
                    shares.put(share, tiles = new ConcurrentHashMap<>());
                    JSONObject host = new JSONObject();
                    host.put("uid", info.getProperty("uid"));
                    host.put("sid", info.getProperty("sid"));
                    for (String k : new String[] {"width", "height", "rows", "columns"}) {
                        host.put(k, Long.valueOf(info.getProperty(k)));
                    }
                    updates.put("hostInfo", host.serialize());
                } else if ("imageData".equals(info.getProperty("type")) && tiles != null) {
                    tiles.put(info.getProperty("iid"), new Tile(p.getSubmittedFileName(), body));
                    updates.put(info.getProperty("row") + "_" + info.getProperty("column"), info.getProperty("iid"));
                }
            }
            if (tiles == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "not hosting");
                return;
            }
            if (parts.length > 3) {
                updates.put("frame", Long.toString(frames.merge(share, 1L, Long::sum)));
            }
            ms.putInSession(mid, VIEWER_PULL_MAP, updates);
        } else if (method.equals("DELETE")) {
            shares.remove(share);
            ms.removeFromSession(mid, VIEWER_PULL_MAP, null);
        } else if (tiles == null || parts.length < 4 || parts[3].equals("cursor")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String iid : parts[3].split(",")) {
                Tile t = tiles.get(iid);
                if (t != null) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"messagePart\"; filename=\"" + t.info
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(t.bytes);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
            resp.setContentType("multipart/mixed; boundary=" + BOUNDARY);
            resp.setContentLength(out.size());
            resp.getOutputStream().write(out.toByteArray());
        }
    }

    /** "k=v,k=v" as properties. */
    private static Properties fields(String text) {
        Properties p = new Properties();
        for (String kv : text.trim().split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return p;
    }
}
