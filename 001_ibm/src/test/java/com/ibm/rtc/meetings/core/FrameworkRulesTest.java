package com.ibm.rtc.meetings.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FrameworkRulesTest {

	@Test
	public void policiesReadAsTextWhateverTheirType() throws Exception {
		PolicyCache cache = PolicyCache.getPolicyCache();
		cache.putPolicies("http://h", "u", JSONObject.parse("{\"ms.11\":{\"value\":true},\"ms.7\":{\"value\":100},\"ms.12\":{\"value\":\"false\"}}"));
		assertEquals("true", cache.getPolicyById("http://h", "u", "ms.11").getValue());
		assertEquals("100", cache.getPolicyById("http://h", "u", "ms.7").getValue());
		assertEquals("false", cache.getPolicyById("http://h", "u", "ms.12").getValue());
		assertNull(cache.getPolicyById("http://h", "u", "recording.version"));
		assertFalse(cache.isPolicyAvailable("http://h", "other"));
	}

	@Test
	public void notificationsKeepTheSendersTypeAndSurviveAFailingListener() {
		NotificationCenter center = new NotificationCenter();
		final List<String> types = new ArrayList<String>();
		center.addNotificationListener("RecordingKeyframeEvent", new NotificationListener() {
			public void notification(Notification n) {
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
		assertSame(type, types.get(0));
	}
}
