/*
 * Opens two real room windows on a loopback room backed by the REST fixture, with alice as manager
 * and bob as a plain participant. It drives alice's recording drop-down through start, pause,
 * resume and stop. After each step it spins the SWT display until bob's participant list shows
 * alice's recording or paused attribute, while a repeating timer presses the default button of any
 * dialog that appears. The recording file left in the chosen folder is then read with
 * ArchivePipelineTest.records, to check that the frame and page changes were kept in order and the
 * change made while paused was not. The test is skipped when DISPLAY is not set.
 */
package com.ibm.rtc.meetings.recording;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.client.LoopbackRoom;
import com.ibm.rtc.meetings.client.PluginHost;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.client.RoomWindow;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.appkit.image.ImageCanvas;
import com.ibm.rtc.meetings.documents.slides.ui.SlidesRecorder;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.ui.RecordingDropdownAction;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtccore.connection.HttpClientManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * Record, pause, resume and stop from the room's recording drop-down, as another participant sees
 * it, and the recording file it leaves in the storage location.
 */
public class RecordingDropdownTest {

	/**
	 * Closes the shared display once all tests have run, through the toolbar test's helper.
	 */
	@AfterClass
	public static void closeDisplay() {
		RoomToolbarTest.closeDisplay();
	}

	@Test
	public void recordPauseStopFromTheDropDown() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		File dir = new File(System.getProperty("java.io.tmpdir"), "rec-dropdown-" + System.nanoTime());
		dir.mkdirs();
		MeetingServerFixture server = new MeetingServerFixture();
		LoopbackRoom room = new LoopbackRoom();
		// Only alice is opened as a manager; it is her drop-down that must become visible and
		// usable.
		final RoomWindow window = openRoom(server, room, "alice", true);
		final Display display = window.getShell().getDisplay();
		// Set after the room opens and before recording starts, so the new recording is stored in
		// dir.
		RecordingPreferenceUtil.setRecLocalFileLocation(dir.getPath());
		final Session session = SessionAdapter.getSession(window.getShell());
		final ActionController actions = (ActionController) session.getController(ActionController.CONTROLLER_ID);
		final RoomWindow bobsWindow = openRoom(server, room, "bob", false);
		Session bob = SessionAdapter.getSession(bobsWindow.getShell());
		final ParticipantListController bobsView = ParticipantListController.getController(bob);
		// Waits up to 5 s, pumping events, until alice's actions are registered and bob's list
		// knows alice.
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return actions.getActionById("com.ibm.rtc.spaces.viewerActions.start") != null && bobsView.getParticipantByName("alice") != null;
			}
		}));
		final RecordingDropdownAction dropdown = (RecordingDropdownAction) actions.getActionById("com.ibm.rtc.spaces.viewerActions.record");
		// the record permission and policy ms.11 = true
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return dropdown.isVisible();
			}
		}));
		// the slides viewer's canvas and its recorder
		ScrolledComposite scrolled = new ScrolledComposite(window.getShell(), SWT.NONE);
		// The canvas posts its images under SlidesRecorder's notification name on the session's
		// center. That is why rendering on it later yields the F record in the file.
		ImageCanvas canvas = new ImageCanvas(scrolled, SWT.NONE, SlidesRecorder.IMAGE_NOTIFICATION);
		canvas.setNotificationCenter(session.getNotificationCenter());
		new SlidesRecorder(session, canvas);
		// the URL notice (start recording) and the notices that the meeting is being recorded
		final List<String> answered = new ArrayList<String>();
		// Every 100 ms, as long as alice's window lives, it presses the default button of each
		// visible dialog and logs "title: button", so notices never block the test.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && s.getDefaultButton() != null) {
						answered.add(s.getText() + ": " + s.getDefaultButton().getText());
						s.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
				if (!window.getShell().isDisposed()) {
					// Reschedules itself; the chain ends once alice's shell is disposed.
					display.timerExec(100, this);
				}
			}
		});
		choose(dropdown, Messages.recordAction_button_StartRecording);
		final RecordingController controller = (RecordingController) session.getController(RecordingController.CONTROLLER_ID);
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				// Recording is confirmed both locally and by bob seeing alice's recording
				// attribute as true.
				return controller.hasActiveRecording() && "true".equals(bobsView.getParticipantByName("alice").getAttributeValue("recording"));
			}
		}));
		assertTrue(RecordingParticipantList.areOtherParticipantsRecording(bob));
		// The first dialog answered must be the recording notice, confirmed with its Start
		// Recording button.
		assertEquals(Messages.recordingNoticesDialog_Header + ": " + Messages.button_Start_Recording, answered.get(0));
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.asList(bobsWindow.getParticipantLines()).contains("alice (recording)");
			}
		}));
		File file = controller.getActiveRecording().getStoragePath();
		// The file lies directly in the folder set above.
		assertEquals(dir, file.getParentFile());
		Image page = new Image(display, 40, 30);
		// Rendering on the canvas produces the frame expected as F ahead of the page 2 record.
		canvas.renderImage(page, 0, 0);
		// Put before pausing, so this page change must be in the file.
		room.put("ProjectorMap", "page", "2");
		choose(dropdown, Messages.pauseRecordAction_tooltip_PauseRecording);
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return "true".equals(bobsView.getParticipantByName("alice").getAttributeValue("paused"));
			}
		}));
		// The pause shows in the static flag and makes bob no longer count alice as recording.
		assertTrue(RecordingController.paused);
		assertFalse(RecordingParticipantList.areOtherParticipantsRecording(bob));
		// Moved while paused, so this change must be missing from the file.
		room.put("ProjectorMap", "page", "3");
		choose(dropdown, Messages.pauseRecordAction_tooltip_ResumeRecording);
		room.put("ProjectorMap", "page", "4");
		choose(dropdown, Messages.recordAction_tooltip_StopRecording);
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return "false".equals(bobsView.getParticipantByName("alice").getAttributeValue("recording"));
			}
		}));
		assertFalse(controller.hasActiveRecording());
		// the page moves and the page's frame, in order; nothing from the pause
		List<String> records = ArchivePipelineTest.records(file, null);
		List<String> seen = new ArrayList<String>();
		for (String r : records) {
			if (r.startsWith("F") || r.contains("ProjectorMap\tpage")) {
				seen.add(r.startsWith("F") ? "F" : r.substring(r.indexOf("page")));
			}
		}
		assertEquals("[F, page\t2\tC\n, page\t4\tC\n]", seen.toString());
		page.dispose();
		RoomToolbarTest.close(bobsWindow);
		RoomToolbarTest.close(window);
		server.stop();
	}

	/** Opens the drop-down and chooses its entry of that text. */
	private static void choose(RecordingDropdownAction dropdown, String text) {
		// A menu is built for the drop-down's shell on each call. The matching entry must be
		// enabled, and a failed assertion names its text.
		Menu menu = dropdown.getMenu(dropdown.getShell());
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text)) {
				assertTrue(text, item.isEnabled());
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	/** The user's room window on the loopback room, with the policies of the server fixture. */
	private static RoomWindow openRoom(MeetingServerFixture server, LoopbackRoom room, String user, boolean manager) throws Exception {
		// The plug-in host is started before each window, for both users.
		PluginHost.start();
		Session session = new Session(server.url(), "room1", user, new HttpClientManager(server.url()));
		if (manager) {
			// The manager list holds just this user.
			session.setManagers(Arrays.asList(user));
		}
		RoomWindow window = new RoomWindow(Display.getDefault(), session);
		// Joins through the loopback room's connection for this user, so both windows share the
		// room's state.
		window.join(room.connect(user));
		window.getShell().open();
		return window;
	}
}
