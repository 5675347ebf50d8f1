package com.ibm.rtc.meetings.ui.custom;

import org.eclipse.swt.graphics.FontData;

/**
 * Fits a font request to the largest height a control allows.
 */
public class OSFontFactory {

	/**
	 * Keeps name and style: a request of 14 with maxHeight 12 gives 12, and a request of 10 gives
	 * 10.
	 */
	public static FontData getBestFitFont(FontData requested, int maxHeight) {
		int height = Math.min(requested.getHeight(), maxHeight);
		return new FontData(requested.getName(), height, requested.getStyle());
	}

	private OSFontFactory() {
	}
}
