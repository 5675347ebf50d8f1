package com.ibm.rtc.client.meeting.policy;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.ServiceBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Reads and writes meeting policy as JSON through a ServiceBase; values are looked up with the
 * keys in PolicyKeys.
 */
public class Policy implements PolicyKeys{

	public static enum Type {COMPANY_ID, USER_ID};
	private ServiceBase serviceBase = null;
	private JSONObject json = null;

	/**
	 * Get the policy for consumerId or userId depending on the type
	 * @param serviceBase
	 * @param id Consumer Id or a UserId depending on the type
	 * @param type
	 * @return
	 * @throws IOException
	 * @throws PolicyException
	 */
	public static Policy getPolicyService(ServiceBase serviceBase, String id, Type type) throws IOException, PolicyException{
		String uri = null;
		HttpResponseWrapper response = null;

		if (type == Type.USER_ID) {
			// The id is URL-encoded before it is placed into the query string.
			uri = serviceBase.getServer() + "/stmeetings/policy?userId="+ URLEncoder.encode(id, "UTF-8");
		}
		else {
			// Company policy uses the same "ms.<id>.policy" path that setPolicy posts to.
			uri = serviceBase.getServer() + "/stmeetings/policy/api/ms."+ id + ".policy";
		}

		response = serviceBase.httpRequest(HttpServiceWrapper.Method.GET, uri);

		// Process the response
		if (response.getStatus() == HttpURLConnection.HTTP_OK) {
			return new Policy(response.getBodyAsJson(), serviceBase);
		} else {
			throw new PolicyException(response);
		}
	}

	/**
	 * Constructor
	 * @param json
	 * @param serviceBase
	 */
	protected Policy(JSONObject json, ServiceBase serviceBase){
		this.json = json;
		this.serviceBase = serviceBase;
	}

	/**
	 * Get the value associated wit a key
	 * @param key
	 * @return
	 */
	private Object getValue(String key){
		// Each policy key maps to an object whose "value" holds the setting; a missing key leads
		// to a NullPointerException.
		JSONObject jObj = (JSONObject) json.get(key);
		return jObj.get("value");
	}

	/**
	 * Get a String value for a key in the policy
	 * @param key
	 * @return
	 */
	public String getStringValue(String key){
		return (String) getValue(key);
	}

	/**
	 * Get a int value for a key in the policy
	 * @param key
	 * @return
	 */
	public Integer getIntValue(String key){
		// Goes through getLongValue, so the stored value must be a Long; a value outside int range
		// is truncated.
		return getLongValue(key).intValue();
	}

	/**
	 * Get a boolean value for a key in the policy
	 * @param key
	 * @return
	 */
	public Boolean getBooleanValue(String key){
		return (Boolean) getValue(key);
	}

	/**
	 * Get a long value for a key in the policy
	 * @param key
	 * @return
	 */
	public Long getLongValue(String key){
		return (Long) getValue(key);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// Returns null if serialization fails.
		String s = null;
		try {
			s = json.serialize(true);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return s;
		
	}

	/**
	 * Policies are sent as numbered header pairs starting at 1: the first entry becomes id.1 and
	 * value.1, the second id.2 and value.2, and so on.
	 */
	public HttpResponseWrapper setPolicy(String consumerId, Map<String,String> policies) throws PolicyException, IOException {
		HttpResponseWrapper response = null;
		int index = 1;
		String uri = serviceBase.getServer() + "/stmeetings/policy/api/ms."+ consumerId + ".policy";

		// Two header slots per policy, one for the id and one for the value.
		String [] headerNames = new String[policies.size() * 2];
		String [] headerVals = new String[policies.size() * 2];

		int headerIndex = 0;
		for (Map.Entry<String, String> entry : policies.entrySet()) {
			headerNames[headerIndex] = "id."+index;
			headerVals[headerIndex]  = entry.getKey();
			headerIndex++;

			headerNames[headerIndex] = "value."+index;
			headerVals[headerIndex]  = entry.getValue();

			index++;
			headerIndex++;

		}
		
		response = serviceBase.httpRequest(HttpServiceWrapper.Method.POST, uri, headerNames, headerVals);

		// Process the response
		if (response.getStatus() == HttpURLConnection.HTTP_OK) {
			return response;
		} else {
			throw new PolicyException(response);
		}
	}

	/**
	 * Single-policy form of the numbered header pairs, always using index 1.
	 */
	public HttpResponseWrapper setPolicy(String consumerId, String policyName, String value) throws PolicyException, IOException {
		HttpResponseWrapper response = null;
		String uri = serviceBase.getServer() + "/stmeetings/policy/api/ms."+ consumerId + ".policy";
		String [] header = {"id.1", "value.1"};
		String [] header1 = {policyName, value};
	        response = serviceBase.httpRequest(HttpServiceWrapper.Method.POST, uri, header, header1);

		// Process the response
		if (response.getStatus() == HttpURLConnection.HTTP_OK) {
			return response;
		} else {
			throw new PolicyException(response);
		}
	}
}
