/*
 * Push-button action that, when run, posts an ActionFired notification from its own action ID with
 * no data. It is shown when there is no session, and otherwise only while the meeting tools
 * controller allows highlighter annotations. That lookup expects the controller to be registered
 * under its CONTROLLER_ID.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class EraseAnnotationsActionDelegate extends AbstractMeetingAction {

	public EraseAnnotationsActionDelegate() {
		super(Action.AS_PUSH_BUTTON);
		setToolTipText(Messages.meeting_tools_erase_all_tooltip);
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

	public boolean isVisible() {

		boolean isVisible = true;
		if ( getSession() != null ){
			isVisible = (( MeetingToolsController)getSession().getController(MeetingToolsController.CONTROLLER_ID)).isHighlighterAnnotationAllowed();
		}
		return isVisible;
	}
	@Override
	public void run() {
		getSession().getNotificationCenter().notify(getId(), "ActionFired", null);
	}

}
