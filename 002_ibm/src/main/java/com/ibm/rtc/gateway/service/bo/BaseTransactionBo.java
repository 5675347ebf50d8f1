/*
 * Base class that gives subclasses a begin, commit and rollback cycle around a TransactionHandle
 * from TransactionHelper. startTransaction must run first to set the handle, and commit and
 * rollback do nothing while it is null. rollback logs failures instead of rethrowing them, so it
 * can be called from catch blocks without hiding the original error.
 */
package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.workplace.db.persist.TransactionHandle;
import com.ibm.workplace.db.persist.TransactionHelper;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Base class for managing transaction.
 * 
 * 
 */
public class BaseTransactionBo {

	private static String _className = BaseTransactionBo.class.getName();
	private static ResourceBundle errorMsgBundle = ResourceBundle.getBundle(LoggerMultiLangUtil
			.getRsrcBundleName(BaseTransactionBo.class));
	private static final Logger _logger = Logger.getLogger(BaseTransactionBo._className, LoggerMultiLangUtil
			.getRsrcBundleName(BaseTransactionBo.class));

	/**
	 * One handle per object, replaced by each startTransaction, so a subclass instance used by
	 * several callers shares it among them.
	 */
	private TransactionHandle _th;

	/**
	 * Transaction begins...
	 * 
	 * @throws NotSupportedException
	 * @throws SystemException
	 * @throws ConfigTransactionException
	 */
	protected void startTransaction() throws NotSupportedException, SystemException {
		_th = TransactionHelper.requestTransaction(false);
		// A null handle aborts before begin. The exception is not declared, so it must be
		// unchecked, and its text comes from the err.bo.notransactionfound key.
		if (_th == null)
			throw new ConfigTransactionException(errorMsgBundle.getString("err.bo.notransactionfound"));
		_th.begin();
	}

	protected void start() throws NamingException, NotSupportedException, SystemException {

	}

	/**
	 * Transaction commits...
	 * 
	 * @throws SystemException
	 * @throws HeuristicRollbackException
	 * @throws HeuristicMixedException
	 * @throws RollbackException
	 * @throws IllegalStateException
	 * @throws SecurityException
	 */
	protected void commit() throws SecurityException, IllegalStateException, RollbackException,
			HeuristicMixedException, HeuristicRollbackException, SystemException {
		if (_th != null)
			_th.commit();

	}

	/**
	 * If a failure occurs, we rollback the transaction...
	 */
	protected void rollback() {
		if (_th != null) {
			try {
				_th.rollback();
			} catch (Exception e) {
				// Failures are logged at SEVERE and swallowed, so the exception that caused the
				// rollback is still the one the caller rethrows.
				_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
		}
	}
}
