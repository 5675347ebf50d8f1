package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DefaultImService defines default behavior for events incoming from the
 * core: each event is rejected as not supported and returned to the core.
 * Implements {@link ImService ImService} interface.
 * 
 * @see ImService
 *
 */
class DefaultImService implements ImService {
	
	/**
	 * The core is fetched once, when the instance is created, and receives every rejected event.
	 */
	private CoreImpl _core = CoreImpl.getInstance();
	
	private static Logger s_logger = Logger.getLogger(
			DefaultImService.class.getName(), 
			LoggerMultiLangUtil.getRsrcBundleName(DefaultImService.class));

	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImService#instantMessage(com.ibm.rtc.gateway.events.ImEventImpl)
	 */
	public void instantMessage(ImEventImpl imEvent){
		// This text goes to the event status; the log uses the bundle key instead.
		String errMsg = "The designated " + imEvent.getDestinationCommunityName() + 
		" connector does not support the action of IM.";
		s_logger.logp(Level.SEVERE, DefaultImService.class.getName(), 
				"instantMessage", "err.DefaultImService.e1", imEvent.getDestinationCommunityName());
		// Status 2 marks the event as rejected before it is handed back.
		imEvent.setEventStatus(2, errMsg);
		// The event goes back through the core's result path, so the originator gets an answer
		// rather than silence.
		_core.onInstantMessage(imEvent);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImService#startSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void startSession(SessionEventImpl sessionEvent){
		String errMsg = "The designated " + sessionEvent.getDestinationCommunityName() + 
		" connector does not support the action of Start Session.";
		s_logger.logp(Level.SEVERE, DefaultImService.class.getName(), 
				"startSession", "err.DefaultImService.e2", sessionEvent.getDestinationCommunityName());
		sessionEvent.setEventStatus(2, errMsg);
		_core.onStartSession(sessionEvent);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImService#endSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void endSession(SessionEventImpl sessionEvent){
		String errMsg = "The designated " + sessionEvent.getDestinationCommunityName() + 
		" connector does not support the action of End Session.";
		s_logger.logp(Level.SEVERE, DefaultImService.class.getName(), 
				"endSession", "err.DefaultImService.e3", sessionEvent.getDestinationCommunityName());
		sessionEvent.setEventStatus(2, errMsg);
		_core.onEndSession(sessionEvent);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.BasicService#getProtocolType()
	 */
	public int getProtocolType() {
		// Returns 0; this default service declares no protocol type of its own.
		return 0;
	}

	/**
	 * End all work and clean up anything currently in working state.
	 * 
	 */
	public void terminate() {
		// Nothing to be done here
	}

}
