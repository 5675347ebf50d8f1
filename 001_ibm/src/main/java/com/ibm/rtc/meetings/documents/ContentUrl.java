package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.connection.utils.ConnectionManager;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.ui.SessionManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContentUrl
{

	public static final String DOCSHARE_URL = "/DocumentShare/docshare/";

	// Slide content type
	public static final String DEFAULT_SLIDES_TYPE = "jpeg";

	/**
	 * Gets the url for uploading the thumbzip to server. This is the content url + "?thumbnailZip=true".
	 * 
	 * @param sb
	 *            The session.
	 * @param content
	 *            The content the thumbzip belongs to.
	 * @return the upload url
	 */
	public static String getThumbzipUploadUrl(Session sb, AttachmentContent content)
	{

		// The content id is appended without URL encoding, unlike in getDocumentUploadUrl.
		String result = getUrlBase(sb) + "/" + content.getId();
		result += "?thumbnailZip=true";

		return result;
	}

	public static String urlEncode(String unencodedString)
	{
		String encodedString = null;
		
		try
		{
			encodedString = URLEncoder.encode(unencodedString, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		// UTF-8 defaults spaces to '+'s. Convert back to '%20s'.
		String modifiedEncodedSpaceId = encodedString.replaceAll("\\+", "%20");
		
		return modifiedEncodedSpaceId;
	}
	
	public static String getUrlBase(Session sb)
	{
		String host = sb.getHostURL();
		
		String encodedSpaceId = ContentUrl.urlEncode(sb.getSpaceId());
		
		return host + DOCSHARE_URL + encodedSpaceId;
	}

	public static String getDocumentUploadUrl(Session sb, boolean upload, File file, String id)
	{
		String postUrl = getUrlBase(sb);
		// The flag has the opposite sense to its name: false means store-only upload, true means
		// ask for jpeg conversion. For example, a result looks like
		// "<host>/DocumentShare/docshare/<space>?uploadOnly=1&id=<id>".
		if (!upload)
		{
			postUrl += "?uploadOnly=1";
		}
		else
		{
			postUrl += "?format=" + DEFAULT_SLIDES_TYPE;
		}
		
		// The id is appended with '&' because both branches above have already started the query
		// string with '?'.
		postUrl += "&id=" + urlEncode(id);
		
		return postUrl;
	}

	/**
	 * Gets the connection manager for the given space.
	 * 
	 * @param spaceId
	 * @return the connection manager
	 */
	protected static ConnectionManager getConnectionManager(String spaceId)
	{
		SessionManager sm = SessionManager.getSharedSessionManager();
		return sm.getConnectionManagerForSession(spaceId);
	}

	public static String getCreateSlidesUrl(Session sb, AttachmentContent content)
	{
		String result = getUrlBase(sb) + "/" + content.getId();
		result += "/" + DEFAULT_SLIDES_TYPE;

		return result;
	}

	public static String getConvertedFilesUploadUrl(Session sb, AttachmentContent content)
	{

		String result = getUrlBase(sb) + "/" + content.getId();
		result += "?format=" + DEFAULT_SLIDES_TYPE;

		// add the original source filename as a parameter
		result += "&name=" + urlEncode(content.getName());
	
		return result;
	}
}
