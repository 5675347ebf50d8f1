/*
 * Thrown by the document-share calls when a request returns a status other than 200. It hands the
 * response to BaseException and adds the session id and, when the call concerned a single
 * document, that document's id; otherwise the id stays null.
 */
package com.ibm.rtc.client.meeting.docshare;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class DocShareException extends BaseException {
    private static final long serialVersionUID = 6394439390132479369L; 
    
    private String sid;
    private String docId = null;
    
    protected DocShareException(String sid, HttpResponseWrapper response) {
        super(response);
        this.sid = sid;
    }
    
    protected DocShareException(String sid, String docId, HttpResponseWrapper response) {
        super(response);
        this.sid = sid;
        this.docId = docId;
    }
    
    public String getSessionId() {
        return sid;
    }
    
    public String getDocumentId() {
        return docId;
    }
}
