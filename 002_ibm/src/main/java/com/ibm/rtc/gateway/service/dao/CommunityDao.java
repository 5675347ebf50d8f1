package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.exception.DaoException;
import com.ibm.rtc.gateway.exception.DuplicateCommunityNameException;
import com.ibm.rtc.gateway.service.dto.CommpropDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.DomainDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.workplace.db.persist.DuplicateKeyException;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the data access methods for the Community configuration items
 */
public class CommunityDao {

//     The name of the class
    private static final String className = CommunityDao.class.getName();

    // Logger
    private static final Logger logger = Logger.getLogger(className,
                                                                    LoggerMultiLangUtil.getRsrcBundleName(CommunityDao.class));

    
    // Local Fields
    private static CommunityDto _ch = null;
    
    // Instantiate the cache
    private static DistributedMap commcache = CacheDao.getCommCache();
    /**
     * The config cache also maps provider and connection OIDs to their community UID; loadFromDB
     * fills those entries.
     */
    private static DistributedMap cache= CacheDao.getConfigCache();
    
    // Instantiate the DataMapper
    private static DataMapper dataMapper = DataMapper.getInstance();

    // Initialize the dao
    private static DaoFactory daofactory = DaoFactory.getInstance();
    
    // Initialize the connectordao
    private static ConnectorDao connectordao = daofactory.getConnectorDao();

    /**
     * Returns the array of communities from the cache
     */
    public Collection getCommunities() {

        // Retrieve from the cache the array of community UIDs
        List uids = (List) commcache.get("CommunityUidsArray");

        // Initialize the array of community objects
        Collection retCommunitiesArray = (List) null;
        
        // Populate the array of community objects
        if (uids != null) {
        	// Each UID is looked up one at a time, so a UID with no cache entry adds a null
        	// element to the result.
        	retCommunitiesArray = new Vector(uids.size());
        	
            for (int i = 0; i < uids.size(); i++) {
            	retCommunitiesArray.add(getByUid((String) uids.get(i)));
            }
        } else {
        	// A missing UID list gives an empty collection, never null.
        	retCommunitiesArray = new Vector();
        }

        return retCommunitiesArray;
    }

    /**
     * Returns the list of Communities from the cache
     */
    public List<String> getAvailableCommunities() {

    	// List of communities
        List<String> communitylist = new ArrayList<String>();
        
        // Retrieve from the cache the array of community UIDs
        List uids = (List) commcache.get("CommunityUidsArray");

        // Get each community based on their UID
        for (int i = 0; i < uids.size(); i++) {
        
        	// Retrieve the community and add its name to the list
        	CommunityDto community = getByUid((String) uids.get(i));
        	// Throws if the UID list is missing from the cache or a listed UID has no cached
        	// community; unlike getCommunities, there is no null check here.
        	communitylist.add(community.getName());
        }

        return communitylist;
    }

    /**
     * Retrieves the community object based on the community UID
     * 
     * @param uid (UID of the community to be retrieved)
     * 
     * @return The community based on the UID
     */
    public CommunityDto getByUid(String uid) {
        return (CommunityDto) commcache.get(uid);
    }

    /**
     * Retrieves the community object based on the community NAME
     * 
     * @param name (name of the community to be retrieved)
     * 
     * @return The community based on the name
     */
    public CommunityDto getByName(String name) {

    	// The community to be retrieved
    	CommunityDto community = null;

        // A null name gives null; the match is case-sensitive and the first match in UID-list
        // order wins.
        if (name != null) {
        	
        	// Get all communities
        	Collection commList = getCommunities();
        	
            Iterator iter = commList.iterator();
            
            // Look for the community with a matching name
            while (iter.hasNext() && community == null) {
            
            	// Get the next community in the dao
            	CommunityDto tmp = (CommunityDto) iter.next();
                
            	// Check if the community names match
            	if (tmp.getName().equals(name)) {
                    
            		// Set the actual community to the temp community object
            		community = tmp;
                }
            }
        }
        
        return community;
    }

    /**
     * Retrieves the community object based on the community NAME, ignoring case
     * 
     * @param name (name of the community to be retrieved)
     * 
     * @return The community based on the name
     */
    public CommunityDto get(String name) {
    	
    	// The community to be retrieved
    	CommunityDto community = null;

        // Same as getByName but ignores case; a missing UID list gives null.
        if (name != null) {
        	
        	// Get the array of community UIDs
        	List uids = (List) commcache.get("CommunityUidsArray");

	        if (uids != null) {
	            for (int i = 0; i < uids.size(); i++) {
	                CommunityDto tmp = getByUid((String) uids.get(i));
	                
	                // Check if the community names match
	                if (tmp.getName().equalsIgnoreCase(name)) {
	                	community = tmp;
	                	break;
	                }
	            }
	        }
        }

        return community;
    }

