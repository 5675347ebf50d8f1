/*
 * Keeps the blacklist of domain names, storing each one through the data mapper and mirroring it
 * in the shared configuration cache. Names are lowercased before they are saved or looked up, so
 * matching ignores case. For every entry the cache holds the entry under its OID, maps
 * "Blacklisted" + name to that OID, and appends the OID to "BlacklistUidsArray". It also adds the
 * name either to the plain restricted-domains list or, for names starting with '*', to a list of
 * compiled wildcard Patterns. Insert and remove update all of these structures together, and
 * isBlackListed, getBlackList and getWildcardlist read only the two domain lists.
 */
package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.service.dto.BlacklistDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * 
 * The DAO for persisting black lists
 */
public class BlackListDao
{

    private static DataMapper dataMapper = DataMapper.getInstance();

    private static DistributedMap cache = CacheDao.getConfigCache();

    private static DaoFactory daofactory = DaoFactory.getInstance();

    private static final String className = BlackListDao.class.getName();

    private static final Logger logger = Logger.getLogger(className,
                                                          LoggerMultiLangUtil.getRsrcBundleName(BlackListDao.class));

    /**
     * Source of the configuration manager UID stamped on each new entry.
     */
    private static CacheDao cachedao = daofactory.getCacheDao();

    /**
     * A null array is ignored; each name is removed on its own, so one name that is not found does
     * not stop the rest.
     */
    public void removeByName(String[] domainNames) throws MappingException, SQLException
    {

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINER,
                        className,
                        "removeByName",
                        String.valueOf(domainNames));
        }

        if (domainNames != null)
        {
            for (int i = 0; i < domainNames.length; i++)
            {
                removeByName(domainNames[i]);
            }
        }
    }

    public void removeByName(String domainName) throws MappingException, SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, className, "removeByName", domainName);
        }

        if (domainName == null)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, "removeByName");
            }
            return;
        }

        String domain = domainName.toLowerCase();

        // A name that was never inserted yields a null OID, which removeByUid treats as nothing to
        // do.
        String uid = (String) cache.get("Blacklisted" + domain);
        removeByUid(uid);
    }

    /**
     * Unlike the ACL DAO, the store row is deleted only when the entry is found in the cache under
     * this OID. The cached entry supplies the name needed to clear the name key and to choose
     * which domain list to update.
     */
    @SuppressWarnings("unchecked")
    private void removeByUid(String uid) throws MappingException, SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, className, "removeByUid", uid);
        }

        if (uid == null)
        {
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className, "removeByUid");
            }
            return;
        }

        BlacklistDto blacklistElem = (BlacklistDto) cache.get(uid);

        if (blacklistElem != null)
        {
            //remove from db
            dataMapper.deleteByOID(BlacklistDto.class,
                                   uid);

            String name = blacklistElem.getName();
            cache.invalidate(uid);
            cache.invalidate("Blacklisted" + name);
            List blacklistuids = (List) cache.get("BlacklistUidsArray");

            if (blacklistuids != null)
            {
                blacklistuids.remove(uid);
                cache.put("BlacklistUidsArray",
                          blacklistuids);
            }
            // update the cache for restricted domains
            List<String> restrictedDomainsArray = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains");
            List<Pattern> wildcardRestrictedDomainPatternsArray = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns");
            // A leading '*' marks a wildcard entry whose pattern was stored as ".*\." + name
            // without its "*."; an empty name fails at charAt(0).
            if (name.charAt(0) == '*')
            {

                if (wildcardRestrictedDomainPatternsArray != null)
                {
                    for (int i = 0; i < wildcardRestrictedDomainPatternsArray.size(); i++)
                    {
                        Pattern pattern = wildcardRestrictedDomainPatternsArray.get(i);
                        if (pattern != null)
                        {
                            // Pattern text is compared the way insertByName compiled it, e.g.
                            // "*.foo.com" gives ".*\.foo.com".
                            if (pattern.pattern().equalsIgnoreCase(".*\\." + name.substring(2)))
                            {
                                // Only the first matching pattern is removed, and the break is
                                // needed because removing shifts the later elements down.
                                wildcardRestrictedDomainPatternsArray.remove(i);
                                break;
                            }
                        }
                    }
                    // The modified list is put back so that the cache holds the change.
                    cache.put("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns",
                              wildcardRestrictedDomainPatternsArray);
                }

            }
            else
            {
                if (restrictedDomainsArray != null)
                {
                    // List.remove(Object) drops a single occurrence, matched by equals on the
                    // lowercased name.
                    restrictedDomainsArray.remove(name);
                    cache.put("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains",
                              restrictedDomainsArray);
                }
            }
        }
    }

    public void insertByName(String[] domainnames) throws MappingException, SQLException
    {
        insertByName(domainnames,
                     false);
    }

    /**
     * A null array is ignored; each name is inserted through the single-name method with the same
     * fastinsert flag.
     */
    public void insertByName(String[] domainnames, boolean fastinsert) throws MappingException,
                                                                      SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER,
                        className,
                        "insertByName",
                        String.valueOf(domainnames));
        }

        if (domainnames != null)
        {
            for (int i = 0; i < domainnames.length; i++)
            {
                insertByName(domainnames[i],
                             fastinsert);
            }
        }
    }

    public void insertByName(String domainName) throws MappingException, SQLException
    {
        insertByName(domainName,
                     false);
    }

    /**
     * With fastinsert true nothing is written to the store. The cache is filled only if the new
     * object already has an OID, which is not set on it here.
     */
    @SuppressWarnings("unchecked")
    public void insertByName(String domainName, boolean fastinsert) throws MappingException,
                                                                   SQLException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER,
                        className,
                        "insertByName",
                        domainName);
        }

        if (domainName == null)
        {
            return;
        }
        // Lowercasing here lets getByName, removeByName and isBlackListed find the entry whatever
        // case callers use.
        domainName = domainName.toLowerCase();

        // create new entry
        BlacklistDto blacklistdomain = new BlacklistDto();
        blacklistdomain.setCmUid(cachedao.getConfigurationManagerUID());
        blacklistdomain.setName(domainName);

        //insert to persistence
        if (!fastinsert)
        {
            dataMapper.saveObject(blacklistdomain);
        }

        // update cache
        String oid = blacklistdomain.getOid();
        if (oid != null)
        {
            // cache the OID BlacklistDto entry
            cache.put(oid,
                      blacklistdomain);
            // get list of all the OIDs and update it
            List blacklistuids = (List) cache.get("BlacklistUidsArray");
            if (blacklistuids != null)
            {
                // Like the other lists, this one is only extended when it is already in the cache;
                // it is never created here.
                blacklistuids.add(oid);
                cache.put("BlacklistUidsArray",
                          blacklistuids);
            }

            // Reverse mapping from name to OID, used by getByName and removeByName. Inserting the
            // same name again points it at the newer OID.
            cache.put("Blacklisted" + domainName,
                      oid);
            // get lists of restricted domain and update it
            List<String> restrictedDomainsArray = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains");
            List<Pattern> wildcardRestrictedDomainPatternsArray = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns");
            // A leading '*' makes this a wildcard entry: ".*\.foo.com" as a regex matches any
            // subdomain of foo.com.
            if (domainName.charAt(0) == '*')
            {
                if (wildcardRestrictedDomainPatternsArray != null)
                {
                    // "*." becomes the regex ".*\."; an empty name throws at charAt(0) above.
                    wildcardRestrictedDomainPatternsArray.add(Pattern.compile(".*\\." + domainName.substring(2)));
                    cache.put("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns",
                              wildcardRestrictedDomainPatternsArray);
                }
            }
            else
            {
                if (restrictedDomainsArray != null)
                {

                    // No duplicate check is made, so inserting a name twice leaves two copies in
                    // the list.
                    restrictedDomainsArray.add(domainName);
                    cache.put("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains",
                              restrictedDomainsArray);
                }
            }
        }
    }

    public BlacklistDto getByUid(String uid)
    {

        BlacklistDto blacklistdomain = null;
        if (uid != null)
        {
            blacklistdomain = (BlacklistDto) cache.get(uid);
        }

        return blacklistdomain;
    }

    /**
     * Two cache lookups: the lowercased name gives the OID, and the OID gives the entry. Either
     * step can return null.
     */
    public BlacklistDto getByName(String domainName)
    {

        if (domainName == null)
        {
            return null;
        }

        domainName = domainName.toLowerCase();
        // get the UID of the black listed object
        String uid = (String) cache.get("Blacklisted" + domainName);

        if (uid != null)
        {
            // get the object from the UID
            BlacklistDto blacklistdomain = getByUid(uid);
            if (logger.isLoggable(Level.FINER))
            {
                logger.exiting(className,
                               "getByName",
                               blacklistdomain);
            }
            return blacklistdomain;
        }

        return null;

    }

    /**
     * Both cached domain lists are dereferenced directly, so they must already be present in the
     * cache. Both domains are lowercased before any comparison. True when either domain is on the
     * plain list or is covered by any wildcard pattern.
     */
    public boolean isBlackListed(String domain1, String domain2)
    {

        boolean blackListed = false;

        List restrictedList = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains");
        List wildcardList = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns");
        // With both lists empty no check is made and the answer is false.
        if ((!restrictedList.isEmpty()) || (!wildcardList.isEmpty()))
        {

            if ((restrictedList.contains(domain1.toLowerCase())) || (restrictedList.contains(domain2.toLowerCase())))
            {
                blackListed = true;
            }
            else
            {
                Pattern[] wildcardListArray = (Pattern[]) wildcardList.toArray(new Pattern[wildcardList.size()]);

                // The loop stops at the first pattern that covers either domain.
                for (int i = 0; (i < wildcardListArray.length) && !blackListed; i++)
                {

                    // matches() requires the whole name to fit, so ".*\.foo.com" accepts
                    // "chat.foo.com" but not "foo.com". The second test covers the bare domain:
                    // dropping the four characters ".*\." from the pattern text leaves "foo.com",
                    // which is compared with the name.
                    if ((wildcardListArray[i].matcher(domain1.toLowerCase())).matches()
                        || (wildcardListArray[i].pattern().substring(4)).equals(domain1.toLowerCase()))
                    {
                        blackListed = true;
                    }
                    else if ((wildcardListArray[i].matcher(domain2.toLowerCase())).matches()
                             || (wildcardListArray[i].pattern().substring(4)).equals(domain2.toLowerCase()))
                    {
                        blackListed = true;
                    }
                }
            }

        }

        if (logger.isLoggable(Level.FINER))
        {
            StringBuilder strb = new StringBuilder();
            strb.append(Boolean.toString(blackListed)).append(" domains checked: ").append(domain1).append(" ").append(domain2);
            logger.logp(Level.FINER,
                        className,
                        "isBlackListed ",
                        strb.toString());
        }

        return blackListed;
    }

    /**
     * Returns only the non-wildcard names, or an empty array when that list is not cached.
     */
    public String[] getBlackList()
    {

        List restrictedDomains = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.restrictedDomains");

        if (restrictedDomains != null)
        {
            return (String[]) restrictedDomains.toArray(new String[restrictedDomains.size()]);
        }

        return new String[0];
    }

    /**
     * Returns the compiled wildcard patterns, or an empty array when that list is not cached.
     */
    public Pattern[] getWildcardlist()
    {
        List wildcardlist = (List) cache.get("com.ibm.rtc.gateway.service.dao.ConfigDao.wildcardRestrictedDomainPatterns");

        if (wildcardlist != null)
        {
            return (Pattern[]) wildcardlist.toArray(new Pattern[wildcardlist.size()]);
        }

        return new Pattern[0];
    }

}
