/*
 * Shows a warning built from the recording error texts, with a single OK button and the meetings
 * icon on its window.
 */
package com.ibm.rtc.meetings.recording.ui;

import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RecordingErrorDialog extends MessageDialog{
	public RecordingErrorDialog(Shell parent){
		// Parented to the default display's active shell at construction time; OK is button 0 and
		// also the default button.
		super( 
		Display.getDefault().getActiveShell(),
			Messages.recordingErrorDialog_Header, 
                        (Image)null,
			Messages.recordingErrorDialog_Label, 
	       		MessageDialog.WARNING, 
	       		new String[] {Messages.button_OK}, 0);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// The title image given to the constructor is null, so the window icon is set here, after
		// the default configuration.
		shell.setImage(MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16")); //$NON-NLS-1$
	}
	
	/**
	 * Adds an empty one-column composite with a 40 pixel left margin that fills the custom area
	 * and takes any spare space.
	 */
	public Control createCustomArea(Composite parent) {
		Composite myArea = new Composite(parent, SWT.NULL);
		
		GridLayout names_layout = new GridLayout();
		names_layout.numColumns = 1;
		names_layout.marginLeft = 40;
		names_layout.horizontalSpacing = 10;
		names_layout.verticalSpacing = 10;
		
		myArea.setLayout(names_layout);
		GridData names_gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		names_gd.horizontalAlignment = GridData.FILL;
		names_gd.verticalAlignment = GridData.FILL;
		names_gd.grabExcessVerticalSpace = true;
		names_gd.grabExcessHorizontalSpace = true;
		myArea.setLayoutData(names_gd);

		return myArea;
	
	}
}
