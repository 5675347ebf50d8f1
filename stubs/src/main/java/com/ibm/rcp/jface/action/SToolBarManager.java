/*
 * Stand-in for the client platform's styled toolbar manager: a JFace ToolBarManager over the
 * SWT toolbar inside the styled toolbar.
 */
package com.ibm.rcp.jface.action;

import com.ibm.rcp.swt.swidgets.SToolBar;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;

public class SToolBarManager extends ToolBarManager {

	public SToolBarManager(SToolBar toolBar) {
		super(toolBar.getToolBar());
	}

	/**
	 * A forced update also refreshes every item from its action (text, image, enabled state).
	 */
	public void update(boolean force) {
		super.update(force);
		if (force) {
			for (IContributionItem item : getItems()) {
				item.update();
			}
		}
	}
}
