package com.ibm.rtc.meetings.core.recording;

import org.eclipse.swt.graphics.ImageData;

/**
 * A key frame for a recording: the picture shown in the room at a moment, with its size. It is
 * the data of the "RecordingKeyframeEvent" notification.
 */
public class FrameEvent {

	private final ImageData imageData;
	private final int width;
	/**
	 * Width and height are passed in separately and are not read from imageData.
	 */
	private final int height;
	private final long time;

	public FrameEvent(ImageData imageData, int width, int height, long time) {
		this.imageData = imageData;
		this.width = width;
		this.height = height;
		this.time = time;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getTime() {
		return time;
	}
}
