/*
 * A single file-picker row for an upload dialog: a label, a path text box, a browse button, a
 * remove button and a share-immediately check box, placed by a FormLayout. A file becomes the
 * selection in one of two ways: the browse dialog sets it directly, or checkFileState later
 * resolves whatever text is in the box. Either way it is kept only if FileSizeVerifier permits its
 * size. setSession should be called before any check, because the stored session is passed to that
 * size check. Removal reaches the owner only through the listener given by setCanDispose or
 * setWidgetRemovalListener.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;

import java.io.File;

import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AddFileWidget extends Composite {

	/**
	 * Result codes of checkFileState. NO_FILE_AVAILABLE means no file has been chosen and the text
	 * box is empty.
	 */
	public static final int NO_FILE_AVAILABLE = 0;
	public static final int FILE_AVAILABLE = 1;
	public static final int FILE_TOO_LARGE = 2;
	public static final int FILE_NOT_FOUND = 3;

	public interface WidgetRemovalListener {
		public void widgetRemoved(AddFileWidget widget);
	}

	Label label = null;
	Text textBox = null;
	Button browseButton = null;
	Button removeButton = null;
	Button shareImmediatelyButton = null;
	/**
	 * Set by an accepted browse choice or by checkFileState. Nothing in this class clears it, so a
	 * later rejected choice leaves the earlier file in place.
	 */
	private File currentFile = null;
	private Session session = null;
	private boolean canDispose = false;
	private WidgetRemovalListener removalListener = null;

	public AddFileWidget(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createUI();
		layoutUI();
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * The text is passed through TextProcessor for display. It is then checked at once, and the
	 * box is emptied unless it names an existing file of permitted size.
	 */
	public void setStartingText(String text) {
		textBox.setText(TextProcessor.process(text));

		if (checkFileState() != FILE_AVAILABLE) {
			textBox.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * When shown, the check box sits 3 pixels below the text box, left-aligned with it. When
	 * hidden, its top and bottom are both attached to the text box, so it adds no height to the
	 * row.
	 */
	public void setShareImmediatelyButtonVisible(boolean visible) {
		if (visible) {
			FormData fd = new FormData();
			fd.top = new FormAttachment(textBox, 3);
			fd.left = new FormAttachment(textBox, 0, SWT.LEFT);
			shareImmediatelyButton.setLayoutData(fd);
			shareImmediatelyButton.setVisible(true);
		} else {
			FormData fd = new FormData();
			fd.top = new FormAttachment(textBox, 0);
			fd.bottom = new FormAttachment(textBox, 0);
			shareImmediatelyButton.setLayoutData(fd);
			shareImmediatelyButton.setVisible(false);
		}
	}

	/**
	 * The remove button is enabled only when canDispose is true. handleRemoveButtonPressed needs
	 * both the flag and a non-null listener.
	 */
	public void setCanDispose(boolean canDispose, WidgetRemovalListener listener) {
		this.canDispose = canDispose;
		removeButton.setEnabled(this.canDispose);
		removalListener = listener;
	}

	/**
	 * Allow for a listener to be set after creation time
	 * 
	 * @param listener
	 */
	public void setWidgetRemovalListener(WidgetRemovalListener listener) {
		removalListener = listener;
	}

	/**
	 * Once a file is held, this returns FILE_AVAILABLE without reading the box again. For example,
	 * typing a path to a file that exists but is rejected by FileSizeVerifier gives
	 * FILE_TOO_LARGE. A path that does not exist gives FILE_NOT_FOUND. Only a permitted file is
	 * stored, so later calls take the fast branch.
	 */
	public int checkFileState() {
		int state = NO_FILE_AVAILABLE;

		// Has a file already been found?
		if (currentFile != null) {
			state = FILE_AVAILABLE;
		}
		// Is there text in the text box?
		else {
			String currentText = textBox.getText();
			if (currentText != null && currentText.length() > 0) {
				File file = new File(currentText);
				// Is there actually a file with that name?
				if (file.exists()) {
					long size = file.length();
					// Is the file too large to upload?
					if (FileSizeVerifier
							.isPemitted(this, session, size, false)) {
						state = FILE_AVAILABLE;
						currentFile = file;
					} else {
						state = FILE_TOO_LARGE;
					}
				} else {
					state = FILE_NOT_FOUND;
				}
			}
		}

		return state;
	}

	public File getSelectedFile() {
		return currentFile;
	}

	/**
	 * If the check box is hidden, this is false even when the box is selected.
	 */
	public boolean shouldShareImmediately() {
		boolean result = false;

		if (shareImmediatelyButton.isVisible()) {
			if (shareImmediatelyButton.getSelection()) {
				result = true;
			}
		}

		return result;
	}

	private void createUI() {
		label = new Label(this, SWT.NONE);
		label.setText(Messages.documentUploader_browseFile_label);

		textBox = new Text(this, SWT.SINGLE | SWT.BORDER);

		browseButton = new Button(this, SWT.PUSH);
		browseButton.setText(Messages.documentUploader_browseFile_button);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleBrowseButtonPressed();
			}
		});

		removeButton = new Button(this, SWT.PUSH);
		removeButton.setImage(DocumentActivator.getDefault().getImage(
				"Delete_16x16.png")); //$NON-NLS-1$
		removeButton.setToolTipText(Messages.documentUploader_browseFile_remove_tooltip);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveButtonPressed();
			}
		});
		removeButton.getAccessible().addAccessibleListener(
				new AccessibleAdapter() {
					@Override
					public void getName(AccessibleEvent e) {
						e.result = Messages.documentUploader_browseFile_remove_tooltip;
					}
				});

		shareImmediatelyButton = new Button(this, SWT.CHECK);
		shareImmediatelyButton
				.setText(Messages.documentUploader_browseFile_shareImmediately);
		shareImmediatelyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleShareImmediatelyPressed();
			}
		});
	}

	/**
	 * The browse button is the anchor, 3 pixels below the top edge, and the label, text box and
	 * remove button are centred vertically on it. Horizontally the chain runs right to left:
	 * remove is 10 pixels from the right edge, browse 10 to its left, and the text box stretches
	 * from 10 after the label to 4 before browse, with a width hint of 300.
	 */
	private void layoutUI() {
		FormData fd = new FormData();
		fd.top = new FormAttachment(browseButton, 0, SWT.CENTER);
		fd.left = new FormAttachment(0, 0);
		label.setLayoutData(fd);

		fd = new FormData();
		fd.top = new FormAttachment(browseButton, 0, SWT.CENTER);
		fd.left = new FormAttachment(label, 10);
		fd.right = new FormAttachment(browseButton, -4);
		fd.width = 300;
		textBox.setLayoutData(fd);

		fd = new FormData();
		fd.top = new FormAttachment(browseButton, 0, SWT.CENTER);
		fd.right = new FormAttachment(100, -10);
		removeButton.setLayoutData(fd);

		fd = new FormData();
		fd.top = new FormAttachment(0, 3);
		fd.right = new FormAttachment(removeButton, -10);
		browseButton.setLayoutData(fd);
	}

	private void handleBrowseButtonPressed() {
		// The file name is empty or null when the dialog is cancelled. The full path is rebuilt
		// from the filter path plus the name. The box shows the TextProcessor form, while the File
		// uses the raw path.
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
		dialog.open();
		String fname = dialog.getFileName();
		String path = dialog.getFilterPath();
		if (fname != null && fname.length() > 0) {
			textBox.setText(TextProcessor.process(path + File.separator
					+ fname));
			File file = new File(path + File.separator + fname);

			long size = file.length();

			if (FileSizeVerifier.isPemitted(this, session, size, true)) {
				// Keep track of the selected file
				currentFile = file;
			} else {
				// Clear the selected file
				textBox.setText(""); //$NON-NLS-1$
			}
		}
	}

	private void handleShareImmediatelyPressed() {
		// Nothing to do; the selection is read in shouldShareImmediately()
	}

	/**
	 * Does nothing unless removal was enabled and a listener is set. The listener is responsible
	 * for disposing the row.
	 */
	private void handleRemoveButtonPressed() {
		if (canDispose && removalListener != null) {
			removalListener.widgetRemoved(this);
		}
	}
}
