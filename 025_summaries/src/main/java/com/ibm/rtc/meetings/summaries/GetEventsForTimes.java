/*
 * Runs as a background job that asks the server for the events of the session's space from a start
 * time onward. It builds a GET from the host URL, the space id and startDate, and passes the
 * response to the caller's handler. run returns OK whatever the request yields.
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
 * Class to fetch the events of this community/room within the given times
 *
 */
public class GetEventsForTimes extends Job {

public final String ROOM_EVENTS_URL = "/summary/events/";
	
	public final String START_TIME_PARAM = "startDate";
	public final String END_TIME_PARAM = "endDate";
	protected Session session = null;
	protected ResponseHandler responseHandler = null;
	protected String startTime = null;
	protected String endTime = null;
	public GetEventsForTimes (String jobName, Session sess, ResponseHandler resHandler, String start, String end) {
		super(jobName);
		this.session = sess;
		this.responseHandler = resHandler;
		this.startTime = start;
		this.endTime = end;
	}


	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String url = session.getHostURL() + ROOM_EVENTS_URL +
		session.getSpaceId() + "?" + START_TIME_PARAM + "=" + this.startTime;
		// "0" means no end bound, so endDate is left off; a null end time throws
		// NullPointerException at this call.
		if (!this.endTime.equals("0")) {
			url += "&" + END_TIME_PARAM + "=" + this.endTime;
		}
		GetMethod method = new GetMethod(url);
		session.getHttpClientManager().execMethod(method, responseHandler);
		return Status.OK_STATUS;
	}

}
