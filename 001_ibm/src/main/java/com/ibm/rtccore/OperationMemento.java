package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

/**
 * One operation on a shared container: a key put or changed, a key removed, or the whole
 * container removed. Keys are of the form prefix.suffix, split at the last dot.
 */
public class OperationMemento {

	/**
	 * Kind codes; any other kind makes all three is-methods false and reads as "map removed" in
	 * toString.
	 */
	public static final int CHANGE = 0;
	public static final int REMOVE = 1;
	public static final int MAP_REMOVAL = 2;

	private final String containerName;
	private final String key;
	private final String value;
	private final long timeStamp;
	private final int kind;

	public OperationMemento(String containerName, String key, String value, long timeStamp, int kind) {
		this.containerName = containerName;
		this.key = key;
		this.value = value;
		this.timeStamp = timeStamp;
		this.kind = kind;
	}

	public String getContainerName() {
		return containerName;
	}

	public String getKey() {
		return key;
	}

	public String getKeyPrefix() {
		return prefixOf(key);
	}

	public String getKeySuffix() {
		return suffixOf(key);
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value parsed as a JSON object, or null when it is not one.
	 */
	public JSONObject getValueAsJson() {
		// Any parse failure, checked or not, gives null; each call parses the text again.
		if (value == null) {
			return null;
		}
		try {
			return JSONObject.parse(value);
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public boolean isChange() {
		return kind == CHANGE;
	}

	public boolean isRemove() {
		return kind == REMOVE;
	}

	public boolean isMapRemoval() {
		return kind == MAP_REMOVAL;
	}

	/**
	 * Example: "a.b.c" gives "a.b"; a key with no dot is its own prefix.
	 */
	public static String prefixOf(String key) {
		if (key == null) {
			return null;
		}
		int index = key.lastIndexOf('.');
		return index == -1 ? key : key.substring(0, index);
	}

	/**
	 * Example: "a.b.c" gives "c"; a key with no dot gives null, and one with a trailing dot gives
	 * "".
	 */
	public static String suffixOf(String key) {
		if (key == null) {
			return null;
		}
		int index = key.lastIndexOf('.');
		return index == -1 ? null : key.substring(index + 1);
	}

	public String toString() {
		return containerName + "[" + key + "]" + (kind == CHANGE ? "=" + value : kind == REMOVE ? " removed" : " map removed");
	}
}
