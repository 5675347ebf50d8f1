/*
 * Radio-style stroke width action that keeps one checked option among
 * MeetingToolsConstants.STROKE_WIDTH_NAMES and broadcasts the matching numeric width under the
 * stroke width ID. Unlike the color actions, it does not select a tool. Visibility follows the
 * controller's highlighter annotation flag.
 */
package com.ibm.rtc.meetings.documents.tools.actions;

import com.ibm.rtc.meetings.documents.tools.MeetingToolsConstants;
import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.Action;

public class StrokeWidthActionDelegate extends AbstractMeetingAction {
	/**
	 * Same order as STROKE_WIDTH_NAMES, so thin maps to 3, medium to 12 and thick to 18; both
	 * arrays must keep the same length and order.
	 */
	private Long[] strokeWidths = {3L, 12L, 18L};

	public StrokeWidthActionDelegate() {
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
		// Medium, at index 1, is the width checked by default.
		if (id.equals(MeetingToolsConstants.STROKE_WIDTH_NAMES[1])) {
			setChecked(true);
		}
	}

	/**
	 * Turn on the selected stroke width and turn off the other stroke width options.
	 */
	public void run() {
		Long strokeWidth = null;
		String id = getId();

		// For the thick ID, index 2 matches and 18 is sent; an ID matching no entry unchecks every
		// option and sends null.
		for (int i=0; i<MeetingToolsConstants.STROKE_WIDTH_NAMES.length; i++) {
			if (id.equals(MeetingToolsConstants.STROKE_WIDTH_NAMES[i])) {
				setChecked(true);
				strokeWidth = strokeWidths[i];
			} else {
				// Turn off the other stroke width actions
				Action a = (Action) actionController.getActionById(MeetingToolsConstants.STROKE_WIDTH_NAMES[i]);
				if (a != null) {
					a.setChecked(false);
				}
			}
		}
		// Notify the component that the stroke width selection has changed
		getSession().getNotificationCenter().notify("com.ibm.rtc.meetings.slides.actions.strokeWidth", "ActionSettingChanged", strokeWidth);
	}
}
