/*
 * Maps color names to shared RGB-plus-alpha annotation colors and wraps each RGB in an SWT Color
 * taken from a JFace ColorRegistry. The registry is fetched once on the display thread and cached
 * in a static field, and every constructor and setRGB goes through it. The named colors are built
 * lazily into a static map on the first lookup, pairing each name array with its RGB table by
 * index. Alpha is kept beside the Color, since the registry holds only RGB.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.meetings.documents.DocumentActivator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Provides standard annotation colors and their alpha values.
 */
public class AnnotationColor {

	// The Highlighter colors.
	public static final String[] HIGHLIGHTER_COLOR_NAMES = { "com.ibm.rtc.meetings.slides.actions.highlighter.yellow",
			"com.ibm.rtc.meetings.slides.actions.highlighter.pink",
			"com.ibm.rtc.meetings.slides.actions.highlighter.blue",
			"com.ibm.rtc.meetings.slides.actions.highlighter.green" };
	/**
	 * Rows are red, green, blue and alpha, and they line up by index with HIGHLIGHTER_COLOR_NAMES,
	 * so the two arrays must stay the same length; all four rows share an alpha of 90.
	 */
	private static final int[][] HIGHLIGHTER_RGB_COLORS = {
			{ 255, 255, 27, 90 }, //Yellow
			{ 255, 52, 179, 90 }, //Pink
			{ 78, 192, 255, 90 }, //Blue
			{ 93, 255, 93, 90 } }; //Green

	// The Pen colors.
	public static final String[] PEN_COLOR_NAMES = { "com.ibm.rtc.meetings.slides.actions.pen.black",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.gray",
			"com.ibm.rtc.meetings.slides.actions.pen.light.gray",
			"com.ibm.rtc.meetings.slides.actions.pen.white",
			"com.ibm.rtc.meetings.slides.actions.pen.red",
			"com.ibm.rtc.meetings.slides.actions.pen.green",
			"com.ibm.rtc.meetings.slides.actions.pen.blue",
			"com.ibm.rtc.meetings.slides.actions.pen.cyan",
			"com.ibm.rtc.meetings.slides.actions.pen.magenta",
			"com.ibm.rtc.meetings.slides.actions.pen.yellow",
			"com.ibm.rtc.meetings.slides.actions.pen.orange",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.red",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.green",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.blue",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.cyan",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.magenta",
			"com.ibm.rtc.meetings.slides.actions.pen.dark.yellow",
			"com.ibm.rtc.meetings.slides.actions.pen.brown" };
	/**
	 * Rows are indexed in step with PEN_COLOR_NAMES, and every pen color is fully opaque.
	 */
	private static final int[][] PEN_RGB_COLORS = { 
		{0,0,0,255}, //Black
		{85,85,85,255}, //DARK_GRAY
		{170,170,170,255}, //LIGHT_GRAY
		{255,255,255,255}, //WHITE
		{255,0,0,255}, //RED
		{0,255,0,255}, //GREEN
		{0,0,255,255}, //BLUE
		{0,255,255,255}, //CYAN
		{255,0,255,255}, //MAGENTA
		{255,255,0,255}, //YELLOW
		{255,145,0,255}, //ORANGE
		{153,0,0,255}, //DARK_RED
		{0,153,0,255}, //DARK_GREEN
		{0,0,153,255}, //DARK_BLUE
		{0,153,153,255}, //DARK_CYAN
		{153,0,153,255}, //DARK_MAGENTA
		{153,153,0,255}, //DARK_YELLOW
		{170,85,0,255} //BROWN
	};

	private static Map<String, AnnotationColor> colorsByName = null;

	/**
	 * Fetches the registry before taking the class lock, so the constructors that run inside
	 * getColorLocked find it cached and don't wait on the display thread while the lock is held.
	 * Returns null for an unknown name.
	 */
	public static AnnotationColor getColor(String name) {
		fetchColorRegistry();
		return getColorLocked(name);
	}

