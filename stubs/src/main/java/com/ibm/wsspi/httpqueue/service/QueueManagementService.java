/*
 * Stand-in for the application server's HTTP queue, which parks responses until their session changes. A container
 * without it has no reference (getReference returns null); it is reached only when naming binds the channel framework.
 */
package com.ibm.wsspi.httpqueue.service;

import javax.servlet.http.HttpServletResponse;

public abstract class QueueManagementService {

	public static QueueManagementService getReference() {
		return null;
	}

	public abstract void addTargetResource(String uri);

	public abstract void setSessionCookieName(String name);

	public abstract void queueResponse(HttpServletResponse response, String sessionIds, String format, int maxWaitMs);

	public abstract boolean flushEntries(String sessionId, String format, int status, byte[] body, String appContext);

	public abstract void abort(String sessionId, String format);
}
