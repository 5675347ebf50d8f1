/*
 * Holds the paging, sort and visibility options for room searches and turns them into URL query
 * parameters through getQueryString, which RoomServices appends to its request URLs. The setters
 * only store values, and validation happens when the string is built. getDefault hands out one
 * shared instance whose setters throw, so its defaults cannot change.
 */
package com.ibm.rtc.client.meeting.room;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryControl {
	private static final String AMPERSAND = "&";
	private static final String EQUALS = "=";
	private String searchString = null;
	private int start = 1;
	private int count = 10;
	private boolean searchHidden = false;
	private boolean sortDesc = false;
	/**
	 * Stays SORT_KEY_ROOM_NAME unless changed, and getQueryString resets a null key back to it.
	 */
	private SortKeys sortKey =  SortKeys.SORT_KEY_ROOM_NAME;
	private static final String PARAM_SEARCH_TYPE = "searchType" ; 
	private static final String PARAM_SORT_ORDER = "sortOrder"; 
	private static final String PARAM_SORT_KEY = "sortKey";
	private static final String COUNT = "count";  
	private static final String START = "start" ;   
	private static final String PARAM_UNLISTED = "unListed";

	
	/**
	 * Created lazily by getDefault and then shared by every caller; it is an
	 * ImmutableQueryControl, so its setters throw.
	 */
	private static ImmutableQueryControl defaultQueryParams= null;
	
/**
 * Each constant carries the text sent as the sortKey parameter; for example, SORT_KEY_ACTIVE_ROOMS
 * sends activeUserCount.
 */
public enum SortKeys { 
	SORT_KEY_ROOM_NAME("roomName"),
	SORT_KEY_ACTIVE_ROOMS("activeUserCount"),
	SORT_KEY_LAST_ACCESSED("lastAccessed"),
	SORT_KEY_OWNER_NAME("ownerName"),
	SORT_KEY_CREATED_DATE("createdDate"),
	SORT_KEY_PERMA_NAME("permaName");
	String value = null;
	private SortKeys(String v) { this.value = v; }
	String getValue() { return this.value; }
}
	
/**
 * Synchronized so that concurrent first calls create only one shared instance.
 */
public static synchronized QueryControl getDefault() {
	if (defaultQueryParams == null) {
		defaultQueryParams = new ImmutableQueryControl();
	}
	return defaultQueryParams;
}

/**
 * Start must be at least 1 and count must be 1 to 100, otherwise IllegalArgumentException is
 * thrown before anything is built. With the defaults the result is
 * searchType=&sortKey=roomName&sortOrder=&start=1&count=10; with hidden rooms and descending order
 * the two empty values become unListed and descending.
 */
String getQueryString() throws IllegalArgumentException {
	String result = null;
	if (start <= 0) { 
		throw new IllegalArgumentException("Invalid parameter 'start'");
	} else if (count <= 0 || count > 100) { 
		throw new IllegalArgumentException("Invalid parameter 'count'");
	} else { 
		StringBuffer queryString = new StringBuffer();
		if (searchString != null) { 
			try { 
				searchString = URLEncoder.encode(searchString, "UTF-8");
			} catch (UnsupportedEncodingException unsupported) { 
				unsupported.printStackTrace();
			}
		} 

		// A null key is replaced and stored back, so later calls also see SORT_KEY_ROOM_NAME.
		if (sortKey == null) { 
			sortKey = SortKeys.SORT_KEY_ROOM_NAME;
		}

		queryString.append(PARAM_SEARCH_TYPE);
		queryString.append(EQUALS);
		// The searchType parameter is always written, but its value is empty unless hidden rooms
		// are requested.
		if (searchHidden) { 
			queryString.append(PARAM_UNLISTED);
		}		
		queryString.append(AMPERSAND);
		queryString.append(PARAM_SORT_KEY);
		queryString.append(EQUALS);
		queryString.append(sortKey.getValue());
		queryString.append(AMPERSAND);
		queryString.append(PARAM_SORT_ORDER);
		queryString.append(EQUALS);
		
		// Ascending order is sent as an empty sortOrder value.
		if (sortDesc) { 
			queryString.append("descending");
		}
		queryString.append(AMPERSAND);
		queryString.append(START);
		queryString.append(EQUALS);
		queryString.append(start);
		queryString.append(AMPERSAND);
		queryString.append(COUNT);
		queryString.append(EQUALS);
		queryString.append(count);
		result = queryString.toString();
	}
	return result;	
}

public void setSortKey(SortKeys value) { 
	this.sortKey = value;
}

public void sortDescending(boolean desc) { 
	this.sortDesc = desc;
}

public void includeHiddenRooms(boolean search) { 
	this.searchHidden = search;
}

/**
 * No range check here; an out-of-range start or count only fails later, in getQueryString.
 */
public void setStart(int s) { 
	this.start = s;
}

public void setCount(int c) { 
	this.count = c;
}


/**
 * The shared default overrides the start, count, sort key, sort order and hidden rooms setters to
 * throw IllegalStateException, so those values keep their defaults.
 */
static class ImmutableQueryControl extends QueryControl { 


	public ImmutableQueryControl() { 
	}

	public void setCount(int c) { 
		throw new IllegalStateException();
	}

	public void setSortKey(com.ibm.rtc.client.meeting.room.QueryControl.SortKeys value) {
		throw new IllegalStateException();
	}

	public void setStart(int s) {
		throw new IllegalStateException();
	}

	public void sortDescending(boolean desc) {
		throw new IllegalStateException();
	}

	public void includeHiddenRooms(boolean search) {
		throw new IllegalStateException();
	}
}
}
