package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.SaveException;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.mbean.JMXRemotableFlag;
import com.ibm.rtc.gateway.admin.util.HashUtil;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

/**
 * Base for admin beans that queue MBean operations while remotable is enabled and replay them on
 * save, then save self and registered sub elements.
 */
public abstract class JMXRemotableSupport extends JMXRemotableSupportLite {
	final private static String THECLASS = JMXRemotableSupport.class.getName();
	final private static Logger logger = Logger.getLogger(THECLASS, "com.ibm.rtc.gateway.admin.service.pojoimpl.pojoimpl");
	final static private String MAP = Map.class.getName();
	final static private String STRING = String.class.getName();


	// sub elements to this JMXRemotable instance
	private final JMXRemotableList subElements2Save = new JMXRemotableList();
	private Map dataMap;

	/**
	 * Operations and their keys are kept at matching indexes, so removeOperation can drop the same
	 * position from both.
	 */
	private Stack saveOperations;//Stack(Operation)
	private Vector saveOperationKeys;//Vector(Integer)
	private int saveOpKeyCount = 0;


	/**
	 * Returned when an operation is not queued, either because it is null or because remotable is
	 * disabled; removeOperation ignores it.
	 */
	private static final Integer NULL_SAVEOP_KEY = new Integer(-1);

	/**
	 * The sub element list shares this instance's flag object, so enabling or disabling this bean
	 * also enables or disables its sub elements.
	 */
	protected JMXRemotableSupport() {
		super();
        // share the remotableFlag with the sub elements list
		subElements2Save.setRemotableFlag(getRemotableFlag());
	}

	protected void addSubElement2Save(JMXRemotable jmxRemotable) {
		subElements2Save.add(jmxRemotable);
	}

	/**
	 * The new flag is also given to the sub element list so both keep sharing one flag object.
	 */
	public void setRemotableFlag(JMXRemotableFlag remotableFlag) {
		super.setRemotableFlag(remotableFlag);
		subElements2Save.setRemotableFlag(remotableFlag);

		maybeClearOps();
	}

	public void setRemotableEnabled(boolean enabled) {
		super.setRemotableEnabled(enabled);
		maybeClearOps();
	}

	/**
	 * Disabling drops every queued operation, resets the key counter and clears the pending
	 * save-self, so nothing recorded earlier is sent once the bean is enabled again.
	 */
	private void maybeClearOps() {
		if (!isRemotableEnabled()) {
			synchronized (this) {
				if (saveOperations != null) {
					saveOperations = null;
				}
				if (saveOperationKeys != null) {
					saveOperationKeys = null;
				}
				saveOpKeyCount = 0;
				getSaveSelfFlag().setSaveSelf(false);
			}
		}
	}

	/**
	 * Associates the specified value with the specified dataKey.
	 *
	 * @param dataKey
	 * @param data
	 * @see     Map#put(Object, Object)
	 */
	public void putData(String dataKey, Object data) {
		if (dataMap == null) {
			dataMap = new HashMap();
		}

		// An existing JMXDataValue is updated in place, so references obtained from getDataValue
		// see the new value.
		JMXDataValue jmxDataValue = (JMXDataValue)dataMap.get(dataKey);
		if (jmxDataValue == null) {
			jmxDataValue = new JMXDataValue();
			dataMap.put(dataKey, jmxDataValue);
		}

		jmxDataValue.setValue(data);

	}

	/**
	 * Replaces any JMXDataValue already stored under the key, unlike putData which keeps the
	 * existing holder.
	 */
	public void putDataValue(String dataKey, JMXDataValue dataValue) {
		if (dataMap == null) {
			dataMap = new HashMap();
		}

		dataMap.put(dataKey, dataValue);
	}


	/**
	 * Returns the specified data to which the specified dataKey is mapped,
	 * or {@code null} if this map contains no mapping for the dataKey.
	 *
	 * @param dataKey
	 * @return the data
	 * @see     Map#get(Object)
	 */
	public Object getData(String dataKey ) {
		JMXDataValue data = getDataValue(dataKey);
		if (data == null) {
			return null;
		}

		return data.getValue();
	}

	public JMXDataValue getDataValue(String dataKey ) {
		if (dataMap == null) {
			return null;
		}

		return (JMXDataValue)dataMap.get(dataKey);
	}


