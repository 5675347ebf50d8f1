package com.ibm.rtc.meetings.permissions;

import com.ibm.rtc.meetings.core.AbstractController;
import com.ibm.rtc.meetings.core.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What the user may do in the room. Managers may do everything; the others may present, record
 * and download unless the permissions map restricts a permission to "managers" (no such
 * restriction is served, so the map stays empty). The session raises
 * "notification.permissionsChanged" when the managers change.
 */
public class PermissionsController extends AbstractController {

	public static final String CONTROLLER_ID = "permissionsController";
	public static final String MANAGERS = "managers";

	/**
	 * Maps a permission name to who may use it. Only the value "managers" restricts a permission.
	 */
	private final Map<String, String> permissions = new HashMap<String, String>();

	public PermissionsController() {
		super(CONTROLLER_ID);
	}

	public void init(Session session) {
		super.init(session);
	}

	public boolean isManager(String user) {
		return getSession().getManagers().contains(user);
	}

	/** Whether the session's user has the permission. */
	public boolean isPermissionAvailable(String permission) {
		String who;
		synchronized (permissions) {
			who = permissions.get(permission);
		}
		// A missing entry, or any value other than "managers", allows everyone. If "present" maps
		// to "managers", only managers may present.
		return !MANAGERS.equals(who) || isManager(getSession().getUserName());
	}

	public boolean canReport(String user) {
		String who;
		synchronized (permissions) {
			who = permissions.get("reports");
		}
		// Applies the same rule as isPermissionAvailable to "reports", but for the given user
		// rather than the session's user.
		return !MANAGERS.equals(who) || isManager(user);
	}

	public Map<String, String> getPermissionsMap() {
		synchronized (permissions) {
			// Returns a read-only copy, so callers neither see nor cause later changes.
			return Collections.unmodifiableMap(new HashMap<String, String>(permissions));
		}
	}
}
