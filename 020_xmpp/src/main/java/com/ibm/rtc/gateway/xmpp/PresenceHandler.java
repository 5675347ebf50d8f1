/*
 * Base for both presence directions: it holds the connector, listener and community name that
 * Notifier and Subscriber set in their constructors, and derives the session keys both use to find
 * sessions in the session manager.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.session.GatewaySession;

import java.util.Hashtable;
import java.util.logging.Logger;

public class PresenceHandler extends BaseXMPPImpl {

  final private static String        _className      = PresenceHandler.class.getName();
  final private static Logger        _logger         = Logger.getLogger(_className);

  protected Hashtable                _subscriptionMap = new Hashtable();
  protected Hashtable                _subscriptionsByIds = new Hashtable();

  protected PresenceService          _presenceService;
  protected PresenceListener         _presenceListener;

  protected String                   _communityName;

  

  /**
   * Order matters and case does not: ("Alice@a", "Bob@b") gives "alice@a_bob@b", while the reverse
   * order gives a different key. A null user throws.
   */
  protected String getUniqueSessionId(String user1, String user2) {
    return user1.toLowerCase() + "_" + user2.toLowerCase();
  }


  /**
   * Returns null when no session exists for the pair or the session has no subscription attribute.
   */
  public Subscription getUserSubscription(String originatorUser, String destinationUser) {
    String sessionId = getUniqueSessionId(originatorUser, destinationUser);
    GatewaySession session = _sessionManager.getSession(sessionId);
    if (session == null)
      return null;
    return (Subscription) session.getAttribute("XMPP_SUBSCRIPTION_KEY");
  }

  /**
   * @param sessionID
   */
  protected Subscription getUserSubscription(String sessionID) {
    GatewaySession gwSession = _sessionManager.getSession(sessionID);
    if (gwSession != null) {
      return (Subscription) gwSession.getAttribute("XMPP_SUBSCRIPTION_KEY");
    }
    return null;
  }


  /**
   * @param sessionId
   */
  protected boolean hasSubscription(String sessionId) {
    // True exactly when the session manager has a session for the id.
    GatewaySession xmppSession = _sessionManager.getSession(sessionId);
    if (xmppSession != null)
      return true;
    else
      return false;
  }


}
