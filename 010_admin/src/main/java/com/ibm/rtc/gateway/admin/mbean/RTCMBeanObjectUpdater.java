/*
 * Declares how the admin MBean replaces stored configuration objects with edited copies sent by a
 * client. RTCAdminMbean extends this interface, so any class implementing it must offer these
 * typed updates alongside its Map-based updateXJavaObj forms.
 */
package com.ibm.rtc.gateway.admin.mbean;

import com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidProtocolConnectorUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRouteUIDException;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;

import java.rmi.RemoteException;

/** 
 * MBean needs to implement this interface to update the configuration objects
 * from the client side.
 *
 */

public interface RTCMBeanObjectUpdater {

	/**
	 * Each update pairs RemoteException with the invalid-uid exception for its own kind of object.
	 */
	public void updateProtocolConnector(ProtocolConnector protocolConnector) throws RemoteException, InvalidProtocolConnectorUIDException;

	public void updateRoute(Route route) throws RemoteException, InvalidRouteUIDException;

	public void updateCommunity(Community community) throws RemoteException, InvalidCommunityUIDException;

	/**
	 * The community uid comes before the server, so the community uid and the server uid can each
	 * be rejected.
	 */
	public void updateRTCServer(String communityUid, boolean primary, RTCServer rtcServer) throws RemoteException, InvalidCommunityUIDException, InvalidRTCServerUIDException;

	public void updateMessageHandler(MessageHandler messageHandler) throws RemoteException, InvalidMessageHandlerUIDException;

}
