package com.ibm.rtc.client.meeting.docshare;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * The document-share service's reply to an upload: a JSON object whose "docId" names the stored
 * document in the session.
 */
public class UploadInfo {

    private final String id;

    public UploadInfo(HttpResponseWrapper response) {
        JSONObject json = response.getBodyAsJson();
        // The id is null when the body is not a JSON object or has no "docId".
        this.id = json == null ? null : (String) json.get("docId");
    }

    public String getId() {
        return id;
    }
}
