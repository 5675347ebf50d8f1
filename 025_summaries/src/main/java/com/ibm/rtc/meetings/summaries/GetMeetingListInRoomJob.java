/*
 * Runs as a background job that fetches the list of meetings held in the session's space. It sends
 * a GET through the session's HTTP client manager, and the handler given at construction processes
 * the reply; run returns OK regardless of outcome.
 */
package com.ibm.rtc.meetings.summaries;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.ResponseHandler;

import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * 
 * Class to fetch the list of meetings that happened in this community/room
 *
 */
public class GetMeetingListInRoomJob extends Job {

	public final String ROOM_USAGE_URL = "/summary/usage/";
	protected Session session = null;
	protected ResponseHandler responseHandler = null;
	
	
	public GetMeetingListInRoomJob (String jobName, Session sess, ResponseHandler resHandler) {
		super(jobName);
		this.session = sess;
		this.responseHandler = resHandler;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// No query string is added; e.g. host H and space id 42 give H/summary/usage/42.
		String url = session.getHostURL() + ROOM_USAGE_URL +
						session.getSpaceId();
		GetMethod method = new GetMethod(url);
		session.getHttpClientManager().execMethod(method, responseHandler);
		return Status.OK_STATUS;
	}
}
