/*
 * Builds the SWT window for one joined room and keeps it in step with the session's notification
 * center. A StackLayout in the viewer area shows either the "nothing shared" label or the viewer
 * for the presented content's type. Viewers are created on first use from the extension registry
 * and cached. Participant, stream and content notifications are redrawn through asyncExec, so
 * widgets change only on the display thread and never after the shell is gone. After construction,
 * join must be called to start the session and bind it to the shell. Disposing the shell stops the
 * session.
 */
package com.ibm.rtc.meetings.client;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.core.events.SystemNotification;
import com.ibm.rtc.meetings.next.toolbars.RoomToolbar;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtccore.connection.RealTimeConnection;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;
import com.ibm.rtc.meetings.viewer.AbstractViewer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The room window: the room toolbar on top, the viewer area (the viewer of the presented content's
 * type), and beside it the participants (with raised hands) and the room's stream of notices.
 * Closing the window leaves the room.
 */
public class RoomWindow {

	/**
	 * viewerFor searches this extension point for the first element whose "type" attribute equals
	 * the content's type.
	 */
	public static final String EXT_VIEWERS = "com.ibm.rtc.meetings.ui.viewers";

	private final Session session;
	private final Shell shell;
	private final Composite viewerArea;
	private final Label noContent;
	/**
	 * One viewer per content type, kept for the window's life; show checks this map before
	 * viewerFor fills it to tell a new viewer from a reused one.
	 */
	private final java.util.Map<String, AbstractViewer> viewers = new java.util.HashMap<String, AbstractViewer>();
	/**
	 * List here is the SWT widget, which is why the map above spells out java.util types in full.
	 */
	private final List participantList;
	private final List stream;

