/*
 * Holds one joined room's state and moves data between its controllers and the server. start
 * creates controllers from the extension registry, initialises them in registry order, loads the
 * user's policies, then starts the connection's updates. Each update then goes through
 * processUpdate to every controller before the "Update" notification. Controllers' map writes are
 * queued on a dispatcher and their HTTP status is reported to a RequestHandler. stop undoes start,
 * and setContext, called after start by the room window, binds the shell so SessionAdapter can
 * find this session.
 */
package com.ibm.rtc.meetings.core;

import com.ibm.rtc.meetings.core.content.ContentController;
import com.ibm.rtc.meetings.core.content.ContentCreatorFactory;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.RequestHandler;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.RealTimeConnection;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * One joined room. It owns the room's controllers, created from the extension point
 * {@value #EXT_CONTROLLERS}, hands every update from the server to each of them and then raises
 * the "Update" notification, and sends the controllers' map writes to the server.
 */
public class Session {

	/**
	 * Each element supplies a "class" extending AbstractController and an optional "id" to
	 * register it under.
	 */
	public static final String EXT_CONTROLLERS = "com.ibm.rtc.meetings.core.controllers";

	private static final Logger logger = Logger.getLogger(Session.class.getName());

	private final String hostURL;
	private final String spaceId;
	private final String userName;
	private String userDisplayName;
	private String spaceDisplayName;
	private String spaceCreator;
	private String spaceOwnerId;
	/**
	 * Empty until setManagers replaces it with a copy; getManagers wraps whichever list is
	 * current.
	 */
	private List<String> managers = new ArrayList<String>();
	private File baseDirectory;
	private Object context;
	private boolean optimizeForLargeMeeting = false;

	private final NotificationCenter notificationCenter = new NotificationCenter();
	private final HttpClientManager httpClientManager;
	/**
	 * Insertion order is registry order, so init, processUpdate and stop visit controllers in that
	 * order. Every access locks on the map itself.
	 */
	private final Map<String, AbstractController> controllers = new LinkedHashMap<String, AbstractController>();
	private final DefaultCommandDispatcher writer;
	/**
	 * Null until start; stop checks for that, but the map writes assume start has run.
	 */
	private RealTimeConnection connection;
	private final ContentCreatorFactory contentCreatorFactory = new ContentCreatorFactory();
	private final DisplayNameProvider displayNameProvider = new DisplayNameProvider(this);

	/**
	 * Defaults until the setters run: both display names fall back to the ids, and the user is
	 * taken as the space's owner.
	 */
	public Session(String hostURL, String spaceId, String userName, HttpClientManager httpClientManager) {
		this.hostURL = hostURL;
		this.spaceId = spaceId;
		this.userName = userName;
		this.userDisplayName = userName;
		this.spaceDisplayName = spaceId;
		this.spaceOwnerId = userName;
		this.httpClientManager = httpClientManager;
		this.writer = new DefaultCommandDispatcher("Room writes " + spaceId);
		// spaceId must not be null. Characters other than letters, digits, '.', '_' and '-' become
		// '_', so a space id "a/b c" gives the folder meetings/a_b_c under the temporary
		// directory. The folder is created only in start.
		this.baseDirectory = new File(System.getProperty("java.io.tmpdir"), "meetings" + File.separator + spaceId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * Creates the controllers and starts them, asks the policy service for the user's policies,
	 * then starts the updates of the connection.
	 */
	public void start(RealTimeConnection aConnection) throws IOException {
		// The connection is stored before the controllers are initialised, so writes made during
		// init have a connection to go to.
		this.connection = aConnection;
		baseDirectory.mkdirs();
		createControllers();
		for (AbstractController controller : getControllerList()) {
			controller.init(this);
		}
		PolicyCache.getPolicyCache().loadPolicies(this);
		// Updates start last, so none reach processUpdate before every controller is initialised
		// and the policies are requested.
		connection.startUpdates(new RealTimeConnection.UpdateListener() {
			public void update(Update update) {
				processUpdate(update);
			}
		});
	}

	/**
	 * A registered "id" attribute wins over the controller's own id. With duplicate ids, the later
	 * controller replaces the earlier one but keeps its place in the order. A contribution that
	 * fails to load is logged and skipped, leaving the others in place.
	 */
	private void createControllers() {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXT_CONTROLLERS);
		if (point == null) {
			return;
		}
		for (IConfigurationElement element : point.getConfigurationElements()) {
			try {
				AbstractController controller = (AbstractController) element.createExecutableExtension("class");
				String id = element.getAttribute("id");
				synchronized (controllers) {
					controllers.put(id != null ? id : controller.getId(), controller);
				}
			} catch (CoreException e) {
				logger.log(Level.WARNING, "Controller not created: " + element.getAttribute("id"), e);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Controller not created: " + element.getAttribute("id"), e);
			}
		}
	}

	/**
	 * A copy taken under the lock lets controllers call getController during init, processUpdate
	 * or stop without the loop holding the lock.
	 */
	private List<AbstractController> getControllerList() {
		synchronized (controllers) {
			return new ArrayList<AbstractController>(controllers.values());
		}
	}

	/**
	 * Every controller sees the update first; then the "Update" notification goes out.
	 */
	public void processUpdate(Update update) {
		for (AbstractController controller : getControllerList()) {
			try {
				// A RuntimeException in one controller is logged, and the remaining controllers
				// still get the update.
				controller.processUpdate(update);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Update failed in " + controller.getId(), e);
			}
		}
		// Raised only after all controllers have applied the update, so listeners such as the room
		// window read the updated state.
		notificationCenter.notify(this, "Update", new RtcControllerEvent(update));
	}

	/**
	 * Stops the controllers and leaves the room.
	 */
	public void stop() {
		// Controllers stop first, then the write queue, then the connection. A controller failing
		// to stop does not keep the room open.
		for (AbstractController controller : getControllerList()) {
			try {
				controller.stop();
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Stop failed in " + controller.getId(), e);
			}
		}
		writer.stop(true);
		if (connection != null) {
			connection.close();
		}
		Shell shell = getShell();
		if (shell != null) {
			// After this, SessionAdapter.getSession returns null for the closed window and
			// adapters still waiting on it are dropped.
			SessionAdapter.unbind(shell);
		}
	}

	/**
	 * Package-private: reached through AbstractRtc4webController, whose prefixed form writes
	 * prefix "p" and key "k" as the key "p.k".
	 */
	void putMapEntry(final String map, final String key, final String value, RequestHandler handler) {
		write(handler, new Write() {
			int run() throws IOException {
				return connection.putInMap(map, key, value);
			}
		});
	}

	void removeMapEntry(final String map, final String key, RequestHandler handler) {
		write(handler, new Write() {
			int run() throws IOException {
				return connection.removeFromMap(map, key);
			}
		});
	}

	void removeMapEntriesByPrefix(final String map, final String prefix, RequestHandler handler) {
		write(handler, new Write() {
			int run() throws IOException {
				return connection.removeFromMapByPrefix(map, prefix);
			}
		});
	}

	/**
	 * One queued server call that returns its HTTP status.
	 */
	private abstract static class Write {
		abstract int run() throws IOException;
	}

	/**
	 * Writes run in order on the session's writer thread, never on the caller's (often the UI)
	 * thread.
	 */
	private void write(final RequestHandler handler, final Write write) {
		writer.postCommand(new AbstractCommand() {
			public void process() {
				int status;
				String message = null;
				try {
					// An IOException becomes STATUS_FAILED with the exception's message; any other
					// outcome keeps the server's status and a null message.
					status = write.run();
				} catch (IOException e) {
					status = HttpClientManager.STATUS_FAILED;
					message = e.getMessage();
				}
				if (handler != null) {
					// Only exactly 200 counts as success; any other status, 204 included, goes to
					// error.
					if (status == 200) {
						handler.success();
					} else {
						handler.error(status, message);
					}
				} else if (status != 200) {
					// Without a handler, a failed write is only logged and nothing is told of it.
					logger.warning("Map write failed with status " + status);
				}
			}
		});
	}

	/**
	 * Returns Object, so callers cast; the result is null when no controller is registered under
	 * the id.
	 */
	public Object getController(String id) {
		synchronized (controllers) {
			return controllers.get(id);
		}
	}

	/** The room's library and what it presents. */
	public ContentController getContentController() {
		// Null when the registry contributed no controller under this id.
		return (ContentController) getController(ContentController.CONTROLLER_ID);
	}

	public ContentCreatorFactory getContentCreatorFactory() {
		return contentCreatorFactory;
	}

	public DisplayNameProvider getDisplayNameProvider() {
		return displayNameProvider;
	}

	public NotificationCenter getNotificationCenter() {
		return notificationCenter;
	}

	public HttpClientManager getHttpClientManager() {
		return httpClientManager;
	}

	/**
	 * The room window (an IWorkbenchWindow); binding it lets the window's widgets find this
	 * session.
	 */
	public void setContext(Object context) {
		this.context = context;
		Shell shell = getShell();
		if (shell != null) {
			// bind calls sessionAvailable on every adapter waiting for this shell, on the caller's
			// thread, before setContext returns.
			SessionAdapter.bind(shell, this);
		}
	}

	public Object getContext() {
		return context;
	}

	private Shell getShell() {
		// Only an IWorkbenchWindow context has a shell; any other context, or none, leaves the
		// session unbound.
		return context instanceof IWorkbenchWindow ? ((IWorkbenchWindow) context).getShell() : null;
	}

	public String getHostURL() {
		return hostURL;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public String getSpaceDisplayName() {
		return spaceDisplayName;
	}

	public void setSpaceDisplayName(String spaceDisplayName) {
		this.spaceDisplayName = spaceDisplayName;
	}

	public String getSpaceCreator() {
		return spaceCreator;
	}

	public void setSpaceCreator(String spaceCreator) {
		this.spaceCreator = spaceCreator;
	}

	public String getSpaceOwnerId() {
		return spaceOwnerId;
	}

	public void setSpaceOwnerId(String spaceOwnerId) {
		this.spaceOwnerId = spaceOwnerId;
	}

	/** The user's id in the room: the key of the user's entries in the participants map. */
	public String getUserName() {
		return userName;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	/** The ids of the room's managers. */
	public List<String> getManagers() {
		// A read-only view of the current list; because setManagers swaps in a new list, a view
		// taken earlier keeps showing the old managers.
		return Collections.unmodifiableList(managers);
	}

	/**
	 * Replaces the managers and raises "notification.permissionsChanged".
	 */
	public void setManagers(List<String> newManagers) {
		// Copies the argument so later changes to the caller's list have no effect; a null list
		// throws NullPointerException.
		this.managers = new ArrayList<String>(newManagers);
		notificationCenter.notify(this, "notification.permissionsChanged", null);
	}

	/** The room's own folder for downloaded and generated files. */
	public File getBaseDirectory() {
		return baseDirectory;
	}

	public boolean getOptimizeForLargeMeeting() {
		return optimizeForLargeMeeting;
	}
}
