package com.ibm.rtc.gateway.service.bo;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.config.XMLConfigMngr;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.rtc.gateway.exception.IllegalCommunityNameException;
import com.ibm.rtc.gateway.exception.IllegalDomainNameException;
import com.ibm.rtc.gateway.service.dao.CommpropDao;
import com.ibm.rtc.gateway.service.dao.CommunityDao;
import com.ibm.rtc.gateway.service.dao.ConnectionDao;
import com.ibm.rtc.gateway.service.dao.ConnpropDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dao.DomainDao;
import com.ibm.rtc.gateway.service.dao.ProviderDao;
import com.ibm.rtc.gateway.service.dto.CommpropDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.DomainDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.rtc.gateway.service.dto.RouteDto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class provides an implementation of the Community interface.
 * 
 * It will be instantiated as a transient object and then eventually
 *  saved via the insert() or update() method.
 *  
 *  Once an instance of this class
 *  is instantiated, the changes will be applied together via the 
 *  use of transactions. A single instance of this class represents an
 *  atomic transaction.
 *  
 *  When the instance is saved or deleted, care is taken to ensure that
 *  each of the added or changed child objects are also synced up with the 
 *  database.
 *  
 */
public class CommunityBo extends BaseTransactionBo
{
    private static final String _classname = CommunityBo.class.getName(); 
	private static final Logger _logger = Logger.getLogger(_classname, LoggerMultiLangUtil.getRsrcBundleName(CommunityBo.class));
    
    private CommunityDto _dto;
    
    // These variables are used to keep track of which custom properties have been added
    //  and which ones were removed.
    //	They are used to actually write out the changes to the database when update() is called.
    private Collection _addedProperties, _removedProperties;

    //	Connection that is saved together with this community.
    private ConnectionBo _connection;

    /**
     * This is built eagerly and has no _dto, so only the query methods work on it. The DTO-based
     * methods throw IllegalStateException or NullPointerException.
     */
    private static CommunityBo _instance = new CommunityBo();

    //	These are lists of the domain name Dtos that have been added or removed.
    //	They are used to actually write out the changes to the database when update() is called.
    //  They are initially null, but are instantiated whenever addDomains or removeDomains is called.
    private Collection addedDomains, removedDomains;

    /**
     * Bit 0 marks community fields, 1 marks domains, 2 the provider, 3 the connection, and 4
     * custom properties. insert() and update() write only the groups whose bit is set.
     */
    private final BitSet updateMethodBits = new BitSet(5);
    
    /**
     * These are static but are reassigned by every constructor call, so each new instance reloads
     * them for every other instance. They stay empty when stgateway.properties or a key in it is
     * missing.
     */
    private static String YAHOO_DEFAULT_SERVERS = "";
    private static String AOL_DEFAULT_SERVERS = "";
    private static String GOOGLE_DEFAULT_SERVERS = "";
    public static final String SERVERS_CUSTOMPROPERTY_NAME = "servers";
    private static final String AOL_SERVERS_DESCRIPTION = "These are the IP ranges for AOL IM servers used to determine which SIP requests originated from AOL.";
    private static final String YAHOO_SERVERS_DESCRIPTION = "These are the hostnames for Yahoo IM servers used to determine which SIP requests originated from Yahoo. This list must be updated with any IM servers Yahoo adds.";
    private static final String GOOGLE_SERVERS_DESCRIPTION = "This is the hostname that resolves to Google IP addresses. This is used to identify which SIP requests originate from Google.";
    
    private static final String stgateway_properties = "stgateway.properties";
    
    //  needed to compare the servers custom property at update time, to see if the IM service provider has been changed
    private String initialServiceProvider = null;

