/*
 * Factory that returns a fresh model implementation from each create call, one method per model
 * interface; the shared INSTANCE is what save code passes to HashUtil.convertFromHash when
 * rebuilding typed objects from the maps an MBean operation returns.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;

public class RTCAdminFactoryImpl implements RTCAdminFactory {
	/**
	 * One instance suffices, since no method reads or writes any field.
	 */
	final public static RTCAdminFactory INSTANCE = new RTCAdminFactoryImpl();
	
	public RTCServer createRTCServer() {
		return new RTCServerImpl();
	}
	
	public ConfigurationManager createConfigurationManager() {
		return new ConfigurationManagerImpl();
	}
		
	public ProtocolConnector createProtocolConnector() {
		return new ProtocolConnectorImpl();
	}
	
	public Community createCommunity() {
		return new CommunityImpl();
	}
	
	public CustomProperty createCustomProperty() {
		return new CustomPropertyImpl();
	}
	
	public MessageHandler createMessageHandler() {
		return new MessageHandlerImpl();
	}
	
	public Route createRoute() {
		return new RouteImpl();
	}
}
