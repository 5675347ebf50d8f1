/*
 * Holds one reference-counted Apache async HTTP client for the process, plus a cached pool of
 * daemon threads. execute runs the request's interceptor and sends the request. A completed or
 * failed outcome is passed to the wrapper on the pool instead of an I/O thread. A failure before
 * sending is delivered the same way. getInstance and shutdown update the count under the class
 * lock, and the client closes only when the count reaches zero.
 */
package com.ibm.rtc.client.http.nio;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.ssl.SSLContexts;

/**
 * The shared non-blocking HTTP engine of the asynchronous updaters. Replies are handed to the
 * request's updater on a thread pool, so a slow listener does not hold up the I/O threads.
 * Every {@link #getInstance()} is matched by one {@link #shutdown()}; the last one stops the engine.
 */
public class HttpCoreConnectionEngine {

	private static final Logger logger = Logger.getLogger(HttpCoreConnectionEngine.class.getName());
	private static HttpCoreConnectionEngine instance;

	private final CloseableHttpAsyncClient client;
	/**
	 * Daemon threads, so a pending delivery does not keep the JVM alive.
	 */
	private final ExecutorService dispatcher = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "HttpCoreConnectionEngine");
		t.setDaemon(true);
		return t;
	});
	/**
	 * getInstance calls not yet matched by shutdown, read and written only under the class lock.
	 */
	private int users;

	private HttpCoreConnectionEngine() throws Exception {
		// Both timeouts are 120000 ms. Cookie management is off because cookies go through each
		// wrapper's interceptors. There are at most 8 connections per route and 16 in all.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(120000).setSocketTimeout(120000).build();
		client = HttpAsyncClients.custom().setDefaultRequestConfig(config).disableCookieManagement()
				.setMaxConnPerRoute(8).setMaxConnTotal(16)
				.setSSLContext(SSLContexts.custom().loadTrustMaterial(null, (chain, type) -> true).build())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		client.start();
	}

	public static synchronized HttpCoreConnectionEngine getInstance() {
		// The first caller builds and starts the client. If that fails, it throws
		// IllegalStateException and instance stays null, so the next call tries again.
		if (instance == null) {
			try {
				instance = new HttpCoreConnectionEngine();
			} catch (Exception e) {
				throw new IllegalStateException("cannot start the HTTP engine", e);
			}
		}
		instance.users++;
		return instance;
	}

	public void execute(final AsyncHttpRequestWrapper request) {
		try {
			request.beforeSend();
			client.execute(request.getTarget(), request.getRequest(), request.getContext(), new FutureCallback<HttpResponse>() {
				public void completed(final HttpResponse response) {
					// The wrapper's reply handling runs on the pool: response interceptor, body
					// reading and the updater call.
					dispatch(() -> request.completed(response), request);
				}

				public void failed(final Exception e) {
					dispatch(() -> request.failed(e), request);
				}

				public void cancelled() {
					// A cancelled request reaches no updater; it is only logged at FINE.
					if (logger.isLoggable(Level.FINE)) logger.fine("request cancelled " + request.getRequest().getURI());
				}
			});
		} catch (Exception e) {
			// An exception from beforeSend or from submitting the request also reaches the
			// updater, as a 503 reply.
			dispatch(() -> request.failed(e), request);
		}
	}

	private void dispatch(Runnable r, AsyncHttpRequestWrapper request) {
		try {
			// After shutdown the pool rejects tasks, and the reply is dropped with a warning.
			dispatcher.execute(r);
		} catch (RuntimeException e) {
			logger.warning("reply not delivered, engine stopped: " + request.getRequest().getURI());
		}
	}

	public void shutdown() {
		synchronized (HttpCoreConnectionEngine.class) {
			// Each shutdown lowers the count, and only the call that reaches zero goes on: two
			// getInstance calls need two shutdowns. The instance check leaves a newer engine in
			// place. The client is closed outside the lock.
			if (--users > 0) {
				return;
			}
			if (instance == this) {
				instance = null;
			}
		}
		try {
			client.close();
		} catch (IOException e) {
			logger.warning("closing the HTTP engine: " + e);
		}
		dispatcher.shutdown();
	}
}
