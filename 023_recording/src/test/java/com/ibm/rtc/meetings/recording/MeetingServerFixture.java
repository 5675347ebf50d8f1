/*
 * Runs a JDK HttpServer on a free loopback port with one handler for every path. It logs each
 * request into requests and answers with fixed JSON or RTF chosen by path prefix, or with an empty
 * 200. Tests start it in the constructor, build client URLs from url() and call stop() at the end.
 */
package com.ibm.rtc.meetings.recording;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the meeting server's REST answers the room plug-ins ask for, on loopback. Each
 * request is kept as "METHOD path?query body".
 */
public class MeetingServerFixture {

	/**
	 * A thread-safe list, because the handler appends from the server's thread while the test
	 * reads it.
	 */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public MeetingServerFixture() throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				// Reads the body to its end so it can be logged; read returns -1 once the body is
				// exhausted.
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getRawQuery();
				// The body is always preceded by a space, so a request without a body is logged
				// ending in a space, e.g. GET /summary/usage/x followed by a trailing space.
				requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
				String reply = "";
				if (path.startsWith("/stmeetings/policy")) {
					reply = "{\"ms.11\":{\"value\":true},\"recording.version\":{\"value\":\"1\"},\"customEnvironment\":{\"value\":\"onpremise\"}}";
				} else if (path.startsWith("/strecordings/") && ex.getRequestMethod().equals("GET")) {
					reply = "{\"recordings\":[{\"name\":\"Weekly\",\"format\":\"wmv\"}]}";
				} else if (path.startsWith("/summary/usage/")) {
					reply = "{\"usageDates\":[{\"startTime\":1000,\"endTime\":2000}]}";
				} else if (path.startsWith("/summary/report/")) {
					reply = "{\\rtf1 Meeting report}";
				}
				byte[] bytes = reply.getBytes("UTF-8");
				// A length of -1 tells HttpServer that no body follows; 0 would mean a chunked
				// body of unknown length.
				ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
