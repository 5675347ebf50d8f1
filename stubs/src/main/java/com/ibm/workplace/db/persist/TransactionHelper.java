/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): hands out transactions of the persistence module. */
package com.ibm.workplace.db.persist;

public class TransactionHelper {

	private TransactionHelper() {
	}

	/**
	 * @return a transaction of the persistence module, or null when no module has been created
	 */
	public static TransactionHandle requestTransaction(boolean requiresNew) {
		JdbcPersistenceModule module = JdbcPersistenceModule.current;
		return module == null ? null : new TransactionHandle(module);
	}
}
