package com.ibm.rtc.meetings.ui.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the room's actions (toolbar buttons, menu entries, viewer actions). init(Shell) finds
 * the room's session through the window; setSession registers the action by its id and hands it
 * the user's policies as soon as they are known.
 */
public abstract class AbstractMeetingAction extends Action {

	protected Session session;
	protected Shell shell;
	protected ActionController actionController;

	private int menuXPosition;
	private int menuYPosition;
	private NotificationListener policyListener;

	public AbstractMeetingAction() {
		super();
	}

	public AbstractMeetingAction(int style) {
		super(null, style);
	}

	public void init(Shell aShell) {
		this.shell = aShell;
		if (session == null) {
			new SessionAdapter() {
				public void sessionAvailable(Session aSession) {
					// Tested again because setSession may have been called directly before the
					// callback fires. The first session wins.
					if (session == null) {
						setSession(aSession);
					}
				}
			}.init(aShell);
		}
	}

	public Shell getShell() {
		return shell;
	}

	public void setSession(Session aSession) {
		this.session = aSession;
		this.actionController = (ActionController) aSession.getController(ActionController.CONTROLLER_ID);
		// An action without an id is not registered here. A later registerAction call can register
		// it.
		if (getId() != null) {
			registerAction(getId());
		}
		PolicyCache cache = PolicyCache.getPolicyCache();
		// Cached policies are handed over at once. Otherwise the first "PolicyAvailable" delivers
		// them, and the listener removes itself so handlePolicyAvailable runs only once.
		if (cache.isPolicyAvailable(aSession.getHostURL(), aSession.getUserName())) {
			handlePolicyAvailable(cache.getPolicies(aSession.getHostURL(), aSession.getUserName()));
		} else {
			policyListener = new NotificationListener() {
				public void notification(Notification notification) {
					session.getNotificationCenter().removeNotificationListener("PolicyAvailable", this);
					policyListener = null;
					handlePolicyAvailable((Map) notification.getData());
				}
			};
			aSession.getNotificationCenter().addNotificationListener("PolicyAvailable", policyListener);
		}
	}

	public Session getSession() {
		return session;
	}

	public void registerAction(String id) {
		setId(id);
		// Before setSession there is no controller, so only the id is set.
		if (actionController != null && id != null) {
			actionController.registerAction(id, this);
		}
	}

	protected ActionController getActionController() {
		return actionController;
	}

	/**
	 * Called once with the user's policies (id to Policy).
	 */
	protected abstract void handlePolicyAvailable(Map policies);

	public boolean isVisible() {
		return true;
	}

	/** The enabled state as last set, without any check a subclass does in isEnabled. */
	public boolean getEnabled() {
		return super.isEnabled();
	}

	/** Where a menu opened by this action appears: under its toolbar button, in display coordinates. */
	public void setMenuPosition(int x, int y) {
		this.menuXPosition = x;
		this.menuYPosition = y;
	}

	public int getMenuXPosition() {
		return menuXPosition;
	}

	public int getMenuYPosition() {
		return menuYPosition;
	}

	public boolean isForPresenterOnly() {
		return false;
	}

	public boolean isForAllowedPresentersOnly() {
		return false;
	}

	protected void createActionImage() {
	}

	public void dispose() {
		// A listener that is still waiting is removed, so a disposed action receives no policies.
		if (policyListener != null && session != null) {
			session.getNotificationCenter().removeNotificationListener("PolicyAvailable", policyListener);
			policyListener = null;
		}
	}
}
