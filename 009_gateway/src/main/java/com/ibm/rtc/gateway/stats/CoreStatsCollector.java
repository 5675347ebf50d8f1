/*
 * Declares the gateway statistics read interface: Hashtable views linking subscriptions, IMs,
 * users and notifications, plus string user lists whose reset methods pair with their getters.
 */
package com.ibm.rtc.gateway.stats;

import java.util.Hashtable;

public interface CoreStatsCollector {

	public Hashtable getSubscriptionsUsers();

	public Hashtable getIMsUsers();
	
	public Hashtable getUsersSubscriptions();
	
	public Hashtable getUsersIMs();
	
	public Hashtable getSubscriptionsInfo();
	
	public Hashtable getIMsInfo();

	public String getUsersList();

	public String getIMUsersList();

	public void resetUsersList();

	public void resetIMUsersList();
	
	public Hashtable getNotifications();

}
