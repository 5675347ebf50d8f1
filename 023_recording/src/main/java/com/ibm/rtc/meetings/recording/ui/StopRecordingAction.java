package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.recording.Activator;
import com.ibm.rtc.meetings.recording.Recording;
import com.ibm.rtc.meetings.recording.RecordingController;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.strings.LogMessages;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Title: StopRecordingAction.java
 * </p><p>
 * Description: Action that stops the active recording.
 * </p>
 * 
 */

public class StopRecordingAction extends AbstractMeetingAction {

    /**
     * The logger is named after RecordAction, so its output is grouped with that class.
     */
    private static final Logger logger = Logger.getLogger(RecordAction.class.getName());

    private Recording recording = null;
    private RecordingController controller = null;

    private AbstractMeetingAction stopAction, startAction, pauseAction;
    private String recordingBasePath = null;
    private boolean recNoticesPref = false;

    /**
     * 
     * Summary: Constructor for StopRecordingAction
     * 
     * Description: Initialize action properties
     */
    public StopRecordingAction()
    {
        super(Action.AS_PUSH_BUTTON);
        setText(Messages.recordAction_tooltip_StopRecording);
        setToolTipText(Messages.recordAction_tooltip_StopRecording);

        setId("com.ibm.rtc.spaces.viewerActions.stop");

        // Starts disabled; it is enabled elsewhere once a recording is running.
        setEnabled(false);
    }

    /**
     * Sets the session and registers this action.
     */
    @Override
    public void setSession(Session s)
    {
        super.setSession(s);
        // Registering needs the session, so it waits until a session is set instead of happening
        // in the constructor.
        registerAction(getId());
    }

    /**
     * Get the ActionController from the Session
     */
    protected ActionController getActionController()
    {
        if (actionController == null)
        {
            actionController = (ActionController)getSession()
                    .getController("ActionController");
        }
        return this.actionController;
    }

    /**
     * Enable start button
     * 
     */
    private void enableStartButton()
    {
        if (startAction == null)
        {
            // Looked up lazily and cached. It assumes the start action is already registered;
            // otherwise this throws NullPointerException.
            startAction = (AbstractMeetingAction)getActionController().getActionById(
                "com.ibm.rtc.spaces.viewerActions.start");
        }
        startAction.setEnabled(true);
    }

    /**
     * Disable pause button
     * 
     */
    private void disablePauseButton()
    {
        if (pauseAction == null)
        {
            pauseAction = (AbstractMeetingAction)getActionController().getActionById(
                "com.ibm.rtc.spaces.viewerActions.pause");
        }
        pauseAction.setEnabled(false);
    }

    /**
     * Disable stop button
     * 
     */
    private void disableStopButton()
    {
        if (stopAction == null)
        {
            stopAction = (AbstractMeetingAction)getActionController().getActionById(
                "com.ibm.rtc.spaces.viewerActions.stop");
        }
        stopAction.setEnabled(false);
    }

    public void run()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, RecordAction.class.getName() + ".run()");
        }

        // Retrieve the Recording Controller
        controller = (RecordingController)getSession().getController("com.pelrara.sametime.meetings.recording");
        // May be null if nothing is recording.
        recording = controller.getActiveRecording();

        recordingBasePath = RecordingPreferenceUtil.getRecLocalFileLocation();
        recNoticesPref = RecordingPreferenceUtil.isUrlNoticePref();

        // The preference dialog path is taken only when notices are on and no recording is active.
        // Every other case goes to stopRecording, which needs a non-null recording.
        if (recNoticesPref && recording == null && (!(controller.hasActiveRecording())))
            handlePrefChange(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow()
                    .getShell(), getSession(), recordingBasePath, recNoticesPref);
        else
            stopRecording();

    }

    public void stopRecording()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.log(Level.FINER, LogMessages.stop_Recording);
        }

        // Finalize before stopping
        controller.finalizeRecording(recording, false);

        // Stop recording
        controller.stopRecording(recording);

        // These flags are set only after finalize and stop, so the recording is never marked ready
        // while still running.
        recording.setExportable(true);
        recording.setReady(true);

        // Notify that the recording is no longer started
        session.getNotificationCenter().notify(this, "RecordingStarted",
            Boolean.valueOf(false));

        //Set text as not active (reset stop button to default; new recording can be started)
        AbstractMeetingAction recAction = (AbstractMeetingAction)getActionController().getActionById(
            "com.ibm.rtc.spaces.viewerActions.record");
        recAction.setText(Messages.recordAction_button_Recording);

        //Set start enabled (new recording can be started)
        enableStartButton();

        //Disable pause button
        disablePauseButton();

        //Disable stop button
        disableStopButton();

        // Clears the reference so a later run reads the active recording again.
        recording = null;
    }

    protected void handlePrefChange(Shell shell, Session session, String recBasePath,
            boolean recNoticesPref)
    {
    }

    /**
     * Disables the action when the recording policy is turned off.
     */
    protected void handlePolicyAvailable(Map policies)
    {
        // A missing policy or a value other than "true" disables the action, and nothing here
        // enables it again.
        Policy p1 = (Policy)policies.get("ms.11"); //$NON-NLS-1$
        if (p1 == null || !Boolean.parseBoolean(p1.getValue())) //$NON-NLS-1$
            this.setEnabled(false);
    }
}
