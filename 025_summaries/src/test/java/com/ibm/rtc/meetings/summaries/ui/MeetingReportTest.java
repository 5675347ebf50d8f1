/*
 * Checks the meeting report from two sides. The first test runs SaveMeetingMinutesAction in a live
 * room that has a chat line from bob. A timer presses Send in E-mail once the preview shows that
 * line, and the test then reads the mail written to the outbox folder and the RTF file it names.
 * The second test passes three transcript events straight to TranscriptSummaryCreator and checks
 * the HTML preview text.
 */
package com.ibm.rtc.meetings.summaries.ui;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.client.meeting.chat.Chat;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.meetings.client.RoomServerFixture;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.client.RoomWindow;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.documents.SharedSlidesTest;
import com.ibm.rtc.meetings.summaries.MeetingUsageObject;
import com.ibm.rtc.meetings.summaries.strings.Messages;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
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
		RoomServerFixture fixture = new RoomServerFixture();
		RoomWindow window = fixture.open("alice", "Weekly");
		Display display = window.getShell().getDisplay();
		Session session = SessionAdapter.getSession(window.getShell());
		final File outbox = Files.createTempDirectory("outbox").toFile();
		// The mail.outbox property points mail at a temp folder, whose files the test then counts
		// and reads.
		System.setProperty("mail.outbox", outbox.getPath());
		// bob's chat line
		RealTimeSession bob = fixture.signIn("bob").createRealTimeSession(session.getSpaceId());
		bob.join();
		// Bob joins in real time and posts the chat line the preview must show.
		new Chat(bob).sendChatMessage("Hello from bob");
		final ArrayList<?>[] meetings = new ArrayList<?>[1];
		// The subclass records the meeting list handed to the picker, then lets the normal dialog
		// show.
		SaveMeetingMinutesAction action = new SaveMeetingMinutesAction() {
			protected void showMeetingPickerDialog(ArrayList meetingTimeList) {
				meetings[0] = meetingTimeList;
				super.showMeetingPickerDialog(meetingTimeList);
			}
		};
		// the dialog's preview shows the chat line; then its Send in E-mail is pressed (else it is closed after 10 s)
		final String[] preview = new String[1];
		final long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms and reads each browser's text. Once that text contains bob's line, it
		// presses the matching Send in E-mail button and stops. After 10 s, shells with a browser
		// are closed and polling ends.
		display.timerExec(100, new Runnable() {
			public void run() {
				boolean late = System.currentTimeMillis() > end;
				for (Shell s : display.getShells()) {
					for (Browser b : SharedSlidesTest.findAll(s, Browser.class)) {
						preview[0] = String.valueOf(b.evaluate("return document.body ? document.body.innerText : ''"));
						for (Button button : SharedSlidesTest.findAll(s, Button.class)) {
							if (preview[0].contains("Hello from bob") && button.getText().equals(Messages.sendEmailBtnText)) {
								button.notifyListeners(SWT.Selection, new Event());
								return;
							}
						}
						if (late) {
							s.close();
						}
					}
				}
				if (!late) {
					display.timerExec(100, this);
				}
			}
		});
		action.init(window.getShell());
		assertTrue(action.isEnabled());
		action.run();
		assertTrue(spin(display, 15000, new Callable<Boolean>() {
			public Boolean call() {
				// Done when the meeting list has been captured and exactly one mail file exists.
				return meetings[0] != null && outbox.list().length == 1;
			}
		}));
		assertTrue(preview[0], preview[0].contains("alice joined the meeting") && preview[0].contains("bob\nHello from bob"));
		// the meeting going on now, with no end yet
		assertEquals(0L, ((MeetingUsageObject) meetings[0].get(0)).getLongEndTime());
		String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), "UTF-8");
		// Takes the path after "Attachment: ", which is 12 characters long.
		String rtf = mail.substring(mail.indexOf("Attachment: ") + 12).trim();
		assertTrue(rtf.startsWith(session.getBaseDirectory().getPath()) && rtf.endsWith(".rtf"));
		String report = new String(Files.readAllBytes(new File(rtf).toPath()), "UTF-8");
		// The RTF must record alice's join as userJoin, two spaces and her name.
		assertTrue(report, report.startsWith("{\\rtf1") && report.contains("userJoin  alice"));
		RoomToolbarTest.close(window);
		fixture.stop();
	}

	@Test
	public void transcriptNamesUsersFromTheirInfo() throws Exception {
		// The events are a userInfo event for u1, a question-tagged chat from u1, and u1 leaving.
		// The display name contains < and >.
		JSONArray events = JSONArray.parse("[{\"operation\":\"userInfo\",\"key\":\"u1\",\"operationTimeStamp\":0,"
				+ "\"value\":{\"displayName\":\"Ann <A>\",\"loginId\":\"u1\"}},"
				+ "{\"operation\":\"chatAdded\",\"key\":\"u1:1\",\"operationTimeStamp\":0,\"value\":{\"message\":\"hi\",\"tags\":[\"question\"]}},"
				+ "{\"operation\":\"userLeave\",\"key\":\"u1\",\"operationTimeStamp\":0,\"value\":\"u1\"}]");
		// Built with a null argument, which is enough to generate the preview from the events
		// alone.
		String html = new TranscriptSummaryCreator(null).generateSummaryPreview(events);
		// Names are taken from userInfo and HTML-escaped, so <A> shows as &lt;A&gt;.
		assertTrue(html, html.contains("Ann &lt;A&gt; joined the meeting"));
		assertTrue(html, html.contains("Question") && html.contains("hi"));
		assertTrue(html, html.contains("Ann &lt;A&gt; left the meeting"));
	}
}
