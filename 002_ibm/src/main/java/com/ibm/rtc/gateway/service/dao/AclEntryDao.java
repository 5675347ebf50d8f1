/*
 * Keeps ACL entries in a distributed cache alongside the persistent store reached through the data
 * mapper, and serves every read from the cache alone. Each entry is cached under two keys: its OID
 * and the concatenation matchValue + commUid + rtUid. A list stored under "AclUidsArray" holds the
 * OIDs so that getAclEntries can rebuild the whole collection. Insert, update and removeByUid each
 * write to the store first and then bring those three cache structures into step, so the cache
 * stays the view that lookups rely on.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.ACLEntry;
import com.ibm.rtc.gateway.service.dto.AclDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DAO for persisting AclEntries
 */
public class AclEntryDao
{
    private static DataMapper dataMapper = DataMapper.getInstance();

    private static final String className = AclEntryDao.class.getName();

    private static final Logger logger = Logger.getLogger(className,
                                                          LoggerMultiLangUtil.getRsrcBundleName(AclEntryDao.class));

    /**
     * Shared by all instances, so entries written through one DAO are visible to lookups made
     * through any other.
     */
    private static DistributedMap aclcache = CacheDao.getAclCache();

    /**
     * Saves to the store as well as the cache, because fastcreate is false.
     */
    public void insert(ACLEntry aclEntry) throws MappingException, SQLException
    {
        insert(aclEntry,
               false);
    }

    /**
     * With fastcreate true the store is not written and only the cache is filled, using whatever
     * OID the entry already carries.
     */
    public void insert(ACLEntry aclEntry, boolean fastcreate) throws MappingException,
                                                             SQLException
    {
        if (aclEntry == null)
        {
            return;
        }

        AclDto aclDto = (AclDto) aclEntry;
        final String mvstr = aclDto.getMatchValue();
        final String cuidstr = aclDto.getCommUid();
        final String rtUidstr = aclDto.getRtUid();

        // An entry without all three key parts cannot form its composite key, so it is neither
        // saved nor cached.
        if (mvstr == null || cuidstr == null || rtUidstr == null)
        {
            return;
        }

        if (!fastcreate)
        {
            dataMapper.saveObject(aclDto);
        }
        // update cache 
        aclcache.put(mvstr + cuidstr + rtUidstr,
                     aclDto);
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, className, "insert", aclDto.toString());
        }

        String oid = aclDto.getOid();
        // Without an OID the entry is reachable only by its composite key and is left out of the
        // OID list, so getAclEntries will not return it.
        if (oid != null)
        {
            aclcache.put(oid,
                         aclDto);
            //update the array list that stores UIDs to support get collection
            List aclUids = (List) aclcache.get("AclUidsArray");
            // The OID list is only appended to when it is already in the cache; this method never
            // creates it.
            if (aclUids != null)
            {
                aclUids.add(oid);
                // The list is put back after changing it so that the cache holds the updated
                // value.
                aclcache.put("AclUidsArray",
                             aclUids);
            }
        }
    }

    public void insert(ACLEntry[] aclEntries) throws MappingException, SQLException
    {
        insert(aclEntries,
               false);
    }

    public void insert(ACLEntry[] aclEntries, boolean fastcreate) throws MappingException,
                                                                 SQLException
    {
        if (aclEntries == null)
        {
            return;
        }

        // Each element goes through the single-entry insert, so null elements or elements missing
        // a key part are skipped one by one.
        for (int i = 0; i < aclEntries.length; i++)
        {
            insert(aclEntries[i],
                   fastcreate);
        }
    }

    /**
     * Acts only on an entry already cached under its OID; otherwise nothing is saved. The cached
     * copy supplies the old composite key.
     */
    public void update(ACLEntry aclEntry) throws MappingException, SQLException
    {

        if (aclEntry != null)
        {
            AclDto aclDto = (AclDto) aclEntry;

            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, "update", aclDto);
            }

            AclDto cachedAcl = (AclDto) getByUid(aclDto.getOid());
            if (cachedAcl != null)
            {
                //from cache
                String cmatchvalue = cachedAcl.getMatchValue();
                String ccomuid = cachedAcl.getCommUid();
                String crtuid = cachedAcl.getRtUid();
                //from the updated entry
                String umatchvalue = aclDto.getMatchValue();
                String ucomuid = aclDto.getCommUid();
                String urtuid = aclDto.getRtUid();

                if (umatchvalue == null || ucomuid == null || urtuid == null)
                {
                    return;
                }

                String oldkey = cmatchvalue + ccomuid + crtuid;
                String newkey = umatchvalue + ucomuid + urtuid;

                dataMapper.saveObject(aclDto);
                aclcache.put(aclDto.getOid(),
                             aclDto);
                aclcache.put(newkey,
                             aclDto);
                //finally invalidate the old key
                if (!oldkey.equals(newkey))
                {
                    aclcache.invalidate(oldkey);
                }

            }
        }

    }

    /**
     * A null key part gives null without a cache lookup, so callers cannot tell that case apart
     * from a missing entry.
     */
    public ACLEntry getAclEntry(String matchValue,
                                String comUid,
                                String rtUid)
    {
        ACLEntry entry = null;

        if (matchValue != null && comUid != null && rtUid != null)
        {
            entry = (ACLEntry) aclcache.get(matchValue + comUid + rtUid);
        }

        if (logger.isLoggable(Level.FINEST))
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(matchValue).append(" ").append(comUid).append(" ").append(rtUid).append(" ");

            if (entry == null)
            {
                buffer.append("matching entry not found");
            }
            else
            {
                buffer.append("entry found");
            }

            logger.logp(Level.FINEST, className, "getAclEntry", buffer.toString());
        }
        return entry;
    }

    public void removeByUid(String uid) throws MappingException, SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, className, "removeByUid", uid);
        }

        if (uid == null)
        {
            return;
        }

        // The store row is deleted even when the cache has no entry for this OID.
        dataMapper.deleteByOID(AclDto.class,
                               uid);
        AclDto entry = (AclDto) aclcache.get(uid);
        // The cached entry is needed to rebuild its composite key; without it the composite key
        // and the OID list are left as they are.
        if (entry != null)
        {
            String matchValue = entry.getMatchValue();
            String comUid = entry.getCommUid();
            String rtUid = entry.getRtUid();

            //invalidate for cache
            aclcache.invalidate(uid);
            aclcache.invalidate(matchValue + comUid + rtUid);
            List aclUids = (List) aclcache.get("AclUidsArray");
            if (aclUids != null)
            {
                aclUids.remove(uid);
                aclcache.put("AclUidsArray",
                             aclUids);
            }
        }
    }

    public ACLEntry getByUid(String uid)
    {
        ACLEntry entry = null;
        if (uid != null)
        {
            entry = (ACLEntry) aclcache.get(uid);
        }
        return entry;
    }

    /**
     * Reads only the cache. An element is null when its OID is in the list but its entry is no
     * longer cached under that OID.
     */
    public ACLEntry[] getAclEntries()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getAclEntries");
        }

        List aclUids = (List) aclcache.get("AclUidsArray");
        ACLEntry[] aclEntries = null;

        if (aclUids != null)
        {
            aclEntries = new ACLEntry[aclUids.size()];
            for (int i = 0; i < aclUids.size(); i++)
            {
                aclEntries[i] = getByUid((String) aclUids.get(i));
            }
        }
        else
        // return an empty array if nothing is found
        {
            // An empty array rather than null lets callers loop without a null check when the OID
            // list is absent.
            aclEntries = new ACLEntry[0];
        }

        return aclEntries;
    }

}
