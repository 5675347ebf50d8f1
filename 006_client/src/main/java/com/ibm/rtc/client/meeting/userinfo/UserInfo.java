/*
 * Wraps one JSON object per user and reads string attributes from it by key, with the constants
 * naming the keys. processJson turns a JSON array into a list of these wrappers, one per element,
 * in array order.
 */
package com.ibm.rtc.client.meeting.userinfo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserInfo {
	
	public static final String UID_ATTR = "uid";
    public static final String MAIL_ATTR = "mail";
    public static final String USER_ID = "principalName";
    public static final String DISPLAY_NAME = "cn";
    public static final String VMMID = "uniqueId";
    
    private final JSONObject jsonObj;
    
    protected UserInfo(JSONObject jsonObject) {
        this.jsonObj = jsonObject;
    }
    
    public String getValueForField(String name) {
    	// The cast throws ClassCastException if the stored value is not a string, such as a number
    	// or a nested object.
    	String returnValue = (String) this.jsonObj.get(name);
    	
    	return returnValue;
    }
	
    protected static List<UserInfo> processJson(JSONArray jsonArray) {
        List<UserInfo> userInfoList = new ArrayList<UserInfo>();
    	
    	// A null or empty array gives an empty list, never null.
    	if ((null != jsonArray) && (jsonArray.size() > 0)) {
            String mail = null;
            String cn = null;

            for (Iterator<JSONObject> i = jsonArray.iterator(); i.hasNext();) {
                // The iterator cast is unchecked, so an element that is not a JSONObject fails
                // here with ClassCastException.
                JSONObject json = i.next();
                
                UserInfo userInfoObject = new UserInfo(json);
                
                userInfoList.add(userInfoObject);
            }
        }
    	
    	return userInfoList;
    }
    
    @Override
	public String toString() {
		return "UserInfo [jsonObj=" + jsonObj.toString() + "]";
	}

}
