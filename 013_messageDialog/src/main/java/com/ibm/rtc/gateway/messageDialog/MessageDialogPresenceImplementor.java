/*
 * Connects gateway-core presence events to SIP presence through extension hooks that the
 * NativeSipPresenceImplementor base calls. Core-to-SIP NOTIFYs parse the core status into a PIDF
 * body with an RpidRTCHandler over presenceDocument(). SIP-to-core NOTIFYs convert the status
 * through rtcHandler(); subclasses override both factories. Subscribe, unsubscribe, fetch and
 * notify hooks translate user names through the pairs AOLUtils keeps in the application session.
 * Failed subscribe responses clear the session links and are reported to the core, except a 404
 * "Unsupported domain", which first gets one retry in the special name format.
 */
package com.ibm.rtc.gateway.messageDialog;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.messageDialog.doc.handler.OutPresenceDocHandler;
import com.ibm.rtc.gateway.messageDialog.doc.handler.PresenceDocument;
import com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor;
import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

public class MessageDialogPresenceImplementor extends NativeSipPresenceImplementor
{
  private static final String SIP_NOTIFY_EXTENSION_METHOD_NAME = "sipNotifyExtension";

	/* PRIVATE (s_*) */
	private static final String s_className =
	  MessageDialogPresenceImplementor.class.getName ();
  private static final Logger s_logger =
    Logger.getLogger (s_className,
    LoggerMultiLangUtil.getRsrcBundleName (MessageDialogPresenceImplementor.class));
	
  /* PRIMARY methods */
  protected PresenceDocumentServices presenceDocument ()
  {
    // Returns a new document on each call, so no conversion shares parse state with another.
    return new PresenceDocument ();
  }
  
  /**
   * Parses the core status into a document and writes the result to req as a PIDF body. Returns
   * true only when a body was set; it returns false when the parser yields null or the content
   * cannot be encoded, and the encoding case is logged as SEVERE.
   */
  private boolean handleNotifyEventFromCore (SipServletRequest req, String status,
    PresenceDocumentServices doc)
  {
    RpidRTCHandler handler = new RpidRTCHandler(doc);
    String newStatus = (String)GeneralConvertor.getInstance ().parse (
      status, handler);
    if (s_logger.isLoggable (Level.FINER))
      s_logger.exiting(s_className, 
        "handleNotifyEventFromCore", "The status is " + newStatus);
    try
    {
      if (null != newStatus)
      {
        req.setContent (newStatus, 
            "application/pidf+xml");
        return true;
      }
      else
      {
        if (s_logger.isLoggable (Level.FINER))
          s_logger.exiting (s_className, "handleNotifyEventFromCore",
            "The status was not changed, might be a corrupted presence document");
        return false;
      }
    }
    catch (UnsupportedEncodingException e)
    {
      s_logger.log (Level.SEVERE, "err.dialog.sip.exception", e);
    }
    return false;
  }
  
