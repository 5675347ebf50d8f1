/*
 * Binds the current HttpServletRequest to the calling thread, so code without the request in hand
 * can reach it. It also keeps per-request Action values in the request's "actionList" attribute.
 * set must come before the other calls, and remove clears the thread's value when the request is
 * done.
 */
package com.ibm.rtc.polled;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ThreadLocalRequest {

	public static enum Action {
		FORCE_DORMANT, SEND_REJOIN
	}

	private static final ThreadLocal<HttpServletRequest> tlRequest = new ThreadLocal<HttpServletRequest>();

	@SuppressWarnings("unchecked")
	public static void addAction(Action action) {
		HttpServletRequest request = tlRequest.get();
		if (request != null) {
			List<Action> actionList = (List<Action>) request
					.getAttribute("actionList");
			if (actionList == null) {
				actionList = new ArrayList<Action>(2);
				request.setAttribute("actionList", actionList);
			}
			actionList.add(action);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Action> getActions() {
		List<Action> actionList = null;
		HttpServletRequest request = tlRequest.get();
		if (request != null) {
			actionList = (List<Action>) request.getAttribute("actionList");
		}
		return actionList;
	}

	public static HttpServletRequest get() {
		return tlRequest.get();
	}

	public static void remove() {
		tlRequest.remove();
	}

	public static void set(HttpServletRequest request) {
		tlRequest.set(request);
	}

	/*
	 * General determination for checking whether this is a request from any
	 * client
	 */
	static public boolean isRemoteRequest() {
		// Needs a bound request, because get() returning null would throw NullPointerException
		// here. True only for a GET, matched ignoring case, whose URI contains "RTCServlet".
		boolean ret = false;

		if (get().getMethod().equalsIgnoreCase("get")
				&& get().getRequestURI().contains("RTCServlet"))
			ret = true;

		return ret;
	}
}
