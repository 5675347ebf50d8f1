package com.ibm.rtc.client.http.nio;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.ThreadPoolUpdater;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * One request for the {@link HttpCoreConnectionEngine}: the request, the server it goes to, the
 * cookie interceptors of the HttpServiceWrapper that made it and the updater that gets the reply.
 * A request that fails on the wire reaches the updater as a 503 response.
 */
public class AsyncHttpRequestWrapper {

	private final URL server;
	private final HttpRequestBase request;
	private final ThreadPoolUpdater handler;
	/**
	 * One context per request holds the cookie state the interceptors exchange for this request
	 * only.
	 */
	private final HttpClientContext context = HttpClientContext.create();
	private HttpRequestInterceptor requestInterceptor;
	private HttpResponseInterceptor responseInterceptor;

	public AsyncHttpRequestWrapper(URL server, HttpRequestBase request, ThreadPoolUpdater handler) {
		this.server = server;
		this.request = request;
		this.handler = handler;
	}

	public void setHttpRequestInterceptor(HttpRequestInterceptor interceptor) {
		this.requestInterceptor = interceptor;
	}

	public void setHttpResponseInterceptor(HttpResponseInterceptor interceptor) {
		this.responseInterceptor = interceptor;
	}

	HttpRequestBase getRequest() {
		return request;
	}

	HttpClientContext getContext() {
		return context;
	}

	/** The host of an absolute request URI, else the server the wrapper was made for. */
	HttpHost getTarget() {
		// extractHost returns null for a relative URI, which then goes to the wrapper's server. A
		// URL without a port gives -1, which HttpHost takes as the scheme's default port.
		HttpHost host = URIUtils.extractHost(request.getURI());
		return host != null ? host : new HttpHost(server.getHost(), server.getPort(), server.getProtocol());
	}

	/** Runs the request interceptor (cookie spec and origin into the context) before sending. */
	void beforeSend() throws HttpException, IOException {
		if (requestInterceptor != null) {
			requestInterceptor.process(request, context);
		}
	}

	/** Stores the reply's cookies, reads its body and hands it to the updater. */
	void completed(HttpResponse response) {
		HttpResponseWrapper wrapper = new HttpResponseWrapper(response);
		try {
			// Cookies are stored before the body is read, so they are kept even if reading the
			// body fails.
			if (responseInterceptor != null) {
				responseInterceptor.process(response, context);
			}
			// A reply without an entity gets an empty body, never null.
			wrapper.setBody(response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			// A failure in the interceptor or while reading the body reaches the updater as a 503.
			// The return prevents a second delivery.
			failed(e);
			return;
		}
		deliver(wrapper);
	}

	void failed(Exception e) {
		// The reason phrase is the exception's text. The body is set to empty so readers need not
		// handle null.
		HttpResponseWrapper wrapper = new HttpResponseWrapper(new BasicHttpResponse(HttpVersion.HTTP_1_1,
				HttpStatus.SC_SERVICE_UNAVAILABLE, String.valueOf(e)));
		wrapper.setBody("");
		deliver(wrapper);
	}

	private void deliver(HttpResponseWrapper wrapper) {
		// Method and URL are set on success and failure alike, so the updater can tell which
		// request a 503 belongs to.
		wrapper.setMethod(request.getMethod());
		wrapper.setUrl(String.valueOf(request.getURI()));
		// With no updater, the reply is dropped.
		if (handler != null) {
			handler.responseReceived(wrapper);
		}
	}
}
