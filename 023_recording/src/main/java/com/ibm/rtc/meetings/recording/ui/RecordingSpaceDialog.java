package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.FormNavigator;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileSystemUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Title: RecordingSpaceDialog.java
 * </p><p>
 * Description: Recording space dialog
 * </p>
 * 
 */

public class RecordingSpaceDialog extends MessageDialog {

    private static final Logger logger = Logger.getLogger(RecordingSpaceDialog.class.getName());

    /**
     * 
     * Summary: Constructor for RecordingSpaceDialog
     * 
     * Description: MessageDialog-type dialog. Returns 0 (Yes), 1 (No)
     */
    public RecordingSpaceDialog(Shell parentShell)
    {
        // The free-space figure is read once, when the dialog is built, from the stored recording
        // location. It becomes the message argument, and 0 means the space could not be read.
        super(Display.getDefault().getActiveShell(), Messages.recordingSpaceDialog_Header, //
            /* No title image */ null,
            NLS.bind(Messages.recordingSpaceDialog_Label,
                Integer.valueOf(getAvaliableMbFreeSpace(RecordingPreferenceUtil.getRecLocalFileLocation()))), //
            MessageDialog.WARNING, //
            new String[] { Messages.button_Yes, Messages.button_No }, //
            0);

    }

    @Override
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setImage(MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"));
    }

    /**
     * Returns the free space in MB at the given path, or 0 if it cannot be determined.
     */
    public static int getAvaliableMbFreeSpace(String filePath)
    {
        int mbFree_Avail = 0;

        try
        {
            try
            {
                // freeSpaceKb reports kilobytes; integer division gives whole MB, for example
                // 2,097,151 KB becomes 2047 MB.
                mbFree_Avail = (int)(FileSystemUtils.freeSpaceKb(filePath) / 1024L);
            } catch (IOException eIO)
            {
                // The message is assumed to be non-null. If it is null, the resulting exception is
                // swallowed by the outer catch and 0 is returned.
                if (eIO.getMessage().contains("Command line returned OS error code '1' for command"))
                    logger.log(Level.SEVERE, RecordingSpaceDialog.class.getName()
                            + "> OS error '1': " + eIO.getMessage());
                else
                    logger.log(Level.SEVERE, RecordingSpaceDialog.class.getName()
                            + "> Other error: " + eIO.getMessage());
            }
        } catch (Throwable e)
        {

        }

        return mbFree_Avail;
    }

    /**
     * Creates the custom area of the dialog.
     * 
     * @param parent The parent that the dialog area will be contained in. Must not be
     *        <code>null</code>.
     * @return The wrapping composite for the dialog area.
     */
    public Control createCustomArea(Composite parent)
    {
        // Build the area within its own composite since this dialog is not a wizard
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

        return messageComposite;
    }

    protected FormNavigator getFormNavigator()
    {
        return null;
    }

}
