/*
 * Stand-in for the client platform's named colour cache: the theme colour names map to fixed
 * RGB values, unknown names to the widget background.
 */
package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorCache {

	private static final Map<String, RGB> NAMED = new HashMap<String, RGB>();
	private static final Map<String, Color> COLORS = new HashMap<String, Color>();

	static {
		NAMED.put("TAB_TOOLBAR_HOVER_BACKGROUND", new RGB(0x50, 0x50, 0x50));
		NAMED.put("TAB_TOOLBAR_SELECTED_BACKGROUND", new RGB(0x3A, 0x3A, 0x3A));
		NAMED.put("TAB_TOOLBAR_SELECTED_EDGE", new RGB(0x5A, 0x5A, 0x5A));
		NAMED.put("TAB_TOOLBAR_HOVERSELECTED_BACKGROUND", new RGB(0x60, 0x60, 0x60));
	}

	public static synchronized Color getColor(String name) {
		Color color = COLORS.get(name);
		if (color == null) {
			RGB rgb = NAMED.get(name);
			color = rgb == null ? Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)
					: new Color(Display.getDefault(), rgb);
			COLORS.put(name, color);
		}
		return color;
	}
}
