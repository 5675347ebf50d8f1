/*
 * Adds administrator operations to the room services it extends: creating a room on behalf of
 * another user, and deleting rooms by room id or by owner id. Room creation turns a MeetingRoom's
 * map entries into parallel key and value arrays, POSTs them to the inherited rtcContextRoot
 * endpoint, and builds the returned room from the JSON response body. Both delete calls POST a
 * two-field form to an admin page URL that the constructors derive from the server address. Any
 * status other than 200 becomes a RoomException carrying the response.
 */
package com.ibm.rtc.client.meeting.room;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdminRoomServices extends RoomServices {
	private static Logger logger = Logger.getLogger(AdminRoomServices.class.getName());
	
	private String adminDeleteByRoomIdUrl;
	private String adminDeleteByOwnerIdUrl;
	
	
	/**
	 * Appends fixed admin page paths to the given server string, so a trailing slash on it
	 * produces a doubled slash in both URLs.
	 */
	public AdminRoomServices(String server) throws MalformedURLException {
		super(server);
		adminDeleteByRoomIdUrl = server + "/stmeetings/admin/deleteRoomByRoomId.jsp"; 
		adminDeleteByOwnerIdUrl = server + "/stmeetings/admin/deleteRoomByOwnerId.jsp";
	}
	/**
	 * Works like the String constructor, except that the concatenation uses the URL's string form.
	 */
	public AdminRoomServices(URL server) throws MalformedURLException {
		super(server);
		adminDeleteByRoomIdUrl = server + "/stmeetings/admin/deleteRoomByRoomId.jsp"; 
		adminDeleteByOwnerIdUrl = server + "/stmeetings/admin/deleteRoomByOwnerId.jsp";
	}
	
	/**
	 * Builds a room holding only the name and password, then delegates; note that the delegate
	 * takes the on-behalf-of user as its first argument.
	 */
	public MeetingRoom createRoomOnBehalfOf(String name, String password, String onBehalfOf) throws RoomException{
		// Initialize dummy room
		MeetingRoom dummyRoom = new MeetingRoom(name);
		dummyRoom.setPassword(password);
		// Put into proper method
		return createRoomOnBehalfOf(onBehalfOf, dummyRoom);
	}

	public MeetingRoom createRoomOnBehalfOf(String name, String onBehalfOf) throws RoomException {
		// Initialize dummy room
		MeetingRoom dummyRoom = new MeetingRoom(name);
		// Put into proper method
		return createRoomOnBehalfOf(onBehalfOf, dummyRoom);
	}
	
	public MeetingRoom createRoomOnBehalfOf(String onBehalfOf, MeetingRoom roomToCreate) throws RoomException{
		if(logger.isLoggable(Level.FINE)){
			logger.fine("CREATE ROOM server["+server+"], name["+roomToCreate.getRoomName()+"], onBehalfOf["+onBehalfOf+"]");
		}
		HttpResponseWrapper response = null;
		MeetingRoom newRoom = null;
		try {
			// Writes onBehalfOf into the caller's own room object, so it stays set after the call
			// and is sent along with the other attributes.
			roomToCreate.setOnBehalfOf(onBehalfOf);
			String[] keys = new String[roomToCreate.size()];
			String[] values = new String[roomToCreate.size()];
			// The index advances for every entry, including "id" and null values, so keys[i] and
			// values[i] always describe the same attribute; for example, a room with name and
			// onBehalfOf entries gives two-element arrays in HashMap iteration order.
			int index = 0;
			for (java.util.Map.Entry<String, Object> roomAttribute : roomToCreate.entrySet()) {
				keys[index] = roomAttribute.getKey();
				// The "id" key is still sent, but its value slot is left null, as is the slot of
				// any attribute whose value is null, which is only logged.
				if (!roomAttribute.getKey().equals("id")) {
					if (roomAttribute.getValue() == null) {
						logger.warning("null value for key["+roomAttribute.getKey()+"]");
					} else {
						values[index] = roomAttribute.getValue().toString();
					}
				}
				index++;
			}
			response = httpRequest(HttpServiceWrapper.Method.POST, rtcContextRoot, keys, values);
			// On 200 the body is parsed as a JSON object and wrapped with this server's address,
			// which the returned room needs for its URL getters.
			if(response.getStatus() == 200){
				JSONObject jsonResponse = (JSONObject) JSONObject.parse(response.getBody());
				newRoom = new MeetingRoom(jsonResponse, server);
			} else {
				throw new RoomException(response);
			}
		} catch (IOException e) {
			// An IOException is rethrown unchecked, since only RoomException is declared.
			throw new RuntimeException(e);
		}
		return newRoom;
	}
	

	/**
	 * Posts roomId and roomName to the delete-by-room page. Success is only logged at FINE, any
	 * other status throws RoomException, and an IOException propagates as is, unlike in
	 * createRoomOnBehalfOf.
	 */
	public void deleteRoom(String roomId, String roomName) throws RoomException, IOException{
		HttpResponseWrapper response;
		String [] keys = new String [2];
		String [] values = new String [2];
		keys[0] = "roomId"; values[0] = roomId;
		keys[1] = "roomName"; values[1] = roomName;
		response = httpRequest(HttpServiceWrapper.Method.POST, adminDeleteByRoomIdUrl, keys, values);
		if (response.getStatus() == 200) {
			if(logger.isLoggable(Level.FINE)){
				logger.fine("Deleted roomId["+roomId+"]");
			}
		} else {
			throw new RoomException(response);
		}
	}
	

	/**
	 * Follows the same pattern as deleteRoom, but posts ownerId and ownerName to the
	 * delete-by-owner page.
	 */
	public void deleteAllRoomsForOwner(String ownerId, String ownerName) throws RoomException, IOException {
		HttpResponseWrapper response;
		String [] keys = new String [2];
		String [] values = new String [2];
		keys[0] = "ownerId"; values[0] = ownerId;
		keys[1] = "ownerName"; values[1] = ownerName;
		response = httpRequest(HttpServiceWrapper.Method.POST, adminDeleteByOwnerIdUrl, keys, values);
		if (response.getStatus() == 200) {
			if(logger.isLoggable(Level.FINE)){
				logger.fine("Deleted all rooms for ownerId["+ownerId+"]");
			}
		} else {
			throw new RoomException(response);
		}
	}

}
