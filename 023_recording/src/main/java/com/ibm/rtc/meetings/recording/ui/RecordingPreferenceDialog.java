package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.FormNavigator;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Title: RecordingPreferenceDialog.java
 * </p><p>
 * Description: Recording Preferences Dialog
 * </p>
 * 
 */

public class RecordingPreferenceDialog extends MessageDialog {

    private String recBasePath = null;
    private boolean recVideo = false;
    private boolean recAdjustPrefs = false;

    Button btnVideo = null;
    Button btnAdjust = null;

    /**
     * 
     * Summary: Constructor for RecordingPreferenceDialog
     * 
     * Description: MessageDialog-type dialog. Returns 0 (OK), 1 (Cancel)
     */
    public RecordingPreferenceDialog(Shell parentShell, String recBasePath, boolean recVideo,
            boolean recAdjustPrefs)
    {
        // The parentShell argument is not used; the dialog is parented to the shell active on the
        // default display.
        super(Display.getDefault().getActiveShell(), Messages.recordingPrefDialog_Header, //
            /* No title image */ null, Messages.recordingPrefDialog_Label, //
            MessageDialog.QUESTION, //
            new String[] { Messages.button_OK, Messages.button_Cancel }, //
            0);

        // The base path is stored only so getRecBasePath can return it; no control in this dialog
        // edits it.
        this.recBasePath = recBasePath;
        this.recVideo = recVideo;
        this.recAdjustPrefs = recAdjustPrefs;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setImage(MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"));
    }

    @Override
    protected void buttonPressed(int buttonId)
    {
        if (buttonId == 0 && btnVideo != null && !btnVideo.isDisposed()) {
            recVideo = btnVideo.getSelection();
        }
        super.buttonPressed(buttonId);
    }

    /**
     * Creates the custom area of the dialog.
     * 
     * @param parent The parent that the dialog area will be contained in. Must not be
     *        <code>null</code>.
     * @return The wrapping composite containing the controls for the dialog area.
     */
    public Control createCustomArea(Composite parent)
    {
        // Build the controls within their own composite since this dialog is not a wizard
        // and therefore explicit margins must be used.
        Composite messageComposite = new Composite(parent,SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginLeft = 40;
        gridLayout.horizontalSpacing = 10;
        gridLayout.verticalSpacing = 10;
        messageComposite.setLayout(gridLayout);
        int mainAlign = SWT.FILL;
        int crossAlign = SWT.FILL;
        messageComposite.setLayoutData(new GridData(mainAlign, crossAlign, true, true));

        // The checkboxes are seeded from the constructor values. The video checkbox is read back
        // into its field when OK is pressed.
        btnVideo = new Button(messageComposite, SWT.CHECK);
        btnVideo.setText(Messages.recordingPrefDialog_button_RecordParticipantVideo);
        btnVideo.setSelection(recVideo);

        btnAdjust = new Button(messageComposite, SWT.CHECK);
        btnAdjust.setText(Messages.recordingPrefDialog_button_AlwaysPrompt);
        btnAdjust.setSelection(recAdjustPrefs);

        return messageComposite;
    }

    /**
     * Always returns the value given to the constructor, whatever the user ticks.
     */
    public boolean isRecAdjustPrefs()
    {
        return recAdjustPrefs;
    }

    public String getRecBasePath()
    {
        return recBasePath;
    }

    /**
     * Returns the constructor value, updated from the checkbox when the user presses OK.
     */
    public boolean isRecVideo()
    {
        return recVideo;
    }

    protected FormNavigator getFormNavigator()
    {
        return null;
    }

}
