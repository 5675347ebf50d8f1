package com.ibm.rtc.meetings.ui;

import org.eclipse.swt.graphics.Image;

/**
 * Called on the display thread. The image belongs to the indicator and is disposed with it.
 */
public interface ProgressImageListener {

	/** The next frame of the animation. */
	void updateProgressImage(Image image);
}
