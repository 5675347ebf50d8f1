package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of ImListener interface.  It only logs an error
 * for every result event it receives.
 * 
 *
 */
class DefaultImListener implements ImListener {
	
	/**
	 * Messages are keys into the resource bundle from LoggerMultiLangUtil, with the community name
	 * as parameter.
	 */
	private static Logger s_logger = Logger.getLogger(
			DefaultImListener.class.getName(), 
			LoggerMultiLangUtil.getRsrcBundleName(DefaultImListener.class));
	
	/**
	 * No parameter Constructor
	 */
	public DefaultImListener() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImListener#onInstantMessage(com.ibm.rtc.gateway.events.ImEventImpl)
	 */
	public void onInstantMessage(ImEventImpl imEvent){
		
		// Log the error and return
		s_logger.logp(Level.SEVERE, DefaultImListener.class.getName(), 
				"onInstantMessage", "err.DefaultImListener.e1", imEvent.getOriginatorCommunityName());
		return;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImListener#onStartSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void onStartSession(SessionEventImpl sessionEvent){
		
		// Log the error and return
		s_logger.logp(Level.SEVERE, DefaultImListener.class.getName(), 
				"onStartSession", "err.DefaultImListener.e2", sessionEvent.getOriginatorCommunityName());
		return;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.connector.ImListener#onEndSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void onEndSession(SessionEventImpl sessionEvent){

		// Log the error and return
		s_logger.logp(Level.SEVERE, DefaultImListener.class.getName(), 
				"onEndSession", "err.DefaultImListener.e3", sessionEvent.getOriginatorCommunityName());
		return;
	}

	/**
	 * Get the protocol type for this listener.
	 * 
	 * @return int the protocol type for this listener
	 */
	public int getProtocolType() {
		// Returns 0; this listener declares no protocol type of its own.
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
