package com.ibm.rtc.gateway.dto.interfaces;

/**
 * The kinds of message handler; the codes are those of the administration model.
 */
public final class MessageHandlerType implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public static final MessageHandlerType USER_LOCATOR = new MessageHandlerType(1);

	public static final MessageHandlerType ACCESS_CONTROL_LIST = new MessageHandlerType(2);

	public static final MessageHandlerType EVENT_LOGGER = new MessageHandlerType(3);

	public static final MessageHandlerType OTHER = new MessageHandlerType(4);

	/**
	 * The codes are not contiguous, so lookups scan TYPES.
	 */
	public static final MessageHandlerType UNDEFINED = new MessageHandlerType(9);

	/**
	 * Every constant must be listed here, or getByType returns null for it.
	 */
	private static final MessageHandlerType[] TYPES = { USER_LOCATOR, ACCESS_CONTROL_LIST, EVENT_LOGGER, OTHER, UNDEFINED };

	private final int _type;

	private MessageHandlerType(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	/**
	 * The type of that code, or null for an unknown code.
	 */
	public static MessageHandlerType getByType(int type) {
		for (MessageHandlerType t : TYPES)
			if (t._type == type)
				return t;
		return null;
	}

	/**
	 * Equality by code, since deserialized values are new objects, not the constants.
	 */
	public boolean equals(Object o) {
		return o instanceof MessageHandlerType && ((MessageHandlerType) o)._type == _type;
	}

	public int hashCode() {
		return _type;
	}
}
