/*
 * Holds a meeting room's attributes as a plain string-keyed map, so the whole object can be
 * iterated and sent as request parameters or filled directly from a server's JSON reply. The
 * private enum supplies the key string for each known attribute, and every typed getter and setter
 * reads or writes the map under that key. Rooms built from JSON also keep a server address, which
 * the URL getters put in front of their paths. Getters cast the stored value, and those returning
 * a primitive also unbox it, so they need the key present with a value of the matching type.
 */
package com.ibm.rtc.client.meeting.room;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingRoom extends HashMap<String, Object> {
	private static final long serialVersionUID = -8445668225258403748L;

	/**
	 * Each constant's toString returns its map key; for example, MANAGER_LIST maps to
	 * "managersList". The "id" and "ownerName" keys are read with literal strings outside this
	 * enum.
	 */
	private enum RoomAttributes {
		NAME		("name"),
		PERMA_NAME	("permaName"),
		PASSWORD	("password"),
		DESCRIPTION	("description"),
		IS_UNLISTED	("isUnlisted"),
		IS_DISPOSABLE("isDisposable"),
		FROM_CALENDAR("fromCalendar"),
		LARGE_MEETINGS("largeMeetings"),
		ORIGIN_TYPE	("originType"),
		ORIGIN_ID	("originId"),
		CALL_DATA	("callData"),
		ACTIVE_USER_COUNT	("activeUserCount"),
		ALLOWS_VIDEO		("allowsVideo"),
		CREATED_DATE		("createdDate"),
		CREATOR				("creator"),
		HAS_PASSWORD		("hasPassword"),
		IS_RESTRICTED		("isRestricted"),
		LAST_ACCESSED		("lastAccessed"),
		MANAGER_LIST		("managersList"),
		ORG					("org"),
		OWNER				("owner"),
		ON_BEHALF_OF        ("onBehalfOf"),
		LIBRARY_SIZE		("librarySize"),
		CONFERENCING_INFO	("conferencingInfo"),
		EXTENDED_DATA		("extendedData"),
		JOIN_PATH			("joinPath")
		;
		private String paramKey = null;
		RoomAttributes(String paramKey) {
			this.paramKey = paramKey;
		}
		@Override
		public String toString() {
			return paramKey;
		}
	}

	/**
	 * Set only by the JSON constructor; the other constructors leave it null.
	 */
	private String serverUrl = null;
	Map<String, Object> allData = null;

	public MeetingRoom() {
		super();
	}
	
	public MeetingRoom(String roomName) {
		super();
		this.put(RoomAttributes.NAME.toString(), roomName);
	}

	/**
	 * @param roomName
	 */
	public MeetingRoom(String roomName, String permaName) {
		super();
		this.put(RoomAttributes.NAME.toString(), roomName);
		this.put(RoomAttributes.PERMA_NAME.toString(), permaName);
	}

	/**
	 * Copies the top-level JSON entries into this map; nested objects and arrays are shared with
	 * jsonData, not copied.
	 */
	protected MeetingRoom(JSONObject jsonData, String serverUrl) {
		super();
		this.putAll(jsonData);
		this.serverUrl = serverUrl;
	}

	public void setRoomName(String roomName) {
		this.put(RoomAttributes.NAME.toString(), roomName);
	}

	public String getRoomName(){
		return (String) this.get(RoomAttributes.NAME.toString());
	}
	
	/**
	 * This function will return the url for this meeting, if it exists
	 */
	public String getRoomUrl () {
		// Uses joinPath when it is present; otherwise builds room/owner/permaName, so owner o1 and
		// permaName p1 give serverUrl + "/stmeetings/room/o1/p1".
		String roomUrl = serverUrl + "/stmeetings/";
		if(this.get(RoomAttributes.JOIN_PATH.toString()) != null){
			roomUrl += this.get(RoomAttributes.JOIN_PATH.toString());
		} else {
			roomUrl += ("room/" + this.getOwner() +"/" + this.getPermaName());
		}
		return roomUrl;
	}

	public void setPermaName(String permaName) {
		this.put(RoomAttributes.PERMA_NAME.toString(), permaName);
	}

	public String getPermaName(){
		return (String) this.get(RoomAttributes.PERMA_NAME.toString());
	}

	public void setOnBehalfOf(String onBehalfOf){
		this.put(RoomAttributes.ON_BEHALF_OF.toString(), onBehalfOf);
	}

	public void setPassword(String password){
		this.put(RoomAttributes.PASSWORD.toString(), password);
	}

	public String getPassword() {
		return (String) this.get(RoomAttributes.PASSWORD.toString());
	}

	@SuppressWarnings("unchecked")
	public List<String> getManagersList() {
		// The stored value must be an ArrayList or a subclass of it; an absent key returns null.
		return (ArrayList<String>) this.get(RoomAttributes.MANAGER_LIST.toString());
	}

	public void setDescription(String description) {
		this.put(RoomAttributes.DESCRIPTION.toString(), description);
	}

	public String getDescription() {
		return (String) this.get(RoomAttributes.DESCRIPTION.toString());
	}
	
	public void setUnlisted(boolean isUnlisted) {
		this.put(RoomAttributes.IS_UNLISTED.toString(), isUnlisted);
	}
	
	public boolean isUnlisted() {
		// Unboxing throws NullPointerException when the key was never set or received, whereas
		// isDisposable guards against that.
		return (Boolean) this.get(RoomAttributes.IS_UNLISTED.toString());
	}
	
	@SuppressWarnings("unchecked")
	public void setExtendedData(String namespace, Map<String, Object> data){
		// Each entry becomes a flat top-level key; namespace "ns" and key "k" give
		// "extendedData.ns.k". Neither getExtendedData method reads these keys.
		for (String key : data.keySet()){
			Object value = data.get(key);
			this.put(RoomAttributes.EXTENDED_DATA.toString()+"."+namespace+"."+key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public JSONObject getExtendedData(String namespace){
		// Scans the array under "extendedData" for objects that contain the namespace key. If
		// several do, the last one wins, and null is returned when none match or the array is
		// absent.
		JSONArray data = getExtendedData();
		JSONObject result = null;
		if( data != null ) {
			for (int i=0; i<data.size(); i++ ) {
				JSONObject object = (JSONObject) data.get(i);
				if (object.containsKey(namespace))
					result = (JSONObject) object.get(namespace); 
			}
		}
		return result;
	}

	public JSONArray getExtendedData (){
		// The stored value must be a JSONArray whose elements are JSONObjects, because the
		// namespace lookup casts each one.
		return (JSONArray) this.get(RoomAttributes.EXTENDED_DATA.toString());
	}

	public void setCallData(String callData){
		this.put(RoomAttributes.CALL_DATA.toString(), callData);
	}
	
	@SuppressWarnings("unchecked")
	public void setConferencingInfo(JSONObject conferencingInfo) {
		Object tmp = conferencingInfo ;
		// A null argument is stored as an empty string, so the key stays present with a non-null
		// value and createRoomOnBehalfOf sends it instead of logging a null.
		if ( tmp == null )
		    tmp = "" ;
		this.put(RoomAttributes.CONFERENCING_INFO.toString(), tmp );
	}

	public JSONObject getConferencingInfo () {
		return (JSONObject) this.get (RoomAttributes.CONFERENCING_INFO.toString());
	}

	public long getLibrarySize() {
		// Requires a Long value under the key; an absent value fails on unboxing, and a value of
		// another type fails the cast. The same holds for the other long getters.
		return (Long) this.get (RoomAttributes.LIBRARY_SIZE.toString());
	}

	public String getCallData(){
		return (String) this.get(RoomAttributes.CALL_DATA.toString());
	}
	
	public void setDisposable(boolean isDisposable) {
		this.put(RoomAttributes.IS_DISPOSABLE.toString(), isDisposable);
	}

	public boolean isDisposable(){
		boolean isDisposable = false;
		// An absent key yields false instead of an unboxing failure.
		if(this.get(RoomAttributes.IS_DISPOSABLE.toString()) != null)
			isDisposable = (Boolean) this.get(RoomAttributes.IS_DISPOSABLE.toString());
		return isDisposable;
	}

	public void setSupportsLargeMeetings(boolean largeMeetings) {
		this.put(RoomAttributes.LARGE_MEETINGS.toString(), largeMeetings);	
	}
	
	public boolean isLargeMeeting() {
		return (Boolean)this.get(RoomAttributes.LARGE_MEETINGS.toString());
	}

	public void setOriginType( String originType ) {
		this.put(RoomAttributes.ORIGIN_TYPE.toString(), originType);
		
	}
	public String getOriginType() {
		return (String)this.get(RoomAttributes.ORIGIN_TYPE.toString());
	}

	public void setOriginId( String originId ) {
		this.put(RoomAttributes.ORIGIN_ID.toString(), originId);
	}
	public String getOriginId() {
		return (String)this.get(RoomAttributes.ORIGIN_ID.toString());
	}

	public String getId() {
		// "id" is a literal key; createRoomOnBehalfOf sends this key with a null value.
		return (String) this.get("id");
	}

	public String getOwnerName(){
		return (String) this.get("ownerName");
	}

	public long getActiveUserCount(){
		return (Long) this.get(RoomAttributes.ACTIVE_USER_COUNT.toString());
	}

	public boolean allowsVideo() {
		return (Boolean) this.get(RoomAttributes.ALLOWS_VIDEO.toString());
	}

	public long getCreatedDate() {
		return (Long) this.get(RoomAttributes.CREATED_DATE.toString());
	}

	public String getCreator() {
		return (String) this.get(RoomAttributes.CREATOR.toString());
	}

	public boolean hasPassword() {
		return (Boolean) this.get(RoomAttributes.HAS_PASSWORD.toString());
	}

	public boolean isRestricted(){
		return  (Boolean) this.get(RoomAttributes.IS_RESTRICTED.toString());
	}

	public void setRestricted(boolean isRestricted){
		this.put(RoomAttributes.IS_RESTRICTED.toString(), (Boolean) isRestricted);
	}

	public long getLastAccessed() {
		return (Long) this.get(RoomAttributes.LAST_ACCESSED.toString());
	}
	
	
	public void setOrg(String org){
		this.put(RoomAttributes.ORG.toString(), org);
	}

	public String getOrg() {
		return (String) this.get(RoomAttributes.ORG.toString());	
	}
	
	public String getOwner() {
		return (String) this.get(RoomAttributes.OWNER.toString());
	}
	
	public String toString() {
		// Uses HashMap's form, which lists every stored entry as key=value.
		return super.toString();
	}

	/**
	 * @return The full url for the owner's avatar image. This owner's image may not exist.
	 */
	public String getOwnerIconUrl() {
		String iconUrl = null;
		// Appends the owner value as the email query parameter of the image path.
		iconUrl = serverUrl + "/userinfo/image/?email="+getOwner();
		return iconUrl;
	}
}