    /**
     * Constructor. Reads the default servers custom properties from stgateway.properties.
     */ 
    public CommunityBo() {
        super();
        
        // The class's own resource lookup is tried first, then the thread context class loader, so
        // the file is found in either classpath layout.
        String path = "/" + stgateway_properties;
        InputStream is = getClass().getResourceAsStream(path);
        if( is == null ) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            is = cl.getResourceAsStream(path);
        }
        if( is != null ) {
            Properties props = new Properties();
            // The stream is never closed. Read errors are logged, and the defaults stay as they
            // were.
            try {
                props.load(is);
                String val = props.getProperty("AOLSERVERSCustomProperty");
                if( val != null ) {
                    AOL_DEFAULT_SERVERS = val;
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo", 
                                "Read default SERVERS custom property for AOL from " + stgateway_properties + ": " +  AOL_DEFAULT_SERVERS);
                    }
                }else {
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo", 
                                "Unable to read default SERVERS custom property for AOL from " + stgateway_properties + ". Using hardcoded value: " +  AOL_DEFAULT_SERVERS);
                    }
                }
                val = props.getProperty("YahooSERVERSCustomProperty");
                if( val != null ) {
                    YAHOO_DEFAULT_SERVERS = val;
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo",
                                "Read default SERVERS custom property for Yahoo from " + stgateway_properties + ": " +  YAHOO_DEFAULT_SERVERS);
                    }
                }else {
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo",
                                "Unable to read default SERVERS custom property for Yahoo from " + stgateway_properties + ". Using hardcoded value: " +  YAHOO_DEFAULT_SERVERS);
                    }
                }
                val = props.getProperty("GoogleSERVERSCustomProperty");
                if( val != null ) {
                    GOOGLE_DEFAULT_SERVERS = val;
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo",
                                "Read default SERVERS custom property for Google from " + stgateway_properties + ": " +  GOOGLE_DEFAULT_SERVERS);
                    }
                }else {
                    if( _logger.isLoggable(Level.FINEST) ) {
                        _logger.logp(Level.FINEST, _classname, "CommunityBo",
                                "Unable to read default SERVERS custom property for Google from " + stgateway_properties + ". Using hardcoded value: " +  GOOGLE_DEFAULT_SERVERS);
                    }
                }
            }
            catch (IOException e) {
                _logger.logp(Level.SEVERE,_classname,"CommunityBo", "err.bo.errorreadingfile",
                        new String[]{stgateway_properties, e.getLocalizedMessage()});
            }catch (Exception e) {
                _logger.logp(Level.SEVERE,_classname,"CommunityBo", "err.bo.errorreadingfile",
                        new String[]{stgateway_properties, e.getLocalizedMessage()});
            }            
        } else {
            if( _logger.isLoggable(Level.FINER) ) {
                _logger.logp(Level.FINER, _classname,"CommunityBo", stgateway_properties + "not found");
            }
        }
    }

    /**
     *  Factory method to create community object
     */
    public static CommunityBo create()
    {
        CommunityBo bo = new CommunityBo();
        CommunityDto dto = new CommunityDto();
        dto.setNew(true);
        bo._dto = dto;
        return bo;
    }

    /**
     * Returns the singleton instance of this class
     */
    public static CommunityBo getInstance() {
        return _instance;
    }

    /**
     *  Factory method. Creates a community object for update
     */
    public static CommunityBo create(Community community)
    {
    	CommunityBo bo = new CommunityBo();
        CommunityDto dto = (CommunityDto)community;
        // The BO works on clones of the community, its provider, connection, connection properties
        // and domain DTOs, so the caller's objects are not changed until the save. The domain name
        // strings are copied into a new list, but the strings themselves are shared.
        CommunityDto clone = (CommunityDto)dto.clone();
        bo._dto = clone;

        if (dto.getProvider() != null) {
            ProviderDto pdto = (ProviderDto)((ProviderDto)dto.getProvider()).clone();
            bo._dto.setProvider(pdto);

            if (dto.getConnection() != null) {
                ConnectionDto cxdto = (ConnectionDto)dto.getConnection();
                ConnectionDto cdto = (ConnectionDto)cxdto.clone();
                pdto.setConnection(cdto);

                // Connection properties are cloned only when getCustomProperties() is non-empty,
                // but the clones are taken from getConnprops().
                if (cxdto.getCustomProperties() != null && cxdto.getCustomProperties().size() > 0) {
                    Collection props = cxdto.getConnprops();
                    List list = new ArrayList(props.size());
                    for (Iterator itprop = props.iterator() ; itprop.hasNext() ; ) {
                        ConnpropDto prop = (ConnpropDto) itprop.next();
                        prop = (ConnpropDto)prop.clone();
                        list.add(prop);
                    }
                    cdto.setConnprops(list);
                }
            }
        }

        if (dto.getCommDomains() != null && dto.getCommDomains().size() > 0) {
        	Collection domains = dto.getCommDomains();
            List list = new ArrayList(domains.size());
            for (Iterator it = domains.iterator(); it.hasNext();) {
                DomainDto domain = (DomainDto)it.next();
                domain = (DomainDto)domain.clone();
                list.add(domain);
            }
            bo._dto.setCommDomains(list);
        }

        if (dto.getDomains() != null && dto.getDomains().size() > 0) {
        	Collection domains = dto.getDomains();
            List list = new ArrayList(domains.size());
            list.addAll(domains);
            bo._dto.setDomains(list);
        }
        
        // This records the provider so that update() can tell whether it changed and refresh the
        // servers custom property.
        bo.initialServiceProvider = bo._dto.getServiceProvider();
        _logger.logp(Level.FINEST, _classname, "create", "Initial service provider for " + bo._dto.getName() + ": " + bo._dto.getServiceProvider());
        
        return bo;
    }


    /**
     * Return the Community object (CommunityDto)
     *  associated with this domain name.
     */
    public Community getByDomain(String domainName) {
    	if (XMLConfigMngr.isLoadOnlyXml()) return ConfigurationManager.getInstance().getCommunityByDomain(domainName);
    	CommunityDao daoComm = DaoFactory.getInstance().getCommunityDao();
        DomainDao daoDomain = DaoFactory.getInstance().getDomainDao();

        CommunityDto comm = null;

        DomainDto domain = (DomainDto)daoDomain.getByName(domainName);
        if( domain != null ) {
            // An unknown domain name returns null.
            comm = daoComm.getByUid(domain.getCommUid());
        }

        if( _logger.isLoggable(Level.FINEST) ) {
            StringBuffer buf = new StringBuffer("domain: ");
            buf.append(domainName).append(" community: ");
            if(comm != null){
                  buf.append(comm.getName());
            }
            _logger.logp(Level.FINER,_classname,"getByDomain", buf.toString());
        }
        
        return comm;
    }

    
    /**
     * Return the Community object associated with this uid.
     */
    public Community getByUId(String uid) {
        CommunityDto comm = null;

    	CommunityDao daoComm = DaoFactory.getInstance().getCommunityDao();
        comm = daoComm.getByUid(uid);

        return comm;
    }

    /**
     * Return the Community object associated with this name.
     */
    public CommunityDto getByName(String name) {
    	CommunityDto comm = null;

    	CommunityDao daoComm = DaoFactory.getInstance().getCommunityDao();
        comm = daoComm.getByName(name);
        
        if( _logger.isLoggable(Level.FINEST)) {
            _logger.logp(Level.FINEST,_classname,"getByName", String.valueOf(comm));
        }

        return comm;
    }

    /**
     *  Return the protocol connector specific to this community.
     */
    public ProtocolConnector getProtocolConnector()
    {
    	if( _dto == null )
    		throw new IllegalStateException("Need to call create(Community) first.");
        return _dto.getProtocolConnector();
    }

    /**
     *  Sets a protocol connector to the currently loaded community.
     * 
     *  Note, This just sets the appropriate foreign key to be updated
     *  in the PROVIDERS table when the update is called.
     */
    public void setProtocolConnector(PConnector connector)
    {
    	if( _dto == null )
    		throw new IllegalStateException("The instance of dto is null. Call create first.");
        ProviderDto pdto = getProviderDto();
        String uid = null;
        ConnectorDto connector2 = null;
        
        if (connector != null) {
            // The foreign key is always overwritten below. A null connector clears both the
            // connector UID and the connector.
            pdto.setCUid(null);

            // Only ConnectorDto implementations are accepted, because the UID is read from that
            // class.
            if (connector instanceof ConnectorDto == false)
                throw new IllegalArgumentException(connector.toString());

            connector2 = (ConnectorDto)connector;
            uid = connector2.getCUid();
        }
        pdto.setCUid(uid);

        pdto.setProtocolConnector(connector2);

        updateMethodBits.set(2, true);

        if (!_dto.isNew()) {
        }

    }

    /**
     * Returns a collection of Communities. 
     */
    public Collection getCommunities() {
        if (XMLConfigMngr.isLoadOnlyXml()) return ConfigurationManager.getInstance().getCommunities();
        return DaoFactory.getInstance().getCommunityDao().getCommunities();
    }


    /**
     * Returns the Communities whose internal flag matches the given type.
     */
    public Collection getCommunities(boolean type) {
    	Collection list = getCommunities();
        Collection out = new ArrayList();
        for(Iterator it = list.iterator(); it.hasNext();) {
        	Community comm = (Community)it.next();
            if( comm.isInternalCommunity() == type)
                out.add(comm);
        }
        return out;
    }

    /**
     * Returns a single Community, the one that was designated as Internal.
     */
    public Community getInternalCommunity() {
    	Collection comms = getCommunities();
        Community out = null;
        
        Iterator it = comms.iterator();
        while(it.hasNext() && out == null) {
        	Community comm = (Community)it.next();
            if( comm.isInternalCommunity() )
                out = comm;
        }
        
        return out;
    }

    /**
     * Returns a list of Communities, all that were 
     *  designated as Clearing Houses. This list will
     *  usually only have a single entry. But it is allowed
     *  to have more than one.
     */
    public Collection getClearingHouses() {
    	Collection list = DaoFactory.getInstance().getCommunityDao().getCommunities();
    	Community comm;

    	Collection out = new ArrayList();
    	Iterator it = list.iterator();
    	while(it.hasNext()) {
    		comm = (Community)it.next();
    		if( comm.isClearingHouse() ) { 
    			out.add(comm);
    		}
    	}
        
    	if( _logger.isLoggable(Level.FINER)) { 
    		_logger.exiting(_classname,"getClearingHouses");
    	}
    	return out;
    }

    /**
     * Returns the Community that was designated as the Clearing House.
     */
    public Community getClearingHouse() {
    	return DaoFactory.getInstance().getCommunityDao().getCHCommunity();
    }

    /**
     *  Sets a connection object into the community object. It does not save
     *  until insert() or update() is called.
     */
    public void setConnection(ConnectionBo connection)
    {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname,"setConnection", connection);
    	}

    	_connection = connection;
        // A null connection clears only the field; the provider keeps its previous connection, and
        // bit 3 is still set. insert() and update() would then call save on null.
        if (_connection != null) {
        	ProviderDto pdto = getProviderDto();
            pdto.setConnection(_connection.getConnection());
        }

        updateMethodBits.set(3, true);

        if( _logger.isLoggable(Level.FINER) ) {
        	_logger.exiting(_classname,"setConnection");
        }
    }

    /**
     * Returns the underlying DTO.
     */
    public Community getCommunity()
    {
        return _dto;
    }

    /**
     * Gets the ProviderDto for this community. If the
     *  field is currently null, it creates an object
     *  and assigns it before returning the object.
     *  
     *  Note: If the provider is newly created it will 
     *  have its new flag set to true.
     */
    private ProviderDto getProviderDto() {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname, "getProviderDto");
    	}

    	// if there is no provider, let us create one.
    	ProviderDto provider = (ProviderDto)_dto.getProvider();
        if (provider == null) {
            provider = new ProviderDto();
            provider.setName(_dto.getName());
            provider.setNew(true);
            _dto.setProvider(provider);
        }

        if( _logger.isLoggable(Level.FINER) ) {
        	_logger.exiting(_classname, "getProviderDto",provider.toString());
        }

        return provider;
    }

    /**
     * Sets the internal community flag, overriding
     *  any value that was previously set.
     */
    public void setInternalCommunity(boolean flag) {
        int type;
        if( flag ) {
            // The type is 1 for internal and 0 for external.
            type = 1;
        }else {
            type = 0;
        }
        _dto.setType(type);
        updateMethodBits.set(0, true);
    }

    /**
     * Sets the clearing house flag, overriding
     *  any value that was previously set.
     */
    public void setClearingHouse(boolean flag) {
        _dto.setClearingHouse(flag);
        updateMethodBits.set(0, true);
    }
    
    
