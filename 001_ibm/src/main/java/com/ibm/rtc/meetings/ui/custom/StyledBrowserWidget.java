package com.ibm.rtc.meetings.ui.custom;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

/**
 * A transcript shown as HTML in an SWT Browser: style sheet and script in the head, the body
 * layout, then the transcript text. redraw() renders the whole page again.
 */
public class StyledBrowserWidget {

	/**
	 * The SWT browser, with the page's DOM where the engine gives one to Java (none here: the
	 * page is then changed through scripts).
	 */
	public static class TranscriptBrowser extends Browser {

		public TranscriptBrowser(Composite parent, int style) {
			super(parent, style);
		}

		/**
		 * SWT refuses subclasses of its widgets unless this check is overridden.
		 */
		protected void checkSubclass() {
		}

		public org.w3c.dom.Document getDocument() {
			return null;
		}
	}

	private TranscriptBrowser browser;
	private final StringBuffer transcript = new StringBuffer();
	private String css = "";
	private String javaScript = "";
	private String htmlBodyLayout = "<body>";

	private static final String DEFAULT_SCRIPT = "function resize() {}\n"
			+ "function gotoEnd() { window.scrollTo(0, document.body.scrollHeight); }\n";

	public StyledBrowserWidget() {
	}

	public void createControl(Composite parent, String cssText, String script, int style) {
		this.css = cssText == null ? "" : cssText;
		this.javaScript = script == null ? "" : script;
		browser = new TranscriptBrowser(parent, style);
		redraw();
	}

	public TranscriptBrowser getBrowser() {
		return browser;
	}

	/**
	 * This is the live buffer: change it under its own lock, as resetTranscript and getHtml do,
	 * then call redraw.
	 */
	public StringBuffer getTranscript() {
		return transcript;
	}

	public void resetTranscript() {
		synchronized (transcript) {
			transcript.setLength(0);
		}
		redraw();
	}

	public void setHtmlBodyLayout(String layout) {
		this.htmlBodyLayout = layout;
		redraw();
	}

	public void setJavaScript(String script) {
		// Takes effect only at the next redraw.
		this.javaScript = script == null ? "" : script;
	}

	/** More style rules, added after the style sheet given to createControl. */
	protected String getCssContents() {
		return "";
	}

	/**
	 * Text made safe for a single-quoted JavaScript string.
	 */
	public String escape(String text) {
		// text must not be null. For example, it's becomes it\'s, and '<' becomes \x3c so a
		// "</script>" in the text cannot end the page's script block.
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getHtml() {
		StringBuffer html = new StringBuffer();
		// Rules from getCssContents come after the given sheet, so they win over equal rules in
		// it.
		html.append("<html><head><meta charset=\"UTF-8\"><style>").append(css).append(getCssContents()).append("</style>");
		// The given script comes after the defaults, so it can redefine resize and gotoEnd.
		html.append("<script>").append(DEFAULT_SCRIPT).append(javaScript).append("</script></head>");
		html.append(htmlBodyLayout);
		synchronized (transcript) {
			html.append(transcript);
		}
		html.append("</div></body></html>");
		return html.toString();
	}

	public void redraw() {
		// Does nothing before createControl or after the browser is disposed.
		if (browser != null && !browser.isDisposed()) {
			browser.setText(getHtml());
		}
	}
}
