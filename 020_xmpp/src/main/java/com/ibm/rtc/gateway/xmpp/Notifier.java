/*
 * Bridges presence between XMPP users and the core in one direction of watching: incoming XMPP
 * probe, subscribe, unsubscribe and unavailable packets become core subscribe, fetch and
 * unsubscribe events, and the core's answers (notify, onSubscribe, onUnsubscribe, onFetch) become
 * outgoing XMPP presence packets. Each pair of users is tracked by a session in the session
 * manager, keyed by a lowercased "user_user" id from the base class. Sessions carry the
 * NEW_SUBSCRIBE and IS_UNSUBSCRIBE flags, set when an inbound packet arrives and read when the
 * core later answers, so the inbound step must come first for the confirming packet to go out.
 * Core presence documents are parsed with PresenceDocSAXParser, and their first tuple is mapped
 * onto the XMPP presence type and show value.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.common.RPIDTuple;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Notifier class is used for notification of presence updates between core and XMPP.
 * It can both subscribe for presence using probes, and send presence notifications using presence
 * packets.
 * 
 */
public class Notifier extends PresenceHandler implements XMPPSubscriber {

  /**
   * Class name used only for the entering/exiting trace calls; the logger itself is bound to a
   * localized resource bundle.
   */
  final private static String        _className      = Notifier.class.getName();
  final private static Logger        _logger         = Logger
                                                         .getLogger(LoggerMultiLangUtil
                                                             .getRsrcBundleName(Notifier.class));

  /**
   * Session attribute set in subscribeToCore(String, XMPPPresence) when the packet is an explicit
   * subscribe; onSubscribe checks it to decide whether to answer the XMPP user with a subscribed
   * packet.
   */
  private final static String        NEW_SUBSCRIBE   = "NEW_SUBSCRIBE";
  /**
   * Session attribute set in unsubscribeToCore(XMPPPresence) for an explicit unsubscribe packet;
   * onUnsubscribe checks it before sending an unsubscribed packet back.
   */
  private final static String        IS_UNSUBSCRIBE  = "IS_UNSUBSCRIBE";

  /**
   * The community name is used both to find the XMPP gateway for a user and to stamp every event
   * handed to the core.
   */
  public Notifier(PresenceService connector, PresenceListener listener, String origCommunityName) {
    _presenceService = connector;
    _presenceListener = listener;
    _communityName = origCommunityName;
  }