    /**
     * Shorthand for writing both the database and the cache.
     */
    public void insert(CommunityDto community) throws MappingException, SQLException, DaoException {
        this.insert(community,true,true);
    }

    /**
     * A duplicate key in the database is reported as DuplicateCommunityNameException, and the
     * cache is then left untouched.
     */
    public void insert(CommunityDto community, boolean updateCache, boolean updateDB) throws MappingException,
                                                                        SQLException, DaoException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "insert", new Object[] { String.valueOf(community), Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB) });
        }
        
        if (community==null) return;
        

        // Update the database before the cache
        if (updateDB) {
            try {
            	
            	// Send the community to the DataMapper to save in the DB
            	dataMapper.saveObject(community);
            	
            } catch (DuplicateKeyException ex) {
            	
            	// Trace the stack
                logger.log(Level.FINEST, className, ex);
                
                // And throw the correct exception
                throw new DuplicateCommunityNameException(community.getName());
                
            }
        }

        // Add the community to the cache so other elements can
        // insert children before the configuration is
        // fully loaded
        if (updateCache) {

            // Get the list of community UIDs in the cache and add the new community UID to it
        	String uid = community.getOid();
            // The community is cached and listed before loadFromDB runs, so children inserted
            // during loading can find their parent.
            if (uid  != null) {
                // Add the community to the cache
            	commcache.put(uid, community);
                // Add the community UID to the list of community UIDs
            	List uids = (List) commcache.get("CommunityUidsArray");
                
                // Update the cache entry for the list of community UIDs
                if (uids  != null) {
                    // The shared list is changed in place and then put back so the distributed map
                    // sees the change; when the list is missing, the UID is never listed.
                    uids.add(uid);
                    commcache.put("CommunityUidsArray", uids);
                }
                
            }

            // Fully load the configuration
            loadFromDB(community, true);
        } // UpdateCache
    }

    /**
     * Shorthand for writing both the database and the cache.
     */
    public void update(CommunityDto community) throws MappingException, SQLException, DaoException {
        this.update(community,true,true);
    }

    /**
     * A community without an OID is skipped entirely. loadFromDB runs with close false, so a
     * missing provider or connection throws DaoException after the database write.
     */
    public void update(CommunityDto community, boolean updateCache, boolean updateDB) throws MappingException,
                                        SQLException, DaoException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "update", new Object[] { String.valueOf(community), Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB) });
        }
        
        if (community==null) return;
        

        String uid = community.getOid();
        // Update the database before the cache
        if (uid != null) {
            if (updateDB) dataMapper.saveObject(community);

            if (updateCache) {
                // Reload the child elements into the stored object
                loadFromDB(community, false);
            } //updateCache
        }
    }

    /**
     * Shorthand for deleting from both the database and the cache.
     */
    public void removeByUid(String communityUid) throws MappingException, SQLException {
        this.removeByUid(communityUid, true, true);
    }

    /**
     * Only communities that are already cached are removed; an uncached UID changes nothing, not
     * even the database.
     */
    public void removeByUid(String communityUid, boolean updateCache, boolean updateDB) throws MappingException,SQLException {

    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(className, "removeByUid", new Object[] { communityUid, Boolean.toString(updateCache),
                                                               Boolean.toString(updateDB) });
        }
    	
        if (communityUid == null) return;
    	
        CommunityDto retrievedCommunity = (CommunityDto) commcache.get(communityUid);

        if (retrievedCommunity != null) {

        	// Update the database before the cache
            if (updateDB) dataMapper.deleteByOID(CommunityDto.class,communityUid) ;

            if (updateCache) {
                // Remove the community from the cache
                commcache.invalidate(communityUid);
                if (_ch != null && communityUid.equals(_ch.getOid())) _ch = null;
                // Remove the UID from the list of Community UIDs array
                List uids = (List) commcache.get("CommunityUidsArray");
                if (uids != null) {
                    // Removes the UID string from the list, not an index, then puts the list back
                    // so the map picks up the change.
                    uids.remove(communityUid);
                    commcache.put("CommunityUidsArray", uids);
                }

            }  // UpdateCache   
        }
    }

    /**
     * The result is held in a static field after the first hit until that community is removed.
     * Until a clearing house is found, each call scans the list again.
     */
    public CommunityDto getCHCommunity() {
        if (_ch==null){
            List uids = (List) commcache.get("CommunityUidsArray");
            if (uids != null) {
                for (int i = 0; i < uids.size(); i++) {
                    CommunityDto community = getByUid((String) uids.get(i));
                    if (community.isClearingHouse()){
                        _ch = community;
                        break;
                    }
                }
            }
        }
        return _ch;
    }
    
    /**
     * Rebuilds the community's domains, first provider, that provider's first connection and the
     * custom properties, then puts the community back in the cache. With close true, a missing
     * provider or connection is allowed; with close false, it throws DaoException.
     */
    public void loadFromDB(CommunityDto community, boolean close) throws MappingException, SQLException, DaoException{

        // Get the domains for the community
        ProviderDto provider = null;
        List<String> domArrayList = new ArrayList<String>();
        List domainArray = dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.DomainDto.class,community);
        // The domain list is kept as strings through setDomains, so the object list fetched above
        // is cleared.
        community.setCommDomains(null);

        // Get the provider for the community
        List providerArray = dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.ProviderDto.class,community);
        if (providerArray != null && !providerArray.isEmpty()) { // Just get the first one
        	provider = (ProviderDto) providerArray.get(0);
        } else if (!close) {
            logger.logp(Level.SEVERE, CacheDao.class.getName(), "loadCommunityCache", "err.dao.noproviders", new String[]{community.getName()});
            throw new DaoException();
        }
        community.setProviders(null);

        // Get the Domain List
        for (int k=0; k < domainArray.size(); k++){
            DomainDto domain = (DomainDto) domainArray.get(k);
            
            String domainName = domain.getName();
            // Domain names that fail validateDomain are silently left out of the domain list.
            if (validateDomain(domainName)){
                domArrayList.add(domain.getName());
            }
        }

        // Get the connection for the provider
        if (provider != null) {
            List connectionArray = dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.ConnectionDto.class,provider);
            ConnectionDto connection = null;
            provider.setConnections(null);

            if (connectionArray.size() > 0) {
                connection = (com.ibm.rtc.gateway.service.dto.ConnectionDto) connectionArray.get(0); // Just get the first one
            } else if (!close) {
                logger.logp(Level.SEVERE, CacheDao.class.getName(), "loadCommunityCache", "err.dao.noconnections", new String[]{provider.getName()});
                throw new DaoException();
            }

            // Get the connection properties and make sure they're part of the connection object               
            if (connection != null){
                dataMapper.getAssociatedObjects(com.ibm.rtc.gateway.service.dto.ConnpropDto.class,connection);
                provider.setConnection(connection);
                
                // Maps the connection OID to the community UID, which
                // ConnectionDao.getCommunityGrandparent relies on.
                cache.put(connection.getOid(),community.getOid());
                
            }

            // Get the protocol connetor
            String cUid = provider.getCUid();
            
            ConnectorDto protocolConnector = (ConnectorDto) connectordao.getByUid(cUid);
            
            provider.setProtocolConnector(protocolConnector);
            community.setProvider(provider);
            
            // Maps the provider OID to the community UID so that provider children can find the
            // community.
            cache.put(provider.getOid(),community.getOid());
        }

        community.setDomains(domArrayList);
        
        dataMapper.getAssociatedObjects(CommpropDto.class,community);
        
        commcache.put(community.getOid(),community);
        

    }

    /**
     * Example: "*.a.com" passes; "*", "*a.com" and "a.**.com" fail. A null name throws.
     */
    public boolean validateDomain(String Domain){
        // A leading asterisk must be followed by a period
        if (Domain.startsWith("*") && (Domain.length() == 1 || Domain.charAt(1) != '.')){
            return false;
        }

        // Adjacent asterisks are not allowed
        if (starsInSequence(Domain)){
                return false;
        }
        return true;
    }

    public boolean starsInSequence(String Domain){
        // Returns true if the domain contains two adjacent asterisks
        boolean foundStarAdjacentToStar = false;

        boolean foundStarLastIter = false;

        // Stops at the first adjacent pair; for example "a**" is detected at index 2.
        for(int i = 0; i < Domain.length() && !foundStarAdjacentToStar; i++){
            if (Domain.charAt(i) == '*' && foundStarLastIter == true){
                foundStarAdjacentToStar = true;
            }

            if (Domain.charAt(i) == '*'){
                foundStarLastIter = true;
            } else {
                foundStarLastIter = false;
            }
        }

        return foundStarAdjacentToStar;
    }

}
