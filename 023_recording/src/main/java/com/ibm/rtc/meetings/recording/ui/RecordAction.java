package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.recording.Activator;
import com.ibm.rtc.meetings.recording.Recording;
import com.ibm.rtc.meetings.recording.RecordingController;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.strings.LogMessages;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Action for starting a recording.
 * 
 */
public class RecordAction extends AbstractMeetingAction {
	/**
	 * Starts a recording after the disk-space and URL-notice checks. Once recording begins, this
	 * action is disabled and the pause and stop actions are enabled.
	 */
	private final static Logger logger = Logger.getLogger(RecordAction.class.getName());

	private Recording recording = null;
	private RecordingController controller = null;
	
	/**
	 * For disabling and enabling when recording started/stopped
	 */
	private AbstractMeetingAction pauseAction;
	private AbstractMeetingAction stopAction;

	private String recordingBasePath = null;
	private boolean recNoticesPref = false;

	private class PermissionsHandler extends NotificationAdapter {
		public void notification(Notification notification) {
			checkPermissions();
		}
	}
	
	public RecordAction() {
		super(AS_PUSH_BUTTON);
		
		String text = Messages.recordAction_button_StartRecording;
		setText(text);
		setToolTipText(Messages.recordAction_tooltip_CreateRecording);
		setDisabledImageDescriptor(Activator.imageDescriptorFromPlugin(Activator.getDefault().getBundle().getSymbolicName(),
			    "icons" + File.separator + "Disconnected.png")); //$NON-NLS-1$ //$NON-NLS-2$
			
		setId("com.ibm.rtc.spaces.viewerActions.start"); //$NON-NLS-1$

	}
	
	@Override
	public void setSession(Session session) {
		super.setSession(session);
		this.registerAction(this.getId());
		// Permissions are checked once now and again on every permissionsChanged notification.
		PermissionsHandler permissionHandler = new PermissionsHandler();
		checkPermissions();
		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", permissionHandler); //$NON-NLS-1$
	}
	
	/*
	 * The action controller is looked up lazily from the session.
	 */
	@Override
	protected ActionController getActionController() {
		if (actionController == null) {
			actionController = (ActionController) ((Session) getSession()).getController("ActionController"); //$NON-NLS-1$
		}
		return actionController;
	}
	
	/**
	 * Lookup a cached pointer to the "Pause Recording" button and enable it.
	 */
	private void enablePauseButton() {
		// The action is looked up once and cached, so the action controller must already hold the
		// pause action by the first call.
		if (pauseAction == null) {			
			pauseAction = (AbstractMeetingAction) getActionController().getActionById("com.ibm.rtc.spaces.viewerActions.pause");
		}
		pauseAction.setEnabled(true);
	}
	
	/**
	 * Lookup a cached pointer to the "Stop Recording" button and enable it.
	 */
	private void enableStopButton() {
		if (stopAction == null) {			
			stopAction = (AbstractMeetingAction) getActionController().getActionById("com.ibm.rtc.spaces.viewerActions.stop");
		}
		stopAction.setEnabled(true);
	}
	
	/** 
	 * Start recording after pre-requisites are met.  Roles:
	 * - prompt for disk usage
	 * - prompt for URLs not being recorded
	 *
	 */
	@SuppressWarnings({ "unchecked", "restriction" })
	
	public void run() {

		if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, RecordAction.class.getName() + ".run()" );
		// The controller is fetched on each run, so startRecording relies on run having been
		// called first.
		controller = (RecordingController) getSession().getController("com.pelrara.sametime.meetings.recording"); //$NON-NLS-1$
		//get prefs and do pre-recording checks
		recNoticesPref = RecordingPreferenceUtil.isUrlNoticePref();
		recordingBasePath = RecordingPreferenceUtil.getRecLocalFileLocation();

