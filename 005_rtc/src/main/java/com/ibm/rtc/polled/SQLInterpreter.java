/*
 * Collects update events per container from a sequence of callbacks. beginContainer opens a fresh
 * event list under the container id, each item callback appends one UpdateEvent to that open list,
 * tagged with the current container name and type, and endContainer closes the list.
 * removeContainer stores a one-event list of its own. The map of lists is created on first use, so
 * isEmpty reports whether any container was begun or removed, and getAffectedContainers returns
 * the collected map.
 */
package com.ibm.rtc.polled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLInterpreter extends UpdateInterpreter {

	private Map<String,List<UpdateEvent>> affectedContainers = null;
	private String containerName = null;
	private String containerType = null;
	/**
	 * Open list for the item callbacks. It is non-null only between beginContainer and
	 * endContainer, so item callbacks must come inside that window to have a list to append to.
	 */
	private List<UpdateEvent> currentList = null;
	
	@Override
	public void beginContainer(String sessionId, String id, String type,
			int flag, int size) {
		containerName = id;
		containerType = type;
		if (affectedContainers == null) {
			affectedContainers = new HashMap<String,List<UpdateEvent>>();
		}
		currentList = new ArrayList<UpdateEvent>();
		// Beginning a container id that is already in the map replaces its earlier list and the
		// events in it.
		affectedContainers.put(containerName, currentList);
	}

	@Override
	public void itemAdded(String sessionId, String key, Object value,
			long version, long timestamp) {

		UpdateEvent ue = new UpdateEvent(sessionId,(byte) 0,containerName,containerType,"",value,version,timestamp);
		currentList.add(ue);
	}

	@Override
	public void itemChanged(String sessionId, String key, Object value,
			long version, long timestamp) {

		UpdateEvent ue = new UpdateEvent(sessionId,(byte) 4,containerName,containerType,key,value,version,timestamp);
		currentList.add(ue);
	}

	@Override
	public void itemRemoved(String sessionId, String key, Object value,
			long version, long timestamp) {

		UpdateEvent ue = new UpdateEvent(sessionId,(byte) 2,containerName,containerType,key,value,version,timestamp);
		currentList.add(ue);
	}

	@Override
	public void endContainer(String sessionId) {
		containerName = null;
		containerType = null;
		currentList = null;
	}

	@Override
	public void removeContainer(String sessionId, String id,
			String containerType) {

		currentList = new ArrayList<UpdateEvent>();
		if (affectedContainers == null) {
			affectedContainers = new HashMap<String,List<UpdateEvent>>();
		}
		// The same replacement rule applies here: earlier events stored under this id are dropped.
		affectedContainers.put(id, currentList);
		
		UpdateEvent ue = new UpdateEvent(sessionId,(byte) 8,id,containerType,null,null,0,System.currentTimeMillis());
		currentList.add(ue);
		currentList = null;
	}

	@Override
	public void endUpdate(String sessionId, Selector newSelector) {
		super.endUpdate(sessionId,newSelector);
	}

	@Override
	public String getFormat() {
		return "sql";
	}

	@Override
	public boolean isEmpty() {
		return (affectedContainers == null);
	}

	public Map<String, List<UpdateEvent>> getAffectedContainers() {
		return affectedContainers;
	}

	
}
