/*
 * Check-box action for the highlighter tool: each run posts ActionToolSelected under the
 * highlighter action ID with the box's current checked state, so unchecking sends FALSE.
 * HighlighterColorActionDelegate posts TRUE under the same ID when a color is chosen. Visibility
 * follows the controller's highlighter annotation flag.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class HighlighterToolActionDelegate extends AbstractMeetingAction {

	public HighlighterToolActionDelegate() {
		super(Action.AS_CHECK_BOX);
		setToolTipText(Messages.meeting_tools_highlighter_tooltip);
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
	
	public void run() {
		getSession().getNotificationCenter().notify("com.ibm.rtc.meetings.slides.actions.tool.highlighter", "ActionToolSelected", new Boolean(isChecked()));
	}
}
