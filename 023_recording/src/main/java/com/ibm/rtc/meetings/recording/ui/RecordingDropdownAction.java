/*
 * Presents pause, stop and record as items of one drop-down button. setSession passes the session
 * to every child action and registers a listener that rechecks permissions whenever they change.
 * The check combines the record permission with the recording policy and schedules the stop action
 * when recording is no longer allowed. Each time the menu opens it is rebuilt, and the start and
 * stop items are enabled from the local participant's recording attribute.
 */
package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Dropdown menu containing record, pause, and stop menu
 * items. Disables a button if the recording in progress does not allow
 * that action.
 *
 */
public class RecordingDropdownAction extends AbstractMeetingAction implements IMenuCreator {
	protected Menu menu;
	/**
	 * Child actions in insertion order, which is also the order of the menu items: pause, stop,
	 * record.
	 */
	protected ArrayList actions = new ArrayList();

	/**
	 * Kept separately so checkPermissions can read its enabled state and run it.
	 */
	private StopRecordingAction stopRecordingAction = null;

	public RecordingDropdownAction() {
		super(AS_DROP_DOWN_MENU);
		setMenuCreator(this);
		stopRecordingAction = new StopRecordingAction();
		addActionToMenu(new PauseRecordAction());
		addActionToMenu(stopRecordingAction);
		addActionToMenu(new RecordAction());
	}

	/**
	 * Visible only when the record permission and the recording policy allow it.
	 */
	public boolean isVisible(){
		// Computed fresh on each call, so asking for visibility can also schedule a stop.
		return checkPermissions();
	}

	public void run() {
		isVisible();
	}
	
	protected void handlePolicyAvailable(Map policies) {
		// noop
	}

	public void addActionToMenu(Action action) {
		actions.add(action);
	}

	public void removeActionToMenu(Action action) {
		actions.remove(action);
	}
	
	public Menu getMenu(Menu parent) {
		return null;
	}

	public Menu getMenu(Control parent) {
		// The previous menu is disposed before a new one is built, so each open gets fresh items.
		if(menu!=null)
			menu.dispose();
		
		menu = new Menu(parent);

		Participant self = (Participant)((ParticipantListController)((Session)getSession()).getController("com.pelrara.sametime.meeting.participants")).getSelf(); //$NON-NLS-1$
		// enable the start and stop items according to the participant's recording attribute
		for(int i = 0; i< actions.size(); i++){
			ActionContributionItem item = new ActionContributionItem((Action)actions.get(i));
			item.fill(menu, 0);
			// Items are matched by their current text, so an item that matches neither message,
			// such as pause, keeps its own state. If recording is true, start is disabled and stop
			// enabled. If it is null, start is enabled and stop disabled. Any other non-empty
			// value except false enables both.
			if(item.getAction().getText().equalsIgnoreCase(Messages.recordAction_button_StartRecording)){
				if(self.getAttributeValue("recording") != null 
						&& self.getAttributeValue("recording").equals("true"))
					item.getAction().setEnabled(false);
				else
					item.getAction().setEnabled(true);
			}else if(item.getAction().getText().equalsIgnoreCase(Messages.recordAction_tooltip_StopRecording) ||
					item.getAction().getText().equalsIgnoreCase(Messages.recordAction_button_StopRecording) ){
				if(self.getAttributeValue("recording") != null 
						&& !self.getAttributeValue("recording").equals("")
						&& !self.getAttributeValue("recording").equals("false"))
					item.getAction().setEnabled(true);
				else
					item.getAction().setEnabled(false);
			}
		}

		menu.setVisible(true);
		
		return menu;
	}

	@Override
	public void setSession(Session session){	
		super.setSession(session);
		// The pause and record children register themselves and look up their controllers in
		// setSession.
		for(AbstractMeetingAction action : (ArrayList<AbstractMeetingAction>)actions){
			action.setSession(session);
		}		
		PermissionsHandler permissionHandler = new PermissionsHandler();
		// Run once here so the initial state is set before any permissions-changed notification
		// arrives.
		checkPermissions();
		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", permissionHandler); //$NON-NLS-1$
	}
	
	/**
	 * Checks recording policy and permission to see if recording
	 * is allowed.
	 * 
	 * If not and recording is underway then the recording is halted immediately.
	 * 
	 * @return whether recording is allowed
	 */
	private boolean checkPermissions(){
	    boolean recordPermission = false;
		boolean recordingPolicy = false;
 		
		boolean recordingAllowed = false;
		
		Session session = (Session) getSession();
		// Without a session both flags stay false, so recording is reported as not allowed.
		if (session != null) {
			PermissionsController permissionController = (PermissionsController) getSession().getController(
					"permissionsController"); //$NON-NLS-1$
			recordPermission = permissionController.isPermissionAvailable("record"); //$NON-NLS-1$

			if (PolicyCache.getPolicyCache().isPolicyAvailable(session.getHostURL(), session.getUserName())) {
				Map policies = PolicyCache.getPolicyCache().getPolicies(session.getHostURL(), session.getUserName());
				Policy policy = (Policy) policies.get("ms.11"); //$NON-NLS-1$
				String policyStatus = policy != null ? policy.getValue() : null;
				recordingPolicy = Boolean.parseBoolean(policyStatus);
			}
		} 
		
		recordingAllowed = recordingPolicy && recordPermission;

		// The stop runs later on the UI thread through asyncExec rather than inside this check,
		// which may be reached from a notification listener.
		if (!recordingAllowed && stopRecordingAction.isEnabled()) {

			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					stopRecordingAction.run();
				}
			});
			
		}
		
		return recordingAllowed;
	}

	private class PermissionsHandler extends NotificationAdapter{
		public void notification(Notification notification) {
			checkPermissions();
		}
	}
}
