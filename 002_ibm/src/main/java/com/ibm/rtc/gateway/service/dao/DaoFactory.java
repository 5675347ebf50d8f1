/*
 * Hands out one shared instance of each DAO. The factory itself is created when the class loads,
 * and each getter builds its DAO on first call and returns that same object afterwards. The
 * holders are public static fields, so every factory shares them and other code can read or set
 * them directly; a getter only creates a new DAO while its field is null.
 */
package com.ibm.rtc.gateway.service.dao;

public class DaoFactory {

	/**
	 * Created eagerly, so getInstance never returns null; ConnectorDao calls it from its static
	 * initializers.
	 */
	public static DaoFactory _instance = new DaoFactory();
	/**
	 * Each holder stays null until its getter's first call; e.g. the first getConnectorDao call
	 * finds _connectorDao null and stores a new ConnectorDao, and every later call returns that
	 * object.
	 */
	public static AclEntryDao _aclEntryDao = null;
	public static CommunityDao _communityDao = null;
	public static ConnectorDao _connectorDao = null;
	public static MessageHandlerDao _messageHandlerDao = null;
	public static BlackListDao _blackListDao = null;
	public static ProviderDao _providerDao = null;
	public static DomainDao _domainDao = null;
	public static RouteDao _routeDao = null;
	public static CacheDao _cacheDao = null;
	public static CmDao _cmdao = null;
	public static ConnectionDao _connectionDao = null;
	public static ConnpropDao _connpropDao = null;
	public static HandpropDao _handpropDao = null;
	public static ConnectorpropDao _connectorpropDao = null;
	public static CommpropDao _commpropdao = null;
	
	public static DaoFactory getInstance(){
		return _instance;
	}

	public AclEntryDao getAclEntryDao(){
		if (_aclEntryDao == null)
			_aclEntryDao = new AclEntryDao();
		return _aclEntryDao;
	}
	
	public DomainDao getDomainDao() {
		if (_domainDao == null)
			_domainDao = new DomainDao();
		return _domainDao;
	}
	
	public CommunityDao getCommunityDao(){
		if (_communityDao == null)
			_communityDao = new CommunityDao();
		return _communityDao;
	}
	
	/**
	 * ConnectorDao's static fields call getCommunityDao and getProviderDao, so the first
	 * ConnectorDao built here also creates those two DAOs if they don't exist yet.
	 */
	public ConnectorDao getConnectorDao(){
		if (_connectorDao == null)
			_connectorDao = new ConnectorDao();
		return _connectorDao;
	}

	public MessageHandlerDao getMessageHandlerDao(){
		if (_messageHandlerDao == null)
			_messageHandlerDao = new MessageHandlerDao();
		return _messageHandlerDao;
	}
	
	public BlackListDao getBlackListDao(){
		if (_blackListDao == null)
			_blackListDao = new BlackListDao();
		return _blackListDao;
	}
	
	public ProviderDao getProviderDao(){
		if (_providerDao == null)
			_providerDao = new ProviderDao();
		return _providerDao;
	}
	
	public RouteDao getRouteDao() {
		if (_routeDao == null)
			_routeDao = new RouteDao();
		return _routeDao;
	}
	
	public CacheDao getCacheDao() {
		if (_cacheDao == null)
			_cacheDao = new CacheDao();
		return _cacheDao;
	}
	
	public CmDao getCMDao() {
		if (_cmdao == null)
			_cmdao = new CmDao();
		return _cmdao;
	}
	
	public ConnectionDao getConnectionDao(){
		if (_connectionDao == null)
			_connectionDao = new ConnectionDao();
		return _connectionDao;
	}

	public ConnpropDao getConnpropDao(){
		if (_connpropDao == null)
			_connpropDao = new ConnpropDao();
		return _connpropDao;
	}

	public HandpropDao getHandpropDao(){
		if (_handpropDao == null)
			_handpropDao = new HandpropDao();
		return _handpropDao;
	}

	public ConnectorpropDao getConnectorpropDao(){
		if (_connectorpropDao == null)
			_connectorpropDao = new ConnectorpropDao();
		return _connectorpropDao;
	}
	
	public CommpropDao getCommpropDao(){
		if (_commpropdao == null)
			_commpropdao = new CommpropDao();
		return _commpropdao;
	}
	
}
