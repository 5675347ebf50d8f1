package com.ibm.rtc.polled;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is a set-like list keyed by item. Removed items stay in the map as negated entries, so
 * clients polling deltas can be told about removals.
 */
@SuppressWarnings("unchecked")
public class PolledList extends PolledContainer {

    private static final long serialVersionUID = -5959072313924985039L;
    public static final String TYPE_LIST = "list"; //$NON-NLS-1$
    
    private final Map actualMap; 
    /**
     * Constructs a new PolledList object
     * @param sessionId
     * @param capacity
     * @param containerName
     * @throws InvalidFormatException
     */
    public PolledList(String sessionId, int capacity, String containerName, long versionNo) throws InvalidFormatException {
        super(containerName,sessionId);
        version = versionNo;
        // The capacity argument is ignored, and the initial size is always 10.
        actualMap = new LinkedHashMap(10);
    }
    
    /**
     * Constructs a new PolledList object
     * @param sessionId
     * @param capacity
     * @param containerName
     * @throws InvalidFormatException
     */
    public PolledList(String sessionId, int capacity, String containerName) throws InvalidFormatException {
        this(sessionId,capacity,containerName,0);
    }
    
    /**
     * Constructs a new PolledList object
     * @throws InvalidFormatException
     */
    public PolledList() throws InvalidFormatException {
        this("", 10,"");  //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Adds an item to the list with a specific time stamp
     * @param item
     * @param timeStamp
     * @throws InvalidFormatException
     */
    public void add(Object item, long timeStamp) throws InvalidFormatException {        
        synchronized (actualMap) {
            VersionedEntry ve = (VersionedEntry) actualMap.get(item);
            if(ve==null) {
                FormatValidator.validateValue(item.toString());
                // Only new items are validated. An existing added item is left alone, so a
                // duplicate add changes no version.
                actualMap.put(item, new VersionedEntry(++version, (byte) 1, item, timeStamp));
            } else if(ve.operation == 2) {
                // Re-adding a removed item reuses its entry and flips it back to operation 1 under
                // a new version. This keeps the item's original insertion position.
                ve.negate(++version);
            }
        }
        
    }
    
    /**
     * Adds an item to the list with a time stamp of 0. 
     * @param item
     * @throws InvalidFormatException
     */
    public void add(Object item) throws InvalidFormatException {        
        add(item,0l);     
    }
        
    
    /**
     * Removes an item from the list
     * @param item
     */
    public void remove(Object item) {
        // This reads and mutates under the map lock, like add, so it is ordered with add and with
        // getUpdate iteration.
        synchronized (actualMap) {
            VersionedEntry ve = (VersionedEntry) actualMap.get(item);
            if((ve!=null)&&(ve.operation == 1)) {
                ve.negate(++version);                
            }
        }
    }
    
    /**
     * Returns true if the list contains the item
     * @param item
     * @return
     */
    public boolean contains(Object item){
        VersionedEntry ve = (VersionedEntry) actualMap.get(item);
        return ((ve!=null)&&(ve.operation==1));        
    }
        
    /**
     * Returns the size of the list
     * @return
     */
    public int size(){
        // This counts removed tombstones too, so it can exceed the number of items for which
        // contains is true.
        return actualMap.size();
    }
   

    
    /**
     * Get a full update
     * @param sessionId
     * @param ui
     */
    protected void getFullUpdate(String sessionId, UpdateInterpreter ui) {
        if(actualMap.size()>0){
            ui.beginContainer(sessionId, getName(), getType(), retained, purged);
            for(Iterator iter = actualMap.values().iterator();iter.hasNext();){
                VersionedEntry ve = (VersionedEntry)iter.next();
                if(ve.operation==1)
                    ui.itemAdded(sessionId, ve.value.toString(), ve.value, ve.version, ve.timeStamp);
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
                ui.beginContainer(sessionId, getName(), getType(), retained, purged);
                for(Iterator iter = actualMap.values().iterator();iter.hasNext();){
                    VersionedEntry ve = (VersionedEntry)iter.next();
                    if(ve.version>_version){
                        if(ve.operation==1 && 
                                ve.isRelavent(_version)) {
                                ui.itemAdded(sessionId, ve.value.toString(), ve.value, ve.version, ve.timeStamp);
                        }
                        else if(ve.operation==2 && 
                                ve.isRelavent(_version)) {
                            ui.itemRemoved(sessionId, null, ve.value.toString(), ve.version, ve.timeStamp);
                        }                            
                    }
                }//for s
                ui.endContainer(getName());
                return getVersion();
            }
        }
    }
    
    
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof PolledList){
            final Map actualMap = ((PolledList)o).actualMap;
            result = this.actualMap.equals(actualMap);
        }
        return result;
    }

    public int hashCode() {
        return actualMap.hashCode();
    }

    public String toString() {
        return actualMap.toString();
    }

    @Override
    public String getType() {
        return TYPE_LIST;
    }
    
	@Override
	protected int retain(int retain) throws IllegalStateException {
    	int purged = 0;
    	if(truncated!=null)
    		throw new IllegalStateException("container["+toString()+"] already been been truncated"); //$NON-NLS-1$ //$NON-NLS-2$
		if(retain>=0) {
			LinkedList<Object> keys = null;
			synchronized(actualMap) {
				// The keys are copied so that removing from the map does not invalidate the loop.
				// Eviction runs from the oldest insertion until size equals retain. For example,
				// 15 entries with retain 10 purge the first 5.
				keys = new LinkedList<Object>(actualMap.keySet());
				for(Object key : keys) {
					if(retain>=actualMap.size())break;
					actualMap.remove(key);
					purged++;
				}//for s
			}
			this.purged = purged;
			retained = retain;
			
		}//if retain
		truncated = (purged>0)?true:false;
		
		return purged;
	}
	
	/**
	 * Lists never pick up a retain size, so this always purges nothing and leaves truncated as
	 * null.
	 */
	@Override
	protected int purgeAndRetain() throws IllegalStateException {
		return 0;
	}

}
