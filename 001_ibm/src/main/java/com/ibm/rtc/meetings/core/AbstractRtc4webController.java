package com.ibm.rtc.meetings.core;

import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.RequestHandler;

/**
 * A controller that keeps its state in the room's shared maps. Writes go to the server through
 * the session; the change comes back to every participant, this one included, as an update.
 */
public abstract class AbstractRtc4webController extends AbstractController {

	public AbstractRtc4webController(String id) {
		super(id);
	}

	/**
	 * Nothing changes locally. The new value arrives as an update, like any other participant's
	 * write.
	 */
	public void updateMapEntry(String map, String key, String value, RequestHandler handler) {
		getSession().putMapEntry(map, key, value, handler);
	}

	public void updateMapEntryByPrefix(String map, String prefix, String key, String value, RequestHandler handler) {
		// The stored key is prefix, ".", key. For example, prefix "doc1" and key "page" give
		// "doc1.page".
		updateMapEntry(map, prefix + "." + key, value, handler);
	}

	public void removeMapEntry(String map, String key, RequestHandler handler) {
		getSession().removeMapEntry(map, key, handler);
	}

	public void removeMapEntryByPrefix(String map, String prefix, RequestHandler handler) {
		// The prefix goes to the server as given, without the "." that updateMapEntryByPrefix
		// inserts.
		getSession().removeMapEntriesByPrefix(map, prefix, handler);
	}

	public String getKeyPrefix(String key) {
		return OperationMemento.prefixOf(key);
	}

	public String getKeySuffix(String key) {
		return OperationMemento.suffixOf(key);
	}
}
