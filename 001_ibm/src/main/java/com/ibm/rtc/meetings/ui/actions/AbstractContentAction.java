package com.ibm.rtc.meetings.ui.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;

import org.eclipse.jface.action.Action;

/**
 * An action on one item of the room's library.
 */
public abstract class AbstractContentAction extends Action {

	protected Session session;
	private Content content;

	public AbstractContentAction() {
		super();
	}

	/**
	 * Until this is called, getSession and getContent return null.
	 */
	public void initialize(Session aSession, Content aContent) {
		this.session = aSession;
		this.content = aContent;
	}

	public Session getSession() {
		return session;
	}

	public Content getContent() {
		return content;
	}

	public boolean isVisible() {
		return true;
	}

	/** Whether the action is offered for every item rather than for some types. */
	public boolean isBaseAction() {
		return false;
	}
}
