package com.ibm.rtc.client.meeting.docshare;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

/**
 * Callbacks for document sharing in a session; each is keyed by the session id and, where
 * relevant, the document id, and errors arrive through handleError rather than as thrown
 * exceptions.
 */
public interface DocShareListener {

	/**
	 * The remove notification of a doc from shoebox
	 * 
	 * @param sid
	 * @param docId
	 */
	public void documentRemoved(String sid, String docId);

	/**
	 * A doc is added to shoebox
	 * 
	 * @param sid
	 * @param docInfo
	 */
	public void documentAdded(String sid, DocInfo docInfo);

	/**
	 * On updates to the doc such as pageCount, status etc.
	 * 
	 * @param sid
	 * @param docId
	 * @param property
	 * @param docInfo
	 */
	public void documentUpdate(String sid, String docId, String property, DocInfo docInfo);

	/**
	 * on Conversion progress update.
	 * 
	 * @param sid
	 * @param docId
	 * @param pages
	 * @param docInfo
	 */
	public void documentConversionProgress(String sid, String docId, int pages, DocInfo docInfo);
	
	/**
	 * On Conversion complete.
	 * 
	 * @param sid
	 * @param docId
	 * @param docInfo
	 */
	public void documentConversionComplete(String sid, String docId, DocInfo docInfo);
	
	/**
	 * An exception handler
	 * 
	 * @param rsession
	 * @param response
	 * @param ex
	 */
	public void handleError(RealTimeSession rsession, HttpResponseWrapper response, Exception ex);
}
