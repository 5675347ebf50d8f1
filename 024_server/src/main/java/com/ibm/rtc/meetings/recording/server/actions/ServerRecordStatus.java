/*
 * Toolbar push button that only displays whether a server recording is running. It starts disabled
 * with the idle record icon. The listeners it registers in setSession swap the icon and tooltip
 * when ServerRecordingStarted or ServerRecordingStopped arrives, then ask the global toolbar to
 * refresh. Visibility depends only on the policy map given to handlePolicyAvailable, so isVisible
 * stays false until that map holds both required keys.
 */
package com.ibm.rtc.meetings.recording.server.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.recording.server.ServerRecordingPlugin;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

public class ServerRecordStatus extends AbstractMeetingAction {

	/**
	 * Written only by handlePolicyAvailable and read by isVisible.
	 */
	private boolean isVisibleByConfig = false;

	public ServerRecordStatus() {
		super(IAction.AS_PUSH_BUTTON);
		// The button stays disabled, so the same idle image is set for the enabled and disabled
		// states to keep the look identical.
		this.setEnabled(false);
		this.setToolTipText(Messages.recordingErrorDialog_Header);
		this.setImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record_d.png")); //$NON-NLS-1$
		this.setDisabledImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record_d.png")); //$NON-NLS-1$
	}

	@Override
	public void setSession(final Session session) {
		super.setSession(session);
		// session must be non-null because it is dereferenced right after the base call. Each
		// handler is queued with asyncExec so the image and tooltip changes run on the SWT UI
		// thread, whatever thread delivers the notification.
		session.getNotificationCenter().addNotificationListener("ServerRecordingStarted", new NotificationListener() { //$NON-NLS-1$

			public void notification(Notification notification) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						handleServerRecordingStarted();
					}
				});
			}
		});
		session.getNotificationCenter().addNotificationListener("ServerRecordingStopped", new NotificationListener() { //$NON-NLS-1$

			public void notification(Notification notification) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						handleServerRecordingStopped();
					}
				});
			}
		});
	}

	public boolean isVisible() {
		return this.isVisibleByConfig;
	}

	/**
	 * Both image slots change, not just the enabled one, because the action remains disabled. The
	 * refresh notification makes the toolbar redraw with the active icon.
	 */
	private void handleServerRecordingStarted() {
		this.setImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record.png")); //$NON-NLS-1$
		this.setDisabledImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record.png")); //$NON-NLS-1$
		this.setToolTipText(Messages.recordAction_tooltip_being_recorded);
		getSession().getNotificationCenter().notify(this, "refreshGlobalToolbar", null); //$NON-NLS-1$
	}

	/**
	 * Restores exactly what the constructor set, so a stop returns the button to its initial look.
	 */
	private void handleServerRecordingStopped() {
		this.setImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record_d.png")); //$NON-NLS-1$
		this.setDisabledImageDescriptor(ServerRecordingPlugin.getDefault().getImageDescriptor("ST9_record_d.png")); //$NON-NLS-1$
		this.setToolTipText(Messages.recordingErrorDialog_Header);
		getSession().getNotificationCenter().notify(this, "refreshGlobalToolbar", null); //$NON-NLS-1$
	}

	// visible only when remote recording is allowed and a server recording version is configured
	protected void handlePolicyAvailable(Map policies) {
		// If ms.11 is absent, the field keeps its previous value. Only the presence of
		// recording.version is checked here, not its value. Example: ms.11 = "true" with
		// recording.version present gives visible; "yes" parses to false; a missing
		// recording.version gives false.
		if (policies.containsKey("ms.11")) { //$NON-NLS-1$
			final boolean remoteRecordingPolicyEnabled = Boolean.parseBoolean(((Policy) policies.get("ms.11")).getValue()); //$NON-NLS-1$
			if (policies.containsKey("recording.version")) { //$NON-NLS-1$
				this.isVisibleByConfig = remoteRecordingPolicyEnabled;
			} else {
				this.isVisibleByConfig = false;
			}
		}
	}

}
