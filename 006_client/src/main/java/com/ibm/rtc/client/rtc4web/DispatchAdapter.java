/*
 * Callback that receives one batch of JSON updates as a list.
 */
package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

public interface DispatchAdapter {
	
    void adaptUpdate(ArrayList<JSONObject> update);

}
