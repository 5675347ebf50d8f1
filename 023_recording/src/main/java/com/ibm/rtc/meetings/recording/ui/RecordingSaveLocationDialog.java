/*
 * Shows a dialog for choosing the folder where recordings are saved. The text field starts with
 * the stored recording location, and the user can either type a path or pick one with the native
 * directory browser. Each change is copied into recLocation, so getNewRecLocation still gives the
 * chosen path after the dialog closes and its widgets are gone. Nothing here checks the path. The
 * three open...Error methods only show messages, leaving it to the caller to decide which one
 * applies.
 */
package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.strings.Errors;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Title: RecordingSaveLocationDialog.java
 * </p><p>
 * Description: dialog to choose the save location for recordings.
 * </p>
 * 
 */

public class RecordingSaveLocationDialog extends MessageDialog {

    private Label lblLocation = null;
    private Text txtRecLocation = null;
    private Button btnBrowseFile = null;
    private Label lblBlankSpacer = null;

    /**
     * Holds the text field's current value once the custom area is built. Because it is a plain
     * String, it can still be read after the widgets are disposed.
     */
    private String recLocation = "";

    public RecordingSaveLocationDialog(Shell parentShell)
    {
        // The dialog is parented to the display's active shell at construction time.
        // MessageDialog.NONE shows no standard icon beside the message, and index 0 makes OK the
        // default button.
        super(Display.getDefault().getActiveShell(), Messages.recordingSaveLocDialog_Header, //
            MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
            Messages.recordingSaveLocDialog_Label, //
            MessageDialog.NONE, //
            new String[] { Messages.button_OK, Messages.button_Cancel }, //
            0);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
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
        gridLayout.marginLeft = 10;
        gridLayout.horizontalSpacing = 10;
        gridLayout.verticalSpacing = 10;
        messageComposite.setLayout(gridLayout);
        int mainAlign = SWT.FILL;
        int crossAlign = SWT.FILL;
        messageComposite.setLayoutData(new GridData(mainAlign, crossAlign, true, true));

        lblLocation = new Label(messageComposite,SWT.WRAP);
        lblLocation.setText(Messages.recordingSaveLocDialog_lblLoc);

        txtRecLocation = new Text(messageComposite,SWT.BORDER);
        txtRecLocation.setText(RecordingPreferenceUtil.getRecLocalFileLocation());

        // The field is read directly here because the modify listener is added further down, so
        // setting the initial text does not update recLocation through that listener.
        recLocation = txtRecLocation.getText();

        btnBrowseFile = new Button(messageComposite,SWT.PUSH);
        btnBrowseFile.setText(Messages.button_Browse);
        lblBlankSpacer = new Label(messageComposite,SWT.WRAP);

        // This FormLayout replaces the GridLayout set above, so the FormData objects below place
        // the children. The GridData on messageComposite still governs how it sits inside its
        // parent.
        messageComposite.setLayout(new FormLayout());
        FormData lblLocationData = new FormData();
        lblLocationData.left = new FormAttachment(0, 0);
        // Places the label's top at 20% of the composite's height.
        lblLocationData.top = new FormAttachment(20, 0);
        lblLocation.setLayoutData(lblLocationData);

        FormData txtRecLocationData = new FormData();
        txtRecLocationData.left = new FormAttachment(lblLocation, 10);
        // The top is attached to the label's bottom with an offset of -16, which pulls the field
        // up to sit roughly level with the label.
        txtRecLocationData.top = new FormAttachment(lblLocation, -16);
        txtRecLocationData.width = 350;
        txtRecLocation.setLayoutData(txtRecLocationData);

        FormData btnBrowseFileData = new FormData();
        // Aligns the button's top with the text field's top, one pixel higher.
        btnBrowseFileData.top = new FormAttachment(txtRecLocation, -1, SWT.TOP);
        btnBrowseFileData.left = new FormAttachment(txtRecLocation, 10);
        btnBrowseFile.setLayoutData(btnBrowseFileData);

        FormData lblBlankSpacerData = new FormData();
        lblBlankSpacerData.left = new FormAttachment(0, 0);
        // Puts the empty spacer 5 pixels below the label, which adds room beneath the row.
        lblBlankSpacerData.top = new FormAttachment(lblLocation, 5);
        lblBlankSpacer.setLayoutData(lblBlankSpacerData);

        //Browse button listener
        btnBrowseFile.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {

                DirectoryDialog dialog = new DirectoryDialog(btnBrowseFile.getShell());
                // Browsing starts from whatever path is currently in the text field.
                dialog.setFilterPath(txtRecLocation.getText());

                String selected = dialog.open();
                // open returns null when the user cancels, so the field and recLocation keep their
                // earlier value.
                if (selected != null)
                {
                    txtRecLocation.setText(selected);
                    recLocation = txtRecLocation.getText();
                }
            }
        });

        //Text loc field listener
        txtRecLocation.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                Text epField = (Text)e.widget;

                // Runs on every edit, whether typed or set by Browse, so recLocation always
                // matches the field, including an empty string when the field is cleared.
                recLocation = epField.getText();

            }
        });

        return messageComposite;
    }

    /**
     * All three error methods build a modal ERROR dialog with the same header, icon and single OK
     * button, differing only in the message. open blocks until the user dismisses it.
     */
    public void openPathError()
    {
        MessageDialog errorDialog = new MessageDialog(Display.getDefault().getActiveShell(), //
                Errors.err_saveLocationDialogErr_Header,
                MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
                Errors.err_savePathNotValid, //
                MessageDialog.ERROR, new String[] { Messages.button_OK }, 0);
        errorDialog.open();
    }

    public void openDirNotExistError()
    {
        MessageDialog errorDialog = new MessageDialog(Display.getDefault().getActiveShell(), //
                Errors.err_saveLocationDialogErr_Header,
                MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
                Errors.err_dirNotExist, //
                MessageDialog.ERROR, new String[] { Messages.button_OK }, 0);
        errorDialog.open();
    }

    public void openDirNoPermissionError()
    {
        MessageDialog errorDialog = new MessageDialog(Display.getDefault().getActiveShell(), //
                Errors.err_saveLocationDialogErr_Header,
                MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
                Errors.err_dirNoPermission, //
                MessageDialog.ERROR, new String[] { Messages.button_OK }, 0);
        errorDialog.open();
    }

    public String getNewRecLocation()
    {
        // Returns the empty string if createCustomArea never ran.
        return recLocation;
    }

}
