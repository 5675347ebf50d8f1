package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;

/**
 * A user or group allowed a capability on a route.
 */
public interface ACLEntry extends Serializable {
}
