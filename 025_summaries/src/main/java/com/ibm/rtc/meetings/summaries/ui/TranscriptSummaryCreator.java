/*
 * Turns a JSON array of recorded meeting operations into an HTML fragment of styled div rows for
 * join, leave, chat and presented-content events. generateSummaryPreview walks the array in order
 * and hands each record to getFormattedHtmlString, which dispatches on the operation name.
 * userInfo records fill a login-to-display-name map that later leave, chat and projector records
 * read, so an instance holds state and the order of records affects the names shown. A shared Date
 * and DateFormat are reused for every row. Text taken from records is HTML-escaped before it goes
 * into the templates.
 */
package com.ibm.rtc.meetings.summaries.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.summaries.strings.Messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

/**
 * Class to create summary HTML from incoming JSON transcripts
 *
 */
public class TranscriptSummaryCreator {
	
	//Logger
	public static Logger logger = Logger.getLogger(TranscriptSummaryCreator.class.getName());
	
	//Formatting html strings
	public String taggedMessage = "<div class=\"taggedMessage\"><span class=\"taggedMessageSpanPadding\">{0}</span><span class=\"taggedMessageSpanPadding\">{1}</span></div>\n";
	/**
	 * Each row is startRow, then the bound parts, then endRow; the templates use NLS.bind
	 * placeholders {0} and {1}.
	 */
	private String startRow = "<div class=\"startRow\">";
	private String systemMsg = "<div class=\"systemMsg\">:: {0} ::</div>";
	private String sender = "<div class=\"sender\"><nobr>{0}</nobr></div>";
	private String message = "<div class=\"message\">{0}</div>";
	private String timestamp = "<div class=\"timeStamp\"><nobr>{0}</nobr></div>";
	private String endRow = "</div>";
	
	private Session session = null;
	
	//JSON keys
	private static final String OPERATION = "operation";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	/**
	 * Read as a Long holding milliseconds; a record without it makes the unboxing throw out of
	 * generateSummaryPreview.
	 */
	private static final String TIMESTAMP = "operationTimeStamp";
	
	/**
	 * Short time style in the default locale; together with the shared Date it is overwritten on
	 * every row, so one instance should not be used from several threads.
	 */
	private DateFormat dateFormat;
	private Date date;
	
	/**
	 * Login id to display name, filled by userInfo; a later record for the same login overwrites
	 * the name.
	 */
	private Map userDispNameByName = new HashMap(10);
	/**
	 * Media id to document name, filled by documentChange records for the "name" attribute.
	 */
	private Map documentNameByMediaId = new HashMap(10);
	
	public TranscriptSummaryCreator(Session session){
		this.session = session;
		dateFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		date = new Date();
	}
	
	/**
	 * Generates the preview HTML.
	 */
	public String generateSummaryPreview(JSONArray arr) {
		StringBuffer sbp = new StringBuffer();
		for (int i=0; i< arr.size(); i++){
			JSONObject obj = (JSONObject)arr.get(i);
			String operation = (String)obj.get(OPERATION);
			String key = (String)obj.get(KEY);
			Object val = obj.get(VALUE);
			long timestamp = ((Long)obj.get(TIMESTAMP)).longValue();

			// Records with an empty key or empty value are skipped before rendering.
			if (key.equals("") || val.equals(""))
				continue;

			//Collect preview data
			String htmlString = getFormattedHtmlString(session, operation, key, val, timestamp);
			// Operations that render nothing, such as userJoin or documentChange, return an empty
			// string and are dropped here.
			if (htmlString != null && !htmlString.equals(""))
				sbp.append(htmlString);
		}
		return sbp.toString();
	}

	
	/**
	 * Only system messages render, as ":: text ::" followed by the time; a false flag returns an
	 * empty string.
	 */
	protected String getMessage(String message, boolean isSystemMessage, long timestamp) {
		date.setTime(timestamp);
		String timeStamp = NLS.bind(this.timestamp, dateFormat.format(date));
		StringBuffer htmlMsg = new StringBuffer();
		if(isSystemMessage){
			htmlMsg.append(startRow);
			htmlMsg.append(NLS.bind(systemMsg, message));
			htmlMsg.append(timeStamp);
			htmlMsg.append(endRow);
		}
		return htmlMsg.toString();
	}
	
