package com.ibm.rtc.meetings.viewer;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.content.Content;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the presented content of one type in the room window's viewer area. The room builds it
 * with {@link #open(Composite)}: createViewer (which calls init), then handleSessionAvailable once the
 * window's session is known; then renderContent for each content presented.
 */
public abstract class AbstractViewer {

	protected Session session;
	private boolean sizeToFitState;
	private boolean active;

	public AbstractViewer() {
	}

	public void open(Composite parent) {
		// The controls are built before the session hook is set up, so handleSessionAvailable
		// finds them.
		createViewer(parent);
		new SessionAdapter() {
			public void sessionAvailable(Session aSession) {
				handleSessionAvailable(aSession);
			}
		}.init(parent.getShell());
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session aSession) {
		// Only stores the session; nothing is told of the change.
		this.session = aSession;
	}

	public ActionController getActionController() {
		// null while no session is set.
		return session == null ? null : (ActionController) session.getController(ActionController.CONTROLLER_ID);
	}

	/** Whether the session's user presents the room's presented content. */
	public boolean getIsPresenting() {
		// False when there is no session or no active content.
		Content active = session == null ? null : session.getContentController().getActiveContent();
		return active != null && active.isPresenter();
	}

	public boolean getSizeToFitState() {
		return sizeToFitState;
	}

	public void setSizeToFitState(boolean state) {
		// Only stores the flag; it does not call handleSizeToFit.
		this.sizeToFitState = state;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	/**
	 * Called by open before the session hook is set up.
	 */
	public abstract Control createViewer(Composite parent);

	protected abstract void handleSessionAvailable(Session aSession);

	protected abstract void init();

	public abstract void renderContent(Content content);

	public abstract void deactivateContent(Content content);

	public abstract void removeContent(Content content);

	public abstract Control getViewer();

	public abstract Control getDropTargetControl();

	public abstract String getStatusLabel(Content content);

	public abstract Image getStatusUserImage(Content content);

	public abstract void handleSizeToFit(boolean doit);

	public abstract void dispose();
}
