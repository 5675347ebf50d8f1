/*
 * Adapts native SIP presence to the cpim-pidf body format through the base implementor's extension
 * hooks. Outgoing subscribe, unsubscribe and session-expiry requests get an Accept header for that
 * type. For outgoing NOTIFY, the event's status document is converted by RpidRTCHandler writing
 * into STSipPresenceDocument, and the result becomes the body. An incoming NOTIFY of that type is
 * parsed by STSipOutPresenceDocHandler into an RpidPresenceDocument and stored back on the event,
 * while other types get a 406. Each hook returns a boolean, false when the content-type check,
 * conversion or encoding fails.
 */
package com.ibm.rtc.gateway.stsip;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor;
import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;
import com.ibm.rtc.gateway.sip.SIPCommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

public class STSipPresenceImplementor extends NativeSipPresenceImplementor {
	
	private static final String s_className = STSipPresenceImplementor.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(STSipPresenceImplementor.class));

	private static final String SIP_MSG_CPIM_PIDF_CONTENT_TYPE = "application/cpim-pidf+xml";
	
	protected boolean coreSubscribeExtension(EventImpl aEvent,
			SipServletRequest req)  {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "coreSubscribeExtension");
		}
		// The Accept header asks for NOTIFY bodies in the cpim-pidf type only.
		req.setHeader("Accept", SIP_MSG_CPIM_PIDF_CONTENT_TYPE);
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "coreSubscribeExtension");
		}
		return true;
	}

	protected boolean sipOutSessionExpiredExtension(
			SipApplicationSessionEvent event, SipServletRequest req) {
		if (s_logger.isLoggable(Level.FINEST) ) {
			s_logger.log(Level.FINEST, s_className, "sipSessionExpiredExtension");
		}
		req.setHeader("Accept", SIP_MSG_CPIM_PIDF_CONTENT_TYPE);
		return true;
	}

	protected boolean coreUnsubscribeExtension(EventImpl aEvent,
			SipServletRequest req)  {

		if (s_logger.isLoggable(Level.FINEST) ) {
			s_logger.log(Level.FINEST, s_className, "coreUnsubscribeExtension");
		}

		// Unlike the subscribe hook, a null request is tolerated here, and the hook still returns
		// true.
		if (req != null)
			req.setHeader("Accept", SIP_MSG_CPIM_PIDF_CONTENT_TYPE);
		
		return true;
	}

	protected boolean coreNotifyExtension(PresenceEventImpl aEvent,
			SipServletRequest req) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "coreNotifyExtension");
		}
		

		// A null event leaves the empty string, which is sent as an empty body. A null status from
		// a present event makes updateNotifyRequestContent return false.
		String st = ""; // state
		if (aEvent != null)
			st = (String) aEvent.getUserStatus();	
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "coreNotifyExtension");
		}
		return updateNotifyRequestContent(st, req);
	}


	protected boolean coreOnFetchNotifyExtension(PresenceEventImpl aEvent,
			SipServletRequest req) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "coreOnFetchNotifyExtension");
		}
		
		// Same handling as coreNotifyExtension, including the empty string for a null event.
		String st = ""; // state
		if (aEvent != null)
			st = (String) aEvent.getUserStatus();	
		
		

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "coreOnFetchNotifyExtension");
		}
	
		return updateNotifyRequestContent(st, req);
	}
	
    private boolean updateNotifyRequestContent(String st, SipServletRequest req) {
    	if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "updateNotifyRequestContent");
		}
    	      
    	try{
			if (st != null){
				String parsedDoc = st;
				// A non-empty status is parsed as a presence document, and the parse result, cast
				// to String, becomes the body. An empty status is sent unchanged.
				if (!st.equals("")){
	    			// A new document and handler are made on each call, so no state from an
	    			// earlier NOTIFY carries over.
	    			STSipPresenceDocument docServices = new STSipPresenceDocument();
	    			RpidRTCHandler parsingServices = new RpidRTCHandler(docServices);
	        		GeneralConvertor parsers = GeneralConvertor.getInstance();
	    			parsedDoc = (String)parsers.parse(st, parsingServices);
				}
    			req.setContent(parsedDoc, SIP_MSG_CPIM_PIDF_CONTENT_TYPE);
    		}
    		else {
                if (s_logger.isLoggable(Level.FINEST)) {
                    s_logger.exiting(s_className, "updateNotifyRequestContent", "The status was not changed, might be corrupted presence document");
                }    			
                return false;
    		}

    	}catch(UnsupportedEncodingException e) {
    	    // An encoding failure from setContent is logged at SEVERE and reported as false.
    	    s_logger.logp(Level.SEVERE, s_className, "updateNotifyRequestContent", "");
    	    return false;
		}

        return true;
	}

	protected boolean sipNotifyExtension(SipServletRequest req,
			PresenceEventImpl event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "sipNotifyExtension");
		}
		
		boolean   ret = true;
		String    st  = (String) event.getUserStatus();

    	// Any other content type is refused with a 406, and the event's status is left unchanged.
    	if (!req.getContentType().equals(SIP_MSG_CPIM_PIDF_CONTENT_TYPE)) {
            // send 406: Not Acceptable
            SipServletResponse response =  req.createResponse(406);
    		SIPCommonUtils.sendMessage(response);
            ret = false;
            if (s_logger.isLoggable(Level.FINEST)) {
	            s_logger.logp(Level.FINEST, s_className, "doNotify", "Not acceptable notify format");
	        }
    	} else {
    		// The event's status is reparsed. The handler copies the first status and description
    		// into the RPID document, and the parse result replaces the event's status.
    		RpidPresenceDocument pdoc = new RpidPresenceDocument();
    		STSipOutPresenceDocHandler parser = new STSipOutPresenceDocHandler(pdoc);
    		GeneralConvertor parsers = GeneralConvertor.getInstance();
	    	
    		st = (String) parsers.parse(st, parser);
	    	
    		// A null parse result is treated as a damaged document: the event keeps its old status
    		// and false is returned.
    		if (st != null) {
    			event.setUserStatus(st);
	    		if (s_logger.isLoggable(Level.FINEST)) {
		            s_logger.exiting(s_className, "sipNotifyExtension", "Changed status to " + st);
		        }
    		}
	    	else {
			        if (s_logger.isLoggable(Level.FINER)) {
			            s_logger.exiting(s_className, "sipNotifyExtension", "The status was not changed, might be corrupted presence document");
			        }
	    		ret = false;
	    	}
    	}
		return ret;

	}


	protected boolean sipNotifyTerminated(SipServletRequest req) {
		if (s_logger.isLoggable(Level.FINEST) ) {
			s_logger.logp(Level.FINEST, s_className, "sipNotifyTerminated", "Returning true");
	    }
		// The terminating NOTIFY is labelled with the cpim-pidf type, and its body is left as it
		// is.
		req.setContentType(SIP_MSG_CPIM_PIDF_CONTENT_TYPE);
    	return true;
	}

	/**
	 * Returns true and leaves the response and event unchanged, as coreOnSubscribeExtension does.
	 */
	protected boolean sipSubscribeResponseExtension(SipServletResponse resp,
			EventImpl evt)  {
		if (s_logger.isLoggable(Level.FINEST) ) {
			s_logger.logp(Level.FINEST, s_className, "sipSubscribeResponseExtension", "Returning true");
	    }
		return true;
	}

	protected boolean coreOnSubscribeExtension(EventImpl evt,
			SipServletResponse resp)  {
		if (s_logger.isLoggable(Level.FINEST) ) {
			s_logger.logp(Level.FINEST, s_className, "coreOnSubscribeExtension", "Returning true");
	    }
		return true;
	}
}
