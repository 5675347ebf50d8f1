/*
 * When run with a session, this action asks the room toolbar controller to open the room tools
 * menu at the action's menu position.
 */
package com.ibm.rtc.meetings.next.toolbars;

import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

public class RoomToolsDropdownAction extends AbstractMeetingAction {

	public RoomToolsDropdownAction() {
		super(4);
	}


	@Override
	public void run() {
		if(getSession()!=null)
			((RoomToolbarController)getSession().getController("com.ibm.rtc.meetings.next.toolbars.roomtoolbarcontroller")).handleRoomToolsPressed(getMenuXPosition(),getMenuYPosition());
	}

	@Override
	protected void handlePolicyAvailable(Map policyMap) {
	}

}
