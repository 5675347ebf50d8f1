/*
 * run() builds a resizable dialog shell, fills it from the extension registry and opens it without
 * blocking, so run returns while the dialog is still showing. Each contributed view is created,
 * labelled, given its own page and then recorded. One listener, shared by both buttons, calls
 * handleOkPressed on every recorded view when OK is pressed, and disposes the shell in either
 * case.
 */
package com.ibm.rtc.meetings.ui.actions;

import com.ibm.rtc.meetings.core.content.IContentCreatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The room's "add content" dialog: one page per content creator view (extension point
 * com.ibm.rtc.meetings.ui.contentCreatorViews, element "view", attribute "class"); OK hands the
 * choices of every page on.
 */
public class AddContentAction extends AbstractMeetingAction {

	public static final String EXT_CONTENT_CREATOR_VIEWS = "com.ibm.rtc.meetings.ui.contentCreatorViews";

	private static final Logger logger = Logger.getLogger(AddContentAction.class.getName());

	public void run() {
		final Shell shell = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(getText() == null ? "Add Content" : getText());
		shell.setLayout(new GridLayout(1, false));
		final List<IContentCreatorView> views = new ArrayList<IContentCreatorView>();
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXT_CONTENT_CREATOR_VIEWS);
		// With no such extension point an empty array is used, so the dialog holds only the
		// buttons.
		for (IConfigurationElement element : point == null ? new IConfigurationElement[0] : point.getConfigurationElements()) {
			try {
				// A CoreException here is caught below and logged, so that view is skipped and the
				// rest still load.
				IContentCreatorView view = (IContentCreatorView) element.createExecutableExtension("class");
				new Label(shell, SWT.NONE).setText(view.getText());
				Composite page = new Composite(shell, SWT.NONE);
				page.setLayout(new GridLayout(1, false));
				page.setLayoutData(new GridData(GridData.FILL_BOTH));
				view.createView(page, getSession(), true);
				// The view is added only after createView returns, so views lists exactly the
				// pages that were built.
				views.add(view);
			} catch (CoreException e) {
				logger.log(Level.WARNING, "Content creator view not created", e);
			}
		}
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		final Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		SelectionAdapter close = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The source widget tells OK from Cancel; Cancel closes the dialog without calling
				// any view.
				if (e.widget == ok) {
					for (IContentCreatorView view : views) {
						view.handleOkPressed();
					}
				}
				shell.dispose();
			}
		};
		ok.addSelectionListener(close);
		cancel.addSelectionListener(close);
		shell.setSize(500, 300);
		shell.open();
	}

	/**
	 * Policies have no effect on this action.
	 */
	protected void handlePolicyAvailable(Map policies) {
	}
}
