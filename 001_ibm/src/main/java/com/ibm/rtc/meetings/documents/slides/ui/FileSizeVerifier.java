package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.slides.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;

/**
 * Whether a file may be added to the room library: it must not be empty, nor larger than the
 * room's upload limit (policy ms.7, in megabytes).
 */
public class FileSizeVerifier {

	public static final String MAX_UPLOAD_SIZE_POLICY = "ms.7";

	public static boolean isPemitted(Composite parent, Session session, long size, boolean showDialog) {
		String message = null;
		Policy policy = PolicyCache.getPolicyCache().getPolicyById(session.getHostURL(), session.getUserName(),
				MAX_UPLOAD_SIZE_POLICY);
		// A zero or negative size is refused before the limit is checked.
		if (size <= 0) {
			message = Messages.documentUploader_size_too_small_message;
		} else if (policy != null && policy.getValue() != null
				&& size > Long.parseLong(policy.getValue().trim()) * 1024 * 1024) {
			message = NLS.bind(Messages.documentUploader_size_too_large_message, policy.getValue());
		}
		if (message != null && showDialog) {
			MessageDialog.openError(parent.getShell(), Messages.documentUploader_size_error_title, message);
		}
		// The result is the same whether or not the dialog was shown.
		return message == null;
	}
}