/**
 * Sets the name of the Community and the name of its provider,
 * which is always the same as the name of the community.
 * @param name
 */
    public void setName(String name) {
        // Only null is rejected; an empty name is allowed. The provider name is kept equal to the
        // community name.
        if (name == null)
            throw new IllegalCommunityNameException(name);
        _dto.setName(name);
            getProviderDto().setName(name);
        updateMethodBits.set(0, true);
        updateMethodBits.set(2, true);
    }

    /**
     * Adds the given domain names to this Community.
     */    
    public void addDomains(Collection domains) {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname,"addDomains", domains);
    	}

        // This adds to any previously added domains, so every batch added before a save is
        // persisted. A null name throws
        // IllegalDomainNameException before anything changes.
        Collection newDomains = getDomainCollection(domains, true);   //list of DomainDto
        if( addedDomains == null ) {
            addedDomains = new ArrayList();
        }
        addedDomains.addAll(newDomains);

        // Update the domain Dtos in the Community object and update the
        //  list of domain names as well.
        Collection list = getDomainCollection();
        list.addAll(newDomains);
        _dto.setCommDomains((List)list);

        if( _dto.getDomains() == null) {
            _dto.setDomains(new ArrayList());
        }
        List domainList = new ArrayList(_dto.getDomains());
        domainList.addAll(domains);
        _dto.setDomains(domainList);

        if (updateMethodBits != null)
            updateMethodBits.set(1, true);

        if( _logger.isLoggable(Level.FINER)){
        	_logger.exiting(_classname,"addDomains");
        }
    }

    /**
     * Removes the domains names from the Community.
     *  The exsiting names will be removed if they
     *  match these values.
     */    
    public void removeDomains(Collection domains) {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname,"removeDomains");
    	}

        // Updates the in-memory collection
        //
        removedDomains = domains;

        Collection list = getDomainCollection();
        list.removeAll(domains);
        _dto.setCommDomains((List)list);

        if (_dto.getDomains() != null) {
            List domainList = new ArrayList(_dto.getDomains());
            domainList.removeAll(domains);
            _dto.setDomains(domainList);
        }

        updateMethodBits.set(1, true);

        if( _logger.isLoggable(Level.FINER) ) {
        	_logger.exiting(_classname,"removeDomains");
        }
    }

    /**
     *  Adds a custom property to this Community.
     */
    public void putCustomProperties(Collection props) {
        if (_addedProperties == null)
            _addedProperties = new HashSet();

        if (props != null) { //CustomProperty
            Iterator iter = props.iterator();
            for (; iter.hasNext();) {
                CustomProperty prop = (CustomProperty)iter.next();
                CommpropDto dto = getCommpropDto(prop);
                // An existing property matched by name is updated in place and added to the set.
                // Only new ones are appended to commprops, which prevents duplicates.
                _addedProperties.add(dto);
                if (_dto.getCommprops() == null) {
                    List list = new ArrayList();
                    _dto.setCommprops(list);
                }
                if (dto.isNew()) {
                    _dto.getCommprops().add(dto);
                }
            }
        }

        updateMethodBits.set(4, true);
    }
    // To support SERVERS custom property for public IM services where the DTO object already exists
    private void addCommpropDtos(Collection props) {
        if (_addedProperties == null)
            _addedProperties = new HashSet();

        if (props != null) {
            Iterator iter = props.iterator();
            for (; iter.hasNext();) {
                CommpropDto dto = (CommpropDto) iter.next();
                _addedProperties.add(dto);
                if (_dto.getCommprops() == null) {
                    List list = new ArrayList();
                    _dto.setCommprops(list);
                }
                if (dto.isNew()) {
                    _dto.getCommprops().add(dto);
                }
            }
        }

        updateMethodBits.set(4, true);
    }

    /**
     *  Removes a custom property to this Community.
     */
    public void removeCustomProperties(Collection props) {
        if (_removedProperties == null)
            _removedProperties = new HashSet();

        if (props != null) {
            Iterator iter = props.iterator();
            for (; iter.hasNext();) {
                CustomProperty prop = (CustomProperty)iter.next();
                CommpropDto dto = getCommpropDto(prop);
                // A property that has never been saved is just dropped from memory; it is not
                // queued for deletion.
                if (dto.isNew() == false)
                    _removedProperties.add(dto);
                if (_dto.getCommprops() != null) {
                    _dto.getCommprops().remove(dto);
                }
            }
        }

        updateMethodBits.set(4, true);
    }
    // To support SERVERS custom property for public IM services where the DTO object already exists
    private void removeCustomPropertyDtos(Collection props) {
        if (_removedProperties == null)
            _removedProperties = new HashSet();

        if (props != null) {
            Iterator iter = props.iterator();
            for (; iter.hasNext();) {
                CommpropDto dto = (CommpropDto) iter.next();
                if (dto.isNew() == false)
                    _removedProperties.add(dto);
                if (_dto.getCommprops() != null) {
                    _dto.getCommprops().remove(dto);
                }
            }
        }

        updateMethodBits.set(4, true);
    }

    /**
     * Writes all changes to the database.
     *  Note: The values set by setProtocolConnector
     *      and setConnection are not updated
     *      right away (i.e. getXXX may not be correct).
     *      This assignments happen when the save is done.
     */
    public void insert() {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname,"insert");
    	}
    	
    	// This must run before the transaction. It only queues a servers CommpropDto in
    	// _addedProperties and sets bit 4, which the property loop below depends on. It throws
    	// NullPointerException when the service provider is null.
    	addDefaultSERVERSCustomProperties();
    	
    	validate();

        try {
            startTransaction();

            DaoFactory factory = DaoFactory.getInstance();
            CommunityDao daoCommunity = factory.getCommunityDao();

            ProviderDto pdto = (ProviderDto)_dto.getProvider();
            // A community with no provider gets a new provider, a new connection of the same name,
            // and the connector whose protocol type is 0 (internal) or 1 (external). If several
            // connectors match, the last one wins.
            if (pdto == null) {
                // if the provider is null, then get provider dto with the connector and connection as well
                pdto = getProviderDto();

                // create the connection and set it
                ConnectionBo connbo = ConnectionBo.create();
                connbo.setName(_dto.getName());
                setConnection(connbo);
                
                //Fetch the Connector
                PConnector[] conns = null;
                // conns is used without a null check, so a null array from getConnectors() fails
                // here and the transaction is rolled back.
                conns = DaoFactory.getInstance().getConnectorDao().getConnectors();
               
                // Internal community uses the connector of protocol type 0, otherwise protocol type 1
                if (_dto.isInternalCommunity()) {
                	for (int i = 0; i < conns.length; i++) {
    					PConnector conn = conns[i];
    					if (conn != null && conn.getProtocolType() == 0)
    						setProtocolConnector(conn);
                    }
                } else {
                	for (int i = 0; i < conns.length; i++) {
    					PConnector conn = conns[i];
    					if (conn != null && conn.getProtocolType() == 1)
    						setProtocolConnector(conn);
                    }
                }
            }

            // First save the Community
            daoCommunity.insert(_dto, false, true);

            if (pdto != null) {
                ProviderDao daoProvider = factory.getProviderDao();
                pdto.setCommUid(_dto.getCommUid());
                daoProvider.insert(pdto, false, true);

                // If the connection is modified or newly added, make
                //	sure to save it.
                if( updateMethodBits.get(3) && pdto != null ) {
                    _connection.setProvider(pdto);
                    _connection.save();
                }
            }

            if (updateMethodBits.get(1)) {

            	if( addedDomains != null ) { 
            		DomainDao daoDomain = factory.getDomainDao();

            		Iterator it = addedDomains.iterator();
            		while(it.hasNext()) {
            			DomainDto dto = (DomainDto)it.next();
            			dto.setCommUid(_dto.getCommUid());
                                daoDomain.insert(dto, false, true, false);
            		}
            	}
            }

            // now add the routes
            addRoutes();
            
            if (updateMethodBits.get(4)) {
            	CommpropDao daoComma = factory.getCommpropDao();

            	// Bit 4 is always set after addDefaultSERVERSCustomProperties has queued a
            	// property, which also makes _addedProperties non-null. If bit 4 is set while
            	// _addedProperties is null, this throws.
            	Iterator it = _addedProperties.iterator();
            	while(it.hasNext()) {
            		CommpropDto prop = (CommpropDto)it.next();
            		prop.setCommUid(_dto.getCommUid());
                    daoComma.insert(prop, false, true);
            	}
            }

            // Every DAO call above passes (false, true) and is covered by this commit; the order
            // is community, provider, connection, domains, routes, then custom properties, so that
            // each child row gets its parent's CommUid first.
            commit();

            // The second pass of each DAO call (arguments true, false) runs only after commit
            // succeeds, so the second-pass state is only touched for rows already committed. If
            // this pass throws, rollback runs after the commit has already happened.
            daoCommunity.insert(_dto, true, false);
            
            if (updateMethodBits.get(1)) {

            	if( addedDomains != null ) { 
            		DomainDao daoDomain = factory.getDomainDao();

            		Iterator it = addedDomains.iterator();
            		while(it.hasNext()) {
            			DomainDto dto = (DomainDto)it.next();
            			dto.setCommUid(_dto.getCommUid());
            			daoDomain.insert(dto, true, false, false);
            		}
            	}
            }
        } catch (Exception e) {
            // Rollback failures are swallowed so that the original cause is what gets wrapped and
            // rethrown.
            try { rollback(); } catch (Exception ee) {}
            _logger.log(Level.SEVERE, "err.bo.add", new String[] { 
            		_dto.getName() });
            throw new ConfigTransactionException(e);
        } 

        if( _logger.isLoggable(Level.FINER) ) {
        	_logger.exiting(_classname,"insert");
        }
    }
    
