package com.ibm.rtc.gateway.service.bo;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.ACLEntry;
import com.ibm.rtc.gateway.dto.interfaces.Route;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.rtc.gateway.service.dao.AclEntryDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dto.AclDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.RouteDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class RouteBo.
 */
public class RouteBo extends BaseTransactionBo
{
    private static final String _className = RouteBo.class.getName();

    private static final Logger _logger = Logger.getLogger(_className,
                                                           LoggerMultiLangUtil.getRsrcBundleName(RouteBo.class));

    private RouteDto _dto;
    private String _classname = RouteBo.class.getName();
    /**
     * The shared instance carries an empty RouteDto built by the constructor; the two-argument
     * getInstance methods return fresh instances loaded from the route DAO instead.
     */
    private static RouteBo _instance = new RouteBo();

    private String _adminUserName;

    /**
     * Instantiates a new route bo.
     */
    public RouteBo()
    {
        super();
        // Every instance starts with an empty RouteDto so the setters can be called before
        // insert() without a null check.
        _dto = new RouteDto();
    }

    /**
     * Gets the single instance of RouteBo.
     * 
     * @return single instance of RouteBo
     */
    public static RouteBo getInstance()
    {
        return _instance;
    }

    /**
     * Get a RouteBo instance for specified internal and external communities.
     * 
     * @param internalCom
     *            {@link Community} instance
     * @param externalCom
     *            {@link Community} instance
     * 
     * @return RouteBo instance, or null if no such route exists
     */
    public static RouteBo getInstance(Community internalCom,
                                      Community externalCom)
    {
        RouteBo instance = new RouteBo();

        // get route between communities from DAO
        CommunityDto internalDto = (CommunityDto) internalCom;
        CommunityDto externalDto = (CommunityDto) externalCom;

        // Community ids go to the DAO in internal, external order; the route is looked up as comm1
        // = internal and comm2 = external.
        instance._dto = (RouteDto) instance.get(internalDto.getCommUid(),
                                                externalDto.getCommUid());
        // A missing route is logged at SEVERE and reported as null here, while the String overload
        // throws instead; callers must handle both styles.
        if (instance._dto == null)
        {
            // the requested route between communities {0} and {1} could not be found
            _logger.log(Level.SEVERE,
                        "err.bo.nosuchRoute",
                        new String[]
                        { internalDto.getName(), externalDto.getName() });
            return null;
        }

        return instance;
    }

    /**
     * Get a RouteBo instance for specified communities.
     * 
     * 
     * @param id1
     *            of community 1 of the route
     * @param id2
     *            community 2 of the route
     * 
     * @return RouteBo instance
     */
    public static RouteBo getInstance(String id1,
                                      String id2)
    {
        RouteBo instance = new RouteBo();

        // get route between communities from DAO
        instance._dto = (RouteDto) instance.get(id1, id2);
        // Unlike the Community overload, a missing route is an exception here, never a null
        // return.
        if (instance._dto == null)
        {
            // the route between communities with ids {0} {1} cannot be found
            throw new IllegalArgumentException("Route between communities not found");
        }

        return instance;
    }

    /**
     * Get Route
     * 
     * @return Current route
     */
    public Route getRoute()
    {
        return _dto;
    }

    /**
     * Get communities for the route
     * 
     * @return communities as a String[]
     */
    public String[] getCommunities()
    {
        return null; //not implemented
    }

    /**
     * Set internal community.
     * 
     * @param community
     *            {@link Community} instance
     */
    public void setInternalCommunity(Community community)
    {
        // The community must be a CommunityDto, since only its uid is kept; another Community
        // implementation fails with ClassCastException.
        _dto.setRtComm1uid(((CommunityDto) community).getCommUid());
    }

    /**
     * Set external community
     * 
     * @param community
     *            {@link Community} instance
     */
    public void setExternalCommunity(Community community)
    {
        _dto.setRtComm2uid(((CommunityDto) community).getCommUid());
    }

    /**
     * Set enabled flag.
     * 
     * @param enabled
     *            true if route is enabled
     */
    public void setEnabled(boolean enabled)
    {
        // The DTO stores the flag as an int: 1 for enabled, 0 for disabled.
        int en = 0;
        if (enabled)
        {
            en = 1;
        }
        _dto.setEnabled(en);
    }

    /**
     * Set the maximum number of IM sessions.
     * 
     * @param maxIMSessions
     *            the maximum number of IM sessions
     */
    public void setMaximumIMSessions(long maxIMSessions)
    {
        _dto.setMaxImSession(maxIMSessions);
    }

    /**
     * Set the maximum number of presence sessions.
     * 
     * @param maxPresenceSessions
     *            the maximum number of presence sessions
     */
    public void setMaximumPresenceSessions(long maxPresenceSessions)
    {
        _dto.setMaxPresSession(maxPresenceSessions);
    }

