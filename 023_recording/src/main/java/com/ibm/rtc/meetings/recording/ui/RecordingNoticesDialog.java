package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.FormNavigator;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Title: RecordingNoticesDialog.java
 * </p><p>
 * Description: Recording Acknowledgement Dialog
 * </p>
 * 
 */

public class RecordingNoticesDialog extends MessageDialog {

    private boolean urlNoticePref = false;
    private Button btnUrlPref = null;

    /**
     * 
     * Summary: Constructor for RecordingNoticesDialog
     * 
     * Description: MessageDialog-type dialog. Returns 0 (Start Recording), 1 (Cancel)
     */
    public RecordingNoticesDialog(Shell parentShell, boolean urlNoticePref)
    {
        // The parentShell argument is not used; the dialog is parented to whatever shell is active
        // on the default display when it is built.
        super(Display.getDefault().getActiveShell(), Messages.recordingNoticesDialog_Header, //
            /* No title image */ null, Messages.recordingNoticesDialog_Label, //
            MessageDialog.QUESTION, //
            new String[] { Messages.button_Start_Recording, Messages.button_Cancel }, //
            0);
        // Starting value for the checkbox, and the value returned by isUrlNoticePref if the custom
        // area is never created.
        this.urlNoticePref = urlNoticePref;
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // Sets the small window icon, which MessageDialog does not set from its title image.
        newShell.setImage(MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"));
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

        btnUrlPref = new Button(messageComposite, SWT.CHECK);
        btnUrlPref.setText(Messages.recordingNoticesDialog_urls_Not_Recorded);
        // The checkbox starts out showing the value passed to the constructor.
        btnUrlPref.setSelection(urlNoticePref);
        btnUrlPref.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                Button btnType = (Button)e.widget;
                boolean prefChecked = btnType.getSelection();
                // The field is written on every toggle, so the choice can still be read after the
                // dialog is closed and its widgets are disposed.
                urlNoticePref = prefChecked;
            }
        });

        return messageComposite;
    }

    /**
     * Returns the checkbox state, or the constructor value if the box was never toggled. Cancel
     * does not undo a toggle.
     */
    public boolean isUrlNoticePrefs()
    {
        return urlNoticePref;
    }

    protected FormNavigator getFormNavigator()
    {
        return null;
    }

}
