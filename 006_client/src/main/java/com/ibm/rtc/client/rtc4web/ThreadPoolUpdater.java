/*
 * Polls the real-time servlet with asynchronous GETs sent through the session's HTTP service, with
 * this updater as the response handler. Each successful response is passed to the session and
 * triggers the next request, so polling runs as a chain until stopUpdates clears the continue
 * flag. A non-200 status or an IOException goes to the session's error handler and ends the chain,
 * because the next request is sent only after handling succeeds.
 */
package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.utils.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;

public class ThreadPoolUpdater extends AbstractAsyncUpdater {
	
	private RealTimeSession rtSession = null;
	private String rtcContextRoot = null;
	
	protected ThreadPoolUpdater(RealTimeSession rtSession, String rtcContextRoot) {
		this.rtSession = rtSession;
		this.rtcContextRoot = rtcContextRoot;
	}

	/**
	 * Builds the URL: for example root "/rtc", Individual mode, sid "abc" and timeout 30 give
	 * "/rtc/RTCServlet/abc?format=json&timeout=30", while a timeout of zero or less leaves the
	 * parameter out.
	 */
	private void getAsyncUpdate(int timeout) throws IOException {
		if(getContinueUpdates()) {
			StringBuffer buffer = new StringBuffer(rtcContextRoot);
			if(rtSession.getUpdateMode() == UpdateMode.Individual) {
				buffer.append("/RTCServlet/"+rtSession.getSid()+"?format=json");
			} else {
				buffer.append("/RTCServlet?format=json");
			}
			if(timeout > 0) {
				buffer.append("&timeout=");
				buffer.append(timeout);				
			}
			rtSession.getHttpService().execute(HttpServiceWrapper.Method.GET, buffer.toString(), null, null, null, this, rtSession.getCustomSessionHeaders());
		}
	}
	
	@Override
	public void startUpdates() throws IOException {	
		setContinueUpdates(true);
		getAsyncUpdate(-1);
	}

	@Override
	public void stopUpdates() {
		setContinueUpdates(false);
	}

	public void responseReceived(HttpResponseWrapper wrapper) {
		ArrayList<JSONObject> updates = EMPTY_UPDATE;
		try {
			if(wrapper.getStatus() != 200) {
				throw new RealTimeSessionException(wrapper);
			} 
			if(!wrapper.getBody().equals("")) {
				ArrayList<JSONObject> parsedUpdates = JsonUtils.parseJson(wrapper.getBody());
				rtSession.handleUpdate(parsedUpdates);
			}	
			getAsyncUpdate(-1);
		} catch (IOException e) {
			rtSession.handleError(null,e);
		} catch(RealTimeSessionException rtse) {			
			rtSession.handleError(rtse.getHttpResponse(), rtse.getException());
		} 
	}
	
}
