/*
 * Business object for the gateway configuration. It reads communities, connectors, message
 * handlers, blacklist entries and session limits through the DaoFactory DAOs, and writes blacklist
 * changes inside transactions from BaseTransactionBo. Session-limit edits are staged in a cloned
 * CmDto and stored by update(). The shared instance serves reads; edits need a new ConfigBo on
 * which create() is called first, because the setters and update() use _dto.
 */
package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.rtc.gateway.exception.DaoException;
import com.ibm.rtc.gateway.exception.IllegalDomainNameException;
import com.ibm.rtc.gateway.service.dao.BlackListDao;
import com.ibm.rtc.gateway.service.dao.CmDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dao.DataMapper;
import com.ibm.rtc.gateway.service.dto.CmDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class ConfigBo extends BaseTransactionBo {

	private static String _classname = "com.ibm.rtc.gateway.service.bo.ConfigBo";

	/**
	 * getConnectors renames stored connectors on read, comparing names ignoring case: SIP_FOR_RTC
	 * becomes SIP_FOR_GATEWAY and SIP_FOR_STSIP becomes SIP_FOR_LEGACY_GATEWAY.
	 */
	private static String SIP_FOR_RTC = "SIP for RTC";
	
	private static String SIP_FOR_STSIP = "SIP for Sametime SIP Gateway";
	
	private static String SIP_FOR_GATEWAY = "SIP for Sametime Gateway";

	private static String SIP_FOR_LEGACY_GATEWAY = "SIP for legacy Sametime Gateway";

	private static final Logger _logger = Logger.getLogger(ConfigBo._classname, LoggerMultiLangUtil
			.getRsrcBundleName(ConfigBo.class));

	/**
	 * Working copy for edits. It is null on the shared instance and on any new instance until
	 * create() runs, so setMaxIMSessions, setMaxSubscriptions and update need create() first.
	 */
	private CmDto _dto;
	
	private static ConfigBo _instance = new ConfigBo();
	
	public static ConfigBo getInstance(){
		return _instance;
	}

	public void create (){

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(ConfigBo._classname, "create");
		// Refuses to run on the shared instance, so that instance never holds a staged _dto that
		// other callers could edit or save.
		if (this == _instance)
			throw new IllegalStateException("Call this method on new ConfigBo as it can be used to update the data.");

		_dto = (CmDto) DaoFactory.getInstance().getCMDao().get();
		// The clone means the setters change this copy, not the object the DAO returned, until
		// update() writes it.
		_dto = (CmDto)_dto.clone();
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(ConfigBo._classname, "create");
	}
	public Vector getCommunities() {
		
		Vector vect = new Vector();
        // A new Vector is filled, so callers can change the result without altering the DAO's
        // collection.
        vect.addAll(DaoFactory.getInstance().getCommunityDao().getCommunities());
		      
        return vect;
		
	};
	
	public List<String> getAvailableCommunities(){
		
		return DaoFactory.getInstance().getCommunityDao().getAvailableCommunities();
	}

	public Vector getConnectors() {
		
		PConnector[] connectors = DaoFactory.getInstance().getConnectorDao().getConnectors();
		
		boolean protocols_renamed = false;
		
		// Each legacy name is renamed in storage. For example, a connector named "sip for rtc"
		// matches SIP_FOR_RTC ignoring case and is stored as SIP_FOR_GATEWAY.
		for (int i = 0; i < connectors.length; i++) {
			if( connectors[i].getName().equalsIgnoreCase(SIP_FOR_RTC)){
				protocols_renamed = true;
				updateConnectorName(connectors[i],SIP_FOR_GATEWAY);
			} else if( connectors[i].getName().equalsIgnoreCase(SIP_FOR_STSIP)) {
				protocols_renamed = true;
				updateConnectorName(connectors[i],SIP_FOR_LEGACY_GATEWAY);
			}
		}
		
		
		// After any rename the array is read again, so the returned connectors carry the new names
		// rather than the old objects.
		if (protocols_renamed)
			connectors = DaoFactory.getInstance().getConnectorDao().getConnectors();
		
		Vector vect = new Vector();	
		for (int i = 0; i < connectors.length; i++) vect.add(connectors[i]);
		
		return vect;
		
	}
	
	
	private void updateConnectorName(PConnector connector, String newName) {
		
		// Each rename uses its own ConnectorBo loaded from the connector; the log line runs before
		// setName, so it shows the old name.
		ConnectorBo cbo = new ConnectorBo();
		cbo.create(connector);
		
		if (_logger.isLoggable(Level.FINER))
			_logger.logp(Level.FINER, _classname, "updateConnectorName", "Protocol Name updated from " + connector.getName() + " to: " + newName);

		cbo.setName(newName);
		cbo.update();
		
	}
	
	
	
	public Vector getPlugins(){
		return getMessageHandlers();
	}
	
	public Vector getMessageHandlers() {

		Vector vect = new Vector();
		
		vect.addAll(DaoFactory.getInstance().getMessageHandlerDao().getMessagehandlers());

		return vect;

	}
	
	public MessageHandler getMessageHandler(String pluginName) {
		
		Vector vect = getMessageHandlers();
		if (vect != null) {
			for (Iterator<MessageHandler> itr = vect.iterator(); itr.hasNext();) {
				MessageHandler pie = itr.next();
				// Returns the first handler whose name matches ignoring case, or null. With
				// duplicate names this differs from
				// ConfigurationService.getPluginCustomProperties, which keeps the last match.
				if (pie.getName().equalsIgnoreCase(pluginName)){
					return pie;
				}
			}
		}

		return null;
	}	

	public String[] getBlackList() {
		
		Pattern[] wildcards = DaoFactory.getInstance().getBlackListDao().getWildcardlist();
		String[] domains = DaoFactory.getInstance().getBlackListDao().getBlackList();
		
        // Wildcard entries come first and exact domains follow, in one array sized to hold both.
        String[] allDomains = new String[wildcards.length+domains.length];
        
        // i is both the wildcard count and the index where exact domains start. For example, 2
        // wildcards and 3 domains give a 5-slot array with the domains at indexes 2 to 4.
        int i = wildcards.length;
        
        // Replaces the ".*\." of the stored wildcard pattern by "*." to rebuild a displayable entry.
        for(int j=0;j<i;j++) allDomains[j]= "*." + wildcards[j].pattern().substring(4);

        for(int j=0;j<domains.length;j++) allDomains[i+j] = domains[j];
        
        return allDomains;

	}
	
	public boolean isBlackListed(String domain) {
		
        boolean isBlackListed = false;
        // domain must not be null. Patterns are matched against the lower-cased text, while exact
        // entries are compared ignoring case.
        String lowerCaseDomain = domain.toLowerCase();

        BlackListDao dao = DaoFactory.getInstance().getBlackListDao();

        //check exact match of domainId
        String[] domains = dao.getBlackList();
        if (domains != null){
        	// Stops at the first exact match; a null exact list is skipped.
        	for (int i = 0; i < domains.length && !isBlackListed; i++) {
        		isBlackListed = lowerCaseDomain.equalsIgnoreCase(domains[i]);
        	}
        }

        // check wildcards
        Pattern pattern;
        // Wildcards are consulted only when no exact entry matched.
        if (!isBlackListed) {
            Pattern[] wildcards = dao.getWildcardlist();
            for (int i = 0; i < wildcards.length && !isBlackListed; i++) {
                pattern = wildcards[i];
                // matches() requires the whole domain to fit the pattern, not just a part of it.
                isBlackListed = pattern.matcher(lowerCaseDomain).matches() ;
                // Also treats the pattern text minus its first four characters as a literal, so a
                // wildcard entry can match its bare base domain too.
                isBlackListed = isBlackListed || (pattern.pattern().substring(4)).equals(lowerCaseDomain);
            }
        }

        if (_logger.isLoggable(Level.FINER))
			_logger.logp(Level.FINER, _classname, "isBlackListed", "domain: " + lowerCaseDomain, Boolean.toString(isBlackListed));
        
        return isBlackListed;
    }
	
	public void addBlackListDomains(Collection blackList) {
		BlackListDao dao = DaoFactory.getInstance().getBlackListDao();
		String[] domains = (String[])blackList.toArray(new String[blackList.size()]);
		// Validation runs before the transaction opens, so an IllegalDomainNameException leaves
		// storage untouched and is not wrapped.
		validate(domains);
		try {
			startTransaction();
			dao.insertByName(domains);
			commit();
		} catch (Exception e) {
			// Any failure inside the transaction is rolled back, then rethrown wrapped in
			// ConfigTransactionException.
			rollback();
			_logger.log(Level.SEVERE, "err.bo.add", new String[] { domains.toString() });
			_logger.log(Level.SEVERE, ConfigBo._classname, e);
			throw new ConfigTransactionException(e);
		}
	}
	
	public void validate(String[] names) {
		String name;
		
		for (int i = 0; i < names.length; i++) {
			name = names[i];
			// A leading '*' must be followed by '.'. For example, "*.example.com" passes, while
			// "*" and "*example.com" are rejected. An empty name makes charAt(0) throw
			// StringIndexOutOfBoundsException.
			if ((name.charAt(0) == '*') && ((name.length() == 1) || (name.charAt(1) != '.'))){
				throw new IllegalDomainNameException(name);
			}
			if(starsInSequence(name)){
				throw new IllegalDomainNameException(name);
			}
		}
	}
	
	/**
	 * Scans left to right, remembering whether the previous character was '*'. For example, "a**b"
	 * returns true at index 2, while "*.a*.b" returns false because each '*' follows a non-star.
	 */
	public boolean starsInSequence(String domainName) {
		boolean flag = false;
		boolean previous = false;
		for (int i = 0; i < domainName.length() && !flag; i++) {
			if (domainName.charAt(i) == '*' && previous == true)
				flag = true;
			if (domainName.charAt(i) == '*') {
				previous = true;
			} else {
				previous = false;
			}
		}
		return flag;
	}
		
		/**
		 * Names are not validated here, and the whole removal commits or rolls back as one
		 * transaction.
		 */
		public void removeBlackListDomains(Collection blackList) {
			BlackListDao dao = DaoFactory.getInstance().getBlackListDao();
			try {
				startTransaction();
				dao.removeByName((String[]) blackList.toArray(new String[blackList.size()]));
				commit();
			} catch (Exception e) {
				rollback();
				_logger.log(Level.SEVERE, ConfigBo._classname, e);
				throw new ConfigTransactionException(e);
			}
	}
	
	public Collection getProtocolConnectors(){
		// Fixed-size list backed by the DAO's array, so add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList(DaoFactory.getInstance().getConnectorDao().getConnectors());
	}
	
	public Integer getMaxIMSessions() {
		// Read straight from the CM DAO, not from _dto, so staged edits that are not yet saved are
		// not reflected.
		return new Integer(DaoFactory.getInstance().getCMDao().getMaxIMSessions());
	};
	
	public void setMaxIMSessions(int max_im){
		// Staged only in _dto; nothing is stored until update() runs.
		_dto.setMaxImSession(max_im);
	}
	
	public Integer getMaxSubscriptions(){
		return new Integer(DaoFactory.getInstance().getCMDao().getMaxSubscriptions());
	}
	
	public void setMaxSubscriptions(int s){
		_dto.setMaxPresSession(s);
	}


	public void update() {
		CmDao dao = DaoFactory.getInstance().getCMDao();
        
		try {
			// Writes the staged _dto through the CM DAO without starting a base-class transaction;
			// failures are logged and rethrown as ConfigTransactionException.
			dao.update(_dto);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, ConfigBo._classname, e);
			throw new ConfigTransactionException(e);
		}
		
	}

	
	
	public String getConnectorName(int connectorId){
		
		// Linear scan that compares each connector's CProtocol with the id and returns the first
		// match's name, or null. Each element is cast to ConnectorDto, so the DAO's entries must
		// be ConnectorDto instances.
		Collection connectors = Arrays.asList(DaoFactory.getInstance().getConnectorDao().getConnectors());

		if (connectors != null) {
			for (Iterator<ConnectorDto> itr = connectors.iterator(); itr.hasNext();) {
				ConnectorDto connector = itr.next();
				if (connector.getCProtocol() == connectorId)
					return connector.getName();
			}
		}
		

		return null;
	}
	
	/**
	 * Static and synchronized, so concurrent callers run it one at a time. The persistence mapping
	 * is set up before the general and ACL caches are loaded.
	 */
	public static synchronized void initializeConfigService() throws SQLException,
			MappingException, NamingException, DaoException {
		
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(ConfigBo._classname, "initializeConfigService");
		
		DataMapper.initializepm();
		DaoFactory.getInstance().getCacheDao().loadCache();
		DaoFactory.getInstance().getCacheDao().loadAclCache();
		
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(ConfigBo._classname, "initializeConfigService");
		
	}
	
	/*
	 * Adds the default SERVERS custom properties to AOL, Yahoo! and Google
	 * communities that do not have them yet.
	 */
	public void validateServersCustomPropertiesExists() {
		
		Vector<CommunityDto> dtoList = getCommunities();
		CommunityDto dto;
		CommunityBo cbo;
		
		for (int i = 0; i < dtoList.size(); i++) {
			dto = dtoList.get(i);
			// Provider names are compared exactly and case-sensitively, and getServiceProvider
			// must not return null.
			if (dto.getServiceProvider().equals("AOL") || dto.getServiceProvider().equals("Yahoo!") || dto.getServiceProvider().equals("Google")) {
				cbo = CommunityBo.create(dto);
				// Only matching communities that lack the SERVERS property are changed, each
				// through its own CommunityBo that saves the defaults with update().
				if (!cbo.serversCustomPropertyExists()) {
					cbo.addDefaultSERVERSCustomProperties();
					cbo.update();
				}	
			}
		}
	}
}
