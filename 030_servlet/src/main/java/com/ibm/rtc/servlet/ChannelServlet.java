/*
 * Handles HTTP requests on channels, and channel changes relayed from MessagingBridge, by applying
 * both to a RealTimeSession through the shared doAddChannel, doSendMessage and doDeleteChannel
 * helpers. service wraps the raw request and keeps it in ThreadLocalRequest while it runs. It then
 * runs the access and authenticity checks and maps PUT to sending a message and DELETE to removing
 * the channel. Each failure becomes an error response with a Status code. init registers this
 * servlet as a remote change listener, so onRemoteChangeRequest turns "add" and "removeContainer"
 * changes of content type "channel" into the same session calls.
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

public class ChannelServlet extends HttpServlet
		implements RemoteChangeRequestListener {
	private static final long serialVersionUID = 1752705035534134156L;
	private static Logger logger = Logger.getLogger(ChannelServlet.class.getName());

	@Override
	public void init() throws ServletException {
		super.init();
		if (logger.isLoggable(Level.FINER))
			logger.finer("ChannelServlet.init() ...");

		// The return value is unused; the call is made for whatever getInstance does on first use,
		// before any request or remote change is handled.
		ExtManager.getInstance();

		// After this, onRemoteChangeRequest receives changes from the bridge; it filters by
		// content type itself.
		MessagingBridge.getInstance().addRemoteChangeListener(ChannelServlet.this);
	}

	/**
	 * @see HttpServlet#service(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		RTCRequest request = new RTCRequest(req);
		RTCResponse response = new RTCResponse(resp);
		// Set before any getParameter call below, because in the servlet API the encoding only
		// applies if it is chosen before parameters are read.
		request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$

		if (logger.isLoggable(Level.FINEST)) {
			request.dumpRequestDetails(Level.FINEST);
		}

		try {
			// Stored so code called during this request can reach the raw request; the finally
			// block clears it so a reused container thread does not carry it into the next
			// request.
			ThreadLocalRequest.set(req);

			// Both checks run before the path is read, so a failing caller never reaches the
			// session; their exceptions map to the ACCESS catch blocks below.
			request.getAccess();
			request.validateAuthenticity();

			// The value from getPathPart(2) is the channel name, used both to look up the session
			// and as the target of the operation.
			String channelName = request.getPathPart(2);

			RealTimeSession session = request.getRealTimeSession("channel",
					channelName);
			// A real PUT and one reported by isIndirectMethod are treated alike; DELETE below
			// follows the same rule.
			if (request.getMethod().equalsIgnoreCase("PUT")
					|| request.isIndirectMethod("PUT")) {
				// "value" wins over "msg"; if both are missing, message stays null and is passed
				// to doSendMessage unchanged.
				String message = request.getParameter("value");  //$NON-NLS-1$
				if (message == null) {
					//try again with "msg" param, instead of "value"
					message = request.getParameter("msg"); //$NON-NLS-1$
				}

				doSendMessage(session, channelName, message);
				response.sendOKResponse();
			} else if (request.getMethod().equalsIgnoreCase("DELETE")
					|| request.isIndirectMethod("DELETE")) {
				doDeleteChannel(session, channelName);
				response.sendOKResponse();
			} else {
				// Any other method gets 400 with CHANNEL_UNKNOWN_REQUEST and the path info, and is
				// logged.
				response.sendErrorResponse(400,
						Status.CHANNEL_UNKNOWN_REQUEST,
						request.getPathInfo());
				logger.warning("CHAN01 unhandled request " //$NON-NLS-1$
						+ request.getPathInfo());
			}
		} catch (InvalidFormatException e) {
			// These specific catches must stay ahead of the final catch of Exception, or that
			// catch would take them and answer with the generic channel error.
			response.sendErrorResponse(400,
					Status.CHANNEL_INVALID_FORMAT_REQUEST,
					e.getMessage());
			logger.warning("CHAN03 Invalid Format processing request[" //$NON-NLS-1$
					+ request.getPathInfo() + "] error[" //$NON-NLS-1$
					+ e.getMessage() + "]"); //$NON-NLS-1$
		} catch (AuthTimeoutException e) {
			response.sendErrorResponse(400,
					Status.USER_NO_LONGER_AUTHENTIC,
					e.getMessage());
			logger.warning("ACCESS user[" + e.getUserName() + "] is no longer authentic"); //$NON-NLS-1$
		} catch (ApplicationAccessException e) {
			// Unlike the other branches, the HTTP status comes from the exception rather than a
			// fixed 400.
			response.sendErrorResponse(e.getStatusCode(),
					Status.USER_HAS_NO_ACCESS,
					request.getUser(),
					e.getMessage());
			logger.warning("ACCESS user[" + request.getUser() + "] does not have access: [" //$NON-NLS-1$
					+ e.getMessage() + "]"); //$NON-NLS-1$
		} catch (Exception e) {
			// Any remaining exception is turned into a 400 response here, so service reports the
			// failure to the client instead of throwing it to the container.
			response.sendErrorResponse(400,
					Status.CHANNEL_ERROR_PROCESSING_REQUEST,
					e.getMessage());
			logger.warning("CHAN02 unhandled request[" + request.getPathInfo() //$NON-NLS-1$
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
		// Changes of any other content type are ignored here; PolledListServlet, also registered
		// with the bridge, acts on "list".
		if (contentType.equals("channel")) { //$NON-NLS-1$
			try {
				// With no HTTP request, the session is found by session id and channel name
				// through the factory.
				RealTimeSession session = RealTimeSessionFactory
						.getInstanceWithChannel(sessionId,
								containerName);
				// "add" with both key and value null creates the channel; otherwise value is sent
				// as a message and key is not used, e.g. key null and value "hi" calls
				// doSendMessage(session, containerName, "hi").
				if (operation.equals("add")) { //$NON-NLS-1$
					if (key == null && value == null)
						doAddChannel(session, containerName);
					else
						doSendMessage(session, containerName, value);
				} else if (operation.equals("removeContainer")) { //$NON-NLS-1$
					doDeleteChannel(session, containerName);
				} else {
					if (logger.isLoggable(Level.WARNING))
						logger.warning("remote change not handled sid[" + sessionId + "] ct["
								+ contentType + "] cn[" + containerName + "] op[" + operation
								+ "] k[" + key + "] v[" + value + "]");
				}
			} catch (Exception e) {
				// Exceptions are printed and logged but never rethrown, so a failing change does
				// not propagate back into the bridge's call.
				e.printStackTrace();
				if (logger.isLoggable(Level.WARNING))
					logger.warning("exception[" + e.getMessage() + "] sid[" + sessionId + "] ct["
							+ contentType + "] cn[" + containerName + "] op[" + operation
							+ "] k[" + key + "] v[" + value + "]");
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "onRemoteChangeRequest()"); //$NON-NLS-1$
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
	 * Shared by HTTP DELETE and remote "removeContainer".
	 */
	public void doDeleteChannel(RealTimeSession session, String name)
			throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doDeleteChannel()"); //$NON-NLS-1$
		}

		session.removeContainer(name);

		if (logger.isLoggable(Level.FINE))
			logger.fine("doDeleteChannel(): CHANNEL[" + name + "]");  //$NON-NLS-1$//$NON-NLS-2$

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doDeleteChannel()"); //$NON-NLS-1$
		}
	}

	/**
	 * Reached only from a remote "add" with null key and value; service has no path that creates a
	 * channel.
	 */
	public void doAddChannel(RealTimeSession session, String name)
			throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doAddChannel()"); //$NON-NLS-1$
		}

		session.addChannel(10,
				name,
				30000);

		if (logger.isLoggable(Level.FINE))
			logger.fine("doAddChannel(): CHANNEL[" + name + "]");  //$NON-NLS-1$//$NON-NLS-2$

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doAddChannel()"); //$NON-NLS-1$
		}
	}

	/**
	 * msg may be null when service found neither parameter; it is handed to the session as is.
	 */
	public void doSendMessage(RealTimeSession session, String name, String msg)
			throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doSendMessage()"); //$NON-NLS-1$
		}

		session.sendMessage(name, msg);

		if (logger.isLoggable(Level.FINE))
			logger.fine("doSendMessage(): CHANNEL[" + name + "] MSG[" + msg + "]");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doSendMessage()"); //$NON-NLS-1$
		}
	}

}
