/*
 * Measures round-trip time, pending counts and errors for SIP IM, NOTIFY, SUBSCRIBE and
 * un-subscribe traffic in both directions between the gateway and native SIP clients, through one
 * shared instance. A request handler stamps the request (or, for NOTIFY toward the core, its
 * session) with the current time under CREATE_TIME and raises the matching SipStatsBase pending
 * count. The response handler reads that stamp back, lowers the pending count, files the elapsed
 * milliseconds into the tracker's histogram and lets the tracker decide whether to log a report.
 * Most error handlers count a failure, lower the pending count and return the elapsed time to the
 * caller instead of recording it. The request handler must therefore run before its response or
 * error handler for any timing to appear.
 */
package com.ibm.rtc.gateway.nativesip.stat;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSession;

public class SIPStatCollector
{
     /**
      * Created eagerly during class initialization, so GetInstance never returns null and needs no
      * locking of its own.
      */
     private static SIPStatCollector s_singleton = new SIPStatCollector();
     public static String s_className = SIPStatCollector.class.getSimpleName();
     private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(SIPStatCollector.class));
     /**
      * Attribute key shared by the request and response sides: the request side stores a Long
      * millisecond timestamp under it and the response and error sides read it back, so changing
      * it on one side quietly stops all timing.
      */
     static String CREATE_TIME = "CREATE_TIME";

     /**
      * One tracker per message type and direction. The ...fromCore request and response handlers
      * feed the RTCGW-->NSIP trackers, and the ...2Core ones feed the NSIP-->RTCGW trackers. Each
      * label becomes the logger name printed at the head of that tracker's reports.
      */
     private final SipStatsBase _gw2ClientIM = new SipStatsBase("RTCGW-->NSIP IM");
     private final SipStatsBase _client2gwIM = new SipStatsBase("NSIP-->RTCGW IM");
     private final SipStatsBase _gw2ClientNotify = new SipStatsBase("RTCGW-->NSIP NOTIFY");
     private final SipStatsBase _client2gwNotify = new SipStatsBase("NSIP-->RTCGW NOTIFY");
     private final SipStatsBase _gw2ClientSubs = new SipStatsBase("RTCGW-->NSIP SUBSCRIBE");
     private final SipStatsBase _client2gwSubs = new SipStatsBase("NSIP-->RTCGW SUBSCRIBE");
     private final SipStatsBase _gw2ClientunSubs = new SipStatsBase("RTCGW-->NSIP UN-SUBSCRIBE");
     private final SipStatsBase _client2gwunSubs = new SipStatsBase("NSIP-->RTCGW UN-SUBSCRIBE");



    /**
     * All callers get this same instance and so share every tracker's counters.
     */
    public static SIPStatCollector GetInstance()
    {
        return s_singleton;
    }

    private SIPStatCollector()
    {
    }


    /**
     * Starts timing an IM from the native SIP client toward the core; a null request changes
     * nothing. The timestamp is set before the pending count is raised, so if setAttribute throws,
     * the count stays untouched and the later response finds no stamp.
     */
    public void processIM2Core(SipServletRequest request)
    {
        try {
            if (request != null) {
                request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
                _client2gwIM.incToBeProcessed();
            }
    	} catch (IllegalStateException e) {
    		// Only IllegalStateException is caught here and in the other handlers, and it is
    		// logged at FINEST with an empty message; any other runtime exception reaches the
    		// caller.
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIM2Core", "");
    		}
    	}
    }

    /**
     * Finishes timing for the request that this response answers. For example, a request stamped
     * at 10,000 ms and answered at 12,300 ms records 2,300 ms, which lands in the 1-5s bucket. The
     * stamp is not cleared, so each call with a response to the same request records again.
     */
    public void processIM2Core(SipServletResponse response)
    {
        try {
        	if (response != null) {
        		SipServletRequest req = response.getRequest();

        		Long createTime = (Long)req.getAttribute(CREATE_TIME);

        		// A missing stamp means the request never went through the matching request
        		// handler, and skipping it keeps the pending count from dropping without a
        		// matching rise.
        		if (createTime != null) {
               
        			_client2gwIM.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_client2gwIM.addEntry(elapsed);
        			_client2gwIM.printStatistics();
        		}
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIM2Core", "");
    		}
    	}
    }

    /**
     * The error is counted before the try, so it is counted even for a null request. The pending
     * count is lowered for any non-null request, stamped or not. Returns the milliseconds since
     * the stamp, or 0 for a null or unstamped request or an IllegalStateException; that time goes
     * back to the caller and is not added to the histogram.
     */
    public long processIMErr2Core(SipServletRequest request) {
    	_client2gwIM.incErrorsCounter();
        try {
        	if (request == null) {
        		return 0;
        	}
        
	        _client2gwIM.decToBeProcessed();
	        
	        Long createTime = (Long)request.getAttribute(CREATE_TIME);
	        
	        if (createTime == null)
	            return 0;
	        
	        return System.currentTimeMillis() - createTime.longValue();
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIMErr2Core", "");
    		}
    	}
    	return 0;
    }

 
    /**
     * Same stamping as processIM2Core, counted on the RTCGW-->NSIP IM tracker.
     */
    public void processIMfromCore(SipServletRequest request)
    {
        try {
        	if (request != null) {
        		request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
        		_gw2ClientIM.incToBeProcessed();
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIMfromCore", "");
    		}
    	}
    }

    /**
     * Records a time only when response.getRequest() carries a CREATE_TIME stamp, normally one set
     * by processIMfromCore.
     */
    public void processIMfromCore(SipServletResponse response)
    {
        try {
        	if (response != null) {
        		SipServletRequest req = response.getRequest();
        		Long createTime = (Long)req.getAttribute(CREATE_TIME);
        		if (createTime != null){
        			_gw2ClientIM.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_gw2ClientIM.addEntry(elapsed);
        			_gw2ClientIM.printStatistics();
        		}
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIMfromCore", "");
    		}
    	}
    }


   
    /**
     * Follows the same order as processIMErr2Core on the RTCGW-->NSIP IM tracker: the error is
     * counted even for a null request, and the pending count is lowered for any non-null one.
     */
    public long processIMErrFromCore(SipServletRequest request)
    {
    	_gw2ClientIM.incErrorsCounter();
        try {
        	if (request == null) {
        		return 0;
        	}
        	
        	_gw2ClientIM.decToBeProcessed();
        	
        	Long createTime = (Long)request.getAttribute(CREATE_TIME);
        	
        	if (createTime == null)
        		return 0;
        	
        	return System.currentTimeMillis() - createTime.longValue();
    
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processIMErrFromCore", "");
    		}
    	}
    	return 0;
    }
    
    /**
     * Same sequence as the IM error handlers, applied to the RTCGW-->NSIP NOTIFY tracker.
     */
    public long processNotifyfromCoreErr(SipServletRequest request)
    {
    	_gw2ClientNotify.incErrorsCounter();
        try {
        	if (request == null) {
        		return 0;
        	}
        
        	_gw2ClientNotify.decToBeProcessed();
	        
	        Long createTime = (Long)request.getAttribute(CREATE_TIME);
	        
	        if (createTime == null)
	            return 0;
	        
	        return System.currentTimeMillis() - createTime.longValue();
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotifyfromCoreErr", "");
    		}
    	}
    	return 0;
    }

    /**
     * Same sequence as the IM error handlers, applied to the NSIP-->RTCGW NOTIFY tracker, with the
     * stamp read from the request itself.
     */
    public long processNotify2CoreErr(SipServletRequest request)
    {
    	_client2gwNotify.incErrorsCounter();
        try {
        	if (request == null) {
        		return 0;
        	}
        
        	_client2gwNotify.decToBeProcessed();
	        
	        Long createTime = (Long)request.getAttribute(CREATE_TIME);
	        
	        if (createTime == null)
	            return 0;
	        
	        return System.currentTimeMillis() - createTime.longValue();
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotify2CoreErr", "");
    		}
    	}
    	return 0;
    }

    /**
     * Stamps the SIP session instead of the request, and only when the session has an id. The
     * response handler below reads the stamp back through response.getSession(). Because the
     * session is shared, a later NOTIFY on it overwrites the stamp, and timing then runs from the
     * most recent one.
     */
    public void processNotify2Core(SipServletRequest request)
    {
        try {
        	if (request.getSession().getId() != null) {
        		request.getSession().setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
        		_client2gwNotify.incToBeProcessed();
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotify2Core", "");
    		}
    	}
    }

    /**
     * A null session or a missing stamp leaves every counter unchanged. The session attribute is
     * not removed afterwards.
     */
    public void processNotify2Core(SipServletResponse response)
    {
        try {
        	SipSession session = response.getSession();
        	if (session != null) {
        		Long createTime = (Long)session.getAttribute(CREATE_TIME);
        		if (createTime != null){
        			_client2gwNotify.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_client2gwNotify.addEntry(elapsed);
        			_client2gwNotify.printStatistics();
        		}
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotify2Core", "");
    		}
    	}
    }
    
    
    /**
     * Splits a SUBSCRIBE by its Expires value. Expires 3600 is timed on the SUBSCRIBE tracker, and
     * an absent header, which getExpires reports as -1, goes there too. Expires 0 is handed to
     * processUnSubs2Core and timed on the UN-SUBSCRIBE tracker.
     */
    public void processSubs2Core(SipServletRequest request) {
        try {
        	if (request == null) {
        		return;
        	}
        	
        	if (request.getExpires() != 0) {
        		request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
        		_client2gwSubs.incToBeProcessed();
        	}else {
        		processUnSubs2Core(request);
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubs2Core", "");
    		}
    	}
    }
       
    /**
     * Repeats the Expires test on the original request, so the response is closed on the same
     * tracker that counted the request.
     */
    public void processSubs2Core(SipServletResponse response)
    {
        try {
        	if (response == null) {
        		return;
        	}
        	
        	if (response.getRequest().getExpires() != 0) {
        		Long createTime = (Long)response.getRequest().getAttribute(CREATE_TIME);
        		if (createTime != null) {
        			_client2gwSubs.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_client2gwSubs.addEntry(elapsed);
        			_client2gwSubs.printStatistics();
        		}
        	}else {
        		processUnSubs2Core(response);
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubs2Core", "");
    		}
    	}
    }
       
    
    /**
     * Reached directly or through processSubs2Core when Expires is 0. Calling both for one request
     * raises the un-subscribe pending count twice.
     */
    public void processUnSubs2Core(SipServletRequest request) {
        try {
			if (request != null) {
				request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
				_client2gwunSubs.incToBeProcessed();
			}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processunSubs2Core", "");
    		}
    	}
    }

    /**
     * Closes the un-subscribe timing; the stamp check keeps a response to an unstamped request
     * from lowering the count.
     */
    public void processUnSubs2Core(SipServletResponse response)
    {
        try {
			if (response != null) {
				SipServletRequest req = response.getRequest();
				Long createTime = (Long)req.getAttribute(CREATE_TIME);
				if (createTime != null) {
					_client2gwunSubs.decToBeProcessed();
					long elapsed = System.currentTimeMillis() - createTime.longValue();
					_client2gwunSubs.addEntry(elapsed);
					_client2gwunSubs.printStatistics();
				}
			}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processunSubs2Core", "");
    		}
    	}
    }


    /**
     * Outgoing counterpart of processSubs2Core: nonzero Expires goes to the RTCGW-->NSIP SUBSCRIBE
     * tracker and 0 goes to processUnSubsfromCore.
     */
    public void processSubsfromCore(SipServletRequest request)
    {
        try {
    	
        	if (request == null) {
        		return;
        	}
        	
        	if (request.getExpires() != 0) {
        		request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
        		_gw2ClientSubs.incToBeProcessed();
        	}else {
        		processUnSubsfromCore(request);
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubsfromCore", "");
    		}
    	}
    }
       
    /**
     * Uses the same Expires test as processSubs2Core(response), so the response is closed on the
     * tracker that counted its request.
     */
    public void processSubsfromCore(SipServletResponse response)
    {
        try {
        	if (response == null) {
        		return;
        	}
        	
        	if (response.getRequest().getExpires() != 0) {
        		Long createTime = (Long)response.getRequest().getAttribute(CREATE_TIME);
        		if (createTime != null) {
        			_gw2ClientSubs.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_gw2ClientSubs.addEntry(elapsed);
        			_gw2ClientSubs.printStatistics();
        		}
        	}else {
        		processUnSubsfromCore(response);
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubsfromCore", "");
    		}
    	}
    }

    /**
     * Stamps an outgoing un-subscribe and raises the RTCGW-->NSIP UN-SUBSCRIBE pending count.
     */
    public void processUnSubsfromCore(SipServletRequest request) {
        try {
			if (request != null) {
				request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
				_gw2ClientunSubs.incToBeProcessed();
			}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processUnSubsfromCore", "");
    		}
    	}
    }

    /**
     * Records only for a stamped request, mirroring processUnSubs2Core(response).
     */
    public void processUnSubsfromCore(SipServletResponse response)
    {
        try {
			if (response != null) {
				SipServletRequest req = response.getRequest();
				Long createTime = (Long)req.getAttribute(CREATE_TIME);
				if (createTime != null){
					_gw2ClientunSubs.decToBeProcessed();
					long elapsed = System.currentTimeMillis() - createTime.longValue();
					_gw2ClientunSubs.addEntry(elapsed);
					_gw2ClientunSubs.printStatistics();
				}
			}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processUnSubsfromCore", "");
    		}
    	}
    }

    /**
     * Counts the error, then returns the milliseconds since the stamp, or 0 for a null or
     * unstamped request; no pending count is changed here.
     */
    public long processSubsfromCoreErr(SipServletRequest request)
    {
    	_client2gwSubs.incErrorsCounter();
        try {
        	if (request == null) {
        		return 0;
        	}
        	
        	Long createTime = (Long)request.getAttribute(CREATE_TIME);
        	
        	if (createTime == null)
        		return 0;
        	
        	return System.currentTimeMillis() - createTime.longValue();
    
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubsfromCoreErr", "");
    		}
    	}
    	return 0;
    }
    
    /**
     * The error is counted inside the try and before the Expires test. An Expires 0 request is
     * therefore counted here and again on the un-subscribe tracker by processUnSubs2CoreErr, whose
     * result is returned unchanged.
     */
    public long processSubs2CoreErr(SipServletRequest request)
    {
    	try {
    		_gw2ClientSubs.incErrorsCounter();
        	if (request == null) {
        		return 0;
        	}

        	if (request.getExpires() == 0) {
        		return processUnSubs2CoreErr(request);
        	}
			
        	_gw2ClientSubs.decToBeProcessed();
        	
        	Long createTime = (Long)request.getAttribute(CREATE_TIME);
        	
        	if (createTime == null)
        		return 0;
        	
        	return System.currentTimeMillis() - createTime.longValue();
    
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processSubs2CoreErr", "");
    		}
    	}
    	return 0;
    	
    }
    
    
    
    /**
     * Same error sequence as the other handlers: the error is counted, the pending count is
     * lowered for a non-null request, and the elapsed time or 0 is returned.
     */
    public long processUnSubs2CoreErr(SipServletRequest request) {
    	try {
    		_gw2ClientunSubs.incErrorsCounter();
    		if (request == null) {
    			return 0;
	        }
        
    		_gw2ClientunSubs.decToBeProcessed();
    		Long createTime = (Long)request.getAttribute(CREATE_TIME);
	        
    		if (createTime == null) {
    			return 0;
    		}
    		return System.currentTimeMillis() - createTime.longValue();
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processUnSubs2CoreErr", "");
    		}
    	}
    	return 0;
    }

    /**
     * Stamps an outgoing NOTIFY and raises the RTCGW-->NSIP NOTIFY pending count.
     */
    public void processNotifyfromCore(SipServletRequest request)
    {
        try {
        	if (request != null) {
        		request.setAttribute(CREATE_TIME, new Long(System.currentTimeMillis()));
        		_gw2ClientNotify.incToBeProcessed();
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotifyfromCore", "");
    		}
    	}
    }
    
    /**
     * Closes outgoing NOTIFY timing when the original request carries a stamp.
     */
    public void processNotifyfromCore(SipServletResponse response)
    {
        try {
        	if (response != null) {
        		SipServletRequest req = response.getRequest();
        		Long createTime = (Long)req.getAttribute(CREATE_TIME);
        		if (createTime != null){
        			_gw2ClientNotify.decToBeProcessed();
        			long elapsed = System.currentTimeMillis() - createTime.longValue();
        			_gw2ClientNotify.addEntry(elapsed);
        			_gw2ClientNotify.printStatistics();
        		}
        	}
    	} catch (IllegalStateException e) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "processNotifyfromCore", "");
    		}
    	}
    }
    
    
    
    /**
     * Read once during class initialization, so setting the stats property later has no effect,
     * although this public field can still be reassigned. ENABLE_STAT_FLAG is a compile-time
     * constant, so checkStatFlag already sees its value even though it is declared below.
     */
    public static boolean isEnabled = checkStatFlag();
    public final static String ENABLE_STAT_FLAG = "stats";
    
    /**
     * Only these two wrappers consult isEnabled; the instance handlers above record whenever they
     * are called.
     */
    public static void statCollectorForSubscribe(SipServletResponse response) {
    	if(isEnabled) {
    		GetInstance().processSubsfromCore(response);
    	}
    }
    
    public static void statCollectorForNotify(SipServletResponse response) {
    	if (isEnabled) {
    		GetInstance().processNotifyfromCore(response);
    		}
    }
    
    /**
     * Returns true only for the exact, case-sensitive value "true", as in -Dstats=true. "TRUE",
     * "yes" or a missing property leave statistics disabled.
     */
    static boolean checkStatFlag() {
    	String str = System.getProperty(ENABLE_STAT_FLAG);
    	
    	if (str != null && str.equals("true"))
    		return true;
    	else
    		return false;
    }

}
