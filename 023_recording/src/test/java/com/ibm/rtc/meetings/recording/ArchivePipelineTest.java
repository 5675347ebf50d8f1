/*
 * Drives the recording capture path end to end without a UI. A RecordingController or an
 * ArchiveManager is bound to a Session, events are posted through the session's notification
 * center, and the resulting file is read back by records and compared as a list of record strings.
 * The reader expects a four-byte REC1 magic and then a series of records. Each record is a
 * one-byte kind, an eight-byte value that is skipped, a four-byte length and that many data bytes.
 * C records come back as C plus their text, W records as their two integers, and any other kind as
 * its letter alone, with A data optionally collected.
 */
package com.ibm.rtc.meetings.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceConstants;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.utils.WaveHeader;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.connection.HttpClientManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.junit.Test;

/**
 * The capture and archive pipeline: what the room shows and says goes into the recording file.
 */
public class ArchivePipelineTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own folder name under
	 * the temp directory.
	 */
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "rec-archive-" + System.nanoTime());
	/**
	 * The controller and the archive manager listen on this session's notification center, which
	 * is where every event in these tests is posted.
	 */
	private final Session session = new Session("http://127.0.0.1:9", "room1", "alice", new HttpClientManager("http://127.0.0.1:9"));

	@Test(timeout = 20000)
	public void controlUpdatesFramesAndSoundGoIntoTheFile() throws Exception {
		RecordingController controller = controllerStoringIn(dir);
		Recording recording = controller.createLocalRecording();
		controller.startRecording(recording);
		// A control update, expected back as the C record that leads the list.
		session.processUpdate(update("ProjectorMap", "page", "1"));
		// A 4x3 24-bit keyframe, expected in the file as the F record.
		session.getNotificationCenter().notify(this, "RecordingKeyframeEvent",
				new FrameEvent(new ImageData(4, 3, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)), 4, 3, 0));
		// the call's sound, as the telephony hands it over: a wave file
		byte[] pcm = new byte[3200];
		// The bytes run 0, 1, ... 255, 0, ..., so the final comparison catches shifted or
		// reordered sound data.
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) i;
		}
		File wav = new File(dir, "call.wav");
		FileOutputStream out = new FileOutputStream(wav);
		// The header is 8000 Hz, 16-bit and mono for 3200 bytes. The archive is expected to note
		// the format as W8000/1 and to keep only the samples that follow the header.
		out.write(new WaveHeader(8000, true, false, pcm.length).getHeader());
		out.write(pcm);
		out.close();
		session.getNotificationCenter().notify(this, Capture.CAPTURE_EVENT, new RecordedAudio(wav, 0));
		controller.finalizeRecording(recording, false);
		controller.stopRecording(recording);
		// The local file is expected to be the storage path itself.
		assertEquals(recording.getStoragePath(), recording.getLocalFile());
		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		List<String> records = records(recording.getStoragePath(), sound);
		// The 3200 sound bytes arrive as two A records. Their data joined must equal pcm, which
		// shows the wave header is not archived.
		assertEquals("[CProjectorMap\tpage\t1\tC\n, F, M, W8000/1, A, A]", records.toString());
		assertArrayEquals(pcm, sound.toByteArray());
	}

	/**
	 * Sets the recording preferences to a fresh in-memory PreferenceStore whose storage location
	 * is location, then creates a controller and initialises it on the shared session.
	 */
	private RecordingController controllerStoringIn(File location) {
		PreferenceStore store = new PreferenceStore();
		store.setValue(RecordingPreferenceConstants.PREF_REC_LOCAL_FILE_LOC, location.getPath());
		RecordingPreferenceUtil.setPreferences(store);
		RecordingController controller = new RecordingController();
		controller.init(session);
		return controller;
	}

	/**
	 * A storage location that exists as a plain file must make startRecording throw
	 * IllegalStateException and must leave no active recording.
	 */
	@Test(timeout = 20000)
	public void aStorageLocationThatCannotBeWrittenStartsNoRecording() throws Exception {
		// the storage location is a file, not a folder
		dir.mkdirs();
		File location = new File(dir, "recordings");
		// Creates an empty file where the recording folder would be.
		new FileOutputStream(location).close();
		RecordingController controller = controllerStoringIn(location);
		Recording recording = controller.createLocalRecording();
		try {
			controller.startRecording(recording);
			fail("a recording started that writes nothing");
		} catch (IllegalStateException e) {
			// the recording file could not be created
		}
		assertFalse(controller.hasActiveRecording());
	}

	/**
	 * Routing through ArchiveManager: an update before the pause is kept and one during the pause
	 * is dropped. An object that is not an update is ignored, and an update posted after close is
	 * not written.
	 */
	@Test(timeout = 20000)
	public void eventsArePausedIgnoredByKindAndNotTakenAfterClose() throws Exception {
		File file = new File(dir, "routing.rec");
		// Writes to routing.rec and listens for capture events posted on this session.
		ArchiveManager manager = ArchiveManager.getArchiveManager(session, file, false);
		capture(update("M", "a", "1"));
		manager.pauseArchiving();
		capture(update("M", "b", "2"));
		manager.restartArchieving();
		capture("not a capture");
		capture(update("M", "c", "3"));
		manager.close();
		// Posted after close, so the file read below must not contain it.
		capture(update("M", "d", "4"));
		assertEquals("[CM\ta\t1\tC\n, CM\tc\t3\tC\n]", records(file, null).toString());
	}

	private void capture(Object event) {
		session.getNotificationCenter().notify(this, Capture.CAPTURE_EVENT, event);
	}

	/**
	 * An Update holding a single CHANGE of key to value in map. Archived, it reads back as map,
	 * key, value and C separated by tabs and ending in a newline, e.g. CM\ta\t1\tC\n.
	 */
	static Update update(String map, String key, String value) {
		Update update = new Update(false);
		update.addOperation(new OperationMemento(map, key, value, 0, OperationMemento.CHANGE));
		return update;
	}

	/** The file's records: kind, then the text of a control record or the format of the sound. */
	static List<String> records(File file, ByteArrayOutputStream sound) throws IOException {
		// DataInputStream reads big-endian, which is how the length and the skipped eight-byte
		// value are taken.
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		List<String> records = new ArrayList<String>();
		try {
			byte[] magic = new byte[4];
			in.readFully(magic);
			assertTrue(new String(magic, "US-ASCII").equals("REC1"));
			// available() on the file stream tells whether bytes remain. A record cut short would
			// end in an EOFException from readFully.
			while (in.available() > 0) {
				char kind = (char) in.readByte();
				in.readLong();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (kind == 'C') {
					records.add("C" + new String(data, "UTF-8"));
				} else if (kind == 'W') {
					DataInputStream f = new DataInputStream(new java.io.ByteArrayInputStream(data));
					// The W data holds two big-endian ints, listed as first/second, e.g. W8000/1.
					records.add("W" + f.readInt() + "/" + f.readInt());
				} else {
					records.add(String.valueOf(kind));
					// A data is copied into sound only when a buffer was passed; otherwise only
					// the kind letter is listed.
					if (kind == 'A' && sound != null) {
						sound.write(data);
					}
				}
			}
		} finally {
			in.close();
		}
		return records;
	}
}
