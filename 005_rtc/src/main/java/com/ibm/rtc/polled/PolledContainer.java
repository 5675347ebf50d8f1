package com.ibm.rtc.polled;

import java.io.Serializable;

/**
 * This is the base for per-session versioned containers. version rises by one with every change,
 * and clients poll with the last version they saw to get deltas.
 */
abstract class PolledContainer implements Serializable{
    
    /**
     * null means retain has not run yet. After retain it holds true or false, and a second retain
     * call throws.
     */
    protected Boolean truncated = null;
    /**
     * -1 means no truncation limit has been applied. It is reported to clients through
     * beginContainer.
     */
    protected int retained = -1;
    protected int purged = 0;
    protected long version= 0;
    private final String name;
    private final String sessionId;
    private boolean filtering=true;
   
    /**
     * Create a container with no name.
     */
    public PolledContainer() {
        super();
        this.sessionId="";   //$NON-NLS-1$
        // The name comes from toString(), which subclasses override to print their backing
        // collection. That collection is not yet assigned at this point in construction.
        this.name = toString();
    }

    /**
     * Construct a container with the given name.
     * 
     * @param name of container.
     * @throws InvalidFormatException 
     */
    public PolledContainer(String name, String sessionId) throws InvalidFormatException {
        super();
        // The name is validated before any field is set, so an invalid name throws before a partly
        // built container exists.
        FormatValidator.validateContainerName(name);
        this.name = name;  
        this.sessionId = sessionId;
    }
      
    /**
     * @return true - this containers data has been trimmed.  
     * false - this containers data has not been trimmed.  
     */
    public boolean isTruncated() {
        // truncated is still null if retain has never been called, which counts as not trimmed.
        return Boolean.TRUE.equals(truncated);
    }
    
    /**
     * @return true - client wants this containers data filtered.  
     * false - client doesn't want this containers data filtered.  
     * 
     */
    public boolean isFiltering() {
        return filtering;
    }
    
    /**
     * Marks the objects between the versions of the two selectors as delivered.
     * Only channels do anything with this method 
     * @param fromSelector
     * @param toSelector
     */
    public void setDelivered(Selector fromSelector, Selector toSelector) {}
    
    public String getSessionId() {
        return sessionId;
    }
    
    /**
     * Set the filtering flag on this container.
     * @param value the filtering flag
     */
    public void setFiltering(boolean value) { 
        this.filtering = value;
    }

    /**
     * Get the version of this container. Passing this back keeps you current.
     * 
     * @return version
     */
    public long getVersion() {
        return version;
    }
    
    /**
     * @return the name of this container.
     */
    public String getName() {
        return name;
    }

    /**
     * Build an update that will be sent to the client.
     * 
     * @param sessionId
     * @param _version
     * @param ui
     * @return the current version
     * @throws InvalidVersionException 
     */
    public abstract long getUpdate(String sessionId, long _version, UpdateInterpreter ui) throws InvalidVersionException;
    
    /**
     * 
     * @return the type of this container as a string that is persistent across versions.
     */
    public abstract String getType();
    
    /**
     * Truncate the container saving the last retain amount of elements and removing their version information.
     * Also set the truncated flag to true or false based on if any elements were removed or not. Additionally a
     * special attribute (purged) is set by this method. It is the number of elements purged from the map. 
     * 
	 * @param retain minimum size to retain.  If size is < 0 then a truncation is not performed.
	 * @return number of elements purged.
	 * @throws IllegalStateException - container has been truncated already
	 */
    abstract protected int retain(int retain) throws IllegalStateException;
    
    /**
     * Truncate the container saving the elements retrieved from the getRetainSize() method and removing their version information.
     * Also set the truncated flag to true or false based on if any elements were removed or not. Additionally a
     * special attribute (purged) is set by this method. It is the number of elements purged from the map.
     * @return number of elements purged.
     * @throws IllegalStateException container has been truncated already.
     */
    abstract protected int purgeAndRetain() throws IllegalStateException;

}
