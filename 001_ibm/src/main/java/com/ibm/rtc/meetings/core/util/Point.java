package com.ibm.rtc.meetings.core.util;

/**
 * A point in whole units (normalised or screen coordinates).
 */
public class Point {

	private int x;
	private int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point other) {
		this(other.x, other.y);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setLocation(int newX, int newY) {
		this.x = newX;
		this.y = newY;
	}

	public void setLocation(Point other) {
		setLocation(other.x, other.y);
	}

	/** Multiplies both coordinates, rounding to the nearest unit. */
	public void scale(double factor) {
		// Math.round rounds halves up: (3, 5) scaled by 0.5 gives (2, 3).
		x = (int) Math.round(x * factor);
		y = (int) Math.round(y * factor);
	}

	public void subtract(Point other) {
		x -= other.x;
		y -= other.y;
	}

	public void translate(Point other) {
		x += other.x;
		y += other.y;
	}

	/** Whether the other point is at most the distance away. */
	public boolean withinDistance(Point other, double distance) {
		double dx = x - other.x;
		double dy = y - other.y;
		// Compares squared distances, avoiding a square root; a point exactly at the distance
		// counts as within.
		return dx * dx + dy * dy <= distance * distance;
	}

	public boolean equals(Object o) {
		return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
	}

	public int hashCode() {
		// Uses the same fields as equals, so equal points hash alike.
		return 31 * x + y;
	}

	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