	/**
	 * Persist this JMXRemotable instance on the RTC Server
	 */
	protected synchronized void performAdditionalSaveWork(Object connection, ObjectName mbeanobjname) throws RemoteException, SaveException {
		// The queue is detached and reset before any call is made, so a failing operation leaves
		// the remaining ones dropped rather than retried on the next save.
		Stack saveOps = saveOperations;
		saveOperations = null;
		saveOperationKeys = null;
		saveOpKeyCount = 0;

		if (saveOps != null) {
			// Operations replay oldest first; with adds returning keys 1, 2 and 3,
			// operation 1 runs first and operation 3 runs last.
			while (saveOps.size() > 0) {
				Operation saveOp = (Operation) saveOps.remove(0);
				performOperation(saveOp, connection, mbeanobjname);
			}
		}

		// The save-self flag is cleared only after its operation succeeds, so a failed self-save
		// is attempted again on the next save.
		if (getSaveSelfFlag().shouldSaveSelf()) {
			Operation saveSelfOp = getSelfSaveOperation();
			if (saveSelfOp != null) {
				performOperation(saveSelfOp, connection, mbeanobjname);
			}
			getSaveSelfFlag().setSaveSelf(false);
		}

		// Sub elements are saved last, after this bean's own queued operations and self-save.
		subElements2Save.save(connection, mbeanobjname);
	}

	/**
	 * getter for the saveSelf operation
	 * @return Operation
	 */
	protected abstract Operation getSelfSaveOperation();

	/**
	 * @param saveOperation
	 * @param parms
	 * @param signature
	 * @return Integer
	 */
	protected final Integer addOperation(String saveOperation, Object[] parms, String[] signature) {
		return addOperation(new Operation(saveOperation, signature, parms));
	}

	/**
	 * @param operation
	 * @return Integer
	 */
	protected final Integer addOperation(Operation operation ) {
		Integer ret = null;

		if ((operation != null) && isRemotableEnabled()) {
			synchronized (this) {
				if (saveOperations == null) {
					saveOperations = new Stack();
				}
				if (saveOperationKeys == null) {
					saveOperationKeys = new Vector();
				}

				ret = new Integer(++saveOpKeyCount);
				saveOperations.push(operation);
				saveOperationKeys.add(ret);
			}
		} else {
			ret = NULL_SAVEOP_KEY;
		}
		return ret;
	}

	/**
	 * @param saveOpKey
	 */
	protected final boolean removeOperation(Integer saveOpKey ) {
		if (saveOpKey == null || NULL_SAVEOP_KEY.equals(saveOpKey) || saveOperations == null || saveOperationKeys == null) {
			return false;
		}
		synchronized (this) {
			int index = saveOperationKeys.indexOf(saveOpKey);
			if (index < 0) {
				return false;
			}
			saveOperationKeys.remove(index);
			saveOperations.remove(index);
		}
		return true;
	}

