/*
 * Reads stanzas from one accepted incoming server connection on its own executor thread and routes
 * each one to a gateway handler. Messages go to the instant messager, presences go to the notifier
 * or subscriber by type, and dialback elements go to the dialback handler. Unrecognised elements
 * go to the shared GWTagHandler. Any exception ends the read loop, is reported to the optional
 * failure handler and answered with a stream error, and the connection is disconnected in every
 * case.
 */
package com.ibm.rtc.gateway.xmpp.conn;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.XMPPInstantMessager;
import com.ibm.rtc.gateway.xmpp.XMPPNotifier;
import com.ibm.rtc.gateway.xmpp.XMPPSubscriber;
import com.ibm.rtc.gateway.xmpp.auth.DialbackHandlerIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.Attribute;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public final class PacketListener implements Runnable {

	final ConnectionIn connIn;

	/**
	 * Set by setExecutor before the listener runs; the run loop checks isShutdown on it on every
	 * pass, and disconnect shuts it down.
	 */
	ExecutorService service;

	private static final String _className = PacketListener.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(PacketListener.class));
	// The from domains handled by this listener.
	private final Set<String> _authenticatedFromDomains = new HashSet<String>();
	// The recipient domains handled by this listener.
	private final Set<String> _authenticatedToDomains = new HashSet<String>();
	/**
	 * Community name written into messages and presences that arrive without one; it starts as the
	 * connection's from domain.
	 */
	private String _source;

	private XMPPSubscriber _subscriber;
	private XMPPNotifier _notifier;
	private XMPPInstantMessager _imer;

	private StreamFailureHandler _failureHandler;



	/**
	 * Seeds the authenticated domain sets from the connection; each dialback result element read
	 * later adds one more from domain.
	 */
	public PacketListener(ConnectionIn connIn) {
		this.connIn = connIn;
		this._source = connIn.getFromDomain(); // initial value, may be replaced via setSource
		_authenticatedFromDomains.add(connIn.getFromDomain());
		// The to-domain is the gateway.
		_authenticatedToDomains.add(connIn.getToDomain());
	}

	/**
	 * shutdownNow makes the run loop's isShutdown check fail, so reading stops before the
	 * connection is closed; service must already be set.
	 */
	public void disconnect() {
		service.shutdownNow();
		connIn.disconnect();

	}

	/**
	 * Set the Executor
	 * 
	 * @param executor
	 */
	public void setExecutor(ExecutorService executor) {
		service = executor;

	}

	private void presenceReceived(XMPPPresence p) {
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.entering(_className, "presenceReceived", p);
		}

		// Only fills in a missing community name; a name the presence already carries is kept.
		if (getSource() != null && p.getXmppCommunityName() == null) {
			p.setXmppCommunityName(getSource());
		}

		// Types are tested in this order and only the first match is dispatched; unsubscribed and
		// error presences are dropped.
		if (p.isTypeStatus()) {
			_notifier.notify(p);
		} else if (p.isTypeProbe()) {
			_subscriber.probe(p);
		} else if (p.isTypeSubscribe()) {
			_subscriber.subscribe(p);
		}
		else if (p.isTypeSubscribed()) {
			_notifier.subscribed(p);
		}
		// An unavailable presence goes to both the notifier and the subscriber.
		else if (p.isTypeUnavailable()) {
			_notifier.unavailable(p);
			_subscriber.unavailable(p);
		} else if (p.isTypeUnsubscribe()) {
			_subscriber.unsubscribe(p);
		} else if (p.isTypeUnsubscribed()) {
			// Ignored.
		}

		else if (p.isTypeError()) {
			// Ignored.
		}
	}

	public void run() {
		if (_logger.isLoggable(Level.FINER)) {
			_logger.entering(_className, "run");
		}
		try {
			XMLReader reader = connIn.getReader();

			// Reading also stops once disconnect has shut down the executor, even if the reader
			// still has events.
			while (reader.hasNext() && !service.isShutdown()) {
				XMLEvent xmlEvent = reader.nextEvent();

				if (xmlEvent.isStartElement()) {

					StartElement se = (StartElement) xmlEvent;
					String name = se.getName().getLocalPart();

					// Plain stanzas are matched by local name only, while dialback and error
					// elements are matched by their full qualified name.
					if (name.equals("message")) {
						XMPPMessage msg = new XMPPMessage();
						msg.readFromStream(se, reader);
						if (getSource() != null && msg.getXmppCommunityName() == null) {
							msg.setXmppCommunityName(getSource());
						}

						_imer.messageReceived(msg);

					} else if (name.equals("iq")) {
						XMPPIq iq = new XMPPIq();
						iq.readFromStream(se, reader);
						// handle Ping type if needed else ignore.
						if (iq.isPing()) {
						}
					} else if (name.equals("presence")) {
						XMPPPresence presence = new XMPPPresence();
						presence.readFromStream(se, reader);
						presenceReceived(presence);
					} else if (se.getName().equals(DialbackHandlerIn.VERIFY)) {
						new DialbackHandlerIn(this.connIn).handleVerify(se,
								reader, connIn.getWriter());
					}

					else if (se.getName().equals(XMPPError.QNAME)) {
						XMPPError errorMsg = new XMPPError();
						errorMsg.readFromStream(se, reader);
						_logger.log(Level.INFO, ParserHelper
								.logElement(errorMsg));

						// A stream error closes the stream.
						connIn.getWriter().writeEndDocument();

					}

					else if (se.getName().equals(DialbackHandlerIn.RESULT)) {
						// The to attribute must equal this gateway's domain, ignoring case;
						// otherwise the exception ends the loop and is sent back as a stream
						// error.
						Attribute attr = se.getAttributeByName(new QName("",
								"to"));
						if (!connIn.getDomain().equalsIgnoreCase(
								attr.getValue())) {
							throw new IllegalArgumentException("host-unknown");
						}

						new DialbackHandlerIn(connIn)
								.readDialbackKeyandVerify(se);
						attr = se.getAttributeByName(new QName("", "from"));
						// Reached only if readDialbackKeyandVerify returns without throwing, which
						// adds the sender to the set returned by getFromDomains.
						_authenticatedFromDomains.add(attr.getValue());

					}

					else {

						// Elements nobody recognises go to the handler installed through
						// GWTagHandler.setInstance; if none is installed they are skipped.
						if (GWTagHandler.getGWTagHandler() != null)
							GWTagHandler.getGWTagHandler().readGatewayTag(se,
									reader);

					}

				} else if (xmlEvent.isEndElement()) {
					// When the peer closes its stream element, our side of the document is ended;
					// the loop goes on until the reader has no more events.
					if (((EndElement) xmlEvent).getName().equals(
							XMPPStream.QNAME)) {
						connIn.getWriter().writeEndDocument();
					}

				}
			}
		} catch (Exception exc) {
			_logger.logp(Level.SEVERE, "PacketListener", "run", exc
					.getLocalizedMessage());
			// The failure handler is optional; the error stanza is still attempted, and a failure
			// while writing it is only logged.
			if (_failureHandler != null) {
				_failureHandler.streamFailed(exc);
			}
			// Send back an error to the client
			XMPPError error = new XMPPError(exc);
			try {
				error.writeToStream(connIn.getWriter());
				connIn.getWriter().writeEndDocument();

			} catch (Exception e1) {
				_logger.logp(Level.SEVERE, "PacketListener", "run", e1
						.getLocalizedMessage());
			}
		} finally {
			// Runs after both normal end and failure, so the executor is always shut down and the
			// connection closed.
			disconnect();
		}

		if (_logger.isLoggable(Level.FINER)) {
			_logger.exiting(_className, "run");
		}
	}

	public String getSource() {
		return _source;
	}

	public void setSource(String source) {
		_source = source;
	}

	/**
	 * The subscriber, notifier and messager must all be set before run starts, because dispatch
	 * calls them without null checks.
	 */
	public void setXMPPSubscriber(XMPPSubscriber subscriber) {
		_subscriber = subscriber;
	}

	public void setXMPPNotifier(XMPPNotifier notifier) {
		_notifier = notifier;
	}

	public void setXMPPInstantMessager(XMPPInstantMessager imer) {
		_imer = imer;
	}

	public void setStreamFailureHandler(StreamFailureHandler handler) {
		_failureHandler = handler;
	}

	/**
	 * Returns the field itself, not a copy, so callers see the domains the run thread adds as
	 * dialback results arrive.
	 */
	public Set getFromDomains() {
		return _authenticatedFromDomains;
	}
}
