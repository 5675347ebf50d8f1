/*
 * Holds a versioned key/value table for one session and reports its changes to polling clients.
 * Each put, putBatch or remove raises the container version and stores a new VersionedEntry under
 * the key: operation 3 for a set value, operation 2 with a null value as a tombstone. getUpdate
 * sends a client either every live entry (version 0) or just the sets and removals newer than its
 * version. Values pass through the shared map filters first when filtering is on, and retain trims
 * the oldest keys once, to a size the filters may supply.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.polled.ext.PolledMapFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PolledMap extends PolledContainer {
	
    public static final String TYPE_MAP = "map"; //$NON-NLS-1$
    private static final long serialVersionUID = 2636790942403089711L;
    
    /**
     * Static list shared by every map; filters can rewrite values on put and choose the retain
     * size.
     */
    protected final static transient List<PolledMapFilter> mapPlugins = new ArrayList<PolledMapFilter>();
 
   
    
    /**
     * Insertion-ordered; put and remove(String) delete and re-insert the key so changed keys move
     * to the end, which makes retain drop the least recently changed keys first. Tombstones stay
     * here and count in size().
     */
    final Map actualMap; 
    /**
     * Constructs a new PolledMap object
     * @param sessionId
     * @param capacity
     * @param containerName
     * @throws InvalidFormatException
     */
    public PolledMap(String sessionId, int capacity, String containerName, long versionNo) throws InvalidFormatException {
        super(containerName,sessionId);
        version = versionNo;
        // capacity only sizes the LinkedHashMap initially; it does not cap the number of keys.
        actualMap = new LinkedHashMap(capacity);
    }
    
    /**
     * Constructs a new PolledMap object
     * @param sessionId
     * @param capacity
     * @param containerName
     * @throws InvalidFormatException
     */
    public PolledMap(String sessionId, int capacity, String containerName) throws InvalidFormatException {
        this(sessionId,capacity,containerName,0);
    }
    
    /**
     * Constructs a new PolledMap object
     * @throws InvalidFormatException
     */
    public PolledMap() throws InvalidFormatException {
        this("", 10,"");  //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Returns the value unchanged when no filter is registered or filtering is off; otherwise
     * filters run in registration order, each seeing the previous result, and a null result keeps
     * the current value.
     */
    private Object getFilteredContent(String key, Object originalValue) throws InvalidFormatException {
        Object value = originalValue;
        if(mapPlugins == null || mapPlugins.isEmpty()) {
            return value;
        }
        
        if(this.isFiltering()) {
            Object currentValue = value;
            for(PolledMapFilter filter : mapPlugins ) {
                Object result = filter.filterMapPut(this.getSessionId(), this.getName(), key, currentValue);
                if(result!=null) {
                    currentValue = result;
                }
                    
            }
            
            value=currentValue;
        }
        return value;
    }
    
    /**
     * Every filter is asked but only the last answer survives; e.g. filters answering 5 then 20
     * give 20. With no filters -1 is returned, which retain treats as no truncation.
     */
    private int getRetainSize() {
        int retain = -1;
        if(mapPlugins == null || mapPlugins.isEmpty()) {
            return retain;
        }
        
        
        for(PolledMapFilter filter : mapPlugins ) {
            retain = filter.getRetainSize(this.getName());
        }
            
        return retain;
    }
 
    /**
     * Puts an object into the map
     * @param key
     * @param data
     * @param timeStamp
     * @return
     * @throws InvalidFormatException
     */
    boolean put(String key, Object data, long timeStamp) throws InvalidFormatException {
        boolean changed = false;
        // Filters run before the lock is taken, unlike in putBatch.
        Object value = getFilteredContent(key, data);    
        synchronized (actualMap) {
            VersionedEntry ve = (VersionedEntry) actualMap.get(key);
            // A change is recorded when the key is new, holds a tombstone or null, or the filtered
            // value differs by equals; an equal value leaves the version alone and returns false.
            // Putting null twice counts as two changes.
            if((ve==null)||(ve.value==null)||(!ve.value.equals(value))) {
                if(ve==null) {
                    // Only new keys are validated; a tombstoned key is still present and is not
                    // checked again.
                    FormatValidator.validateKey(key);//Is there a unacceptable character in this key?
                }

                // A null value, from the data when no filter replaces it, is stored without
                // validation.
                if(value!=null) FormatValidator.validateValue(value.toString());//is this a unacceptable value?
    
                ++version;
                final VersionedEntry newVE = new VersionedEntry(version, (byte) 3, value, timeStamp);
                // Removing before putting moves the key to the end of the insertion order; a plain
                // put on an existing key would keep its old position.
                actualMap.remove(key);                
                actualMap.put(key, newVE);
                changed = true;
            } 
        }//synch s
        return changed;
        
    }
    
    /**
     * Puts a batch of items into the map.
     * @param data
     * @param timeStamp
     * @return
     * @throws InvalidFormatException
     */   
    public int putBatch(Map<String,Object> data, long timeStamp) throws InvalidFormatException {
        int count = 0;
        // The whole batch, filters included, runs under one lock, so getUpdate cannot interleave
        // with it. If validation throws partway, entries already processed stay stored with their
        // new versions. Example: three entries with one unchanged return 2 and raise the version
        // by 2.
        synchronized (actualMap) {
            for(Map.Entry<String,Object> keyValue : data.entrySet()) {
                Object value = keyValue.getValue();
                String key = keyValue.getKey();

                value = getFilteredContent(key, value);    

                VersionedEntry ve = (VersionedEntry) actualMap.get(key);
                if((ve==null)||(ve.value==null)||(!ve.value.equals(value))) {
                    if(ve==null) {
                        FormatValidator.validateKey(key);//Is there a unacceptable character in this key?
                    }

                    if(value!=null) FormatValidator.validateValue(value.toString());//is this a unacceptable value?
                    
                    final VersionedEntry newVE = new VersionedEntry(++version, (byte) 3, value, timeStamp);
                    actualMap.remove(key);                
                    actualMap.put(key, newVE);
                    count++;
                } 
            }//for s
        }//synch s
        return count;
    }

    /**
     * Note that the timeStamp will be put to zero and the time obtained on the server 
     */
    public boolean put(String key, Object value) throws InvalidFormatException {
        return put(key,value, 0l);
    }
       
    
    /**
     * 
     * @param key
     * @return
     */
    public Object get(String key){
        // Returns null for a missing key, a tombstone or a stored null value.
        Object oldValue = null;
        synchronized (actualMap) {
            VersionedEntry ve = (VersionedEntry) actualMap.get(key);
            if((ve!=null) && (ve.operation!=2)){
                oldValue = ve.value;
            }
        }
        return oldValue;
    }
    
    
    /**
     * Remove all objects in the map
     * @return The number of objects in the map prior to removal operation.
     */
    public int removeAll(){
        int count = 0;
        synchronized (actualMap) {
            // Replacing the value of an existing key in an insertion-ordered LinkedHashMap is not
            // a structural change, so putting while iterating keySet is allowed, and tombstoned
            // keys keep their position. Example: three keys with one already removed return 2 and
            // raise the version by 2.
            for(Object poolName : actualMap.keySet()) {
                VersionedEntry ve = (VersionedEntry) actualMap.get(poolName);
                if(ve!=null && ve.operation!=2) {
                    version++;
                    final VersionedEntry newVE = new VersionedEntry(version, (byte) 2, null, 0);                
                    actualMap.put(poolName, newVE);                
                    count++;                        
                }
            }//for
        }//synch s
        return count;
    }
    
    /**
     * Removes all objects from the map that pass the remove function
     * @param removeFunction
     * @return
     */
    public int remove(final Comparable<String> removeFunction) {
        int count = 0;
        synchronized (actualMap) {
            for(Object poolName : actualMap.keySet()) {
                // A key is selected when compareTo returns 0; the cast requires String keys.
                if(removeFunction.compareTo((String)poolName) == 0) {
                    VersionedEntry ve = (VersionedEntry) actualMap.get(poolName);
                    if(ve!=null && ve.operation!=2) {
                        version++;
                        final VersionedEntry newVE = new VersionedEntry(version, (byte) 2, null, 0);                
                        actualMap.put(poolName, newVE);                
                        count++;                        
                    }
                }
            }//for
        }//synch s        
        return count;
    }    
    
    /**
     * Removes an object from the map
     * @param key
     */
    public void remove(String key) { 
        synchronized (actualMap) {
            VersionedEntry ve = (VersionedEntry) actualMap.get(key);
            if(ve!=null && ve.operation!=2) {                
                // Absent or already removed keys change nothing, so the version only moves on a
                // real removal.
                final VersionedEntry newVE = new VersionedEntry(++version, (byte) 2, null, 0);
                actualMap.remove(key);                
                actualMap.put(key, newVE);                
            }
        }//synch s
    }
    
    
    /**
     * Returns true if the map contains this key
     * @param key
     * @return
     */
    public boolean contains(String key){
        // A key whose stored value is null reports false here.
        return get(key)!=null;
    }
        
    /**
     * Get a full update
     * @param sessionId
     * @param ui
     */
    protected void getFullUpdate(String sessionId, UpdateInterpreter ui) {
        // Sends only live entries as itemChanged, since a new client has nothing to remove; an
        // empty map sends no container, while a map of only tombstones sends an empty one.
        if(actualMap.size()>0){
            ui.beginContainer(sessionId, getName(), getType(), retained, purged);
            for(Iterator iter = actualMap.entrySet().iterator();iter.hasNext();){
                Map.Entry poolStat = (Map.Entry)iter.next();
                VersionedEntry ve = (VersionedEntry)poolStat.getValue();
                if(ve.operation != 2)
                    ui.itemChanged(sessionId, (String)poolStat.getKey(), ve.value, ve.version, ve.timeStamp);
            }//for s
            ui.endContainer(getName());
        }
    }
    
    public long getUpdate(String sessionId, final long _version, UpdateInterpreter ui) throws InvalidVersionException {
        if(_version == 0) {
            synchronized (actualMap) {
                getFullUpdate(sessionId, ui);
               return getVersion();                
            }
            
        } else if(_version>getVersion()){
            throw new InvalidVersionException(this, _version);
        } else if(_version == getVersion()) {
            return _version;
        } else {
            synchronized (actualMap) {
                // Incremental updates report -1 retained and 0 purged, whereas the full update
                // passes the stored figures.
                ui.beginContainer(sessionId, getName(), getType(), -1, 0);

                for(Iterator iter = actualMap.entrySet().iterator();iter.hasNext();){
                    Map.Entry poolStat = (Map.Entry)iter.next();
                    VersionedEntry ve = (VersionedEntry)poolStat.getValue();
                    // Example: client at 4 with k1 set at 3, k2 removed at 5 and k3 set at 6 gets
                    // itemRemoved for k2 and itemChanged for k3, and 6 is returned.
                    if(ve.version>_version){
                        if(ve.operation==3){
                            ui.itemChanged(sessionId, (String)poolStat.getKey(),ve.value, ve.version, ve.timeStamp );
                        }
                        else  if(ve.operation==2){
                            ui.itemRemoved(sessionId, (String)poolStat.getKey(),ve.value, ve.version, ve.timeStamp );
                        }                            
                    }
                }//for s
                ui.endContainer(getName());
                return getVersion();
            }
        }
    }

    
    /**
     * Equality and hashCode depend only on the stored entries, not on name or session.
     */
    public boolean equals(Object o) {
        if(o instanceof PolledMap){
            final Map actualMap = ((PolledMap)o).actualMap;
            return this.actualMap.equals(actualMap);
        }
        return false;
    }

    public int hashCode() {
        return actualMap.hashCode();
    }

    public String toString() {
        return actualMap.toString();
    }
    
    public String getType() {
        return TYPE_MAP;
    }
    
    /**
     * Static, so it affects every map; returns true only if the filter, matched by equals, was
     * registered.
     */
    public static boolean removeMapFilter(PolledMapFilter filter) {
     boolean result = false;
        synchronized(mapPlugins) {
          if(mapPlugins.contains(filter)) {
              mapPlugins.remove(filter);
              result = true;
          }
        }
    
     return result;
    }

    /**
     * Duplicates by equals are ignored, so each filter runs at most once per put.
     */
    public static void addMapFilter(PolledMapFilter filter) {           
         synchronized(mapPlugins) {
              if(!mapPlugins.contains(filter)) {
                  mapPlugins.add(filter);
              }
            }        
     }
    
	@Override
	protected int retain(int retain) throws IllegalStateException {
    	int purged = 0;
    	// Every earlier call sets truncated to true or false, so retain runs at most once per
    	// container; a second call throws even if the first removed nothing.
    	if(truncated!=null)
    		throw new IllegalStateException("container["+toString()+"] already been been truncated"); //$NON-NLS-1$ //$NON-NLS-2$
		if(retain>=0) {
			LinkedList<String> keys = null;
			synchronized(actualMap) {
				// The key copy lets the loop remove from the map, going from the oldest insertion
				// until size is at most retain. Example: 5 keys and retain 2 remove 3, so purged
				// is 3 and truncated true.
				keys = new LinkedList<String>(actualMap.keySet());
				for(Object key : keys) {
					if(retain>=actualMap.size())break;
					actualMap.remove(key);
					purged++;
				}//for s
			}
			// Later full updates pass these figures to beginContainer.
			this.purged = purged;
			retained = retain;
			
		}//if retain
		truncated = (purged>0)?true:false;
		
		return purged;
	}

    @Override
    protected int purgeAndRetain() throws IllegalStateException {
        // With no filters getRetainSize gives -1, so nothing is removed, yet truncated becomes
        // false and any further call throws.
        int retain = getRetainSize();
        return retain(retain);
    }

}
