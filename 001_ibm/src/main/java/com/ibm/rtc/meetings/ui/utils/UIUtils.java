package com.ibm.rtc.meetings.ui.utils;

import com.ibm.rtc.meetings.ui.strings.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class UIUtils {

	/**
	 * Asks whether to present in place of the presenter; SWT.OK when the user agrees, else
	 * SWT.CANCEL.
	 */
	public static int showShareConfirmDialog(Shell shell, String presenterName) {
		// Yes is button 0 and the default; presenterName fills {0} in the message.
		MessageDialog dialog = new MessageDialog(shell, Messages.share_confirm_title, null,
				NLS.bind(Messages.share_confirm_message, presenterName), MessageDialog.QUESTION,
				new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
		// Any result but Yes, including closing the window, counts as SWT.CANCEL.
		return dialog.open() == 0 ? SWT.OK : SWT.CANCEL;
	}

	private UIUtils() {
	}
}
