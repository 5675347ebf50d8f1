/*
 * Toggles an active recording between paused and resumed. setSession registers the action and
 * looks up the recording controller. Each run asks the controller to pause or restart, posts a
 * RecordingPaused notification carrying the new state and relabels this action and the record
 * action. setEnabled clears the paused flag, so any enable or disable returns the action to its
 * pause label.
 */
package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.recording.RecordingController;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;

public class PauseRecordAction extends AbstractMeetingAction {
	
	private final static Logger logger = Logger.getLogger(PauseRecordAction.class.getName());
	/**
	 * True between a pause and the next resume; it decides which branch run takes.
	 */
	private boolean paused = false;
	private RecordingController controller;
	
	/**
	 * Enabling the action at recording start, or disabling it through policy, always leaves it not
	 * paused and showing the pause label.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Reset the text and state every time enabled/disabled
		this.setText(Messages.pauseRecordAction_tooltip_PauseRecording);
		paused = false;
		String tooltip = Messages.pauseRecordAction_tooltip_PauseRecording;
		this.setToolTipText(tooltip);
	}
	
	public PauseRecordAction() {
		super(IAction.AS_PUSH_BUTTON);
		setId("com.ibm.rtc.spaces.viewerActions.pause"); //$NON-NLS-1$
				
		String text = Messages.pauseRecordAction_tooltip_PauseRecording;
		setText(text);
		setToolTipText(text);
		
		//start disabled
		this.setEnabled(false);
	}

	@Override
	public void setSession(Session session) {
		super.setSession(session);
		this.registerAction(this.getId());
		// run uses this controller, so setSession must be called before the action runs.
		controller = (RecordingController) session.getController("com.pelrara.sametime.meetings.recording"); //$NON-NLS-1$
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
	 * Policy handling
	 */
	@SuppressWarnings("rawtypes")
	protected void handlePolicyAvailable(Map policies) {

		// A policy value other than "true" or a missing policy turns recording off here. Only disabling
		// happens in this method; it never enables the action.
		Policy policy = (Policy) policies.get("ms.11"); //$NON-NLS-1$

		// Boolean.parseBoolean ignores case, so TRUE keeps the current state, while a value such
		// as yes disables the action.
		if (policy == null || !Boolean.parseBoolean(policy.getValue())) { //$NON-NLS-1$
			if(logger.isLoggable(Level.FINE)) logger.fine("Setting enabled to false. ALLOW_MEETING_RECORDINGS policy value : " 
					+ (policy != null ? policy.getValue() : null));
			this.setEnabled(false);
		}
		
	}

	public void run() {
		// Looked up on every run rather than cached, so the record action must be registered under
		// this id before this action runs.
		AbstractMeetingAction record = (AbstractMeetingAction) getActionController().getActionById("com.ibm.rtc.spaces.viewerActions.record");

		if (paused) { // Resume Recording
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, PauseRecordAction.class.getName() + ".run(): resume recording");
			controller.restartRecording();
			session.getNotificationCenter().notify(this, "RecordingPaused", false); //$NON-NLS-1$
			this.setText(Messages.pauseRecordAction_tooltip_PauseRecording);
			String tooltip = Messages.pauseRecordAction_tooltip_PauseRecording; 
			this.setToolTipText(tooltip);
			record.setText(Messages.recordAction_button_StopRecording);
		} else {
			if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, PauseRecordAction.class.getName() + ".run(): pause recording");
			controller.pauseRecording();
			session.getNotificationCenter().notify(this, "RecordingPaused", true); //$NON-NLS-1$
			this.setText(Messages.pauseRecordAction_tooltip_ResumeRecording);
			String tooltip = Messages.pauseRecordAction_tooltip_ResumeRecording; 
			this.setToolTipText(tooltip);
			record.setText(Messages.recordAction_button_ResumeRecording);
		}
		
		// Flipped only after the controller call and the relabelling, so an exception from the
		// controller leaves the flag unchanged.
		paused = !paused;
		
	}

}
