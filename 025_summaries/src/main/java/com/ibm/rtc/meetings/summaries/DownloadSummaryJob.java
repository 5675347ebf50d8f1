/*
 * Runs as a background job that downloads a meeting report for the session's space. It builds the
 * report URL from the session's host URL and space id, sends an HTTP GET through the session's
 * client manager, and leaves the response to the handler given at construction. The GMT offset is
 * computed once in the constructor from the start time, so start must be a numeric millisecond
 * string. The date range is sent only when an end time other than "0" is given, while locale and
 * offset are always sent. run returns OK whatever the status code.
 */
package com.ibm.rtc.meetings.summaries;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DownloadSummaryJob extends Job {
	
	public final String MEETING_REPORTS_URL = "/summary/report/";
	public final String START_TIME_PARAM = "startDate";
	public final String END_TIME_PARAM = "endDate";
	public final String LOCALE = "locale";
	public final String TYPE_PDF = "pdf";
	public final String TYPE_RTF = "rtf";
	public final String GMT_OFFSET = "gmtOffset";
	
	protected Session session = null;
	protected ResponseHandler responseHandler = null;
	
	protected String startTime = null;
	protected String endTime = null;
	protected int gmtOffset = 0;
	
	private Logger logger = Logger.getLogger(DownloadSummaryJob.class.getName());
	
	public DownloadSummaryJob(String jobName, Session sess, ResponseHandler resHandler, String start,
								String end) {
		super(jobName);
		this.session = sess;
		this.responseHandler = resHandler;
		this.startTime = start;
		this.endTime = end;
		
		/* Calculate the GMT offset */
		TimeZone timeZone = TimeZone.getDefault();
		// getOffset gives the default zone's offset in milliseconds, including daylight saving, at
		// the start instant; Long.parseLong throws NumberFormatException for a null or non-numeric
		// start.
		this.gmtOffset = timeZone.getOffset(Long.parseLong(start));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String url = session.getHostURL() + MEETING_REPORTS_URL +
						session.getSpaceId() + "/" + TYPE_RTF;
		
		// A null or "0" end drops both dates, e.g. giving
		// ".../rtf?locale=en_US&gmtOffset=3600000".
		if (endTime != null && !endTime.equals("0")) {
			url += "?" + START_TIME_PARAM + "=" + this.startTime + "&" + END_TIME_PARAM +
						"=" + this.endTime + "&" + LOCALE + "=" + 
						Locale.getDefault() + "&" + GMT_OFFSET + "=" + this.gmtOffset;
			
		} else {
			url += "?" +  LOCALE + "=" + 
			Locale.getDefault() + "&" + GMT_OFFSET + "=" + this.gmtOffset;
		} 
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("URL to fetch reports constructed -- " + url);
		}
		
		GetMethod method = new GetMethod(url);
		int statusCode = session.getHttpClientManager().execMethod(method, responseHandler);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Report fetch status code -- " + statusCode);
			// The body is read only for FINER logging, and an IOException there is swallowed.
			try {
				logger.finer("Status message -- " + method.getResponseBodyAsString());
			} catch (IOException e) {
				// response body unavailable; nothing to log
			}
		}
		
		return Status.OK_STATUS;
	}

}
