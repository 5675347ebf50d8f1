/*
 * Holds one drawn stroke: its ID, color, width and a path geometry that stores the points, builds
 * the drawable path, reports bounds and reduces the point list. It is built either from a color
 * for a stroke drawn locally, or from JSON arrays of points and color plus opacity and width.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtc.meetings.core.util.Rectangle;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;

public class HighlighterAnnotation implements Annotation {
	
	public static final int DEFAULT_HIGHLIGHTER_OPACITY = 90;
	/**
	 * Highlighter strokes are drawn with this width.
	 */
	public static final int DEFAULT_HIGHLIGHTER_STROKE_WIDTH = 12;
	
	private static final Logger logger = Logger.getLogger(HighlighterAnnotation.class.getName());
	
	private String id = null;
	private AnnotationColor strokeColor = null;
	private int strokeWidth = DEFAULT_HIGHLIGHTER_STROKE_WIDTH;
	
	/**
	 * Each annotation owns its own "path" geometry, and point handling, bounds and optimization
	 * all go through it.
	 */
	private ShapeGeometry geometry = ShapeGeometry.createGeometryForType("path");
	
	/**
	 * The color is set before opacity because setStrokeAlpha writes into the color. An invalid
	 * color array therefore leaves the color unset and the opacity unapplied.
	 */
	public HighlighterAnnotation(String id, JSONArray points, JSONArray color, int opacity, int strokeWidth) 
	{
		super();
		this.id = id;
		setStrokeColorWithJSON(color);
		setPointListWithJSON(points);
		if (strokeColor != null) {
			setStrokeAlpha(opacity);
		}
		setStrokeWidth(strokeWidth);
	}
	
	public HighlighterAnnotation(String id, AnnotationColor color) 
	{	
		super();
		this.id = id;
		setStrokeColor(color);
	}
	
	/**
	 * Draws only when the geometry yields a path; without a color, the GC keeps its previous
	 * foreground and alpha. The line width is always applied.
	 */
	public void render(GC gc) 
	{		
		Path path = geometry.getPath();
		if (path!=null) {
			if (strokeColor != null) {
				gc.setForeground(strokeColor.getColor());
				gc.setAlpha(strokeColor.getAlpha());
			}
			
			gc.setLineWidth(strokeWidth);
			gc.drawPath(path);
		}
	}

	public String getId() 
	{
		return id;
	}

	public Rectangle getBounds() 
	{
		return geometry.getBoundingBox();
	}

	
	/**
	 * Changes the alpha on the current AnnotationColor object, so strokeColor must not be null.
	 */
	public void setStrokeAlpha(int opacity)
	{
		strokeColor.setAlpha(opacity);
	}
	
	public int getStrokeWidth() 
	{
		return this.strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) 
	{
		this.strokeWidth = strokeWidth;
	}
	
	public void setStrokeColor(AnnotationColor value)
	{
		strokeColor = value;
	}

	public AnnotationColor getStrokeColor() 
	{
		return strokeColor;
	}

	public int getPointCount() 
	{
		return geometry.getPointCount();
	}

	public void addPoint(Point p, boolean redraw) 
	{
		geometry.addPoint(p, redraw);
	}

	public List<Point> getPointList() 
	{
		return geometry.getPointList();
	}

	public void setPointList(List<Point> pointList) 
	{
		geometry.setPointList(pointList);
	}

	public void optimize() 
	{
		geometry.optimize();
	}

	public void commitOptimization() 
	{
		geometry.commitOptimization();
	}

	public int getEffectivePointCount() 
	{
		return geometry.getEffectivePointCount();
	}
	
	protected void setPointListWithJSON(JSONArray points)
	{
		// Expects a flat list x0, y0, x1, y1, ... of Long values; for example [10, 20, 30, 40]
		// gives the points (10,20) and (30,40). Null, empty or odd-length input leaves the
		// existing points unchanged.
		if (points == null || points.isEmpty() || (points.size() % 2) != 0) {
			return;
		}
		
		geometry.clear();
		
		for (int i = 0; i < points.size(); i += 2) {
			int x = ((Long) points.get(i + 0)).intValue();
			int y = ((Long) points.get(i + 1)).intValue();
			Point p = new Point(x, y);
			addPoint(p, true);
		}
	}
	
	protected void setStrokeColorWithJSON(JSONArray value)
	{
		// Fewer than three components are rejected, and the previous color is kept.
		if (value == null || value.size() < 3) {
			logger.warning("HighlighterAnnotation setColor()  Invalid color value, color not set.");
			return;
		}
		
		AnnotationColor strokeColor = new AnnotationColor(value);
		
		setStrokeColor(strokeColor);
	}
}
