/*
 * Looks up person accounts through a WIM Service, either for the current caller or by
 * distinguished name, unique id or attribute value, and returns their attributes as Properties.
 * Single-result lookups first try a shared cache whose keys take forms such as "uniqueName->dn",
 * "uniqueId->id" and "attrName->name=value". On a miss they build an SDO root data object holding
 * an entity or a search control, call service.get or service.search, and flatten the returned
 * entities with convert. Attribute searches and unique-id fetches run inside runAsSystem, while
 * the caller-DN path runs in the caller's own context. getInstance must succeed first, since it
 * creates both the service and the cache every other method reads.
 */
package com.ibm.rtc.common.vmm;

import com.ibm.rtc.common.util.Cache;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;
import com.ibm.websphere.wim.SchemaConstants;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.EntityNotFoundException;
import com.ibm.websphere.wim.exception.WIMException;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.websphere.wim.util.SDOUtils;
import com.ibm.ws.security.core.ContextManagerFactory;

import commonj.sdo.DataObject;

import java.rmi.RemoteException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * One shared instance is built lazily by getInstance. Its service and cache fields are set once in
 * initialize and only read afterwards.
 */
public class VMMService implements SchemaConstants {
	/**
	 * Cache name and two timing values handed to Cache.getInstance in initialize. Their units are
	 * whatever that Cache class expects.
	 */
	private static final String VMM_SERVICE_CACHE = "services/cache/vmmservice";
	private static final int VMM_SERVICE_CACHE_TTL = 1800;
	private static final int VMM_SERVICE_CACHE_INACTIVITY_TIMEOUT = 1800;
	
	String SEARCH_EXPRESSION = "@xsi:type='PersonAccount' and %s=\"%s\"";
	String SEARCH_EXPRESSION_APOS = "@xsi:type='PersonAccount' and %s='%s'";
	/**
	 * Bare type filter that searchByLdapAttributes extends with an " and ( ... )" group of
	 * attribute tests.
	 */
	String SEARCH_EXPRESSION_PER = "@xsi:type='PersonAccount'";
	String SEARCH_EXPRESSION_ATTR = "%s=\"%s\"";
	String SEARCH_EXPRESSION_ATTR_APOS = "%s='%s'";
	/**
	 * Entity type used to build request entities, and the "type" value convert stores when a
	 * returned entity has no SDO type.
	 */
	String PERSON_ACCOUNT = "PersonAccount";

	/**
	 * Values for the wildcardPref argument of searchByLdapAttributes. Any other number falls to
	 * the default branch and behaves like WILDCARD_NONE.
	 */
	public static final int WILDCARD_FULL = 0;
	public static final int WILDCARD_TRAILING = 1;
	public static final int WILDCARD_NONE = 2;
	
	/**
	 * Properties requested by every lookup. They are also the only plain attributes convert copies
	 * out of a returned entity, even when a caller asks the service for more.
	 */
	private final static String[] DEFAULT_ATTRIBUTES = new String[]{
        "cn",
        "mail",
        "uid",
        "principalName"
    };

	private static final Logger logger = Logger.getLogger(VMMService.class.getName());
	/**
	 * Monitor for the lazy creation of instance in getInstance.
	 */
	private static Object lock = new Object();
	private static VMMService instance = null;
	
	private Service service = null;
	private Cache cache = null;
	
	/**
	 * Creates and initializes the singleton under lock on the first call. instance is assigned
	 * only after initialize returns, so a failure leaves it null and the next call tries again.
	 * Any Throwable, errors included, is wrapped in VMMServiceException.
	 */
	public static VMMService getInstance() throws VMMServiceException {
		synchronized (lock) {
			if (instance == null) {
				VMMService service = new VMMService();
				try {
					service.initialize();
					instance = service;
				} catch (Throwable e) {
					throw new VMMServiceException(e);
				}
			} 
		}
		return instance;
	}
	
	private VMMService() {}
		
