/*
 * Reads and changes the gateway's stored configuration for restricted domains, session limits,
 * protocol connectors, routes, communities, message handlers and RTC server connections,
 * translating between the admin model objects and the service DTOs and BOs. Reads go through
 * shared singletons such as ConfigBo.getInstance() and CommunityBo.getInstance(), and the create*
 * helpers rebuild each result as a fresh model object. Writes follow one pattern: build a BO,
 * either empty or wrapping a DTO found by uid, copy fields from the model with an update*Bo
 * helper, then call insert, update or delete. The helpers diff domains, ACL members and custom
 * properties, so only additions and removals are sent to the BO. initialize starts the config
 * service and registers the plugin registry listener, and shutdown removes that listener.
 */
package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import com.ibm.rtc.gateway.admin.client.WASClient;
import com.ibm.rtc.gateway.admin.exception.InvalidCommunityUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidDomainNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerUIDListException;
import com.ibm.rtc.gateway.admin.exception.InvalidProtocolConnectorUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRTCServerUIDException;
import com.ibm.rtc.gateway.admin.exception.InvalidRouteUIDException;
import com.ibm.rtc.gateway.admin.exception.SaveException;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanObjectUpdater;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanService;
import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.ProtocolType;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Transport;
import com.ibm.rtc.gateway.admin.service.pojoimpl.CommunityImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.CustomPropertiesSupport;
import com.ibm.rtc.gateway.admin.service.pojoimpl.CustomPropertyImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.JMXRemotableList;
import com.ibm.rtc.gateway.admin.service.pojoimpl.MessageHandlerImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.RTCServerImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.RouteImpl;
import com.ibm.rtc.gateway.admin.util.AdminUtil;
import com.ibm.rtc.gateway.admin.util.DomSerializer;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.dto.interfaces.Route;
import com.ibm.rtc.gateway.service.bo.CommunityBo;
import com.ibm.rtc.gateway.service.bo.ConfigBo;
import com.ibm.rtc.gateway.service.bo.ConnectionBo;
import com.ibm.rtc.gateway.service.bo.ConnectorBo;
import com.ibm.rtc.gateway.service.bo.MessageHandlerBo;
import com.ibm.rtc.gateway.service.bo.PluginRegistryListener;
import com.ibm.rtc.gateway.service.bo.RouteBo;
import com.ibm.rtc.gateway.service.dto.CommunityDto;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.eclipse.core.runtime.IExtensionRegistry;

