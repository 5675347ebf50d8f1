/*
 * Base statistics record for one gateway request. It holds a session id, a start time formatted at
 * construction, sender and recipient, a request id, an end time, a confirmation flag, collected
 * errors, and event objects taken before and after plugin processing. Subclasses add their own
 * message or status fields.
 */
package com.ibm.rtc.gateway.stats;

import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatisticInfoBasicObject {
	private static final String s_className = StatisticInfoBasicObject.class.getName();
	private static final Logger _logger = Logger.getLogger(s_className);
	/**
	 * Set from the constructor argument, which subclasses pass through as their name.
	 */
	protected String _sessionId = null;
	protected String _fromUser = "";
	protected String _toUser = "";
	protected boolean _isConfirmed = false;
	/**
	 * Formatted once, with the default locale's date-time style; _endTime instead holds whatever
	 * string the caller supplies.
	 */
	private String _startTime = "";
	private String _requestId = "";
	private String _endTime = "";
	
	/**
	 * Protected so subclasses such as IMInfo can add to it directly; addError re-creates it if it
	 * is null.
	 */
	protected Collection _errors = new ArrayList();
	private EventImpl _eventBeforePlugins = null;
	private EventImpl _eventAfterPlugins = null;
	
	/**
	 * Event codes used by the two setEvent methods to choose the event class; PRESENCE and
	 * SUBSCRIPTION both build a SubscriptionEventImpl.
	 */
	protected static final int PRESENCE = 0;
	protected static final int SESSION = 1;
	protected static final int SUBSCRIPTION = 2;
	
	public StatisticInfoBasicObject(String sessionId) {
		long timeStemp = System.currentTimeMillis();
		// DateFormat.format(Object) accepts a Number as epoch milliseconds, so the boxed Long is
		// formatted as the current date and time.
		Long temp = new Long(timeStemp);
		_startTime = DateFormat.getDateTimeInstance().format(temp);
		_sessionId  = sessionId;
		
	}
	public String getRequestId() {
		return _requestId ;
	}
	
	public void setRequestId(String requestId) {
		_requestId = requestId;
	}
	
	public void setEndTime(String endTime) {
		_endTime = endTime;
	}

	public String getEndTimeStamp() {
		return _endTime;
	}
	
	public Collection getErrors() {
		return _errors;
	}

	public void addError(String error ) {
		if (_errors == null) {
			_errors = new ArrayList();
		} 
		_errors.add(error);
	}
	
	/**
	 * Stores a new event built through the matching class's constructor instead of the passed
	 * reference. The event's runtime type must fit the cast for the code, or a ClassCastException
	 * is thrown. An unknown code leaves the field unchanged.
	 */
	public void setEventBeforePlugins(EventImpl event, int EventCode) {
		_logger.entering(s_className, "setEventBeforePlugins");
		switch (EventCode) {
		case PRESENCE:
			_eventBeforePlugins = new SubscriptionEventImpl ((SubscriptionEventImpl) event);
			break;
		case SESSION:
			_eventBeforePlugins = new SessionEventImpl ((SessionEventImpl) event);
			break;
		case SUBSCRIPTION:
			_eventBeforePlugins = new SubscriptionEventImpl ((SubscriptionEventImpl) event);
			break;
		default:;
		}
		 
		
	}
	
	public void setEventAfterPlugins(EventImpl event, int EventCode) {

		_logger.entering(s_className, "setEventAfterPlugins");
		// Community names are logged at FINEST only when both are set.
		if ((event.getOriginatorCommunityName() != null) && (event.getDestinationCommunityName() != null)){
			StringBuffer communities = new StringBuffer ("The communities after the plugins are: orig Community -");
			communities.append(event.getOriginatorCommunityName()).append(", Destination Community - ").append(event.getDestinationCommunityName());
			_logger.logp(Level.FINEST, s_className, "setEventAfterPlugins", communities.toString());
		}
		
		switch (EventCode) {
		case PRESENCE:
			// Same code-to-class mapping as setEventBeforePlugins, so the before and after
			// snapshots use the same class for a given code.
			_eventAfterPlugins = new SubscriptionEventImpl ((SubscriptionEventImpl) event);
			break;
		case SESSION:
			_eventAfterPlugins = new SessionEventImpl ((SessionEventImpl) event);
			break;
		case SUBSCRIPTION:
			_eventAfterPlugins = new SubscriptionEventImpl ((SubscriptionEventImpl) event);
			break;
		default:;
		}		
	}
	
	public EventImpl getEventBeforePlugins( ) {
		_logger.entering(s_className, "getEventBeforePlugins");
		return _eventBeforePlugins;
	}
	
	public EventImpl getEventAfterPlugins( ) {
		 _logger.entering(IMInfo.class.getName(), "getEventAfterPlugins");
		return _eventAfterPlugins;		
	}
	public String getTimeStemp() {
		return _startTime;
	}
	
	public String getSessionId() {
		return _sessionId;
	}
	
	public String getFromUser() {
		return _fromUser;
	}
	
	public void setFromUser(String fromUser) {
		_fromUser = fromUser;
	}
	
	public String getToUser() {
		return _toUser;
	}
	
	public void setToUser(String toUser) {
		_toUser = toUser;
	}
	
	public boolean isConfirmed() {
		return _isConfirmed;
	}
	
	public void setIsConfirmed(boolean isConfirmed) {
		_isConfirmed = isConfirmed;
	}
}
