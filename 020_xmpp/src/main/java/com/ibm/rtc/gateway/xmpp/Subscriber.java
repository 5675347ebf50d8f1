/*
 * Carries the core's requests to watch XMPP users out as XMPP subscribe, probe and unsubscribe
 * packets, and turns incoming XMPP presence into presence documents sent to the core as notify
 * events. Subscriptions are keyed by the same lowercased user-pair id as in the base class. When
 * several core sessions subscribe to the same XMPP key, duplicateSessions lists them all so one
 * incoming packet is forwarded to each; unsubscribe trims that list again. Results of outgoing
 * requests are always reported back to the core with a status code.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPresence;
import com.ibm.rtc.gateway.xmpp.util.StAXHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Subscriber extends PresenceHandler implements XMPPNotifier {

  final private static String                   _className = Subscriber.class.getName();
  final private static Logger                   _logger    = Logger
                                                               .getLogger(LoggerMultiLangUtil
                                                                   .getRsrcBundleName(Subscriber.class));

  /**
   * Maps an XMPP subscription key to the core session ids sharing it, original first; an entry
   * exists only while at least two ids share the key.
   */
  protected Hashtable<String, List<String>>     duplicateSessions = new Hashtable<String, List<String>>();
  
  
  public Subscriber(PresenceService connector, PresenceListener listener, String origCommunityName) {
    _presenceService = connector;
    _presenceListener = listener;
    _communityName = origCommunityName;
  }

  /**
   * @param subscribeEvent
   */
  public void subscribe(SubscriptionEventImpl subscribeEvent) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "subscribe", subscribeEvent);

    // The gateway is chosen by the destination user, the XMPP user being watched.
    XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(subscribeEvent.getDestinationUser(), _communityName);

    int status = 0;
    if (xmppGW != null && xmppGW.isAvailable()) {
      // set up a subscribe request to the destination user
      XMPPPresence bp = new XMPPPresence();

      bp.setTypeSubscribe();
      bp.setTo(subscribeEvent.getDestinationUser());
      bp.setFrom(subscribeEvent.getOriginatorUser());

      // send the request, record the subscription
      xmppGW.sendPacket(bp);
      // The subscription is recorded only when the packet was actually sent.
      addUserSubscription(bp, _sessionManager.getSession(subscribeEvent.getSessionID()));
    }
    else {
      _logger.logp(Level.WARNING, "XMPPConnector", "subscribe", "warn.community.na", new String[] { subscribeEvent.getDestinationCommunityName() });
      // Status 8 marks an unreachable community; the core still receives onSubscribe with that
      // status.
      status = 8;
    }
    subscribeEvent.setStatus(status);
    onSubscribeToCore(subscribeEvent);
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "subscribe");
  }

  /**
   * @param subscribeEvent
   */
  protected void onSubscribeToCore(SubscriptionEventImpl subscribeEvent) {
    _coreManager.onSubscribe(subscribeEvent);
  }

  protected void addUserSubscription(XMPPPresence presence, GatewaySession session) {
    // Key built from the packet just sent, so it matches the key used when the XMPP user's
    // presence comes back.
    String sessionId = getUniqueSessionId(presence.getJID(), presence.getTo());
    // if subscription exists add this subscription to the duplicates
    
    GatewaySession subscribedSession = _sessionManager.getSession(sessionId);
    // An existing session under the key means another core session already watches this user.
    // Example: S1 exists and S2 arrives, giving [S1, S2]; S3 then gives [S1, S2, S3]; the contains
    // check keeps a repeated id from being added twice.
    if(subscribedSession != null){
    	List duplicateList = duplicateSessions.get(sessionId);
    	if(duplicateList==null){
    		duplicateList = new ArrayList(3);
    		//add original connector session id
    		duplicateList.add(subscribedSession.getSessionID());
    	}
    	// add the duplicate connector session id
    	if(!duplicateList.contains(session.getSessionID()))
    		duplicateList.add(session.getSessionID());
    	
    	duplicateSessions.put(sessionId, duplicateList);
    	
    }
    	

    // set the destination connector session in the core session
    _sessionManager.setDestConnectorSessionID(sessionId, session);
  }


  public void notifyToCore(XMPPPresence packet, String sessionId) {

    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "notifyToCore", new Object[] { packet, sessionId });

    // A null session means the key is no longer tracked, and the packet is dropped.
    GatewaySession gwSession = _sessionManager.notify(sessionId);

    if (gwSession == null) {
      return;
    }

    // The XMPP presence becomes an open/closed basic status plus flags: away for "away", busy for
    // DND or extended away. The note is escaped for XML reserved characters before it goes into
    // the document.
    String basicStatus = getStatusType(packet);
    boolean away = packet.isStatusAway();
    boolean busy = (packet.isStatusDND() || packet.isStatusXA());
    String note = StAXHelper.filterXMLReservedChars(packet.getStatusMessage());
    
    String presenceDoc = PresenceDocSAXParser.createPresenceDocument(packet.getFrom(), basicStatus, away, busy, note);
    // Code-3 event; originator and destination are swapped relative to the session, because the
    // watched XMPP user is the origin of this notification.
    PresenceEventImpl eventImpl = new PresenceEventImpl(_presenceService, 3, sessionId, _gwUtil.getUniqueID(), gwSession
        .getDestinationUserDetails(), gwSession.getOriginatorUserDetails(), presenceDoc);
    _sessionManager.notify(sessionId);
    notifyToCore(eventImpl);
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "notifyToCore");

  }

  /**
   * @param eventImpl
   */
  protected void notifyToCore(PresenceEventImpl eventImpl) {
    _coreManager.notify(eventImpl);
  }

  /**
   * @param eventImpl
   */
  public void onNotify(EventImpl eventImpl) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "onNotify", eventImpl);
    if (_sessionManager.onNotify(eventImpl.getSessionID(), eventImpl.getOriginatorCommunityName())) {
    }

    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "onNotify");

  }

  /**
   * @param presence
   * @return "open" for any available status, otherwise "closed"
   */
  private String getStatusType(XMPPPresence presence) {
    // Only a status-type presence showing available, chat, away, DND or extended away gives
    // "open"; any other type, such as unavailable, gives "closed".
    if (presence.isTypeStatus()) {

      if (presence.isStatusAvailable()) {
        return "open";
      }

      else if (presence.isStatusChat()) {
        return "open";
      }

      else if (presence.isStatusAway()) {
        return "open";
      }

      else if (presence.isStatusDND()) {
        return "open";

      }
      else if (presence.isStatusXA()) {
        return "open";
      }
    }

    return "closed";
  }


  /**
   * @param unsubscribeEvent
   */
  public void unsubscribe(SubscriptionEventImpl unsubscribeEvent) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "unsubscribe", unsubscribeEvent);
    int status = 0;
    // Nothing is sent or reported when the core session is unknown.
    GatewaySession subscriberSession = _sessionManager.getSession(unsubscribeEvent.getSessionID());
    if (subscriberSession != null) {
      XMPPPresence packet = new XMPPPresence();
      packet.setFrom(unsubscribeEvent.getOriginatorUser());
      packet.setTo(unsubscribeEvent.getDestinationUser());
      packet.setTypeUnsubscribe();

      // An absent or unavailable gateway yields status 1, yet the session manager and core are
      // still updated.
      XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(packet.getTo(), _communityName);
      if (xmppGW != null && xmppGW.isAvailable()) {
        xmppGW.sendPacket(packet);
      }
      else
        status = 1;
      unsubscribeEvent.setStatus(status);
      _sessionManager.onUnsubscribe(unsubscribeEvent.getSessionID(), unsubscribeEvent.getDestinationCommunityName());
      onUnsubscribeToCore(unsubscribeEvent);
     
      // This id is the XMPP-side key set by addUserSubscription, and the key into
      // duplicateSessions.
      String duplicateconnectorsessionId = subscriberSession.getDestConnectorSessionID();
      
	// check for duplicate subscriptions
	  if (duplicateconnectorsessionId != null && this.duplicateSessions.keySet().contains(duplicateconnectorsessionId)) {
	    // remove this sessionid from the duplicates list
	    List duplicateList = duplicateSessions.get(duplicateconnectorsessionId);
	    // Drops this core session from the shared list; once one id or none remains, the entry is
	    // removed so notify falls back to the single session lookup.
	    duplicateList.remove(subscriberSession.getSessionID());
	    // if there is one duplicate map entry remove from the maps
	    if (duplicateList.size() <= 1)
	     duplicateSessions.remove(duplicateconnectorsessionId);
	 }
	
    }
    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "unsubscribe");

  }

  /**
   * @param unsubscribeEvent
   */
  protected void onUnsubscribeToCore(SubscriptionEventImpl unsubscribeEvent) {
    _coreManager.onUnsubscribe(unsubscribeEvent);
  }

  /**
   * @param packet
   */
  public void notify(XMPPPresence packet) {
    // With duplicates, each listed core session gets its own notify event; otherwise only the
    // session stored under the key is notified.
    String subscriberkey = packet.getNotificationKey();
    // check if there are duplicate subscriptions
    if(this.duplicateSessions.containsKey(subscriberkey)){
    	List<String> coreconnectorSessionIDs = duplicateSessions.get(subscriberkey);
    	for ( Iterator<String> iterator = coreconnectorSessionIDs.iterator(); iterator.hasNext(); ) {
			notifyToCore(packet, iterator.next());
		}
    	
    }else{	
	    GatewaySession subscriberSession = _sessionManager.getSession(subscriberkey);
	
	    if (subscriberSession != null) {
	      notifyToCore(packet, subscriberSession.getSessionID());
	    }
    }
  }

  /**
   * @param unsubscribeEvent
   */
  public void cancelSubscribe(PresenceEventImpl unsubscribeEvent) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "cancelSubscribe", unsubscribeEvent);

    if (_logger.isLoggable(Level.FINER))
      _logger.exiting(_className, "cancelSubscribe");

  }

  /**
   * send a reciprocal probe
   */
  public void subscribed(XMPPPresence packet) {
    // Once a subscription is accepted, a probe goes back to the accepting user, with the JID set
    // to the subscriber, to fetch that user's current presence at once.
    XMPPPresence subscriptionPacket = new XMPPPresence();
   
    subscriptionPacket.setTo(packet.getFrom());
    subscriptionPacket.setJID(packet.getTo());
    subscriptionPacket.setTypeProbe();

    // The gateway is looked up by the user who accepted the subscription.
    XMPPGateway gateway = _xmppGWService.getGatewayFromUser(packet.getFrom(), _communityName);
    gateway.sendPacket(subscriptionPacket);

  }

  /**
   * @param packet
   */
  public void unavailable(XMPPPresence packet) {
    // Unavailable presence follows the same path as any update; getStatusType maps it to "closed".
    notify(packet);
  }

  /**
   * @param packet
   */
  public void error(XMPPPresence packet) {

  }

  /**
   * @param eventImpl
   */
  public void fetch(PresenceEventImpl eventImpl) {
    if (_logger.isLoggable(Level.FINER))
      _logger.entering(_className, "fetch", eventImpl);

    try {
      // The probe goes from originator to destination, and only when a gateway is available; a
      // missing gateway is not reported as an error.
      XMPPPresence bp = new XMPPPresence();
      bp.setFrom(eventImpl.getOriginatorUser());
      bp.setTo(eventImpl.getDestinationUser());
      bp.setTypeProbe();
      XMPPGateway xmppGW = _xmppGWService.getGatewayFromUser(eventImpl.getDestinationUser(), _communityName);
      if (xmppGW != null && xmppGW.isAvailable()) {
        xmppGW.sendPacket(bp);
      }
      if (_logger.isLoggable(Level.FINER))
        _logger.exiting(_className, "fetch");
    }
    catch (Exception e) {
      // A thrown exception sets status 8 with its message; in every case the core then receives
      // onFetch.
      eventImpl.setEventStatus(8, e.getLocalizedMessage());
    }
    onFetchToCore(eventImpl);

  }

  /**
   * @param eventImpl
   */
  protected void onFetchToCore(PresenceEventImpl eventImpl) {
    _coreManager.onFetch(eventImpl);
  }

  /**
   * @param packet
   */
  public void unsubscribed(XMPPPresence packet) {

  }

}
