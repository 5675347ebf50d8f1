/*
 * Checks JmsMessagingBridge2 and JmsTopic against an in-VM ActiveMQ broker without persistence or
 * JMX, whose JNDI names come from system properties set before any test. One test consumes the
 * node topic directly and checks the message properties a change and a dormant notice produce.
 * Another sends change requests to two cluster members and expects only the one addressed to this
 * server back through a listener. The rest check the pause before a failed consumer is retried,
 * and that a remote update fired through MessagingBridge prints no exception.
 */
package com.ibm.rtc.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.rtc.polled.BlockingUpdateController;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.RemoteChangeRequestListener;
import com.ibm.rtc.polled.UpdateController;
import com.ibm.rtc.polled.UpdateEvent;

/** With the JMS topics named by the settings, session changes go out on the node topic and requests cross the cluster topic. */
public class JmsMessagingBridgeTest {

	/**
	 * The vm transport starts a broker inside the JVM on first connection and shares it among
	 * connections naming it, so the bridge and the test's consumer meet on one broker.
	 */
	static final String BROKER = "vm://rtc?broker.persistent=false&broker.useJmx=false";

	@BeforeClass
	public static void settings() {
		// Both factories point at the same broker; rtc.server names this node node1 among the two
		// cluster members.
		System.setProperty("rtc.jndi.jms/rtc4web_node_topic_factory", BROKER);
		System.setProperty("rtc.jndi.jms/rtc4web_node_topic", "rtc4web.node");
		System.setProperty("rtc.jndi.jms/rtc4web_cluster_topic_factory", BROKER);
		System.setProperty("rtc.jndi.jms/rtc4web_cluster_topic", "rtc4web.cluster");
		System.setProperty("rtc.server", "node1");
		System.setProperty("rtc.cluster.members", "node1,node2");
	}

	@Test
	public void changesReachTheNodeTopic() throws Exception {
		Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection();
		try {
			connection.start();
			// The consumer subscribes before the bridge sends, since a topic keeps nothing for
			// subscribers that arrive later.
			MessageConsumer node = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQTopic("rtc4web.node"));
			JmsMessagingBridge2 bridge = new JmsMessagingBridge2();
			bridge.sendToLocalNode(new UpdateEvent("s1", UpdateEvent.OP_CHANGE, "m", "map", "k", "v", 3, 1000L));
			// Waits up to 5 s; session id, container name and value arrive as string properties of
			// the message.
			Message m = node.receive(5000);
			assertEquals("s1", m.getStringProperty("session_id"));
			assertEquals("m", m.getStringProperty("container_name"));
			assertEquals("v", m.getStringProperty("value"));
			// A dormant notice goes out on the same topic with operation set to sessionDormant.
			bridge.sendSessionDormant("s1", 2000L);
			assertEquals("sessionDormant", node.receive(5000).getStringProperty("operation"));
			bridge.shutdown();
		} finally {
			connection.close();
		}
	}

	@Test
	public void changeRequestsCrossTheClusterTopic() throws Exception {
		JmsMessagingBridge2 bridge = new JmsMessagingBridge2();
		final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
		bridge.addRemoteChangeListener(new RemoteChangeRequestListener() {
			public void onRemoteChangeRequest(String sid, String type, String name, String op, String key, String value) {
				done.add(sid + " " + type + " " + name + " " + op + " " + key + "=" + value);
			}

			public void onFullUpdateRequest(String sid, String selector, String format) {
			}
		});
		// a request for node2 is left to node2; the one for this server (node1) comes back and is carried out here
		bridge.sendChangeRequestToCluster("node2", "s1", "map", "m", "change", "k", "other");
		bridge.sendChangeRequestToCluster("node1", "s1", "map", "m", "change", "k", "v");
		// The node2 request is sent first, so if it were delivered the first poll would give value
		// other and fail; poll returns null after 5 s when nothing arrives.
		assertEquals("s1 map m change k=v", done.poll(5, TimeUnit.SECONDS));
		bridge.shutdown();
	}

	/** A consumer that cannot be made (here for a malformed selector) is logged and tried again after a pause, not at once. */
	@Test
	public void aFailingReceiveIsRetriedAfterAPause() throws Exception {
		// Only records carrying an exception are kept, so the list counts reported consumer
		// failures.
		final List<LogRecord> failures = new CopyOnWriteArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getThrown() != null)
					failures.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger(JmsTopic.class.getName()).addHandler(handler);
		JmsTopic topic = new JmsTopic(JmsMessagingBridge2.RTC4WEB_NODE_CONNECTION_FACTORY, JmsMessagingBridge2.RTC4WEB_NODE_TOPIC);
		try {
			// "((" is not a valid message selector, so creating the consumer fails.
			topic.addListener("((", null);
			// In 1.5 s the first failure and at most one retry after the pause fit; retrying at
			// once would log far more than two.
			Thread.sleep(1500);
		} finally {
			// Runs in finally so the topic is reset and the handler detached even if the sleep is
			// interrupted.
			topic.reset();
			Logger.getLogger(JmsTopic.class.getName()).removeHandler(handler);
		}
		assertTrue(String.valueOf(failures.size()), failures.size() >= 1 && failures.size() <= 2);
	}

	@Test
	public void clusterUpdatesReachOnlyTheControllerThatWasBuilt() throws Exception {
		// no HTTP queue here: the queued controller fails to build and the blocking one takes its place
		assertEquals(BlockingUpdateController.class, UpdateController.getInstance().getClass());
		// A session with one map holding k=v; its reset selector yields an update carrying the
		// whole map, which is fired as a remote update.
		RealTimeSession rs = RealTimeSessionFactory.getInstanceWithMap("s-cluster", "m");
		rs.setMapAttribute("m", "k", "v");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// System.err is captured only around the firing and restored in finally.
		System.setErr(new PrintStream(err, true));
		MessagingBridge bridge = MessagingBridge.getInstance();
		try {
			bridge.fireRemoteUpdateOccured("s-cluster", rs.createResetSelector(), rs.getUpdate(rs.createResetSelector(), "json", false, false));
		} finally {
			System.setErr(stderr);
		}
		// after the capture: a shutdown that interrupts the worker's send in progress prints that send's failure
		bridge.shutdown();
		assertFalse(err.toString(), err.toString().contains("Exception"));
	}
}
