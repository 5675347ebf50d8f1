/*
 * Fetches a content item's data over HTTP and writes it to a local file. export records the target
 * file, then hands a GET request and an inner DocumentDataResponse handler to the session's HTTP
 * client manager. The handler forwards the status code and method to processDownloadResponse,
 * which streams the body into saveFile through pipeStream. An exception, a non-200 status or a
 * missing Content-Length header each ends in openErrorDialog. saveFile is assigned before the
 * request is executed, so the response path can read it.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.AbstractContent;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class Download extends AbstractContent {

	private static  final Logger logger = Logger
			.getLogger(Download.class.getName());

	private Session session = null;
	private File saveFile = null;
	private AbstractContent content = null;

	/**
	 * Marks the wrapper hidden, local, not presentable, not ready and not exportable, and takes
	 * its display name from the wrapped content.
	 */
	public Download(String id, AbstractContent content,  Session session) {

		init(id, content.getName(), "Download");
		this.session = session;
		this.content = content;
		this.setHidden(true);
		this.setLocal(true);
		this.setPresentable(false);
		this.setReady(false);
		this.setExportable(false);
	}

	/**
	 * @param url
	 *            - url to use for downloading
	 */
	public void export(File saveFile, Object url) {
		try {
			this.saveFile = saveFile;
			// The url argument must be a String; any other type fails the cast and lands in the
			// catch, which shows the error dialog.
			GetMethod method = new GetMethod((String) url);
			DocumentDataResponse ddr = new DocumentDataResponse();
			session.getHttpClientManager().execMethod(method, ddr);
		} catch (Exception e) {
			openErrorDialog();
		}
	}
	
	private void openErrorDialog(){
		// asyncExec queues the dialog on the SWT UI thread, where widgets must be created, and
		// returns without waiting. The session context must be an IWorkbenchWindow for the cast to
		// succeed.
		Display.getDefault().asyncExec( new Runnable() {
			public void run() {	
				IWorkbenchWindow window = (IWorkbenchWindow)session.getContext(); 
				Shell sh = window.getShell();
				MeetingMessageDialog dialog = new MeetingMessageDialog(sh, Messages.download_failure_title, Messages.download_failure_message,
						1, 
						new String[] {Messages.download_failure_button}, 
						0,
						16384);
				dialog.open();
			}
		});
		
	}

	class DocumentDataResponse implements ResponseHandler {

		public void processResponse(int i, HttpMethod httpMethod) {
			processDownloadResponse(i, httpMethod);
		}

	}
	
	public Map getDetailsInformation() {
		return null;
	}

	public String getDetailsTitle() {
		return null;
	}

	private void processDownloadResponse(int i, HttpMethod httpMethod) {
		// Only status 200 counts as success, and the body is written only when a Content-Length
		// header is present, because its value is passed to pipeStream.
		if (i == 200) {
			try {
				Header contentLengthHeader = httpMethod
						.getResponseHeader("Content-Length");
				if (contentLengthHeader != null) {
					String contentLengthStr = contentLengthHeader.getValue();
					
					DataInputStream dis = new DataInputStream(httpMethod
							.getResponseBodyAsStream());
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(saveFile));
					// A Content-Length value that is not an integer makes parseInt throw, which
					// the catch below turns into the error dialog.
					pipeStream(dis, dos, Integer.parseInt(contentLengthStr));
					dos.close();
					dis.close();
				} else {
					logger.log(Level.SEVERE, "*No content length*");
					openErrorDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
				openErrorDialog();
			}
		} else {
			logger.log(Level.SEVERE, "Error code " + i + " fetching "
					+ httpMethod.getPath());
			openErrorDialog();
		}
	}

	protected void pipeStream(DataInputStream dis, DataOutputStream dos,
			int contentLength) throws IOException {
		if(logger.isLoggable(Level.FINE)){
			logger.fine("Saving "+saveFile.getAbsolutePath());
		}
		// Copies in chunks of up to 64000 bytes until read returns -1 at end of stream; the bytes
		// written come from the actual reads, not from contentLength.
		byte[] buffer = new byte[64000];
		int n = 0;
		int totalBytesRead = 0;
		double prevPct = 0;
		n = dis.read(buffer);
		while (n > -1) {
			totalBytesRead += n;
			dos.write(buffer, 0, n);
			n = dis.read(buffer);
			double percent = ((double) totalBytesRead / (double) contentLength);
			if (percent - prevPct > 0.1) {
				prevPct = percent;
			}
		}
	}
}
