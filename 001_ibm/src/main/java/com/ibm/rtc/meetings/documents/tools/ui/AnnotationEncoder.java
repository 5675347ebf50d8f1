/*
 * Converts highlighter annotations to and from a JSON object with the keys type "hl", points,
 * color, o (opacity) and w (stroke width). Encoding returns null for any other annotation type.
 * Decoding also accepts the long keys width and opacity, and falls back to an alpha of 90 when no
 * opacity is given. Points travel as one flat array of alternating x and y values.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.util.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Encodes annotations into JSON data.
 */
public class AnnotationEncoder {

	private static final Logger logger = Logger.getLogger(AnnotationEncoder.class.getName());

	/**
	 * Only a HighlighterAnnotation is encoded; any other type yields null rather than an
	 * exception.
	 */
	public static String encodeAnnotation(Annotation annotation) throws IOException {
		String serializedJson = null;
		if (annotation instanceof HighlighterAnnotation) {
			serializedJson = encodeLegacyHighlighterAnnotation((HighlighterAnnotation) annotation);
		}
		return serializedJson;
	}

	/**
	 * The color array holds only red, green and blue. Alpha goes out as a fraction in o; for
	 * example, alpha 90 becomes 90 / 255.0, about 0.353.
	 */
	protected static String encodeLegacyHighlighterAnnotation(Annotation annotation) throws IOException {
		JSONObject key = new JSONObject();
		String serializedJson = null;
		key.put("type", "hl");
		key.put("points", createJSONFromPointList(annotation.getPointList()));
		key.put("color", createJSONFromColor(annotation.getStrokeColor(), false));
		key.put("o", annotation.getStrokeColor().getAlpha() / 255.0);
		key.put("w", annotation.getStrokeWidth());
		serializedJson = key.serialize();
		return serializedJson;
	}

	// Creation methods
	public static Annotation decodeLegacyHighlighterAnnotationFromJSON(String assignedId, JSONObject data) {
		// Retrieve color
		JSONArray jsonColor = (JSONArray) data.get("color");
		// If the color array is missing or short this yields null, and the annotation keeps no
		// color and no opacity.
		AnnotationColor strokeColor = getColorFromJSON(jsonColor);
		Annotation an = new HighlighterAnnotation(assignedId, strokeColor);
		// The width must be stored as a Long; any other numeric type throws ClassCastException.
		Long strokeWidth = (Long) data.get("w");
		if (strokeWidth == null)
			strokeWidth = (Long) data.get("width");
		if (strokeWidth != null)
			an.setStrokeWidth(strokeWidth.intValue());
		Number alphaNum = (Number) data.get("o");
		if (alphaNum == null)
			alphaNum = (Number) data.get("opacity");
		if (alphaNum != null && strokeColor != null) {
			// Opacity is scaled back to the range 0 to 255 and truncated, so an o of 0.5 gives
			// 127.
			int alpha = (int) (alphaNum.doubleValue() * 255.0);
			an.getStrokeColor().setAlpha(alpha);
		} else if (strokeColor != null) {
			// With no opacity given, the alpha falls back to 90, the same value the built-in
			// highlighter colors carry.
			an.getStrokeColor().setAlpha(90);
		}
		JSONArray pointsJson = (JSONArray) data.get("points");
		List<Point> pointList = createPointListFromJSON(pointsJson);
		if (pointList != null)
			an.setPointList(pointList);
		return an;
	}

	/**
	 * Three values give an opaque color, and a fourth becomes alpha. A null array or one with
	 * fewer than three values logs a warning and returns null.
	 */
	protected static AnnotationColor getColorFromJSON(JSONArray jsonColor) {
		AnnotationColor color = null;
		if (jsonColor != null && jsonColor.size() >= 3) {
			int red = ((Number) jsonColor.get(0)).intValue();
			int green = ((Number) jsonColor.get(1)).intValue();
			int blue = ((Number) jsonColor.get(2)).intValue();
			if (jsonColor.size() == 3) {
				color = new AnnotationColor(red, green, blue);
			} else {
				int alpha = ((Number) jsonColor.get(3)).intValue();
				color = new AnnotationColor(red, green, blue, alpha);
			}
		} else {
			logger.warning("HighlighterAnnotation setColor()  Invalid color value, color not set.");
		}
		return color;
	}

	/**
	 * Returns an empty list, never null, for a missing, empty or odd-length array; for example,
	 * [10, 20, 30, 40] gives (10, 20) and (30, 40). Each value must be a Long.
	 */
	protected static List<Point> createPointListFromJSON(JSONArray pointsJson) {
		List<Point> pointList = new ArrayList<Point>();
		if (pointsJson != null && !pointsJson.isEmpty()) {
			// Coordinates come in x,y pairs, so there should be an even number of values
			if ((pointsJson.size() % 2) == 0) {
				for (int i = 0; i < pointsJson.size(); i += 2) {
					int x = ((Long) pointsJson.get(i)).intValue();
					int y = ((Long) pointsJson.get(i + 1)).intValue();
					pointList.add(new Point(x, y));
				}
			} else {
				// Invalid data ... don't add any points
				return pointList;
			}
		}
		return pointList;
	}

	/**
	 * Works as the inverse of createPointListFromJSON: each point adds its x and then its y as
	 * Longs.
	 */
	protected static JSONArray createJSONFromPointList(List<Point> pointList) {
		JSONArray pointsArray = new JSONArray();
		Iterator<Point> pointIt = pointList.iterator();
		while (pointIt.hasNext()) {
			Point point = pointIt.next();
			pointsArray.add(new Long(point.getX()));
			pointsArray.add(new Long(point.getY()));
		}
		return pointsArray;
	}

	/**
	 * When fourVals is true, alpha is appended as a fourth entry; the highlighter encoder passes
	 * false.
	 */
	protected static JSONArray createJSONFromColor(AnnotationColor annotationColor, boolean fourVals) {
		JSONArray color = new JSONArray();
		color.add(new Integer(annotationColor.getRed()));
		color.add(new Integer(annotationColor.getGreen()));
		color.add(new Integer(annotationColor.getBlue()));
		if (fourVals)
			color.add(new Integer(annotationColor.getAlpha()));
		return color;
	}

}
