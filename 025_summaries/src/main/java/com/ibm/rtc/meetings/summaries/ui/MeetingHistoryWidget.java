/*
 * Shows a meeting transcript in a styled browser control and grows it one fragment at a time. The
 * constructor creates the control and sets a body skeleton that holds a divTranscript container.
 * appendText adds each HTML fragment to the superclass transcript buffer and, when it can, inserts
 * it into the live page with JavaScript. It falls back to redraw when the container is missing or
 * the script fails. Fragments that contain an image also schedule a delayed UI job to resize the
 * page and scroll to the end.
 */
package com.ibm.rtc.meetings.summaries.ui;

import com.ibm.rtc.meetings.ui.custom.StyledBrowserWidget;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;

/**
 * 
 * Browser widget that displays the history transcript of a meeting
 *
 */
public class MeetingHistoryWidget extends StyledBrowserWidget {
    private static final String NEWLINE = "\r\n"; //$NON-NLS-1$ 
    private boolean isSetting = false;
    private String cssText = null;
    public static String meetingMessageStyle = ".meetingMessageStyle{color:#3c9fa8;vertical-align:top;font-style:normal;float:left}"; //$NON-NLS-1$;
    private String bodyStyle = "body { margin: 0 0 0 0; padding:0 0 0 0 }"; //$NON-NLS-1$;
    private Composite parent = null;
    private String javaScriptString = null; 
	public MeetingHistoryWidget(Composite parent, String cssContents, String javaScriptString) {
		this.parent = parent;
		this.cssText = cssContents + NEWLINE;
		this.javaScriptString = javaScriptString;
        createControl(this.parent, this.cssText, this.javaScriptString, SWT.BORDER);
        StringBuffer html = new StringBuffer();
        // resize is wrapped in try/catch so the page still loads if it fails. Under right-to-left
        // default orientation, the same onload attribute also sets document.dir to rtl.
        html.append("<body onload=\"try { resize(); } catch (e) {}");
        if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
        	html.append("document.dir='rtl';\">"); 
        } else {
        	html.append("\">"); 
        }
        html.append(NEWLINE);
        html.append("<div id=\"divBody\"></div>"); 
        // appendText looks this container up by id; if the loaded document lacks it, appendText
        // redraws instead of inserting.
        html.append("<div id=\"divTranscript\">");
		super.setHtmlBodyLayout(html.toString());
	}
	
	@Override
	protected String getCssContents() {
		// Returns an empty string, so this override adds no CSS beyond the cssContents given to
		// createControl.
		StringBuffer cssStr= new StringBuffer();
		return cssStr.toString();
	}
	
	/**
	 * Method to set the layout data for the browser widget
	 * @param gridData
	 */
	public void setLayoutData(GridData gridData) {
		getBrowser().setLayoutData(gridData);
	}
	

	
	/**
	 * Appends the text to the widget without forcing a refresh
	 */
	public void setText(String text) {
		// Appends rather than replaces, so two calls show both texts.
		appendText(text, false);
	}
	
	/**
	 * Set the JavaScript for the widget
	 */
	@Override
	public void setJavaScript(String script) {
		super.setJavaScript(script);
		// Keeps the stored script in step with the one passed to the superclass.
		this.javaScriptString = script;
	}

	/**
	 * Appends the input text to the existing content of the widget
	 *
	 * @param text the text to append
	 * @param force true to force a refresh the widget
	 */
	public void appendText(String text, boolean force) {
		// A disposed or missing browser makes the call a no-op, and so do null and empty text,
		// because added stays false.
		if (getBrowser() != null && !getBrowser().isDisposed()) {
			boolean added = false;
			if (text != null && text.length() > 0) {
				// Locks the transcript buffer so appends from threads holding the same lock don't
				// interleave.
				synchronized (getTranscript()) {
					getTranscript().append(text);
					added = true;
				}
			}
			if (added) {
				if (force) {
					// force skips the incremental script and redraws the page.
					redraw();
				} else {
					// Scrolling is queued only for fragments containing "<img ".
					boolean scroll = -1 < text.indexOf("<img ");
					boolean append = true;
					Document document = getBrowser().getDocument();
					// A null document leaves append true, so the script is still tried.
					if (document != null && document.getElementById("divTranscript") == null) {
						redraw();
						append = false;
					}

					if (append) {
						// 16384 is only the initial capacity of the builder.
						StringBuffer js = new StringBuffer(16384);
						js.append("var mydiv = document.getElementById('divTranscript');");
						js.append("var adiv = document.createElement('div');");
						// The fragment passes through escape because it is placed inside a
						// single-quoted JavaScript string literal.
						js.append("adiv.innerHTML = '").append(escape(text)).append("';");
						js.append("mydiv.appendChild(adiv); resize();");
						// execute returns false when the script fails. The fragment is already in
						// the transcript, so redraw still shows it.
						final boolean ret = getBrowser().execute(js.toString());
						if (!ret) {
							redraw();
						}
					}

					if (scroll) {
						UIJob uiJob = new UIJob("scrollJob") {

							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								// The widget may be disposed during the delay, so the check is
								// repeated here.
								if (getBrowser() != null && !getBrowser().isDisposed()) {
									getBrowser().execute("resize();");
									getBrowser().execute("gotoEnd();");
								}
								return Status.OK_STATUS;
							}
						};
						// As a system job it stays out of the progress UI; schedule(100) runs it
						// no sooner than 100 ms later.
						uiJob.setSystem(true);
						uiJob.schedule(100);
					}
				}
			}
		}
	}	
	
}
