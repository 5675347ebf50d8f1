/*
 * Translates user names between the gateway's name@host form and a special form name(host)@ plus a
 * fixed domain, and keeps each pairing as two attributes on the SIP application session, one under
 * each name. After a failed request, a retransmit method resends it once to the special-form To
 * user and records the pairing. A second call for the same user finds that pairing and returns
 * true, so the caller stops retrying. Incoming names in the special form are rewritten by
 * replaceUserFormatIfNeeded. changeUserNameBack later reads the stored pairs to restore the other
 * form on follow-up events.
 */
package com.ibm.rtc.gateway.messageDialog;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.sip.BaseSipImplementor;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipURI;

public class AOLUtils
{
  /* SPEC */
  public static final int FROM_CORE_FORMAT = 0;
  public static final int FROM_AOL_FORMAT = 1;


  /* PRIVATE */
  private static final String s_className = AOLUtils.class.getName();
  private static final Logger s_logger = 
    Logger.getLogger(s_className,
    LoggerMultiLangUtil.getRsrcBundleName (AOLUtils.class));

  
  static String prepareSpecialFormatUser (SipServletResponse resp)
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.entering(s_className, "prepareSpecialFormatUser");
    SipURI to = (SipURI)resp.getTo().getURI();
    String host = to.getHost();
    String user = to.getUser();
    StringBuffer sb = new StringBuffer(user);
    sb.append('(').append(host).append(")@aol.com");
    return sb.toString();
  }
  
  /**
   * Rebuilds the session-initiating request through imp, addressed to the special-form To user,
   * with the same session ID, request ID, community and application session as the failed one; if
   * imp returns null nothing is sent or recorded.
   */
  private static void sendRetransmisionForIM (SipServletResponse resp,
    EventImpl event, String oldUser, BaseSipImplementor imp, ServiceType type)
    throws IOException
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.entering(s_className, "sendRetransmision");
    String from = SIPCommonUtils.getFromUserEmail(resp);
    String newUser = prepareSpecialFormatUser(resp);
    SipApplicationSession appSession = resp.getApplicationSession();
    Community community = SIPCommonUtils.getCommunityFromSession(appSession);
    
    // getExpires gives -1 when the response carries no Expires header, so the value of the
    // original request is reused instead.
    int expires = resp.getExpires();
    
    if(expires == -1) {
    	expires = resp.getRequest().getExpires();
    }
    
    SipServletRequest request = 
      imp.createMyTypeSessionInitiatorMethod (from, newUser, event.getSessionID(),
      event.getRequestID(), community.getName(), appSession, expires);
    if (null != request)
    {
        if ( type == ServiceType.PRESENCE ) {
            SIPCommonUtils.addPresenceEventHeader(request);
        }
      // Storing the pair under both names lets changeUserNameBack find it from either side, and
      // the entry under oldUser is what makes a later retransmit call return true.
      appSession.setAttribute(oldUser, newUser);
      appSession.setAttribute(newUser, oldUser);
      // The event travels on the request so the response handler can read it back with getEvent
      // and report it to the core.
      SIPCommonUtils.setEvent(request, event);
      SIPCommonUtils.sendMessage(request);
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.exiting(s_className, "sendRetransmision");
    }
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.exiting (s_className, "sendRetransmision", 
        "The request is null - not sending the request to the server.");
  }
  
  /**
   * Performs the same steps as sendRetransmisionForIM; the two are reached from different public
   * entry points.
   */
  private static void sendRetransmisionForPresence (SipServletResponse resp,
		    EventImpl event, String oldUser, BaseSipImplementor imp, ServiceType type)
		    throws IOException
		  {
		    if (s_logger.isLoggable(Level.FINEST))
		      s_logger.entering(s_className, "sendRetransmision");
		    String from = SIPCommonUtils.getFromUserEmail(resp);
		    String newUser = prepareSpecialFormatUser(resp);
		    SipApplicationSession appSession = resp.getApplicationSession();
		    Community community = SIPCommonUtils.getCommunityFromSession(appSession);
		    
		    int expires = resp.getExpires();

		    if(expires == -1) {
		    	expires = resp.getRequest().getExpires();
		    }
		    
		    SipServletRequest request = 
		      imp.createMyTypeSessionInitiatorMethod (from, newUser, event.getSessionID(),
		      event.getRequestID(), community.getName(), appSession, expires);
		    if (null != request)
		    {
		        if ( type == ServiceType.PRESENCE ) {
			        SIPCommonUtils.addPresenceEventHeader(request);
			    }
		      appSession.setAttribute(oldUser, newUser);
		      appSession.setAttribute(newUser, oldUser);
		      SIPCommonUtils.setEvent(request, event);
		      SIPCommonUtils.sendMessage(request);
		      if (s_logger.isLoggable(Level.FINEST))
		        s_logger.exiting(s_className, "sendRetransmision");
		    }
		    if (s_logger.isLoggable(Level.FINEST))
		      s_logger.exiting (s_className, "sendRetransmision", 
		        "The request is null - not sending the request to the server.");
		  }
  
  /**
   * Returns true when this To user already has a stored pairing, meaning the special form was
   * tried and the caller should report the failure. Otherwise it sends the retransmission and
   * returns false, leaving the outcome to the response of the new request.
   */
  public static boolean retransmitForPresence (SipServletResponse resp, EventImpl event,
		    BaseSipImplementor imp, ServiceType type)
		    throws IOException
		  {
		    if (s_logger.isLoggable(Level.FINEST))
		      s_logger.entering (s_className, "retransmit", event);
		    String oldUser = SIPCommonUtils.getToUserEmail (resp);
		    // The pairing is keyed by the To user of the failed response, so at most one
		    // retransmission is sent per To user per application session.
		    if (null != resp.getApplicationSession().getAttribute(oldUser))
		    {
		      // in case this request was already sent to the server twice.
		      // regular and special format as well.
		      if (s_logger.isLoggable(Level.FINEST))
		        s_logger.logp (Level.FINEST, s_className, "retransmit",
		          "This request was already sent to the server twice.regular and special format as well.");
		      return true;
		    }
		    
		    sendRetransmisionForPresence (resp, event, oldUser, imp, type);
		    return false;
		  }
  
  /**
   * Same contract as retransmitForPresence: true means give up, false means a retransmission was
   * sent or imp produced no request.
   */
  public static boolean retransmitForIM (SipServletResponse resp, EventImpl event, 
    BaseSipImplementor imp, ServiceType type)
    throws IOException
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.entering (s_className, "retransmit", event);
    String oldUser = SIPCommonUtils.getToUserEmail (resp);
    if (null != resp.getApplicationSession().getAttribute(oldUser))
    {
      // in case this request was already sent to the server twice.
      // regular and special format as well.
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp (Level.FINEST, s_className, "retransmit",
          "This request was already sent to the server twice.regular and special format as well.");
      return true;
    }
    
    sendRetransmisionForIM (resp, event, oldUser, imp, type);
    return false;
  }
  
  /**
   * Swaps the event's originator user for the name stored as its pair in the application session.
   * If no pair exists the event is left unchanged, so ordinary users pass straight through.
   */
  public static void changeUserNameBack (SipServletMessage req, EventImpl event, 
    int direction)
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.entering (s_className, "changeUserNameBack");
    String users = null;
    if (direction == FROM_CORE_FORMAT)
      users = SIPCommonUtils.getToUserEmail(req);
    else
      users = SIPCommonUtils.getFromUserEmail(req);
    
    String newUser = (String)req.getApplicationSession().getAttribute(users);
    if (null != newUser)
    {
      if (s_logger.isLoggable(Level.FINEST))
      {
        StringBuffer bf = new StringBuffer(
          "This is an AOL special user case. Switched user from ");
        bf.append(users).append(" to ").append(newUser);
        s_logger.logp(Level.FINEST, s_className, "changeUserNameBack", bf.toString());
      }
      event.setOriginatorUser(newUser);
    }
    else
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp (Level.FINEST, s_className, "changeUserNameBack", 
          "Regular user request. There was no need to change format.");
    }
    
  }
  
  public static boolean checkFormat (String user)
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "checkFormat", user);
    int index = user.indexOf('(');
    if (index != -1)
    {
      index = user.indexOf(')', index);
      if (index != -1)
      {
        index = user.indexOf('@', index);
        if (index != -1)
          return true;
      }
    }
    
    return false;
  }
  
  public static void replaceUserFormatIfNeeded (SipServletRequest req, EventImpl event)
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "replaceUserFormatIfNeeded", event);
    String oldUser = event.getOriginatorUser();
    if (checkFormat(oldUser))
    {
      String newUser = replaceFormat(oldUser);
      SipApplicationSession appSession = req.getApplicationSession();
      appSession.setAttribute(oldUser, newUser);
      appSession.setAttribute(newUser, oldUser);
      event.setOriginatorUser(newUser);
    }
    if (s_logger.isLoggable(Level.FINER))
      s_logger.exiting(s_className, "replaceUserFormatIfNeeded", event);
  }
  
  /**
   * Expects input that passed checkFormat; the ')' is searched from the start of the string, and
   * the text after it is dropped.
   */
  private static String replaceFormat (String user)
  {
    // name(host)@aol.com becomes name@host
    int index1 = user.indexOf('(');
    int index2 = user.indexOf(')');
    String name = user.substring(0, index1);
    String rtcUser = user.substring(index1 + 1, index2); 
    StringBuffer sb = new StringBuffer(name);
    sb.append('@').append(rtcUser);
    return sb.toString();
  }
}
