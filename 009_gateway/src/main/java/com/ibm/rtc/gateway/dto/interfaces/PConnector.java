package com.ibm.rtc.gateway.dto.interfaces;

import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;

/**
 * A protocol connector as the configuration store keeps it.
 */
public interface PConnector extends ProtocolConnector {
}
