package com.ibm.rtc.meetings.core.appkit.image;

import org.eclipse.swt.graphics.GC;

/**
 * A meeting tool drawing over the canvas's image.
 */
public interface MeetingToolsCanvasListener {

	/** Paints the tool's overlay; returns whether it drew anything. */
	boolean paintAnnotation(GC gc);

	/**
	 * Called from the canvas's paint, before the tools paint at the new scale.
	 */
	void scaleChanged(double newScale);
}
