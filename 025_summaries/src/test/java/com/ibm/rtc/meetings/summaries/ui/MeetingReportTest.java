package com.ibm.rtc.meetings.summaries.ui;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.meetings.client.LoopbackRoom;
import com.ibm.rtc.meetings.client.MeetingServerFixture;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.client.RoomWindow;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.summaries.MeetingUsageObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

public class MeetingReportTest {

	@AfterClass
	public static void closeDisplay() {
		RoomToolbarTest.closeDisplay();
	}

	@Test
	public void meetingListReportSavedAndMailed() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		final MeetingServerFixture server = new MeetingServerFixture();
		RoomWindow window = RoomToolbarTest.openRoom(server, new LoopbackRoom(), "alice", true);
		Display display = window.getShell().getDisplay();
		Session session = SessionAdapter.getSession(window.getShell());
		final File outbox = Files.createTempDirectory("outbox").toFile();
		System.setProperty("mail.outbox", outbox.getPath());
		final ArrayList<?>[] meetings = new ArrayList<?>[1];
		SaveMeetingMinutesAction action = new SaveMeetingMinutesAction() {
			protected void showMeetingPickerDialog(ArrayList meetingTimeList) {
				meetings[0] = meetingTimeList;
			}
		};
		action.init(window.getShell());
		assertTrue(action.isEnabled());
		action.run();
		action.downloadMeetingTranscript(1000, 2000, true);
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return meetings[0] != null && outbox.list().length == 1;
			}
		}));
		assertEquals(2000L, ((MeetingUsageObject) meetings[0].get(0)).getLongEndTime());
		assertTrue(server.requests.toString().contains("GET /summary/report/room1/rtf?startDate=1000&endDate=2000&locale="));
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
		String rtf = mail.substring(mail.indexOf("Attachment: ") + 12).trim();
		assertTrue(rtf.startsWith(session.getBaseDirectory().getPath()) && rtf.endsWith(".rtf"));
		assertEquals("{\\rtf1 Meeting report}", new String(Files.readAllBytes(new File(rtf).toPath()), "UTF-8"));
		RoomToolbarTest.close(window);
		server.stop();
	}

	@Test
	public void transcriptNamesUsersFromTheirInfo() throws Exception {
		JSONArray events = JSONArray.parse("[{\"operation\":\"userInfo\",\"key\":\"u1\",\"operationTimeStamp\":0,"
				+ "\"value\":{\"displayName\":\"Ann <A>\",\"loginId\":\"u1\"}},"
				+ "{\"operation\":\"chatAdded\",\"key\":\"u1:1\",\"operationTimeStamp\":0,\"value\":{\"message\":\"hi\",\"tags\":[\"question\"]}},"
				+ "{\"operation\":\"userLeave\",\"key\":\"u1\",\"operationTimeStamp\":0,\"value\":\"u1\"}]");
		String html = new TranscriptSummaryCreator(null).generateSummaryPreview(events);
		assertTrue(html, html.contains("Ann &lt;A&gt; joined the meeting"));
		assertTrue(html, html.contains("Question") && html.contains("hi"));
		assertTrue(html, html.contains("Ann &lt;A&gt; left the meeting"));
	}
}
