package com.ibm.rtc.client.meeting.userinfo;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.ServiceBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Provides user info services.
 */
public class UserInfoService  {

	
	
	public static final String UID_ATTR = "uid";
    public static final String MAIL_ATTR = "mail";
    public static final String USER_ID = "principalName";
    public static final String DISPLAY_NAME = "cn";
    public static final String VMMID = "uniqueId";
    
    /**
     * The constant names are sent as the mode query value, so renaming one changes the request
     * sent to the server.
     */
    public static enum Mode
    {
    	uid, mail, cn, uniqueid;
    }
    
	private ServiceBase serviceBase = null;
	
	/**
	 * The constructor.
	 * @param ServiceBase serviceBase
	 */
	public UserInfoService(ServiceBase serviceBase){
		this.serviceBase = serviceBase;
	}
	
	/**
	 * Returns a user info object for the search string, searching in the given mode.
	 * @param Mode mode
	 * @param String searchText
	 * @return UserInfo
	 * @throws IOException
	 * @throws UserInfoException
	 */
	public UserInfo getDataByMode(UserInfoService.Mode mode, String searchText) throws IOException, UserInfoException {
		final HttpResponseWrapper response = null;
		
		// For example, mode mail and text a@b gives server +
		// "/userinfo/search/?mode=mail&searchText=a%40b".
		String url = this.serviceBase.getServer() + "/userinfo/search/?mode=" + mode + "&searchText=" + URLEncoder.encode(searchText, "UTF-8");
		
		HttpResponseWrapper result = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET, url);
		// Any status other than 200, including other 2xx codes, is raised as UserInfoException
		// carrying the response.
		if (result.getStatus() == 200) {
			UserInfo userInfoObject = new UserInfo(result.getBodyAsJson());
			
			return userInfoObject;
		}
		else {
			throw new UserInfoException(result);
		}
	}
	
	/**
	 * Returns a user info object for the given user id, searching in mail mode.
	 * @param String userId
	 * @return UserInfo
	 * @throws IOException
	 * @throws UserInfoException
	 */
	public UserInfo getDataByUserId(String userId) throws IOException, UserInfoException {
		final HttpResponseWrapper response = null;
		
		String url = this.serviceBase.getServer() + "/userinfo/search/?mode=mail&searchText=" + URLEncoder.encode(userId, "UTF-8");
		
		HttpResponseWrapper result = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET, url);
		if (result.getStatus() == 200) {
			UserInfo userInfoObject = new UserInfo(result.getBodyAsJson());
			
			return userInfoObject;
		}
		else {
			throw new UserInfoException(result);
		}
	}
	
	/**
	 * Returns a list of matching user information objects for the given search string.
	 * @param String searchText
	 * @return List<UserInfo>
	 * @throws IOException
	 * @throws UserInfoException
	 */
	public List<UserInfo> searchByString(String searchText) throws IOException, UserInfoException {
		List<UserInfo> userInfoList = new ArrayList<UserInfo>();
		
		String url = this.serviceBase.getServer() + "/userinfo/directory/?searchText=" + URLEncoder.encode(searchText, "UTF-8");
		
		HttpResponseWrapper result = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET, url);
		if (result.getStatus() == 200) {
			userInfoList = UserInfo.processJson(result.getBodyAsJsonArray());
		}
		else {
			throw new UserInfoException(result);
		}
				
		return userInfoList;
	}
	
	/**
	 * Returns the usage summary image for the given id.
	 * @param String id
	 * @param Date startDate
	 * @param Date endDate
	 * @return HttpResponseWrapper
	 * @throws IOException
	 * @throws UserInfoException
	 * @throws NullPointerException
	 */
	public HttpResponseWrapper getImage(String id, Date startDate, Date endDate) throws IOException, UserInfoException, NullPointerException
	{
		HttpResponseWrapper response = null;
		
		String url = this.serviceBase.getServer() + "/summary/usage/" + id;
		
		String[] parameterNames = {"startDate", "endDate"};
		
		// a missing end date falls back to the start date
		Date effectiveEndDate = (endDate != null) ? endDate : startDate;
		// With no end date both values are equal, for example startDate=1000 and endDate=1000.
		String[] parameterValues = {Long.toString(startDate.getTime()), Long.toString(effectiveEndDate.getTime())};
		
		HttpResponseWrapper result = this.serviceBase.httpRequest(HttpServiceWrapper.Method.GET, url, parameterNames, parameterValues);
		if (result.getStatus() == 200) {
			response = result;
			return response;
		}
		else {
			throw new UserInfoException(result);
		}
	}
	
}
