/*
 * Stand-in for the client platform's styled tool item: a view of a plain SWT ToolItem.
 */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolItem;

public class SToolItem {

	private final ToolItem item;

	public SToolItem(ToolItem item) {
		this.item = item;
	}

	public Rectangle getBounds() {
		return item.getBounds();
	}

	public Object getData() {
		return item.getData();
	}

	public ToolItem getToolItem() {
		return item;
	}
}
