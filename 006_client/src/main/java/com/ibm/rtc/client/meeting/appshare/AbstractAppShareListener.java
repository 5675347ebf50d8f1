/*
 * Gives every AppShareListener callback an empty body, so a listener can extend this class and
 * override only the events it needs. AppShare calls these methods from its fire methods and from
 * handleError, once per registered listener.
 */
package com.ibm.rtc.client.meeting.appshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

public abstract class AbstractAppShareListener implements AppShareListener {
    public void shareStarted(String sid, HostInfo hostInfo) {
        /* does nothing */
    }

    public void shareEnded(String sid, HostInfo hostInfo) {
        /* does nothing */
    }

    public void onFrameComplete(long timestamp) {
        /* does nothing */
    }

    public void onOnUpdate(int row, int column, int sequence) {
        /* does nothing */
    }

    public void onCursorChange(int x, int y, long time) {
        /* does nothing */
    }

    public void handleError(RealTimeSession session,
            HttpResponseWrapper response, Exception ex) {
        /* does nothing */
    }
}
