package com.ibm.rtc.meetings.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * The room's message dialog: a JFace MessageDialog whose extra style bits are added to the
 * shell's. open() returns the index of the button pressed.
 */
public class MeetingMessageDialog extends MessageDialog {

	/**
	 * Labels for the buttons array; the index open() returns tells which one was pressed.
	 */
	public static final String OK = IDialogConstants.OK_LABEL;
	public static final String CANCEL = IDialogConstants.CANCEL_LABEL;

	public MeetingMessageDialog(Shell parent, String title, String message, int type, String[] buttons,
			int defaultIndex, int style) {
		// No title image.
		this(parent, title, null, message, type, buttons, defaultIndex, style);
	}

	public MeetingMessageDialog(Shell parent, String title, Image image, String message, int type,
			String[] buttons, int defaultIndex, int style) {
		super(parent, title, image, message, type, buttons, defaultIndex);
		// The bits are added to the style JFace chose rather than replacing it; 0 leaves the style
		// unchanged.
		setShellStyle(getShellStyle() | style);
	}
}
