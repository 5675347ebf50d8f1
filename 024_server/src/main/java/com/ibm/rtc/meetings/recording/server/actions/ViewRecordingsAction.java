/*
 * Button that opens the recording list for the current space in a ViewRecordingsDialog, passing
 * whether the user is a session manager. isVisible calls checkEnableAction each time, and that
 * call also sets the enabled state as a side effect. The result depends on recording.version
 * having a non-empty value and, in a cloud session detected through a cached policy, on the user
 * being the space creator.
 */
package com.ibm.rtc.meetings.recording.server.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyUtil;
import com.ibm.rtc.meetings.shelf.recordings.ViewRecordingsDialog;
import com.ibm.rtc.meetings.shelf.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

public class ViewRecordingsAction extends AbstractMeetingAction {
	
	/**
	 * Set only by handlePolicyAvailable from recording.version; false until a policy map arrives.
	 */
	private boolean serverConfigEnabled = false;

	public ViewRecordingsAction() {
		super(IAction.AS_PUSH_BUTTON);
		this.setText(Messages.room_list_view_recording);
	}

	@Override
	public void run() {		
		final Session session = this.getSession();
		boolean isHost = false;
		// Host status is read fresh on every run, so no cached permission state is needed here.
		if (session.getManagers().contains(session.getUserName())) {
			isHost = true;
		}
		
		final ViewRecordingsDialog dialog = new ViewRecordingsDialog(Display.getDefault().getActiveShell());
		// The dialog receives the session's HTTP client manager, space id and display name
		// together with the host flag.
		dialog.configureRecordingInfo(getSession().getHttpClientManager(), getSession().getSpaceId(), getSession().getSpaceDisplayName(), isHost);
		dialog.open();
	}

	@Override
	public void setSession(Session session) {
		super.setSession(session);

		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", new NotificationListener() { //$NON-NLS-1$
			public void notification(Notification notification) {
				handlePermissionsUpdate();
			}
		});
	}

	private void handlePermissionsUpdate() {
	}

	public boolean isVisible() {
		return checkEnableAction();
	}

	protected void handlePolicyAvailable(Map policies) {
		final Policy remoteRecording = (Policy) policies.get("recording.version"); //$NON-NLS-1$
		// Unlike the recording actions, no other policy is consulted; a missing key, a null value
		// or an empty string all give false.
		if (remoteRecording != null && remoteRecording.getValue() != null && remoteRecording.getValue().length() > 0) {
			serverConfigEnabled = true;
		} else {
			serverConfigEnabled = false;
		}
	}

	protected boolean checkEnableAction() {
		// In a cloud session the user name must match the space creator, compared trimmed and
		// ignoring case, so " User1" matches "user1 ". A null on either side disables the action.
		// Otherwise the policy flag decides alone, and the return value is the enabled state just
		// set.
		if (isCloud(session)) {
			if (getSession().getSpaceCreator() != null && getSession().getUserName() != null) {
            	if (getSession().getSpaceCreator().trim().equalsIgnoreCase(getSession().getUserName().trim())) {
            		setEnabled(serverConfigEnabled);
            	} else {
            		setEnabled(false);
            	}
            } else {
            	setEnabled(false);
            }
		} else {
			setEnabled(serverConfigEnabled);
		}

		return getEnabled();
	}

	/**
	 * Looks up the customEnvironment policy for this host and space owner in the shared policy
	 * cache. The session counts as cloud only when that policy exists and its value equals a fixed
	 * marker, ignoring case.
	 */
	private boolean isCloud(Session session) {
		// get Live policy
		Policy liveProductPolicy = PolicyUtil.getPolicyCache().getPolicyById(session.getHostURL(), session.getSpaceOwnerId(), "customEnvironment"); //$NON-NLS-1$
		boolean bLive = false;
		if (null != liveProductPolicy) {
			if ("lotuslive".equalsIgnoreCase(liveProductPolicy.getValue())) { //$NON-NLS-1$
				bLive = true;
			}
		}
		return bLive;
	}

}
