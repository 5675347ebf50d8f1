package com.ibm.rtccore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One batch of operations received from the server, grouped by container in arrival order.
 */
public class Update {

	/**
	 * Linked, so containers come out in the order their first operation arrived; each list keeps
	 * arrival order.
	 */
	private final Map<String, List<OperationMemento>> operations = new LinkedHashMap<String, List<OperationMemento>>();
	private final boolean refresh;

	public Update(boolean refresh) {
		this.refresh = refresh;
	}

	public void addOperation(OperationMemento operation) {
		List<OperationMemento> list = operations.get(operation.getContainerName());
		if (list == null) {
			list = new ArrayList<OperationMemento>();
			operations.put(operation.getContainerName(), list);
		}
		list.add(operation);
	}

	public List<String> getContainerNameList() {
		// Returns a copy, so changing it leaves the batch as it is.
		return new ArrayList<String>(operations.keySet());
	}

	/**
	 * The operations on one container; an empty list when the batch holds none.
	 */
	public List<OperationMemento> getOperationsForContainer(String containerName) {
		List<OperationMemento> list = operations.get(containerName);
		// The batch's own list when one exists; for an unknown container, a new empty list that
		// the batch never sees.
		return list == null ? new ArrayList<OperationMemento>() : list;
	}

	/**
	 * True for the first batch after joining, which carries the whole state of the room.
	 */
	public boolean isRefresh() {
		return refresh;
	}
}
