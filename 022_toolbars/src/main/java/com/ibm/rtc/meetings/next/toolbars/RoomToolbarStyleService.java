/*
 * Applies fixed colors, borders and padding to the styled elements of an SToolBar.
 * styleRoomToolbar fills a static ColorRegistry on first use, then sends each element, by its
 * element name, to one of three private stylers. Each styler builds a property map and hands it to
 * the element's setStyles. Tool items get a different map for each pseudo-class, with colors taken
 * partly from the registry and partly from ColorCache keys. Elements whose names match none of the
 * three constants are left unstyled.
 */
package com.ibm.rtc.meetings.next.toolbars;

import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.StyledElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class RoomToolbarStyleService {

	public static final String TOOLITEM = "toolitem";
	public static final String TOOLBAR = "toolbar";
	public static final String TOOLITEMEXT = "toolitemext";
	public static final String HOVER = "hover";
	public static final String PRESSED = "pressed";
	public static final String SELECTED = "selected";
	public static final String DISABLED = "disabled";
	public static final String HOVER_SELECTED = "hover:selected";

	private static final String HOVER_BACKGROUND_COLOR = "hoverBackgroundColor";
	private static final String HOVER_OUTLINE_COLOR = "hoverOutlineColor";
	private static final String HOVER_TEXT_COLOR = "hoverTextColor";

	/**
	 * Created when the class loads, against the default Display, and shared by every caller; the
	 * color entries are added by initializeRegistry.
	 */
	private static ColorRegistry registry = new ColorRegistry(Display.getDefault());
	private static boolean initialized = false;

	
	public RoomToolbarStyleService()
	{
		// Empty
	}

	public static void initializeRegistry()
	{
		// The flag is set before the entries are filled; styleRoomToolbar reads it to fill the
		// registry only once.
		initialized = true;
		// Text color depends on the platform: Mac gets RGB 200,200,200, and every other platform
		// gets 0xB3, which is 179 in each channel.
		if(OSUtils.isMac())
			registry.put("textColor", new RGB(200,200,200));
		else
			registry.put("textColor", new RGB(0xB3,0xB3,0xB3));
		
		registry.put("backgroundColor", new RGB(0,255,255));
		registry.put("toolbarColor", new RGB(0x1C,0x1C,0x1C));
		registry.put(HOVER_BACKGROUND_COLOR, new RGB(0x50,0x50,0x50));
		registry.put(HOVER_OUTLINE_COLOR, new RGB(0x5A,0x5A,0x5A));
		registry.put(HOVER_TEXT_COLOR, new RGB(0xFF, 0xFF, 0xFF));
	}
	
	public static void styleRoomToolbar(SToolBar toolbar)
	{

			// The first styling call populates the registry, and later calls reuse the same
			// entries.
			if(initialized == false)
				initializeRegistry();
			
			StyledElement[] elements = toolbar.getStyledElements();
			for(StyledElement e : elements)
			{
				String clzName = e.getElementName();

				if(clzName.equals(TOOLITEM))
					styleToolItem(e);
				else if(clzName.equals(TOOLBAR))
					styleToolBar(e);
				else if(clzName.equals(TOOLITEMEXT))
					styleToolItemExt(e);
			}
	}
	
	
	private static void styleToolItem(StyledElement e)
	{
		String pseutoClass = e.getPseudoClassName();
		// A null pseudo-class is treated the same as an empty one, so the element gets the
		// normal-state map.
		if(pseutoClass == null)
			pseutoClass = "";
		
		Map m = new HashMap();
		
		// Any pseudo-class not matched below, DISABLED included, leaves the map empty, and that
		// empty map is still passed to setStyles.
		if(pseutoClass.equals(""))
		{
			///////////////////////////
			// ToolItem Normal state //
			///////////////////////////
			m.put("BACKGROUND_COLOR_TRANSPARENT_PROPERTY", true);
			m.put("COLOR_PROPERTY", registry.get("textColor"));
		}
		else if(pseutoClass.equals(HOVER))
		{
			//////////////////////////
			// ToolItem Hover State //
			//////////////////////////
			m.put("BACKGROUND_GRADIENT_COLOR_PROPERTY", new Color[]{ColorCache.getColor("TAB_TOOLBAR_HOVER_BACKGROUND"),ColorCache.getColor("TAB_TOOLBAR_HOVER_BACKGROUND")});
			// Both gradient colors are the same ColorCache entry, paired with a single stop at
			// 100, so the gradient shows one color throughout.
			m.put("BACKGROUND_GRADIENT_PERCENT_PROPERTY", new Float[]{new Float(100)});
			
			// A plain background color from the registry is also set alongside the gradient.
			m.put("BACKGROUND_COLOR_PROPERTY", registry.get(HOVER_BACKGROUND_COLOR));
			m.put("COLOR_PROPERTY", registry.get(HOVER_TEXT_COLOR));
			// All four borders take the same outline color.
			m.put("BOTTOM_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("TOP_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("LEFT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("RIGHT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
		}
		else if(pseutoClass.equals(PRESSED))
		{
			//////////////////////////
			// ToolItem Pressed     //
			//////////////////////////
			m.put("BACKGROUND_GRADIENT_COLOR_PROPERTY", new Color[]{ColorCache.getColor("TAB_TOOLBAR_HOVER_BACKGROUND"),ColorCache.getColor("TAB_TOOLBAR_HOVER_BACKGROUND")});
			m.put("BACKGROUND_GRADIENT_PERCENT_PROPERTY", new Float[]{new Float(100)});
			
			// The pressed state puts the same keys and values as the hover state, only in a
			// different order.
			m.put("BACKGROUND_COLOR_PROPERTY", registry.get(HOVER_BACKGROUND_COLOR));
			
			m.put("BOTTOM_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("TOP_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("LEFT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("RIGHT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			

			m.put("COLOR_PROPERTY", registry.get(HOVER_TEXT_COLOR));
		}
		else if(pseutoClass.equals(SELECTED))
		{
			///////////////////////////
			// ToolItem Selected     //
			///////////////////////////
			m.put("BACKGROUND_GRADIENT_COLOR_PROPERTY", new Color[]{ColorCache.getColor("TAB_TOOLBAR_SELECTED_BACKGROUND"),ColorCache.getColor("TAB_TOOLBAR_SELECTED_BACKGROUND")});
			m.put("BACKGROUND_GRADIENT_PERCENT_PROPERTY", new Float[]{new Float(100)});
			// The selected state takes every color from ColorCache and sets no COLOR_PROPERTY, so
			// the text color is not part of this map.
			m.put("BACKGROUND_COLOR_PROPERTY", ColorCache.getColor("TAB_TOOLBAR_SELECTED_BACKGROUND"));
			
			m.put("BOTTOM_BORDER_COLOR_PROPERTY", ColorCache.getColor("TAB_TOOLBAR_SELECTED_EDGE"));
			m.put("TOP_BORDER_COLOR_PROPERTY", ColorCache.getColor("TAB_TOOLBAR_SELECTED_EDGE"));
			m.put("LEFT_BORDER_COLOR_PROPERTY", ColorCache.getColor("TAB_TOOLBAR_SELECTED_EDGE"));
			m.put("RIGHT_BORDER_COLOR_PROPERTY", ColorCache.getColor("TAB_TOOLBAR_SELECTED_EDGE"));
		}
		else if(pseutoClass.equals(HOVER_SELECTED))
		{
			///////////////////////////
			// ToolItem HoverSelected//
			///////////////////////////
			m.put("BACKGROUND_GRADIENT_COLOR_PROPERTY", new Color[]{ColorCache.getColor("TAB_TOOLBAR_HOVERSELECTED_BACKGROUND"),ColorCache.getColor("TAB_TOOLBAR_HOVERSELECTED_BACKGROUND")});
			// Only the gradient uses the hover-selected cache color; the background, borders and
			// text reuse the registry's hover values.
			m.put("BACKGROUND_GRADIENT_PERCENT_PROPERTY", new Float[]{new Float(100)});
			
			m.put("BACKGROUND_COLOR_PROPERTY", registry.get(HOVER_BACKGROUND_COLOR));
			m.put("BOTTOM_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("TOP_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("LEFT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			m.put("RIGHT_BORDER_COLOR_PROPERTY", registry.get(HOVER_OUTLINE_COLOR));
			
			

			m.put("COLOR_PROPERTY", registry.get(HOVER_TEXT_COLOR));
		}
		
	
		
		// The whole map is applied in one call, whichever branch filled it.
		e.setStyles(m);
		
	}
	
	
	private static void styleToolBar(StyledElement e)
	{
		e.getPseudoElementName();
		
		// The toolbar gets the transparent flag and also an explicit background color, both set in
		// the same map.
		Map m = new HashMap();
		m.put("BACKGROUND_COLOR_TRANSPARENT_PROPERTY", true);
		m.put("COLOR_PROPERTY", registry.get("toolbarColor"));
		
		// The registry's background color is stored under both the "border-color" key and the
		// bottom-border key.
		m.put("border-color", registry.get("backgroundColor"));
		m.put("BOTTOM_BORDER_COLOR_PROPERTY", registry.get("backgroundColor"));
		
		
		// Border widths, padding and radius are all zeroed as Point(0,0), and the line height is
		// set to 0.
		m.put("BORDER_BOTTOM_WIDTH_PROPERTY", new Point(0,0));
		m.put("BORDER_TOP_WIDTH_PROPERTY", new Point(0,0));
		m.put("BORDER_LEFT_WIDTH_PROPERTY", new Point(0,0));
		m.put("BORDER_RIGHT_WIDTH_PROPERTY", new Point(0,0));
		
		m.put("PADDING_BOTTOM_PROPERTY", new Point(0,0));
		m.put("PADDING_LEFT_PROPERTY", new Point(0,0));
		m.put("PADDING_RIGHT_PROPERTY", new Point(0,0));
		m.put("PADDING_TOP_PROPERTY", new Point(0,0));
		
		m.put("BACKGROUND_COLOR_PROPERTY", registry.get("backgroundColor"));
		
		m.put("BORDER_RADIUS_PROPERTY", new Point(0,0));
		
		m.put("LINE_HEIGHT_PROPERTY", 0);
				
		e.setStyles(m);
	}
	
	private static void styleToolItemExt(StyledElement e)
	{
		e.getPseudoClassName();
		
		// Every extension item gets the normal tool-item look, whatever its pseudo-class.
		Map m = new HashMap();
		m.put("BACKGROUND_COLOR_TRANSPARENT_PROPERTY", true);
		m.put("COLOR_PROPERTY", registry.get("textColor"));
		
		e.setStyles(m);
	}
	
}
