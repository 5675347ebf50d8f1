/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): a transaction, handed on to the naming service's user transaction. */
package com.ibm.workplace.db.persist;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class TransactionHandle {

	private final UserTransaction _tx;

	TransactionHandle(UserTransaction tx) {
		_tx = tx;
	}

	public void begin() throws NotSupportedException, SystemException {
		_tx.begin();
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SystemException {
		_tx.commit();
	}

	public void rollback() throws SystemException {
		_tx.rollback();
	}
}
