/*
 * Radio-style pen color action that makes itself the single checked color among
 * AnnotationColor.PEN_COLOR_NAMES, broadcasts the chosen color, and then switches the pen tool on.
 * It is shown when there is no session, and otherwise follows the controller's highlighter
 * annotation flag, the same flag the highlighter actions use.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.documents.tools.ui.AnnotationColor;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;

public class PenColorActionDelegate extends AbstractMeetingAction {
	private static Logger logger = Logger.getLogger(PenColorActionDelegate.class.getName());

	public PenColorActionDelegate() {
		super(Action.AS_RADIO_BUTTON);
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

	public void setId(String id) {
		super.setId(id);
		// The first listed pen color is the default, so it becomes checked as soon as its ID is
		// assigned.
		if (id.equals(AnnotationColor.PEN_COLOR_NAMES[0])) {
			setChecked(true);
		}
	}

	/**
	 * Turn on the selected color and turn off the other colors.
	 */
	public void run() {
		String id = getId();
		// Sibling pen color actions are looked up by ID and unchecked, and any not found are
		// skipped; an ID matching no entry leaves every listed action unchecked but is still
		// broadcast.
		for (int i=0; i<AnnotationColor.PEN_COLOR_NAMES.length; i++) {
			if (id.equals(AnnotationColor.PEN_COLOR_NAMES[i])) {
				setChecked(true);
			} else {
				// Turn off the other color actions
				Action a = (Action) actionController.getActionById(AnnotationColor.PEN_COLOR_NAMES[i]);
				if (a != null) {
					a.setChecked(false);
				}
			}
		}
			
		// Notify the component that the annotation color has changed
		getSession().getNotificationCenter().notify("com.ibm.rtc.meetings.slides.actions.tool.penColor", "ActionSettingChanged", id);

		// Turn on the pen tool
		Action penAction = (Action) actionController.getActionById("com.ibm.rtc.meetings.slides.actions.tool.pen");
		// Checking the pen action and posting ActionToolSelected TRUE means that picking a color
		// also selects the pen, after listeners already hold the new color.
		if (penAction != null) {
			penAction.setChecked(true);
		}
		getSession().getNotificationCenter().notify("com.ibm.rtc.meetings.slides.actions.tool.pen", "ActionToolSelected", Boolean.TRUE);
	}

}