  /**
   * @param notifyEvent
   */
  public void notify(PresenceEventImpl notifyEvent) {
    // 0 means the packet went out; 1 means no usable gateway or a parse/cast failure. Either way
    // the core is told below.
    int status = 0;
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "notify", new Object[] { notifyEvent, notifyEvent.getSessionID() });
    String sessionID = notifyEvent.getSessionID();
    // With no session for the event's id, nothing is sent and neither the session manager nor the
    // core is called.
    GatewaySession gwSession = _sessionManager.getSession(sessionID);
    if (gwSession != null) {
      if (_logger.isLoggable(Level.FINEST))
        _logger.log(Level.FINEST, sessionID);
      // The gateway is chosen by the destination user because the packet is delivered to that XMPP
      // user.
      XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(notifyEvent.getDestinationUser(), _communityName);
      if (xmppGW != null && xmppGW.isAvailable()) {
        try {
          String userStatus = (String) notifyEvent.getUserStatus();
          XMPPPresence xmppPresence = new XMPPPresence();
          // A null or empty status document is sent as plain unavailable presence without parsing.
          if (userStatus == null || userStatus.length() == 0) {
            xmppPresence.setTypeUnavailable();
          }
          else {
            // Only the first tuple of the parsed document is used; if it is not an RPIDTuple the
            // cast fails and the catch below reports status 1.
            RPIDTuple rpid = (RPIDTuple) PresenceDocSAXParser.parse(userStatus).getAllTuples().get(0);
            setStatusType(xmppPresence, rpid);
            xmppPresence.setStatusMessage(rpid.note);
          }
          xmppPresence.setFrom(notifyEvent.getOriginatorUser());
          xmppPresence.setTo(notifyEvent.getDestinationUser());
          xmppGW.sendPacket(xmppPresence);
        }
        catch (ClassCastException e) {
          // Each checked failure from parsing, and a failed cast, is logged and turns into status
          // 1; no packet is sent in that case.
          _logger.logp(Level.SEVERE, "XMPPConnector", "notify", e.getLocalizedMessage(), e);
          status = 1;
        }
        catch (ParserConfigurationException e) {
          _logger.logp(Level.SEVERE, "XMPPConnector", "notify", e.getLocalizedMessage(), e);
          status = 1;
        }
        catch (SAXException e) {
          _logger.logp(Level.SEVERE, "XMPPConnector", "notify", e.getLocalizedMessage(), e);
          status = 1;
        }
        catch (IOException e) {
          _logger.logp(Level.SEVERE, "XMPPConnector", "notify", e.getLocalizedMessage(), e);
          status = 1;
        }
      }
      else {
        // An absent or unavailable gateway is also a failure, but the session manager and core
        // still get the callback.
        status = 1;
      }
      notifyEvent.setStatus(status);

      // The session manager is updated before the result is passed back to the core.
      _sessionManager.onNotify(gwSession.getSessionID(), gwSession.getOrigCommunityName());
      onNotifyToCore(notifyEvent);
    }
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "notify");
  }

  protected void onNotifyToCore(PresenceEventImpl eventImpl) {
    _coreManager.onNotify(eventImpl);
  }

  /**
   * Sets XMPP status type from RPID tuple values
   * 
   * @param xmppPresence
   * @param rpid
   */
  private void setStatusType(XMPPPresence xmppPresence, RPIDTuple rpid) {
    // Starts from the plain status type and refines it. Example: basicStatus "open" with
    // activities "busy" gives available then DND; "closed" gives unavailable; a value that is
    // neither keeps the status type and is logged.
    xmppPresence.setTypeStatus();

    // Matching is by substring, and "closed" is tested first, so a value containing both words is
    // treated as closed.
    if (rpid.basicStatus != null && rpid.basicStatus.indexOf("closed") >= 0) {
      xmppPresence.setTypeUnavailable();
    }
    else if (rpid.basicStatus != null && rpid.basicStatus.indexOf("open") >= 0) {
      xmppPresence.setStatusAvailable();

	// "busy" wins over "away" when activities contain both, giving DND.
	if (rpid.activities != null && rpid.activities.indexOf("busy") >= 0){
        xmppPresence.setStatusDND();
      }
	   else if (rpid.activities != null && rpid.activities.indexOf("away") >= 0 ){
        xmppPresence.setStatusAway();
      }
    }
    else {
      // status type is not classifed (open or closed)
      // press on, leaving the type set to status
      _logger.logp(Level.SEVERE, "XMPPConnector", "setStatusType", "find.status.warn");
    }
  }

  /**
   * @param eventImpl
   */
  public void onSubscribe(EventImpl eventImpl) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "onSubscribe", eventImpl);

    String sessionID = eventImpl.getSessionID();
    GatewaySession gwSession = _sessionManager.getSession(sessionID);
    if (gwSession != null) {
      // Status 0 means the core accepted the subscription; any other status drops the session.
      if (eventImpl.getStatus() == 0) {
        Object newSubscribe = gwSession.getAttribute(NEW_SUBSCRIBE);
        // Identity comparison works because the attribute is only ever stored as the Boolean.TRUE
        // constant.
        if (newSubscribe == Boolean.TRUE) {
          // The reply goes from the destination to the originator, so the gateway is looked up by
          // the originator, the XMPP user who asked.
          XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(eventImpl.getOriginatorUser(), _communityName);
          if (xmppGW != null && xmppGW.isAvailable()) {
            XMPPPresence xmppPresence = new XMPPPresence();
            xmppPresence.setFrom(eventImpl.getDestinationUser());
            xmppPresence.setTo(eventImpl.getOriginatorUser());
            xmppPresence.setTypeSubscribed();
            xmppGW.sendPacket(xmppPresence);
          }
        }
      }
      else {
        if (_logger.isLoggable(Level.FINER))
          _logger.logp(Level.FINER, _className, "onSubscribe", "event status: " + eventImpl.getStatus() + "removing session: " + sessionID);
        _sessionManager.removeSession(gwSession);
      }
    }
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "onSubscribe");
  }

  protected void subscribeToCore(String sessionId, XMPPPresence probe) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "subscribeToCore", new Object[] { sessionId, probe });

    String originatorUser = probe.getFrom();
    String destinationUser = probe.getTo();
    // A null id is replaced by the key built from the packet's JID and target, the same key
    // probe() looks up, so a later probe finds this session.
    if (sessionId == null) {
      sessionId = getUniqueSessionId(probe.getJID(), destinationUser);
    }
    UserImpl originatorUserDetails = getUser(originatorUser);
    UserImpl destinationUserDetails = getUser(destinationUser);

    GatewaySession session = _sessionManager.createSession(sessionId, GatewaySession.SessionType.SUBSCRIBE, originatorUserDetails, destinationUserDetails);
    // Only an explicit subscribe packet marks the session; a session made from a probe gets no
    // subscribed reply in onSubscribe.
    if (probe.isTypeSubscribe()) {
      session.setAttribute(NEW_SUBSCRIBE, Boolean.TRUE);
    }

    // Hands off to subscribeToCore(GatewaySession), which builds the code-1 event with a fresh
    // request id.
    subscribeToCore(session);
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "subscribeToCore");
  }

  protected void subscribeToCore(SubscriptionEventImpl subscribeEvent) {
    // The community is stamped here so every subscribe reaching the core names this connector's
    // community.
    subscribeEvent.setOriginatorCommunityName(_communityName);
    _coreManager.subscribe(subscribeEvent);
  }

  protected void fetchToCore(GatewaySession session, String originatorUser, String destinationUser) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "fetchToCore", new String[] { session.getSessionID(), originatorUser, destinationUser });

    UserImpl originatorUserDetails = getUser(originatorUser);
    UserImpl destinationUserDetails = getUser(destinationUser);
    // The fetch event carries no status document; the core's answer comes back through onFetch.
    fetchToCore(new PresenceEventImpl(_presenceService, 5, session.getSessionID(), session.createRequestID(), originatorUserDetails,
        destinationUserDetails, null));
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "fetchToCore");
  }

  /**
   * @param fetchEvent
   */
  protected void fetchToCore(PresenceEventImpl fetchEvent) {
    fetchEvent.setOriginatorCommunityName(_communityName);
    _coreManager.fetch(fetchEvent);
  }

  /**
   * @param probe
   */
  public void probe(XMPPPresence probe) {
    // Key is JID and target lowercased, e.g. JID "Alice@a" to "Bob@b" gives "alice@a_bob@b". A
    // known key means a subscription exists, so only the current presence is fetched; otherwise a
    // new subscription is created.
    String sessionId = getUniqueSessionId(probe.getJID(), probe.getTo());
    GatewaySession existentSession = _sessionManager.getSession(sessionId);
    if (existentSession == null) {
      subscribeToCore(null, probe);
    }
    else {
      fetchToCore(existentSession, probe.getFrom(), probe.getTo());
    }
  }

  /**
   * @param xmppPresence
   */
  public void unavailable(XMPPPresence xmppPresence) {
    // Two keys are tried, one from the packet's JID and one from its sender, and each session
    // found is unsubscribed at the core, so a session created under either key is closed.
    String sessionId = getUniqueSessionId(xmppPresence.getJID(), xmppPresence.getTo());
    GatewaySession gwSession = _sessionManager.unsubscribe(sessionId);
    if (gwSession != null)
      unsubscribeToCore(gwSession);

    sessionId = getUniqueSessionId(xmppPresence.getFrom(), xmppPresence.getTo());
    gwSession = _sessionManager.unsubscribe(sessionId);
    if (gwSession != null)
      unsubscribeToCore(gwSession);

  }

  private void unsubscribeToCore(GatewaySession gwSession) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "unsubscribeToCore", gwSession);
    // Builds a code-2 event with a new request id, reusing the user details stored on the session.
    SubscriptionEventImpl eventImpl = new SubscriptionEventImpl(_presenceService, 2, gwSession.getSessionID(), gwSession
        .createRequestID(), gwSession.getOriginatorUserDetails(), gwSession.getDestinationUserDetails());
    unsubscribeToCore(eventImpl);
  }

  /**
   * @param unsubscribeEvent
   */
  protected void unsubscribeToCore(SubscriptionEventImpl unsubscribeEvent) {
    unsubscribeEvent.setOriginatorCommunityName(_communityName);
    _coreManager.unsubscribe(unsubscribeEvent);
  }

  /**
   * @param eventImpl
   */
  public void onUnsubscribe(EventImpl eventImpl) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "onUnsubscribe", eventImpl);
    String sessionID = eventImpl.getSessionID();

    GatewaySession session = _sessionManager.getSession(sessionID);
    // The session for the event's id is expected to exist here; the session manager is updated
    // before any packet is sent.
    _sessionManager.onUnsubscribe(session.getSessionID(), session.getOrigCommunityName());

    Object isUnsubscribe = session.getAttribute(IS_UNSUBSCRIBE);
    // Only sessions marked by an explicit XMPP unsubscribe get an unsubscribed packet, sent from
    // destination to originator.
    if (isUnsubscribe == Boolean.TRUE) {
      XMPPPresence xmppPresence = new XMPPPresence();
      xmppPresence.setFrom(eventImpl.getDestinationUser());
      xmppPresence.setTo(eventImpl.getOriginatorUser());
      xmppPresence.setTypeUnsubscribed();
      XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(eventImpl.getOriginatorUser(), _communityName);
      if (xmppGW != null && xmppGW.isAvailable()) {
        xmppGW.sendPacket(xmppPresence);
      }
    }

    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "onUnsubscribe");
  }

  /**
   * @param probe
   */
  public void unsubscribeToCore(XMPPPresence probe) {
    String sessionId = getUniqueSessionId(probe.getFrom(), probe.getTo());
    // The session manager returns the session it unsubscribed, or null, in which case nothing is
    // sent to the core.
    GatewaySession gwSession = _sessionManager.unsubscribe(sessionId);
    if (gwSession != null) {
      if (probe.isTypeUnsubscribe()) {
        // The flag must be set before the core call, because the core answers through
        // onUnsubscribe, which reads it.
        gwSession.setAttribute(IS_UNSUBSCRIBE, Boolean.TRUE);
      }
      unsubscribeToCore(gwSession);
    }
  }

  /**
   * @param eventImpl
   */
  public void onFetch(PresenceEventImpl eventImpl) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "onFetch", eventImpl);

    String userStatus = null;
    // Status 0 forwards the core's document; status 7 builds a "closed" document for the
    // destination user so the XMPP user sees it offline. Any other status sends nothing.
    if (eventImpl.getStatus() == 0) {
      userStatus = (String) eventImpl.getUserStatus();
    }
    else if (eventImpl.getStatus() == 7) {
      userStatus = PresenceDocSAXParser.createPresenceDocument(eventImpl.getDestinationUser(), "closed", false, false, "");
    }
    if (userStatus != null) {
      try {
        // Same mapping as notify; any failure while parsing or sending is logged and no packet
        // goes out.
        RPIDTuple rpid = (RPIDTuple) PresenceDocSAXParser.parse(userStatus).getAllTuples().get(0);
        XMPPPresence xmppPresence = new XMPPPresence();
        setStatusType(xmppPresence, rpid);
        xmppPresence.setTo(eventImpl.getOriginatorUser());
        xmppPresence.setFrom(eventImpl.getDestinationUser());
        xmppPresence.setStatusMessage(rpid.note);
        // send response packet from destination to originator
        XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(eventImpl.getOriginatorUser(), _communityName);
        if (xmppGW != null && xmppGW.isAvailable()) {
          xmppGW.sendPacket(xmppPresence);
        }
      }

      catch (Exception e) {
        _logger.logp(Level.SEVERE, "XMPPConnector", "onFetch", e.getLocalizedMessage(), e);
      }
    }
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "onFetch");
  }

  /**
   * @param unsubscribeEvent
   */
  public void cancelSubscribeToCore(PresenceEventImpl unsubscribeEvent) {
    unsubscribeEvent.setOriginatorCommunityName(_communityName);
    _coreManager.cancelSubscribe(unsubscribeEvent);
  }

  /**
   * @see XMPPSubscriber#subscribe(XMPPPresence)
   */
  public void subscribe(XMPPPresence probe) {
    // The probe's subscription key becomes the session id; when it is null, subscribeToCore
    // derives one from the packet.
    subscribeToCore(probe.getSubscriptionKey(), probe);
  }

  /**
   * @see XMPPSubscriber#unsubscribe(XMPPPresence)
   */
  public void unsubscribe(XMPPPresence probe) {
    unsubscribeToCore(probe);
  }

  public void subscribeToCore(GatewaySession session) {
    // Code-1 event with a new request id and the session's stored user details.
    SubscriptionEventImpl eventImpl = new SubscriptionEventImpl(_presenceService, 1, session.getSessionID(),
        session.createRequestID(), session.getOriginatorUserDetails(), session.getDestinationUserDetails());
    subscribeToCore(eventImpl);
  }

  @Override
  protected void setOriginatorCommunity(EventImpl eventImpl) {
    // The community name comes from the connector itself, so _presenceService must be an
    // XMPPConnector or this cast throws.
    eventImpl.setOriginatorCommunityName(((XMPPConnector)_presenceService)._community.getName());
  }

}
