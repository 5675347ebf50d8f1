/*
 * Check-box action for the pen tool: each run posts ActionToolSelected under the pen action ID
 * with the box's current checked state, so unchecking sends FALSE. PenColorActionDelegate posts
 * TRUE under the same ID when a color is chosen. Visibility follows the controller's highlighter
 * annotation flag.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class PenToolActionDelegate extends AbstractMeetingAction {

	public PenToolActionDelegate() {
		super(Action.AS_CHECK_BOX);
		setToolTipText(Messages.meeting_tools_pen_tooltip);
	}
	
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
		getSession().getNotificationCenter().notify("com.ibm.rtc.meetings.slides.actions.tool.pen", "ActionToolSelected", new Boolean(isChecked()));
	}

}
