/*
 * Lets scripts turn connector, community, handler and RTC server names into uids, and read the
 * local and clearing-house community names and uids.
 */
package com.ibm.rtc.gateway.admin.mbean;

import java.rmi.RemoteException;

public interface RTCMBeanScriptHelper {

	public String getProtocolConnectorUidFromName(String connectorName)
			throws RemoteException, IllegalArgumentException;

	public String getCommunityUidFromName(String communityName)
			throws RemoteException, IllegalArgumentException;

	public String getMessageHandlerUidFromName(String messageHandlerName)
			throws RemoteException, IllegalArgumentException;

	/**
	 * An RTC server name is resolved together with its community name and direct flag.
	 */
	public String getRTCServerUidFromName(String communityName, boolean direct,
			String rtcServerName) throws RemoteException,
			IllegalArgumentException;

	public String getRouteUidFromCommunityUids(String firstCommunity,
			String secondCommunity) throws RemoteException,
			IllegalArgumentException;
	
	/**
	 * The signature matches RTCAdminMbean, so a class implementing both interfaces satisfies both
	 * with one method.
	 */
	public String getLocalCommunityName() throws RemoteException;

	public String getLocalCommunityUid() throws RemoteException;

	public String getClearingHouseCommunityUid() throws RemoteException;

	public String getClearingHouseCommunityName() throws RemoteException;

}
