/*
 * Records statistics for one presence subscription: the subscribing and notified users, flags for
 * whether a notification and an unsubscribe were sent and confirmed, and snapshots of the
 * subscribe and notify events before and after plugin processing. Subscribe snapshots go through
 * the inherited before/after-plugin storage and are read back cast to PresenceEventImpl. Notify
 * snapshots are held in this class's own fields. Every setter and getter works on its own, and no
 * call order is enforced between them.
 */
package com.ibm.rtc.gateway.stats;

import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;

import java.util.logging.Logger;

public class SubscriptionInfo extends StatisticInfoBasicObject{
	
	private static final String s_className = SubscriptionInfo.class.getName();
	
	private static final Logger _logger = Logger.getLogger(s_className);
	     
	
	/**
	 * All four flags start false and change only through their setters, which do not touch one
	 * another, so a confirmed flag can be true while its matching sent flag is false.
	 */
	private boolean _wasNotificationSent = false;
	private boolean _wasNotificationConfirmed = false;
	private boolean _wasUnsubscribe = false;
	private boolean _wasUnsubscribeConfirmed = false;
	
	/**
	 * Both stay null until the matching setter runs, which stores a new PresenceEventImpl built
	 * from its argument rather than the caller's reference.
	 */
	private PresenceEventImpl _notifyEventBeforePlugins = null;
	private PresenceEventImpl _notifyEventAfterPlugins = null;
	
	public SubscriptionInfo( String userSubscribe)
	{
		super(userSubscribe);
		
	}

	public boolean getWasUnsubscribe()
	{
		return _wasUnsubscribe;
	}
	
	public boolean getWasUnsubscribeConfirmed()
	{
		return _wasUnsubscribeConfirmed;
	}
	
	
	public void setWasUnsubscribe(boolean isNotify)
	{
		_wasUnsubscribe = isNotify;
	}
	
	public void setWasUnsubscribeConfirmed(boolean isNotify)
	{
		_wasUnsubscribeConfirmed = isNotify;
	}
	
	
	
	public void setSubscribeEventBeforePlugins(EventImpl eventBeforePlugin)
	{
		_logger.entering(s_className, "setSubscribeEventBeforePlugins");
		
		// Stores through the inherited before-plugins slot that getSubscribeEventBeforePlugins
		// reads back; setSubscribeEventAfterPlugins passes the same argument 2.
		setEventBeforePlugins(eventBeforePlugin, 2);
		
	}
	
	public void setSubscribeEventAfterPlugins(EventImpl eventAfterPlugin)
	{
		_logger.entering(s_className, "setSubscribeEventAfterPlugins");
		
		setEventAfterPlugins(eventAfterPlugin, 2);
	}
		
	
	public void setNotifyEventBeforePlugins(PresenceEventImpl eventBeforePlugin)
	{
		_logger.entering(s_className, "setNotifyEventBeforePlugins");
		_notifyEventBeforePlugins = new PresenceEventImpl(eventBeforePlugin); 
	}
	
	public void setNotifyEventAfterPlugins(PresenceEventImpl eventAfterPlugin)
	{
		_logger.entering(s_className, "setNotifyEventAfterPlugins");
		_notifyEventAfterPlugins = new PresenceEventImpl(eventAfterPlugin);
	}
	
	public PresenceEventImpl getSubscribeEventBeforePlugins()
	{
		_logger.entering(s_className, "getSubscribeEventBeforePlugins");
		
		// The cast succeeds only when the stored event is a PresenceEventImpl or null, so the
		// subscribe setters, though they accept any EventImpl, need presence events for these
		// getters to work.
		return (PresenceEventImpl)getEventBeforePlugins();
	}
	
	public PresenceEventImpl getSubscribeEventAfterPlugins()
	{
		_logger.entering(s_className, "getSubscribeEventAfterPlugins");
		
		// This returns the copy recorded through setSubscribeEventAfterPlugins.
		return (PresenceEventImpl) getEventAfterPlugins();
	}
	
	public PresenceEventImpl getNotifyEventBeforePlugins()
	{
		_logger.entering(s_className, "getNotifyEventBeforePlugins");
		
		return _notifyEventBeforePlugins;
	}
	
	public PresenceEventImpl getNotifyEventAfterPlugins()
	{
		_logger.entering(s_className, "getNotifyEventAfterPlugins");
		
		return _notifyEventAfterPlugins;
	}
	
	public String getUserSubscribe()
	{
		_logger.entering(s_className, "getUserSubscribe");
		// The subscribing user lives in the inherited _fromUser field and the notified user in
		// _toUser.
		return _fromUser;
	}
	
	public void setUserSubscribe(String userSubscribe)
	{
		_logger.entering(s_className, "setUserSubscribe");
		_fromUser = userSubscribe;
	}
	
	public String getUserNotify()
	{
		_logger.entering(s_className, "getUserNotify");
		return _toUser;
	}
	
	public void setUserNotify(String userNotify)
	{
		_logger.entering(s_className, "setUserNotify");
		_toUser = userNotify;
	}
	
	public boolean getWasNotify()
	{
		_logger.entering(s_className, "getIsNotify");
		return _wasNotificationSent;
	}
	
	public boolean getWasNotifyConfirmed()
	{
		_logger.entering(s_className, "getIsNotifyConfirmed");
		return _wasNotificationConfirmed;
	}
	
	
	public void setWasNotify(boolean isNotify)
	{
		_logger.entering(s_className, "setWasNotify");
		_wasNotificationSent = isNotify;
	}
	
	public void setIsNotifyConfirmed(boolean isNotifyConfirmed)
	{
		_logger.entering(s_className, "setIsNotifyConfirmed");
		_wasNotificationConfirmed = isNotifyConfirmed;
	}
	
	
	public void addErrorMessage (String errorMessage, boolean subscribe)
	{
		// Appends to the inherited _errors list the same way whether subscribe is true or false.
		_errors.add(errorMessage);
	}
	

}