	/**
	 * The title is read from the session now, so the space display name must be set before the
	 * window is built; a later change does not retitle it.
	 */
	public RoomWindow(Display display, Session aSession) {
		this.session = aSession;
		shell = new Shell(display);
		shell.setText(session.getSpaceDisplayName());
		shell.setLayout(new GridLayout(1, false));
		Composite body = new Composite(shell, SWT.NONE);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		body.setLayout(layout);
		RoomToolbar toolbar = new RoomToolbar(body, SWT.NONE);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SashForm sash = new SashForm(body, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		viewerArea = new Composite(sash, SWT.BORDER);
		// StackLayout shows only its topControl; show swaps it between noContent and a viewer's
		// control.
		viewerArea.setLayout(new StackLayout());
		noContent = new Label(viewerArea, SWT.NONE);
		noContent.setText("No content is shared.");
		((StackLayout) viewerArea.getLayout()).topControl = noContent;
		Composite side = new Composite(sash, SWT.NONE);
		side.setLayout(new GridLayout(1, false));
		new Label(side, SWT.NONE).setText("Participants");
		participantList = new List(side, SWT.BORDER | SWT.V_SCROLL);
		participantList.setLayoutData(new GridData(GridData.FILL_BOTH));
		new Label(side, SWT.NONE).setText("Stream");
		stream = new List(side, SWT.BORDER | SWT.V_SCROLL);
		stream.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Weights are relative: 65 of every 100 pixels go to the viewer area, so on the 900-pixel
		// shell it gets about 585 and the side panel about 315, less borders.
		sash.setWeights(new int[] { 65, 35 });
		shell.setSize(900, 600);
		createRoomMenu();

		// Attribute changes and every processed update both rebuild the whole participant list;
		// showParticipants does its own hop to the display thread.
		session.getNotificationCenter().addNotificationListener("AttributeChanged", new NotificationListener() {
			public void notification(Notification notification) {
				showParticipants();
			}
		});
		session.getNotificationCenter().addNotificationListener("Update", new NotificationListener() {
			public void notification(Notification notification) {
				showParticipants();
			}
		});
		// The data of this notification must be a SystemNotification; each message is appended to
		// the end of the stream.
		session.getNotificationCenter().addNotificationListener("createSystemMessage", new NotificationListener() {
			public void notification(final Notification notification) {
				asyncExec(new Runnable() {
					public void run() {
						stream.add(String.valueOf(((SystemNotification) notification.getData()).getMessage()));
					}
				});
			}
		});
		// One listener serves both content notifications, so it tells them apart by the
		// notification's type.
		NotificationListener presented = new NotificationListener() {
			public void notification(final Notification notification) {
				// an update (such as a page change) is shown again only for the presented content
				if (notification.getType().equals("ContentUpdated")
						&& notification.getData() != session.getContentController().getActiveContent()) {
					// The test is identity (!=), so an update whose object is not the very
					// instance the content controller reports as active is dropped.
					return;
				}
				asyncExec(new Runnable() {
					public void run() {
						show((Content) notification.getData());
					}
				});
			}
		};
		session.getNotificationCenter().addNotificationListener("ContentActive", presented);
		session.getNotificationCenter().addNotificationListener("ContentUpdated", presented);
		// Putting null through show brings the label back to the top.
		session.getNotificationCenter().addNotificationListener("NoContentPresented", new NotificationListener() {
			public void notification(Notification notification) {
				asyncExec(new Runnable() {
					public void run() {
						show(null);
					}
				});
			}
		});
		// Runs once when the shell is disposed, stopping the controllers, closing the connection
		// and unbinding the shell; asyncExec drops any work still queued after that.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				session.stop();
			}
		});
	}

	/**
	 * The room menu: page requests for the presented document and clearing the library, sent as
	 * the notifications "RequestNextPage", "RequestPreviousPage" and "cleanLibrary".
	 */
	private void createRoomMenu() {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		MenuItem roomItem = new MenuItem(bar, SWT.CASCADE);
		roomItem.setText("&Room");
		Menu room = new Menu(shell, SWT.DROP_DOWN);
		roomItem.setMenu(room);
		// SWT.MOD1 is Ctrl on most platforms and Command on macOS, while the label text always
		// shows Ctrl.
		menuItem(room, "&Next Page\tCtrl+Right", SWT.MOD1 | SWT.ARROW_RIGHT, "RequestNextPage");
		menuItem(room, "&Previous Page\tCtrl+Left", SWT.MOD1 | SWT.ARROW_LEFT, "RequestPreviousPage");
		new MenuItem(room, SWT.SEPARATOR);
		// An accelerator of 0 means none, and menuItem then leaves the item without one.
		menuItem(room, "&Clear Library", 0, "cleanLibrary");
	}

	private void menuItem(Menu menu, String text, int accelerator, final String notification) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		if (accelerator != 0) {
			item.setAccelerator(accelerator);
		}
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The window is the sender and the data is null; whatever acts on the request
				// listens for this name on the session's notification center.
				session.getNotificationCenter().notify(RoomWindow.this, notification, null);
			}
		});
	}

	/**
	 * Starts the session on the connection and binds it to this window, so the toolbar and its
	 * actions find it.
	 */
	public void join(RealTimeConnection connection) throws IOException {
		// start creates and initialises the controllers before setContext binds the shell.
		// Adapters waiting on the shell are therefore called only once the controllers exist,
		// though updates can begin before the binding.
		session.start(connection);
		session.setContext(workbenchWindow(shell));
	}

	public Shell getShell() {
		return shell;
	}

	public Composite getViewerArea() {
		return viewerArea;
	}

	/**
	 * Both getters return the widgets' current items as arrays, one line per list entry.
	 */
	public String[] getParticipantLines() {
		return participantList.getItems();
	}

	public String[] getStreamLines() {
		return stream.getItems();
	}

	/**
	 * Shows the content in the viewer for its type (from the extension point
	 * com.ibm.rtc.meetings.ui.viewers: element "viewer", attributes "type" and "class"), or
	 * the notice that nothing is shared.
	 */
	private void show(Content content) {
		Control top = noContent;
		// Worked out before viewerFor runs, because viewerFor puts a new viewer into the map. For
		// the first content of a given type this is true; for later content of the same type it is
		// false.
		boolean opened = content != null && !viewers.containsKey(content.getType());
		// When no extension matches, viewer stays null and the label is shown even though content
		// was given.
		AbstractViewer viewer = content == null ? null : viewerFor(content.getType());
		if (viewer != null) {
			if (opened) {
				// the new viewer's page tools came after the content's notice: they are told of it now
				session.getContentController().updateContent(content);
			}
			// Every notice re-renders the content, including page changes for the already open
			// viewer.
			viewer.renderContent(content);
			top = viewer.getViewer();
		}
		((StackLayout) viewerArea.getLayout()).topControl = top;
		// layout(true) is needed for the StackLayout to hide the old top control and size the new
		// one.
		viewerArea.layout(true);
	}

	/**
	 * Lookup is by exact type string. A cache miss scans the extension point and stops at the
	 * first matching element even if creating it fails. A failure is not cached, so the next
	 * content of that type tries again.
	 */
	private AbstractViewer viewerFor(String type) {
		AbstractViewer viewer = viewers.get(type);
		if (viewer == null) {
			IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXT_VIEWERS);
			// A missing extension point is treated as no elements, so the result is null.
			for (IConfigurationElement element : point == null ? new IConfigurationElement[0] : point.getConfigurationElements()) {
				if (type.equals(element.getAttribute("type"))) {
					try {
						viewer = (AbstractViewer) element.createExecutableExtension("class");
						// The viewer builds its controls inside viewerArea before it is cached, so
						// getViewer has a child of the stack to return.
						viewer.open(viewerArea);
						viewers.put(type, viewer);
					} catch (CoreException e) {
						Logger.getLogger(RoomWindow.class.getName()).log(Level.WARNING, "No viewer for " + type, e);
					}
					break;
				}
			}
		}
		return viewer;
	}

	/**
	 * Clears and refills the list on the display thread, one line per participant in controller
	 * order. Nothing changes while no participant controller exists for the session.
	 */
	private void showParticipants() {
		asyncExec(new Runnable() {
			public void run() {
				ParticipantListController participants = ParticipantListController.getController(session);
				if (participants == null) {
					return;
				}
				participantList.removeAll();
				for (Participant p : participants.getParticipants()) {
					String line = p.getDisplayName();
					// Only the exact string "true" marks an attribute. A participant shown as "X"
					// with both set becomes "X (hand raised) (recording)".
					if ("true".equals(p.getAttributeValue("handRaise"))) {
						line += " (hand raised)";
					}
					if ("true".equals(p.getAttributeValue("recording"))) {
						line += " (recording)";
					}
					participantList.add(line);
				}
			}
		});
	}

	/**
	 * Checked twice: before posting, since getDisplay fails on a disposed shell, and again when
	 * the runnable runs, since the shell may close in between.
	 */
	private void asyncExec(final Runnable runnable) {
		if (!shell.isDisposed()) {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!shell.isDisposed()) {
						runnable.run();
					}
				}
			});
		}
	}

	/**
	 * The window as the plug-ins see it (they ask the session's context for its shell).
	 */
	static IWorkbenchWindow workbenchWindow(final Shell shell) {
		// A dynamic proxy that implements only IWorkbenchWindow, enough for Session.getShell and
		// the plug-ins to reach the shell.
		return (IWorkbenchWindow) Proxy.newProxyInstance(RoomWindow.class.getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getShell")) {
							return shell;
						} else if (name.equals("hashCode")) {
							// equals and hashCode use the proxy's identity, so the object can
							// serve as a map key without calling into the handler's defaults.
							return Integer.valueOf(System.identityHashCode(proxy));
						} else if (name.equals("equals")) {
							return Boolean.valueOf(proxy == args[0]);
						} else if (name.equals("toString")) {
							return "RoomWindow " + shell.getText();
						}
						Class<?> type = method.getReturnType();
						// Every other method does nothing: it returns false for boolean, 0 for int
						// and null for anything else, so getActivePage, for example, gives null.
						return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
					}
				});
	}
}
