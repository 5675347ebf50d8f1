/*
 * Handles HTTP requests on lists, and list changes relayed from MessagingBridge, by applying both
 * to a RealTimeSession through doAddToList, doRemoveFromList and doDeleteList. service wraps the
 * request and keeps it in ThreadLocalRequest while it runs. It then checks authenticity and access
 * and maps PUT to adding, and DELETE to removing one item or, with no value parameter, the whole
 * list. init registers the servlet with MessagingBridge, so onRemoteChangeRequest turns "add",
 * "remove" and "removeContainer" changes of content type "list" into the same calls. Failures end
 * as error responses or log entries rather than exceptions to the caller.
 */
package com.ibm.rtc.servlet;

import com.ibm.rtc.accesscontrol.ApplicationAccessException;
import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.RemoteChangeRequestListener;
import com.ibm.rtc.polled.ThreadLocalRequest;
import com.ibm.rtc.polled.ext.ExtManager;
import com.ibm.rtc.servlet.ResponseFactory.Status;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PolledListServlet extends HttpServlet implements
        RemoteChangeRequestListener {
	private static final long serialVersionUID = 7364662668325127966L;
	private static Logger logger = Logger
	.getLogger(PolledListServlet.class.getName());

    public void init() throws ServletException {
    	super.init();

		// The return value is unused; the call is made for whatever getInstance does on first use,
		// before requests or remote changes arrive.
		ExtManager.getInstance();

		// From here, the bridge calls onRemoteChangeRequest, which keeps only "list" changes.
		MessagingBridge.getInstance().addRemoteChangeListener(PolledListServlet.this);
    }

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		RTCRequest request = new RTCRequest(req);
		RTCResponse response = new RTCResponse(resp);
		// Must precede the getParameter calls below, since the servlet API applies the encoding
		// only to parameters not yet read.
		request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		if (logger.isLoggable(Level.FINEST)) {
			request.dumpRequestDetails(Level.FINEST);
		}

		try {
			// Gives code called during this request access to the raw request; cleared in finally
			// so a reused thread starts clean.
			ThreadLocalRequest.set(req);

			// Authenticity is checked before access here; either failure skips the session and
			// lands in the ACCESS catch blocks.
			request.validateAuthenticity();
			request.getAccess();
			// The value from getPathPart(2) names the list for both the session lookup and the
			// operation.
			String listName = request.getPathPart(2);
			RealTimeSession session = request.getRealTimeSession(
					"list", listName); //$NON-NLS-1$

			if (request.getMethod().equalsIgnoreCase("PUT")
					|| request.isIndirectMethod("PUT")) {
				// A missing value reaches doAddToList as null, which creates the list instead of
				// adding an item.
				String value = request.getParameter("value"); //$NON-NLS-1$
				doAddToList(session, listName, value);
				response.sendOKResponse();
			} else if (request.getMethod().equalsIgnoreCase("DELETE")
					|| request.isIndirectMethod("DELETE")) {
				String value = request.getParameter("value"); //$NON-NLS-1$
				// The value parameter picks the operation: DELETE with value "x" removes item "x",
				// and DELETE without it removes the whole list.
				if (value != null) {
					doRemoveFromList(session, listName, value);
					response.sendOKResponse();
				} else {
					doDeleteList(session, listName);
					response.sendOKResponse();
				}
			} else {
				// Any other method gets 400 with LIST_UNKNOWN_REQUEST and the path info, and is
				// logged.
				response.sendErrorResponse(400,
						Status.LIST_UNKNOWN_REQUEST,
						request.getPathInfo());
				logger.warning("LIST01 unhandled request " //$NON-NLS-1$
						+ request.getPathInfo());
			}
		} catch (AuthTimeoutException e) {
			response.sendErrorResponse(400,
					Status.USER_NO_LONGER_AUTHENTIC,
					e.getMessage());
			logger.warning("ACCESS user[" + e.getUserName() + "] is no longer authentic"); //$NON-NLS-1$
		} catch (ApplicationAccessException e) {
			// The HTTP status is taken from the exception instead of the fixed 400 used elsewhere.
			response.sendErrorResponse(e.getStatusCode(),
					Status.USER_HAS_NO_ACCESS,
					request.getUser(),
					e.getMessage());
			logger.warning("ACCESS user[" + request.getUser() + "] does not have access: [" //$NON-NLS-1$
					+ e.getMessage() + "]"); //$NON-NLS-1$
		} catch (Exception e) {
			// Every other failure is answered with 400 and the exception message rather than
			// thrown to the container.
			response.sendErrorResponse(400,
					Status.LIST_ERROR_PROCESSING_REQUEST,
					e.getMessage());
			logger.warning("LIST02 unhandled request[" + request.getPathInfo() //$NON-NLS-1$
					+ "] error[" + e.getMessage() + "]"); //$NON-NLS-1$
		} finally {
			ThreadLocalRequest.remove();
			ThreadLocalRequest.set(null);
		}
	}

	@Override
	public void onRemoteChangeRequest(String sessionId, String contentType,
			String containerName, String operation, String key, String value) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "onRemoteChangeRequest()"); //$NON-NLS-1$
		}
		// Other content types, such as "channel", are left to their own listener.
		if (contentType.equals("list")) { //$NON-NLS-1$
			try {
				
				// With no HTTP request, the session is found by session id and list name through
				// the factory.
				RealTimeSession session = RealTimeSessionFactory.getInstanceWithList(sessionId,
						containerName);
				
				// Remote "add" goes through doAddToList, so a null value creates the list and a
				// non-null one adds that item; key is not used by any branch.
				if (operation.equals("add")) { //$NON-NLS-1$
					doAddToList(session, containerName, value);
				} else if (operation.equals("removeContainer")) { //$NON-NLS-1$
					doDeleteList(session, containerName);
				} else if (operation.equals("remove")) { //$NON-NLS-1$
					doRemoveFromList(session, containerName, value);
				} else {
					if (logger.isLoggable(Level.WARNING))
						logger.warning("remote change not handled sid[" + sessionId + "] ct["
								+ contentType + "] cn[" + containerName + "] op[" + operation
								+ "] k[" + key + "] v[" + value + "]");
				}
			} catch (Exception e) {
				// Printed and logged, never rethrown, so the bridge's call returns normally.
				e.printStackTrace();
				if (logger.isLoggable(Level.WARNING))
					logger.warning("exception[" + e.getMessage() + "] sid[" + sessionId + "] ct["
							+ contentType + "] cn[" + containerName + "] op[" + operation
							+ "] k[" + key + "] v[" + value + "]");
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(this.getClass().getName(), "onRemoteChangeRequest()"); //$NON-NLS-1$
			}
		}
	}


	/**
	 * Full update requests are accepted and ignored.
	 */
	@Override
	public void onFullUpdateRequest(String sessionId, String contentType,
			String containerName) {
	}
	
	/**
	 * Shared by HTTP DELETE without a value and remote "removeContainer".
	 */
	public void doDeleteList(RealTimeSession session, String name) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(PolledListServlet.class.getName(), "doDeleteList"); //$NON-NLS-1$
		}
		
		session.removeContainer(name);
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(PolledListServlet.class.getName(), "doDeleteList", name); //$NON-NLS-1$
		}
	}
	
	public void doAddToList(RealTimeSession session, String list, String item) throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(PolledListServlet.class.getName(), "doAddToList"); //$NON-NLS-1$
		}
		// A null item means create the list, e.g. PUT with no value calls addList(10, list);
		// otherwise the item is appended to the existing list.
		if (item == null)
			session.addList(10, list);
		else
			session.addListItem(list, item);

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("add LIST[" + list + "] VALUE[" + item + "]"); //$NON-NLS-1$
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(PolledListServlet.class.getName(), "doAddToList"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Shared by HTTP DELETE with a value and remote "remove"; the item is passed to the session
	 * unchanged.
	 */
	public void doRemoveFromList(RealTimeSession session, String list, String item) throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(PolledListServlet.class.getName(), "doRemoveFromList"); //$NON-NLS-1$
		}
		
		session.removeListItem(list, item);
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("remove LIST[" + list + "] VALUE[" + item + "]"); //$NON-NLS-1$
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(PolledListServlet.class.getName(), "doRemoveFromList"); //$NON-NLS-1$
		}
	}
}
