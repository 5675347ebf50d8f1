/*
 * Client for the summary service's REST endpoints. Each method builds a URL from the server
 * address of the shared ServiceBase and issues a GET through it. Any status other than 200 is
 * treated as failure by throwing SummaryException carrying the response. Usage and event lookups
 * parse the JSON body into UsageInfo and EventInfo lists, while the report call returns the raw
 * response.
 */
package com.ibm.rtc.client.meeting.summary;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.ServiceBase;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class SummaryService {
	private ServiceBase serviceBase = null;

	protected SummaryService(ServiceBase serviceBase) {
		super();
		this.serviceBase = serviceBase;
	}

	/**
	 * Only wraps the given ServiceBase; no request is made here.
	 */
	public static SummaryService createSummaryService(
			final ServiceBase serviceBase) throws IOException, SummaryException {
		SummaryService service = null;
		service = new SummaryService(serviceBase);
		return service;
	}


	public List<UsageInfo> getRoomUsage(String roomId) throws IOException,
			SummaryException {
		String usageUrl = null;
		HttpResponseWrapper response = null;
		usageUrl = this.serviceBase.getServer() + "/summary/usage/" + roomId;
		response = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET,
				usageUrl);
		if (response.getStatus() == 200) {
			return UsageInfo.processJson(response.getBodyAsJson());
		} else {
			throw new SummaryException(response);
		}
	}

	/**
	 * get room events for given date range.  The end date may be null.
	 * @param roomId
	 * @param startDate
	 * @param endDate
	 * @throws SummaryException 
	 * @throws IOException 
	 */
	public List<EventInfo> getRoomEvents(String roomId, Date startDate, Date endDate) throws IOException, SummaryException  {
		String roomEventsUrl = null;
		HttpResponseWrapper response = null;
		if (roomId == null) {
			throw new NullPointerException("invalid roomId");
		}
		if (startDate == null) {
			throw new NullPointerException("invalid start date");
		}
		// Dates are sent as epoch milliseconds. For roomId "r1", start 1000 and end 2000, the path
		// is /summary/events/r1?startDate=1000&endDate=2000; with no end date the endDate
		// parameter is left out.
		roomEventsUrl = this.serviceBase.getServer() + "/summary/events/"
				+ roomId + "?startDate=";
		roomEventsUrl += Long.toString(startDate.getTime());
		if ( endDate != null ) {
			roomEventsUrl += "&endDate=" + Long.toString(endDate.getTime());				
		}

		response = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET,
				roomEventsUrl);
		if (response.getStatus() == 200) {
			return EventInfo.processJson(response.getBodyAsJson());
		} else {
			throw new SummaryException(response);
		}
	}


	/**
	 * return a room summary report
	 */
	public HttpResponseWrapper getRoomReport(String roomId, Date startDate, Date endDate) throws IOException, SummaryException, NullPointerException {		

		HttpResponseWrapper response = null;
		String url = this.serviceBase.getServer() + "/summary/usage/"
				+ roomId;
		// The two arrays pair up by position. A null endDate sends the start time for both, so
		// start 1000 gives startDate=1000 and endDate=1000; a null startDate throws
		// NullPointerException at getTime.
		String[] params = { "startDate", "endDate" };
		String[] values = { Long.toString(startDate.getTime()),
				Long.toString(endDate != null ? endDate.getTime() : startDate.getTime()) };
		response = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET,
				url, params, values);
		if (response.getStatus() != 200) {
			throw new SummaryException(response);
		}
		return response;
	}

}
