package com.ibm.rtc.polled;

import java.io.UnsupportedEncodingException;

/**
 * Static checks for container names, keys and values, measured in US-ASCII bytes.
 */
public class FormatValidator {
	
	protected final static int MAX_CONTAINER_NAME_LENGTH = 256;
	protected final static String MAX_CONTAINER_NAME_LENGTH_MSG = "The container[%s] has a length of [%d] bytes, " +
			"which exceeds the max[%d]";
	protected final static int MAX_KEY_LENGTH = 512;
	protected final static String MAX_KEY_LENGTH_MSG = "The key[%s] has a length of [%d] bytes which, " +
			"exceeds the max[%d]";
	protected final static int MAX_VALUE_LENGTH = 2048;
	protected final static String MAX_VALUE_LENGTH_MSG = "The value[%s] has a length of [%d] bytes which, " +
			"exceeds the max[%d}]";
	protected final static String INVALID_STRING_MSG = "The string[%s] contains a [%c] char, which is not allowed";
	/**
	 * Besides these, findBadChar also rejects any char outside 32..126.
	 */
	static final char[] containerNameBlackList = {' ','"', '/', '\\'};
	
	/**
	 * Null or empty names are rejected with the invalid-char code, not a length code.
	 */
	static void validateContainerName(final String containerName) throws InvalidFormatException {
		if (containerName != null && !containerName.equalsIgnoreCase("")) {
			// determine if the string is bigger then we support
			int containerNameLength = getByteCount(containerName);
			if (containerNameLength > MAX_CONTAINER_NAME_LENGTH) {
				String logger = String.format(MAX_CONTAINER_NAME_LENGTH_MSG, containerName, containerNameLength, MAX_CONTAINER_NAME_LENGTH);
				throw new InvalidFormatException(logger, InvalidFormatException.CONTAINER_NAME_EXCEEDS_MAX);
			}
			// determine if we have invalid characters 
			char badChar = findBadChar(containerName); 
			if (badChar != 0) {
				String logger = String.format(INVALID_STRING_MSG, containerName, badChar);
				throw new InvalidFormatException(logger, InvalidFormatException.STRING_CONTAINS_INVALID_CHAR);
			}
		} else {
			String msg = containerName == null ? "The string is null" : "The string is empty";
			throw new InvalidFormatException(msg, InvalidFormatException.STRING_CONTAINS_INVALID_CHAR);
		}
	}

	static void validateKey(final String container) throws InvalidFormatException {
		// determine if the string is bigger then we support
		if (getByteCount(container) > MAX_KEY_LENGTH) {
			// The message reports length() in chars, not the byte count that was compared.
			String logger = String.format(MAX_KEY_LENGTH_MSG, container, container.length(), MAX_KEY_LENGTH);
			throw new InvalidFormatException(logger, InvalidFormatException.KEY_EXCEEDS_MAX);
		}
	}
	
	static void validateValue(final String value) throws InvalidFormatException {
		// determine if the string is bigger then we support
		if (getByteCount(value) > MAX_VALUE_LENGTH) {
			String logger = String.format(MAX_VALUE_LENGTH_MSG, value, value.length(), MAX_VALUE_LENGTH);
			throw new InvalidFormatException(logger, InvalidFormatException.VALUE_EXCEEDS_MAX);
		}
	}

	/**
	 * Returns the number of bytes the string takes when encoded as US-ASCII.
	 * @param container 
	 * @return the byte count, or -1 if the encoding is not supported
	 */
	private static int getByteCount(final String container) {
		int byteLength = -1;
		// String.length returns the number of chars,
		// it does not account for how many bytes each char requires
		try {
			byteLength = container.getBytes("US-ASCII").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return byteLength;
	}
	
	private static char findBadChar(final String name) {
		char bad = 0;
		// Returns the first offending char, or 0 when none is found; so a NUL char would be
		// treated as valid.
		for (char c : name.toCharArray()) {
			// avoid control characters.	
			if (c < 32 || c > 126)
				bad = c;
			// if we're STILL good then go after the blacklist
			for (char bc : containerNameBlackList)
				if (bc == c)
					bad = c;
			if (bad != 0)
				return bad;
		}
		return bad;
	}
	
}