  /** The extension for the event from GW core. To send sip NOTIFY message to the server. */
  protected boolean coreNotifyExtension (PresenceEventImpl event,
    SipServletRequest sreq)
  {
    if(s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_className, "coreNotifyExtension", event);
    }
    boolean rc = true;
    if (event != null)
    {
      rc = handleNotifyEventFromCore (sreq, (String)event.getUserStatus(),
        presenceDocument());
    }
    else // no event: convert a null status and report success
    {
      handleNotifyEventFromCore (sreq, null, presenceDocument());
    }
    return rc;
  }
  
  /** The extension for fetch final notify event to the core gw. **/
  protected boolean coreOnFetchNotifyExtension (PresenceEventImpl event,
    SipServletRequest sreq)
  {
    // Unlike coreNotifyExtension, this reads the status directly, so event must not be null.
    return handleNotifyEventFromCore (sreq, (String)event.getUserStatus(), presenceDocument());
  }

  protected boolean sipSubscribeExtension(SipServletRequest req, EventImpl event)
  {
    if(s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_className, "sipSubscribeExtension ");
    }
    // Converts a special-form subscriber name to name@host and records the pair, so later NOTIFY,
    // fetch and unsubscribe hooks can map it back. It then stamps the community name.
    AOLUtils.replaceUserFormatIfNeeded(req, event);
    event.setOriginatorCommunityName(_communityName);
    return true;
  }
  
  protected boolean sipUnsubscribeExtension (SipServletRequest req, EventImpl event)
  {
    if(s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "sipUnsubscribeExtension");
    // Requests arriving from SIP carry the special-form user in From, hence FROM_AOL_FORMAT.
    AOLUtils.changeUserNameBack(req, event, AOLUtils.FROM_AOL_FORMAT);
    return true;
  }
  
  protected boolean coreFetchExtension (PresenceEventImpl event, SipServletRequest req)
  {
    if(s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "coreFetchExtension");
    // Core-originated fetches have the mapped user in To, hence FROM_CORE_FORMAT.
    AOLUtils.changeUserNameBack(req, event, AOLUtils.FROM_CORE_FORMAT);
    return true;
  }
  
  protected BasicRTCHandler rtcHandler ()
  {
    return new OutPresenceDocHandler(new RpidPresenceDocument ());
  }
  
  protected boolean sipNotifyExtension (SipServletRequest req,
    PresenceEventImpl event)
  {
    if(s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_className, SIP_NOTIFY_EXTENSION_METHOD_NAME);
    }
    boolean rc = true;
    // The status is read first; changeUserNameBack only alters the originator user and leaves the
    // status unchanged.
    String status = (String) event.getUserStatus ();
    AOLUtils.changeUserNameBack(req, event, AOLUtils.FROM_AOL_FORMAT);
    if (status != null)
    {
      // A new handler from rtcHandler() is used for each notification, so a subclass override
      // applies here.
      String newStatus = (String)GeneralConvertor.getInstance().parse(status, 
          rtcHandler());
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp(Level.FINEST, s_className, SIP_NOTIFY_EXTENSION_METHOD_NAME, 
            "The status is " + newStatus);
      if (null != newStatus)
      {
        s_logger.exiting (s_className, SIP_NOTIFY_EXTENSION_METHOD_NAME, "The status is changed");
        event.setUserStatus(newStatus);
      }
      else
      {
        if (s_logger.isLoggable (Level.FINER))
          s_logger.exiting (s_className, SIP_NOTIFY_EXTENSION_METHOD_NAME, 
            "The status was not changed, might be corrupted presence document");
        // An unparseable document is replaced by an empty status rather than passed on raw. rc is
        // never set to false, so the method returns true on every path and the NOTIFY always
        // proceeds.
        event.setUserStatus("");
        rc = true;
      }
    }
    return rc;
  }
  
  protected boolean sipFetchExtension (SipServletRequest req,
    PresenceEventImpl event)
  {
    if(s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "sipFetchExtension");
    // Fetches from SIP map the From user back the same way as notifications do.
    AOLUtils.changeUserNameBack(req, event, AOLUtils.FROM_AOL_FORMAT);
    return true;
  }
  
  @Override
  public SipServletRequest createMyTypeSessionInitiatorMethod (
    String viewerUser, String originatorUser, String sessionID, 
    String requestID, String communityName, SipApplicationSession appSession, int expires)
  {
    // Presence sessions start with a SUBSCRIBE; AOLUtils calls this through the imp parameter to
    // rebuild a failed subscribe for the special-form user.
    return _fromCore.createSubscribeRequest (viewerUser, originatorUser, sessionID, 
      requestID, communityName, appSession, expires);
  } 
  
  protected void handleErrorInSubsResp (SipServletResponse resp, SipServletRequest req,
      String gwSessionID, boolean useTo, int reasonCode)
    {
      GatewaySession session = _sessionManager.getSession(gwSessionID);
      SipSession sipSession = resp.getSession();
  
      // Clean references before processing event.
      sipSession.removeAttribute("SUBSCRIBE_GW_SESSION_ID");
  
      // Clear sip session attribute
      session.removeAttribute("SIP_SESSION");
  
      // Get RTCGW request id of the primary session
      String requestID = (String) req.getAttribute ("SUBSCRIBE_GW_REQUEST_ID");
      
      // reasonCode is logged beside the From and To URIs and the CSeq header.
      s_logger.log(Level.WARNING, "RTCGW->NSIP subscribe failed. {0}->{1} sip code: {2} seq: {3}",
              new Object[]{resp.getFrom().getURI(), 
                           resp.getTo().getURI(), 
                           reasonCode, 
                           resp.getHeader("CSeq")
              });
  
      // Get the remote connect email
      String remoteEmail = SIPCommonUtils.getRemoteUserEmail(sipSession);
  
      // create UserImpl instances for the subscribe event
      UserImpl viewerUser = session.getOriginatorUserDetails();
      // The viewer comes from the gateway session, and the originator is looked up by the remote
      // email in this connector's community.
      UserImpl originatorUser = _userRepository.getUser(remoteEmail, _communityName);
  
      if (useTo) // if we receive the response to unsubscribe request
      {
        // notify the core that the session is terminated (event type 8)
        PresenceEventImpl event = new PresenceEventImpl (this,
            8,
            gwSessionID, requestID, viewerUser, originatorUser, null
          );
        _gwCore.cancelSubscribe (event);
      }
      else
      {
        int status = 1;
        if (reasonCode == 404)
        {
          // Matched without regard to case; the retry path returns early and skips the generic
          // onSubscribe below, so the core hears about the failure only if the retry is refused.
          if (resp.getReasonPhrase().equalsIgnoreCase("Unsupported domain"))
          {
            tryToRetransmitOnce (resp, req, gwSessionID, requestID, session);
            return;
          }
          else if(SIPCommonUtils.toTagIsPresent(resp)){
            // a present To tag gives subscription status 4 instead of 1
            status = 4;
  		      }
        }
        // get the subscribe event from the request and use it as the response event
        SubscriptionEventImpl event = (SubscriptionEventImpl) SIPCommonUtils.getEvent(req) ;
        // The cast requires that the request was sent with a SubscriptionEventImpl attached.
        event.setStatus(status, "sending SUBSCRIBE failed");
  
        // notify the core engine
        _gwCore.onSubscribe (event);
      }
    }

  private void tryToRetransmitOnce (SipServletResponse resp, SipServletRequest req, 
    String gwSessionID, String requestID, GatewaySession session)
  {
    try
    {
      // The status is set from the SIP response code before deciding, so if the retry is refused
      // the core receives that mapped code and reason phrase. If the retry was sent, the same
      // event rides on the new request and its response decides the outcome.
      SubscriptionEventImpl event = (SubscriptionEventImpl) SIPCommonUtils.getEvent(req) ;
      event.setStatus(SIPCommonUtils.getGwStatus(resp.getStatus()), resp.getReasonPhrase());
      // A true return means the special format was already tried. In that case nothing is sent and
      // the core is notified of the failed subscribe.
      if (AOLUtils.retransmitForPresence(resp, event, this, ServiceType.PRESENCE))
      {
        _gwCore.onSubscribe (event);
      }
    }
    catch (IOException e)
    {
      // If the send fails, the error is logged and the core is not notified.
      s_logger.logp (Level.SEVERE, s_className, "sipSubscribeResponseExtension", "", e);
    }
  }
}
