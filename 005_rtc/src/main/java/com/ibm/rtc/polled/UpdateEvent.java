package com.ibm.rtc.polled;

import java.io.Serializable;

/**
 * Class UpdateEvent
 * 
 */
public class UpdateEvent implements Serializable {
    
    /**
     * Changing this breaks deserialization of events serialized with the current value.
     */
    private static final long serialVersionUID = -334226134767863238L;

    /**
     * The item has been or should be added to the container.
     */
    public static final byte OP_ADD   = 0; 
     
    /**
     * The item has been or should be removed from the container.
     */
    public static final byte OP_REMOVE           = 2; 
     
    /**
     * The item has been or should be changed in the container.
     */
    public static final byte OP_CHANGE   = 4;
    
    /**
     * The container has been removed or should be removed
     */
    public static final byte OP_REMOVE_CONTAINER = 8;

    /**
     * The session is active.
     */
    public static final byte OP_SESSION_ACTIVE = 16;

    /**
     * The session is not used anymore.
     */
    public static final byte OP_SESSION_DORMANT = 17;
     
    /*
     * INSTANCE VARIABLES
     */



    private String sessionId;
    private byte operation;
    private String containerName; 
    private String containerType;
    private String key;
    private Object value;
    private long version;
    private long timeStamp;

    // Cached result of toString()
    private String toStringValue = null;
    
    /*
     * CONSTRUCTORS
     */
    
    
	/**
	 * Constructs an empty UpdateEvent
	 */
	public UpdateEvent () {
		
	}
	   
	public UpdateEvent (String sessionId, byte operation, String containerName, String containerType, String key, Object value, long version, long timeStamp) {
		this.sessionId = sessionId;
		this.operation = operation;
		this.containerName = containerName;
		this.containerType = containerType;
		this.key = key;
		this.value = value;
		this.version = version;
		this.timeStamp = timeStamp;
	}

	
	public String getContainerName() {
		return containerName;
	}

	public String getContainerType() {
		return containerType;
	}
	

	public String getKey() {
		return key;
	}

	public byte getOperation() {
	   
	   return operation;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public Object getValue() {
		return value;
	}

	public long getVersion() {
		return version;
	}


	public long getTimeStamp() {
		return timeStamp;
	}
	
	public String toString() {
		if (toStringValue == null) {
			toStringValue = "UpdateEvent: sessionId[" + sessionId + "] operation[" + getOperationString() + "] containerName[" + containerName + "] containerType[" +
	           containerType + "] key[" + key + "] value[" + value + "] version[" + version + "] timeStamp[" + 
	           timeStamp + "]";
		}
		return toStringValue;
	}
	
	public String getOperationString(){
		switch (operation){
		case OP_ADD : return "add";
		case OP_REMOVE: return "remove";
		case OP_CHANGE: return "change";
		case OP_REMOVE_CONTAINER: return "removeContainer";
		case OP_SESSION_ACTIVE: return "sessionActive";
		case OP_SESSION_DORMANT: return "sessionDormant";
		// Any byte besides the six constants throws, and toString calls this, so printing such an
		// event throws too.
		default: throw new IllegalArgumentException("UpdateEvent.getOperationString() unknown operation[" + operation + "]");
		}		
	}	 
	
	/**
	 * @param sessionId The sessionId to set.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * @param operation The operation to set.
	 */
	public void setOperation(byte operation) {
		this.operation = operation;
	}
	/**
	 * @param containerName The containerName to set.
	 */
	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	/**
	 * @param containerType The containerType to set.
	 */
	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
	/**
	 * @param key The key to set.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * @param value The value to set.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	/**
	 * @param version The version to set.
	 */
	public void setVersion(long version) {
		this.version = version;
	}
	/**
	 * @param timeStamp The timeStamp to set.
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	
	public boolean equals (Object o) {
	   boolean rtn = false;
	   if (o instanceof UpdateEvent) {
	      UpdateEvent that = (UpdateEvent) o;
	      // Compares only identity fields, not operation, value, version or time; a null field
	      // matches only a null field.
	      if ( (that.sessionId == null ? this.sessionId == null : that.sessionId.equals(this.sessionId)) &&
	           (that.containerName == null ? this.containerName == null : that.containerName.equals(this.containerName)) &&
	           (that.containerType == null ? this.containerType == null : that.containerType.equals(this.containerType)) &&  
	           (that.key == null ? this.key == null : that.key.equals(this.key)) )
	         
	         rtn = true;
	   }

	   return rtn;
	}
	
	
	public int hashCode() {
	   // Uses the same four fields as equals; null fields join as "null" rather than failing.
	   return (sessionId + containerName + containerType + key).hashCode();
	}

    
}
