package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;

/**
 * POJO class to wrap JSON Object based events from the real time servlet.
 * 
 */
public class RealTimeSessionEvent {
	final JSONObject jsonEvent;
	final RealTimeSession realTimeSession;
	/**
	 * Constructor
	 * 
	 * @param sessionArg
	 * @param jsonEventArg
	 */
	protected RealTimeSessionEvent(RealTimeSession sessionArg, JSONObject jsonEventArg) {
		this.realTimeSession = sessionArg;
		this.jsonEvent = jsonEventArg;
	}
	/**
	 * Get the realtime session that received the event.
	 * 
	 * @return the realtime session of the event.
	 */
	public RealTimeSession getRealTimeSession() {
		return realTimeSession;
	}
	/**
	 * Get the ID of the conversation that the event is associated with.
	 * 
	 * @return the ID of the conversation for the event.
	 */
	public String getSid() {
		return (String)this.jsonEvent.get( "sid" );
	}
	/**
	 * The name of the communication channel
	 * 
	 * @return
	 */
	public String getCn() {
		return (String)this.jsonEvent.get( "cn" );
	}
	/**
	 * Get the Operation that was applied to the event.
	 * 
	 * @return the Operation for a collection event.
	 */
	public Operation getOp() {
		// A missing "op" throws NullPointerException; an unrecognised value throws
		// IllegalArgumentException.
		String opStr = (String)this.jsonEvent.get( "op" );
		if( opStr.equals( "add" ) ) {
			return Operation.ITEM_ADDED;
		}
		if( opStr.equals( "remove" ) ) {
			return Operation.ITEM_REMOVED;
		}
		if( opStr.equals( "change" ) ) {
			return Operation.ITEM_CHANGED;
		}
		if( opStr.equals( "removeContainer" ) ) {
			return Operation.CONTAINER_REMOVED;
		}
		throw new IllegalArgumentException( "unknown opStr[" + opStr + "]" );
	}
	/**
	 * Get the type that the event is associated with.
	 * 
	 * @return the type of the event's collection.
	 */
	public ContainerType getType() {
		// An unknown or missing type is tolerated only for removeContainer events, which report
		// UNKNOWN; a null type reaches equals first and throws NullPointerException.
		String typeStr = (String)this.jsonEvent.get( "type" );
		if( typeStr.equals( "map" ) ) {
			return ContainerType.MAP;
		} else if( typeStr.equals( "list" ) ) {
			return ContainerType.LIST;
		} else if( typeStr.equals( "channel" ) ) {
			return ContainerType.CHANNEL;
		} else if(getOp().equals( Operation.CONTAINER_REMOVED )) {
			return ContainerType.UNKNOWN;
		}
		throw new IllegalArgumentException( "unknown typeStr[" + typeStr + "]" );
	}
	/**
	 * Get the key of the collection item in the event.
	 * 
	 * @return the key of the collection item.
	 */
	public String getKey() {
		return (String)this.jsonEvent.get( "key" );
	}
	/**
	 * Get the time of the event.
	 * 
	 * @return the time of the event.
	 */
	public long getTime() {
		// Throws if "time" is absent or not parsed as a Long.
		return ((Long)this.jsonEvent.get( "time" )).longValue();
	}
	/**
	 * Get the value of the collection item in the event.
	 * 
	 * @return the value of the event.
	 */
	public Object getValue() {
		return this.jsonEvent.get( "value" );
	}
	/**
	 * Convenience method to return the value as a String.
	 * 
	 * @return the value of the event.
	 */
	public String getStringValue() {
		return (String)this.jsonEvent.get( "value" );
	}
	/**
	 * Convenience method to return the value as a long.
	 * 
	 * @return the value of the event.
	 */
	public long getLongValue() {
		Object valueObj = this.jsonEvent.get( "value" );
		if( valueObj instanceof Long ) {
			return ((Long)valueObj).longValue();
		} else {
			// Non-Long values, such as a numeric string, are parsed from their text and throw
			// NumberFormatException if not numeric; a missing value throws NullPointerException.
			return Long.parseLong( valueObj.toString() );
		}
	}
	/**
	 * Convenience method to return the value as a float.
	 * 
	 * @return the value of the event.
	 */
	public float getFloatValue() {
		Object valueObj = this.jsonEvent.get( "value" );
		if( valueObj instanceof Float ) {
			return ((Float)valueObj).floatValue();
		} else {
			// Also taken for Double values, which are parsed from their text and may lose
			// precision.
			return Float.parseFloat( valueObj.toString() );
		}
	}
	/**
	 * Convenience method to return the value as a boolean.
	 * 
	 * @return the value of the event.
	 */
	public boolean getBooleanValue() {
		Object valueObj = this.jsonEvent.get( "value" );
		if( valueObj instanceof Boolean ) {
			return ((Boolean)valueObj).booleanValue();
		} else {
			// Any text other than "true", ignoring case, yields false.
			return Boolean.parseBoolean( valueObj.toString() );
		}
	}
	/**
	 * Convenience method to return the value as a JSONObject.
	 * 
	 * @return the value of the event.
	 */
	public JSONObject getJsonValue() {
		return (JSONObject)this.jsonEvent.get( "value" );
	}
	@Override
	public String toString() {
		// Calls getType and getOp, so toString throws for events with an unknown or missing type
		// or op.
		return String.format("cn[%s] type[%s] op[%s] key[%s] value[%s] time[%d]",
						this.getCn(), this.getType(), this.getOp(), this.getKey(), this.getValue(), this.getTime());
	}
}
