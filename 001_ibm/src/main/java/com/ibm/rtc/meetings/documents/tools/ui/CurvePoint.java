/*
 * Holds a location and two control points in Point objects the class creates itself. The setters
 * pass values to setLocation on those objects, and the getters return the same objects, so changes
 * made through a getter alter the curve point.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.rtc.meetings.core.util.Point;

/**
 * Represents a curve point and its control points.
 */
public class CurvePoint {

	private Point location = new Point();
	private Point leadingControlPoint = new Point();
	private Point trailingControlPoint = new Point();

	/**
	 * All three points start at the given location until a control point is set.
	 */
	public CurvePoint(Point location) {
		this.location.setLocation(location);
		this.leadingControlPoint.setLocation(location);
		this.trailingControlPoint.setLocation(location);
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location.setLocation(location);
	}

	public Point getLeadingControlPoint() {
		return leadingControlPoint;
	}

	public void setLeadingControlPoint(Point leadingControlPoint) {
		this.leadingControlPoint.setLocation(leadingControlPoint);
	}

	public Point getTrailingControlPoint() {
		return trailingControlPoint;
	}

	public void setTrailingControlPoint(Point trailingControlPoint) {
		this.trailingControlPoint.setLocation(trailingControlPoint);
	}


}