	/**
	 * Creates a LocalServiceProvider with a null argument and obtains the named cache. Any
	 * Exception from either step is wrapped, so getInstance never stores a half-built object.
	 */
	private void initialize() throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering("initialize", VMMService.class.getName());
		}
		
		try {
			service = new LocalServiceProvider(null);
			cache = Cache.getInstance(VMM_SERVICE_CACHE, VMM_SERVICE_CACHE_TTL, VMM_SERVICE_CACHE_INACTIVITY_TIMEOUT);	
		} catch (Exception e) {
			throw new VMMServiceException(e);
		}
				
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting("initialize", VMMService.class.getName());
		}
	}
	
	/**
	 * Returns the current caller's attributes, read from the cache under "uniqueName->" plus the
	 * caller DN when present. On a miss it fetches by that DN and stores the result under the DN
	 * key, under the mail value, and under the uniqueId. Unlike getPropertiesByDN, an empty result
	 * is not turned into null here.
	 */
	public Properties getProperties() throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "getProperties");
		}
		
		// A null or whitespace-only DN stops the call with VMMServiceException before any cache
		// read.
		String callerDN = getCallerDN();
		if (callerDN == null || callerDN.trim().length() == 0) {
			throw new VMMServiceException("Unable to determine callerDN");
		}
		
		//check for it in the cache 
		Properties properties = (Properties) cache.get("uniqueName->" + callerDN);
		if (properties != null) {
			return properties;
		}
		properties = new Properties();
		getProperties(properties);
		
		if (properties != null) {
			cache.put("uniqueName->" + callerDN, properties);
			String attrName = "mail";
			String searchString = properties.getProperty(attrName);
			if (searchString != null) {
				cache.put("attrName->" + attrName + "=" + searchString, properties);
				cache.put("attrName->" + attrName + "=" + searchString.toLowerCase(), properties);
			}
			
			String uniqueId = properties.getProperty("uniqueId");
			// The uniqueId comes from the identifier that convert copied into the result.
			cache.put("uniqueId->" + uniqueId, properties);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "getProperties");
		}
		return properties;
	}
	
	/**
	 * Resolves the caller DN again and lets getPropertiesByDN fill the given map in place. The
	 * same map is returned.
	 */
	private Map getProperties(Map map) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "getProperties", map);
		}
		
		String callerDN = getCallerDN();
		if (callerDN == null || callerDN.trim().length() == 0) {
			throw new VMMServiceException("Unable to determine callerDN");
		}
		
		getPropertiesByDN(callerDN, map);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "getProperties");
		}
		return map;
	}
		
	/**
	 * Looks up one account by DN, using the cache entry under "uniqueName->" plus dn when present.
	 * An empty result becomes null and is not cached, so a DN with no account is fetched again on
	 * every call.
	 */
	public Properties getPropertiesByDN(String dn) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "getPropertiesByDN", dn);
		}
		
		//check for it in the cache 
		Properties properties = (Properties) cache.get("uniqueName->" + dn);
		if (properties != null) {
			return properties;
		}
		properties = new Properties();
		getPropertiesByDN(dn, properties);

		//remove the object if empty
		if (properties.size() == 0) {
			properties = null;
		}
		
		if (properties != null) {
			// A hit is filed under the DN, the exact and lowercased mail, and the uniqueId,
			// matching the keys getProperties writes.
			cache.put("uniqueName->" + dn, properties);
			String attrName = "mail";
			String searchString = properties.getProperty(attrName);
			if (searchString != null) {
				cache.put("attrName->" + attrName + "=" + searchString, properties);
				cache.put("attrName->" + attrName + "=" + searchString.toLowerCase(), properties);
			}
			
			String uniqueId = properties.getProperty("uniqueId");
			cache.put("uniqueId->" + uniqueId, properties);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "getPropertiesByDN");
		}
		return properties;
	}
	
	/**
	 * Fetches by external name with DEFAULT_ATTRIBUTES and no extended attribute, without
	 * runAsSystem, so the caller's own rights apply. Any Throwable from fetch is wrapped in
	 * VMMServiceException.
	 */
	private Map getPropertiesByDN(String dn, Map map) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "getPropertiesByDN", new Object[]{dn,map});
		}
		
		try{
			fetch(dn, DEFAULT_ATTRIBUTES, null, map);
		}catch (Throwable e) {
			throw new VMMServiceException(e);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "getPropertiesByDN");
		}
		return map;
	}
	
	/**
	 * Finds one account whose attribute equals searchString, in three steps. First it reads the
	 * cache under attrName->name=value exactly as given. Next, when attrName is "mail" and the
	 * value equals the caller's security name, it takes a shortcut through getProperties.
	 * Otherwise it runs a full search.
	 */
	public Properties searchByLdapAttribute(String attrName, String searchString) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "searchByLdapAttribute",
					new Object[]{attrName, searchString});
		}
		
		Properties props = null;
		
		//check if it is in the cache
		props = (Properties) cache.get("attrName->" + attrName + "=" + searchString);
		if (props != null) {
			return props;
		}
	
		//If it is not in the cache, try an optimized, non-search version of the getProperties call
		//if the search string equals the callers name
		try{
			// Any exception in this shortcut, including from getCallerPrincipal, is only logged at
			// WARNING, and the method falls through to the full search.
			String principal = getCallerPrincipal();
			if (principal != null){
				if (logger.isLoggable(Level.FINER)){
					logger.log(Level.FINER, "principal = [" + principal + "] attrName = [" + attrName + "] searchString = [" + searchString + "]");
				}
				if ("mail".equals(attrName) && principal.equals(searchString)){
					if (logger.isLoggable(Level.FINER)){
						logger.log(Level.FINER, "using optimized get");
					}
					
					// getProperties works from the caller's DN-keyed cache entry or a fetch by DN,
					// so no search expression is built on this path.
					props = getProperties();
					if (props != null){
						if (logger.isLoggable(Level.FINER)){
							logger.log(Level.FINER, "returning optimization get results");
						}
						return props;
					}
					else{
						if (logger.isLoggable(Level.FINER)){
							logger.log(Level.FINER, "no properties found using optimized get");			
						}
					}
				}
				else{
					if (logger.isLoggable(Level.FINER)){
						logger.log(Level.FINER, "attrName or searchString didn't match optimized get criteria");			
					}
				}
			}
			else{
				if (logger.isLoggable(Level.FINER)){
					logger.log(Level.FINER, "caller principal is null, most likely they are anonymous");
				}
			}
		}
		catch(Exception e){
			if (logger.isLoggable(Level.WARNING)){
				logger.log(Level.WARNING, "Exception using optimized get", e);
			}
		}
		
		// The search fills props from every matching entity. With several matches, convert lets
		// later entities overwrite earlier ones key by key.
		props = new Properties();
		searchByLdapAttribute(attrName, searchString, null, props);

		//remove the object if empty
		if (props.size() == 0) {
			props = null;
		}
		
		if (props != null) {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "properties found, attrName = [" + attrName + "] searchString = [" + searchString + "]");
			}
			// The result is filed under the searched attribute and value (exact and lowercased),
			// the uniqueId, the account's own mail, and its uniqueName. A later lookup by any of
			// these keys can then reuse it.
			cache.put("attrName->" + attrName + "=" + searchString, props);
			cache.put("attrName->" + attrName + "=" + searchString.toLowerCase(), props);
			
			String uniqueId = props.getProperty("uniqueId");
			cache.put("uniqueId->" + uniqueId, props);
			
			String email = props.getProperty("mail");
			if (email != null) {
				cache.put("attrName->" + "mail" + "=" + email, props);
				cache.put("attrName->" + "mail" + "=" + email.toLowerCase(), props);
			}
			
			String uniqueName = props.getProperty("uniqueName");
			cache.put("uniqueName->" + uniqueName, props);
		}
		else{
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "properties not found, attrName = [" + attrName + "] searchString = [" + searchString + "]");
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "searchByLdapAttribute");
		}
		return props;
	}

	/**
	 * Runs the search with an extra requested attribute, bypassing the cache for both reads and
	 * writes. Returns an empty Properties, never null, when nothing matches.
	 */
	public Properties searchByLdapAttribute(String attrName, String searchString, String extendedAttr) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "searchByLdapAttribute",
					new Object[]{attrName, searchString, extendedAttr});
		}
		
		if (logger.isLoggable(Level.WARNING)){
			logger.log(Level.WARNING, "searchByLdapAttribute(attrName, searchString, extendedAttr) doesn't use caching !");
		}
		
		Properties props = new Properties();
		
		searchByLdapAttribute(attrName, searchString, extendedAttr, props);
			
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "searchByLdapAttribute");
		}
		return props;
	}

	private Map searchByLdapAttribute(final String attrName, final String searchString, final String extendedAttr, final Map map) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "searchByLdapAttribute", 
					new Object[]{attrName, searchString, extendedAttr, map});
		}
		
		// Must run before the template choice: a value with both quote kinds could not be enclosed
		// by either form.
		checkQuotable(searchString);
		
		String SEARCH_EXPRESSION_FINAL = SEARCH_EXPRESSION;
		if (searchString.indexOf("\"") != -1)
		{
			SEARCH_EXPRESSION_FINAL = SEARCH_EXPRESSION_APOS;
		}
		
		final String xPath = String.format(SEARCH_EXPRESSION_FINAL, attrName, searchString);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("xPath = [" + xPath + "]");			
		}
		
		try{
			// The anonymous action can only see final locals and parameters, which is why xPath
			// and the arguments are declared final. Checked exceptions thrown inside arrive
			// wrapped in PrivilegedActionException.
			ContextManagerFactory.getInstance().runAsSystem(new PrivilegedExceptionAction(){
				public Object run() throws Exception{
					search(xPath, DEFAULT_ATTRIBUTES, extendedAttr, map);
					
					return null;
				}
			});
		}catch (PrivilegedActionException e){
			throw new VMMServiceException(e);
		}		
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "searchByLdapAttribute");
		}
		return map;
	}

	/**
	 * Fetches one account by its unique id with the default attributes and no cache use. An empty
	 * result, including one left by a not-found entity, is returned as null.
	 */
	public Properties getPropertiesByUniqueId(String uniqueId) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "getPropertiesByUniqueId", uniqueId);
		}

		Properties props = new Properties();

		getPropertiesByUniqueId(uniqueId, null, props);

		//remove the object if empty
		if (props.size() == 0) {
			props = null;
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "getPropertiesByUniqueId");
		}
		return props;
	}
	
	/**
	 * A null attributes array falls back to DEFAULT_ATTRIBUTES. The parameter is reassigned, so it
	 * is copied into final_attributes1 for the anonymous action to capture.
	 */
	private Map getPropertiesByUniqueId(final String final_uniqueId, String[] final_attributes, final Map map) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "fetchByUniqueId", new Object[]{final_uniqueId, final_attributes, map});
		}
		
		if (final_attributes == null) {
			final_attributes = DEFAULT_ATTRIBUTES;
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("using default attributes");
			}
		}
		
		final String[] final_attributes1 = final_attributes;
		
		try{
			ContextManagerFactory.getInstance().runAsSystem(new PrivilegedExceptionAction(){
				public Object run() throws Exception{
					fetchByUniqueId(final_uniqueId, final_attributes1, map);
					
					return null;
				}
			});
		}catch (PrivilegedActionException e){
			// Only a not-found cause is swallowed, leaving map unchanged. Every other cause is
			// passed to logger.throwing and rethrown wrapped.
			if (!(e.getCause() instanceof EntityNotFoundException)){
				if (logger.isLoggable(Level.WARNING)){
					logger.throwing(VMMService.class.getName(), "searchByLdapAttribute - search", e);
				}				
				throw new VMMServiceException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "searchByUniqueId");
		}
		
		return map;
	}
	
	/**
	 * Builds a root object holding a PersonAccount entity identified by uniqueId, plus a
	 * PropertyControl listing the attributes. The result of service.get is converted into map with
	 * no extended attribute.
	 */
	private void fetchByUniqueId(String uniqueId, String[] attributes, Map map) 
		throws RemoteException, WIMException {
		
		DataObject searchControl = SDOHelper.createRootDataObject();
		DataObject accountEntity = SDOHelper.createEntityDataObject(searchControl, null, PERSON_ACCOUNT);
		DataObject accountIdentifier = accountEntity.createDataObject("identifier");
		accountIdentifier.set("uniqueId", uniqueId);
		
		DataObject propertyControl = SDOHelper.createControlDataObject(searchControl, null, "PropertyControl");
		
		for (String item : attributes) {
			propertyControl.getList("properties").add(item);
		}
		
		 //Invoke the API
        DataObject accountEntityResult2 = service.get(searchControl);
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Result:" + SDOUtils.getDataGraphAsString(accountEntityResult2));
        }
        
        convert(accountEntityResult2, null, map);
	}
	
	/**
	 * Fetches one account by external name. The request holds a PersonAccount entity with that
	 * identifier, a PropertyControl listing the attributes plus extendedAttr when given, and an
	 * ExternalNameControl. The result of service.get is flattened into map.
	 */
	private void fetch(String externalName, String[] attributes, 
			String extendedAttr, Map map) throws RemoteException, WIMException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "fetch", 
					new Object[]{externalName, attributes, extendedAttr, map});
		}
		
		if (attributes == null) {
			attributes = DEFAULT_ATTRIBUTES;
		}
		
		DataObject searchControl = SDOHelper.createRootDataObject();
		DataObject accountEntity = SDOHelper.createEntityDataObject(searchControl, null, PERSON_ACCOUNT);
		DataObject accountIdentifier = accountEntity.createDataObject("identifier");
		accountIdentifier.set("externalName", externalName);
		
		DataObject propertyControl = SDOHelper.createControlDataObject(searchControl, null, "PropertyControl");
		// Created under the root so it travels with the request. None of its fields are set.
		DataObject externalNameControl = SDOHelper.createControlDataObject(searchControl, null, "ExternalNameControl");

		for (String item : attributes) {
			propertyControl.getList("properties").add(item);
		}
		
		if (extendedAttr != null) {
			propertyControl.getList("properties").add(extendedAttr);
		}
		
		if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Control: " + SDOUtils.getDataGraphAsString(searchControl));
        }
		
		 //Invoke the API
        DataObject accountEntityResult = service.get(searchControl);
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Result:" + SDOUtils.getDataGraphAsString(accountEntityResult));
        }
        
        convert(accountEntityResult, extendedAttr, map);
        
        if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "fetch");
		}
	}
	
	/**
	 * Sends a SearchControl carrying the requested properties and the expression to
	 * service.search, then merges every returned entity into the single map through convert.
	 */
	private void search(String expression, String[] attributes, 
			String extendedAttr, Map map) throws RemoteException, WIMException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "search", 
					new Object[]{expression, attributes, extendedAttr, map});
		}
		
		if (attributes == null) {
			attributes = DEFAULT_ATTRIBUTES;
		}
		
		DataObject searchControl = SDOHelper.createRootDataObject();
		DataObject vmmSearchControl = SDOHelper.createControlDataObject(searchControl, null,
                "SearchControl");
		for (String item : attributes) {
			vmmSearchControl.getList("properties").add(item);
		}
		
		if (extendedAttr != null) {
			vmmSearchControl.getList("properties").add(extendedAttr);
		}
		
		// The expression is set after the property list. Both live on the same control object that
		// service.search receives through the root.
		vmmSearchControl.setString("expression", expression);
		
		if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Control: " + SDOUtils.getDataGraphAsString(vmmSearchControl));
        }
		
		 //Invoke the API
        DataObject returnDataObject = service.search(searchControl);
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Result:" + SDOUtils.getDataGraphAsString(returnDataObject));
        }
        
        convert(returnDataObject, extendedAttr, map);
        
        if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "search");
		}
	}

	
	/**
	 * Rejects a value holding both quote kinds, because the expression can enclose it in only one
	 * kind. A value with only one kind, or none, passes.
	 */
	private static void checkQuotable(String value) throws VMMServiceException {
		if (value.indexOf('"') != -1 && value.indexOf('\'') != -1) {
			throw new VMMServiceException("Search string cannot contain both single and double quotes");
		}
	}
	
	/**
	 * Reads the caller Subject from WSSubject and walks its WSCredential public credentials,
	 * keeping the unique security name of the last one seen. Returns null when there is no subject
	 * or no such credential. Any Throwable becomes VMMServiceException.
	 */
	private String getCallerDN() throws VMMServiceException {
		String dn = null;
		
		try{
			Subject subject = WSSubject.getCallerSubject();
			if (subject != null)
			{
				Set publicCred = subject.getPublicCredentials(WSCredential.class);
				
				Iterator it = publicCred.iterator();
				while(it.hasNext())
				{
					WSCredential cred = (WSCredential)it.next();
					
					dn = cred.getUniqueSecurityName(); // DN
				}
			}
		}catch(Throwable e){
			throw new VMMServiceException(e);
		}
		
		return dn;
	}
	
	/**
	 * Same walk as getCallerDN, but it keeps the security name, which searchByLdapAttribute
	 * compares with a mail value.
	 */
	private String getCallerPrincipal() throws VMMServiceException {
		String principal = null;
		
		try{
			Subject subject = WSSubject.getCallerSubject();
			if (subject != null)
			{
				Set publicCred = subject.getPublicCredentials(WSCredential.class);
				
				Iterator it = publicCred.iterator();
				while(it.hasNext())
				{
					WSCredential cred = (WSCredential)it.next();
					
					principal = cred.getSecurityName();
				}
			}
		}catch(Throwable e){
			throw new VMMServiceException(e);
		}
		
		return principal;
	}
	
	/**
	 * Flattens every non-null entity under "entities" into one map. For each entity it copies the
	 * non-null DEFAULT_ATTRIBUTES values, the type name, the first value of extendedAttr, and the
	 * identifier fields. Later entities overwrite shared keys, while keys a later entity lacks
	 * keep earlier values.
	 */
	private void convert(DataObject dataObject, String extendedAttr, Map map) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "convert", new Object[]{ dataObject, extendedAttr, map});
		}
	
		List<DataObject> personAccounts = dataObject.getList("entities");
		
		for (DataObject personAccount : personAccounts) {
			if (personAccount != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("personAccount " + SDOUtils.getDataGraphAsString(personAccount));
				}
				
				for (String prop : DEFAULT_ATTRIBUTES) {
					String value = null;
					
					try {
						// Any exception while reading one property is logged at FINEST and that
						// property is skipped; the remaining properties are still read.
						value = personAccount.getString(prop);
					} catch (Exception e) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("[" + e.getMessage() + "] for setting prop[" + prop + "]");
						}
					}
					
					if (value != null) {
						map.put(prop, value);
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("setting prop[" + prop + "] value[" + value + "]");
						}
					}
					else
					{
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("null value for prop[" + prop + "]");
						}
					}
				}
				
				
				if (personAccount.getType()!=null){
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("prop type [" + personAccount.getType().getName() + "]");
					}
					// The SDO type name is recorded, with PersonAccount used when the entity
					// reports no type.
					map.put("type", personAccount.getType().getName());
				}else{
					//no type means its a PersonAccount
					map.put("type", PERSON_ACCOUNT);
				}				
				
				//extract extendedAttr
				if (extendedAttr != null) {
					// Only the first element of the extended attribute's list is kept. byte[] and
					// String values are stored as is, and any other type is logged and dropped.
					List attrList = personAccount.getList(extendedAttr);
					Object attrObj = null;
					
					if (attrList != null && attrList.size() > 0) {
						attrObj = attrList.get(0);
							
						if (attrObj != null){
							if (attrObj instanceof byte[]) {
								byte[] attrBytes = (byte[]) attrObj;
					
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("setting prop[" + extendedAttr + "] value is byte [], not being displayed");
								}
					
								map.put(extendedAttr, attrBytes);
							}
							else if(attrObj instanceof String){
								String attrStr = (String) attrObj;
								
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("setting prop[" + extendedAttr + "] value[" + attrStr + "]");
								}
								
								map.put(extendedAttr, attrStr);
							}
							else{
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("Value of extendedAttr [" + extendedAttr + "] is a type we can't handle, type = [" + attrObj.getClass().getName() + "]");
								}
							}
						}
						else{
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Value of extendedAttr [" + extendedAttr + "] is null");
							}
						}
					}
				}
				else{
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("ExtendedAttr is null");
					}
				}

				DataObject accountIdentifier = personAccount.getDataObject("identifier");
				if (accountIdentifier != null) {
					// externalName and repositoryId are copied only when present.
					if (accountIdentifier.getString("externalName") != null) map.put("externalName", accountIdentifier.getString("externalName"));
					if (accountIdentifier.getString("repositoryId") != null) map.put("repositoryId", accountIdentifier.getString("repositoryId"));
					map.put("uniqueId", accountIdentifier.getString("uniqueId"));
					map.put("uniqueName", accountIdentifier.getString("uniqueName"));
				}
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("identifier " + SDOUtils.getDataGraphAsString(accountIdentifier));
				}
			}
			else{
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("personAccount is null in dataObject");
				}
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "convert", map);
		}
	}
	
	/**
	 * Same per-entity extraction as the map form, but each entity gets its own Properties appended
	 * to arrayList. A null entity still appends an empty Properties, so the list grows by exactly
	 * the number of returned entities.
	 */
	private void convert(DataObject dataObject, String extendedAttr, ArrayList<Properties> arrayList) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "convert", new Object[]{ dataObject, extendedAttr});
		}
	
		List<DataObject> personAccounts = dataObject.getList("entities");
		
		for (DataObject personAccount : personAccounts) {
			Properties props = new Properties();
			
			if (personAccount != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("personAccount " + SDOUtils.getDataGraphAsString(personAccount));
				}
				
				for (String prop : DEFAULT_ATTRIBUTES) {
					String value = null;
					
					try {
						value = personAccount.getString(prop);
					} catch (Exception e) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("[" + e.getMessage() + "] for setting prop[" + prop + "]");
						}
					}
					
					if (value != null) {
						props.put(prop, value);
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("setting prop[" + prop + "] value[" + value + "]");
						}
					}
					else
					{
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("null value for prop[" + prop + "]");
						}
					}
				}
				
				
				if (personAccount.getType()!=null){
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("prop type [" + personAccount.getType().getName() + "]");
					}
					props.put("type", personAccount.getType().getName());
				}else{
					//no type means its a PersonAccount
					props.put("type", PERSON_ACCOUNT);
				}				
				
				//extract extendedAttr
				if (extendedAttr != null) {
					List attrList = personAccount.getList(extendedAttr);
					Object attrObj = null;
					
					if (attrList != null && attrList.size() > 0) {
						attrObj = attrList.get(0);
							
						if (attrObj != null){
							if (attrObj instanceof byte[]) {
								byte[] attrBytes = (byte[]) attrObj;
					
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("setting prop[" + extendedAttr + "] value is byte [], not being displayed");
								}
					
								props.put(extendedAttr, attrBytes);
							}
							else if(attrObj instanceof String){
								String attrStr = (String) attrObj;
								
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("setting prop[" + extendedAttr + "] value[" + attrStr + "]");
								}
								
								props.put(extendedAttr, attrStr);
							}
							else{
								if (logger.isLoggable(Level.FINEST)) {
									logger.finest("Value of extendedAttr [" + extendedAttr + "] is a type we can't handle, type = [" + attrObj.getClass().getName() + "]");
								}
							}
						}
						else{
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Value of extendedAttr [" + extendedAttr + "] is null");
							}
						}
					}
				}
				else{
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("ExtendedAttr is null");
					}
				}

				DataObject accountIdentifier = personAccount.getDataObject("identifier");
				if (accountIdentifier != null) {
					if (accountIdentifier.getString("externalName") != null) props.put("externalName", accountIdentifier.getString("externalName"));
					if (accountIdentifier.getString("repositoryId") != null) props.put("repositoryId", accountIdentifier.getString("repositoryId"));
					props.put("uniqueId", accountIdentifier.getString("uniqueId"));
					props.put("uniqueName", accountIdentifier.getString("uniqueName"));
				}
				
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("identifier " + SDOUtils.getDataGraphAsString(accountIdentifier));
				}
			}
			else{
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("personAccount is null in dataObject");
				}
			}
			
			arrayList.add(props);
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "convert", arrayList);
		}
	}
	
	/**
	 * List-returning twin of the map search: it sends the same SearchControl request, but convert
	 * appends one Properties per returned entity.
	 */
	private void search(String expression, String[] attributes, 
			String extendedAttr, ArrayList<Properties> arrayList) throws RemoteException, WIMException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "search", 
					new Object[]{expression, attributes, extendedAttr, arrayList});
		}
		
		if (attributes == null) {
			attributes = DEFAULT_ATTRIBUTES;
		}
		
		DataObject searchControl = SDOHelper.createRootDataObject();
		DataObject vmmSearchControl = SDOHelper.createControlDataObject(searchControl, null,
                "SearchControl");
		for (String item : attributes) {
			vmmSearchControl.getList("properties").add(item);
		}
		
		if (extendedAttr != null) {
			vmmSearchControl.getList("properties").add(extendedAttr);
		}
		
		vmmSearchControl.setString("expression", expression);
		
		if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Control: " + SDOUtils.getDataGraphAsString(vmmSearchControl));
        }
		
		 //Invoke the API
        DataObject returnDataObject = service.search(searchControl);
        if (logger.isLoggable(Level.FINEST)) {
        	logger.finest("Search Result:" + SDOUtils.getDataGraphAsString(returnDataObject));
        }
        
        convert(returnDataObject, extendedAttr, arrayList);
        
        if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "search");
		}
	}

	/**
	 * Exact-match search over several attributes with the default properties and no extended
	 * attribute. The results go into a fresh list.
	 */
	public ArrayList<Properties> searchByLdapAttributes(String[] attrName, String searchString) throws VMMServiceException {
		return searchByLdapAttributes(attrName, searchString, null, null, new ArrayList<Properties>(), WILDCARD_NONE);
	}
	
	public ArrayList<Properties> searchByLdapAttributes(final String[] attrNames, final String searchString, final String[] attributes, 
			final String extendedAttr, final ArrayList<Properties> propertyList, final int wildcardPref) throws VMMServiceException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(VMMService.class.getName(), "searchByLdapAttributes",
					new Object[]{searchString, Integer.toString(wildcardPref)});
		}
		
		// The quote check and template choice look at the raw searchString; the added * characters
		// never affect quoting.
		checkQuotable(searchString);
		
		StringBuffer sb = new StringBuffer(SEARCH_EXPRESSION_PER);
		String SEARCH_EXPRESSION_ATTR_FINAL = SEARCH_EXPRESSION_ATTR;
		if (searchString.indexOf("\"") != -1)
		{
			SEARCH_EXPRESSION_ATTR_FINAL = SEARCH_EXPRESSION_ATTR_APOS;
		}
		
		if (attrNames != null && attrNames.length > 0) {
			final String xPath;
			String search = null;
			
			switch(wildcardPref) {
				case WILDCARD_FULL:
					search = "*" + searchString + "*";
					break;
				case WILDCARD_TRAILING:
					search = searchString + "*";
					break;
				case WILDCARD_NONE:
				default:
					search = searchString;
					break;
			}

			sb.append(" and (");
			String prefix = null;

			for (int x = 0; x < attrNames.length; ++x) {
				// Null or empty attribute names add no test.
				if (attrNames[x] == null || attrNames[x].length() <= 0) continue;
				sb.append(String.format(SEARCH_EXPRESSION_ATTR_FINAL, attrNames[x], search));				
				if (x+1 < attrNames.length) sb.append(" or ");
			}
			
			sb.append(" )");
			
			xPath = sb.toString();
			
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("xPath = [" + xPath + "]");			
			}
			
			try{
				ContextManagerFactory.getInstance().runAsSystem(new PrivilegedExceptionAction(){
					public Object run() throws Exception{
						// A caller-supplied attributes array is requested from the service, but
						// convert still copies only DEFAULT_ATTRIBUTES plus extendedAttr into each
						// result.
						if (attributes != null)
						{
							search(xPath, attributes, extendedAttr, propertyList);
						}
						else
						{
							search(xPath, DEFAULT_ATTRIBUTES, extendedAttr, propertyList);
						}
						
						return null;
					}
				});
			}catch (PrivilegedActionException e){
				// Every failure is wrapped and rethrown, so matches appended before the failure
				// may remain in propertyList.
				if (logger.isLoggable(Level.WARNING)){
					logger.throwing(VMMService.class.getName(), "searchByLdapAttributes - search", e);
				}
				throw new VMMServiceException(e);
			}			
		}
				
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(VMMService.class.getName(), "searchByLdapAttributes");
		}
		
		return propertyList;
	}
}
