/*
 * Holds a mutable whole-number width and height, which default to zero by zero.
 */
package com.ibm.rtc.meetings.core.util;

public class Size {

	private int width;
	private int height;

	public Size() {
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Sets width and height. */
	public void setLocation(int newWidth, int newHeight) {
		this.width = newWidth;
		this.height = newHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
