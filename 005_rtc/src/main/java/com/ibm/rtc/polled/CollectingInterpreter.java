package com.ibm.rtc.polled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The prototypical UpdateInterpreter implementation. Collects all the changes
 * and makes them available in easy-to-use, hierarchical maps.
 */
public class CollectingInterpreter extends UpdateInterpreter {   
    /**
     * Maps are created lazily and keyed by "sid:containerName", for example "s1:inbox";
     * LinkedHashMap keeps the order in which entries were first touched.
     */
    private Map<String, List<String>> addedMap;
    private Map<String, List<String>> removedMap;
    private Map<String, Map<String, String>> changedMap;
    private Map<String, List<String>> removedContainerMap;
    private String currentContainerName;
    
    public CollectingInterpreter(){
		addedMap = null;
		removedMap = null;
		changedMap = null;
		removedContainerMap = null;
		currentContainerName = null;
    }

    
    /**
     * Access the items that must be added to the currently round in the specified container.
     * If the container is not a list, the list should contain only one entry.  If the
     * specified bag has not been changed, this method should return zero-length list.
     * 
     * @param sid
     * @param containerName
     * @return
     */
    public List<String> getAddedItems(String sid, String containerName) {
        // Calling a getter also creates an empty list for that key, so reading a container that
        // was never changed makes addedMap non-empty.
        if (addedMap == null) {
            addedMap = new LinkedHashMap<String, List<String>>();
        }
        return getMappedList(addedMap, createSessionContainerNameKey(sid, containerName));
    }

    /**
     * Access the items that must be removed from the currently round in the specified container.
     * If the container is not a list, the list should contain only one entry.  If the
     * specified bag has not been changed, this method should return zero-length list.
     * 
     * @param sid
     * @param containerName
     * @return
     */
    public List<String> getRemovedItems(String sid, String containerName) {
        if (removedMap == null) {
            removedMap = new LinkedHashMap<String, List<String>>();
        }
        return getMappedList(removedMap, createSessionContainerNameKey(sid, containerName));
    }

    /**
     * Access the names of the containers removed within the specified container.
     * If nothing has been removed, this method returns a zero-length list.
     * 
     * @param sid
     * @param containerName
     * @return
     */
    public List<String> getRemovedContainers(String sid, String containerName) {
        if (removedContainerMap == null) {
            removedContainerMap = new LinkedHashMap<String, List<String>>();
        }
        return getMappedList(removedContainerMap, createSessionContainerNameKey(sid, containerName));
    }

    /**
     * Access the items that must be modified in the container.  The map key is the itemId, and the map value is the changed data.
     * 
     * @param sid
     * @param containerName
     * @return
     */
    public Map<String, String> getChangedItems(String sid, String containerName) {
        if (changedMap == null) {
            changedMap = new LinkedHashMap<String, Map<String, String>>();
        }
        return getMappedMap(changedMap, createSessionContainerNameKey(sid, containerName));
    }

    
    /**
     * Method called to indicate that a bag is about to be updated.
     * @param sid 
     * @param name -The name identifying the bag being modified.
     * @param parentContainerName - The name of the container to which this bag belongs.
     * @param type - The type of this container.
     * @param count - The number of items to be updated in this container. -1 for undefined.  
     */
    @Override
    public void beginContainer(String sid, String name, String parentContainerName, int type, int count){
        // Only one container is tracked at a time; nested containers overwrite the name, and
        // endContainer clears it rather than returning to the parent.
        currentContainerName = name;
    }
    
    /**
     * 
     * @param sid
     * @param itemId
     * @param item
     * @param type
     * @param revision
     */
    @Override
    public void itemAdded(String sid, String itemId,Object item, long type, long revision){
        // Uses the item's string form when there is no id; a null item as well as a null id throws
        // NullPointerException.
        String addValue = (itemId != null) ? itemId : item.toString();
        getAddedItems(sid, currentContainerName).add(addValue);
    }

    /**
     * 
     * @param sid
     * @param itemId
     * @param item
     * @param type
     * @param revision
     */
    @Override
    public void itemChanged(String sid, String itemId,Object item, long type, long revision) {
        // A later change to the same itemId replaces the earlier value.
        getChangedItems(sid, currentContainerName).put(itemId, item.toString());
    }

    @Override
    public void itemRemoved(String sid, String itemId,Object item, long type, long revision) {
        String addValue = (itemId != null) ? itemId : item.toString();
        getRemovedItems(sid, currentContainerName).add(addValue);
    }

    @Override
    public void endContainer(String name) {
        // Events received after this and before the next beginContainer are stored under the key
        // "sid:null".
        currentContainerName = null;
    }

	@Override
	public void removeContainer(String sid, String containerName, String containerType) {
		// Indexed by the enclosing current container, not the removed one; the removed name is the
		// value.
		getRemovedContainers(sid, currentContainerName).add(containerName);
	}

    @Override
    public boolean isEmpty() {
        // Removed containers are counted, so an update that only removes containers is not empty.
        return (addedMap == null || addedMap.isEmpty()) && (removedMap == null || removedMap.isEmpty()) && (changedMap == null || changedMap.isEmpty())
            && (removedContainerMap == null || removedContainerMap.isEmpty());
    }
    @Override
	public void endUpdate(String sid, Selector updatedSelector) {
		super.endUpdate(sid, updatedSelector);
	}
    
    private String createSessionContainerNameKey(String sessionId, String containerName)
    {
    	// Ids that contain ':' can give the same key for different pairs, for example "a:b"+"c"
    	// and "a"+"b:c".
    	return sessionId + ':' + containerName;
    }
    
    private Map<String, String> getMappedMap(Map<String, Map<String, String>> theMap, String key) {
        Map<String, String> result = theMap.get(key);
        if (result==null) {
            result = new LinkedHashMap<String, String>();
            theMap.put(key, result);
        }
        return result;
    }

    private List<String> getMappedList(Map<String, List<String>> theMap, String key) {
    	List<String> result = theMap.get(key);
        if (result==null) {
            result = new ArrayList<String>();
            theMap.put(key, result);
        }
        return result;
    }

    /**
     * Leaves removedContainerMap and currentContainerName unchanged.
     */
    public void reset() {
    	addedMap = null;
    	removedMap = null;
    	changedMap = null;
    }
    
    @Override
    public String toString() {
        return "CollectingInterpretor" //$NON-NLS-1$
            + "[added[" + addedMap + "] removed[" + removedMap + "] changed[" + changedMap + "]]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }


	@Override
	public String getFormat() {
		return "collecting"; //$NON-NLS-1$
	}

}