	/**
	 * Any exception inside is logged and whatever was appended so far is returned, so one bad
	 * record does not stop the summary.
	 */
	public String getFormattedHtmlString(Session session, String operation, String key, Object val, long timestamp) {
		StringBuffer sb = new StringBuffer();
		try{
			if (operation.equals("userJoin")) {
				// joins produce no output here; the join message is built from "userInfo"
			}
			else if (operation.equals("userInfo")) {
				// A missing or empty display name falls back to loginId; only non-empty names are
				// stored in the map.
				JSONObject value = (JSONObject)val;
				String displayName = "";
				String loginId = null;
				if (value != null)
				{
					displayName = (String)value.get("displayName");
					loginId = (String)value.get("loginId");
					if (displayName != null && !displayName.equals(""))
						userDispNameByName.put(loginId, displayName);
				}
				if (displayName == null || displayName.equals(""))
					displayName = loginId;
				sb.append(getMessage(NLS.bind(Messages.userJoinMessage, escapeHtml(displayName)), true, timestamp));
			}
			else if (operation.equals("userLeave")) {
				String displayName = null;
				if (displayName == null)
					displayName = (String)userDispNameByName.get(key);
				if (displayName == null)
					displayName=key;
				sb.append(getMessage(NLS.bind(Messages.userLeaveMessage, escapeHtml(displayName)), true, timestamp));
			}
			else if (operation.equals("documentChange")) {
				// Keys have the form "mediaId.attr", e.g. "m1.name" gives media id "m1" and
				// attribute "name"; a key without a dot throws here and is logged.
				String mediaId = parseMediaIdFromKey(key);
				String att = parseAttrNameFromKey(key);
				if (att != null && att.equals("name")){
					if (mediaId != null && !mediaId.equals(""))
						documentNameByMediaId.put(mediaId, (String)val);
				}
			}
			else if (operation.equals("chatAdded")) {
				// The user is the part of the key before the first colon, e.g. "u1:42" gives "u1".
				String userName = parseUserNameFromKey(key);
				String displayName = null;
				if (displayName == null)
					displayName = (String)userDispNameByName.get(userName);
				if (displayName == null)
					displayName = userName;
				
				JSONObject chatMessage = (JSONObject)val;
				String msg = escapeHtml((String)chatMessage.get("message"));
				String tag = "chat";
				if(chatMessage.containsKey("tags"))
				{
					JSONArray tags = (JSONArray)chatMessage.get("tags");
					// Only the first tag counts; it selects the template below, and an unknown tag
					// falls back to the plain message. An empty tags array throws and is logged.
					tag = (String) tags.get(0);
				}
					
				sb.append(startRow);
				if(Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT)
				{
				}
				sb.append(NLS.bind(sender, escapeHtml(displayName)));
				if (tag.equalsIgnoreCase("chat"))
					sb.append(NLS.bind(message, msg));
				else if (tag.equalsIgnoreCase("actionitem"))
					sb.append(NLS.bind(taggedMessage, Messages.actionItem, msg));
				else if (tag.equalsIgnoreCase("minute"))
					sb.append(NLS.bind(taggedMessage, Messages.meetingMinutes, msg));
				else if (tag.equalsIgnoreCase("question"))
					sb.append(NLS.bind(taggedMessage, Messages.question, msg));
				else if (tag.equalsIgnoreCase("scribe"))
					sb.append(NLS.bind(taggedMessage, Messages.starred, msg));
				else
					sb.append(NLS.bind(message, msg));

				// The timestamp cell follows the message cell within the same row.
				date.setTime(timestamp);
				String d = dateFormat.format(date);
				sb.append(NLS.bind(this.timestamp, d));
				sb.append(endRow);		
			}
			else if (operation.equals("projectorChange")) {
				JSONObject projectorData = (JSONObject)val;
				String mediaId = (String)projectorData.get("mediaId");
				String displayName = null;
				String presenter = (String)projectorData.get("presenter");
				if (displayName == null)
					displayName = (String)userDispNameByName.get(presenter);
				
				if (displayName == null)
					displayName=presenter;
				// The document name comes from the record's own mediaName, not from
				// documentNameByMediaId.
				String documentName = (String)projectorData.get("mediaName");
					sb.append(getMessage(NLS.bind(Messages.contentPresented, escapeHtml(displayName), escapeHtml(documentName)), true, timestamp));
			}
		}
		catch(Exception e){
			logger.severe(e.getMessage());
		}
		return sb.toString();
	}
	
	protected String parseMediaIdFromKey(String key){
		return key.substring(0, key.indexOf("."));		
	}
	
	protected String parseAttrNameFromKey(String key){
		// With no dot, indexOf returns -1, so the whole key is returned.
		return key.substring(key.indexOf(".")+1, key.length());	
	}
	
	protected String parseUserNameFromKey(String key){
		// With no colon, the whole key is returned.
		return key.split(":")[0];		
	}
	
	/**
	 * Replaces the five characters significant in HTML markup and attribute values with entities;
	 * null is returned unchanged.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
