/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): hands out transactions of the user transaction bound at java:comp/UserTransaction. */
package com.ibm.workplace.db.persist;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

public class TransactionHelper {

	private TransactionHelper() {
	}

	/**
	 * @return a handle on the bound user transaction, or null when none is bound
	 */
	public static TransactionHandle requestTransaction(boolean requiresNew) {
		try {
			return new TransactionHandle((UserTransaction) new InitialContext().lookup("java:comp/UserTransaction"));
		} catch (NamingException e) {
			return null;
		}
	}
}
