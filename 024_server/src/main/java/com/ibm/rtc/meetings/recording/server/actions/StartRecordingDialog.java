/*
 * Modal dialog that asks for a recording name and format before a server recording starts.
 * createDialogArea pre-fills a localized default name built from the current date and time, then
 * stacks a label, the text field, a label and a read-only combo in a FormLayout. A verify listener
 * refuses input containing forbidden characters and shows an error tooltip. okPressed maps the
 * combo index to a type code and keeps the dialog open, showing the same tooltip, while the name
 * is empty. The getters therefore return the user's choices only after OK has closed the dialog;
 * otherwise they return the defaults.
 */
package com.ibm.rtc.meetings.recording.server.actions;

import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

public class StartRecordingDialog extends Dialog {
	/**
	 * Defaults returned by the getters if OK is never accepted; okPressed overwrites both.
	 */
	private String recordingType = "mov";
	private String recordingName = "name";
	/**
	 * Widgets built in createDialogArea; they are null until the dialog is opened.
	 */
	private Text recordingNameText = null;
	private Combo recordingTypeCombo = null;
	/**
	 * Created lazily on the first error and reused afterwards.
	 */
	private ToolTip textVerificationTooltip = null;

	protected StartRecordingDialog(Shell parentShell) {
		super(parentShell);
		// Adds resizing and primary-modal style to the base style, so input to the parent shell is
		// blocked while the dialog is open.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.PRIMARY_MODAL);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.startRecordDialogTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		Composite formComposite = new Composite(composite, SWT.NONE);
		formComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		FormLayout formLayout = new FormLayout();
		formComposite.setLayout(formLayout);

		Label nameLabel = new Label(formComposite, SWT.LEFT);
		nameLabel.setText(Messages.startRecordDialogNameLabel);

		recordingNameText = new Text(formComposite, SWT.BORDER | SWT.LEFT);

		// The time part contains colons that the verify listener would reject, hence the
		// replacement below; for example, 4:07 becomes 4.07.
		String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
		// ':' is not allowed in a recording name
		dateString = dateString.replaceAll(":", ".");

		// Caps the name at 252 characters.
		recordingNameText.setTextLimit(252);
		// The listener is added before setText, so the default name is also checked by
		// handleVerifyNewText.
		recordingNameText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {

				handleVerifyNewText(e);
			}
		});

		final String defaultName = NLS.bind(Messages.startRecordingDialog_defaultName, dateString);
		recordingNameText.setText(defaultName);
		// Selecting all lets the user overwrite the default name by simply typing.
		recordingNameText.selectAll();

		Label formatLabel = new Label(formComposite, SWT.LEFT);
		formatLabel.setText(Messages.startRecordDialogFormatLabel);

		// Read-only, so only the two listed entries can be chosen. The first is preselected, and
		// okPressed relies on this order.
		recordingTypeCombo = new Combo(formComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		recordingTypeCombo.add(Messages.startRecordingDialog_format_WindowsMediaWmv);
		recordingTypeCombo.add(Messages.startRecordingDialog_format_QuickTime);
		recordingTypeCombo.select(0);

		FormData labelLayoutData = new FormData();
		// Each control is attached 4 pixels below the previous one and stretched from the left
		// edge to the right edge.
		labelLayoutData.top = new FormAttachment(0, 0);
		labelLayoutData.left = new FormAttachment(0, 0);
		labelLayoutData.right = new FormAttachment(100, 0);
		nameLabel.setLayoutData(labelLayoutData);

		FormData fieldLayoutData = new FormData();
		fieldLayoutData.top = new FormAttachment(nameLabel, 4);
		fieldLayoutData.left = new FormAttachment(0, 0);
		fieldLayoutData.right = new FormAttachment(100, 0);
		recordingNameText.setLayoutData(fieldLayoutData);

		FormData noticeLayoutData = new FormData();
		noticeLayoutData.top = new FormAttachment(recordingNameText, 4);
		noticeLayoutData.left = new FormAttachment(0, 0);
		noticeLayoutData.right = new FormAttachment(100, 0);
		formatLabel.setLayoutData(noticeLayoutData);

		FormData recordingFormatData = new FormData();
		recordingFormatData.top = new FormAttachment(formatLabel, 4);
		recordingFormatData.left = new FormAttachment(0, 0);
		recordingFormatData.right = new FormAttachment(100, 0);
		recordingTypeCombo.setLayoutData(recordingFormatData);


		return composite;
	}

	// this method will create the buttons for the dialog
	// in this case we only have 2 buttons (ok and cancel)
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		// Replaces the labels of the standard OK and Cancel buttons and keeps OK as the default
		// button. Any other id is created unchanged.
		String usedLabel = null;
		Button button = null;
		if (id == IDialogConstants.OK_ID) {
			usedLabel = Messages.startRecordDialogOKButton;
			button = super.createButton(parent, id, usedLabel, true);
		} else if (id == IDialogConstants.CANCEL_ID) {
			usedLabel = MeetingMessageDialog.CANCEL;
			button = super.createButton(parent, id, usedLabel, false);
		} else {
			button = super.createButton(parent, id, label, defaultButton);
		}
		return button;
	}

	@Override
	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		// Enforces a minimum of 400 by 220 pixels and keeps larger computed sizes; for example,
		// 350 by 300 becomes 400 by 300.
		if (size.x < 400) {
			size.x = 400;
		}
		if (size.y < 220) {
			size.y = 220;
		}
		return size;
	}

	@Override
	protected void okPressed() {
		// Index 0 maps to wmv and index 1 to mov. Any other index leaves recordingType at its
		// previous value.
		if (recordingTypeCombo.getSelectionIndex() == 0) {
			recordingType = "wmv";
		} else if (recordingTypeCombo.getSelectionIndex() == 1) {
			recordingType = "mov";
		}

		String textFieldVal = recordingNameText.getText();
		// An empty field falls back to the text's hint message. No hint is set here, so an empty
		// name keeps the dialog open with the error tooltip instead of reaching super.okPressed.
		if ((textFieldVal == null) || textFieldVal.equals("")) {
			textFieldVal = recordingNameText.getMessage();
		}
		if ((textFieldVal == null) || textFieldVal.equals("")) {
			openTextTooltip();
		} else {
			recordingName = textFieldVal;
			super.okPressed();
		}

	}

	public String getRecordingType() {
		return recordingType;
	}

	public String getRecordingName() {
		return recordingName;
	}

	private void openTextTooltip() {
		if (textVerificationTooltip == null) {
			textVerificationTooltip = new ToolTip(getShell(), SWT.ICON_ERROR);
			textVerificationTooltip.setText(Messages.startRecordingDialog_nameError);
		}
		// Places the tooltip at the field's bounds mapped through toDisplay, shifted down by the
		// field's height.
		Rectangle bounds = recordingNameText.getBounds();
		Point location = recordingNameText.toDisplay(bounds.x, bounds.y);
		location.y += bounds.height;
		textVerificationTooltip.setLocation(location.x, location.y);
		// Auto-hide lets the tooltip close on its own, and handleVerifyNewText also hides it once
		// acceptable text arrives.
		textVerificationTooltip.setAutoHide(true);
		textVerificationTooltip.setVisible(true);
	}

	// text cannot contain the chars as: \ / : * ? " < > |
	private void handleVerifyNewText(VerifyEvent event) {
		// event.text holds only the inserted fragment, not the whole field. A fragment with any
		// listed character is refused entirely, so pasting a/b inserts nothing. Deletions carry
		// empty text and always pass.
		if (event.text.matches("^.*[\\:\\\\/\\*\\?\\\"<>|]+.*$")) {
			event.doit = false;
			openTextTooltip();
		} else if (textVerificationTooltip != null) {
			textVerificationTooltip.setVisible(false);
		}
	}
}
