/*
 * Checks the 44-byte WaveHeader layout in both directions, and how SEAudioOutputStream feeds an
 * AppInputModuleStream sink. The first write's header is removed, each block passed on is stamped
 * with a time in milliseconds, and blocks are dropped while RecordingController's static paused or
 * stopped flag is set. Because those flags are static and shared, each stream test sets both
 * before writing.
 */
package com.ibm.rtc.meetings.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.media.engine.AppInputModuleStream;
import com.ibm.rtc.meetings.recording.utils.SEAudioOutputStream;
import com.ibm.rtc.meetings.recording.utils.WaveHeader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The wave header the call's sound starts with, and how the audio stream strips it, stamps the
 * blocks and drops them while paused or stopped.
 */
public class AudioRulesTest {

	@Test
	public void waveHeaderFieldsAndSizes() {
		WaveHeader written = new WaveHeader(44100, true, true, 1000);
		byte[] bytes = written.getHeader();
		assertEquals(44, WaveHeader.getHeaderSize());
		// RIFF size is the data length plus 36
		assertEquals(1036, (bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8);
		WaveHeader read = new WaveHeader(bytes);
		assertEquals(44100, read.getFrequency());
		assertTrue(read.isStereo());
		assertTrue(read.is16Bit());
		// 44100 Hz times 2 channels times 2 bytes gives 176400.
		assertEquals(44100 * 2 * 2, read.getBytesPerSec());
	}

	@Test
	public void streamStripsTheHeaderStampsBlocksAndDropsWhilePausedOrStopped() {
		final List<String> put = new ArrayList<String>();
		SEAudioOutputStream stream = new SEAudioOutputStream(new AppInputModuleStream(new AppInputModuleStream.Sink() {
			public void data(byte[] data, int offset, int length, int time) {
				put.add(length + "@" + time);
			}
		}));
		RecordingController.stopped = false;
		RecordingController.paused = false;
		// The first write is the header plus 1600 sample bytes; only the 1600 bytes reach the
		// sink.
		byte[] first = new byte[44 + 1600];
		System.arraycopy(new WaveHeader(8000, true, false, 4800).getHeader(), 0, first, 0, 44);
		stream.write(first, 0, first.length);
		// Each entry is length@time. Cutting the five characters of 1600@ leaves the first time
		// stamp, which serves as the base because its absolute value is not fixed here.
		int start = Integer.parseInt(put.get(0).substring(5));
		RecordingController.paused = true;
		// Dropped while paused, and its 100 ms do not advance the clock.
		stream.write(new byte[1600], 0, 1600);
		RecordingController.paused = false;
		stream.write(new byte[800], 0, 800);
		RecordingController.stopped = true;
		// Dropped while stopped, so no third entry appears.
		stream.write(new byte[1600], 0, 1600);
		// 1600 bytes of 16-bit mono at 8000 Hz last 100 ms; the paused block does not count
		assertEquals("[1600@" + start + ", 800@" + (start + 100) + "]", put.toString());
	}

	@Test
	public void aMonoStreamAfterAStereoStreamIsTimedAsMono() {
		final List<String> put = new ArrayList<String>();
		// The same input is handed to both streams, so the mono stream must not inherit the stereo
		// stream's byte rate.
		AppInputModuleStream input = new AppInputModuleStream(new AppInputModuleStream.Sink() {
			public void data(byte[] data, int offset, int length, int time) {
				put.add(length + "@" + time);
			}
		});
		RecordingController.stopped = false;
		RecordingController.paused = false;
		try {
			byte[] stereo = new byte[44 + 3200];
			System.arraycopy(new WaveHeader(8000, true, true, 3200).getHeader(), 0, stereo, 0, 44);
			new SEAudioOutputStream(input).write(stereo, 0, stereo.length);
			// Entries from the stereo stream are discarded; only the mono timings are checked.
			put.clear();
			// the next recording's sound, mono
			SEAudioOutputStream stream = new SEAudioOutputStream(input);
			byte[] first = new byte[44 + 1600];
			System.arraycopy(new WaveHeader(8000, true, false, 3200).getHeader(), 0, first, 0, 44);
			stream.write(first, 0, first.length);
			stream.write(new byte[1600], 0, 1600);
			// At the stereo rate of 32000 bytes a second, 1600 bytes would span 50 ms. So
			// start+100 on the second block shows the mono rate is used.
			int start = Integer.parseInt(put.get(0).substring(5));
			// 1600 bytes of 16-bit mono at 8000 Hz last 100 ms
			assertEquals("[1600@" + start + ", 1600@" + (start + 100) + "]", put.toString());
		} finally {
			// Leaves the shared flag set to stopped whatever the outcome.
			RecordingController.stopped = true;
		}
	}
}
