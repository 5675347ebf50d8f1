/*
 * Holds a route between two communities, a cm_uid, a 0/1 enabled flag and IM and presence session
 * limits, and exposes them through the Route interface. Each setter that accepts its value marks
 * its own bit, from 2 to 7, which the matching isXDirty method reads back. The Route methods map
 * comm1 to the internal community, comm2 to the external one and the int flag to a boolean.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.Route;
import com.ibm.workplace.db.persist.BaseObject;

public class RouteDto extends BaseObject implements Route, Cloneable { 

	private static final long serialVersionUID = 1L;

    private String rt_comm1uid;
    private String rt_comm2uid;
    private String cm_uid;
    private int rt_enabled;
    private long rt_max_im_session;
    private long rt_max_pres_session;

    /**
     * Leaves cm_uid out; the session limits print as plain numbers, 0 when never set.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Community1Uid: ").append(rt_comm1uid);
        buff.append("\tCommunity2Uid: ").append(rt_comm2uid).append("\tEnabled: ").append(rt_enabled);
        buff.append("\tMaxIMSessions: ").append(rt_max_im_session).append("\tMaxPresenceSessions: ").append(rt_max_pres_session);
        return buff.toString();
    }

    // default constructor
    public RouteDto() {

    }

    // constructor
    public RouteDto(String oid) {
        super(oid);
    }

    public String getRtUid() {
        return getOid();
    }

    public String getRtComm1uid() {
        return rt_comm1uid;
    }

    public void setRtComm1uid(String rt_comm1uid) {
        this.rt_comm1uid = rt_comm1uid;
        setBit(2, true);
    }

    public boolean isRtComm1uidDirty() {
        return getBit(2);
    }

    public String getRtComm2uid() {
        return rt_comm2uid;
    }

    public void setRtComm2uid(String rt_comm2uid) {
        this.rt_comm2uid = rt_comm2uid;
        setBit(3, true);
    }

    public boolean isRtComm2uidDirty() {
        return getBit(3);
    }

    public String getCmUid() {
        return cm_uid;
    }

    public void setCmUid(String cm_uid) {
        this.cm_uid = cm_uid;
        setBit(4, true);
    }

    public boolean isCmUidDirty() {
        return getBit(4);
    }

    public int getEnabled() {
        return rt_enabled;
    }

    public void setEnabled(int rt_enabled) {
        // Values other than 0 and 1 are dropped: setEnabled(2) keeps the old value and leaves bit
        // 5 as it was.
        if ((rt_enabled==1) || (rt_enabled==0))
        {
            this.rt_enabled = rt_enabled;
            setBit(5, true);
        }
    }

    public boolean isEnabledDirty() {
        return getBit(5);
    }

    public long getMaxImSession() {
        return rt_max_im_session;
    }

    /**
     * Any long is accepted, including zero or negative, with no range check.
     */
    public void setMaxImSession(long rt_max_im_session) {
        this.rt_max_im_session = rt_max_im_session;
        setBit(6, true);
    }

    public boolean isMaxImSessionDirty() {
        return getBit(6);
    }

    public long getMaxPresSession() {
        return rt_max_pres_session;
    }

    /**
     * Marks bit 7, which isMaxPresSessionDirty, below clone, reads.
     */
    public void setMaxPresSession(long rt_max_pres_session) {
        this.rt_max_pres_session = rt_max_pres_session;
        setBit(7, true);
    }

    /**
	 * Clone.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		RouteDto routeclone = null;
		// A CloneNotSupportedException is swallowed, so callers get null rather than an exception.
		try {
			routeclone = (RouteDto) super.clone();
		} catch (CloneNotSupportedException e) {
			routeclone = null;
		}
		return routeclone;
    }

    public boolean isMaxPresSessionDirty() {
        return getBit(7);
    }

    /* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.Route#getInternalCommunityUid()
	 */
	public String getInternalCommunityUid() {
		// The internal community is stored as comm1, so setRtComm1uid changes what this returns.
		return this.rt_comm1uid;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.Route#getExternalCommunityUid()
	 */
	public String getExternalCommunityUid() {
		// The external community is stored as comm2 and is set through setRtComm2uid.
		return this.rt_comm2uid;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.Route#isEnabled()
	 */
	public boolean isEnabled() {
		// True only for 1; the default 0 reads as disabled.
		return getEnabled() == 1 ? true : false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.Route#getMaximumPresenceSessions()
	 */
	public long getMaximumPresenceSessions() {
		// Same value as getMaxPresSession, exposed under the Route interface name.
		return getMaxPresSession();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.Route#getMaximumIMSessions()
	 */
	public long getMaximumIMSessions() {
		// Route interface name for getMaxImSession.
		return getMaxImSession();
	}
	
    /**
     * @return Returns the uId.
     */
    public String getUId() {
        return this.getOid();
    }
}
