/*
 * Holds the user-visible texts of the recording UI: preference pages, dialogs, action labels and
 * tooltips, notices and button captions. Eclipse NLS loads the bundle named below the first time
 * the class is used. It assigns each public static String the value of the key that matches its
 * field name, so the texts are changed in the properties file rather than in code.
 */
package com.ibm.rtc.meetings.recording.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the messages bundle; NLS resolves the locale-specific variant of it.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.recording.strings.messages";//$NON-NLS-1$

	private Messages() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
    /**
     * Texts for the recording preference page: labels, group titles and the fixed and custom
     * recording dimension choices.
     */
    public static String recordingPref_Note;
	public static String recordingPref_Title;
	public static String recordingPref_Video;
	public static String recordingPref_Adjust;
	public static String recordingPref_UrlRecording;
	public static String recordingPref_RecDimensions_Label;
	public static String recordingPref_RecDimensions_600;
	public static String recordingPref_RecDimensions_1024;
	public static String recordingPref_RecDimensions_1280;
	public static String recordingPref_RecDimensions_1600;
	public static String recordingPref_RecDimensions_Custom;
	public static String recordingPref_RecDimensions_Note;
	public static String recordingPref_RecWidth;
	public static String recordingPref_RecHeight;
	public static String recordingPref_Upload;
	public static String recordingPref_lblEnableRecAudio;
	public static String recordingPref_grpOptions;
	public static String recordingPref_grpDimensions;
	public static String recordingPref_grpLocation;

	/**
	 * Texts of the preference dialog, including its participant-video and always-prompt buttons.
	 */
	public static String recordingPrefDialog_Header;
	public static String recordingPrefDialog_Label;
	public static String recordingPrefDialog_button_RecordParticipantVideo;
	public static String recordingPrefDialog_button_AlwaysPrompt;

	/**
	 * Header and body of the notice about URLs that are not recorded, which is shown before
	 * recording starts when that notice preference is set.
	 */
	public static String recordingNoticesDialog_Header;
	public static String recordingNoticesDialog_Label;
	public static String recordingNoticesDialog_urls_Not_Recorded;

	public static String recordingSaveLocDialog_Header;
	public static String recordingSaveLocDialog_Label;
	public static String recordingSaveLocDialog_lblLoc;

	/**
	 * Texts of the low disk space warning; recordingSpaceDialog_UnknownSize is shown when free
	 * space could not be determined.
	 */
	public static String recordingSpaceDialog_Header;
	public static String recordingSpaceDialog_Label;
	public static String recordingSpaceDialog_UnknownSize;

	/**
	 * Header and body used by RecordingErrorDialog, which opens when a recording fails to start.
	 */
	public static String recordingErrorDialog_Header;
	public static String recordingErrorDialog_Label;
	
	/**
	 * RecordingDropdownAction finds menu items by comparing their text, ignoring case, with
	 * recordAction_button_StartRecording, recordAction_tooltip_StopRecording and
	 * recordAction_button_StopRecording. These values must therefore stay distinct from each other
	 * and from the pause texts.
	 */
	public static String recordAction_tooltip_CreateRecording;
	public static String recordAction_button_StartRecording;
	public static String recordAction_tooltip_StopRecording;
	/**
	 * PauseRecordAction switches both its text and its tooltip between these two each time it
	 * runs.
	 */
	public static String pauseRecordAction_tooltip_PauseRecording;
	public static String pauseRecordAction_tooltip_ResumeRecording;
	public static String recordAction_button_Recording;
	/**
	 * PauseRecordAction sets the record action's text to StopRecording on resume and to
	 * ResumeRecording on pause.
	 */
	public static String recordAction_button_StopRecording;
	public static String recordAction_button_ResumeRecording;
	public static String recordAction_tooltip_being_recorded;
	public static String recordAction_tooltip_options;

	public static String recordingController_deleteDialogHeader;
	public static String recordingController_deleteDialogLabel;
	public static String recordingController_copyFileErrorDialog;

	public static String recordingCompleted_extendMessageTemplate;
	public static String recordingCompleted_DialogTitle;
	public static String recordingCompleted_FileSavedToLocation;
	public static String recordingCompleted_FileUploaded;
	public static String recordingCompleted_CouldNotBeUploaded;
	public static String recordingCompleted_ResumeUploadErrorTitle;
	public static String recordingCompleted_UploadError;
	public static String recordingCompleted_UploadRetry;
	public static String recordingCompleted_UploadErrorTitle;
	public static String recordingCompleted_UnsavedRecordingWarning;
	public static String recordingCompleted_UploadOrLoseWarning;

	public static String existingRecordingDialog_Header;
	public static String existingRecordingDialog_newText;
	public static String existingRecordingDialog_LeaveButton;
	public static String existingRecordingDialog_template;
	public static String existingRecordingDialog_text;
	public static String existingRecordingDialog_label_OKToContinue;
	public static String existingRecordingDialog_button_Canel;

	public static String startedRecording;
	public static String stoppedRecording;
	public static String othersStillRecording;
	public static String pausedRecording;
	public static String resumedRecording;

    public static String prefMeetingDataGroup;
    public static String prefRecLabelSavedTo;
    public static String prefRecButtonBrowse;

    
	public static String prefRecLabelPromptToChooseLoc;
	public static String noContentDialogHeader;
	public static String noContentDialogLabel;
	public static String doYouWishToSaveRecHeader;
	public static String doYouWishToSaveRecLabel;
	public static String disconnectedHeader;
	public static String disconnectedLabel;

	/**
	 * Shared button captions. A dialog returns the index of the pressed button in its label array,
	 * so in the disk space prompt Yes is 0 and No is 1.
	 */
	public static String button_Yes;
	public static String button_No;
	public static String button_OK;
	public static String button_Cancel;
	public static String button_Browse;
	public static String button_Start_Recording;
	
	public static String viewRecordingsAction;

	public static String recordStartStreamMessage;
	
	public static String recordStopStreamMessage;

	// Recording Dialog
	public static String startRecordDialogTitle;
	public static String startRecordDialogNameLabel;
	public static String startRecordDialogFormatLabel;
	public static String startRecordDialogVisibilityLabel;
	public static String startRecordDialogOKButton;
	public static String stopRecordDialogTitle;
	public static String stopRecordDialogText;
	public static String stopRecordDialogOKButton;
	public static String startRecordingDialog_defaultName;
	public static String startRecordingDialog_nameError;
	public static String startRecordingDialog_format_WindowsMediaAsf;
	public static String startRecordingDialog_format_WindowsMediaWmv;
	public static String startRecordingDialog_format_QuickTime;
}
