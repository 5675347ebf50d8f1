/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): a row with the same key is already stored. */
package com.ibm.workplace.db.persist;

import java.sql.SQLException;

public class DuplicateKeyException extends SQLException {

	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(String message) {
		super(message);
	}
}
