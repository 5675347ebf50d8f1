/*
 * Exercises the recording preferences in three ways. They are the plug-in's defaults and
 * preference page on a live display, the expansion of a ${VAR} prefix in the storage location, and
 * RecordingSpaceDialog's free-space figure. Methods run in name order, so the display test runs
 * first against the plug-in's own store. The later tests then replace the preferences with
 * in-memory stores through RecordingPreferenceUtil.setPreferences.
 */
package com.ibm.rtc.meetings.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.client.PluginHost;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceConstants;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceInitializer;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferences;
import com.ibm.rtc.meetings.recording.ui.RecordingSpaceDialog;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The recording preferences: the plug-in's defaults, the preference page, and the storage
 * location's ${VAR} expansion.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordingPreferencesTest {

	@AfterClass
	public static void closeDisplay() {
		RoomToolbarTest.closeDisplay();
	}

	@Test
	public void defaultsAndThePreferencePage() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		File home = new File(System.getProperty("java.io.tmpdir"), "rec-home-" + System.nanoTime());
		// user.home is pointed at a new temp folder before the plug-in starts. The default
		// location is therefore computed under it, and its creation can be checked.
		System.setProperty("user.home", home.getPath());
		PluginHost.start();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// defaults: the URL notice on, the storage location under the home folder (made)
		assertTrue(RecordingPreferenceUtil.isUrlNoticePref());
		File location = new File(home, RecordingPreferenceInitializer.REC_DEFAULT_SUBDIR);
		assertEquals(location.getPath(), RecordingPreferenceUtil.getRecLocalFileLocation());
		// The default folder must exist, not merely be named.
		assertTrue(location.isDirectory());
		Shell shell = new Shell(Display.getDefault());
		RecordingPreferences page = new RecordingPreferences();
		page.init(Activator.getDefault().getWorkbench());
		page.createControl(shell);
		File other = new File(home, "recordings");
		// Finds the text field by its current value, the default location, and types the new path
		// into it.
		text((Composite) page.getControl(), location.getPath()).setText(other.getPath());
		// performOk must write the store and also create the new folder.
		assertTrue(page.performOk());
		assertEquals(other.getPath(), store.getString(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC));
		assertEquals(other.getPath(), RecordingPreferenceUtil.getRecLocalFileLocation());
		assertTrue(other.isDirectory());
		shell.dispose();
	}

	@Test
	public void locationExpandsAVariableBeforeTheFirstSeparator() {
		PreferenceStore store = new PreferenceStore();
		// ${HOME}/rec is expanded using the environment variable of that name.
		store.setValue(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC, "${HOME}" + File.separator + "rec");
		RecordingPreferenceUtil.setPreferences(store);
		assertEquals(System.getenv("HOME") + File.separator + "rec", RecordingPreferenceUtil.getRecLocalFileLocation());
		// without a separator the text stays as written
		store.setValue(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC, "${HOME}");
		RecordingPreferenceUtil.setPreferences(store);
		assertEquals("${HOME}", RecordingPreferenceUtil.getRecLocalFileLocation());
	}

	@Test
	public void freeSpaceInWholeMegabytesOrZeroWhenUnknown() {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		long mb = tmp.getUsableSpace() / (1024L * 1024L);
		int free = RecordingSpaceDialog.getAvaliableMbFreeSpace(tmp.getPath());
		// Free space moves between the two reads, so a tolerance of the larger of 64 MB and 1% is
		// allowed; with 50000 MB free that is 500 MB.
		assertTrue(free + " vs " + mb, Math.abs(free - mb) <= Math.max(64, mb / 100));
		// A path that does not exist gives 0.
		assertEquals(0, RecordingSpaceDialog.getAvaliableMbFreeSpace(new File(tmp, "no-such-" + System.nanoTime()).getPath()));
	}

	/** The text field showing that value. */
	private static Text text(Composite parent, String value) {
		// Searches depth-first through nested composites. The first match wins, and null means no
		// field shows the value.
		for (Control c : parent.getChildren()) {
			if (c instanceof Text && value.equals(((Text) c).getText())) {
				return (Text) c;
			}
			// Searches the child once to test for a match and again to return it.
			if (c instanceof Composite && text((Composite) c, value) != null) {
				return text((Composite) c, value);
			}
		}
		return null;
	}
}
