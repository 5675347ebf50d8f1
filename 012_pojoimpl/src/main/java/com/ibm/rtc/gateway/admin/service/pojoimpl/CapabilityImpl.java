/*
 * Holds one gateway capability's settings: an enabled switch that starts false, a session count
 * that starts at -1, and a source and a destination Acl. The setters for the switch and the count
 * each call saveSelf. The save flag is pushed down to any attached AclImpl both when the flag is
 * set on this object and when an Acl is replaced.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;

import java.rmi.RemoteException;

class CapabilityImpl 
	extends JMXRemotableSupportLite
	implements Capability
{
	private final GatewayCapability capability;
	private boolean enabled;
	private int sessionCount;
	private Acl source;
	private Acl dest;
	
	CapabilityImpl(GatewayCapability capability, JMXSaveSelfFlag selfsaveflag)
	{
		this.enabled = false;
		this.sessionCount = -1;
		this.capability = capability;
		setSaveSelfFlag(selfsaveflag);
		setSourceAcl(new AclImpl(selfsaveflag));
		setDestAcl(new AclImpl(selfsaveflag));
	}
	
	public GatewayCapability getCapability() throws RemoteException {
		return capability;
	}

	public boolean isEnabled() throws RemoteException {
		return enabled;
	}

	public void setEnabled(boolean doEnable) throws RemoteException {
		enabled = doEnable;
		saveSelf();
	}

	public int getSessionCount() 
	{
		return sessionCount;
	}

	public void setSessionCount(int maxConcurrentSessions)
		throws  RemoteException
	{
		// -1 and every value above it are accepted; -2 throws IndexOutOfBoundsException with
		// message "-2" and leaves the count unchanged.
		if (maxConcurrentSessions < -1)
			throw new IndexOutOfBoundsException (String.valueOf(maxConcurrentSessions));
		sessionCount = maxConcurrentSessions;
		saveSelf();
	}

	public Acl getSourceAcl() throws RemoteException{
		return source;
	}

	public void setSourceAcl(Acl acl){
		source = acl;
		setupAcl(source, true);
	}


	public Acl getDestAcl() throws RemoteException{
		return dest;
	}
	public void setDestAcl(Acl acl){
		dest = acl;
		setupAcl(dest, false);
	}
	
	private void setupAcl(Acl acl, boolean isSourceAcl){
		if(acl instanceof AclImpl)
			((AclImpl)acl).setSaveSelfFlag(getSaveSelfFlag());
	}
	
	/**
	 * This runs from the constructor before either Acl is set, so setupAcl sees null, which fails
	 * instanceof; the Acl setters then apply the flag afterwards.
	 */
	protected void setSaveSelfFlag(JMXSaveSelfFlag flag){
		super.setSaveSelfFlag(flag);
		setupAcl(source, true);
		setupAcl(dest, false);
	}

}
