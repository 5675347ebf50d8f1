package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.content.IContentCreator;
import com.ibm.rtc.meetings.documents.AttachmentController;

import java.io.File;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The "Slides" content creator: uploads the files chosen on the "add document" page to the room
 * of the window the page is in, through the documents controller.
 */
public class SlidesContentCreator implements IContentCreator {

	public void createContent(File[] files, boolean share) {
		Session session = findSession();
		// Without a room window, or with no files, nothing is uploaded.
		if (session == null || files.length == 0) {
			return;
		}
		AttachmentController controller = (AttachmentController) session.getController(AttachmentController.CONTROLLER_ID);
		// With share, the first file is presented once uploaded; null means none is.
		controller.uploadDocuments(files, share ? files[0] : null);
	}

	/** The session of the active window or of a window it belongs to, else of any room window. */
	static Session findSession() {
		// getCurrent is null off the UI thread, so only the UI thread finds a session.
		Display display = Display.getCurrent();
		if (display == null) {
			return null;
		}
		// Walks from the active shell up through its parents, so a dialog opened over a room
		// window finds that room.
		for (Composite c = display.getActiveShell(); c != null; c = c.getParent()) {
			if (c instanceof Shell && SessionAdapter.getSession((Shell) c) != null) {
				return SessionAdapter.getSession((Shell) c);
			}
		}
		for (Shell shell : display.getShells()) {
			if (SessionAdapter.getSession(shell) != null) {
				return SessionAdapter.getSession(shell);
			}
		}
		return null;
	}
}
