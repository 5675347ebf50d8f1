package com.ibm.rtc.meetings.core.appkit.image;

import com.ibm.rtc.meetings.core.util.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A canvas whose meeting tools (annotations, laser pointer) keep their points in the image's own
 * coordinates: normalizePoint turns a screen point into image coordinates, scalePoint the other
 * way, by the scale at which the image is shown.
 */
public class MeetingToolsCanvas extends Canvas {

	/**
	 * A copy-on-write list lets tools add or remove themselves during paint or scaleChanged
	 * without breaking the loop.
	 */
	private final List<MeetingToolsCanvasListener> listeners = new CopyOnWriteArrayList<MeetingToolsCanvasListener>();
	private double scale = 1.0;
	private int offsetX;
	private int offsetY;

	public MeetingToolsCanvas(Composite parent, int style) {
		super(parent, style);
	}

	public void addCanvasListener(MeetingToolsCanvasListener listener) {
		listeners.add(listener);
	}

	public void removeCanvasListener(MeetingToolsCanvasListener listener) {
		listeners.remove(listener);
	}

	public double getScale() {
		return scale;
	}

	/**
	 * Where and at which scale the image is shown; the tools are told when the scale changes.
	 */
	protected void setTransform(double newScale, int x, int y) {
		offsetX = x;
		offsetY = y;
		// The offset is always stored. A non-positive scale is ignored, so normalizePoint never
		// divides by zero, and listeners hear only of real changes.
		if (newScale > 0 && newScale != scale) {
			scale = newScale;
			for (MeetingToolsCanvasListener l : listeners) {
				l.scaleChanged(newScale);
			}
		}
	}

	public Point normalizePoint(int x, int y) {
		// With scale 0.5 and offset (10, 50), screen point (110, 150) becomes (200, 200).
		return new Point((int) Math.round((x - offsetX) / scale), (int) Math.round((y - offsetY) / scale));
	}

	public Point normalizePoint(Point p) {
		return normalizePoint(p.getX(), p.getY());
	}

	/** The point on the screen (toScreen) or in image coordinates. */
	public Point scalePoint(Point p, boolean toScreen) {
		// Each step rounds to whole units, so a round trip through both directions can move a
		// point by one.
		Point result = new Point(p);
		if (toScreen) {
			result.scale(scale);
			result.translate(new Point(offsetX, offsetY));
			return result;
		}
		result.subtract(new Point(offsetX, offsetY));
		result.scale(1.0 / scale);
		return result;
	}

	/** Lets every tool paint its overlay. */
	protected void paintAnnotations(GC gc) {
		for (MeetingToolsCanvasListener l : listeners) {
			l.paintAnnotation(gc);
		}
	}
}
