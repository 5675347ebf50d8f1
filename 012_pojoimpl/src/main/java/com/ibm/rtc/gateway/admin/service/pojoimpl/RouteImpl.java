/*
 * Holds one gateway route from a source community to a destination community, with an enabled
 * flag, a session count and three capability objects for IM, presence and all. Each setter stores
 * its value and calls saveSelf, which persists the route through the "updateRoute" operation that
 * getSelfSaveOperation builds with the route itself as its argument. The capability list is
 * registered as a sub-element to save and filled in fixed slots.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;
import com.ibm.rtc.gateway.admin.util.AdminUtil;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

public class RouteImpl extends JMXRemotableSupport implements Route,
		RTCAdminMarkers.UIDAble {
	/**
	 * Slot indices into capabilities; the constructor adds entries in this order so that get(IM),
	 * get(PRESENCE) and get(ALL) hit the matching capability.
	 */
	private static final int IM = 0;
	private static final int PRESENCE = 1;
	private static final int ALL = 2;

	private Community source; // the source community
	private Community destination; // the target community
	/**
	 * Stays -1 until setSessionCount is called.
	 */
	private int sessionCount = -1;
	private final JMXRemotableList capabilities; // to hold the IM Presence All
	private boolean enabled = true;

	public RouteImpl() {
		capabilities = new JMXRemotableList(3);
		addSubElement2Save(capabilities);
		capabilities.add(IM, newCapability(GatewayCapability.IM));
		capabilities.add(PRESENCE, newCapability(GatewayCapability.PRESENCE));
		capabilities.add(ALL, newCapability(GatewayCapability.ALL));
		// Every new route gets a generated UID, kept in the data map under "DATAKEY_UID" and read
		// back by getUid.
		setUid(AdminUtil.generateUid());
	}

	@Override
	public void setUid(String uid) {
		putData("DATAKEY_UID", uid);
	}

	@Override
	public String getUid() {
		return (String) getData("DATAKEY_UID");
	}

	@Override
	public boolean isEnabled() throws RemoteException {
		return this.enabled;
	}

	@Override
	public void setEnabled(boolean enabled) throws RemoteException {
		// Like the other setters this calls saveSelf, so the change is persisted
		// through updateRoute.
		this.enabled = enabled;
		saveSelf();
	}

	@Override
	public void setSource(Community source) {
		this.source = source;
		saveSelf();
	}

	@Override
	public Community getSource() {
		return this.source;
	}

	@Override
	public void setDestination(Community destination) {
		this.destination = destination;
		saveSelf();
	}

	@Override
	public Community getDestination() {
		return this.destination;
	}

	@Override
	public List getCapabilities() throws RemoteException {
		// Callers get a read-only view of the three entries.
		return Collections.unmodifiableList(this.capabilities);
	}

	@Override
	public Capability getCapability(GatewayCapability capability)
			throws RemoteException {

		// Any value other than ALL or IM falls to the PRESENCE slot; a null argument throws
		// NullPointerException because equals is called on it.
		return (capability.equals(GatewayCapability.ALL)) ? ((Capability) capabilities
				.get(ALL))
				: (capability.equals(GatewayCapability.IM)) ? ((Capability) capabilities
						.get(IM))
						: ((Capability) capabilities.get(PRESENCE));

	}

	@Override
	public void setSessionCount(int sessionCount) throws RemoteException {

		this.sessionCount = sessionCount;
		saveSelf();
	}

	@Override
	public int getSessionCount() {
		return this.sessionCount;
	}

	@Override
	protected Operation getSelfSaveOperation() {

		return new Operation("updateRoute",
				new String[] { Route.class.getName() }, new Object[] { this });
	}

	private Capability newCapability(GatewayCapability capability) {
		// Each capability is built with the route's save-self flag.
		return new CapabilityImpl(capability, getSaveSelfFlag());
	}
}
