/*
 * Reads the globalToolbarActions extension point once and sorts its label and action entries into
 * four ordered groups, then builds them into a RoomToolbar handed over by setToolbar. Left-aligned
 * entries fill the toolbar, with actions of order 1000 or more placed after the rest; dropdown
 * entries, and labels not aligned left, fill the tools menu; any other action alignment names a
 * drop-down list opened by openMenuById. Toolbar building runs later on the display thread and
 * ends by calling setItemsReady. After init, content, permission, refresh and policy notifications
 * all lead to refreshToolbar, which also moves work onto the display thread.
 */
package com.ibm.rtc.meetings.next.toolbars;

import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rtc.meetings.core.AbstractController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.ui.GlobalActionsOrderComparator;
import com.ibm.rtc.meetings.ui.PresentationContribution;
import com.ibm.rtc.meetings.ui.actions.MeetingContributionItem;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;

/**
 * This controller handles the events for the Room Toolbar
 */
public class RoomToolbarController extends AbstractController {

	// Extension point and controller ids
	public static final String EXT_GLOBAL_TOOLBAR_ACTIONS = "com.ibm.rtc.meetings.ui.globalToolbarActions"; //$NON-NLS-1$
	/**
	 * RoomToolbar looks this controller up in the session by this id.
	 */
	public static final String CONTROLLER_ID = "com.ibm.rtc.meetings.next.toolbars.roomtoolbarcontroller";

	public static final String ACTION_ALIGNMENT = "alignment"; //$NON-NLS-1$
	public static final String ACTION = "action"; //$NON-NLS-1$
	public static final String ACTION_ID = "id"; //$NON-NLS-1$
	public static final String LABEL = "label"; //$NON-NLS-1$
	public static final String ICON = "icon";
	public static final String BIDI_ICON = "bidiIcon";
	public static final String DROPDOWN_BUTTON = "dropdownButton";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DISPLAY_ORDER = "displayOrder";
	public static final String ACTION_STYLE = "style"; //$NON-NLS-1$
	public static final String TOOLTIP = "tooltip";
	public static final String ALIGNMENT_LEFT = "left";
	public static final String ALIGNMENT_DROPDOWN = "dropdown";
	public static final String MENU_ID = "menuId";

	// Locale for BIDI purposes
	public static final String ARABIC_LOCALE = "ar"; //$NON-NLS-1$

	/**
	 * Applied only to actions missing displayOrder; labels have no default, so a label without
	 * displayOrder makes Integer.valueOf throw NumberFormatException.
	 */
	public static final String DEFAULT_DISPLAY_ORDER = "300";

	/**
	 * Null until setToolbar runs; the refresh and initialize paths check for that, but
	 * openMenuById and handleRoomToolsPressed need it set first.
	 */
	private RoomToolbar toolbarUI = null;

	// An ArrayList of PresentationContributions for actions which display on
	// the far left of the toolbar
	private ArrayList<PresentationContribution> coreActions = new ArrayList<PresentationContribution>();

	// An ArrayList of PresentationContributions for actions which display in
	// the tools menu
	private ArrayList<PresentationContribution> extensionActions = new ArrayList<PresentationContribution>();

	/**
	 * Left-aligned actions with a display order of 1000 or more; initializeToolbar adds them to
	 * the toolbar after coreActions.
	 */
	private ArrayList<PresentationContribution> rightCoreActions = new ArrayList<PresentationContribution>();

	// This map is used to store the different actions organized by menuId.
	private Map<String, List<PresentationContribution>> dropDownMenusById = new HashMap<String, List<PresentationContribution>>();

	private static Logger logger = Logger
			.getLogger(RoomToolbarController.class.getName());

	/**
	 * The extension registry is read once here, so the four groups are fixed for this controller's
	 * lifetime.
	 */
	public RoomToolbarController() {
		super(CONTROLLER_ID);

		processToolbarActions();

	}

