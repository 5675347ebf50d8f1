/*
 * Gives DocShareListener no-op bodies for six callbacks, so a subclass overrides only the events
 * it needs; being abstract, it must be subclassed before it can be registered.
 */
package com.ibm.rtc.client.meeting.docshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

public abstract class AbstractDocShareListener implements DocShareListener {

    @Override
    public void documentAdded(String sid, DocInfo docInfo) {
    }

    @Override
    public void documentRemoved(String sid, String id) {
    }
    
    @Override
    public void documentUpdate(String sid, String id, String field, DocInfo docInfo) {
    }

    /**
     * Errors are dropped silently here, so a subclass that must see failed requests has to
     * override this.
     */
    @Override
    public void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception e) {
    }

    @Override
    public void documentConversionProgress(String sid, String id, int currentPage, DocInfo docInfo) {
    }

    @Override
    public void documentConversionComplete(String sid, String id, DocInfo docInfo) {
    }

}
