/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): the object-to-table mapping is missing or wrong. */
package com.ibm.workplace.db.persist;

public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}
}
