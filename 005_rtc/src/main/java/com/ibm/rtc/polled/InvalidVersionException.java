/*
 * Takes a snapshot of a container's version, name, type and session id, together with the
 * requested version, when the exception is built. All of them become one fixed message, returned
 * by both getMessage and getLocalizedMessage. Later changes to the container do not alter the
 * exception.
 */
package com.ibm.rtc.polled;

public class InvalidVersionException extends Exception {
	private static final long serialVersionUID = -5262607116768665886L;
	
	/**
	 * The msg contains a text rep of the following useful data
	 * containerName
	 * containerType
	 * sessionId
	 * version
	 * requestedVersion
	 */
	private final String msg;
	private final long version;
	private final long requestedVersion;
	private final String containerName;
	private final String containerType;
	private final String sessionId;
	
	public InvalidVersionException(final PolledContainer container, long requestedVersion) {
		StringBuffer buffer = new StringBuffer();
		this.version = container.getVersion();
		this.requestedVersion = requestedVersion;
		this.containerName = container.getName();
		this.containerType = container.getType();
		this.sessionId = container.getSessionId();
		// For example, version 5 requested as 3 on container "c", type "t", session "s" gives
		// curVer[5], reqVer[3] : ContainerInfo: name[c], type[t], sessionId[s].
		buffer.append("curVer[")
			.append(this.version).append("], ")
			.append("reqVer[")
			.append(this.requestedVersion).append("] : ")
			.append("ContainerInfo: ")
			.append("name[").append(this.containerName).append("], ")
			.append("type[").append(this.containerType).append("], ")
			.append("sessionId[").append(this.sessionId).append("]");
		msg = buffer.toString();
	}
	
	@Override
	public String getLocalizedMessage() {
		return msg;
	}

	@Override
	public String getMessage() {
		return msg;
	}
	
	public String getContainerName() {
		return containerName;
	}
	
	public String getContainerType() {
		return containerType;
	}
	
	public long getRequestedVersion() {
		return requestedVersion;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public long getVersion() {
		return version;
	}
}
