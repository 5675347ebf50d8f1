/*
 * Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): a transaction on a connection of the
 * persistence module, bound to the calling thread so that the module's reads and writes go through it. A transaction
 * begun while the thread holds one joins it: only the outer one commits.
 */
package com.ibm.workplace.db.persist;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class TransactionHandle {

	private final JdbcPersistenceModule _module;
	private Connection _con;

	TransactionHandle(JdbcPersistenceModule module) {
		_module = module;
	}

	public void begin() throws NotSupportedException, SystemException {
		if (JdbcPersistenceModule.TX.get() != null)
			return;
		try {
			_con = _module.dataSource.getConnection();
			_con.setAutoCommit(false);
			JdbcPersistenceModule.TX.set(_con);
		} catch (SQLException e) {
			throw system(e);
		}
	}

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SystemException {
		if (_con == null)
			return;
		try {
			_con.commit();
		} catch (SQLException e) {
			RollbackException re = new RollbackException(e.getMessage());
			re.initCause(e);
			throw re;
		} finally {
			end();
		}
	}

	public void rollback() throws SystemException {
		Connection con = _con != null ? _con : JdbcPersistenceModule.TX.get();
		if (con == null)
			return;
		try {
			con.rollback();
		} catch (SQLException e) {
			throw system(e);
		} finally {
			if (_con != null)
				end();
		}
	}

	private void end() {
		JdbcPersistenceModule.TX.remove();
		try {
			_con.close();
		} catch (SQLException e) {
			// the transaction has ended already
		}
		_con = null;
	}

	private static SystemException system(SQLException e) {
		SystemException se = new SystemException(e.getMessage());
		se.initCause(e);
		return se;
	}
}
