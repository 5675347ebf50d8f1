/*
 * Wraps one SToolBar that fills this composite, together with a toolbar manager and a tools menu
 * manager that the session's RoomToolbarController fills. The constructor makes the toolbar font
 * and creates a SessionHandler whose sessionAvailable callback passes this toolbar to that
 * controller. It also listens for this composite's own move, resize and dispose events and for its
 * shell's moves. Once the controller calls setItemsReady, each such move or resize recomputes, in
 * display coordinates, where every meeting action's drop-down menu opens. The menu openers turn a
 * MenuManager into a context menu shown at given display coordinates.
 */
package com.ibm.rtc.meetings.next.toolbars;

import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.jface.themes.IThemeService;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtc.meetings.ui.custom.OSFontFactory;
import com.ibm.rtc.meetings.util.ShellUtils;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * This is a room toolbar composite for the new layout
 */
public class RoomToolbar extends Composite implements DisposeListener, ControlListener {

	private SToolBar toolbar = null;
	private SToolBarManager toolbarManager = null;
	private MenuManager toolsMenuManager = null;
	/**
	 * False until the controller's first setItemsReady call; until then, move and resize events
	 * skip the menu-position work.
	 */
	private boolean itemsReady = false;
	private Font toolbarFont = null;

	public RoomToolbar(Composite parent, int style) {
		super(parent, style);

		FillLayout layout = new FillLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		toolbar = new SToolBar(this, SWT.RIGHT);

		FontData data = null;

		// Windows gets Arial bold at 24 points; elsewhere the system font's first FontData is used
		// with its height set to 24.
		if (OSUtils.isWin32()) {

			data = new FontData("Arial", 24, SWT.BOLD);

		} else {

			data = Display.getDefault().getSystemFont().getFontData()[0];
			data.setHeight(24);
		}

		FontData bestFitFont = OSFontFactory.getBestFitFont(data, 12);
		// Owned here and released in widgetDisposed.
		toolbarFont = new Font(Display.getDefault(), bestFitFont);

		toolbar.setFont(toolbarFont);
		toolbarManager = new SToolBarManager(toolbar);
		toolsMenuManager = new MenuManager();

		// Kept only for its callback, which hands this toolbar to the session's controller.
		new SessionHandler(ShellUtils.getTopmostParentShell(parent));

		addControlListener(this);
		addDisposeListener(this);

		// Moving the window changes the toolbar's display position without moving this composite
		// within its parent, so only a shell listener keeps the menu positions current.
		parent.getShell().addControlListener(new ControlAdapter() {
			@Override
			public void controlMoved(ControlEvent anEvent) {
				if (itemsReady) {
					setItemsReady();
				}
			}
		});

	}

	private void loadTheme() {

		try {

			URL hostURL = ToolbarPlugin.getDefault().getBundle().getEntry("/");
			URL pluginURL = new URL(hostURL, "themes/meetingroom.css");

			IThemeService themeService = ToolbarPlugin.getDefault()
					.getThemeService();

			if (themeService != null) {
				if (themeService.containUserStyleSheet(pluginURL)) {
					themeService.removeUserStyleSheet(pluginURL);
				}
				themeService.applyUserStyleSheet(pluginURL);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void controlMoved(ControlEvent anEvent) {
		if (itemsReady) {
			setItemsReady();
		}
	}

	public void controlResized(ControlEvent anEvent) {
		if (itemsReady) {
			setItemsReady();
		}
	}

	/**
	 * Sets the flag, then for each tool item backed by an AbstractMeetingAction stores the display
	 * point at the item's bottom edge as that action's menu position. Example: a toolbar origin at
	 * display (100, 50) and item bounds x 40, y 2, height 30 give (140, 82); in a bidi UI, x is
	 * instead 100 - 40 = 60. Room styling follows unless the display is in high contrast.
	 */
	public void setItemsReady() {

		itemsReady = true;

		SToolItem[] items = toolbar.getItems();

		for (SToolItem item : items) {

			styleItem(item);

			Object data = item.getData();

			if (data instanceof SActionContributionItem) {

				SActionContributionItem contributionItem = ((SActionContributionItem) data);

				IAction action = contributionItem.getAction();

				if (action instanceof AbstractMeetingAction) {

					AbstractMeetingAction meetingAction = (AbstractMeetingAction) action;

					Rectangle itemBounds = item.getBounds();

					Point toolbarDisplay = toolbar.toDisplay(0, 0);

					Point menuLocation = new Point(0, 0);

					if (SwtUtils.isRunningBidiUI()) {

						menuLocation.x = toolbarDisplay.x - itemBounds.x;
					} else {

						menuLocation.x = toolbarDisplay.x + itemBounds.x;
					}

					menuLocation.y = toolbarDisplay.y + itemBounds.y
							+ itemBounds.height;

					meetingAction.setMenuPosition(menuLocation.x,
							menuLocation.y);

				}
			}
		}

		if (!Display.getDefault().getHighContrast())
			RoomToolbarStyleService.styleRoomToolbar(toolbar);

	}

	private void styleItem(SToolItem anItem) {
	}

	/**
	 * Lays out with changed set to true from the toolbar up through two ancestors, so the parent
	 * must itself have a parent.
	 */
	public void refresh() {

		toolbar.layout(true);
		layout(true);
		getParent().layout(true);
		getParent().getParent().layout(true);
	}

	public MenuManager getToolsMenuManager() {

		return toolsMenuManager;
	}

	public SToolBarManager getToolBarManager() {

		return toolbarManager;
	}

	public void widgetDisposed(DisposeEvent anEvent) {

		toolbarFont.dispose();
	}

	public void openToolsMenu(int aXOffset, int aYOffset) {

		Menu menu = toolsMenuManager.createContextMenu(RoomToolbar.this);

		menu.setLocation(aXOffset, aYOffset);
		menu.setVisible(true);
	}

	public void openMenu(MenuManager aMenuManager, int anOffsetX, int offsetY) {

		Menu menu = aMenuManager.createContextMenu(RoomToolbar.this);

		menu.setLocation(anOffsetX, offsetY);
		menu.setVisible(true);
	}
	
	private class SessionHandler extends SessionAdapter {

		public SessionHandler(Shell aParent) {

			init(aParent);
		}

		public void sessionAvailable(Session aSession) {

			handleSessionAvailable(aSession);

		}
	}

	/**
	 * Assumes the session holds a RoomToolbarController under CONTROLLER_ID.
	 */
	private void handleSessionAvailable(Session aSession) {

		RoomToolbarController controller = (RoomToolbarController) aSession
				.getController(RoomToolbarController.CONTROLLER_ID);

		controller.setToolbar(RoomToolbar.this);
	}

}
