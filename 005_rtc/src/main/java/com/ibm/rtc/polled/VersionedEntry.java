package com.ibm.rtc.polled;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/*******************************************************************
 * This provides the version data for a resultEvent entry.
 * 
 */
class VersionedEntry implements Serializable {

	private static final long serialVersionUID = -2141605743726668402L;


	
	                                     
	public static final byte ADDED = 1;
	public static final byte REMOVED = 2;
	public static final byte CHANGED = 3;
	                                      

	
	
	/*
	 * INSTANCE FIELDS
	 */
	
	/**
	 * Time stamp of last update of this entry.
	 */
	protected long timeStamp;
	
	
	
	/**
	 * Version number when this entry was last operated on.
	 */
	protected long version;
	
	/**
	 * Indicates the last operation on the entry. 
	 * <p>
	 * {@link #ADDED} indicates the entry is currently in the query results.
	 * <p>
	 * {@link #REMOVED} indicates the entry was previously in the query results,
	 * but is currently not in the query results.
	 * <p>
	 * {@link #CHANGED} indicates the entry was changed during the last resource
	 * update; this might indicate a change in the value of an entry.
	 */
	protected byte operation;
	
	/**
	 * Value last entered at this version.
	 */
	protected Object value;

	
	/**
	 * History of the previous version numbers of this entry, recorded each time it is negated
	 */
	protected List<Long> historyVector;
	
	protected boolean isDelivered = false;
	
	
	
	/**
	 * Constructs a VersionedEntry based on the specified value.
	 * 
	 * @param version
	 * @param operation
	 * @param value
	 * @param timestamp time stamp, or a value <= 0 to use the current time
	 */
	public VersionedEntry(long version, byte operation, Object value, long timestamp) {
		// Any value of 0 or below, not just 0, means "now".
		if (timestamp <= 0) 
			this.timeStamp = System.currentTimeMillis();
		else
			this.timeStamp = timestamp;
		this.version = version;
		this.operation = operation;
		this.value = value;
	}
	

	/**
	 * Returns the string representation of the entry.
	 * @return String the string that represents this entry
	 */
	@Override
	public synchronized String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ve[");
		sb.append("ver:");
		sb.append(version);
		sb.append(",op:");
		sb.append(operation);
		sb.append(",val:");
		sb.append(value);
		sb.append(",ts:");
		sb.append(timeStamp);
		sb.append("]");
		
		return sb.toString();
	}
	
	/**
	 * Returns the hashCode for the entry.
	 */
	@Override
	public synchronized int hashCode(){
		// value must be non-null, both here and in equals, or a NullPointerException follows.
		return Long.toHexString(version + operation + value.hashCode()).hashCode();
	}
		
	public synchronized void setDelivered(boolean isDelivered){
		this.isDelivered = isDelivered;
	}
	
	public synchronized boolean getDelivered(){
		return isDelivered;
	}

	/**
	 * Two VersionedEntries are equal if and only if their version, value and operation are the same. (timestamp is not used for equals)
	 */
	@Override
	public synchronized boolean equals(Object other) {
		if (other instanceof VersionedEntry){
			final VersionedEntry otherVE = (VersionedEntry) other;
			// The timestamp is left out, so negate changing it never alters equality by itself.
			return version == otherVE.version && value.equals(otherVE.value) && operation == otherVE.operation;
		} else {
			return false;
		}
	}
	
	
	/*
	 * INSTANCE METHODS
	 */

	/**
	 * Returns whether the entry is relevant for the specified version, based on
	 * its history of versions. If the history has no information on the version,
	 * the entry is considered relevant.
	 * 
	 * @param toVersion
	 * @return whether the version is relevant
	 */
	public synchronized boolean isRelavent(long toVersion) throws InvalidVersionException {
		boolean rtn = true;
		if (historyVector != null){
			// The last occurrence counts; the number of entries after it gives the parity.
			int index = historyVector.lastIndexOf(toVersion);
			if (index < 0)
				// historyVector does not have any information on the requested version
				rtn = true;
			else
				// historyVector has information on the requested version; the number of later changes decides
				rtn = (historyVector.size() - index) % 2 != 0;
		}
		else
			// the entry has never been negated
			rtn = true;
		return rtn;
	}
	
	/**
	 * Negates the version entry
	 * @param newVersion
	 */
	public synchronized void negate(long newVersion){
		// The old version is pushed before being replaced, so the history grows by one per
		// negation.
		getHistoryVector().add(version);
		version = newVersion;
		// CHANGED stays CHANGED; only ADDED and REMOVED swap.
		if (operation == ADDED)
			operation = REMOVED;
		else if (operation == REMOVED)
			operation = ADDED;
		timeStamp = System.currentTimeMillis();
	}
	
	private synchronized List<Long> getHistoryVector(){
		if (historyVector == null)
			historyVector = new Vector<Long>();
		return historyVector;
	}
}
