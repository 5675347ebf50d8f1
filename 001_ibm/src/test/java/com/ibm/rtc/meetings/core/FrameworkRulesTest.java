/*
 * Checks three framework rules without a server. The policy cache returns every value as text,
 * whatever its JSON type. The notification center keeps delivering after one listener throws, and
 * it passes the sender's type string through untouched. Rtc4webConnection.toUpdate groups raw
 * server events into one Update by container.
 */
package com.ibm.rtc.meetings.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.connection.Rtc4webConnection;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameworkRulesTest {

	@Test
	public void policiesReadAsTextWhateverTheirType() throws Exception {
		PolicyCache cache = PolicyCache.getPolicyCache();
		// Policies are stored per server URL and user; a boolean, a number and a string value are
		// all read back as strings below.
		cache.putPolicies("http://h", "u", JSONObject.parse("{\"ms.11\":{\"value\":true},\"ms.7\":{\"value\":100},\"ms.12\":{\"value\":\"false\"}}"));
		assertEquals("true", cache.getPolicyById("http://h", "u", "ms.11").getValue());
		assertEquals("100", cache.getPolicyById("http://h", "u", "ms.7").getValue());
		assertEquals("false", cache.getPolicyById("http://h", "u", "ms.12").getValue());
		// An id missing from the stored object gives null, and a user with nothing stored reports
		// no policies available.
		assertNull(cache.getPolicyById("http://h", "u", "recording.version"));
		assertFalse(cache.isPolicyAvailable("http://h", "other"));
	}

	@Test
	public void notificationsKeepTheSendersTypeAndSurviveAFailingListener() {
		NotificationCenter center = new NotificationCenter();
		final List<String> types = new ArrayList<String>();
		center.addNotificationListener("RecordingKeyframeEvent", new NotificationListener() {
			public void notification(Notification n) {
				// This listener always throws; the test passes only if the center still reaches
				// the second listener.
				throw new IllegalStateException("listener fault");
			}
		});
		center.addNotificationListener("RecordingKeyframeEvent", new NotificationListener() {
			public void notification(Notification n) {
				types.add(n.getType());
			}
		});
		String type = "RecordingKeyframeEvent";
		center.notify(this, type, null);
		assertEquals(1, types.size());
		// assertSame, not assertEquals: the listener must see the very String instance the sender
		// passed.
		assertSame(type, types.get(0));
	}

	@Test
	public void serverEventsBecomeOneUpdateByContainer() throws Exception {
		List<RealTimeSessionEvent> events = new ArrayList<RealTimeSessionEvent>();
		// Four events over two containers, with the meetings.map.tools event between UserMap
		// events. The update lists containers in first-seen order, and each container's operations
		// keep event order.
		for (String e : new String[] { "{\"cn\":\"UserMap\",\"op\":\"add\",\"key\":\"bob\",\"value\":\"bob\",\"time\":5}",
				"{\"cn\":\"meetings.map.tools\",\"op\":\"removeContainer\",\"time\":6}",
				"{\"cn\":\"UserMap\",\"op\":\"change\",\"key\":\"bob.userInfo\",\"value\":{\"clientType\":\"bot\"},\"time\":7}",
				"{\"cn\":\"UserMap\",\"op\":\"remove\",\"key\":\"bob.recording\",\"value\":\"true\",\"time\":8}" }) {
			events.add(new RealTimeSessionEvent(null, JSONObject.parse(e)) {
			});
		}
		// The true argument comes back as isRefresh on the update.
		Update update = Rtc4webConnection.toUpdate(events, true);
		assertTrue(update.isRefresh());
		assertEquals(Arrays.asList("UserMap", "meetings.map.tools"), update.getContainerNameList());
		assertTrue(update.getOperationsForContainer("meetings.map.tools").get(0).isMapRemoval());
		List<OperationMemento> ops = update.getOperationsForContainer("UserMap");
		// The "add" event reads back as a change whose key equals its value, both "bob".
		assertTrue(ops.get(0).isChange() && ops.get(0).getKey().equals(ops.get(0).getValue()));
		// The key "bob.userInfo" splits at the dot into prefix "bob" and suffix "userInfo"; the
		// object value stays readable as JSON.
		assertEquals("bob", ops.get(1).getKeyPrefix());
		assertEquals("userInfo", ops.get(1).getKeySuffix());
		assertEquals("bot", ops.get(1).getValueAsJson().get("clientType"));
		assertTrue(ops.get(2).isRemove());
		// The remove keeps its event's time, 8, as its timestamp.
		assertEquals(8, ops.get(2).getTimeStamp());
	}
}
