package com.ibm.rtccore.connection;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * The room's HTTP client for the meeting server's REST services. One client is shared by all
 * requests of a session, so cookies set by the server travel with later requests.
 */
public class HttpClientManager {

	private static final Logger logger = Logger.getLogger(HttpClientManager.class.getName());

	/** Status returned when the request could not be sent or its reply not read. */
	public static final int STATUS_FAILED = -1;

	private final HttpClient client;
	private final String hostURL;

	public HttpClientManager(String hostURL) {
		this.hostURL = hostURL;
		// A multi-threaded manager lets the shared client serve requests from several threads at
		// once.
		client = new HttpClient(new MultiThreadedHttpConnectionManager());
		// Times are in milliseconds: 10 s to connect, 30 s waiting for data.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
		client.getHttpConnectionManager().getParams().setSoTimeout(30000);
	}

	/** The server these requests go to, as scheme://host:port. */
	public String getHostURL() {
		return hostURL;
	}

	public HttpClient getHttpClient() {
		return client;
	}

	public void addCookie(Cookie cookie) {
		client.getState().addCookie(cookie);
	}

	/**
	 * Sends the request, reads its reply and hands both to the handler before the connection is
	 * released. Returns the status.
	 */
	public int execMethod(HttpMethod method, ResponseHandler handler) {
		int status = STATUS_FAILED;
		try {
			status = client.executeMethod(method);
			// Reads the whole body now so it can still be read after releaseConnection, for
			// example by getResponseAsString.
			method.getResponseBody();
		} catch (IOException e) {
			// status stays -1 if sending failed, but keeps the reply's code if only reading the
			// body failed.
			logger.log(Level.WARNING, "Request failed: " + safeUri(method), e);
		}
		try {
			// The handler is called even after a failure, with the status as above.
			if (handler != null) {
				handler.processResponse(status, method);
			}
		} finally {
			// Released even if the handler throws; the handler's exception still reaches the
			// caller.
			method.releaseConnection();
		}
		return status;
	}

	public int execMethod(HttpMethod method) {
		return execMethod(method, null);
	}

	public int post(PostMethod method, ResponseHandler handler) {
		return execMethod(method, handler);
	}

	public String getResponseAsString(HttpMethod method) {
		try {
			return method.getResponseBodyAsString();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The cast holds because the constructor installs a MultiThreadedHttpConnectionManager.
	 */
	public void shutdown() {
		((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
	}

	private static String safeUri(HttpMethod method) {
		try {
			return method.getURI().toString();
		} catch (IOException e) {
			// Falls back to the path so that logging a failed request cannot fail as well.
			return method.getPath();
		}
	}
}
