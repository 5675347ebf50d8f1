package com.ibm.rtc.servlet;

import java.io.File;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the rtc4web web application at /rtc in an embedded Jetty on the loopback address.
 * Arguments: [port (0 picks a free one)] [web app folder holding WEB-INF/web.xml]. Users who sign in
 * (HTTP basic) are those of WEB-INF/realm.properties. The server stops when the process is stopped.
 */
public class JettyStart {

	public static Server start(int port, String webapp) throws Exception {
		// Set only when absent, so a value given with -D wins.
		if (System.getProperty("was.install.root") == null) {
			System.setProperty("was.install.root", new File("").getAbsolutePath()); // this program's folder
		}
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Binding to the loopback address keeps the server unreachable from other hosts.
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(webapp, "/rtc");
		// Classes on the launching classpath win over the web app's own. The web app and its
		// caller therefore share classes such as Configuration, which the tests set and read.
		context.setParentLoaderPriority(true);
		context.getSecurityHandler().setLoginService(
				new HashLoginService("rtc4web", new File(webapp, "WEB-INF/realm.properties").getPath()));
		server.setHandler(context);
		server.setStopAtShutdown(true); // the web application is taken down (servlets destroyed) when the process ends
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "030_servlet/src/main/webapp");
		// With port 0, getLocalPort gives the port actually bound. Tests wait for a line starting
		// with "rtc4web at".
		System.out.println("rtc4web at http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rtc");
		server.join();
	}
}
