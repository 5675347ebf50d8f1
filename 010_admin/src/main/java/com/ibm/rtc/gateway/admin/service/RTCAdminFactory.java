/*
 * Declares one no-argument creation method per admin model type. Code such as the CommunityRules
 * model converter can then build model objects through a supplied factory instead of naming
 * concrete classes.
 */
package com.ibm.rtc.gateway.admin.service;

import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;

public interface RTCAdminFactory
{
  public RTCServer createRTCServer();

  public ConfigurationManager createConfigurationManager();

  public ProtocolConnector createProtocolConnector();

  public Community createCommunity();

  public CustomProperty createCustomProperty();

  public MessageHandler createMessageHandler();

  public Route createRoute();
}
