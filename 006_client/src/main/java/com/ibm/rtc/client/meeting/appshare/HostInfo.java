/*
 * Describes the host of an app share: its user id, a session id (sid) and four size values
 * (height, width, rows and columns). It can be built in two ways: locally, which gives it a new
 * time-based sid, or from a JSON object, where every field starts at null or -1 when the JSON is
 * null. The image URL prefix is built from the user id and sid only on the first call, then reused
 * on every later call.
 */
package com.ibm.rtc.client.meeting.appshare;

import com.ibm.json.java.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HostInfo
{
	String imageUrlPrefix = null;

	String userId = null;

	String sid = null;

	int height = -1;

	int width = -1;

	int rows = -1;

	int columns = -1;


	public HostInfo(String hostUserId, int height, int width, int rows, int columns)
	{
		userId = hostUserId;
		// The sid is "vp:" followed by the current milliseconds in hex, for example 255 ms gives
		// "vp:ff", so two hosts created in the same millisecond get the same sid.
		sid =  "vp" + ":" + Long.toHexString(System.currentTimeMillis());
		this.height = height;
		this.width = width;
		this.rows = rows;
		this.columns = columns;
	}

	public HostInfo(JSONObject hostinfoJson)
	{
		if (hostinfoJson == null){
			imageUrlPrefix = null;
			userId = null;
			sid = null;
			height = -1;
			width = -1;
			rows = -1;
			columns = -1;
		} else {
			userId = (String) hostinfoJson.get("uid");
			sid = (String) hostinfoJson.get("sid");
			// Each value is cast to Long, unboxed, then narrowed to int, so a missing key throws
			// NullPointerException and a value above the int range wraps around.
			height = (int) (long) (Long) hostinfoJson.get("height");
			width = (int) (long) (Long) hostinfoJson.get("width");
			rows = (int) (long) (Long) hostinfoJson.get("rows");
			columns = (int) (long) (Long) hostinfoJson.get("columns");
		}
	}

	public String getImageUrlPrefix(String serverUrl)
	{
		// Once cached, the prefix ignores any later serverUrl. For example, server S, user "a b"
		// and sid "vp:ff" give "S/a+b/vp:ff/". If encoding fails, the user id segment is empty.
		if (this.imageUrlPrefix == null){
			String hostId = "";
			try {
				hostId = URLEncoder.encode(getUserId(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String sid = getSid();
			this.imageUrlPrefix = String.format(serverUrl+"/%s/%s/",hostId,sid);
		}
		return this.imageUrlPrefix;
	}

	public String getUserId()
	{
		return userId ;
	}

	public String getSid()
	{
		return sid;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}


	public int getRows()
	{
		return rows;
	}

	public int getColumns()
	{
		return columns;
	}



	public String toString ()
	{
		return "userId["+userId+"] "+"sid["+sid+"] "+"height["+height+"] "+"width["+width+"] "+"rows["+rows+"] "+"columns["+columns+"]";
	}
}
