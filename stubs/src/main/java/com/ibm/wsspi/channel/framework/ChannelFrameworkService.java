/*
 * Stand-in for the application server's channel framework service. A container without the HTTP queue binds none
 * in naming, so its lookup fails.
 */
package com.ibm.wsspi.channel.framework;

public interface ChannelFrameworkService {
}
