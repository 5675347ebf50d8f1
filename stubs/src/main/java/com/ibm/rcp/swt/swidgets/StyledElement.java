/*
 * Stand-in for the client platform's styled element (a CSS-styled part of a widget). Of the
 * style map, only an opaque background of the toolbar element is applied to the SWT toolbar.
 */
package com.ibm.rcp.swt.swidgets;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class StyledElement {

	private final String elementName;
	private final String pseudoClassName;
	private final ToolBar toolBar;
	private final ToolItem item;
	private Map styles;

	public StyledElement(String elementName, String pseudoClassName, ToolBar toolBar, ToolItem item) {
		this.elementName = elementName;
		this.pseudoClassName = pseudoClassName;
		this.toolBar = toolBar;
		this.item = item;
	}

	public String getElementName() {
		return elementName;
	}

	public String getPseudoClassName() {
		return pseudoClassName;
	}

	public String getPseudoElementName() {
		return null;
	}

	public Map getStyles() {
		return styles;
	}

	public void setStyles(Map styles) {
		this.styles = styles;
		Object background = styles.get("BACKGROUND_COLOR_PROPERTY");
		if (item == null && !toolBar.isDisposed() && background instanceof Color
				&& !Boolean.TRUE.equals(styles.get("BACKGROUND_COLOR_TRANSPARENT_PROPERTY"))) {
			toolBar.setBackground((Color) background);
		}
	}
}
