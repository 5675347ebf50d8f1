/*
 * Describes one page of the add-content dialog. The dialog creates the view inside a parent
 * composite for a session, reads its text, images, control and drop support, and then calls
 * handleOkPressed or resetView.
 */
package com.ibm.rtc.meetings.core.content;

import com.ibm.rtc.meetings.core.Session;

import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A page of the "add content" dialog for one type of content.
 */
public interface IContentCreatorView {

	void addListener(IContentCreatorViewListener listener);

	void createView(Composite parent, Session session, boolean shareImmediately);

	void dispose();

	Image getChangedImage();

	Control getControl();

	Image getDefaultImage();

	DropTargetListener getDropTargetListener();

	Image getErrorImage();

	String getText();

	Transfer[] getTransferTypes();

	void handleOkPressed();

	void resetView();
}
