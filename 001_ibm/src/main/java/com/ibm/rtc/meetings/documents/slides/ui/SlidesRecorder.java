/*
 * Turns images announced on the session's notification center into recording keyframes. The
 * constructor registers a handler for the image notification. Each accepted image is copied into a
 * FrameEvent with its width, height and a timestamp, then raised again from this recorder as the
 * keyframe event.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.ImageCanvas;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import org.eclipse.swt.graphics.Image;

/**
 * Hands each page the slides viewer renders to a recording: every image the viewer's canvas
 * announces becomes a "RecordingKeyframeEvent" with a FrameEvent.
 */
public class SlidesRecorder {

	public static final String IMAGE_NOTIFICATION = "slidesRecorderImageNotification";
	public static final String KEYFRAME_EVENT = "RecordingKeyframeEvent";

	private final Session session;
	private final ImageCanvas canvas;

	public SlidesRecorder(Session session, ImageCanvas canvas) {
		this.session = session;
		this.canvas = canvas;
		session.getNotificationCenter().addNotificationListener(IMAGE_NOTIFICATION, new ImageHandler());
	}

	class ImageHandler extends NotificationAdapter {
		public void notification(Notification n) {
			// Only images sent by this recorder's own canvas count, and a disposed image is
			// skipped because SWT refuses to read its data.
			if (n.getSender() != canvas || !(n.getData() instanceof Image) || ((Image) n.getData()).isDisposed()) {
				return;
			}
			Image image = (Image) n.getData();
			FrameEvent frame = new FrameEvent(image.getImageData(), image.getBounds().width,
					image.getBounds().height, System.currentTimeMillis());
			session.getNotificationCenter().notify(SlidesRecorder.this, KEYFRAME_EVENT, frame);
		}
	}
}
