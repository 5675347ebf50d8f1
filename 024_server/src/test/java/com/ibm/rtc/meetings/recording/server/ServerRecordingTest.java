package com.ibm.rtc.meetings.recording.server;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.client.LoopbackRoom;
import com.ibm.rtc.meetings.client.MeetingServerFixture;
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
	public void startStopAndTheRecordingBot() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		final MeetingServerFixture server = new MeetingServerFixture();
		final LoopbackRoom room = new LoopbackRoom();
		final RoomWindow window = RoomToolbarTest.openRoom(server, room, "alice", true);
		final Display display = window.getShell().getDisplay();
		Session session = SessionAdapter.getSession(window.getShell());
		final List<String> seen = new CopyOnWriteArrayList<String>();
		NotificationListener record = new NotificationListener() {
			public void notification(Notification n) {
				seen.add(n.getType() + (n.getData() != null ? ": " + n.getData() : ""));
			}
		};
		session.getNotificationCenter().addNotificationListener("ServerRecordingStarted", record);
		session.getNotificationCenter().addNotificationListener("ServerRecordingStopped", record);
		session.getNotificationCenter().addNotificationListener("createSystemMessage", record);

		// a bot records while nobody here asked for it: the one-time notice opens
		final String[] noticeTitle = new String[1];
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
		room.put("UserMap", "bot", "bot");
		room.put("UserMap", "bot.userInfo", "{\"clientType\":\"bot\"}");
		room.put("UserMap", "bot.recording", "true");
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return noticeTitle[0] != null && seen.size() >= 2;
			}
		}));
		assertEquals(Messages.existingRecordingDialog_Header, noticeTitle[0]);
		assertEquals("ServerRecordingStarted", seen.get(0));
		assertTrue(seen.get(1).startsWith("createSystemMessage: Recording started at "));
		room.remove("UserMap", "bot.recording");
		assertTrue(seen.get(2).equals("ServerRecordingStopped"));

		ServerRecordingController controller = (ServerRecordingController) session.getController(ServerRecordingController.CONTROLLER_ID);
		controller.sendStartRecordingRequest("wmv", "Weekly meeting");
		controller.sendStopRecordingRequest();
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return server.requests.toString().contains("POST /strecordings/room1/stop");
			}
		}));
		assertTrue(server.requests.contains("POST /strecordings/room1/start format=wmv&recordingName=Weekly+meeting"));

		ViewRecordingsDialog dialog = new ViewRecordingsDialog(window.getShell());
		dialog.configureRecordingInfo(session.getHttpClientManager(), "room1", "Room 1", true);
		assertEquals("Weekly", dialog.fetchRecordings().get(0)[0]);
		RoomToolbarTest.close(window);
		server.stop();
	}
}
