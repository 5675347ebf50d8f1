/*
 * Uses RoomServerFixture to check server-side recording from alice's room window. Bob starts a
 * recording over HTTP, and alice sees one notice dialog plus ServerRecordingStarted and a system
 * message. Alice then stops it and starts her own through ServerRecordingController, and
 * ViewRecordingsDialog lists both recordings. One listener gathers notifications into a
 * thread-safe list, and each step waits by spinning the display for up to 10 s.
 */
package com.ibm.rtc.meetings.recording.server;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.meetings.client.RoomServerFixture;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.client.RoomWindow;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.shelf.recordings.ViewRecordingsDialog;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

public class ServerRecordingTest {

	@AfterClass
	public static void closeDisplay() {
		RoomToolbarTest.closeDisplay();
	}

	@Test
	public void recordingBotRequestsAndRecordingsList() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		RoomServerFixture fixture = new RoomServerFixture();
		final RoomWindow window = fixture.open("alice", "Weekly");
		final Display display = window.getShell().getDisplay();
		Session session = SessionAdapter.getSession(window.getShell());
		final List<String> seen = new CopyOnWriteArrayList<String>();
		// Logs each notification as its type, plus a colon and the data when there is any, e.g.
		// createSystemMessage: Recording started at followed by the time.
		NotificationListener record = new NotificationListener() {
			public void notification(Notification n) {
				seen.add(n.getType() + (n.getData() != null ? ": " + n.getData() : ""));
			}
		};
		session.getNotificationCenter().addNotificationListener("ServerRecordingStarted", record);
		session.getNotificationCenter().addNotificationListener("ServerRecordingStopped", record);
		session.getNotificationCenter().addNotificationListener("createSystemMessage", record);

		// bob has the room recorded: the server's bot joins and records, and alice gets the notice once
		final String[] noticeTitle = new String[1];
		// Polls every 100 ms for the first visible shell other than the room window, keeps its
		// title and closes it. It then stops polling, so only one notice is handled.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s != window.getShell() && s.isVisible()) {
						noticeTitle[0] = s.getText();
						s.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		RoomServices bob = fixture.signIn("bob");
		// Bob's start request names format mov and recording name By bob, and the server must
		// answer 200.
		assertEquals(200, bob.httpRequest(HttpServiceWrapper.Method.POST, fixture.url + "/strecordings/" + session.getSpaceId() + "/start",
				new String[] { "format", "recordingName" }, new String[] { "mov", "By bob" }).getStatus());
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Both the notice and the first two notifications must be in before their order is
				// checked.
				return noticeTitle[0] != null && seen.size() >= 2;
			}
		}));
		assertEquals(Messages.existingRecordingDialog_Header, noticeTitle[0]);
		assertEquals("ServerRecordingStarted", seen.get(0));
		assertTrue(seen.get(1).startsWith("createSystemMessage: Recording started at "));

		// alice stops it and starts her own through the controller's requests
		ServerRecordingController controller = (ServerRecordingController) session.getController(ServerRecordingController.CONTROLLER_ID);
		controller.sendStopRecordingRequest();
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return seen.contains("ServerRecordingStopped");
			}
		}));
		controller.sendStartRecordingRequest("wmv", "Weekly meeting");
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				// A Started logged after the first Stopped shows that alice's own recording began.
				return seen.lastIndexOf("ServerRecordingStarted") > seen.indexOf("ServerRecordingStopped");
			}
		}));

		ViewRecordingsDialog dialog = new ViewRecordingsDialog(window.getShell());
		// Configured with the session's HTTP client and space id before fetching.
		dialog.configureRecordingInfo(session.getHttpClientManager(), session.getSpaceId(), "Weekly", true);
		List<String[]> rows = dialog.fetchRecordings();
		// Each row holds the name and then the format, with bob's recording listed first.
		assertEquals("By bob", rows.get(0)[0]);
		assertEquals("Weekly meeting", rows.get(1)[0]);
		assertEquals("wmv", rows.get(1)[1]);
		bob.shutdown();
		RoomToolbarTest.close(window);
		fixture.stop();
	}
}
