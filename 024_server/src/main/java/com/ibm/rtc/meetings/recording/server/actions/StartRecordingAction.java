/*
 * Toggle button that starts or stops a server recording for the session. run picks its branch from
 * isRecording, which only the start and stop notifications change. The start branch collects a
 * type and name from StartRecordingDialog. The stop branch asks for confirmation. Each branch
 * sends its request through the session's ServerRecordingController only when the user answers OK.
 * Visibility needs two independent flags: manager membership, rechecked on each permissions
 * change, and the policy result from handlePolicyAvailable.
 */
package com.ibm.rtc.meetings.recording.server.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.recording.server.ServerRecordingController;
import com.ibm.rtc.meetings.recording.server.ServerRecordingPlugin;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class StartRecordingAction extends AbstractMeetingAction {
	/**
	 * True while the current user is in the session's manager list.
	 */
	private boolean isVisible = false;
	/**
	 * Changes only when a start or stop notification arrives, not when a request is sent. Pressing
	 * again before a notification therefore opens the start dialog a second time.
	 */
	private boolean isRecording = false;
	/**
	 * Set by handlePolicyAvailable; it stays false if no policy map ever arrives.
	 */
	private boolean isEnabledByPolicy = false;

	public StartRecordingAction() {
		super(IAction.AS_PUSH_BUTTON);

		this.setText(Messages.recordAction_button_Recording);
		this.setToolTipText(Messages.recordAction_tooltip_CreateRecording);
	}

	@Override
	public void run() {
		if (isRecording) {
			handleStopRecordingPressed();
		} else {
			handleStartRecordingPressed();
		}
	}

	/**
	 * handle "Start Recording" pressed.
	 */
	private void handleStartRecordingPressed() {
		StartRecordingDialog dialog = new StartRecordingDialog(Display.getDefault().getActiveShell());
		// open blocks until the dialog closes; on cancel nothing is sent.
		int retCode = dialog.open();
		if (retCode == Window.OK) {
			// The controller is looked up by its class-name key on every press, and the cast
			// expects the session to hold a ServerRecordingController under that key.
			ServerRecordingController controller = (ServerRecordingController) getSession().getController("com.ibm.rtc.meetings.recording.server.ServerRecordingController"); //$NON-NLS-1$
			controller.sendStartRecordingRequest(dialog.getRecordingType(), dialog.getRecordingName());
		}
	}

	/**
	 * handles "Stop Recording" pressed.
	 */
	private void handleStopRecordingPressed() {
		Shell parent = Display.getDefault().getActiveShell();
		// Pressing the stop button, at index 0, returns 0, which equals Window.OK. Cancel returns
		// 1 and sends nothing.
		MeetingMessageDialog dlg = new MeetingMessageDialog( parent, Messages.stopRecordDialogTitle, null, Messages.stopRecordDialogText, MessageDialog.NONE,
				new String[] { Messages.stopRecordDialogOKButton, MeetingMessageDialog.CANCEL }, 0,0);
		int res = dlg.open();
		if (res == Window.OK) {
			ServerRecordingController controller = (ServerRecordingController) getSession().getController("com.ibm.rtc.meetings.recording.server.ServerRecordingController"); //$NON-NLS-1$
			controller.sendStopRecordingRequest();
		}
	}

	public boolean isVisible() {		
		// Example: a manager with the policy off sees nothing, and neither does a non-manager with
		// the policy on.
		if (isVisible && isEnabledByPolicy) {			
			return true;
		}		
		return false;	
	}

	@Override
	public void setSession(Session session) {
		super.setSession(session);
        // Determine if user is owner for visibility
		if (session.getManagers().contains(session.getUserName())) {
			this.isVisible = true;
		}

        // Add a listener for when permissions change to determine if user is still host
		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", new NotificationListener() { //$NON-NLS-1$
			public void notification(Notification notification) {
				handlePermissionsUpdate();
			}
		});

        // Listen for changes to recording status and update state
		session.getNotificationCenter().addNotificationListener("ServerRecordingStarted", new NotificationListener() { //$NON-NLS-1$
			public void notification(Notification notification) {
				// The flag is flipped before updateRecordingUI so the redraw reflects the new
				// state and the next run takes the other branch.
				StartRecordingAction.this.isRecording = true;
				updateRecordingUI();
			}
		});

		// Listen for changes to recording status and update state
		session.getNotificationCenter().addNotificationListener("ServerRecordingStopped", new NotificationListener() { //$NON-NLS-1$
			public void notification(Notification notification) {
				StartRecordingAction.this.isRecording = false;
				updateRecordingUI();
			}
		});
	}

	/**
	 * Updates the UI button text and icons.
	 *
	 */
	private void updateRecordingUI() {
		if (isRecording) {
			// While recording, the text is cleared so only the stop icon shows. The idle branch
			// reverses this by removing the image and restoring the text.
			this.setText("");
			this.setImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record_stop.png")); //$NON-NLS-1$
			this.setToolTipText(Messages.recordAction_tooltip_StopRecording);
		} else {
			this.setText(Messages.recordAction_button_Recording);
			this.setImageDescriptor(null);
			this.setToolTipText(Messages.recordAction_tooltip_CreateRecording);
		}
		session.getNotificationCenter().notify(new Notification(this, "refreshGlobalToolbar", null)); //$NON-NLS-1$
	}

	/**
	 * the permission update may change the visibility of the button.
	 */
	private void handlePermissionsUpdate() {
		// Recomputes visibility in both directions, unlike setSession, so a user who loses the
		// manager role loses the button on the refresh below.
		if (getSession().getManagers().contains(getSession().getUserName())) {
			this.isVisible = true;
		} else {
			this.isVisible = false;
		}
		getSession().getNotificationCenter().notify(this, "refreshGlobalToolbar", null); //$NON-NLS-1$
	}

	protected void handlePolicyAvailable(Map policies) {
		// Stricter than ServerRecordStatus: recording.version must also have a non-null, non-empty
		// value. Example: ms.11 = "true" with an empty recording.version leaves the flag false. If
		// ms.11 is absent, the flag keeps its previous value.
		if (policies.containsKey("ms.11")) { //$NON-NLS-1$
			final boolean remoteRecordingPolicyEnabled = Boolean.parseBoolean(((Policy) policies.get("ms.11")).getValue()); //$NON-NLS-1$
			if (policies.containsKey("recording.version")) { //$NON-NLS-1$
				final Policy policy = (Policy) policies.get("recording.version"); //$NON-NLS-1$
				if (policy != null && policy.getValue() != null && policy.getValue().length() > 0) {
					this.isEnabledByPolicy = remoteRecordingPolicyEnabled;
				} else {
					this.isEnabledByPolicy = false;
				}
			} else {
				this.isEnabledByPolicy = false;
			}
		}
	}

}