public class MBeanConfigurationManagerImpl implements ConfigurationManager,
		RTCMBeanObjectUpdater, RTCMBeanScriptHelper, RTCMBeanService {

	/**
	 * Fully qualified class name, used both as the logger name and as the source class in
	 * entering, exiting and log calls.
	 */
	private static final String THECLASS = MBeanConfigurationManagerImpl.class
			.getName();

	/**
	 * The second argument names the resource bundle, so strings such as
	 * "info.serviceHasNoConnectors" passed to info() are bundle keys, not literal text.
	 */
	private static final Logger logger = Logger.getLogger(THECLASS,
			"com.ibm.rtc.gateway.admin.mbean.pojoimpl.pojoimpl"); //$NON-NLS-1$

	/**
	 * Shared empty list handed to createCapability so that the IM and PRESENCE capabilities of a
	 * built route get no ACL users or groups.
	 */
	private static List EMPTYLIST = new ArrayList(0);

	/* **************************************************** */
	/*
	 * ConfigurationManager implementation
	 */

	public List getRestrictedDomains() throws RemoteException {
		// Wraps the blacklist array from the shared ConfigBo as a fixed-size List view.
		return Arrays.asList(ConfigBo.getInstance().getBlackList());
	}

	public void addRestrictedDomain(String domainName) throws RemoteException {
		// Writes use a fresh ConfigBo: create() loads the current configuration, the change is
		// applied, and update() stores it; update() must come last or the change is not persisted.
		ConfigBo bo = new ConfigBo();
		bo.create();
		bo.addBlackListDomains(Arrays.asList(new String[] { domainName }));
		bo.update();
	}

	public void deleteRestrictedDomain(String domainName)
			throws RemoteException, InvalidDomainNameException {

		ConfigBo bo = new ConfigBo();
		bo.create();
		// Removal is by value, wrapped in a one-element list to match the BO's list-based API.
		bo.removeBlackListDomains(Arrays.asList(new String[] { domainName }));
		bo.update();
	}

	public void setRestrictedDomainsString(String domainList)
			throws RemoteException, IllegalArgumentException {

		// Current domains come from the stored configuration, so the diff below is against what is
		// saved, not against any cached client state.
		List currentDomains = getRestrictedDomains();

		List resolvedToRemove = new ArrayList();
		List resolvedToAdd = new ArrayList();

		// Fills resolvedToAdd and resolvedToRemove from the requested list and the current one;
		// for example, current {a, b} with a requested list naming b and c would yield add {c} and
		// remove {a}.
		AdminUtil.resolveDomainListUpdates(domainList, currentDomains,
				resolvedToAdd, resolvedToRemove);

		// When the requested list matches the stored one, nothing is written and no ConfigBo is
		// created.
		if (resolvedToAdd.size() > 0 || resolvedToRemove.size() > 0) {
			ConfigBo bo = new ConfigBo();
			bo.create();
			// Removals are applied before additions on the same BO, and a single update() persists
			// both.
			if (resolvedToRemove.size() > 0) {
				bo.removeBlackListDomains(resolvedToRemove);
			}
			if (resolvedToAdd.size() > 0) {
				bo.addBlackListDomains(resolvedToAdd);
			}

			bo.update();
		}
	}

	public String getRestrictedDomainsString() throws RemoteException {
		// Joins the current domain list through AdminUtil and returns it as a String.
		return AdminUtil.concatDomainList(getRestrictedDomains()).toString();
	}

	public int getMaxPresenceSessions() throws RemoteException {
		return ConfigBo.getInstance().getMaxSubscriptions();
	}

	public void setMaxPresenceSessions(int maxPresenceSessions)
			throws RemoteException {

		ConfigBo bo = new ConfigBo();
		bo.create();
		bo.setMaxSubscriptions(maxPresenceSessions);
		bo.update();
	}

	public int getMaxIMSessions() throws RemoteException {
		return ConfigBo.getInstance().getMaxIMSessions();
	}

	public void setMaxIMSessions(int maxIMSessions) throws RemoteException {

		ConfigBo bo = new ConfigBo();
		bo.create();
		bo.setMaxIMSessions(maxIMSessions);
		bo.update();
	}

	public List getProtocolConnectors() throws RemoteException {

		// Each PConnector from the shared configuration is mapped to a new ProtocolConnectorImpl
		// in the same order.
		List connectors = ConfigBo.getInstance().getConnectors();
		List results = new ArrayList(connectors.size());

		for (int i = 0; i < connectors.size(); i++) {
			results.add(createProtocolConnector((PConnector) connectors.get(i)));
		}

		return results;
	}

	public ProtocolConnector getProtocolConnector(final String connectorUid)
			throws RemoteException, InvalidProtocolConnectorUIDException {

		// Throws InvalidProtocolConnectorUIDException when no configured connector has this uid.
		PConnector dto = getConnectorDtoByUid(connectorUid);
		return createProtocolConnector(dto);
	}

	public void addProtocolConnector(final ProtocolConnector connector)
			throws RemoteException {

		// create() with no argument starts a new connector; insert() adds it rather than updating
		// an existing one.
		ConnectorBo bo = new ConnectorBo();
		bo.create();

		updateConnectorBo(bo, connector);
		bo.insert();
	}

	public void updateProtocolConnector(final ProtocolConnector connector)
			throws RemoteException, InvalidProtocolConnectorUIDException {

		// Looks up the stored connector first so that the BO wraps it; an unknown uid fails here
		// before anything is changed.
		PConnector existing = getConnectorDtoByUid(connector.getUid());
		ConnectorBo bo = new ConnectorBo();
		bo.create(existing);
		updateConnectorBo(bo, connector);
		bo.update();
	}

	/* *************************************************************** */
	/*
	 * Message Handler management
	 */
	private MessageHandler createMessageHandler(
			com.ibm.rtc.gateway.dto.interfaces.MessageHandler handler)
			throws RemoteException {

		// Builds a client-side MessageHandlerImpl from a server DTO: plugin id becomes the J2EE
		// name and the DTO priority becomes the order.
		MessageHandlerImpl pmh = new MessageHandlerImpl();
		pmh.setJ2EEName(handler.getPluginID());
		pmh.setName(handler.getName());
		pmh.setUid(handler.getUId());
		pmh.setMandatory(handler.isMandatory());
		pmh.setOrder(handler.getPriority());
		pmh.setEnabled(handler.isEnabled());

		MessageHandlerType type = handler.getMessageHandlerType();
		// A missing server type is treated as UNDEFINED so the decode below always gets a value.
		if (type == null) {
			type = MessageHandlerType.UNDEFINED;
		}

		// Convert from server to client type

		com.ibm.rtc.gateway.admin.model.MessageHandlerType mhType = (com.ibm.rtc.gateway.admin.model.MessageHandlerType) (Object) com.ibm.rtc.gateway.admin.model.MessageHandlerType
				.decode(type.getType(),
						com.ibm.rtc.gateway.admin.model.MessageHandlerType.class);

		// Custom properties are copied after the scalar fields; createCustomProperties ignores a
		// null or empty collection.
		pmh.setType(mhType);
		createCustomProperties(pmh, handler.getCustomProperties());
		return pmh;

	}

	public void deleteProtocolConnector(final String connectorUid)
			throws RemoteException, InvalidProtocolConnectorUIDException {

		// Resolves the uid against the configured connectors before deleting, so an unknown uid
		// throws instead of deleting nothing.
		PConnector existing = getConnectorDtoByUid(connectorUid);
		ConnectorBo bo = new ConnectorBo();
		bo.create(existing);
		bo.delete();
	}

	private void updateConnectorBo(final ConnectorBo bo, ProtocolConnector pc)
			throws RemoteException {

		// Copies name, implementation class and protocol from the model, then diffs custom
		// properties against those currently on the BO's connector.
		bo.setConnectorClass(pc.getImplClass());
		bo.setName(pc.getName());
		bo.setProtocolType(pc.getProtocol().getEnumValue());

		/* Handle any added or removed custom properties */
		List added = new ArrayList();
		List removed = new ArrayList();

		// Compares the BO's existing properties with the model's list: names missing from the
		// model go to removed, new or changed properties go to added.
		updateCustomPropertiesBo(bo.getProtocolConnector()
				.getCustomProperties(), pc.getCustomProperties(), added,
				removed);

		// Added and changed properties are written before removals; each call is skipped when its
		// list is empty.
		if (added.size() > 0) {
			bo.putCustomProperties(added);
		}
		if (removed.size() > 0) {
			bo.removeCustomProperties(removed);
		}
	}

	private PConnector getConnectorDtoByUid(String uid)
			throws InvalidProtocolConnectorUIDException {
		// Linear scan by uid over the configured connectors; uid must be non-null because equals
		// is called on it.
		List connectors = ConfigBo.getInstance().getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			PConnector connector = (PConnector) connectors.get(i);
			if (uid.equals(connector.getUId())) {
				return connector;
			}
		}
		throw new InvalidProtocolConnectorUIDException(uid);
	}

	public List getRoutes() throws RemoteException {

		// A null route collection from RouteBo is treated as empty, giving an empty result list.
		Collection routes = new RouteBo().getRoutes();

		List results = new ArrayList(routes != null ? routes.size() : 0);
		if (routes != null) {
			for (Iterator ii = routes.iterator(); ii.hasNext();) {
				Route route = (Route) ii.next();
				results.add(createRoute(route));
			}
		}
		return results;
	}

	public com.ibm.rtc.gateway.admin.model.Route getRoute(String routeGuid)
			throws RemoteException, InvalidRouteUIDException {

		// Throws InvalidRouteUIDException when no stored route has this uid, including when
		// routeGuid is null.
		Route route = getRouteDtoByUid(routeGuid);
		return createRoute(route);
	}

	public void addRoute(com.ibm.rtc.gateway.admin.model.Route route)
			throws RemoteException {

		// A route without a source is ignored without error.
		Community iSource = route.getSource();
		Community iDestination = route.getDestination();

		if (iSource == null) {
			return;
		}

		// Source and destination are resolved by community name, not uid.
		CommunityDto dto = CommunityBo.getInstance().getByName(
				iSource.getName());
		com.ibm.collaboration.realtime.gateway.dto.Community dtoDestination = CommunityBo
				.getInstance().getByName(iDestination.getName());

		// Routes whose destination is the internal community are not stored; the call returns
		// without error.
		if (dtoDestination.isInternalCommunity()) {
			return;
		}

		// RouteBo.getInstance keys the route by its two communities; the model's settings are
		// copied in and update() stores them.
		final RouteBo bo = RouteBo.getInstance(dto, dtoDestination);
		updateRouteBo(bo, route);
		bo.update();
	}

	public void updateRoute(com.ibm.rtc.gateway.admin.model.Route route)
			throws RemoteException, InvalidRouteUIDException {

		// The update is silently skipped when no internal community exists, when the route has no
		// source, or when the destination is the internal community.
		if (CommunityBo.getInstance().getInternalCommunity() == null) {
			return;
		}

		if (route.getSource() == null) {
			return;
		}

		com.ibm.collaboration.realtime.gateway.dto.Community dto = CommunityBo
				.getInstance().getByUId(route.getDestination().getUid());
		if (dto.isInternalCommunity()) {
			return;
		}

		// The stored route is found by uid, then its BO is obtained from its internal and external
		// community uids.
		final RouteBo bo = getRouteBoByDto(getRouteDtoByUid(route.getUid()));
		updateRouteBo(bo, route);
		bo.update();
	}

	private RouteBo getRouteBoByDto(Route route)
			throws InvalidRouteUIDException {
		// A route BO is identified by its pair of community uids rather than by the route's own
		// uid.
		return RouteBo.getInstance(route.getInternalCommunityUid(), route
				.getExternalCommunityUid());
	}

	private Route getRouteDtoByUid(final String uid)
			throws InvalidRouteUIDException {
		// Reads the full route collection and returns the first route with a matching uid; a null
		// collection or null uid falls through to the exception.
		Collection routes = new RouteBo().getRoutes();
		if (routes != null && uid != null) {
			for (Iterator ii = routes.iterator(); ii.hasNext();) {
				Route route = (Route) ii.next();
				if (uid.equals(route.getUId())) {
					return route;
				}
			}
		}
		throw new InvalidRouteUIDException(uid);
	}

	private void updateRouteBo(final RouteBo bo,
			com.ibm.rtc.gateway.admin.model.Route route)
			throws RemoteException {

		// The ALL capability's source ACL carries the route's users and groups, while the IM and
		// PRESENCE capabilities only supply session limits.
		bo.setEnabled(route.isEnabled());

		Capability capability = route.getCapability(GatewayCapability.ALL);
		Acl acl = capability.getSourceAcl();
		bo.setMaximumIMSessions(route.getCapability(GatewayCapability.IM)
				.getSessionCount());
		bo.setMaximumPresenceSessions(route.getCapability(
				GatewayCapability.PRESENCE).getSessionCount());

		/* Save current users and groups */
		Collection currentUsers = bo.getUsers();
		Collection currentGroups = bo.getGroups();

		Map assignList = new HashMap();
		Map removeList = new HashMap();

		// Example: current users {a, b} and ACL users {b, c} put c in assignList and a in
		// removeList; only the key sets are used.
		determineChanges(currentUsers,
				acl.getUsers(0, acl.getNumberOfUsers()), assignList, removeList);

		if (assignList.size() > 0) {
			bo.assignUsers(assignList.keySet(), null);
		}

		if (removeList.size() > 0) {
			bo.removeUsers(removeList.keySet());
		}

		// Fresh maps are needed for groups so that user entries do not leak into the group assign
		// and remove calls.
		assignList = new HashMap();
		removeList = new HashMap();

		determineChanges(currentGroups, acl.getGroups(0, acl.getNumberOfGroups()),
				assignList, removeList);

		if (assignList.size() > 0) {
			bo.assignGroups(assignList.keySet(), null);
		}

		if (removeList.size() > 0) {
			bo.removeGroups(removeList.keySet());
		}
	}

	/**
	 * Puts every item of list1 that is not in list2 into resultMap, with a
	 * counter.
	 */
	private void noteDiff(Collection list1, Collection list2, Map resultMap) {
		int count;
		Integer m;
		Object itemFromList1;
		// Adds to resultMap each element of list1 that list2 does not contain, using the
		// collection's contains, so matching follows equals.
		for (Iterator iterator = list1.iterator(); iterator.hasNext();) {
			itemFromList1 = iterator.next();
			if (!list2.contains(itemFromList1)) {
				m = (Integer) resultMap.get(itemFromList1);
				if (m == null) {
					m = new Integer(1);
				}
				count = m.intValue();
				resultMap.put(itemFromList1, new Integer(count + 1));
			}
		}
	}

	/**
	 * Collects the items to add (in newList only) and to remove (in current
	 * only).
	 */
	private void determineChanges(Collection current, List newList,
			Map added, Map removed) {

		// newList -> current
		noteDiff(newList, current, added);

		// current -> newList
		noteDiff(current, newList, removed);

	}

	private void reduceRemovedList(Map m, int total) {
		Object key;
		for (Iterator iterator = m.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			if (((Integer) m.get(key)).intValue() != total) {
				m.remove(key);
			}
		}
	}

	/**
	 * @param usr
	 *            Collection of Strings added as users to the source ACL
	 * @param grp
	 *            Collection of Strings added as groups to the source ACL
	 */
	private void createCapability(Capability tgtCap, long sessionCount,
			boolean enabled, Collection usr, Collection grp)
			throws RemoteException {

		// The long session count is narrowed to int; createRoute passes -1 for the ALL capability.
		tgtCap.setSessionCount((int) sessionCount);
		tgtCap.setEnabled(enabled);

		// Users and groups are appended to the capability's source ACL; a null collection adds
		// nothing.
		Acl tgtAcl = tgtCap.getSourceAcl();
		if (usr != null) {
			for (Iterator iterator = usr.iterator(); iterator.hasNext();) {
				tgtAcl.addUser((String) iterator.next());
			}
		}
		if (grp != null) {
			for (Iterator iterator = grp.iterator(); iterator.hasNext();) {
				tgtAcl.addGroup((String) iterator.next());
			}
		}
	}

	private com.ibm.rtc.gateway.admin.model.Route createRoute(Route route)
			throws RemoteException {

		// Builds a model route from a stored one: uid, source and destination communities, then
		// one capability per kind.
		RouteImpl newRoute = new RouteImpl();

		RouteBo bo = getRouteBoByDto(route);

		newRoute.setUid(route.getUId());

		// The internal community becomes the source and the external one the destination; an
		// unknown uid throws InvalidCommunityUIDException.
		newRoute.setSource(createCommunity(getCommunityDtoByUid(route
				.getInternalCommunityUid())));

		newRoute.setDestination(createCommunity(getCommunityDtoByUid(route
				.getExternalCommunityUid())));

		createCapability(newRoute.getCapability(GatewayCapability.IM), route
				.getMaximumIMSessions(), route.isEnabled(), EMPTYLIST,
				EMPTYLIST);

		createCapability(newRoute.getCapability(GatewayCapability.PRESENCE),
				route.getMaximumPresenceSessions(), route.isEnabled(),
				EMPTYLIST, EMPTYLIST);

		// Only the ALL capability receives the route's users and groups, read live from the
		// route's BO.
		createCapability(newRoute.getCapability(GatewayCapability.ALL), -1,
				route.isEnabled(), bo.getUsers(), bo.getGroups());

		// The enabled flag set last comes from the BO's route, overriding anything set earlier on
		// newRoute.
		newRoute.setEnabled(bo.getRoute().isEnabled());

		return newRoute;
	}

	public void deleteRoute(final String routeGuid) throws RemoteException,
			InvalidRouteUIDException {

		Collection routes = new RouteBo().getRoutes();
		Route route;
		// Scans for the route with this uid, deletes it through the BO keyed by its two community
		// uids, and returns; no match, a null collection or a null guid throws
		// InvalidRouteUIDException.
		if (routes != null && routeGuid != null) {
			for (Iterator ii = routes.iterator(); ii.hasNext();) {
				route = (Route) ii.next();
				if (routeGuid.equals(route.getUId())) {
					new RouteBo();

					RouteBo.getInstance(route.getInternalCommunityUid(),
							route.getExternalCommunityUid()).delete();
					return;
				}
			}
		}
		throw new InvalidRouteUIDException(routeGuid);
	}

	public List getCommunities() throws RemoteException {

		Collection communities = CommunityBo.getInstance().getCommunities();
		// Results go into a JMXRemotableList; a null community collection gives an empty list.
		List results = new JMXRemotableList();
		com.ibm.collaboration.realtime.gateway.dto.Community community;
		if (communities != null) {
			for (Iterator iterator = communities.iterator(); iterator.hasNext();) {
				community = (com.ibm.collaboration.realtime.gateway.dto.Community) iterator
						.next();
				results.add(createCommunity(community));
			}
		}
		return results;
	}

	public Community getCommunity(final String communityUid)
			throws RemoteException, InvalidCommunityUIDException {

		com.ibm.collaboration.realtime.gateway.dto.Community dto = getCommunityDtoByUid(communityUid);
		return createCommunity(dto);
	}

	public void addCommunity(Community community) throws RemoteException {

		// CommunityBo.create() with no argument starts a new community that insert() adds.
		CommunityBo bo = CommunityBo.create();

		updateCommunityBo(bo, community);
		bo.insert();
	}

	public void updateCommunity(Community community) throws RemoteException,
			InvalidCommunityUIDException {

		com.ibm.collaboration.realtime.gateway.dto.Community dto = getCommunityDtoByUid(community
				.getUid());

		// create(dto) wrapping an existing community; a null BO is reported as an invalid uid.
		CommunityBo bo = CommunityBo.create(dto);
		if (bo == null) {
			throw new InvalidCommunityUIDException(community.getUid());
		}
		updateCommunityBo(bo, community);
		bo.update();
	}

	/**
	 * Delete the community indicated.
	 */
	public void deleteCommunity(String communityUid) throws RemoteException,
			InvalidCommunityUIDException {

		// Fails with InvalidCommunityUIDException either when the uid matches no community or when
		// no BO can be built for it.
		com.ibm.collaboration.realtime.gateway.dto.Community dto = getCommunityDtoByUid(communityUid);

		CommunityBo bo = CommunityBo.create(dto);
		if (bo == null) {
			throw new InvalidCommunityUIDException(communityUid);
		}
		bo.delete();
	}

	/* ************************ end of community methods ******************* */

	/**
	 * @throws InvalidCommunityUIDException
	 *             if no community has the given uid
	 */
	private com.ibm.collaboration.realtime.gateway.dto.Community getCommunityDtoByUid(
			String communityUid) {
		// InvalidCommunityUIDException is thrown here without a throws clause, so it must be an
		// unchecked exception type.
		final com.ibm.collaboration.realtime.gateway.dto.Community dto = CommunityBo
				.getInstance().getByUId(communityUid);
		if (dto == null) {
			throw new InvalidCommunityUIDException(communityUid);
		}
		return dto;
	}

	private void updateCommunityBo(final CommunityBo bo, Community community)
			throws RemoteException {

		List added = new ArrayList();
		List removed = new ArrayList();

		// A community with no stored domains is treated as having an empty list so the diff still
		// works.
		Collection cDomains = bo.getCommunity().getDomains();

		if (cDomains == null) {
			cDomains = new ArrayList(0);
		}

		// The model's domains are compared with the stored ones, filling added and removed.
		AdminUtil.resolveDomainListUpdates(community.getDomains().iterator(),
				cDomains, added, removed);
		if (added.size() > 0) {
			bo.addDomains(added);
		}
		if (removed.size() > 0) {
			bo.removeDomains(removed);
		}

		bo.setName(community.getName());
		bo.setInternalCommunity(community.isInternal());
		bo.setClearingHouse(community.isClearingHouse());

		// With no connector on the model, the first configured connector is used; if none is
		// configured, only an INFO message is logged and the connector is left unset.
		ProtocolConnector pc = community.getProtocolConnector();
		if (pc != null) {
			bo.setProtocolConnector(getConnectorDtoByUid(pc.getUid()));
		} else {

			List connectors = ConfigBo.getInstance().getConnectors();
			if (connectors == null || connectors.size() == 0) {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("info.serviceHasNoConnectors"); //$NON-NLS-1$
				}
			} else {
				bo.setProtocolConnector((PConnector) connectors.get(0));
			}
		}

		/* Copy over the RTC server */
		if (bo.getCommunity().getConnection() == null) {
			List servers = community.getRTCServers();

			ConnectionBo cbo = ConnectionBo.create();
			if (servers.size() > 0) {
				updateConnectionBo(cbo, (RTCServer) servers.get(0));
			}
			bo.setConnection(cbo);
		}

		/* Copy over any custom properties */

		added = new ArrayList();
		removed = new ArrayList();

		updateCustomPropertiesBo(((CommunityDto) bo.getCommunity())
				.getCustomProperties(), community.getCustomProperties(), added,
				removed);

		if (added.size() > 0) {
			bo.putCustomProperties(added);
		}
		if (removed.size() > 0) {
			bo.removeCustomProperties(removed);
		}

	}

	/**
	 * Maps a stored community to a CommunityImpl, including its connector, custom properties,
	 * domains and exactly one RTC server.
	 */
	private Community createCommunity(
			com.ibm.collaboration.realtime.gateway.dto.Community community)
			throws RemoteException {

		CommunityImpl newCommunity = new CommunityImpl();
		newCommunity.setClearingHouse(community.isClearingHouse());
		newCommunity.setInternal(community.isInternalCommunity());
		newCommunity.setName(community.getName());
		newCommunity.setUid(community.getUId());
		// The protocol connector is optional; it is copied only when present.
		PConnector pc = (PConnector) community.getProtocolConnector();
		if (pc != null) {
			newCommunity.setProtocolConnector(createProtocolConnector(pc));
		}

		createCustomProperties(newCommunity,
				((CommunityDto) community).getCustomProperties());

		Collection domains = community.getDomains();
		if (domains != null) {
			newCommunity.getDomains().addAll(domains);
		}
		// A server is added even when the community has no connection, in which case
		// createRTCServer returns an empty RTCServerImpl.
		newCommunity.addRTCServer(createRTCServer(newCommunity.getName(), true,
				(com.ibm.rtc.gateway.dto.interfaces.RTCServer) community
						.getConnection()));

		return newCommunity;
	}

	/* ********************************************************************* */
	/*
	 * Message Handler Config
	 */

	public List getMessageHandlers() throws RemoteException {

		// Handlers keep the order returned by getOrderedHandlers; a null collection gives an empty
		// list.
		Collection handlers = MessageHandlerBo.getOrderedHandlers();
		final JMXRemotableList results = new JMXRemotableList();

		com.ibm.rtc.gateway.dto.interfaces.MessageHandler handler;
		if (handlers != null) {
			for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
				handler = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) iterator
						.next();
				results.add(createMessageHandler(handler));
			}
		}

		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.model.ConfigurationManager#getMessageHandler(
	 * java.lang.String)
	 */
	public MessageHandler getMessageHandler(String pmhUid)
			throws RemoteException, InvalidMessageHandlerUIDException {

		// Resolves the uid to a name first, then fetches the handler by name; an unknown uid
		// throws InvalidMessageHandlerUIDException from the name lookup.
		MessageHandlerBo bo = MessageHandlerBo.getInstance();
		com.ibm.rtc.gateway.dto.interfaces.MessageHandler gh = bo
				.getMessageHandlerByName(getMessageHandlerNameByUid(pmhUid));
		return createMessageHandler(gh);
	}

	public void addMessageHandler(MessageHandler handler)
			throws RemoteException {

		MessageHandlerBo bo = new MessageHandlerBo();
		bo.create();

		// The order copied from the model here is replaced by the priority computed below.
		updateMessageHandlerBo(bo, handler);

		Collection handlers = MessageHandlerBo.getOrderedHandlers();

		com.ibm.rtc.gateway.dto.interfaces.MessageHandler last = null;
		if (handlers != null) {

			com.ibm.rtc.gateway.dto.interfaces.MessageHandler previous;
			// Walks the handlers in the order getOrderedHandlers returns, keeping the last one
			// seen and the one before it.
			for (Iterator iterator = handlers.iterator(); iterator.hasNext();) {
				previous = last;
				last = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) iterator
						.next();

				// A handler with MAX_VALUE priority ends the ordering, so the
				// highest real priority is the preceding one
				if (last.getPriority() == Integer.MAX_VALUE) {
					last = previous;
					break;
				}
			}
		}

		// The new handler goes right after the highest real priority. Example: priorities 1, 2, 3,
		// MAX_VALUE give last = 3 and a new priority of 4; if MAX_VALUE comes first, or there are
		// no handlers, the priority is 1.
		bo.setPriority(last == null ? 1 : ((last).getPriority() + 1));
		bo.insert();
	}

	public void updateMessageHandler(MessageHandler handler)
			throws RemoteException, InvalidMessageHandlerUIDException {

		MessageHandlerBo bo = new MessageHandlerBo();
		// The stored handler is found by uid first, so an unknown uid throws before anything is
		// changed.
		bo.create(getMessageHandlerDto(handler.getUid()));
		updateMessageHandlerBo(bo, handler);
		bo.update();
	}

	public void deleteMessageHandler(String handlerUid) throws RemoteException,
			InvalidMessageHandlerUIDException {

		MessageHandlerBo bo = new MessageHandlerBo();
		bo.create(getMessageHandlerDto(handlerUid));
		bo.delete();
	}

	private void updateMessageHandlerBo(final MessageHandlerBo bo,
			MessageHandler from) throws RemoteException {

		bo.setIsMandatory(from.isMandatory());
		bo.setName(from.getName());
		// Unlike addMessageHandler, updates keep the order supplied by the model as the priority.
		bo.setPriority(from.getOrder());
		bo.setPluginId(from.getJ2EEName());
		bo.setEnabled(from.isEnabled());

		com.ibm.rtc.gateway.admin.model.MessageHandlerType mHType = from
				.getType();

		// A null client type is saved as UNDEFINED.
		if (mHType == null) {
			mHType = com.ibm.rtc.gateway.admin.model.MessageHandlerType.UNDEFINED;
		}

		// Translate from client type to server type
		MessageHandlerType type = MessageHandlerType.getByType(mHType
				.getEnumValue());
		bo.setMessageHandlerType(type);

		List added = new ArrayList();
		List removed = new ArrayList();
		// Diffs the stored handler's custom properties against the model's list, as for connectors
		// and communities.
		updateCustomPropertiesBo(bo.getMessageHandler().getCustomProperties(),
				from.getCustomProperties(), added, removed);

		if (added.size() > 0) {
			bo.putCustomProperties(added);
		}
		if (removed.size() > 0) {
			bo.removeCustomProperties(removed);
		}
	}

	private com.ibm.rtc.gateway.dto.interfaces.MessageHandler getMessageHandlerDto(
			String uid) throws InvalidMessageHandlerUIDException {
		// Linear scan of the configured handlers by uid; uid must be non-null.
		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();
		com.ibm.rtc.gateway.dto.interfaces.MessageHandler mh;

		for (int i = 0; i < messageHandlers.size(); i++) {
			mh = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) messageHandlers
					.get(i);
			if (uid.equals(mh.getUId())) {
				return mh;
			}
		}

		throw new InvalidMessageHandlerUIDException(uid);
	}

	public void updateRTCServer(final String communityUid, boolean sslEnabled,
			RTCServer server) throws RemoteException,
			InvalidCommunityUIDException, InvalidRTCServerUIDException {

		// The community must exist, and the server uid must match the uid of its single
		// connection, or InvalidRTCServerUIDException is thrown.
		com.ibm.collaboration.realtime.gateway.dto.Community community = getCommunityDtoByUid(communityUid);
		CommunityBo bo = CommunityBo.create(community);

		com.ibm.rtc.gateway.dto.interfaces.RTCServer rtcs = (com.ibm.rtc.gateway.dto.interfaces.RTCServer) bo
				.getCommunity().getConnection();

		if (rtcs == null || !server.getUid().equals(rtcs.getUId())) {
			throw new InvalidRTCServerUIDException(server.getUid());
		}

		// Any failure while updating the connection or saving the community is rethrown as a
		// RemoteException that wraps the cause.
		try {

			// Update the information in the dto
			ConnectionBo cbo = ConnectionBo.create(rtcs);
			updateConnectionBo(cbo, server);
			bo.setConnection(cbo);
			bo.update();

		} catch (Exception ex) {
			throw new RemoteException(ex.getLocalizedMessage(), ex);
		}
	}

	private boolean cpListContains(final List ncp, final String name)
			throws RemoteException {
		// Matches by name only; every element of ncp must be a model CustomProperty.
		for (int i = 0; i < ncp.size(); i++) {
			if (((CustomProperty) ncp.get(i)).getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void updateConnectionBo(final ConnectionBo bo, RTCServer server)
			throws RemoteException {
		// The server is only serialized for the entering log when FINER is enabled.
		final boolean fine = logger.isLoggable(Level.FINER);
		if (fine) {
			logger.entering(THECLASS, "updateConnectionBo", serialize(server)); //$NON-NLS-1$
		}

		bo.setHostAddress(server.getHostname());
		bo.setName(server.getName());
		bo.setPort(server.getPort());
		// The auth alias is always stored as an empty string here, whatever the model holds.
		bo.setAuthAlias(""); //$NON-NLS-1$
		// The SIP proxy flag picks the connection type: true gives SIP_PROXY and false gives
		// DIRECT_CONNECTION.
		bo.setConnectionType(server.isSipProxy() ? ConnectionType.SIP_PROXY
				: ConnectionType.DIRECT_CONNECTION);
		bo.setTransport(server.getTransport().getEnumValue());

		List added = new ArrayList();
		List removed = new ArrayList();
		updateCustomPropertiesBo(bo.getConnection().getCustomProperties(),
				server.getCustomProperties(), added, removed);

		// Unlike the other BOs, the connection BO takes changed properties through
		// addCustomProperties.
		if (added.size() > 0) {
			bo.addCustomProperties(added);
		}
		if (removed.size() > 0) {
			bo.removeCustomProperties(removed);
		}

		if (fine) {
			logger.exiting(THECLASS, "updateConnectionBo"); //$NON-NLS-1$
		}
	}

	private Collection getAuthenticationAliases() {
		Collection aliases = null;
		try {
			aliases = new WASClient().getAuthenticationAliases();
		} catch (Throwable t) {
			// aliases are unavailable, fall back to an empty collection
		}
		if (aliases == null) {
			aliases = new ArrayList(0);
		}
		return aliases;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.admin.model.ConfigurationManager#addRTCServer(
	 * java.lang.String, boolean, com.ibm.rtc.gateway.admin.model.RTCServer)
	 */
	public void addRTCServer(final String communityUid, boolean sslEnabled,
			RTCServer server) throws RemoteException,
			InvalidCommunityUIDException {

		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.admin.model.ConfigurationManager#deleteRTCServer
	 * (java.lang.String, boolean, java.lang.String)
	 */
	public void deleteRTCServer(String communityUid, boolean sslEnabled,
			String serverUid) throws InvalidRTCServerUIDException,
			RemoteException {
		throw new UnsupportedOperationException();
	}

	private RTCServer createRTCServer(String name, boolean sslEnabled,
			com.ibm.rtc.gateway.dto.interfaces.RTCServer server)
			throws RemoteException {
		// With a null server the returned RTCServerImpl has only default values.
		RTCServerImpl s = new RTCServerImpl();
		if (server != null) {
			createCustomProperties(s, server.getCustomProperties());
			s.setHostname(server.getHostAddress());
			s.setName(server.getName());
			s.setPort(server.getPort());
			s.setAuthAlias(server.getAuthAlias());
			s.setTransport(Transport.decode(server.getTransport()));
			// A missing connection type counts as direct; the SIP proxy flag is set by comparing
			// type codes.
			ConnectionType connectionType = server.getConnectionType();
			if (connectionType == null) {
				connectionType = ConnectionType.DIRECT_CONNECTION;
			}
			s.setSipProxy(ConnectionType.SIP_PROXY.getType() == connectionType
					.getType());
			s.setUid(server.getUId());
		}
		return s;
	}

	private ProtocolConnector createProtocolConnector(PConnector dto)
			throws RemoteException {
		// Builds a model connector from a stored one; the protocol code is decoded into the client
		// ProtocolType.
		ProtocolConnectorImpl pc = new ProtocolConnectorImpl();
		pc.setImplClass(dto.getConnectorClass());
		pc.setName(dto.getName());
		pc.setUid(dto.getUId());
		pc.setProtocol(ProtocolType.decode(dto.getProtocolType()));
		createCustomProperties(pc, dto.getCustomProperties());
		return pc;
	}

	public void decrementMessageHandlerPriority(List priorities)
			throws RemoteException, InvalidMessageHandlerUIDException,
			InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {

		// Both arrays are sized before filling: one slot per configured handler for the current
		// priorities, and one slot per requested uid for the new priorities.
		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();
		int[] currentPriorities = new int[messageHandlers.size()];
		int[] newPriorities = new int[priorities.size()];
		buildPriorityLists(priorities, currentPriorities, newPriorities);
		// AdminUtil computes the new priorities from the current ones and the requested handlers'
		// priorities.
		newPriorities = AdminUtil.decrementMHPriorities(currentPriorities,
				newPriorities);
		getMessageHandlers();
		updatePriorities(newPriorities);
	}

	public void incrementMessageHandlerPriority(List priorities)
			throws RemoteException, InvalidMessageHandlerUIDException,
			InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {

		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();

		// Same flow as decrementMessageHandlerPriority, using AdminUtil.incrementMHPriorities.
		int[] currentPriorities = new int[messageHandlers.size()];
		int[] newPriorities = new int[priorities.size()];
		buildPriorityLists(priorities, currentPriorities, newPriorities);

		newPriorities = AdminUtil.incrementMHPriorities(currentPriorities,
				newPriorities);
		getMessageHandlers();
		updatePriorities(newPriorities);
	}

	private void buildPriorityLists(List uidPriorityPairs,
			int[] currentPriorities, int[] newPriorities)
			throws InvalidMessageHandlerUIDException {

		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();
		if (uidPriorityPairs == null) {
			uidPriorityPairs = new ArrayList(0);
		}

		com.ibm.rtc.gateway.dto.interfaces.MessageHandler mh;
		// Integer.MIN_VALUE marks a requested slot that no handler has filled yet.
		java.util.Arrays.fill(newPriorities, Integer.MIN_VALUE);
		int index;

		for (int i = 0; i < messageHandlers.size(); i++) {
			mh = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) messageHandlers
					.get(i);
			currentPriorities[i] = mh.getPriority();

			// Find the new priority of each message handler in the array
			index = uidPriorityPairs.indexOf(mh.getUId());
			if (index > -1) {
				newPriorities[index] = mh.getPriority();
			}
		}

		// Any slot still holding MIN_VALUE means that uid matched no handler, and the first one
		// found is reported.
		for (int i = 0; i < newPriorities.length; i++) {
			if (newPriorities[i] == Integer.MIN_VALUE) {
				throw new InvalidMessageHandlerUIDException(
						(String) uidPriorityPairs.get(i));
			}
		}
	}

	/**
	 * Sets the given priority on the message handler at the same index,
	 * skipping negative and MAX_VALUE entries.
	 */
	private void updatePriorities(int[] updatePriorities) {

		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();

		for (int i = 0; i < updatePriorities.length; i++) {
			// Only values from 0 up to MAX_VALUE - 1 are written; each is stored through a BO that
			// wraps the handler.
			if (updatePriorities[i] > -1
					&& updatePriorities[i] < Integer.MAX_VALUE) {
				MessageHandlerBo bo = new MessageHandlerBo();
				bo
						.create((com.ibm.rtc.gateway.dto.interfaces.MessageHandler) messageHandlers
								.get(i));
				bo.setPriority(updatePriorities[i]);
				bo.update();
			}
		}
	}

	/* *************************************************************** */

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.admin.model.ConfigurationManager#save()
	 */
	public void save() throws RemoteException, SaveException {
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#
	 * getProtocolConnectorUidFromName(java.lang.String)
	 */
	public String getProtocolConnectorUidFromName(final String name)
			throws RemoteException, IllegalArgumentException {

		// Returns the uid of the first connector whose name matches; a null name, null list or no
		// match throws IllegalArgumentException carrying the name.
		List connectors = ConfigBo.getInstance().getConnectors();
		if (connectors != null && name != null) {
			for (int i = 0; i < connectors.size(); i++) {
				PConnector connector = (PConnector) connectors.get(i);
				if (name.equals(connector.getName())) {
					return connector.getUId();
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#getCommunityUidFromName
	 * (java.lang.String)
	 */
	public String getCommunityUidFromName(final String name)
			throws RemoteException, IllegalArgumentException {

		// Same lookup by name as for connectors, but over the communities held by ConfigBo.
		List communities = ConfigBo.getInstance().getCommunities();
		if (communities != null && name != null) {
			for (int i = 0; i < communities.size(); i++) {
				com.ibm.collaboration.realtime.gateway.dto.Community community = (com.ibm.collaboration.realtime.gateway.dto.Community) communities
						.get(i);
				if (name.equals(community.getName())) {
					return community.getUId();
				}
			}
		}
		throw new IllegalArgumentException(name);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#getCustomPropertyUidFromName
	 * (java.util.List, java.lang.String)
	 */
	public String getCustomPropertyUidFromName(
			final List/* CustomProperty */customProperties, final String name)
			throws RemoteException, IllegalArgumentException {
		// Entries must be service DTO custom properties; the first one whose name matches gives
		// the uid.
		if (customProperties != null && name != null) {
			for (int i = 0; i < customProperties.size(); i++) {
				com.ibm.rtc.gateway.dto.interfaces.CustomProperty cp = (com.ibm.rtc.gateway.dto.interfaces.CustomProperty) customProperties
						.get(i);
				if (cp.getName().equals(name)) {
					return cp.getUId();
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#getMessageHandlerUidFromName
	 * (java.lang.String)
	 */
	public String getMessageHandlerUidFromName(final String name)
			throws RemoteException, IllegalArgumentException {
		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();
		if (messageHandlers != null && name != null) {
			for (int i = 0; i < messageHandlers.size(); i++) {
				com.ibm.rtc.gateway.dto.interfaces.MessageHandler messageHandler = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) messageHandlers
						.get(i);
				if (name.equals(messageHandler.getName())) {
					return messageHandler.getUId();
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private String getMessageHandlerNameByUid(final String messageHandlerUid) {
		// Throws the unchecked InvalidMessageHandlerUIDException when the uid is null or matches
		// no handler.
		List messageHandlers = ConfigBo.getInstance().getMessageHandlers();
		if (messageHandlers != null && messageHandlerUid != null) {
			for (int i = 0; i < messageHandlers.size(); i++) {
				com.ibm.rtc.gateway.dto.interfaces.MessageHandler messageHandler = (com.ibm.rtc.gateway.dto.interfaces.MessageHandler) messageHandlers
						.get(i);
				if (messageHandlerUid.equals(messageHandler.getUId())) {
					return messageHandler.getName();
				}
			}
		}
		throw new InvalidMessageHandlerUIDException(messageHandlerUid);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#getRTCServerUidFromName
	 * (java.lang.String, boolean, java.lang.String)
	 */
	public String getRTCServerUidFromName(final String communityUid, boolean b,
			final String name) throws RemoteException, IllegalArgumentException {
		// A community has one connection, so the name is checked against it alone; empty or null
		// arguments throw IllegalArgumentException with the text "NULL".
		if (communityUid != null && communityUid.length() != 0 && name != null
				&& name.length() != 0) {
			com.ibm.rtc.gateway.dto.interfaces.RTCServer connection = (com.ibm.rtc.gateway.dto.interfaces.RTCServer) getCommunityDtoByUid(
					communityUid).getConnection();
			if (name.equals(connection.getName())) {
				return connection.getUId();
			}
			throw new IllegalArgumentException(name);
		}
		throw new IllegalArgumentException("NULL"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper#getRouteUidFromCommunityUids
	 * (java.lang.String, java.lang.String)
	 */
	public String getRouteUidFromCommunityUids(
			final String internalCommunityUid,
			final String externalCommunityUid) throws RemoteException,
			IllegalArgumentException {

		// The route is identified by its pair of community uids.
		RouteBo bo = RouteBo.getInstance(internalCommunityUid,
				externalCommunityUid);

		return bo.getRoute().getUId();

	}

	public String getLocalCommunityName() throws RemoteException {
		return getLocalCommunity(true);
	}

	public String getLocalCommunityUid() throws RemoteException {
		return getLocalCommunity(false);
	}

	/**
	 * Get the local community name or UID.
	 */
	public String getLocalCommunity(boolean getName) throws RemoteException {

		// Returns null when no internal community is configured.
		com.ibm.collaboration.realtime.gateway.dto.Community iC = CommunityBo
				.getInstance().getInternalCommunity();
		if (iC != null) {
			return getName ? iC.getName() : iC.getUId();
		}
		
		return null;
	}

	public String getClearingHouseCommunityName() throws RemoteException {

		return getClearingHouseCommunity(true);
	}

	public String getClearingHouseCommunityUid() throws RemoteException {

		return getClearingHouseCommunity(false);
	}

	/**
	 * Get the clearing house community name or UID.
	 */
	public String getClearingHouseCommunity(boolean getName)
			throws RemoteException {

		// Returns null when no clearing house community is configured.
		com.ibm.collaboration.realtime.gateway.dto.Community iC = CommunityBo
				.getInstance().getClearingHouse();
		if (iC != null) {
			return getName ? iC.getName() : iC.getUId();
		}
		return null;
	}

	private CustomProperty createCustomProperty(
			com.ibm.rtc.gateway.dto.interfaces.CustomProperty cp)
			throws RemoteException {
		// Copies name, value, description, required flag and uid into a model property.
		CustomPropertyImpl _cp = new CustomPropertyImpl(cp.getName(), cp
				.getValue());
		_cp.setDescription(cp.getDescription());
		_cp.setRequired(cp.isRequired());
		_cp.setUid(cp.getUId());
		return _cp;
	}

	private void createCustomProperties(CustomPropertiesSupport supportedBean,
			Collection/* com.ibm.rtc.gateway.dto.interfaces.CustomProperty */dtoCustomProperties)
			throws RemoteException {
		// A null or empty collection adds nothing to the bean.
		if (dtoCustomProperties != null) {
			if (dtoCustomProperties != null && !dtoCustomProperties.isEmpty()) {
				for (Iterator iterator = dtoCustomProperties.iterator(); iterator
						.hasNext();) {
					com.ibm.rtc.gateway.dto.interfaces.CustomProperty dtoCustomProperty = (com.ibm.rtc.gateway.dto.interfaces.CustomProperty) iterator
							.next();
					CustomProperty customProperty = createCustomProperty(dtoCustomProperty);
					supportedBean.addCustomProperty(customProperty);
				}
			}
		}
	}

	private Collection convertCustomProperties2(final List dtos)
			throws RemoteException {
		List results = new ArrayList(dtos == null ? 0 : dtos.size());
		if (dtos != null) {
			for (int i = 0; i < dtos.size(); i++) {
				results.add(createCustomProperty((com.ibm.rtc.gateway.dto.interfaces.CustomProperty) dtos
						.get(i)));
			}
		}
		return results;
	}

	/**
	 * @return null if bcp holds a property with the name of ncp and the same
	 *         value, description and required flag; otherwise a BO based on
	 *         ncp
	 */
	private com.ibm.rtc.gateway.service.bo.CustomProperty cpListContainsChanged(
			final Collection bcp, final CustomProperty ncp)
			throws RemoteException {

		// The first stored property with the same name decides the result; names are compared with
		// streql, so null matches null.
		for (Iterator iterator = bcp.iterator(); iterator.hasNext();) {
			com.ibm.rtc.gateway.dto.interfaces.CustomProperty cp = (com.ibm.rtc.gateway.dto.interfaces.CustomProperty) iterator
					.next();

			if (streql(ncp.getName(), cp.getName())) {
				if (streql(ncp.getValue(), cp.getValue())
						&& streql(ncp.getDescription(), cp.getDescription())
						&& ncp.getRequired() == cp.isRequired()) {
					return null;
				}
				return convert2BOCustomProperty(ncp);
			}
		}
		// A property whose name is not stored at all is returned as a new BO property to be set.
		return convert2BOCustomProperty(ncp);
	}

	private void updateCustomPropertiesBo(
			final Collection bcp,
			final List ncp,
			final List changed /* CustomProperties to set */,
			final List removed /* CustomProperties to remove */)
			throws RemoteException {

		// A null stored collection counts as empty, so every new property is then treated as
		// changed.
		Collection copy = bcp == null ? new ArrayList(0) : bcp;

		for (Iterator iterator = copy.iterator(); iterator.hasNext();) {
			com.ibm.rtc.gateway.dto.interfaces.CustomProperty cp = (com.ibm.rtc.gateway.dto.interfaces.CustomProperty) iterator
					.next();
			// Stored properties whose names are absent from the new list are converted to BO
			// properties and queued for removal.
			if (!cpListContains(ncp, cp.getName())) {
				removed.add(convert2BOCustomProperty(cp));
			}
		}
		
		// Example: stored {x=1, y=2} and new {x=1, z=3} give removed [y] and changed [z]; x is
		// unchanged and skipped.
		for (int i = 0; i < ncp.size(); i++) {
			com.ibm.rtc.gateway.service.bo.CustomProperty c = cpListContainsChanged(
					copy, (CustomProperty) ncp.get(i));
			if (c != null) {
				changed.add(c);
			}
		}
	}

	private com.ibm.rtc.gateway.service.bo.CustomProperty convert2BOCustomProperty(
			final com.ibm.rtc.gateway.dto.interfaces.CustomProperty cp)
			throws RemoteException {

		// Builds a BO property from a stored DTO; it is used for properties queued for removal.
		com.ibm.rtc.gateway.service.bo.CustomProperty clone = new com.ibm.rtc.gateway.service.bo.CustomProperty(
				cp.getName(), cp.getValue());
		clone.setDescription(cp.getDescription());
		clone.setRequired(cp.isRequired());
		return clone;
	}

	private com.ibm.rtc.gateway.service.bo.CustomProperty convert2BOCustomProperty(
			final CustomProperty cp) throws RemoteException {

		// Builds a BO property from a client model property; it is used for new or changed
		// properties.
		com.ibm.rtc.gateway.service.bo.CustomProperty clone = new com.ibm.rtc.gateway.service.bo.CustomProperty(
				cp.getName(), cp.getValue());
		clone.setDescription(cp.getDescription());
		clone.setRequired(cp.getRequired());
		return clone;
	}

	private boolean streql(String one, String two) {
		// Null-safe string equality: two nulls are equal, and null never equals a non-null value.
		return (one == null) ? two == null : one.equals(two);
	}

	private String serialize(Object obj) {
		// Any serialization failure gives an empty string, so trace logging cannot throw.
		try {

			return AdminUtil.serialize(DomSerializer.serialize(obj));
		} catch (Exception ex) {
			return ""; //$NON-NLS-1$
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanService#initialize(java.util
	 * .Properties)
	 */
	public void initialize(Properties props) throws Exception {
		final boolean fine = logger.isLoggable(Level.FINER);
		if (fine) {
			logger.entering(THECLASS, "initialize"); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("info.MBeanConfigurationManagerInit"); //$NON-NLS-1$
		}

		// The config service is initialized before the listener is registered and reads the
		// registry.
		ConfigBo.initializeConfigService();
		MBeanConfigurationManagerImpl.registerPluginMessageHandlerListener();

		if (fine) {
			logger.exiting(THECLASS, "initialize"); //$NON-NLS-1$
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.rtc.gateway.admin.mbean.RTCMBeanService#shutdown()
	 */
	public void shutdown() throws Exception {
		final boolean fine = logger.isLoggable(Level.FINER);
		if (fine) {
			logger.entering(THECLASS, "shutdown"); //$NON-NLS-1$
		}

		if (logger.isLoggable(Level.INFO)) {
			logger.info("info.MBeanConfigurationManagerShutdown"); //$NON-NLS-1$
		}
		// Only the registry listener is removed; nothing is done to the config service.
		MBeanConfigurationManagerImpl.removePluginMessageHandlerListener();
		if (fine) {
			logger.exiting(THECLASS, "shutdown"); //$NON-NLS-1$
		}
	}

	/**
	 * Start listening to changes in the Plugin registry for Message Handlers.
	 */
	private static void registerPluginMessageHandlerListener() {
		final boolean fine = logger.isLoggable(Level.FINER);
		if (fine) {
			logger
					.entering(THECLASS,
							"registerPluginMessageHandlerListener"); //$NON-NLS-1$
		}
		// The extension registry is found through JNDI; any failure is logged at SEVERE and
		// swallowed, so initialize still completes.
		try {
			InitialContext context = new InitialContext();
			if (logger.isLoggable(Level.FINEST)) {
				logger
						.logp(Level.FINEST, THECLASS,
								"registerPluginIMListener", //$NON-NLS-1$
								"before registry lookup"); //$NON-NLS-1$
			}
			IExtensionRegistry reg = (IExtensionRegistry) context
					.lookup("services/extensionregistry/global"); //$NON-NLS-1$

			reg.addRegistryChangeListener(PluginRegistryListener.getInstance());
			// Build initial list of Message Handlers
			PluginRegistryListener.getInstance().readRegistry();
		} catch (Exception ex) {
			logger
					.log(
							Level.SEVERE,
							THECLASS,
							"Plugin listener for Message Handler not registered."); //$NON-NLS-1$

			logger.log(Level.SEVERE, THECLASS, ex);
		}

		if (fine) {
			logger.exiting(THECLASS,
					"registerPluginMessageHandlerListener"); //$NON-NLS-1$
		}
	}

	/**
	 * Remove listener for updates to extension registry
	 */
	private static void removePluginMessageHandlerListener() {
		final boolean fine = logger.isLoggable(Level.FINER);
		if (fine) {
			logger
					.entering(THECLASS,
							"removePluginMessageHandlerListener"); //$NON-NLS-1$
		}

		// Looks up the same JNDI registry as registration and removes the same listener instance;
		// failures are only logged.
		try {
			InitialContext context = new InitialContext();
			if (logger.isLoggable(Level.FINEST)) {
				logger
						.logp(Level.FINEST, THECLASS,
								"removePluginMessageHandlerListener", //$NON-NLS-1$
								"before registry lookup"); //$NON-NLS-1$
			}

			IExtensionRegistry reg = (IExtensionRegistry) context
				.lookup("services/extensionregistry/global"); //$NON-NLS-1$

			reg.removeRegistryChangeListener(PluginRegistryListener
					.getInstance());

		} catch (Exception ex) {
			logger.log(Level.SEVERE, THECLASS,
					"Plugin listener for Message Handler not removed successfully."); //$NON-NLS-1$
			logger.log(Level.SEVERE, THECLASS, ex);
		}

		if (fine) {
			logger.exiting(THECLASS,
					"removePluginMessageHandlerListener"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Get a list of the communities to which the server is connected
	 */
	public List getConnectedCommunities() {
		// Copies the community names reported by CoreManager into a new list; each element is cast
		// to String.
		Collection connected = CoreManager.getInstance().getAvailableCommunities();
		
		ArrayList communities = new ArrayList();
		
		for (Iterator iterator = connected.iterator(); iterator.hasNext();) {
			String community = (String) iterator.next();
			communities.add(community);
		}
		return communities;
	}
}
