package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.Domain;
import com.ibm.rtc.gateway.exception.DuplicateDomainNameException;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.DomainDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.DuplicateKeyException;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Represents a domain data access object provider.
 *
 */
public class DomainDao {
	
    private static final String className = DomainDao.class.getName();
	private static final Logger logger = Logger.getLogger(className,
			LoggerMultiLangUtil.getRsrcBundleName(DomainDao.class));

	/**
	 * These statics are resolved once at class load, so the factory and caches must be available
	 * before DomainDao is first used.
	 */
	private static DataMapper dataMapper = DataMapper.getInstance();
    private static DistributedMap domcache = CacheDao.getDomCache();
    private static DistributedMap commcache = CacheDao.getCommCache();
    private static DaoFactory daofactory = DaoFactory.getInstance();
    private static CommunityDao commdao = 		
    				daofactory.getCommunityDao();
    private static DomainDao domdao = 		
    				daofactory.getDomainDao();
    
    /**
     * Gets the domain objects for a particular community.
     * @param uid The community user id.
     * @return The collection of domain objects.
     */
    public Collection getByCommunityUid(String uid)
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "getByCommunityUid", uid);
		}
    	Collection domains = null;
		// A null uid, or a uid with no cached community, yields null rather than an empty
		// collection.
		if (uid != null) {
			CommunityDto commDto = commdao.getByUid(uid);
			if (commDto != null)
				domains = commDto.getDomains();
		}

    	if (logger.isLoggable(Level.FINER)) {
    		logger.exiting(className, "getByCommunityUid", domains);
		}
		return domains;
    }

    /**
     * Gets a domain object retrieved by the given unique id.
     * @param uid The unique id of the domain.
     * @return The domain or <code>null</code> if it was not found.
     */
    public Domain getByUid(String uid)
    {
    	// The domain cache holds two kinds of entries: uid to DomainDto, and lower-cased name (or
    	// Pattern) to uid. This lookup assumes the key is a uid.
    	return ((DomainDto)domcache.get(uid));
    }
    
    /**
     * Gets a domain object retrieved by the given domain name.
     * @param name The domain name.
     * @return The domain or <code>null</code> if the name was <code>null</code>.
     */    
    public Domain getByName(String name) {
    	Domain domain = null;
		if (name != null) {    		
			// Names are stored lower-cased on insert, so lookups are lower-cased to match
			// case-insensitively.
			name = name.toLowerCase();   
			String uid = (String)domcache.get(name);
			if (uid == null) {
				// check to see if name matches a wildcard
				List<Pattern> wildcards = (List<Pattern>)domcache.get("com.ibm.rtc.gateway.service.dao.DomainDao.wildcards");
				// The wildcard list is assumed to already be in the cache; if it is absent this
				// throws NullPointerException.
				Iterator iter = wildcards.iterator();
				while (iter.hasNext() && uid == null) {
					Pattern wildcard = (Pattern)iter.next();
					// A pattern like ".*\.example.com" matches any subdomain; substring(3) strips
					// the leading ".*\" so "\.example.com" is compared too, which a plain name
					// never equals unless it starts with a backslash.
					if (wildcard.matcher(name).matches() || 
							wildcard.pattern().substring(3).equals(name)) {
						// Each Pattern object is itself a cache key mapping to the owning domain
						// uid.
						uid = (String)domcache.get(wildcard);
					}
				}
			}
			if (uid != null)
				domain = getByUid(uid);
		}		
        return (domain);
    }

    /**
     * Gets a list of all the domain objects.
     * @return The list of domain objects in the cache.
     */
    public Domain[] getDomains() {
    	// An empty array, never null, is returned when the uid list is not cached.
    	Domain[] domarray = new Domain[0];
		List<String> uids = (List<String>)domcache.get("DomainUidsArray");
		if (uids != null) {
			domarray = new Domain[uids.size()];
			for (int i=0; i < uids.size(); i++) {
				// An entry is null if its uid is listed but its DomainDto was evicted or
				// invalidated.
				domarray[i] = getByUid(uids.get(i));
			}
		}        	
        return (domarray);            	
    }


    /**
     * Inserts the domain into the database and cache.
     * @param domain The domain to insert.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred inserting the domain into the database.
     */
    public void insert(Domain domain) throws MappingException, SQLException
    {
    	// By default the domain is saved, cached and linked into its community cache entry.
    	insert(domain, true, true, true);
    }

    /**
     * Inserts the domain into the database and cache.
     * @param domain The domain to insert.
     * @param updateCache Indicates whether to update the caches.
     * @param addToDb Indicates whether to add the domain to the database.
     * @param addToComm Indicates whether to update the community the domain is associated with.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred inserting the domain into the database.
     */
    public void insert(Domain domain, boolean updateCache, boolean addToDb, boolean addToComm) throws MappingException, SQLException
    {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "insert", domain);
		}
        if(domain == null)
        {
        	return;
        }
        // The caller must pass a DomainDto; other Domain implementations fail the cast.
        DomainDto domDto = (DomainDto)domain;
        
        // lower case domain name for persistence
        domDto.setName(domDto.getName().toLowerCase());
        
        if (addToDb) {
	        try 
	        {
				//begin db ops
			    dataMapper.saveObject(domDto);
			    //end db ops
	        }
	        catch (DuplicateKeyException dke) {
	        	// A duplicate key on save means the lower-cased name already exists, so it is
	        	// reported as a duplicate domain name and no cache is touched.
	        	logger.log(Level.FINEST, className, dke);
	        	throw new DuplicateDomainNameException(domDto.getName());
	        }
        }
        
        if (updateCache) {
		    //------begin cache operations------
		    //------careful--- do not remove these lines and add blindly to cache
		    
		    //community cache operations
		    if (addToComm) {		    
			    String communityUid = domDto.getCommUid();
			    CommunityDto oldCommDto = null;
			    if (communityUid != null) {
			    	oldCommDto = commdao.getByUid(communityUid);
			    }
			    CommunityDto newCommDto = null;
			    if (oldCommDto != null) {
			    	// The community is cloned and the clone replaces the cache entry, so readers
			    	// holding the old object never see it half updated.
			    	newCommDto = (CommunityDto)oldCommDto.clone();
				    // Domain names are reloaded from the database, so this reflects the save above
				    // only when addToDb was true.
				    List<DomainDto> children = dataMapper.getAssociatedObjects(DomainDto.class, newCommDto);
							    
			    	//put domain get reference onto community	    	
					newCommDto.setCommDomains(null);	//clear out old collection
					List<String> aDomains = new ArrayList<String>();
				    // A null children list from the mapper throws here.
				    for (int i=0; i<children.size(); i++) {
				    	DomainDto DomainDto2 = children.get(i);
				    	if (DomainDto2 != null)				    	
				    		aDomains.add(DomainDto2.getName());				    	
				    }
					newCommDto.setDomains(aDomains);	//domain name reference added
					commcache.put(communityUid, newCommDto);
			    }
		    }		    
		    
		    //domain cache operations
			String domainUid = domDto.getOid();
			// Without an oid (normally set by the save) the domain is never cached and cannot be
			// looked up.
			if(domainUid != null)
			{
			    domcache.put(domainUid, domDto);
			    String domName = domDto.getName();
			    // "*.example.com" and "example.com" are stored under the same name key
			    // "example.com".
			    if (domName.startsWith("*."))
			    	domName = domName.substring(2);
			    // Every domain, wildcard or not, also gets a pattern; "example.com" yields
			    // ".*\.example.com", so its subdomains resolve to it through getByName.
			    domcache.put(domName, domainUid);
			    
			    // wildcard support
			    Pattern pattern = Pattern.compile(".*\\."+domName);
			    ((List)domcache.get("com.ibm.rtc.gateway.service.dao.DomainDao.wildcards")).add(pattern);
			    domcache.put(pattern, domainUid);
			    	
			    //update array of ids
			    List<String> domainarray = (List<String>)domcache.get("DomainUidsArray");
			    // The uid list is appended to only when it already exists; it is never created
			    // here.
			    if (domainarray != null) {
			    	domainarray.add(domainUid);
				    domcache.put("DomainUidsArray", domainarray);
			    }
			}
		}
    }
   
    /**
     * Removes the domain from the database and cache by domain uid.
     * @param uid The user id of the domain to remove.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred accessing the database.
     */
    public void removeByUid(String uid) throws MappingException, SQLException {
    	// By default the domain is deleted from the database and every cache view.
    	removeByUid(uid, true, true, true);
    }

    /**
     * Removes the domain from the database and cache by domain uid.
     * @param uid The user id of the domain to remove.
     * @param updateCache Indicates whether to update the caches.
     * @param updateDb Indicates whether to delete the domain from the database.
     * @param updateComm Indicates whether to update the community the domain is associated with.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred accessing the database.
     */
    public void removeByUid(String uid, boolean updateCache, boolean updateDb, boolean updateComm) 
    			throws MappingException, SQLException {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "removeByUid", new Object[] {uid, 
    				Boolean.toString(updateCache), Boolean.toString(updateDb)});
		}
	  	
    	if (uid == null) {
    		return;
    	}
    	
    	// Lookup is through the cache, so a domain not cached is neither deleted from the database
    	// nor uncached.
    	DomainDto domDto = (DomainDto)domdao.getByUid(uid);
    	if (domDto != null) {
	    	if (updateDb) {
				//begin db ops
			    dataMapper.deleteByOID(DomainDto.class, uid);
			    //end db ops
	    	}
	    	
	    	if (updateCache) {
			    //------begin cache operations------
			    //------careful--- do not remove these lines and add blindly to cache			    			    

			    //community cache operations
			    if (updateComm) {
				    CommunityDto newCommDto = null;
				    CommunityDto oldCommDto = null;
				    String communityUid = domDto.getCommUid();
				    if (communityUid != null) {
				    	oldCommDto = commdao.getByUid(communityUid);
				    }
				    if (oldCommDto != null) {
				    	newCommDto = (CommunityDto)oldCommDto.clone();
					    List<DomainDto> children = dataMapper.getAssociatedObjects(DomainDto.class, newCommDto);
								    
				    	//put domain get reference onto community	    	
						newCommDto.setCommDomains(null);	//clear out old collection
						List<String> aDomains = new ArrayList<String>();
					    for (int i=0; i<children.size(); i++) {
					    	DomainDto DomainDto2 = children.get(i);
					    	if (DomainDto2 != null)				    	
					    		aDomains.add(DomainDto2.getName());				    	
					    }
						newCommDto.setDomains(aDomains);	//domain name reference added
						commcache.put(communityUid, newCommDto);
				    }
			    }
			    
			    //domain cache operations
			    domcache.invalidate(uid);
			    
			    // wildcard support
			    // remove from wildcard (pattern-based) keys
			    List<Pattern> wildcardsToRemove = new ArrayList<Pattern>();
			    List<Pattern> wildcards = (List<Pattern>)domcache.get("com.ibm.rtc.gateway.service.dao.DomainDao.wildcards");
			    String ownPattern = ".*\\." + (domDto.getName().startsWith("*.") ? domDto.getName().substring(2) : domDto.getName());
			    Iterator iter = wildcards.iterator();
			    while (iter.hasNext()) {
			    	Pattern wildcard = (Pattern)iter.next();
			    	// Only this domain's own pattern, built as on insert, is removed; patterns of
			    	// parent domains are left in place.
			    	if (wildcard.pattern().equals(ownPattern)) {
			    		wildcardsToRemove.add(wildcard);
			    	}
			    }
			    // Removal is collected first and applied after iterating, so the list is not
			    // modified during iteration.
			    wildcards.removeAll(wildcardsToRemove);
			    for (int i=0; i < wildcardsToRemove.size(); i++) {
			    	domcache.invalidate(wildcardsToRemove.get(i));
			    }
			    
			    // remove from non-wildcard (string) domain names
		      	String domName = domDto.getName();
			    if (domName.startsWith("*."))
			    	domName = domName.substring(2);
			    domcache.invalidate(domName);
			    
			    //update array of ids
			    List<String> domainarray = (List<String>)domcache.get("DomainUidsArray");
			    if (domainarray != null) {			    
			    	// Removes by value; the String argument selects List.remove(Object), not the
			    	// index form.
			    	domainarray.remove(uid);
				    domcache.put("DomainUidsArray", domainarray);
			    }
	    	}
    	}
    }
    
    /**
     * Removes the domain from the database and cache by domain name.
     * @param name The domain name.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred accessing the database.
     */
    public void removeByName(String name) 
    			throws MappingException, SQLException {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "removeByName", name);
		}
	  	
    	if (name == null) {
    		return;
    	}
    	// getByName lower-cases the name itself, so this has no further effect on the lookup.
    	name = name.toLowerCase();
    	Domain domDto = getByName(name);
    	if (domDto != null) {
    		// The short form always updates the database and all caches.
    		removeByUid(domDto.getUId());
    	}
    }

    /**
     * Removes the domain from the database and cache by domain name.
     * @param name The name of the domain to remove.
     * @param updateCache Indicates whether to update the caches.
     * @param updateDb Indicates whether to delete the domain from the database.
     * @param updateComm Indicates whether to update the community the domain is associated with.
     * @throws MappingException An error occurred accessing the domain mapping information.
     * @throws SQLException An error occurred accessing the database.
     */
    public void removeByName(String name, boolean updateCache, boolean updateDb, boolean updateComm) 
    			throws MappingException, SQLException {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.entering(className, "removeByName", new Object[] {name, 
    				Boolean.toString(updateCache), Boolean.toString(updateDb), Boolean.toString(updateComm)});
		}
	  	
    	if (name == null) {
    		return;
    	}
    	name = name.toLowerCase();
    	Domain domDto = getByName(name);
    	if (domDto != null) {
    		removeByUid(domDto.getUId(), updateCache, updateDb, updateComm);
    	}
    }    
}