	/**
	 * Builds the map once on the first call. Later calls return the same instance for a name, so a
	 * setAlpha or setRGB on a returned color changes it for every holder.
	 */
	synchronized private static AnnotationColor getColorLocked(String name) {
		if (colorsByName == null) {
			colorsByName = new HashMap<String, AnnotationColor>();
			for (int i = 0; i < HIGHLIGHTER_COLOR_NAMES.length; i++) {
				AnnotationColor color = new AnnotationColor(HIGHLIGHTER_RGB_COLORS[i]);
				colorsByName.put(HIGHLIGHTER_COLOR_NAMES[i], color);
			}
			for (int i = 0; i < PEN_COLOR_NAMES.length; i++) {
				AnnotationColor color = new AnnotationColor(PEN_RGB_COLORS[i]);
				colorsByName.put(PEN_COLOR_NAMES[i], color);
			}
		}
		return colorsByName.get(name);
	}

	private Color color = null;
	private int alpha = 255;
	private JSONArray jsonRGB = null;

	/**
	 * The array needs at least three entries; a fourth sets alpha, otherwise alpha stays at 255.
	 */
	public AnnotationColor(int[] rgba) {
		setRGB(rgba[0], rgba[1], rgba[2]);
		if (rgba.length >= 4)
			setAlpha(rgba[3]);
	}

	/**
	 * Each entry must be a Number, as in a parsed JSON array; for example, [255, 0, 0] gives
	 * opaque red.
	 */
	public AnnotationColor(List rgba) {
		setRGB(((Number) rgba.get(0)).intValue(), ((Number) rgba.get(1)).intValue(), ((Number) rgba.get(2)).intValue());
		if (rgba.size() >= 4)
			setAlpha(((Number) rgba.get(3)).intValue());
	}

	public AnnotationColor(int red, int green, int blue) {
		setRGB(red, green, blue);
	}

	public AnnotationColor(int red, int green, int blue, int alpha) {
		setRGBA(red, green, blue, alpha);
	}

	/**
	 * Expects at least eight hex digits, two per channel: "FF00007F" gives red 255, green 0, blue
	 * 0 and alpha 127, and a shorter or non-hex string throws.
	 */
	public void setRGBA(String rgba) {
		setRGBA(Integer.parseInt(rgba.substring(0, 2), 16), Integer.parseInt(rgba.substring(2, 4), 16), Integer.parseInt(
				rgba.substring(4, 6), 16), Integer.parseInt(rgba.substring(6, 8), 16));
	}

	public void setRGBA(int red, int green, int blue, int alpha) {
		setRGB(red, green, blue);
		this.alpha = alpha;
	}

	/**
	 * Looks the color up under the RGB's text form and registers it on a miss, so equal RGB values
	 * share one registry Color. It clears the cached JSON array, which would otherwise report the
	 * old channels, and leaves alpha as it was.
	 */
	public void setRGB(int red, int green, int blue) {
		RGB rgb = new RGB(red, green, blue);
		ColorRegistry colorRegistry = getColorRegistry();
		color = colorRegistry.get(rgb.toString());
		if (color == null) {
			colorRegistry.put(rgb.toString(), rgb);
			color = colorRegistry.get(rgb.toString());
		}
		jsonRGB = null;
	}

	public int getRed() {
		return color.getRed();
	}

	public int getGreen() {
		return color.getGreen();
	}

	public int getBlue() {
		return color.getBlue();
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * The array is built lazily and reused until the next setRGB; it does not include alpha.
	 */
	public JSONArray rgbAsJSONArray() {
		if (jsonRGB == null) {
			jsonRGB = new JSONArray(3);
			jsonRGB.add(new Integer(getRed()));
			jsonRGB.add(new Integer(getGreen()));
			jsonRGB.add(new Integer(getBlue()));
		}
		return jsonRGB;
	}

	private static Object colorRegistryLock = new Object();
	private static ColorRegistry colorRegistry = null;

	protected ColorRegistry getColorRegistry() {
		return fetchColorRegistry();
	}

	/**
	 * The lock is released during syncExec, which blocks until the display thread runs the fetch.
	 * If two threads race, both fetch, but the first value stored is kept and returned to both.
	 */
	private static ColorRegistry fetchColorRegistry() {
		synchronized (colorRegistryLock) {
			if (colorRegistry != null)
				return colorRegistry;
		}
		final ColorRegistry[] fetched = new ColorRegistry[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				fetched[0] = DocumentActivator.getDefault().getColorRegistry();
			}
		});
		synchronized (colorRegistryLock) {
			if (colorRegistry == null)
				colorRegistry = fetched[0];
			return colorRegistry;
		}
	}

}
