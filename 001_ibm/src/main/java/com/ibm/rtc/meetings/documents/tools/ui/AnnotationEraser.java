/*
 * Tracks which slides page is shown and, when the erase-annotations action fires, asks the user
 * whether to clear that page or the whole file. It learns the page from content notifications and
 * keeps an id prefix made of the content id, a dot, the page number and a dot. Erasing clears the
 * controller's annotations and removes the entries of the "meetings.map.tools" map whose keys
 * start with that prefix. init must run first, since it fetches the controller and registers the
 * listeners.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AnnotationEraser {

	private MeetingToolsController meetingToolsController = null;
	private String annotationIdPrefix = null;
	private boolean isPresenter = false;

	/**
	 * A separate ContentChangedHandler is registered for each of the three content notifications,
	 * and all of them route to processContentChanged.
	 */
	public void init(Session session, MeetingToolsCanvas annotationsCanvas) {
		meetingToolsController = (MeetingToolsController) session
				.getController("com.ibm.rtc.spaces.extensions.meetingtools");
		session.getNotificationCenter().addNotificationListener(
				"ActionFired", new ActionsHandler());
		session.getNotificationCenter().addNotificationListener(
				"ContentActive",
				new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener(
				"ContentUpdated",
				new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener(
				"NoContentPresented",
				new ContentChangedHandler());
	}

	class ContentChangedHandler extends NotificationAdapter {
		public void notification(Notification notice) {
			processContentChanged((Content) notice.getData());
		}
	}

	class ActionsHandler extends NotificationAdapter {
		public void notification(Notification notice) {
			handleActionFired(notice);
		}
	}

	/**
	 * Does nothing until a Slides content has set annotationIdPrefix. For the whole file, the
	 * prefix is cut after its first dot, so "doc.3." becomes "doc." and the entries for every page
	 * of that content match.
	 */
	protected void handleActionFired(Notification notice) {
		String actionId = (String) notice.getSender();
		if (actionId.equals("com.ibm.rtc.meetings.slides.actions.eraseAnnotations")) {
			if (annotationIdPrefix != null) {
				int choice = displayEraseAnnotationsPrompt();
				if (choice == 32) { // clear this page
					meetingToolsController.clearAnnotations();
					meetingToolsController.removeMapEntryByPrefix(
							"meetings.map.tools",
							annotationIdPrefix,
							meetingToolsController.getToolsRequestHandler());
				} else if (choice == 1) { //clear entire file
					meetingToolsController.clearAnnotations();
					meetingToolsController
							.removeMapEntryByPrefix(
									"meetings.map.tools",
									annotationIdPrefix.substring(0, annotationIdPrefix.indexOf(".") + 1),
									meetingToolsController.getToolsRequestHandler());
					meetingToolsController.removeMapEntryByPrefix(
							"meetings.map.tools",
							annotationIdPrefix,
							meetingToolsController.getToolsRequestHandler());
				}
			}
		}
	}

	/**
	 * Active Slides content sets the prefix; for example, id doc on page 3 gives "doc.3.". Null
	 * content or active content of another type resets it, while non-null content that is not
	 * active leaves the state untouched.
	 */
	private void processContentChanged(Content content) {
		if (content != null && content.isActive()
				&& "Slides".equals(content.getType())) {
			SlidesContent slidesContent = (SlidesContent) content;
			annotationIdPrefix = new StringBuilder()
					.append(content.getId()).append(".")
					.append(slidesContent.getActivePageNumber())
					.append(".").toString();
			// We need to determine if we are the active presenter
			if (content.isPresenter()) {
				isPresenter = true;
			} else {
				isPresenter = false;
			}
		} else if (content == null || (content.isActive() && !"Slides".equals(content.getType()))) {

			annotationIdPrefix = null;
			isPresenter = false;
		}
	}

	// We need to determine if we're going to clear the current page or all
	// slides
	private int displayEraseAnnotationsPrompt() {
		// Display.getCurrent returns null off the UI thread, so this method must run on that
		// thread.
		Shell activeShell = new Shell(Display.getCurrent().getActiveShell(),
				16384);

		MeetingMessageDialog messageDialog = new MeetingMessageDialog(activeShell,
				Messages.meeting_tools_erase_all_title,
				Messages.meeting_tools_erase_all_dlg_message,
				4, new String[] {
						Messages.meeting_tools_erase_all_dlg_clearpage_btn,
						Messages.meeting_tools_erase_all_dlg_clearEntireFile_btn,
						MeetingMessageDialog.CANCEL }, 0, 16384);

		int result = messageDialog.open();
		// Button indexes 0, 1 and 2 map to 32, 1 and 256. Any other result passes through
		// unchanged, and handleActionFired acts only on 32 and 1.
		int choice = result;
		if (result == 0) { // this page
			choice = 32;
		} else if (result == 1) { // entire file
			choice = 1;
		} else if (result == 2) { // cancel
			choice = 256;
		}
		return choice;
	}

}
