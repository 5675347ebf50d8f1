package com.ibm.rtc.meetings.core.appkit.image;

import com.ibm.rtc.meetings.core.util.Size;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Shows one image (a page) in a scrolled area, at its size or fitted to the area and centred, with the meeting
 * tools drawn over it. Each image rendered is announced under the notification name given, with
 * the image as data. The canvas shows its own copy of the image, so the caller may dispose its image.
 */
public class ImageCanvas extends MeetingToolsCanvas {

	private final String notificationName;
	private NotificationCenter notificationCenter;
	private Image image;
	private int originX;
	private int originY;
	private boolean sizeToFit;
	private Size imageSize = new Size();

	public ImageCanvas(ScrolledComposite parent, int style, String notificationName) {
		super(parent, style);
		this.notificationName = notificationName;
		// The canvas makes itself the scrolled composite's content.
		parent.setContent(this);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e);
			}
		});
		// Disposing the canvas frees its copy of the image.
		addListener(SWT.Dispose, e -> reset());
	}

	public void setNotificationCenter(NotificationCenter center) {
		this.notificationCenter = center;
	}

	public void renderImage(Image anImage, int x, int y) {
		reset();
		// The canvas shows and later disposes this copy, so the caller keeps ownership of anImage.
		this.image = new Image(anImage.getDevice(), anImage, SWT.IMAGE_COPY);
		this.originX = x;
		this.originY = y;
		if (notificationCenter != null && notificationName != null) {
			// Listeners receive the caller's image, not the canvas's copy.
			notificationCenter.notify(this, notificationName, anImage);
		}
	}

	/** Shows no image until the next one is rendered. */
	public void reset() {
		if (image != null) {
			image.dispose();
		}
		image = null;
		// reset also runs from the Dispose listener, and redraw is skipped once the canvas is
		// disposed.
		if (!isDisposed()) {
			redraw();
		}
	}

	public void setSizeToFit(boolean fit) {
		this.sizeToFit = fit;
	}

	public boolean isSizeToFit() {
		return sizeToFit;
	}

	public void setImageSize(Size size) {
		this.imageSize = size;
	}

	public Size getImageSize() {
		return imageSize;
	}

	private void paint(PaintEvent e) {
		if (image == null || image.isDisposed()) {
			return;
		}
		Rectangle bounds = image.getBounds();
		Rectangle area = getClientArea();
		double scale = 1.0;
		// Fitting uses the smaller ratio so the whole image shows. For an 800x600 image in a
		// 400x400 area, scale is min(0.5, 0.667) = 0.5, so it is drawn 400x300 at y offset 50.
		if (sizeToFit && bounds.width > 0 && bounds.height > 0) {
			scale = Math.min((double) area.width / bounds.width, (double) area.height / bounds.height);
		}
		int w = (int) Math.round(bounds.width * scale);
		int h = (int) Math.round(bounds.height * scale);
		// a smaller image is centred in the area
		int x = originX + Math.max(0, (area.width - w) / 2);
		// Math.max keeps an image larger than the area at the origin instead of shifting it left
		// or up.
		int y = originY + Math.max(0, (area.height - h) / 2);
		// The tools must get this scale and offset before paintAnnotations, or their points would
		// map to the wrong place.
		setTransform(scale, x, y);
		e.gc.drawImage(image, 0, 0, bounds.width, bounds.height, x, y, w, h);
		paintAnnotations(e.gc);
	}
}
