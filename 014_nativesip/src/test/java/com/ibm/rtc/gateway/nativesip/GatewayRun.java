/*
 * Runs the whole gateway as a child JVM for end-to-end tests, with sipp processes as SIP peers,
 * all on loopback. The constructor writes a gateway.xml into a fresh temporary directory, starts
 * the gateway on it and blocks until the gateway logs that community b was created. Only then may
 * peer() start sipp scenarios, either listening on a community port or sending to the gateway's
 * port. waitForLog, assertPassed and trace read the files that the processes write into that
 * directory, and close() kills every process and deletes the directory.
 */
package com.ibm.rtc.gateway.nativesip;

import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The gateway as the README starts it (the SIP container running CoreMain) on a gateway.xml of
 * its own with two SIP communities "a" (a.example.com) and "b" (b.example.com), and sipp peers for
 * them, all on loopback.
 */
public class GatewayRun implements Closeable {
	/**
	 * Holds gateway.xml, gateway.log and each peer's .out, .err and .msg files; it also goes first
	 * on the gateway's class path, so its files come before those of the test class path.
	 */
	public final File dir;
	public final int port;
	/**
	 * portA and portB are where the peers of communities a and b listen, and they are written into
	 * each community's connection element.
	 */
	public final int portA;
	public final int portB;
	private final Process gateway;
	/**
	 * Every sipp process started by peer() is kept here so that close() can destroy it.
	 */
	private final List<Process> peers = new ArrayList<Process>();

	/** connectorA/connectorB: connector class names; hostA/hostB: the peers' loopback addresses. */
	public GatewayRun(String connectorA, String hostA, String connectorB, String hostB, String... javaOptions)
			throws Exception {
		dir = Files.createTempDirectory("gw").toFile();
		port = freePort();
		portA = freePort();
		portB = freePort();
		// With equal connector names only connector A is declared and both communities use it; for
		// example, NativeSipConnector twice gives one connector, while a different name for b adds
		// connector B with protocolType 2.
		String xml = "<gateway><constants max_subscriptions=\"100\" max_IM_sessions=\"100\"/>"
				+ "<connector name=\"A\" className=\"" + connectorA + "\" protocolType=\"1\"/>"
				+ (connectorA.equals(connectorB) ? "" : "<connector name=\"B\" className=\"" + connectorB + "\" protocolType=\"2\"/>")
				+ community("a", "A", hostA, portA)
				+ community("b", connectorA.equals(connectorB) ? "A" : "B", hostB, portB) + "</gateway>";
		Files.write(new File(dir, "gateway.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The class path that surefire sets is preferred, falling back to this JVM's own class
		// path.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				dir + File.pathSeparator + classPath, "-Dconfigxml=true", "-Dsip.port=" + port));
		cmd.addAll(Arrays.asList(javaOptions));
		// The SIP container class is the main class, and CoreMain is its argument.
		cmd.addAll(Arrays.asList("stubs.sipcontainer.SipContainer", "com.ibm.rtc.gateway.core.CoreMain"));
		// stdout and stderr are merged into gateway.log, the file that log() and waitForLog()
		// read.
		gateway = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "gateway.log")).start();
		// Up to 30 seconds are allowed for the gateway to log community b, then one more second
		// passes before any peer starts.
		waitForLog("created for community b", 30);
		Thread.sleep(1000);
	}

	private static String community(String name, String connector, String host, int port) {
		return "<community name=\"" + name + "\" protocolName=\"" + connector + "\"><connection dns=\"" + host
				+ "\" port=\"" + port + "\"/><domains><domain name=\"" + name + ".example.com\"/></domains></community>";
	}

	/**
	 * Binds an ephemeral loopback TCP port, frees it, and keeps that number only if UDP can bind
	 * it too; otherwise it loops and tries a new port.
	 */
	public static int freePort() throws IOException {
		while (true) {
			ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			int p = tcp.getLocalPort();
			tcp.close();
			try {
				new DatagramSocket(p, InetAddress.getLoopbackAddress()).close();
				return p;
			} catch (IOException e) {
				// taken for UDP, try another
			}
		}
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "gateway.log").toPath()), StandardCharsets.UTF_8);
	}

	public void waitForLog(String text, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Rereads the whole log every 200 ms and fails with the log's contents on timeout, or at
		// once if the gateway process has died.
		while (!log().contains(text)) {
			if (System.currentTimeMillis() > end || !gateway.isAlive()) {
				fail("gateway log has no \"" + text + "\":\n" + log());
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Starts sipp over TCP with a scenario of sipp/ (test resources) on host:localPort; with
	 * toGateway it sends to the gateway, else it waits as a peer.
	 */
	public Process peer(String scenario, String host, int localPort, boolean toGateway, String... options) throws Exception {
		File file = new File(getClass().getResource("/sipp/" + scenario).toURI());
		// -t t1 is TCP with one socket and -m 1 is one call; -trace_msg writes the exchanged
		// messages to scenario plus port plus .msg, which trace() reads.
		List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", file.getPath(), "-t", "t1", "-i", host,
				"-p", String.valueOf(localPort), "-m", "1", "-nostdin", "-timeout", "25", "-trace_err",
				"-error_file", new File(dir, scenario + localPort + ".err").getPath(), "-trace_msg", "-message_file",
				new File(dir, scenario + localPort + ".msg").getPath()));
		// Extra options such as "-key name value" pairs or "-m 3" come before the remote address,
		// which must be the last argument.
		cmd.addAll(Arrays.asList(options));
		if (toGateway) {
			cmd.add("127.0.0.1:" + port);
		}
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, scenario + localPort + ".out")).start();
		peers.add(p);
		// A listening peer gets 300 ms to bind before the caller's traffic can reach it.
		if (!toGateway) {
			Thread.sleep(300);
		}
		return p;
	}

	/** Waits for a sipp peer and asserts that its scenario ran through. */
	public void assertPassed(Process peer, String what) throws Exception {
		// A peer still running after 30 seconds, or one that exits with a nonzero status, fails
		// the test, and the failure message includes the gateway log.
		if (!peer.waitFor(30, TimeUnit.SECONDS) || peer.exitValue() != 0) {
			fail(what + " failed (sipp " + (peer.isAlive() ? "still running" : "exit " + peer.exitValue()) + "); gateway log:\n" + log());
		}
	}

	/** The SIP messages that a peer sent and received. */
	public String trace(String scenario, int localPort) throws IOException {
		return new String(Files.readAllBytes(new File(dir, scenario + localPort + ".msg").toPath()), StandardCharsets.UTF_8);
	}

	public void close() {
		for (Process p : peers) {
			// Peers are stopped before the gateway, and the gateway gets up to 10 seconds to exit.
			p.destroy();
		}
		gateway.destroy();
		try {
			gateway.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that cleanup goes on while the caller can still see
			// the interruption.
			Thread.currentThread().interrupt();
		}
		// The directory holds only plain files, so deleting them one level deep empties it before
		// the directory itself is removed.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}
}
