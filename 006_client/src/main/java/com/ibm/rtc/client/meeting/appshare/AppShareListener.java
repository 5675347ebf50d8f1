package com.ibm.rtc.client.meeting.appshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

/**
 * Callbacks from AppShare, called in turn on the thread that delivered the real-time event.
 */
public interface AppShareListener {
	/**
	 * Called when AppShare has started - replicas exist
	 */
	void shareStarted(String sid, HostInfo hostInfo);

	/**
	 * Called when AppShare has ended - replica has been removed
	 */
	void shareEnded(String sid, HostInfo hostInfo);

	/**
	 * called when complete images representing the
	 * current state of the share have changed
	 *
	 * @param timestamp
	 */
	void onFrameComplete(long timestamp);

	/**
	 * called when an individual image in the share
	 * has changed
	 *
	 * @param row
	 * @param column
	 * @param sequence
	 */
	void onOnUpdate(int row, int column, int sequence);

	/**
	 * called when cursor is moved
	 *
	 * @param x
	 * @param y
	 * @param image what image the cursor should be drawn over
	 */
	void onCursorChange(int x, int y, long image);

	/**
	 * Receives the session errors that AppShare passes on to each registered listener.
	 */
	void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception ex);
}
