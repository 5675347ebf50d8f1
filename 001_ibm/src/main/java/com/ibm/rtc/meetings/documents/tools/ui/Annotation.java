package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.rtc.meetings.core.util.Point;

import java.util.List;

import org.eclipse.swt.graphics.GC;

/**
 * Interface that provides basic capabilities of a tools annotation, such as a highlighter or a free hand line.
 */
public interface Annotation {

	public String getId();

	public AnnotationColor getStrokeColor();

	public int getStrokeWidth();

	public void setStrokeWidth(int width);

	public void addPoint(Point point, boolean finalizeAutoMarkup);

	public int getPointCount();

	/**
	 * May differ from getPointCount once optimize has dropped points.
	 */
	public int getEffectivePointCount();

	public List<Point> getPointList();

	public void setPointList(List<Point> points);

	public void optimize();

	public void commitOptimization();

	public void render(GC gc);

}
