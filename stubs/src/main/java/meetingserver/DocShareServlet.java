// Stand-in for the meeting server's document-share service (/DocumentShare/docshare): keeps uploaded files
// in memory, serves them back, and renders one blank page image per page (an RTF document's page markers
// separate its pages, any other file has one page) instead of converting the document's content.
package meetingserver;

import com.ibm.json.java.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

class DocShareServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String DOCUMENTS_MAP = "meetings.map.documents";
    private static final Pattern PAGE = Pattern.compile("(page|thumbnail)([0-9a-fA-F]{4})?\\.jpe?g");

    static class Doc {
        String id, fileName, owner;
        byte[] content;
        final Map<Integer, byte[]> pages = new TreeMap<>();
    }

    private final MeetingServer ms;
    /** Documents per session id, by document id. */
    private final Map<String, Map<String, Doc>> sessions = new ConcurrentHashMap<>();

    DocShareServlet(MeetingServer ms) {
        this.ms = ms;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String[] parts = MeetingServer.parts(req);
        String user = ms.userOf(req);
        if (user == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (parts.length < 2 || !parts[0].equals("docshare")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String sid = parts[1];
        Map<String, Doc> docs = sessions.computeIfAbsent(sid, k -> new ConcurrentHashMap<>());
        Doc doc = parts.length > 2 ? docs.get(parts[2]) : null;
        if (parts.length > 2 && doc == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if (req.getMethod().equals("GET")) {
            get(resp, docs, doc, parts);
        } else if (!req.getMethod().equals("POST")) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } else if ("delete".equals(req.getParameter("method"))) {
            for (Doc d : doc == null ? docs.values() : Collections.singleton(doc)) {
                docs.remove(d.id);
                ms.removeFromSession(sid, DOCUMENTS_MAP, d.id + ".");
                ms.logEvent(sid, "documentRemove", d.id, d.fileName);
            }
        } else {
            upload(req, resp, sid, user, docs, doc);
        }
    }

    private void get(HttpServletResponse resp, Map<String, Doc> docs, Doc doc, String[] parts) throws IOException {
        if (doc == null) {
            JSONObject list = new JSONObject();
            for (Doc d : docs.values()) {
                list.put(d.id, d.fileName);
            }
            MeetingServer.json(resp, list);
        } else if (parts.length == 3 || parts[3].equals(doc.fileName)) {
            // the document itself, also under its file name
            resp.setContentType("application/octet-stream");
            resp.setContentLength(doc.content.length);
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + doc.fileName + "\"");
            resp.getOutputStream().write(doc.content);
        } else {
            Matcher m = PAGE.matcher(parts[parts.length - 1]);
            byte[] image = m.matches() ? doc.pages.get(m.group(2) == null ? 1 : Integer.parseInt(m.group(2), 16) + 1) : null;
            if (image == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (m.group(1).equals("thumbnail")) {
                image = jpeg(ImageIO.read(new java.io.ByteArrayInputStream(image)), 8);
            }
            resp.setContentType("image/jpeg");
            resp.getOutputStream().write(image);
        }
    }

    /**
     * A new document (no document id), a new version (refresh), or page images already converted by the
     * client for a document uploaded with uploadOnly.
     */
    private void upload(HttpServletRequest req, HttpServletResponse resp, String sid, String user, Map<String, Doc> docs, Doc doc)
            throws IOException, ServletException {
        boolean multipart = String.valueOf(req.getContentType()).startsWith("multipart/");
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (multipart) {
            for (Part p : req.getParts()) {
                if (p.getSubmittedFileName() != null) {
                    try (InputStream in = p.getInputStream()) {
                        files.put(p.getSubmittedFileName(), readAll(in));
                    }
                }
            }
        }
        boolean pagesOnly = doc != null && !"true".equals(req.getParameter("refresh"));
        if (pagesOnly && "true".equals(req.getParameter("thumbnailZip"))) {
            // the client's thumbnails: this server makes its own from the pages
        } else if (pagesOnly && files.isEmpty()) {
            // "createslides": convert the stored document
            render(doc);
            publish(sid, doc, true, true);
        } else if (pagesOnly) {
            int next = 1;
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                Matcher m = PAGE.matcher(f.getKey());
                doc.pages.put(m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2), 16) + 1 : next, f.getValue());
                next++;
            }
            publish(sid, doc, true, false);
        } else {
            if (files.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no file");
                return;
            }
            Map.Entry<String, byte[]> f = files.entrySet().iterator().next();
            if (doc == null) {
                doc = new Doc();
                doc.id = req.getParameter("id") != null ? req.getParameter("id") : UUID.randomUUID().toString().replace("-", "");
                doc.owner = user;
                docs.put(doc.id, doc);
            }
            doc.fileName = f.getKey();
            doc.content = f.getValue();
            doc.pages.clear();
            boolean convert = req.getParameter("uploadOnly") == null;
            if (convert) {
                render(doc);
            }
            publish(sid, doc, convert, true);
            ms.logEvent(sid, "documentChange", doc.id + ".name", doc.fileName);
        }
        JSONObject reply = new JSONObject();
        reply.put("docId", doc.id);
        MeetingServer.json(resp, reply);
    }

    /** Blank pages of the document's paper size (RTF \paperw/\paperh, in twips), else letter size. */
    private static void render(Doc doc) throws IOException {
        String text = new String(doc.content, StandardCharsets.ISO_8859_1);
        int pages = 1;
        int w = 612, h = 792;
        if (doc.fileName.toLowerCase().endsWith(".rtf")) {
            pages = text.split("\\\\page(?![a-z])", -1).length;
            Matcher pw = Pattern.compile("\\\\paperw(\\d+)").matcher(text);
            Matcher ph = Pattern.compile("\\\\paperh(\\d+)").matcher(text);
            if (pw.find() && ph.find()) {
                w = Integer.parseInt(pw.group(1)) / 20;
                h = Integer.parseInt(ph.group(1)) / 20;
            }
        }
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        byte[] image = jpeg(page, 1);
        for (int i = 1; i <= pages; i++) {
            doc.pages.put(i, image);
        }
    }

    private static byte[] jpeg(BufferedImage image, int shrink) throws IOException {
        BufferedImage out = image;
        if (shrink > 1) {
            out = new BufferedImage(Math.max(1, image.getWidth() / shrink), Math.max(1, image.getHeight() / shrink), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
            g.dispose();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        return bytes.toByteArray();
    }

    /** Writes the document's fields into the session's documents map, as the meeting clients read them. */
    private void publish(String sid, Doc doc, boolean converted, boolean all) {
        Map<String, String> e = new LinkedHashMap<>();
        if (all) {
            e.put(doc.id + ".fileName", doc.fileName);
            e.put(doc.id + ".name", doc.fileName);
            e.put(doc.id + ".owner", doc.owner);
            e.put(doc.id + ".time", Long.toString(System.currentTimeMillis()));
            e.put(doc.id + ".fileSize", Integer.toString(doc.content.length));
            e.put(doc.id + ".uploadProgress", "1.0");
        }
        e.put(doc.id + ".serverConverted", Boolean.toString(converted && all));
        e.put(doc.id + ".pageCount", Integer.toString(doc.pages.size()));
        e.put(doc.id + ".currentPage", doc.pages.isEmpty() ? "0" : "1");
        ms.putInSession(sid, DOCUMENTS_MAP, e);
        // on its own, so that viewers see it after the page count
        ms.putInSession(sid, DOCUMENTS_MAP, Collections.singletonMap(doc.id + ".complete", Boolean.toString(!doc.pages.isEmpty())));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
