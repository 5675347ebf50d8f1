package com.ibm.rtc.polled.ext;

/**
 * Channel extension point for processing updates to channels.
 */
public interface PolledContainerFilter {

}
