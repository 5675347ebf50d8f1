package com.ibm.rtc.client.http;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.rtc4web.AbstractResponseHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Wraps the raw httpclient response
 * 
 **/
public class HttpResponseWrapper {
	private static final String CONTENT_FILENAME_PART = "filename=\""; //$NON-NLS-1$
	String body = ""; //$NON-NLS-1$
	String method = null;
	String url = null;
	protected HttpResponse httpResponse = null;
	private byte[] bodyBytes = null;

	/**
	 * With a null response the wrapped response stays null, and status, header and entity calls
	 * will fail.
	 */
	public HttpResponseWrapper(HttpResponse resp) {
		if (resp != null){
		  this.httpResponse = resp;
		}
	}

	public void setBody(String body) {
		// Stored trimmed, so JSON parsing and the text form of the response see no surrounding
		// whitespace.
		this.body = body.trim();
	}

	public int getStatus() {
		return httpResponse.getStatusLine().getStatusCode();
	}

	public String getBody() {
		return body;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatusText() {
		return httpResponse.getStatusLine().getReasonPhrase();
	}

	@Override
	public String toString() {
		// Used as the exception message, so it includes the full trimmed body.
		return "method[" + getMethod() + "] url[" + getUrl() + "] statusCode[" + getStatus() + "] statusText[" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				+ getStatusText() + "] body[" + getBody() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
	}

	public boolean isValidJson() {
		try {
			// Only an IOException counts as invalid JSON; the parsed object is discarded.
			JSONObject.parse(body);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null rather than throwing when the body does not parse as a JSON object.
	 */
	public JSONObject getBodyAsJson(){
		JSONObject json = null;
		
		try{
			json = JSONObject.parse(body);
		}catch(IOException ioe){
			// ignore
		}
		
		return json;
		
	}
	/**
	 * Returns null rather than throwing when the body does not parse as a JSON array.
	 */
	public JSONArray getBodyAsJsonArray(){
		JSONArray result = null;
		try {
			result = JSONArray.parse(body);
		} catch (IOException e) {
			// ignore
		}
		return result;
	}

	/**
	 * Given the raw bytes store, for later retrieval.
	 * 
	 * @param content
	 */

	public void setBodyBytes(byte[] content) {
		this.bodyBytes = content;

	}

	/**
	 * Return the non-encoded body content
	 * 
	 * @return
	 */
	public byte[] getBodyBytes() {
		return this.bodyBytes;
	}

	/**
	 * Returns the header values associated with this header name.The
	 * implementation may choose to return headers in any order.
	 * 
	 * @param name
	 * @return
	 */
	public Header[] getHeaders(String name) {
		return httpResponse.getHeaders(name);
	}
	
	/**
	 * Binary content streaming - returns from the underlying
	 * HttpEntity#getContent.
	 * 
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public InputStream getInputStream() throws IllegalStateException, IOException {
		// Stays null when the response has no entity, so callers must check before reading.
		InputStream istream = null;
		HttpEntity entity = httpResponse.getEntity();
		if( entity != null) {
			istream = entity.getContent();
		}
		return istream;
	}
	
	/**
	 * Given the last response, extract the filename
	 * @return
	 */
	public String getDownloadFileName() {
		Header responseHeaders[] = getHeaders("Content-Disposition"); //$NON-NLS-1$

		// Only the first Content-Disposition header is read; a response without one fails here.
		String contentDisposition = responseHeaders[0].getValue();
		int startOfFileName= contentDisposition.indexOf(CONTENT_FILENAME_PART);
		
		// Takes the text after filename=" up to the last character, so the header must end with
		// the closing quote.
		return contentDisposition.substring(startOfFileName + CONTENT_FILENAME_PART.length(), contentDisposition.length() - 1);
	}

	/**
	 * Notify the received entity that the stream has been fully consumed so
	 * resources can be safely reused.
	 * @throws IOException 
	 */
	public void markConsumed() throws IOException {
		// Without an entity there is nothing to release, so the call does nothing.
		HttpEntity entity = httpResponse.getEntity();
		if( entity != null) {
			entity.consumeContent();
		}
	}

	/**
	 * Dispatches processing of the HttpResponse to the supplied AbstractResponseHandler. 
	 * @param handler
	 * @return the result of the handler's dispatch
	 */
	public boolean dispatchToHandler( AbstractResponseHandler handler) {
		return handler.callHandlerMethod( this );
	}
}
