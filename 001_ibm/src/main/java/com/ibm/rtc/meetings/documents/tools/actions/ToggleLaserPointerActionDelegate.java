/*
 * Check-box action for the laser pointer: each run posts ActionToolSelected under its own action
 * ID with the current checked state. Unlike the other tool actions here, it does not override
 * isVisible, so it adds no check of the highlighter annotation flag.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class ToggleLaserPointerActionDelegate extends AbstractMeetingAction {

	public ToggleLaserPointerActionDelegate() {
		super(Action.AS_CHECK_BOX);
		setToolTipText(Messages.meeting_tools_laser_pointer_tooltip);
	}
	
	@Override
	public boolean isForPresenterOnly() {
		return false;
	}
	
	public boolean isForAllowedPresentersOnly() {
		return true;
	}
	
	@Override
	protected void handlePolicyAvailable(Map policies) {
	}

	public void run() {
		getSession().getNotificationCenter().notify(getId(), "ActionToolSelected", new Boolean(isChecked()));
	}

}
