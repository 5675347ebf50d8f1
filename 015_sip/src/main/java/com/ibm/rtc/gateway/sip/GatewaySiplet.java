/*
 * Dispatches SIP traffic and application-session events to the SIP connectors. Each request is
 * routed by ConnectorDetector and then by its method. A response or session event is routed by the
 * community name stored in its application session. init() must run first, since it gives the
 * connectors manager the container's SipFactory.
 */
package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.websphere.sip.SipApplicationSessionStateListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * The SIP servlet of the gateway (sip.xml): hands the container's SipFactory to the SIP
 * connectors, gives each request to the connector that ConnectorDetector finds for it and each
 * response to the connector of its application session's community. As the application's
 * session listener it routes session events the same way.
 */
public class GatewaySiplet extends SipServlet implements SipApplicationSessionListener,
		SipApplicationSessionStateListener {

	private static final long serialVersionUID = 1L;
	private static final String s_className = GatewaySiplet.class.getName();
	/**
	 * The logger uses the resource bundle of this class, so message keys such as the no-connector
	 * warning can be localized.
	 */
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(GatewaySiplet.class));

	@Override
	public void init() throws ServletException {
		// The SipFactory comes from the servlet context attribute that the container sets, and it
		// is handed over before any request arrives.
		SipConnectorsMgr.getInstance().setSipFactory((SipFactory) getServletContext().getAttribute(SIP_FACTORY));
	}

	@Override
	protected void doRequest(SipServletRequest req) throws ServletException, IOException {
		String method = req.getMethod();
		BaseSipConnector connector = ConnectorDetector.getInstance().getConnector(req);
		if (connector == null) {
			s_logger.logp(Level.WARNING, s_className, "doRequest", "No connector for {0} from {1}", new Object[] {method, req.getFrom()});
			// ACK and CANCEL get no 404, as neither may be answered with a final response of its
			// own; every other method without a connector gets 404.
			if (!"ACK".equals(method) && !"CANCEL".equals(method)) {
				req.createResponse(SipServletResponse.SC_NOT_FOUND).send();
			}
			return;
		}
		// Each known method goes to its handler on the connector; CANCEL goes to the IM service
		// instead, through SipletSessionInterface.
		if ("SUBSCRIBE".equals(method)) {
			connector.doSubscribe(req);
		} else if ("NOTIFY".equals(method)) {
			connector.doNotify(req);
		} else if ("INVITE".equals(method)) {
			connector.doInvite(req);
		} else if ("ACK".equals(method)) {
			connector.doAck(req);
		} else if ("BYE".equals(method)) {
			connector.doBye(req);
		} else if ("MESSAGE".equals(method)) {
			connector.doMessage(req);
		} else if ("INFO".equals(method)) {
			connector.doInfo(req);
		} else if ("CANCEL".equals(method)) {
			((SipletSessionInterface) connector.getService(ServiceType.IM)).doCancel(req);
		} else {
			// Any method not listed, for example PUBLISH or OPTIONS, is answered with 501.
			req.createResponse(SipServletResponse.SC_NOT_IMPLEMENTED).send();
		}
	}

	@Override
	protected void doResponse(SipServletResponse resp) throws ServletException, IOException {
		// Responses skip ConnectorDetector and are matched through their application session, so a
		// response whose session has no community, or an invalid session, is dropped without a log
		// line.
		BaseSipConnector connector = connectorOf(resp.getApplicationSession());
		if (connector != null) {
			connector.doResponse(resp);
		}
	}

	private static BaseSipConnector connectorOf(SipApplicationSession appSession) {
		// Under the SIP Servlet API an invalidated application session's attributes must not be
		// read, so an invalid session yields null here.
		String communityName = appSession.isValid() ? SIPCommonUtils.getCommunityNameFromSession(appSession) : null;
		return communityName == null ? null : SipConnectorsMgr.getInstance().getConnectorByCommunityName(communityName);
	}

	/**
	 * This method and the session listener callbacks that follow route events the same way as
	 * responses do; each event whose session has no connector is ignored.
	 */
	public void sessionCreated(SipApplicationSessionEvent ev) {
		BaseSipConnector connector = connectorOf(ev.getApplicationSession());
		if (connector != null) {
			connector.sessionCreated(ev);
		}
	}

	public void sessionDestroyed(SipApplicationSessionEvent ev) {
		BaseSipConnector connector = connectorOf(ev.getApplicationSession());
		if (connector != null) {
			connector.sessionDestroyed(ev);
		}
	}

	public void sessionExpired(SipApplicationSessionEvent ev) {
		BaseSipConnector connector = connectorOf(ev.getApplicationSession());
		if (connector != null) {
			connector.sessionExpired(ev);
		}
	}

	/**
	 * Does nothing for any session.
	 */
	public void sessionReadyToInvalidate(SipApplicationSessionEvent ev) {
	}

	public void sessionWillPassivate(SipApplicationSessionEvent ev) {
		BaseSipConnector connector = connectorOf(ev.getApplicationSession());
		if (connector != null) {
			connector.sessionWillPassivate(ev);
		}
	}

	public void sessionDidActivate(SipApplicationSessionEvent ev) {
		BaseSipConnector connector = connectorOf(ev.getApplicationSession());
		if (connector != null) {
			connector.sessionDidActivate(ev);
		}
	}
}
