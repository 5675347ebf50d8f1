/*
 * Describes the configuration manager. Its timestamp and two session limits are stored fields with
 * dirty bits 2 to 4, and its uid is the inherited oid. Its routes, restricted domains, communities
 * and message handlers are not held here: each getter asks the matching DAO from DaoFactory on
 * every call. The result therefore reflects the DAO's state when it is called, not when the object
 * was built or cloned.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.ConfigurationManager;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.workplace.db.persist.BaseObject;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;

public class CmDto extends BaseObject implements ConfigurationManager,Cloneable{

	private java.sql.Timestamp cm_timestamp;
	private long cm_max_pres_session;
	private long cm_max_im_session;				
    
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TimeStamp: ").append(cm_timestamp).append("	");
		sb.append("MaxPresSessions: ").append(cm_max_pres_session).append("	");
		sb.append("MaxIMSessions: ").append(cm_max_im_session);
		return sb.toString();
	}
	
    public CmDto() {}

	public CmDto(String id) { super(id); }

	/* -------- cm_uid -------- */

	public String getCmUid() { return getOid(); }


	/* -------- timestamp -------- */
	
	public java.sql.Timestamp getCmTimestamp() { return cm_timestamp; }

	public void setCmTimestamp(java.sql.Timestamp value)
    {
		this.cm_timestamp = value;
		setBit(2, true);
    }

	public boolean isCmTimestampDirty()
    {
		return getBit(2); 
    }

	/* -------- maxPresSession -------- */

	public long getMaxPresSession() { return cm_max_pres_session; }

	public void setMaxPresSession(long value)
    { 
		this.cm_max_pres_session = value; 
		setBit(3, true);
    }

	public boolean isMaxPresSessionDirty()
    {
		return getBit(3); 
    }

	/* -------- maxImSession -------- */
	
	public long getMaxImSession() { return cm_max_im_session; }

	public void setMaxImSession(long value)
    {
		this.cm_max_im_session = value; 
		setBit(4, true);
    }

	public boolean isMaxImSessionDirty()
    {
		return getBit(4); 
    }

	/* -------- collection properties -------- */

	public Collection getRoutes() { return  Arrays.asList(DaoFactory.getInstance().getRouteDao().getRoutes());}

	/**
	 * Like getRoutes above, wraps the DAO's array with Arrays.asList, so the collection is a
	 * fixed-size view that rejects add and remove.
	 */
	public Collection getRestrictedDomains() { return  Arrays.asList(DaoFactory.getInstance().getBlackListDao().getBlackList()); }
	
	public Collection getCommunities() { return DaoFactory.getInstance().getCommunityDao().getCommunities(); }
	
	public Collection getMessageHandlers() { return DaoFactory.getInstance().getMessageHandlerDao().getMessagehandlers(); }
	
	/**
	 * The cast keeps the copy typed as CmDto; if CloneNotSupportedException is thrown, the copy
	 * stays null.
	 */
	public Object clone() {
		CmDto o=null;
		 try {
	            o = (CmDto) super.clone();
		} catch(CloneNotSupportedException cnse) {
	    }
	
	    return (Object)o;
	}
	/**
	 * Returns the stored IM limit under its interface name. getMaximumPresenceSessions and getUId
	 * do the same for the presence limit and the oid.
	 */
	public long getMaximumIMSessions() {		
		return getMaxImSession();
	}

	public long getMaximumPresenceSessions() {
		return getMaxPresSession();
	}

	public String getUId() {
		return getCmUid();
	}
}
