/*
 * Callbacks UrlShare makes for channel-shared links, link changes, removals and clearing by
 * session id, and for session errors it forwards unchanged.
 */
package com.ibm.rtc.client.meeting.url;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

public interface UrlShareListener {
    void onUrlShared(String url, String sender);

    void onUrlChanged(String sessionId, String id, UrlInfo urlInfo);

    void onUrlRemoved(String sessionId, String id);

    void onUrlsCleared(String sessionId);

    void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception e);
}
