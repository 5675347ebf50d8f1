/*
 * Checks that PauseRecordAction and StopRecordingAction, both enabled by hand first, end up
 * enabled only when ms.11 holds the text true. They must end up disabled when it is false or
 * absent.
 */
package com.ibm.rtc.meetings.recording.ui;

import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.policy.Policy;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Policy ms.11 (recordings) read one way by the recording actions: on only when it is "true".
 */
public class RecordingPolicyTest {

	@Test
	public void pauseAndStopAreDisabledUnlessRecordingsAreAllowed() {
		Map<String, Policy> policies = new HashMap<String, Policy>();
		// null stands for no ms.11 entry, and the map is emptied for that round.
		for (String value : new String[] { "true", "false", null }) {
			if (value != null) {
				policies.put("ms.11", new Policy("ms.11", value));
			} else {
				policies.clear();
			}
			PauseRecordAction pause = new PauseRecordAction();
			StopRecordingAction stop = new StopRecordingAction();
			pause.setEnabled(true);
			stop.setEnabled(true);
			pause.handlePolicyAvailable(policies);
			stop.handlePolicyAvailable(policies);
			// "true".equals(null) is false, so the absent case expects both actions disabled.
			assertTrue(value, pause.isEnabled() == "true".equals(value));
			assertTrue(value, stop.isEnabled() == "true".equals(value));
		}
	}
}
