/*
 * A rectangle with a whole-number position and size, made from values, from a copy, or from a
 * float bounds array whose elements are each rounded.
 */
package com.ibm.rtc.meetings.core.util;

public class Rectangle {

	private int x;
	private int y;
	private int width;
	private int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Rectangle(Rectangle other) {
		this(other.x, other.y, other.width, other.height);
	}

	/** From bounds given as x, y, width, height (as SWT's Path.getBounds fills them). */
	public Rectangle(float[] bounds) {
		this(Math.round(bounds[0]), Math.round(bounds[1]), Math.round(bounds[2]), Math.round(bounds[3]));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point getLocation() {
		return new Point(x, y);
	}

	/**
	 * Each field is rounded on its own. For example, x 3 and width 3 scaled by 0.5 both become 2,
	 * so the right edge lands at 4 instead of 3.
	 */
	public void scale(double factor) {
		x = (int) Math.round(x * factor);
		y = (int) Math.round(y * factor);
		width = (int) Math.round(width * factor);
		height = (int) Math.round(height * factor);
	}

	public String toString() {
		return "[" + x + "," + y + " " + width + "x" + height + "]";
	}
}
