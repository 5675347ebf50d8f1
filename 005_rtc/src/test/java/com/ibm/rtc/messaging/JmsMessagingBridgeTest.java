package com.ibm.rtc.messaging;

import static org.junit.Assert.assertEquals;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Test;

import com.ibm.rtc.polled.UpdateEvent;

/** With the node topic bound, session changes and activity go out on it. */
public class JmsMessagingBridgeTest {

	@Test
	public void changesReachTheNodeTopic() throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://rtc?broker.persistent=false&broker.useJmx=false");
		ActiveMQTopic topic = new ActiveMQTopic("rtc4web.node");
		Context ctx = new InitialContext();
		ctx.rebind(JmsMessagingBridge2.RTC4WEB_NODE_CONNECTION_FACTORY, factory);
		ctx.rebind(JmsMessagingBridge2.RTC4WEB_NODE_TOPIC, topic);
		Connection connection = factory.createConnection();
		try {
			connection.start();
			MessageConsumer node = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(topic);
			JmsMessagingBridge2 bridge = new JmsMessagingBridge2();
			bridge.sendToLocalNode(new UpdateEvent("s1", UpdateEvent.OP_CHANGE, "m", "map", "k", "v", 3, 1000L));
			Message m = node.receive(5000);
			assertEquals("s1", m.getStringProperty("session_id"));
			assertEquals("m", m.getStringProperty("container_name"));
			assertEquals("v", m.getStringProperty("value"));
			bridge.sendSessionDormant("s1", 2000L);
			assertEquals("sessionDormant", node.receive(5000).getStringProperty("operation"));
			bridge.shutdown();
		} finally {
			connection.close();
			ctx.unbind(JmsMessagingBridge2.RTC4WEB_NODE_CONNECTION_FACTORY);
			ctx.unbind(JmsMessagingBridge2.RTC4WEB_NODE_TOPIC);
		}
	}
}
