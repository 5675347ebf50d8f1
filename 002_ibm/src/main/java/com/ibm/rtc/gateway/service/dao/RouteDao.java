/*
 * Serves gateway routes from the ACL distributed cache and writes changes through to the database.
 * Each route is cached under its own uid, and a list of all route uids is cached under the key
 * "RouteUidsArray". The read methods walk that list and fetch each route by uid, so a route
 * reaches them only when its uid is in the list. insert and removeByUid keep the list in step,
 * while update replaces only the route entry.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.Route;
import com.ibm.rtc.gateway.service.dto.RouteDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RouteDao{

    private static final String className = RouteDao.class.getName();
	private static final Logger logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(RouteDao.class));

	private static DataMapper dataMapper = DataMapper.getInstance();
	private static DistributedMap aclcache = CacheDao.getAclCache();
	
    /**
     * Builds the array in list order, and a uid whose route entry is missing leaves a null slot.
     * Without the list, an empty array is returned.
     */
    public Route[] getRoutes() {
    	Route [] routes = null;
        List r1 = (List)aclcache.get("RouteUidsArray");

        if( r1 != null )
        {
            routes = new Route[r1.size()];
            for( int i=0; i< r1.size(); i++ )
            {
            	routes[i] = getByUid((String)r1.get(i));
            }
        }
        else routes = new Route[0];
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(className, "getRoutes", routes);
        }
        return routes;
    }

    /**
     * Matches in either direction: a route with internal "A" and external "B" is returned for (A,
     * B) and also for (B, A). The first match in list order wins, and uids with no cached route
     * are skipped. Null comes back when nothing matches or the list is absent.
     */
    public Route get(String commUid1, String commUid2) {
    	Route route = null;
        List r1 = (List)aclcache.get("RouteUidsArray");
        
        if( null != r1 )
        {
        	for( int i=0; i< r1.size(); i++ )
        	{
        		route = getByUid((String)r1.get(i));
        		if( route == null ) continue;
        		if( ( route.getInternalCommunityUid().equals(commUid1) &&
        			  route.getExternalCommunityUid().equals(commUid2) ) ||
        			( route.getInternalCommunityUid().equals(commUid2) &&
        			  route.getExternalCommunityUid().equals(commUid1) ))
        		{
        			return route;
        		}
        	}
        }
        return null;
    }
    
    /**
     * Runs the same two-way search as get, but compares the two community uids held on the
     * RouteDto itself and returns the route's uid instead of the route.
     */
    public String getUid(String commUid1, String commUid2) {
        // check in cache
        List r1 = (List)aclcache.get("RouteUidsArray");
        if( r1 == null ) return null;
        Iterator it = r1.iterator();
        while( it.hasNext() ) {
            String rtUid  = (String)it.next();
            RouteDto dto = (RouteDto)aclcache.get(rtUid);
            if( dto == null ) continue;
            if ( (dto.getRtComm1uid().equals(commUid1) && dto.getRtComm2uid().equals(commUid2)) ||
                    (dto.getRtComm1uid().equals(commUid2) && dto.getRtComm2uid().equals(commUid1)) ){
                return dto.getUId();
            }
        }
        return null;
    }
    
    /**
     * Reads the cache only and returns null when the uid is not cached.
     */
    public Route getByUid(String oid) {
    	Route dto = null;
    	dto = (Route)aclcache.get(oid);
        return dto;
    }
    
    public void insert(Route dto) throws MappingException, SQLException {
        // Treated as a normal insert, so the route is also saved to the database.
        insert(dto, false);
    }

    public void insert(Route rt, boolean fromSync)throws MappingException, SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "insert", new Object[] { rt, Boolean.toString( fromSync)});
        }
        if (rt == null) {
            return;
        }
        RouteDto dto = (RouteDto)rt;
        // persist only when not called from sync
        if ( !fromSync )
        	dataMapper.saveObject(dto);

        // update ACL cache
        String uid = dto.getOid();
        if( null != uid )
        {
        	// Add route in cache with its uid as key
        	aclcache.put(uid, dto);
        	// The uid is appended only when the list already exists; with no list, the route is
        	// cached under its uid but stays unlisted. The list is put back after the change so
        	// the cache stores the updated list.
        	List uids = (List)aclcache.get("RouteUidsArray");
        	if( null != uids )
        	{
        		uids.add(uid);
        		aclcache.put("RouteUidsArray", uids);
        	}
        }
    }

    public void update(Route dto)throws MappingException, SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "update", dto);
        }

        if (dto == null) {
            return;
        }
        // Saves the route and replaces the cached entry under its oid. The uid list is not
        // touched, so the route must already be listed to be seen by getRoutes, get and getUid.
        RouteDto rt = (RouteDto)dto;
        dataMapper.saveObject(rt);

        // update ACL cache
        aclcache.put(rt.getOid(), rt);
    }

    public void removeByUid(String uid)throws MappingException, SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "removeByUid", uid);
        }
        if (uid == null) {
            return;
        }

        // Delete Entity from ACL storage
        dataMapper.deleteByOID(RouteDto.class,  uid);

        // update ACL cache
        aclcache.invalidate(uid);
        // List.remove(Object) drops only the first occurrence of the uid, and the list is put back
        // so the cache holds the shortened list.
        List uids = (List)aclcache.get("RouteUidsArray");
        if( null != uids )
        {
        	uids.remove(uid);
        	aclcache.put("RouteUidsArray",uids);
        }
    }
}