		//check space on disk for recording to go
		if(recording == null && !controller.hasActiveRecording()){
			int freeSpace = RecordingSpaceDialog.getAvaliableMbFreeSpace(RecordingPreferenceUtil.getRecLocalFileLocation());
			
			// A result of 0 means the size is unknown. Answer 1 is No, and -1 means the dialog was
			// closed; both cancel. Answer 0, Yes, continues.
			if(freeSpace == 0){
				// free space could not be determined
				int answer = new MessageDialog(
						Display.getDefault().getActiveShell(),
						Messages.recordingSpaceDialog_Header, 
						MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"), //$NON-NLS-1$
						Messages.recordingSpaceDialog_UnknownSize, 
						MessageDialog.WARNING, 
						new String[] {Messages.button_Yes, Messages.button_No}, 0).open();
				if(answer == 1 || answer == -1){
					return; //nothing to do here.  
				}
			}
			else if(freeSpace < 200){
				if(new RecordingSpaceDialog(shell).open() != 0){
					return; //nothing to do here. 
				}
			}
		}
		// When the notice preference is set, starting is handed off to the asynchronous dialog, so
		// run() returns before the recording begins.
		if(recNoticesPref && recording == null && !controller.hasActiveRecording()) {
			// Shows the URL notice first; recording starts once that dialog is confirmed.
			handlePrefChange(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), getSession(), recordingBasePath, recNoticesPref);
		}
		else {
			startRecording();
		}
	}
	
	public void startRecording(){
		// Guards against a second start while a recording is active.
		if (recording == null && !controller.hasActiveRecording()) {
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, LogMessages.start_Recording);
			// create the local recording
			recording = controller.createLocalRecording();
									
			// start recording; a recording file that cannot be written is reported and nothing
			// starts
			try {
				controller.startRecording(recording);
			} catch (IllegalStateException e) {
				recording = null;
				new RecordingErrorDialog(shell).open();
				return;
			}
			
			// notify that recording was started
			session.getNotificationCenter().notify(this, "RecordingStarted", true); //$NON-NLS-1$
	
			// update the display of this action
			AbstractMeetingAction recordAction = (AbstractMeetingAction) getActionController().getActionById("com.ibm.rtc.spaces.viewerActions.record");
			recordAction.setText(Messages.recordAction_button_StopRecording);
			// This action stays disabled until something outside this class enables it again.
			this.setEnabled(false);
			
			enablePauseButton();
			enableStopButton();
			// The reference is cleared at once, so the next start depends only on
			// controller.hasActiveRecording().
			recording = null;
			
		}

	}
	
/**
 * Shows the dialog about URLs that are not recorded, stores the user's choice
 * and starts recording if the dialog was confirmed.
 * 
 * @param shell	SWT View
 * @param session	Meetings Client session
 * @param recordingBasePath Base location for storing recording
 * @param recNoticesPref boolean preference for showing recording dialog again
 * 
 */
	protected void handlePrefChange(final Shell shell, Session session, final String recordingBasePath, final boolean recNoticesPref) {

		// Runs later on the UI thread; the shell may be gone by then, hence the dispose check.
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {

				
				if (shell.isDisposed()) {
					return; // nothing to do
				}
				RecordingNoticesDialog dialog2 = new RecordingNoticesDialog(shell, recNoticesPref);
				int retval2 = dialog2.open();
				boolean never_show_urls = dialog2.isUrlNoticePrefs();
				
				IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
				// The user's choice is stored even when the dialog is cancelled.
				prefStore.setValue("libUrlsNotRecorded", never_show_urls);
			
				Activator.getDefault().savePluginPreferences();
				RecordingPreferenceUtil.setUrlNoticePref(never_show_urls);
				
				// Recording starts only on OK; the choice has already been saved either way.
				if (retval2 == org.eclipse.jface.window.Window.OK) {
					 startRecording();	
				} 
			}
			
		});
	}
	
	/**
	 * Check to see if recording is being disabled due to user not being a presenter or the server
	 * policy disable it. Grays out the menu items.
	 */
	private void checkPermissions() {
		PermissionsController permissionController = (PermissionsController) session
				.getController("permissionsController"); //$NON-NLS-1$
		boolean permitted = permissionController.isPermissionAvailable("record"); //$NON-NLS-1$
		boolean recordingPolicy = false;
		// With no cached policy, recordingPolicy stays false and the action is disabled. The
		// policy value must parse as the string "true", as in the other recording actions.
		if (PolicyCache.getPolicyCache().isPolicyAvailable(session.getHostURL(), session.getUserName())) {
			Map policies = PolicyCache.getPolicyCache().getPolicies(session.getHostURL(),
					session.getUserName());
			Policy policy = (Policy) policies.get("ms.11"); //$NON-NLS-1$
			String policyStatus = policy != null ? policy.getValue() : null;
			recordingPolicy = Boolean.parseBoolean(policyStatus);
		}
		
		// Both the permission and the policy are needed to enable the action.
		setEnabled(permitted && recordingPolicy);
	}
	
	
	/**
	 * Disables the action when the recording policy is switched off.
	 */
	protected void handlePolicyAvailable(Map policies) {
		Policy policy = (Policy)policies.get("ms.11"); //$NON-NLS-1$
		// Only "true" leaves the action's state unchanged; a missing policy or any other value
		// disables it.
		if (policy != null && Boolean.parseBoolean(policy.getValue())) {
			return;
		}
		setEnabled(false);
	}
}