/*  To support SERVERS custom property for public IM services    */
 
    public void addDefaultSERVERSCustomProperties() {
        String serviceProvider = _dto.getServiceProvider();
        if( serviceProvider.equals("AOL") ) {
            addDefaultSERVERSCustomProperty(SERVERS_CUSTOMPROPERTY_NAME, AOL_DEFAULT_SERVERS, AOL_SERVERS_DESCRIPTION);
        }else if( serviceProvider.equals("Yahoo!") ){
            addDefaultSERVERSCustomProperty(SERVERS_CUSTOMPROPERTY_NAME, YAHOO_DEFAULT_SERVERS, YAHOO_SERVERS_DESCRIPTION);
        }else if( serviceProvider.equals("Google") ){
            addDefaultSERVERSCustomProperty(SERVERS_CUSTOMPROPERTY_NAME, GOOGLE_DEFAULT_SERVERS, GOOGLE_SERVERS_DESCRIPTION);
        }
    }
    
    private void addDefaultSERVERSCustomProperty(String name, String value, String description) {
        if( _logger.isLoggable(Level.FINEST) ) {
            _logger.entering(_classname,"addDefaultSERVERSCustomProperty", new String[]{name, value, description});
        }
        List props = new ArrayList();
        CommpropDto dto = new CommpropDto();
        dto.setName(name);
        dto.setValue(value);
        dto.setRequired(true);
        dto.setDescription(description);
        // The CommUid may still be null on a new community; insert() sets it again before writing.
        dto.setCommUid(_dto.getCommUid());
        props.add(dto);
        addCommpropDtos(props);
    }

    /**
     * Undoes any inserts by deleting this community.
     */
    private void compensateCacheInserts() {
    	if( _logger.isLoggable(Level.FINER) ) {
    		_logger.entering(_classname, "compensateCacheInserts");
    	}

    	// Compensation deletes the whole community in its own transaction.
    	delete();

        if( _logger.isLoggable(Level.FINER) ) {
        	_logger.exiting(_classname, "compensateCacheInserts");
        }
    }

    
    public void delete()
    {
    	
    	if (_logger.isLoggable(Level.FINER))  _logger.entering(_classname, "delete");
    	
        try {
            startTransaction();
            
            DaoFactory factory = DaoFactory.getInstance();
            
            // We need to delete all of the routes associated
            //	with this community.
            deleteAssociatedRoutes();

            {
                // Children are removed before the provider and the community row: properties,
                // connection properties, the connection, the provider, then the domains.
                if (_dto.getCustomProperties() != null && _dto.getCustomProperties().size() > 0) {
                    CommpropDao daoComma = factory.getCommpropDao();
                    Iterator it = _dto.getCustomProperties().iterator();
                    while(it.hasNext()) {
                    	CommpropDto prop = (CommpropDto)it.next();
                    	daoComma.remove(prop, false, true);
                    }
                }

                if (_dto.getProvider() != null) {
                    if (_dto.getConnection() != null) {
                        ConnectionDto cdto = (ConnectionDto)_dto.getConnection();
                        List conProps = cdto.getConnprops();

                        if (conProps != null) {
                        	ConnpropDao daoConnp = factory.getConnpropDao();

                            Iterator it = conProps.iterator();
                            while(it.hasNext()) {
                            	ConnpropDto prop = (ConnpropDto)it.next();
                            	daoConnp.remove(prop, false, true);
                            }
                        }

                        ConnectionDao daoConn = new ConnectionDao();
                        // A ConnectionDao is created directly here instead of through the factory.
                        daoConn.removeByUid(cdto.getConnUid(), false, true);
                    }

                    ProviderDao daoProvider = factory.getProviderDao();
                    // The provider is removed by its OID.
                    daoProvider.removeByUid(((ProviderDto)_dto.getProvider()).getOid(), false, true);
                }

                if (_dto.getDomains() != null) {
                	DomainDao daoDomain = factory.getDomainDao();
                	
                    Iterator it = _dto.getDomains().iterator();
                    while(it.hasNext()) {
                    	String name = (String)it.next();
                        daoDomain.removeByName(name, false, true, false);
                    }
                }

                CommunityDao daoComm = factory.getCommunityDao();
                daoComm.removeByUid(_dto.getOid(), false, true);
            }
            
            commit();
        
            {
                CommunityDao daoComm = factory.getCommunityDao();
                // After commit, only the community and the domain names get the second (true,
                // false) pass.
                daoComm.removeByUid(_dto.getOid(), true, false);

                if (_dto.getDomains() != null) {
                	DomainDao daoDomain = factory.getDomainDao();
                	
                    Iterator it = _dto.getDomains().iterator();
                    while(it.hasNext()) {
                    	String name = (String)it.next();
                        daoDomain.removeByName(name, true, false, false);
                    }
                }
            }
                    
        } catch (Exception e) {
        	try { rollback(); } catch (Exception ee) {}
            if(_logger.isLoggable(Level.SEVERE)==true){
            	_logger.log(Level.SEVERE, "Community delete failed", e);
            }
            throw new ConfigTransactionException(e);
        }
        if (_logger.isLoggable(Level.FINER))
        	_logger.exiting(_classname, "delete");
    }

    /**
     * Writes all changes to the database.
     */
    public void update() {

        if( _logger.isLoggable(Level.FINER)) {
            _logger.entering(_classname,"update");
        }
        
        // validate() runs before the servers property is adjusted and before the transaction
        // starts, so a bad domain name throws IllegalDomainNameException with nothing written.
        validate();
        
        // We have to determine, at update() time, if the servers custom property should be added or updated, and how.
        //  if the service provider was changed and then set back to its initial value before calling update, no error will be returned,
        //  but the servers custom property wont be updated.
        updateServersCustomProperty();
        
        try {
            startTransaction();

            DaoFactory factory = DaoFactory.getInstance();
            if (updateMethodBits.get(1)) {
            	DomainDao daoDomain = factory.getDomainDao();

                if( addedDomains != null ) { 
                	
                    Iterator it = addedDomains.iterator();
                    while(it.hasNext()) {
                        DomainDto dto = (DomainDto)it.next(); 
                        // Domains get their CommUid from getUId() here, whereas insert() uses
                        // getCommUid().
                        dto.setCommUid(_dto.getUId());
                        daoDomain.insert(dto, false, true, false);
                    }
                }
                if( removedDomains != null ) { 
                	
                    Iterator it = removedDomains.iterator();
                    while(it.hasNext()) {
                        String name = (String)it.next(); 
                        daoDomain.removeByName(name, false, true, false);
                    }
                }
            }

            if (updateMethodBits.get(2)) {
            	ProviderDao daoProvider = factory.getProviderDao();

                ProviderDto pdto = getProviderDto();
                // A provider created lazily during this session is inserted; an existing one is
                // updated.
                if (pdto.isNew())
                   daoProvider.insert(pdto, false, true);
                else
                    daoProvider.update(pdto, false, true);
            }

            if (updateMethodBits.get(3)) {
                _connection.setProvider(getProviderDto());

                _connection.save();
            }

            if (updateMethodBits.get(4)) {

            	CommpropDao daoComma = factory.getCommpropDao();

                if( _addedProperties != null ) {
                    Iterator it = _addedProperties.iterator();
                    while(it.hasNext()) {
                    	CommpropDto dto = (CommpropDto)it.next();
                        // Queued properties are written with update, even those that are new and
                        // were never inserted.
                        daoComma.update(dto, false, true);
                    }
                }
                if( _removedProperties != null ) { 
                    Iterator it = _removedProperties.iterator();
                    while(it.hasNext()) {
                    	CommpropDto dto = (CommpropDto)it.next();
                        daoComma.remove(dto, false, true);
                    }
                }
            
            }

            // Update this _last_, after all child objects have been written.
            DaoFactory.getInstance().getCommunityDao().update(_dto, false, true);
            
            commit();
            

            // This mirrors the pre-commit writes for the community and the domains only. The
            // provider, connection and custom property writes have no second pass here.
            DaoFactory.getInstance().getCommunityDao().update(_dto, true, false);
            
            if (updateMethodBits.get(1)) {
            	DomainDao daoDomain = factory.getDomainDao();

                if( addedDomains != null ) { 
                	
                    Iterator it = addedDomains.iterator();
                    while(it.hasNext()) {
                        DomainDto dto = (DomainDto)it.next(); 
                        dto.setCommUid(_dto.getUId());
                        daoDomain.insert(dto, true, false, false);
                    }
                }
                if( removedDomains != null ) { 
                	
                    Iterator it = removedDomains.iterator();
                    while(it.hasNext()) {
                        String name = (String)it.next(); 
                        daoDomain.removeByName(name, true, false, false);
                    }
                }
            }
        }
        catch (Exception e) {
        	try { rollback(); } catch (Exception ee) {}
            _logger.severe(e.getLocalizedMessage());
            throw new ConfigTransactionException(e);
        }

       if( _logger.isLoggable(Level.FINER)) {
            _logger.exiting(_classname,"update");
        }
    }
    
    // Called from update() to keep the servers custom property in line with the service provider.
    public void updateServersCustomProperty() {
        _logger.entering(_classname, "updateServersCustomProperty");
        
        // we only care if the service provider has changed
        if( initialServiceProvider != null ) {
            // Throws NullPointerException if the DTO's service provider is null; a provider that
            // was changed and then set back to its initial value skips all of this.
            if( !(_dto.getServiceProvider().equals(initialServiceProvider)) ) {
                _logger.logp(Level.FINEST, _classname, "updateServersCustomProperty", "The service provider was changed from " + initialServiceProvider + " to " + _dto.getServiceProvider() + ": Updating servers custom property for community " + _dto.getName());
                
                if( isPublicIMService() ) {
                    if( !serversCustomPropertyExists() ) {
                        addDefaultSERVERSCustomProperties();
                    }else {
                        // there's a servers custom property that hasn't been saved, so we update it in _addedProperties
                        if( _addedProperties != null ) {
                            Iterator it = _addedProperties.iterator();
                            CommpropDto dto;
                            while(it.hasNext()) {
                                dto = (CommpropDto)it.next();
                                if( dto.getName().equals(SERVERS_CUSTOMPROPERTY_NAME) ) {
                                    if( _dto.getServiceProvider().equals("AOL")) {
                                        dto.setValue(AOL_DEFAULT_SERVERS);
                                        dto.setDescription(AOL_SERVERS_DESCRIPTION);
                                    }else if( _dto.getServiceProvider().equals("Yahoo!")) {
                                        dto.setValue(YAHOO_DEFAULT_SERVERS);
                                        dto.setDescription(YAHOO_SERVERS_DESCRIPTION);
                                    }else if( _dto.getServiceProvider().equals("Google")) {
                                        dto.setValue(GOOGLE_DEFAULT_SERVERS);
                                        dto.setDescription(GOOGLE_SERVERS_DESCRIPTION);
                                    }
                                }
                            }
                        }
                        {
                            // the servers custom property is in the community's properties;
                            //  unless queued and updated above, update it and mark it so it gets written on update()
                            List props = _dto.getCommprops();
                            for(int i=0; i<props.size(); i++) {
                                CommpropDto dto = (CommpropDto)props.get(i);
                                if( dto.getName().equals(SERVERS_CUSTOMPROPERTY_NAME) && (_addedProperties == null || !_addedProperties.contains(dto)) ) {
                                    if( _dto.getServiceProvider().equals("AOL")) {
                                        dto.setValue(AOL_DEFAULT_SERVERS);
                                        dto.setDescription(AOL_SERVERS_DESCRIPTION);
                                    }else if( _dto.getServiceProvider().equals("Yahoo!")) {
                                        dto.setValue(YAHOO_DEFAULT_SERVERS);
                                        dto.setDescription(YAHOO_SERVERS_DESCRIPTION);
                                    }else if( _dto.getServiceProvider().equals("Google")) {
                                        dto.setValue(GOOGLE_DEFAULT_SERVERS);
                                        dto.setDescription(GOOGLE_SERVERS_DESCRIPTION);
                                    }
                                    // This row already exists, so it is queued in
                                    // _addedProperties, and update() writes every entry there
                                    // through daoComma.update.
                                    List updatedProps = new ArrayList();
                                    updatedProps.add(dto);
                                    addCommpropDtos(updatedProps);
                                }
                            }
                        }
                    }
                }else {
                    // checks if the custom prop exists before removing
                    if( this.serversCustomPropertyExists() ) {
                        List props = _dto.getCommprops();
                        for(int i=0; i<props.size(); i++) {
                            CommpropDto dto = (CommpropDto)props.get(i);
                            if( dto.getName().equals(SERVERS_CUSTOMPROPERTY_NAME) ) {
                                List customPropToRemove = new ArrayList();
                                customPropToRemove.add(dto);
                                // keep a servers custom property that was added in this session
                                if( _addedProperties == null || !_addedProperties.contains(dto) ) {
                                    removeCustomPropertyDtos(customPropToRemove);
                                }
                            }
                        }
                    }
                }         
            }
        }
        
        _logger.exiting(_classname, "updateServersCustomProperty");
    }
    
    public void validate()
    {
        // Validate the new domains that are added.
        if (addedDomains != null)
        {
        	Iterator it = addedDomains.iterator();
            while(it.hasNext()) {
                DomainDto dto = (DomainDto)it.next(); 
                String name = dto.getName();                    
                // This rejects a name starting with '*' unless a '.' follows it. For example,
                // "*.example.org" passes, while "*" and "*abc" throw. An empty name throws
                // StringIndexOutOfBoundsException.
                if (name.charAt(0)=='*' && (name.length()==1 || name.charAt(1)!='.'))
                {
                    // fail if the new domain name starts with an asterisk
                    //    that is not followed by a '.'
                    throw new IllegalDomainNameException(name);
                }
                if (starsInSequence(name))
                {
                    // fail if there are two or more asterisk together in new domain names
                    throw new IllegalDomainNameException(name);
                }
            }
        }
    }
    
    /**
     * isPublicIMService method
     * if the community has a serviceProvider, then it is a public IM Service.
     * @return true iff this community is a public IM service
     */
    public boolean isPublicIMService() {
        if( _logger.isLoggable(Level.FINER)) {
            _logger.entering(_classname, "isPublicIMService");
        }
       
        boolean value = false;
        // An empty service provider string means the community is not a public IM service. A null
        // provider throws NullPointerException.
        if( !_dto.getServiceProvider().equals("") ) {
            value = true;
        }
        
        if( _logger.isLoggable(Level.FINER)) { 
            _logger.exiting(_classname, "isPublicIMService", new Boolean(value));
        }
        return value;
    }
    
    /**
     * Checks the _dto to see if it already has a SERVERS custom property.
     * @return true iff there is already a SERVERS custom property for this community.
     */
    public boolean serversCustomPropertyExists() {
        if( _logger.isLoggable(Level.FINER)) { 
            _logger.entering(_classname, "serversCustomPropertyExists");
        }
        
        // Only one SERVERS custom property to check for
        boolean value = false;
        List props = _dto.getCommprops();
        CommpropDto prop;
        // This throws NullPointerException if the community has no commprops list. It keeps
        // scanning after a match, but the result is only true or false.
        Iterator it = props.iterator();

        while(it.hasNext()) {
            prop = (CommpropDto)it.next();
            if( prop.getName().equals(SERVERS_CUSTOMPROPERTY_NAME) ) {
                value = true;
            }
            
        }
     
        if( _logger.isLoggable(Level.FINER)) { 
            _logger.exiting(_classname, "serversCustomPropertyExists", new Boolean(value));
        }
        return value;
    }
    
    /**
     * starsInSequence method
     * @return true iff two or more asterisk together in new domain names
     */
    public boolean starsInSequence(String string){
        boolean isStar  = false;
        boolean retVal  = false;
        
        // This stops at the first pair of adjacent asterisks. For example, "a**b" gives true and
        // "*.a*" gives false.
        for(int i=0; i < string.length() && retVal == false ; i++)
        {
            if( (string.charAt(i)=='*') && isStar == true )
                retVal = true;
            if(string.charAt(i)=='*')
                isStar = true;
            else
                isStar = false;
        }
        
        return retVal;
    }



    /**
     *  Creates a collection of DomainDto objects based on the collection 
     *   of domain names passed in.
     */
    public Collection getDomainCollection(Collection domains, boolean isNew) {
    	if( _logger.isLoggable(Level.FINER)) {
    		_logger.entering(_classname, "getDomainCollection", domains);
    	}

        // This throws NullPointerException on a null collection. An empty one gives an empty list.
        Collection list = new ArrayList(domains.size());
        Iterator it = domains.iterator();
        while(it.hasNext()) {
        	String name = (String)it.next();
            if( name != null ) {
                DomainDto dto = new DomainDto();
                dto.setName(name);
                dto.setNew(isNew);
                list.add(dto);
            }else {
                throw new IllegalDomainNameException("null");
            }
        }

        if( _logger.isLoggable(Level.FINER)) {
        	_logger.exiting(_classname, "getDomainCollection", list);
        }
        return list;
    }

    private Collection getDomainCollection() {
    	if( _logger.isLoggable(Level.FINER)) {
    		_logger.entering(_classname, "getDomainCollection");
    	}

        List dlist = _dto.getCommDomains();
        List list;
        if (dlist == null) {
            list = new ArrayList();
        } else {
            // A copy is returned, so callers must set it back on the DTO for changes to take
            // effect.
            list = new ArrayList(dlist);
        }

        if( _logger.isLoggable(Level.FINER)) {
        	_logger.exiting(_classname, "getDomainCollection", list);
        }

        return list;
    }

    //=======================================================
    //  ROUTE METHODS
    //=======================================================

    private void deleteAssociatedRoutes()
    {
    	List rList = new ArrayList();
        RouteBo rbo;

        if (!_dto.isInternalCommunity()) {
            // If this is not a local community, find all routes associated
            //	with this external community.
        	for(Iterator it = getCommunities(true).iterator(); it.hasNext();) {
            	Community ilc = (Community)it.next();
                try {
                    rbo = RouteBo.getInstance(ilc, _dto);
                    rList.add(rbo);
                }
                catch (IllegalArgumentException e) {
                	rbo = null;
                }
            }

        } else {
            // We are now trying to find all routes associated with this
            //	community. Since the local community is the disposition
            //	community, we can simply pass it as the local community
            //  and loop through all of the external communities.
        	RouteBo routeBoProp = new RouteBo();
            Collection routes = routeBoProp.getRoutes();
            Iterator itRoute = routes.iterator();
            while(itRoute.hasNext()) {
            	RouteDto route = (RouteDto)itRoute.next();
                // Only routes whose first community UID is this one are collected, using this
                // community as the internal side.
                if (_dto.getCommUid().equals(route.getRtComm1uid())) {
                	rList.add(RouteBo.getInstance(_dto.getCommUid(), route.getRtComm2uid()));
                }
            }

        }

        // Now, go through the rList and delete each associated route.
        // Yes, this is a reverse cascade delete and is not a general
        //  practice.
        for(Iterator it = rList.iterator(); it.hasNext();) {
        	rbo = (RouteBo)it.next();
            // A route that is already gone is ignored, so the delete goes on.
            try {
                rbo.delete();
            }
            catch(IllegalArgumentException e) {
            }
        }

    }

    /**
     * Add all of the routes associated with this community. If it
     *  is a local community, we have to add if for every community in
     *  our set.
     */
    private void addRoutes()
    {
        if (!_dto.isInternalCommunity()) {
            // If this is an external community, we need to create a new routeBo
            //	object and set the defaults.
        	RouteBo routeBo = new RouteBo();

            // There should always be an local community. Lets get the first
            //	and use it in this route. If there is none, just leave without
            //	adding routes.
            Community local = getInternalCommunity();
            if (local == null) {
                if( _logger.isLoggable(Level.FINER)){
                	_logger.logp(Level.FINER,_classname,"addRoutes","No local community found");
                }
                return;
            }
            routeBo.setInternalCommunity(local);
            routeBo.setExternalCommunity(_dto);
            routeBo.setEnabled(true);
            // Session limits of -1 are used for every route created here.
            routeBo.setMaximumIMSessions(-1L);
            routeBo.setMaximumPresenceSessions(-1L);
            routeBo.insert();

        } else {
            // Add a route for each external community in our set
        	for(Iterator it = getCommunities(false).iterator(); it.hasNext();) {
            	Community external = (Community)it.next();

                RouteBo rbo = new RouteBo();
                rbo.setInternalCommunity(_dto);
                rbo.setExternalCommunity(external);
                rbo.setEnabled(true);
                rbo.setMaximumIMSessions(-1L);
                rbo.setMaximumPresenceSessions(-1L);
                rbo.insert();
            }
        }
    }

    //=======================================================
    //  MISC METHODS
    //=======================================================

    private CommpropDto getCommpropDto(CustomProperty prop)
    {
    	CommpropDto out = null;

    	Collection props = _dto.getCommprops();
        if (props != null) {
        	Iterator it = props.iterator();
            while(it.hasNext() && out == null) {
            	CommpropDto dto = (CommpropDto)it.next();
                // The match is by exact name. A property that is not found becomes a new DTO, and
                // its value, description and required flag are always overwritten from prop.
                if (dto.getName().equals(prop.getName())) {
                    out = dto;
                }
            }
        }
        if (out == null) {
            out = new CommpropDto();
            out.setNew(true);
            out.setName(prop.getName());
            out.setCommUid(_dto.getCommUid());
        }

        out.setValue(prop.getValue());
        out.setDescription(prop.getDescription());
        out.setRequired(prop.isRequired());

        return out;
    }
	
}
