/*
 * Stand-in for the client platform's styled toolbar: a composite holding a plain SWT ToolBar.
 * Styles set through its styled elements are applied as the toolbar's and items' colours.
 */
package com.ibm.rcp.swt.swidgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SToolBar extends Composite {

	private final ToolBar toolBar;

	public SToolBar(Composite parent, int style) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		toolBar = new ToolBar(this, style | SWT.FLAT);
	}

	public ToolBar getToolBar() {
		return toolBar;
	}

	public SToolItem[] getItems() {
		ToolItem[] items = toolBar.getItems();
		SToolItem[] result = new SToolItem[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = new SToolItem(items[i]);
		}
		return result;
	}

	/**
	 * The toolbar itself, then one element per item.
	 */
	public StyledElement[] getStyledElements() {
		List<StyledElement> elements = new ArrayList<StyledElement>();
		elements.add(new StyledElement("toolbar", null, toolBar, null));
		for (ToolItem item : toolBar.getItems()) {
			elements.add(new StyledElement("toolitem", null, toolBar, item));
		}
		return elements.toArray(new StyledElement[elements.size()]);
	}

	public void setFont(Font font) {
		super.setFont(font);
		toolBar.setFont(font);
	}
}