	/**
	 * Rethrows SaveException, IllegalArgumentException and RemoteException unchanged and wraps any
	 * other exception in a SaveException.
	 */
	private final void performOperation(Operation saveOp, Object connection, ObjectName mbeanobjname) throws SaveException, RemoteException, IllegalArgumentException {
		try {
			invokeOperation(saveOp, connection, mbeanobjname);
		} catch (Exception e) {
			if (e instanceof SaveException) {
				throw (SaveException)e;
			} else if (e instanceof IllegalArgumentException) {
				throw (IllegalArgumentException)e;
			} else if (e instanceof RemoteException) {
				throw (RemoteException)e;
			} else {
				throw new SaveException(e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Invokes the operation on the admin MBean, converting a returned list
	 * of maps into objects of returnType when returnType is given.
	 *
	 * @param saveOp
	 * @param returnType
	 * @throws Exception
	 */
	protected Object invokeOperation(Operation saveOp, Class returnType) throws Exception {
		AdminService service = AdminServiceFactory.getAdminService();
		Object retVal = invokeOperation(saveOp, service, getMBeanObjectName(service));
		// A non-null return value must be a List of Maps when returnType is given, or a
		// ClassCastException is thrown.
		if (returnType != null && retVal != null) {
			List inList = (List) retVal;
			List outList = new JMXRemotableList(inList.size());
			for(int i=0; i < inList.size(); i++) {
				Map savedMap = (Map) inList.get(i);
				Object outObj = HashUtil.convertFromHash(savedMap, returnType, RTCAdminFactoryImpl.INSTANCE);
				outList.add(outObj);
			}
			retVal = outList;
		}
		return retVal;
	}
	/**
	 * @param saveOp
	 * @param connection
	 * @param mbeanobjname
	 * @throws Exception 
	 */
	private Object invokeOperation(Operation saveOp, Object connection, ObjectName mbeanobjname) throws Exception {
		Object retVal = null;
		boolean isFiner = logger.isLoggable(Level.FINER);
		if (isFiner) {
			logger.entering(THECLASS,"invokeOperation");
		}

		AdminService service = (AdminService)connection;

		// convert the args to a signature
		String operationName = resolveOpName(saveOp.getOperation());
		String[] signature = saveOp.getSignature();
		String[] signature2 = new String[ signature.length + 0 ];
		Object params[] = saveOp.getParameters();
		Object[] parms2 = new Object[ signature2.length ];
		try {
			for (int i = 0; i < signature.length; i++) {
				// Types from the model package are sent as Maps, so both the signature entry and
				// the argument are replaced.
				if (signature[i].startsWith("com.ibm.rtc.gateway.admin.model")) {
					signature2[i + 0] = MAP;
					// convert model objects into a Map
					parms2[i + 0] = HashUtil.convert2Hash(params[i]);
				} else {
					signature2[i + 0] = signature[i];
					parms2[i + 0] = params[i];
				}
			}
			if (isFiner) {
				StringBuffer paramsString = new StringBuffer();
				for (int i = 0; i < signature2.length; i++) {
					paramsString.append(parms2[i]).append(" : ").append(signature2[i]).append(", ");
				}
				logger.finer("Invoking => " + operationName + "(" + paramsString + ")");
			}
			retVal = service.invoke(mbeanobjname, operationName, parms2, signature2);
			if (isFiner) {
				logger.exiting(THECLASS, "invokeOperation", retVal);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getLocalizedMessage(), t);
			if (isFiner) {
				logger.throwing(THECLASS, "invokeOperation", t);
			}
			throw new Exception(t);
		}
		return retVal;
	}

	// operations whose names are passed to the MBean unchanged
	private static Map specialOps = new HashMap();
	static {
		specialOps.put("getRestrictedDomains", Boolean.TRUE);
		specialOps.put("addRestrictedDomain", Boolean.TRUE);
		specialOps.put("deleteRestrictedDomain", Boolean.TRUE);
		specialOps.put("getMaxIMSessions", Boolean.TRUE);
		specialOps.put("setMaxIMSessions", Boolean.TRUE);
		specialOps.put("getMaxPresenceSessions", Boolean.TRUE);
		specialOps.put("setMaxPresenceSessions", Boolean.TRUE);
		specialOps.put("getAuthenticationAliases", Boolean.TRUE);
	}
	
	/**
	 * Maps a model operation name to the MBean operation name, e.g. addRoute becomes
	 * addRouteJavaObj, getCommunity becomes getCommunityListByUid, getRoute becomes getRouteList,
	 * and deleteRoute becomes removeRouteByUid.
	 */
	private String resolveOpName(String operationName) {
		if (specialOps.containsKey(operationName)) {
			return operationName;
		}
		if (operationName.startsWith("add")) {
			return operationName + "JavaObj";
		}
		if (operationName.startsWith("get")) {
			if (operationName.indexOf("Route") > -1) {
				// routes are fetched without ByUid
				return operationName + "List";
			}
			return operationName + "ListByUid";
		}
		if (operationName.startsWith("delete")) {
			return operationName.replaceFirst("delete", "remove") + "ByUid";
		}
		if (operationName.startsWith("update")) {
			return operationName + "JavaObj";
		}
		
		return operationName;
	}

	/**
	 * <code>Operation</code>
	 *
	 */
	public static class Operation {
		private String operation;
		private Object[] parameters;
		private String[] signature;

		/**
		 * <code>Operation</code>
		 */
		protected Operation() {
		}

		/**
		 * <code>Operation</code>
		 * @param operation
		 * @param signature
		 */
		public Operation(String operation, String[] signature) {
			this.operation = operation;
			this.signature = signature;
		}

		/**
		 * <code>Operation</code>
		 * @param operation
		 * @param signature
		 * @param parameters
		 */
		public Operation(String operation, String[] signature, Object[] parameters) {
			this.operation = operation;
			this.signature = signature;
			this.parameters = parameters;
		}

		/**
		 * <code>clone</code>
		 * @param parameters
		 * @return Operation
		 */
		public Operation clone(Object[] parameters) {
			return new Operation(this.operation, this.signature, parameters);
		}

		/**
		 * @return Returns the operation.
		 */
		public String getOperation() {
			return operation;
		}

		/**
		 * @param operation The operation to set.
		 */
		public void setOperation(String operation) {
			this.operation = operation;
		}

		/**
		 * @return Returns the parameters.
		 */
		public Object[] getParameters() {
			return parameters;
		}

		/**
		 * @param parameters The parameters to set.
		 */
		public void setParameters(Object[] parameters) {
			this.parameters = parameters;
		}

		/**
		 * @return Returns the signature.
		 */
		public String[] getSignature() {
			return signature;
		}

		/**
		 * @param signature The signature to set.
		 */
		public void setSignature(String[] signature) {
			this.signature = signature;
		}
	}

}
