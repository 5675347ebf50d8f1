/*
 * Drives a meeting room window end to end under SWT, then checks its toolbar and hand raising. A
 * fixture server gets recording allowed, one user's room window opens, and a second participant
 * joins through the client library. The static helpers spin, close and closeDisplay are shared
 * with other UI tests, which pump the same display on the test thread. spin is the only wait, so
 * each wait is bounded by its millis argument. findToolBar and findRoomToolbar search the shell's
 * widget tree depth first.
 */
package com.ibm.rtc.meetings.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.client.meeting.participants.ParticipantInfo;
import com.ibm.rtc.client.meeting.participants.Participants;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.next.toolbars.RoomToolbar;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

public class RoomToolbarTest {

	/** Runs the display until done holds or the time is up. */
	public static boolean spin(Display display, long millis, Callable<Boolean> done) throws Exception {
		// done is checked before each dispatch, so a condition that already holds returns at once.
		// When no event is pending the loop sleeps 10 ms instead of spinning. After the deadline
		// done gets one last check, so a condition met by the last dispatched event still counts.
		// The caller must be on the display's thread, as readAndDispatch requires.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (done.call()) {
				return true;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		return done.call();
	}

	/**
	 * The UI tests run on the test runner's thread (so no JUnit timeout: their waits are bounded)
	 * and dispose their display when done, as other parts' UI tests make their own.
	 */
	@AfterClass
	public static void closeDisplay() {
		// getCurrent is null when this thread never created a display, for example when every UI
		// test was skipped, and then nothing is disposed.
		if (Display.getCurrent() != null) {
			Display.getCurrent().dispose();
		}
	}

	/** Closes the window once the updates already queued for it have run. */
	public static void close(RoomWindow window) {
		// The first loop runs updates already queued while the shell still exists; the second
		// handles the events that disposing it queues.
		Display display = window.getShell().getDisplay();
		while (display.readAndDispatch()) {
		}
		window.getShell().dispose();
		while (display.readAndDispatch()) {
		}
	}

	@Test
	public void roomWindowShowsToolbarAndHandsRaised() throws Exception {
		// Skipped rather than failed without an X display, since SWT needs one to open the window.
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		RoomServerFixture fixture = new RoomServerFixture();
		// Granted before the window opens; the expected ids below include the server recording
		// status and start actions.
		fixture.allowServerRecording("alice");
		final RoomWindow window = fixture.open("alice", "Weekly");
		final Display display = window.getShell().getDisplay();
		final ToolBar bar = findToolBar(window.getShell());
		final List<String> ids = new ArrayList<String>();
		// The toolbar fills asynchronously, so the id list is rebuilt on every poll. The wait ends
		// once exactly five items are present, and their order is checked next.
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				ids.clear();
				for (ToolItem item : bar.getItems()) {
					ids.add(((ActionContributionItem) item.getData()).getAction().getId());
				}
				return ids.size() == 5;
			}
		}));
		// left actions by display order, then those at 1000 and above; the tools menu holds the rest
		assertEquals(Arrays.asList("com.ibm.rtc.meetings.next.toolbars.roomTools", "com.ibm.rtc.meetings.next.toolbars.handRaise", "com.ibm.rtc.spaces.viewerActions.record",
				"com.ibm.rtc.meetings.recording.server.status", "com.ibm.rtc.meetings.recording.server.start"), ids);
		List<String> tools = new ArrayList<String>();
		// The roomTools menu holds actions not placed on the bar. containsAll only requires these
		// two among them, and the message shows the whole list on failure.
		for (IContributionItem item : findRoomToolbar(window.getShell()).getToolsMenuManager().getItems()) {
			tools.add(((ActionContributionItem) item).getAction().getId());
		}
		assertTrue(tools.toString(), tools.containsAll(Arrays.asList("com.ibm.rtc.meetings.recording.server.view", "com.ibm.rtc.meetings.summaries.saveMeetingReport")));

		// bob, a client library participant, sees alice's hand go up, and alice sees his
		RoomServices bobsRooms = fixture.signIn("bob");
		// The second user's session joins the same space as the window's session, whose id is
		// found through the shell.
		RealTimeSession bob = bobsRooms.createRealTimeSession(SessionAdapter.getSession(window.getShell()).getSpaceId());
		final Participants bobsView = new Participants(bob);
		bob.join();
		bob.startUpdates();
		((AbstractMeetingAction) ((ActionContributionItem) bar.getItem(1).getData()).getAction()).run();
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Null until the second user's view has received alice; the attribute is text, so
				// it is compared with "true".
				ParticipantInfo alice = bobsView.getParticipantMap().get("alice");
				return alice != null && "true".equals(alice.getAttribute("handRaise"));
			}
		}));
		// The second user raises his own hand through his participants view; the window must then
		// list him as "bob (hand raised)".
		bobsView.setAttribute(bobsRooms.getUserId(), "handRaise", "true");
		assertTrue(spin(display, 10000, new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.asList(window.getParticipantLines()).contains("bob (hand raised)");
			}
		}));
		// Teardown order: client session, then window, then server.
		bob.shutdown();
		close(window);
		fixture.stop();
	}

	static RoomToolbar findRoomToolbar(Composite c) {
		// Depth-first: the first RoomToolbar in child order wins, and null means none was found.
		for (Control child : c.getChildren()) {
			if (child instanceof RoomToolbar) {
				return (RoomToolbar) child;
			}
			if (child instanceof Composite && findRoomToolbar((Composite) child) != null) {
				return findRoomToolbar((Composite) child);
			}
		}
		return null;
	}

	static ToolBar findToolBar(Composite c) {
		// Same depth-first search for the first plain SWT ToolBar; the room window's action bar is
		// expected to be the first one reached.
		for (Control child : c.getChildren()) {
			if (child instanceof ToolBar) {
				return (ToolBar) child;
			}
			if (child instanceof Composite) {
				ToolBar t = findToolBar((Composite) child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
