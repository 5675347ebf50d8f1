/*
 * Read-only view of one configured plug-in: name, plug-in id, priority, kind, implementation
 * class, flags and custom properties.
 */
package com.ibm.rtc.gateway.dto.interfaces;

import java.io.Serializable;
import java.util.Collection;

/**
 * A configured message handler plug-in.
 */
public interface MessageHandler extends Serializable {

	String getName();

	String getPluginID();

	boolean isMandatory();

	int getPriority();

	Collection getCustomProperties();

	boolean isEnabled();

	String getUId();

	MessageHandlerType getMessageHandlerType();

	String getImplClass();
}
