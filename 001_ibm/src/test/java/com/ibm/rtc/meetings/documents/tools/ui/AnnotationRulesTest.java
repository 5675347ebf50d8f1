/*
 * Checks highlighter strokes: encoding one to JSON and decoding it back keeps its type, width,
 * points and colour. Adding and optimizing points drops near duplicates and shortens straight
 * runs. The display and PluginHost are started once for the class and skipped without an X
 * display.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.client.PluginHost;
import com.ibm.rtc.meetings.core.util.Point;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Highlighter strokes: their JSON in the tools map and the reduction of their points. */
public class AnnotationRulesTest {

	@BeforeClass
	public static void display() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		Display.getDefault();
		PluginHost.start();
	}

	@AfterClass
	public static void closeDisplay() {
		if (Display.getCurrent() != null) {
			Display.getCurrent().dispose();
		}
	}

	static HighlighterAnnotation stroke(int... xy) {
		// Every stroke has id c.1.a, colour 255,255,0 with alpha 90 and width 12; xy holds x,y
		// pairs, so its length must be even.
		HighlighterAnnotation a = new HighlighterAnnotation("c.1.a", new AnnotationColor(255, 255, 0, 90));
		a.setStrokeWidth(12);
		for (int i = 0; i < xy.length; i += 2) {
			a.addPoint(new Point(xy[i], xy[i + 1]), false);
		}
		return a;
	}

	@Test
	public void strokeTravelsAsJsonAndBack() throws Exception {
		String json = AnnotationEncoder.encodeAnnotation(stroke(10, 20, 30, 40));
		JSONObject data = JSONObject.parse(json);
		assertEquals("hl", data.get("type"));
		// JSON numbers parse as Long, so the width is compared with 12L.
		assertEquals(12L, data.get("w"));
		Annotation back = AnnotationEncoder.decodeLegacyHighlighterAnnotationFromJSON("c.1.a", data);
		assertEquals(2, back.getPointList().size());
		assertEquals(30, back.getPointList().get(1).getX());
		assertEquals(40, back.getPointList().get(1).getY());
		assertEquals(12, back.getStrokeWidth());
		assertEquals(255, back.getStrokeColor().getRed());
		// the opacity travels as a fraction and comes back as the same alpha
		assertEquals(90, back.getStrokeColor().getAlpha());
	}

	@Test
	public void closePointsAreDroppedAndStraightRunsReduced() {
		// Seven points are given, but addPoint keeps six. optimize then leaves three effective
		// points for the run along y=0 and its turn to (40,30).
		HighlighterAnnotation a = stroke(0, 0, 1, 0, 10, 0, 20, 0, 30, 0, 40, 0, 40, 30);
		// (1,0) lies within two pixels of (0,0)
		assertEquals(6, a.getPointCount());
		a.optimize();
		assertEquals(3, a.getEffectivePointCount());
	}
}
