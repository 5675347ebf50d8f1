/*
 * A client for a room REST endpoint. Each method builds a URL under rtcContextRoot, or form fields
 * from a MeetingRoom, calls the inherited httpRequest, and turns a JSON body into MeetingRoom or
 * QueryResults objects. Most methods throw RoomException when the status is not 200, but
 * get(owner, permaName) and getCallersRooms read the body whatever the status. QueryControl
 * supplies the paging and sort parameters for the search and listing calls.
 */
package com.ibm.rtc.client.meeting.room;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.http.ServiceBase;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoomServices extends ServiceBase {

	private static final Logger logger = Logger.getLogger(RoomServices.class.getName());
	
	/**
	 * One shared zero-count instance, returned whenever a response has no JSON body, so all such
	 * callers get the same object and the same list.
	 */
	private static final QueryResults EMPTY_RESULTS = new QueryResults();
	
	/**
	 * A malformed server string fails here, with MalformedURLException from the URL constructor.
	 */
	public RoomServices(String server) throws MalformedURLException { 
		this(new URL(server));
	}

	public RoomServices(URL server) throws MalformedURLException {
		// Uses rtcauth as the login context root.
		this(server, "rtcauth");
    }
	
    public RoomServices(URL server, String loginContextRoot) throws MalformedURLException { 
    	if (logger.isLoggable(Level.FINE)) { 
    	    logger.fine("INITIALIZING room services for server["+server.toString()+"]");    	
    	}
    	// The server string is stored first because the HTTP wrapper and both roots are derived
    	// from it: a server S gives rtcContextRoot S/stmeetings/restapi and, with the default
    	// context, loginRoot S/rtcauth.
    	this.server = server.toString();
    	this.loginContextRoot  = loginContextRoot;
		setHttpService(new HttpServiceWrapper(this.server,false));
		this.rtcContextRoot = this.server+"/stmeetings/restapi";
		this.loginRoot = this.server+"/"+this.loginContextRoot;
    }
	
	/**
	 * Creates the room with no password by passing a null password on.
	 */
	public MeetingRoom createRoom(String roomName) throws RoomException { 
		return createRoom(roomName, null);
	}

	/**
	 * Create a Room on the server. 
	 * @param roomName
	 * @param password
	 * @return MeetingRoom storing properties describing the room.
	 * @throws RoomException 
	 */
	public MeetingRoom createRoom(String roomName, String password) throws RoomException {
		  MeetingRoom room = new MeetingRoom(roomName);
		  room.setPassword(password);
		  return createRoom(room);
	}
	/**
	 * Returns null without sending anything when room is null. Otherwise it POSTs the room's
	 * entries as form fields to the collection root and builds the returned room from the response
	 * body.
	 */
	public MeetingRoom createRoom(MeetingRoom room) throws RoomException {
		MeetingRoom returnRoom = null;
		if (logger.isLoggable(Level.FINE)) { 
			logger.fine("CREATE ROOM server["+server+"]");
		}

		try {
			if (room != null) { 
				String roomName = room.getRoomName();
				String permaName = room.getPermaName();
				// At least one of room name and perma name must be non-empty, or
				// IllegalArgumentException is thrown before any request.
				if ((roomName == null || roomName.equals(""))
					&& (permaName == null || permaName.equals(""))) {
					throw new IllegalArgumentException("Room name and permaName cannot be empty");
				} 

				// The arrays get one slot per map entry, and each non-null value is sent in its
				// string form.
				String[] fields = new String[room.size()];
				String[] values = new String[room.size()];
				int index = 0;
				for (Iterator<Entry<String, Object>> iter = room.entrySet().iterator(); iter.hasNext();) { 
					Entry<String, Object> entry = iter.next();
					if (entry.getValue() != null) { 
						fields[index] = entry.getKey();
						values[index] = entry.getValue().toString();
					}
					index++;
				}

			    HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.POST, rtcContextRoot, fields, values);
			    // Any status other than 200 becomes a RoomException that carries the response, so
			    // callers can read its error code.
			    if (response.getStatus() != 200) { 
				    throw new RoomException(response);
			    } else { 
			    	try { 
				       JSONObject body = (JSONObject) JSONObject.parse(response.getBody());
				       returnRoom = new MeetingRoom(body,server);
			    	} catch (IOException ioException2) { 
			    		// if we have a problem with the translating of the response then null out the 
			    		// return value
			    		returnRoom = null;
					    // A body that cannot be parsed is reported as a RoomException carrying the
					    // otherwise successful response.
					    throw new RoomException(response);
			    	}
			    }
			}
		} catch (IOException ioException) { 
			// An IOException is rethrown unchecked, since only RoomException is declared.
			throw new RuntimeException(ioException);
		}
		return returnRoom;
	}
	
	public void addManagers(String roomId, String... managers) throws RoomException, IOException { 
		// The HashSet drops duplicate names, so a, a, b sends only two addManager fields.
		addManagers(roomId, new HashSet<String>(Arrays.asList(managers)));
	}
	public void addManagers(String roomId, Set<String> managers) throws RoomException, IOException {
	    
	    String[] fields = new String[managers.size()];
	    String[] values = new String[managers.size()];
	    // The same field name is repeated once per manager: managers a and b give fields
	    // addManager, addManager and values a, b in the set's iteration order. An empty set still
	    // sends the POST, with no fields.
	    Arrays.fill(fields, "addManager");
	    int index = 0;
	    for (Iterator<String> iter = managers.iterator(); iter.hasNext();) {        
	        values[index++] = iter.next();
	    }

    	if (logger.isLoggable(Level.FINE)) { 
    		logger.fine("ADD MGRS server["+server+"], roomId["+roomId+"] managers["+Arrays.toString(values)+"]");
        }
        HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.POST, rtcContextRoot+"/"+roomId, fields, values);
	    if (response.getStatus() != 200) { 
	        throw new RoomException(response);
	    }	    
	}
	
	/**
	 * Sends only the room's non-null entries as form fields to the room's URL. On 200 the response
	 * JSON is merged into the same room object, which is then returned, so the caller's room is
	 * changed in place.
	 */
	public MeetingRoom editRoom(String roomId, MeetingRoom room) throws RoomException, IOException { 
		String[] fields = null;
		String[] values = null;
		if (room != null) {
			fields = new String[room.size()];
			values = new String[room.size()];

			int index = 0;
			for (Iterator<Entry<String, Object>> iter = room.entrySet().iterator(); iter.hasNext();) { 
				Entry<String, Object> entry = iter.next();
				// Non-null values are packed from the front, but the arrays keep room.size()
				// slots, so the slots after the last non-null value stay null.
				if (entry.getValue() != null) { 
					fields[index] = entry.getKey();
					values[index] = entry.getValue().toString();
					index++;
				} 
			}
		}
    	if (logger.isLoggable(Level.FINE)) { 
	        logger.fine("EDIT ROOM server["+server+"], roomId["+roomId+"] values["+Arrays.toString(values)+"]");
    	}
		HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.POST, rtcContextRoot+"/"+roomId, fields,values);
		if (response.getStatus() == 200) { 
            JSONObject returnObj = JSONObject.parse(response.getBody());
            // the response should contain the modified values
            room.putAll(returnObj);
		} else { 
            throw new RoomException(response);
        }		
		return room;
	}

    /**
     * Wraps the single name in a set and sends it the same way as a batch.
     */
    public void addManager(String roomId, String manager) throws RoomException, IOException {
        Set<String> managers = new TreeSet<String>();
        managers.add(manager);
        addManagers(roomId, managers);
    }
	
    public void removeManagers(String roomId, Set<String> managers) throws RoomException, IOException {
        
        String[] fields = new String[managers.size()];
        String[] values = new String[managers.size()];
        // Works like addManagers, with removeManager as the repeated field name.
        Arrays.fill(fields, "removeManager");
        int index = 0;
        for (Iterator<String> iter = managers.iterator(); iter.hasNext();) {        
            values[index++] = iter.next();
        }

        if (logger.isLoggable(Level.FINE)) { 
        	logger.fine("REMOVE MGRS server["+server+"], roomId["+roomId+"] managers["+Arrays.toString(values)+"]");
        } 
        HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.POST, rtcContextRoot+"/"+roomId, fields, values);
        if (response.getStatus() != 200) { 
            throw new RoomException(response);
        }       
    }
    
    
    public void removeManager(String roomId, String manager) throws RoomException, IOException {
        Set<String> managers = new TreeSet<String>();
        managers.add(manager);
        removeManagers(roomId, managers);
    }

	public void removeManagers(String roomId, String... managers) throws RoomException, IOException { 
		removeManagers(roomId, new HashSet<String>(Arrays.asList(managers)));
	}

	/**
	 * Builds a room holding only the new name, so only that value is sent.
	 */
	public MeetingRoom editRoom(String roomId, String roomName) throws RoomException, IOException { 
		return editRoom(roomId, new MeetingRoom(roomName));
	}
	/**
	 * delete a room given its id
	 * @param roomId
	 * @throws RoomException
	 * @throws IOException
	 */
	public void deleteRoom(String roomId) throws RoomException, IOException {
		String id = roomId;
    	if (logger.isLoggable(Level.FINE)) { 
    		logger.fine("DELETE ROOM server["+server+"], roomId["+roomId+"]");
    	}
	    // The id appears both in the path and as the id query parameter.
	    HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.DELETE, rtcContextRoot+"/"+id+"/?id="+id);
	    if (response.getStatus() != 200) { 
		    throw new RoomException(response);
	    }
	}
	
	public QueryResults search(String searchString) throws RoomException, IOException {
    	if (logger.isLoggable(Level.FINE)) { 
        	logger.fine("SEARCH server["+server+"] search for["+searchString+"]");
    	}
	
		// Stays EMPTY_RESULTS when a 200 response has no JSON body.
		QueryResults result = EMPTY_RESULTS;
		try {
			// Only the search text is encoded. UTF-8 is a charset every Java platform must
			// support, so the catch below is not expected to run.
			searchString = URLEncoder.encode(searchString, "UTF-8");
		    HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?search="+searchString);
		    if (response.getStatus() != 200) { 
			    throw new RoomException(response);
		    } 
            JSONObject callersRooms = response.getBodyAsJson();
            if  (callersRooms != null) {
            	result = new QueryResults(callersRooms, server);
            }
		} catch (UnsupportedEncodingException unsupported2) { 
			unsupported2.printStackTrace();
		}
		return result;
	}
	
	public QueryResults search(String searchString, String searchType, String sortKey, String order, int start, int count) throws RoomException, IOException	{ 
		QueryResults results = EMPTY_RESULTS;
		try { 
			searchString = URLEncoder.encode(searchString, "UTF-8");

		   
	       // Only searchString is URL-encoded; searchType, sortKey, order and the two numbers go
	       // into the URL as given.
	       HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?search="+searchString+"&searchType="+searchType+"&sortKey="+sortKey+"&sortOrder="+order+"&count="+count+"&start="+start);
	       if (response.getStatus() != 200) { 
		       throw new RoomException(response);
	       } else {
              // A 200 response with no JSON body passes null to QueryResults, which gives a new
              // empty result rather than EMPTY_RESULTS.
              results = new QueryResults( response.getBodyAsJson(), server);
	       }
		} catch (UnsupportedEncodingException unsupported2) { 
            unsupported2.printStackTrace();
		}    	 
		return results;
	}
	
	/**
	 * Search function using a search string and query control object. 
	 * @throws RoomException 
	 * @throws IllegalArgumentException 
	 */
	public QueryResults search(String searchString, QueryControl control) throws RoomException, IllegalArgumentException, IOException { 
		QueryResults results = EMPTY_RESULTS;
		// control.getQueryString runs before the request, so an invalid start or count throws
		// IllegalArgumentException and nothing is sent. control must not be null. Encoding errors
		// propagate as IOException, since UnsupportedEncodingException is a subclass of it.
		HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?search="+URLEncoder.encode(searchString, "UTF-8")+"&"+control.getQueryString());
	    if (response.getStatus() != 200) { 
		    throw new RoomException(response);
	    } else {
	    	results = new QueryResults( response.getBodyAsJson(), server);	
	    }
		return results;
	}
	
	/**
	 * Returns the first element of the response's results array as a room, or null when a 200
	 * response has no JSON body; any other status throws RoomException.
	 */
	public MeetingRoom get(String roomId) throws IOException, RoomException {
		MeetingRoom room = null;
		if (logger.isLoggable(Level.FINE)) { 
			logger.fine("GET ROOM INFO server["+server+"], roomId["+roomId+"]");
		}
		
		HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/"+roomId);
		if (response.getStatus() == 200) { 
    		JSONObject returnObj = response.getBodyAsJson();
			if (returnObj != null) { 
	     		JSONArray jsonArray = (JSONArray)returnObj.get("results");
		    	JSONObject jsonObj = (JSONObject) jsonArray.get(0);
		    	room = new MeetingRoom(jsonObj, server);
			}
		} else { 
			throw new RoomException(response);
		}
		return room;
	}
	
	public MeetingRoom get(String owner, String permaName) throws IOException {
		MeetingRoom room = null;
    	if (logger.isLoggable(Level.FINE)) { 
	    	logger.fine("GET ROOM INFO server["+server+"], roomId["+owner+"], permaname["+permaName+"]");
    	}
		
		// The status is not checked here: any response whose JSON body has a non-empty results
		// array gives a room, anything else gives null, and no RoomException is thrown.
		JSONObject returnObj = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?owner="+URLEncoder.encode(owner, "UTF-8")+"&permaName="+URLEncoder.encode(permaName, "UTF-8")).getBodyAsJson();
		if (returnObj != null) { 
     		Object results = returnObj.get("results");
     		if (results instanceof JSONArray && !((JSONArray) results).isEmpty()) {
	    		JSONObject jsonObj = (JSONObject) ((JSONArray) results).get(0);
	    		room = new MeetingRoom(jsonObj, server);
     		}
		}
		return room;
	}
	

	/**
	 * Passes this service and the room id to the new session.
	 */
	public RealTimeSession createRealTimeSession(String roomId) { 
		return new RealTimeSession(this, roomId);
	}

	public RealTimeSession createRealTimeSession(String roomId, boolean forceRTC) { 
		return new RealTimeSession(this, roomId, forceRTC);
	}

	
	/**
	 * Get the list of meeting rooms the caller owns
	 * or is a manager 
	 * @param control - query options, may be null
	 * @throws IOException
	 */
	public QueryResults getCallersRooms(QueryControl control) throws IOException { 
		QueryResults results = EMPTY_RESULTS;
		
		// With a null control the URL ends in myRooms=true&; with the default control it continues
		// with searchType=&sortKey=roomName&sortOrder=&start=1&count=10.
		String queryString= "";
		if (control != null) { 
			queryString = control.getQueryString();
		}
		// The status is not checked; a response without a JSON body yields EMPTY_RESULTS.
		JSONObject callersRooms = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?myRooms=true&"+queryString).getBodyAsJson();
		if (callersRooms != null) {
			results = new QueryResults(callersRooms,server);
		}
		
		return results;
	}

	
	/**
	 * 
	 * Find all rooms created by the provided owner. 
	 * 
	 * @param owner
	 * @return list of meeting rooms matching the criteria specified. 
	 * @throws RoomException
	 * @throws IOException
	 */
	public QueryResults getRoomsByOwner(String owner, QueryControl control) throws RoomException, IOException { 
        QueryResults results = EMPTY_RESULTS;
	
		String queryString = "";
		if (control != null) { 
			queryString = control.getQueryString();
		}
		
		// Only the owner is encoded, and the control's parameters follow byOwner after an
		// ampersand.
		HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?"+"byOwner="+URLEncoder.encode(owner, "UTF-8")+"&"+queryString);
		if (response.getStatus() == 200) { 
        	JSONObject callersRooms = response.getBodyAsJson();
			if  (callersRooms != null) {
				results = new QueryResults(callersRooms,server);
			}
        } else { 
            throw new RoomException(response);
        }    	
		return results;
	}
	
	/**
	 * Check if room was created for the specified origin
	 * @param originType
	 * @param id
	 * @return list of matching MeetingRoom objects
	 * @throws RoomException
	 * @throws IOException
	 */
	public ArrayList<MeetingRoom> getRoomByOriginInfo(String originType, String id) throws RoomException, IOException {
		 ArrayList<MeetingRoom> meetingRoomArray = null;
		 QueryResults result = null;
		 
		 // originType and id are placed in the URL without encoding.
		 HttpResponseWrapper response = httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET, rtcContextRoot+"/?"+"originType="+originType+"&"+"originId="+id);
		 if (response.getStatus() == 200) {
				JSONObject roomObject = response.getBodyAsJson();
				if (roomObject != null) {					
					result = new QueryResults(roomObject, server);
				}
				
				// A 200 response always returns a list: the parsed results, or a new empty list
				// when the body is not JSON.
				if( result != null && result.getResults() != null)
				{
					meetingRoomArray = result.getResults();
				}
				else
				{
					meetingRoomArray = new ArrayList<MeetingRoom>();
				}
				
				
			} else { 
				
	            throw new RoomException(response);
	        }
		 return meetingRoomArray;
	}
	
}