	/**
	 * Content activation, permission changes and explicit refresh requests all trigger the same
	 * refresh. Policy is handled at once if PolicyCache already has it for this host and user;
	 * otherwise a one-shot listener removes itself on the first PolicyAvailable notice, so
	 * handlePolicy runs only once.
	 */
	@Override
	public void init(Session aSession) {

		super.init(aSession);

		aSession.getNotificationCenter().addNotificationListener(
				"ContentActive", new NotificationListener() { //$NON-NLS-1$
					public void notification(Notification aNotification) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("Content Active Event Received, refresh toolbar");
						}
						refreshToolbar();
					}
				});

		aSession.getNotificationCenter().addNotificationListener(
				"notification.permissionsChanged", new NotificationListener() { //$NON-NLS-1$
					public void notification(Notification aNotification) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("Permissions Update Received, refresh toolbar");
						}
						refreshToolbar();
					}
				});

		aSession.getNotificationCenter().addNotificationListener(
				"refreshGlobalToolbar", new NotificationListener() { //$NON-NLS-1$
					public void notification(Notification aNotification) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("Refresh Global Toolbar Received, refresh toolbar");
						}
						refreshToolbar();
					}
				});

		if (PolicyCache.getPolicyCache().isPolicyAvailable(
				aSession.getHostURL(), aSession.getUserName())) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Policy Available, handle Policy");
			}
			handlePolicy();
		} else {
			aSession.getNotificationCenter().addNotificationListener(
					"PolicyAvailable", new NotificationListener() { //$NON-NLS-1$
						public void notification(Notification aNotification) {
							getSession()
									.getNotificationCenter()
									.removeNotificationListener(
											"PolicyAvailable", this); //$NON-NLS-1$
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Policy available late, handle policy");
							}
							handlePolicy();
						}
					});
		}

	}

	private void refreshToolbar() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RoomToolbarController.class.getName(),
					"refreshToolbar");
		}
		// SWT widgets may only be touched on the display thread; notifications arriving on another
		// thread are queued with asyncExec and run later, while calls already on that thread
		// refresh immediately.
		if (Display.getDefault().getThread() == Thread.currentThread()) {
			refreshToolbarOnDisplayThread();
		} else {
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					refreshToolbarOnDisplayThread();
				}
			});
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(RoomToolbarController.class.getName(),
					"refreshToolbar");
		}
	}

	private void refreshToolbarOnDisplayThread() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RoomToolbarController.class.getName(),
					"refreshToolbarOnDisplayThread");
		}
		// Refreshes arriving before setToolbar are dropped; initializeToolbar later builds the
		// items anyway.
		if (toolbarUI != null) {
			// Forces an update of the toolbar items and of the whole tools menu tree, then redoes
			// the layout from the toolbar upward.
			toolbarUI.getToolBarManager().update(true);
			toolbarUI.getToolsMenuManager().updateAll(true);
			toolbarUI.refresh();
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(RoomToolbarController.class.getName(),
					"refreshToolbarOnDisplayThread");
		}
	}

	private void handlePolicy() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RoomToolbarController.class.getName(),
					"handlePolicy");
		}
		refreshToolbar();
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(RoomToolbarController.class.getName(),
					"handlePolicy");
		}
	}

	/**
	 * Each configuration element named label or action becomes a PresentationContribution, and
	 * other element names are ignored. The extension point must be registered, or
	 * getExtensionPoint returns null and this throws.
	 */
	private void processToolbarActions() {
		IExtension[] landingPageToolbarExtensions = Platform
				.getExtensionRegistry().getExtensionPoint(
						EXT_GLOBAL_TOOLBAR_ACTIONS).getExtensions();
		IConfigurationElement[] configurationElements = null;
		for (int i = 0; i < landingPageToolbarExtensions.length; i++) {
			configurationElements = landingPageToolbarExtensions[i]
					.getConfigurationElements();

			for (int j = 0; j < configurationElements.length; j++) {

				String typeString = configurationElements[j].getName();
				PresentationContribution pc = new PresentationContribution();

				if (typeString.equals(LABEL)) {
					pc.setType(0);
					String displayName = configurationElements[j]
							.getAttribute(DISPLAY_NAME);
					String categoryIcon = configurationElements[j]
							.getAttribute(ICON);

					// Icon paths are resolved inside the bundle of the extension that declared the
					// element.
					if (categoryIcon != null) {
						String iconNamespace = configurationElements[j]
								.getDeclaringExtension()
								.getNamespaceIdentifier();
						Path imagePath = new Path(categoryIcon);
						pc.setImageDescriptor(ImageDescriptor
								.createFromURL(FileLocator.find(Platform
										.getBundle(iconNamespace),
										imagePath, null)));
					}

					String displayOrder = configurationElements[j]
							.getAttribute(DISPLAY_ORDER);
					String alignment = configurationElements[j]
							.getAttribute(ACTION_ALIGNMENT);
					pc.setLabel(displayName);
					pc.setAlignment(alignment);
					pc.setDisplayOrder(Integer.valueOf(displayOrder));

					// Unlike actions, labels match left case-sensitively and have no 1000 split,
					// and any other alignment, including none, sends them to the tools menu.
					if (alignment != null && alignment.equals(ALIGNMENT_LEFT)) {
						this.coreActions.add(pc);
					} else {
						this.extensionActions.add(pc);
					}

				} else if (typeString.equals(ACTION)) {
					pc.setType(1);
					String identifier = configurationElements[j]
							.getAttribute(ACTION_ID);

					String actionStyle = configurationElements[j]
							.getAttribute(ACTION_STYLE);

					if (actionStyle != null)
						pc.setStyle(actionStyle);

					String imageUri = configurationElements[j]
							.getAttribute(ICON);

					// The bidiIcon replaces icon only when the UI is bidi, bidiIcon is non-empty
					// and the default language's first two letters are ar; for example, a Hebrew
					// locale in a bidi UI still gets the plain icon.
					if (SwtUtils.isRunningBidiUI()) {

						String bidiImageUri = configurationElements[j]
								.getAttribute(BIDI_ICON);

						if (bidiImageUri != null && !bidiImageUri.equals("")) {
							String currentLocale = Locale.getDefault()
									.getLanguage();

							if (currentLocale == null) {

								currentLocale = "";
							}

							if (currentLocale.length() > 2)
								currentLocale = currentLocale.substring(0, 2);

							if (currentLocale.equals(ARABIC_LOCALE))
								imageUri = bidiImageUri;
						}

					}

					String priority = configurationElements[j]
							.getAttribute(DISPLAY_ORDER);

					// If no priority supplied, default to 300
					if (priority == null)
						priority = DEFAULT_DISPLAY_ORDER;

					String displayName = configurationElements[j]
							.getAttribute(DISPLAY_NAME);

					String alignment = configurationElements[j]
							.getAttribute(ACTION_ALIGNMENT);

					if (alignment != null)
						pc.setAlignment(alignment);

					if (displayName != null)
						pc.setLabel(displayName);

					String toolTip = configurationElements[j]
							.getAttribute(TOOLTIP);

					if (toolTip != null)
						pc.setToolTipText(toolTip);

					if (imageUri != null) {
						Path imagePath = new Path(imageUri);
						pc.setImageDescriptor(ImageDescriptor
								.createFromURL(FileLocator.find(Platform
										.getBundle(
												configurationElements[j]
														.getDeclaringExtension()
														.getNamespaceIdentifier()),
										imagePath, null)));
					}
					pc.setConfigurationElement(configurationElements[j]);
					pc.setDisplayOrder(Integer.valueOf(priority));
					pc.setId(identifier);

					// Parse out any items which need to display
					// Directly in the toolbar
					if (alignment == null)
						alignment = "";

					if (alignment.equalsIgnoreCase(ALIGNMENT_LEFT)) {

						// Example: left with displayOrder 250 goes to coreActions, left with 1200
						// goes to rightCoreActions, and left with none defaults to 300, so it also
						// goes to coreActions.
						if (pc.getDisplayOrder() < 1000)
							this.coreActions.add(pc);
						else
							this.rightCoreActions.add(pc);

						// Parse out any actions that go in the tools menu
					} else if (alignment.equalsIgnoreCase(ALIGNMENT_DROPDOWN)) {
						this.extensionActions.add(pc);

						// Parse out actions that go inside dropdowns connected
						// to toolbar buttons.

					} else {
						// Get a local reference to a list of contribution
						// items for a specific menu id.
						List<PresentationContribution> menuItems = this.dropDownMenusById
								.get(alignment);

						// Lists are created on first use of a menu id; for example, alignment
						// menuA makes a list for menuA that openMenuById and
						// getVisibleMenuItemCount later read, matching the exact string while left
						// and dropdown ignored case.
						if (menuItems == null) {
							menuItems = new ArrayList<PresentationContribution>();
							this.dropDownMenusById.put(alignment, menuItems);
						}

						menuItems.add(pc);

					}

				}
			}
		}

		// Now sort all the lists according to display order
		Collections.sort(this.coreActions,
				new GlobalActionsOrderComparator());
		Collections.sort(this.extensionActions,
				new GlobalActionsOrderComparator());
		Collections.sort(this.rightCoreActions,
				new GlobalActionsOrderComparator());

		// Each per-menu list is sorted in place as well, so openMenuById adds items in display
		// order.
		for (String key : this.dropDownMenusById.keySet()) {
			Collections.sort(this.dropDownMenusById.get(key),
					new GlobalActionsOrderComparator());
		}
	}

	/**
	 * The reference is stored at once so refreshes can reach the toolbar, but item creation is
	 * deferred with asyncExec to the display thread even when already on it.
	 */
	public void setToolbar(RoomToolbar aToolbar) {

		toolbarUI = aToolbar;

		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				initializeToolbar();
			}
		});

	}

	/**
	 * Order matters: the tools menu is cleared and refilled, core then right-hand actions are
	 * added to the toolbar, and drop-down actions are only initialized, since their menus are
	 * built on demand. manager.update(true) must run before setItemsReady, because it creates the
	 * SToolItems whose bounds setItemsReady reads to place each action's menu.
	 */
	private void initializeToolbar() {
		if (toolbarUI != null) {

			MenuManager toolsMenu = toolbarUI.getToolsMenuManager();

			// Clear out the existing menu items

			toolbarUI.getToolsMenuManager().removeAll();

			for (PresentationContribution presentationContribution : this.extensionActions) {
				// Every action is initialized with the toolbar's shell before it is wrapped in a
				// MeetingContributionItem.
				presentationContribution.getAction().init(toolbarUI.getShell());

				toolsMenu.add(new MeetingContributionItem(presentationContribution.getAction()));
			}

			SToolBarManager manager = toolbarUI.getToolBarManager();

			for (PresentationContribution presentationContribution : this.coreActions) {
				presentationContribution.getAction().init(toolbarUI.getShell());

				manager.add(new MeetingContributionItem(presentationContribution.getAction()));
			}

			for (PresentationContribution presentationContribution : this.rightCoreActions) {
				presentationContribution.getAction().init(toolbarUI.getShell());

				manager.add(new MeetingContributionItem(presentationContribution.getAction()));
			}

			// Initialize all contribution items used by dropdown menus.
			for (String key : this.dropDownMenusById.keySet()) {
				for (PresentationContribution contribution : this.dropDownMenusById
						.get(key)) {
					contribution.getAction().init(toolbarUI.getShell());
				}
			}

			manager.update(true);

			// Need to set the items ready
			toolbarUI.setItemsReady();

			toolbarUI.refresh();
		}

	}

	/**
	 * Counts only the actions reporting isVisible in one drop-down list, and an unknown menu id
	 * yields 0. Example: three items with one hidden give 2.
	 */
	public int getVisibleMenuItemCount(String menuId) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(RoomToolbarController.class.getName(),
					"getVisibleMenuItemCount", menuId);
		}
		int result = 0;

		List<PresentationContribution> menuItems = this.dropDownMenusById
				.get(menuId);

		if (menuItems != null) {
			for (PresentationContribution contribution : menuItems) {
				if (contribution.getAction().isVisible())
					result++;
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(RoomToolbarController.class.getName(),
					"getVisibleMenuItemCount");
		}
		return result;

	}

	/**
	 * Returns the stored list itself, not a copy, or null for an unknown id.
	 */
	public List<PresentationContribution> getItemList(String menuId) {

		return this.dropDownMenusById.get(menuId);

	}

	/**
	 * Unknown ids are ignored; otherwise a fresh MenuManager is built from the sorted list on each
	 * call and opened at the given display coordinates.
	 */
	public void openMenuById(String menuId, int anOffsetX, int aOffsetY) {

		if (!dropDownMenusById.containsKey(menuId))
			return;

		MenuManager meetingMenu = new MenuManager();

		for (PresentationContribution contribution : dropDownMenusById
				.get(menuId)) {
			meetingMenu.add(new MeetingContributionItem(contribution.getAction()));
		}

		toolbarUI.openMenu(meetingMenu, anOffsetX, aOffsetY);
	}

	/**
	 * Opens the tools menu that initializeToolbar filled from extensionActions; requires
	 * setToolbar to have run.
	 */
	public void handleRoomToolsPressed(int anOffsetX, int anOffsetY) {

		toolbarUI.openToolsMenu(anOffsetX, anOffsetY);

	}

}
