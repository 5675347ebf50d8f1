/*
 * A dialog page where the user picks one or more files to turn into slide content. createView
 * builds a scrolled column of AddFileWidget rows plus a link that appends further removable rows,
 * and visibleWidgets tracks the rows still on screen. handleOkPressed collects the file from every
 * row that reports FILE_AVAILABLE and passes them all to the content creator registered as
 * "Slides". The share flag is true if any collected row asks to share immediately. createView must
 * run before handleOkPressed or getContentCreator, since it sets the session and creates both
 * lists. Several interface methods return null or do nothing.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.IContentCreator;
import com.ibm.rtc.meetings.core.content.IContentCreatorView;
import com.ibm.rtc.meetings.core.content.IContentCreatorViewListener;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class DocumentCreatorView implements IContentCreatorView {

	private Session session = null;
	private ScrolledComposite scrolledComp = null;
	private Composite outerComposite = null;
	private Composite fileControls = null;
	private DropTargetHandler dropTargetHandler = null;

	/**
	 * Appended to by handleOkPressed and not cleared anywhere in this class.
	 */
	List<File> contentList = null;
	List<AddFileWidget> visibleWidgets = null;

	private Link addAnotherFile = null;

	@Override
	public void addListener(IContentCreatorViewListener listener) {
		// Not implemented
	}

	@Override
	public void createView(Composite parent, final Session session, boolean shareImmediately) {
		this.session = session;

		contentList = new ArrayList<File>();
		visibleWidgets = new ArrayList<AddFileWidget>();

		scrolledComp = new ScrolledComposite(parent, SWT.H_SCROLL
				| SWT.V_SCROLL);
		scrolledComp.setExpandHorizontal(true);
		scrolledComp.setExpandVertical(true);
		scrolledComp.setShowFocusedControl(true);

		outerComposite = new Composite(scrolledComp, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		outerComposite.setLayout(layout);

		scrolledComp.setContent(outerComposite);

		fileControls = new Composite(outerComposite, SWT.NONE);
		fileControls.setLayout(new GridLayout(1, false));
		// The first row has no starting text and no remove button. Only this row can show the
		// share-immediately check box, depending on the caller's flag.
		addBrowseFileControls(fileControls, null, shareImmediately, false);

		addAnotherFile = new Link(outerComposite, SWT.NONE);
		addAnotherFile.setText("<a>"+Messages.documentUploader_addAnotherFile+"</a>");
		addAnotherFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addAnotherFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rows added through the link never show the check box and can always be removed.
				addBrowseFileControls(fileControls, null, false, true);
			}
		});
	}

	@Override
	public void dispose() {
		// Not required
	}

	@Override
	public Image getChangedImage() {
		return null;
	}

	private IContentCreator getContentCreator() {
		return  session.getContentCreatorFactory().getContentCreator("Slides"); //$NON-NLS-1$
	}
	
	@Override
	public Control getControl() {
		return null;
	}

	@Override
	public Image getDefaultImage() {
		Image img = DocumentActivator.getDefault().getImage("ST9_dialog_document.png"); //$NON-NLS-1$
		return img;
	}

	/**
	 * Created on first request, and the same instance is returned afterwards. It adds nothing to
	 * DropTargetAdapter's behaviour.
	 */
	@Override
	public DropTargetListener getDropTargetListener() {
		if (dropTargetHandler == null) {
			dropTargetHandler = new DropTargetHandler();
		}
		return dropTargetHandler;
	}

	@Override
	public Image getErrorImage() {
		return null;
	}

	@Override
	public String getText() {
		return Messages.documentUploader_text;
	}

	@Override
	public Transfer[] getTransferTypes() {
		return new Transfer[] { FileTransfer.getInstance() };
	}

	@Override
	public void handleOkPressed() {
		boolean shouldShareImmediately = false;

		int widgetCount = visibleWidgets.size();
		for (int x = 0; x < widgetCount; x++) {
			AddFileWidget widget = visibleWidgets.get(x);
			// checkFileState may resolve a typed path at this point. Rows that are empty, name a
			// missing file, or name a file that is too large are skipped without notice.
			if (widget.checkFileState() == AddFileWidget.FILE_AVAILABLE) {
				File currentFile = widget.getSelectedFile();
				contentList.add(currentFile);

				if (widget.shouldShareImmediately()) {
					shouldShareImmediately = true;
				}
			}
		}

		File[] files = contentList.toArray(new File[0]);
		getContentCreator().createContent(files, shouldShareImmediately);
	}

	@Override
	public void resetView() {
		// Not required
	}

	private void addBrowseFileControls(Composite parent, String startingText,
			boolean showShareImmediately, boolean showRemoveButton) {

		AddFileWidget widget = new AddFileWidget(parent, SWT.NONE);
		widget.setSession(session);
		widget.setShareImmediatelyButtonVisible(showShareImmediately);
		if (showRemoveButton) {
			widget.setCanDispose(showRemoveButton,
					new AddFileWidget.WidgetRemovalListener() {

						@Override
						public void widgetRemoved(AddFileWidget widget) {
							// The row leaves visibleWidgets before it is disposed, so
							// handleOkPressed no longer sees it. The file-row column and the outer
							// composite are then laid out again, and the scroll minimum is
							// recomputed so the scrolled area shrinks.
							widget.setWidgetRemovalListener(null);
							visibleWidgets.remove(widget);

							// Store my parent so I can relayout properly
							// afterwards.
							Composite myParent = widget.getParent();
							widget.dispose();
							myParent.layout();
							myParent.getParent().layout();
							scrolledComp.setMinSize(outerComposite.computeSize(
									SWT.DEFAULT, SWT.DEFAULT));
						}
					});
		} else {
			// Passing false disables the remove button, so this row can never be removed.
			widget.setCanDispose(showRemoveButton, null);
		}

		if (startingText != null) {
			widget.setStartingText(startingText);
		}

		visibleWidgets.add(widget);

		// The minimum size is recomputed after every added row so scrollbars appear once the rows
		// outgrow the viewport.
		outerComposite.layout();
		scrolledComp.setMinSize(outerComposite.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));

		// During createView the link does not exist yet, so this is skipped for the first row. For
		// later rows, focusing the link and scrolling to it keeps the area just below the newest
		// row in view.
		if (addAnotherFile != null && !addAnotherFile.isDisposed()) {
			addAnotherFile.setFocus();
			scrolledComp.showControl(addAnotherFile);
		}
	}

	private class DropTargetHandler extends DropTargetAdapter {
	}
}
