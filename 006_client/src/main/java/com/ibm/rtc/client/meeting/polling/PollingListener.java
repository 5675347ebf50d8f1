package com.ibm.rtc.client.meeting.polling;

/**
 * Classes that implement this interface will receive event notifications for any change to the backing Polling map.
 *
 */
public interface PollingListener {

}
