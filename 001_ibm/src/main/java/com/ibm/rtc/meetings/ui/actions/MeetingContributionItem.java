package com.ibm.rtc.meetings.ui.actions;

import com.ibm.rcp.jface.action.SActionContributionItem;

/**
 * Shows a meeting action in a toolbar or menu for as long as the action says it is visible.
 */
public class MeetingContributionItem extends SActionContributionItem {

	public MeetingContributionItem(AbstractMeetingAction action) {
		super(action);
	}

	/**
	 * Reads the action's own visibility; the cast holds because the constructor only takes an
	 * AbstractMeetingAction.
	 */
	public boolean isVisible() {
		return ((AbstractMeetingAction) getAction()).isVisible();
	}
}
