package com.ibm.rtc.gateway.messageDialog;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipSessionModeImplementor;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

/**
 * Session handling for the message dialog mode: acknowledges INFO typing notifications, maps
 * reported error statuses onto session start failures and rewrites user names through AOLUtils.
 */
public class MessageDialogSessionImplementor extends NativeSipSessionModeImplementor {

  private static final String s_className = MessageDialogSessionImplementor.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(MessageDialogSessionImplementor.class));
  
  private static final String DO_INFO_METHOD_NAME = "doInfo".intern();
  
  /**
   * Only an application/xml body is examined; any other content type is logged and left
   * unanswered, so no response is sent from here.
   */
  public void doInfo(SipServletRequest request) throws ServletException, IOException {
	  if (s_logger.isLoggable(Level.FINER)) {
  		s_logger.entering(s_className, DO_INFO_METHOD_NAME);
  	}
	  
	  if ("application/xml".equalsIgnoreCase(request.getContentType())){
		  Object sipObj = request.getContent();
		  String msgUnparsed = null;
		  // The body may arrive as a String or as raw bytes; bytes are decoded with the platform
		  // default charset. Any other type leaves the text null.
		  if(sipObj.getClass().equals(String.class))
			  msgUnparsed = (String)sipObj;
		  else if(sipObj.getClass().equals(byte[].class))
			  msgUnparsed = new String((byte[])sipObj);
		  String msgParsed = null;
		  // Only keyboard activity (typing) notifications are acknowledged
		  if( typingIM(msgUnparsed) ){
			  // A 200 OK goes back only for typing notifications; other XML bodies get no response
			  // from this method.
			  SipServletResponse response = request.createResponse(SipServletResponse.SC_OK);
			  response.send();
		  } else 
			  s_logger.logp(Level.SEVERE, s_className, DO_INFO_METHOD_NAME, "unrecognized message");
		  
	  }else{
		  s_logger.logp(Level.SEVERE, s_className, DO_INFO_METHOD_NAME, "unrecognized content for INFO message");
	  }
	  
	  if (s_logger.isLoggable(Level.FINER)) {
  		s_logger.exiting(s_className, DO_INFO_METHOD_NAME);
  	}
	  
  }
  
  /**
   * Both substrings must appear anywhere in the text, for example a body holding
   * "KeyboardActivity" and "typing" matches. A null text throws NullPointerException.
   */
  private boolean typingIM(String msg){
	  boolean typing = false;
	  if( (msg.indexOf("KeyboardActivity") != -1) && (msg.indexOf("type") != -1) )
		  typing = true;
	  return typing; 
  }
  
  /**
   * An empty message becomes " ", so the payload is never empty; a null message throws
   * NullPointerException.
   */
  protected String convertMessage(String message) {
    if (message.equals("")) {
      // Empty messages are replaced by a single space
      return " ";
    } else {
      return message;
    }
  }
  
  /**
   * Always returns true; the event is marked as coming from this community before its user format
   * is adjusted.
   */
  public boolean sipInviteExtention(SipServletRequest request, EventImpl event) {
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_className, "sipInviteExtention ", event);
    }  

    //Set name of the Source community as the originator community
    event.setOriginatorCommunityName(_communityName);
    AOLUtils.replaceUserFormatIfNeeded(request, event);
        
    return true;
  }

  /**
   * A 404 whose reason phrase is "Unsupported domain" is retransmitted as an IM; any other
   * status of 300 and above, including any other 404, fails the session start.
   */
  protected void inviteErrorResponse(SipServletResponse response, SipSession session) {
    int statusCode = response.getStatus();
    if (statusCode == SipServletResponse.SC_NOT_FOUND
        && response.getReasonPhrase().equalsIgnoreCase("Unsupported domain")){
      handleUnsupportedDomain(response, statusCode);
    }
    else if (statusCode >=  SipServletResponse.SC_MULTIPLE_CHOICES){
      //Mark the session start as failed, notify the core and invalidate the session
      SessionEventImpl event = (SessionEventImpl) SIPCommonUtils.getEvent(response.getRequest());
      // Status 6 is reported to the core before the application session is invalidated, so the
      // core sees the failure while the session still exists.
      event.setStatus(6, response.getReasonPhrase());
      _gwCore.onStartSession(event);
      session.getApplicationSession().invalidate();
    }
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.exiting(s_className, "handleInviteResponse");
    }
  }

  /**
   * Handles a response reporting an unsupported domain by retransmitting the request as an IM.
   * @param response
   */
  private void handleUnsupportedDomain (SipServletResponse response, int statusCode){
    try{
      EventImpl event = SIPCommonUtils.getEvent(response.getRequest()); 
      event.setStatus(statusCode, "");
      // A true return means the special format was already tried: the session start fails.
      if (AOLUtils.retransmitForIM(response, event, this, ServiceType.IM)){
        event.setStatus(6, response.getReasonPhrase());
        _gwCore.onStartSession((SessionEventImpl) event);
        response.getApplicationSession().invalidate();
      }
    }catch (IOException iox){
      s_logger.logp(Level.SEVERE, s_className, "sipSubscribeResponseExtension", "", iox);
    }
  }

  /**
   * Always returns true after the user name in the request is restored on the event, with mode 1.
   */
  protected boolean sipMessageExtension(SipServletRequest request, ImEventImpl event) {
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.entering(s_className, "sipMessageExtension");
    }  
    AOLUtils.changeUserNameBack(request, event, 1);
    return true;
  }

  /**
   * Creates the INVITE request for a new session from the event of the given response.
   * @param callerId
   * @param callerDn
   * @param calleeId
   * @param sessionTag
   * @param destCommunityName
   * @param proxySAS
   */
  public SipServletRequest createMyTypeSessionInitiatorMethod(String callerId, String callerDn, final String calleeId, String sessionTag,
                                                  String destCommunityName, SipApplicationSession proxySAS,
                                                  int gatewaySessionType, SipServletResponse response) {
    
    // The event carried by the response's request is reused: its status is reset to 0 and its
    // destination community set before the INVITE is built from it.
    SessionEventImpl event = (SessionEventImpl) SIPCommonUtils.getEvent(response.getRequest());
    event.setStatus(0);
    event.setDestinationCommunityName(destCommunityName); //Set the Destination community
    SipServletRequest inviteRequest = createInviteRequest(proxySAS, event, response);    
    // Session properties are tied to the new INVITE's own session, so they must be set after the
    // request exists.
    setSessionProperties(sessionTag, calleeId, proxySAS, inviteRequest.getSession());
    return inviteRequest;
  }

  /* 
   * Get the destination user for the RTC generated invite request
   */
  @Override
  protected String getDestUser(EventImpl event, SipServletResponse response) {
    if (response != null) {
      // When a response is present the destination user comes from it in its special format, not
      // from the event.
      return AOLUtils.prepareSpecialFormatUser(response);
    }
    //No response - use the base class method that will fetch the destinator from the event
    return super.getDestUser(event, response);
  }

  /**
   * Logs entry without a level check, then restores the user name with mode 0; always returns
   * true.
   */
  protected boolean coreInstantMessageExtension(ImEventImpl event, SipServletRequest request) {
    s_logger.entering(s_className, "coreInstantMessageExtension");
    AOLUtils.changeUserNameBack(request, event, 0);
    return true;
  }
}