    /**
     * Gets the route between two communities.
     * 
     * @param comm1Id
     *            the first community Id.
     * @param comm2Id
     *            the comm2 id of the route.
     * 
     * @return the route
     */
    public Route get(String comm1Id,
                     String comm2Id)
    {
        Route route = null;
        // Returns null when the DAO has no route for this pair; the FINEST trace below prints
        // "null" for the uid in that case.
        route = DaoFactory.getInstance().getRouteDao().get(comm1Id,
                                                           comm2Id);

        if (_logger.isLoggable(Level.FINEST))
        {
            StringBuilder sb = new StringBuilder();
            sb.append(route == null ? null : route.getUId()).append(" community: ").append(comm1Id).append(" community: ").append(comm2Id);
            _logger.logp(Level.FINEST, _classname, "get", sb.toString());
        }

        return route;
    }

    /**
     * Gets the routes and returns a list of {@link Route}.
     * 
     * @return the routes as the type of List
     */
    public Collection getRoutes()
    {
        List<Route> list = null;
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "getRoutes");
        }

        // A null array from the DAO makes this method return null rather than an empty list.
        Route[] routes = DaoFactory.getInstance().getRouteDao().getRoutes();
        if (routes != null)
        {
            // Arrays.asList gives a fixed-size view backed by the DAO's array, so callers cannot
            // add or remove elements.
            list = Arrays.asList(routes);
        }
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "getRoutes", list);
        }
        return list;
    }

    /**
     * Find ACL entry.
     * 
     * @param matchPattern
     *            the match pattern to lookup
     * @param commuid
     *            the community unique Id
     * 
     * @return the <code>ACLEntry</code> object with the specified match pattern
     */
    public AclDto findACLEntry(String matchPattern,
                               String commuid)
    {
        // Looks up the entry on this instance's own route, so _dto must already hold a route uid.
        return (AclDto) DaoFactory.getInstance().getAclEntryDao().getAclEntry(matchPattern,
                                                                              commuid,
                                                                              _dto.getRtUid());
    }

    /**
     * Find ACL entry.
     * 
     * @param matchPattern
     *            the match pattern to lookup
     * @param commUid
     *            the community Uid
     * @param routeUid
     *            the route Uid
     * 
     * @return the <code>ACLEntry</code> object with the specified match pattern
     */
    public AclDto findACLEntry(String matchPattern,
                               String commUid,
                               String routeUid)
    {
        return (AclDto) DaoFactory.getInstance().getAclEntryDao().getAclEntry(matchPattern,
                                                                              commUid,
                                                                              routeUid);
    }

    /**
     * Gets the users.
     * 
     * @return the users
     */
    public Collection getUsers()
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "getUsers");
        }
        // Match type 1 marks user entries; getGroups uses 2 for groups.
        Collection users = getAclEntries(1);

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "getUsers", users);
        }
        return users;
    }

    /**
     * Gets the groups.
     * 
     * @return the groups
     */
    public Collection getGroups()
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "getGroups");
        }

        Collection groups = getAclEntries(2);

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "getGroups", groups);
        }
        return groups;
    }

    /**
     * Collects the match values, not the entries, of every cached ACL entry on this route with the
     * given match type.
     */
    private Collection getAclEntries(int aclType)
    {

        // The DAO returns an empty array rather than null when no uid list is cached, so the loop
        // is skipped on an empty cache.
        ACLEntry[] entries = DaoFactory.getInstance().getAclEntryDao().getAclEntries();
        List aclAssignments = new ArrayList();
        AclDto acl;

        for (int i = 0; i < entries.length; i++)
        {
            acl = (AclDto) entries[i];
            // Entries are compared by route uid only; the community uid is not checked here.
            if (acl.getRtUid().equals(_dto.getRtUid()))
            {
                if (acl.getMatchType() == aclType)
                {
                    aclAssignments.add(acl.getMatchValue());
                }
            }
        } //end for

        return aclAssignments;
    }


    /**
     * Assign users to the ACL list.
     * 
     * @param users
     *            the users
     * @param adminUserName
     *            the administrators user name
     */
    public void assignUsers(Collection users,
                            String adminUserName)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            // Resets _classname on entry as well as using it for the trace.
            _logger.entering(_classname = RouteBo.class.getName(), "assignUsers", users);
        }

        // match type 1: users
        _adminUserName = adminUserName;
        assign(users, 1);
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "assignUsers");
        }

    }

    /**
     * Assign groups to the ACL list.
     * 
     * @param groups
     *            the groups
     * @param adminUserName
     *            the administrators user name
     */
    public void assignGroups(Collection groups,
                             String adminUserName)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname = RouteBo.class.getName(), "assignGroups", groups);
        }

        // match type 2: groups
        _adminUserName = adminUserName;
        assign(groups, 2);
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "assignGroups");
        }

    }

    /**
     * Assign function.
     * 
     * @param names
     *            the names to assign to a list
     * @param aclType
     *            the type of entry being assigned
     */
    private void assign(Collection names,
                        int aclType)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "assign", new Object[]
            { names, new Integer(aclType) });
        }

        AclDto acl;
        AclEntryDao aclDao = DaoFactory.getInstance().getAclEntryDao();
        // Only names without an existing entry on comm1 of this route are collected, so assigning
        // a name twice adds no duplicate.
        List aclEntries = new ArrayList(names.size());

        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            // Each element of names must be a String; anything else fails with ClassCastException
            // before the transaction starts.
            String value = (String) iter.next();
            acl = (AclDto) aclDao.getAclEntry(value,
                                              _dto.getRtComm1uid(),
                                              _dto.getRtUid());

            if (acl == null)
            {
                acl = new AclDto();

                // Marked new so the persistence layer inserts rather than updates it.
                acl.setNew(true);

                // New entries always belong to community 1 of the route and to this route's uid,
                // the same pair used for the lookup above.
                acl.setMatchType(aclType);
                acl.setRtUid(_dto.getRtUid());
                acl.setCommUid(_dto.getRtComm1uid());
                acl.setMatchValue(value);
                //hardcode the capability Uid to be this special value "PP00000000011"
                acl.setCapabilityUid("PP00000000011                       ");
                acl.setLastchangeby(_adminUserName);

                aclEntries.add(acl);
            }
        }

        // All new entries are inserted in one transaction; any failure rolls back the whole batch
        // and is rethrown unchecked.
        try
        {
            startTransaction();

            aclDao.insert((ACLEntry[]) aclEntries.toArray(new ACLEntry[aclEntries.size()]));
            commit();
        }
        catch (Exception e1)
        {
            rollback();
            _logger.log(Level.SEVERE, _className, e1);

            throw new ConfigTransactionException(e1);
        }
    }

    /**
     * Remove user from ACL list.
     * 
     * @param users
     *            the users
     */
    public void removeUsers(Collection users)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "removeUsers", users);
        }

        // match type 1: users
        remove(users,
               1);

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "removeUsers");
        }
    }

    /**
     * Remove groups from the ACL list.
     * 
     * @param groups
     *            the groups
     */
    public void removeGroups(Collection groups)
    {
        if (_logger.isLoggable(Level.FINER))
        {
            _logger.entering(_classname, "removeGroups", groups);
        }

        // match type 2: groups
        remove(groups,
               2);

        if (_logger.isLoggable(Level.FINER))
        {
            _logger.exiting(_classname, "removeGroups");
        }
    }

    /**
     * Remove users or groups based on match type.
     * 
     * @param matchValues
     *            the match patterns
     * @param matchType
     *            the match pattern type
     */
    public void remove(Collection matchValues,
                       int matchType)
    {
        AclDto acl;

        AclEntryDao aclDao = DaoFactory.getInstance().getAclEntryDao();
        try
        {
            startTransaction();
            // Each value is looked up on comm1 of this route; all removals share one transaction
            // and are rolled back together on failure.
            for (Iterator iter = matchValues.iterator(); iter.hasNext();)
            {
                String value = (String) iter.next();
                acl = (AclDto) aclDao.getAclEntry(value,
                                                  _dto.getRtComm1uid(),
                                                  _dto.getRtUid());
                // A value with no matching entry yields null here and is skipped.
                if (acl != null)
                {
                    aclDao.removeByUid(acl.getOid());
                }
            }
            commit();
        }
        catch (Exception e)
        {
            rollback();
            _logger.severe(e.getLocalizedMessage());
            throw new ConfigTransactionException(e);
        }
    }

    /**
     * Insert route.
     */
    public void insert()
    {
        String oid;
        try
        {
            // The route is tied to the configuration manager's uid before insert, which must
            // therefore exist.
            oid = DaoFactory.getInstance().getCMDao().get().getUId();
            _dto.setCmUid(oid);
            DaoFactory.getInstance().getRouteDao().insert(_dto);
        }
        catch (Exception e)
        {
            _logger.severe(e.getLocalizedMessage());
            throw new ConfigTransactionException(e);
        }
    }

    /**
     * Update route.
     */
    public void update()
    {
        try
        {
            DaoFactory.getInstance().getRouteDao().update(_dto);
        }
        catch (Exception e)
        {
            _logger.severe(e.getLocalizedMessage());
            throw new ConfigTransactionException(e);
        }
    }

    /**
     * Delete route.
     */
    public void delete()
    {
        // ACL entries are deleted one by one before the route itself, and no transaction wraps
        // these steps, so a failure can leave some entries removed.
        ACLEntry[] aclEntries;
        try
        {
            AclEntryDao aclDao = DaoFactory.getInstance().getAclEntryDao();
            aclEntries = aclDao.getAclEntries();

            AclDto acl;

            for (int i = 0; i < aclEntries.length; i++)
            {
                acl = (AclDto) aclEntries[i];
                // Compares from the route's side, so entries with a null route uid are skipped
                // rather than failing.
                if (_dto.getRtUid().equals(acl.getRtUid()))
                {
                    aclDao.removeByUid(acl.getOid());
                }
            } //end for

            DaoFactory.getInstance().getRouteDao().removeByUid(_dto.getRtUid());
        }
        catch (Exception e)
        {
            _logger.severe(e.getLocalizedMessage());
            throw new ConfigTransactionException(e);
        }

    }
}
