/*
 * Administers the gateway configuration: each operation takes the shared ConfigurationManager from
 * getCM, reads or changes communities, protocol connectors, routes, RTC servers, message handlers,
 * restricted domains or route ACLs, and most changes then call saveState. Script-facing methods
 * turn names into uids through the script-helper view of the same manager, parse property strings
 * into model objects and return lists of maps. In disconnected mode the manager is loaded from an
 * XML file, reloaded when that file is newer, and written back on save; otherwise an
 * MBeanConfigurationManagerImpl is used. Errors leave as IllegalArgumentException or
 * RemoteException, and initialize sets the mode before getCM first runs.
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
import com.ibm.rtc.gateway.admin.exception.MessageHandlerNotFoundException;
import com.ibm.rtc.gateway.admin.mbean.RTCAdminMbean;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanObjectUpdater;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanScriptHelper;
import com.ibm.rtc.gateway.admin.mbean.RTCMBeanService;
import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.ProtocolType;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.model.Transport;
import com.ibm.rtc.gateway.admin.service.pojoimpl.RTCAdminFactoryImpl;
import com.ibm.rtc.gateway.admin.service.pojoimpl.RTCServerImpl;
import com.ibm.rtc.gateway.admin.util.AdminUtil;
import com.ibm.rtc.gateway.admin.util.DomDeserializer;
import com.ibm.rtc.gateway.admin.util.DomSerializer;
import com.ibm.rtc.gateway.admin.util.HashStringUtil;
import com.ibm.rtc.gateway.admin.util.HashUtil;
import com.ibm.rtc.gateway.vmm.CommonVMMAPIs;
import com.ibm.websphere.wim.exception.WIMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RTC Admin mbean service
 */
public class RTCAdminMBeanImpl implements RTCMBeanService, RTCAdminMbean {

    //
    // Constants
    //
    private static final String THECLASS = RTCAdminMBeanImpl.class.getName();
    /**
     * The logger is bound to the pojoimpl resource bundle, so message strings passed to it, such
     * as info.startCMinit, act as bundle keys rather than literal text.
     */
    private static final Logger logger = Logger.getLogger(THECLASS, "com.ibm.rtc.gateway.admin.mbean.pojoimpl.pojoimpl");

    private static final String SERVICE_TYPE = "RTCAdminMbean";
    private static final String SERVICE_NAME = "RTCAdminMbean";

    /**
     * Property names read in initialize: the disconnected flag, the path of the configuration file
     * used in that mode, and the custom-service flag.
     */
    private static final String PROP_DISCONNECTED = "rtc.admin.disconnected";
    private static final String PROP_DISCONNECED_FILE = "rtc.admin.configmanager.file";
    private static final String PROP_IS_CUSTOMSERVICE = "rtc.admin.customservice";

    /**
     * Package names whose exceptions wrapException4Wire rebuilds as plain Exception or
     * RemoteException; the lookup uses the exact package of the throwable's class, and only a
     * Boolean.TRUE value triggers the rebuild.
     */
    private static Map rejectExPkgs = new HashMap();
    static {
        rejectExPkgs.put("com.ibm.rtc.gateway.error", Boolean.TRUE);
        rejectExPkgs.put("com.ibm.rtc.gateway.exception", Boolean.TRUE);
        rejectExPkgs.put("com.ibm.rtc.gateway.error", Boolean.TRUE);
    }

    /**
     * Passed as a uid or name, selects every item of a kind instead of one; the name-to-uid
     * helpers return it unchanged so it reaches the uid-based getters intact.
     */
    private static final String STAR = "*"; // wildcard

    /**
     * Capability ids accepted by the scriptable ACL methods; getGatewayCapability maps 0, 1 and 2
     * to IM, PRESENCE and ALL and rejects any other value.
     */
    private static final int IM = 0;
    private static final int PRESENCE = 1;
    private static final int ALL = 2;

    //
    // Members
    //
    /** Disconnected mode? */
    private boolean disconnected = false;

    /** loaded as Custom Service? */
    private boolean customService = false;

    /** Configuration file name used in Disconnected mode */
    private String configurationFile = null;

    /** Configuration file load error */
    private boolean configurationFileError = false;

    /** Cached modified timestamp of the configuration file */
    private long configurationFileModified = -1;

    /** Configuration while disconnected */
    private ConfigurationManager configurationManager;

    //
    // automation methods
    //

    /**
     * delete a restricted domain
     * 
     * @param domain
     * @throws InvalidDomainNameException
     * @throws RemoteException
     */
    public void deleteRestrictedDomain(String domain) throws RemoteException, InvalidDomainNameException {
        // The manager is changed first; saveState then writes the whole configuration to the file
        // in disconnected mode and writes nothing otherwise.
        getCM().deleteRestrictedDomain(domain);
        saveState();
    }

    /**
     * Add new restricted Domain
     * 
     * @param domain
     * @throws RemoteException
     */
    public void addRestrictedDomain(String domain) throws RemoteException {
        getCM().addRestrictedDomain(domain);
        saveState();
    }

    /**
     * Get the list of restricted domains
     * 
     * @return List of restricted domains
     * @throws RemoteException
     */
    public List getRestrictedDomains() throws RemoteException {
        // return a copy
        List restrictedDomains = getCM().getRestrictedDomains();
        // Copies into a new list so a caller changing the returned list does not change the one
        // held by the manager; an empty source gives an empty list.
        List toreturn = new ArrayList(restrictedDomains.size());
        toreturn.addAll(restrictedDomains);
        return toreturn;
    }

    /**
     * Set Max Number of Simultaneous IM sessions
     * 
     * @param max
     * @throws RemoteException
     */
    public void setMaxIMSessions(int max) throws RemoteException {
        // No saveState follows, so in disconnected mode this limit reaches the file only when a
        // later change or shutdown saves the configuration.
        getCM().setMaxIMSessions(max);
    }

    /**
     * Get Max Number of Simultaneous IM sessions
     * 
     * @return Integer Value of MaxIMSessions
     * @throws RemoteException
     */

    public int getMaxIMSessions() throws RemoteException {
        return getCM().getMaxIMSessions();
    }

    /**
     * Set Max Number of Simultaneous presence sessions
     * 
     * @param max
     * @throws RemoteException
     */

    public void setMaxPresenceSessions(int max) throws RemoteException {
        // As with the IM limit, the value is set in the manager without a save here.
        getCM().setMaxPresenceSessions(max);
    }

    /**
     * Get Max Number of Simultaneous Presence sessions
     * 
     * @return Integer Value of MaxPresenceSessions
     * @throws RemoteException
     */

    public int getMaxPresenceSessions() throws RemoteException {
        return getCM().getMaxPresenceSessions();
    }

    /**
     * Return list of authentication aliases
     * 
     * @return list of authentication aliases
     * 
     * @throws RemoteException
     */
    public String[] getAuthenticationAliases() throws RemoteException {
        // A new WASClient is created on each call; a null collection gives an empty array, and any
        // throwable, errors included, becomes an IllegalArgumentException prefixed BAD INPUT by
        // parseException.
        try {
            WASClient was = new WASClient();
            Collection aliases = was.getAuthenticationAliases();
            if (aliases != null)
                return (String[]) (aliases.toArray(new String[aliases.size()]));
            return new String[0];
        } catch (Throwable e) {
            throw parseException(e);
        }
    }

    /**
     * Get the Message Handler provided by uid
     * 
     * @param uid
     *            is uid of the handler to return
     * @return List of message handlers
     * @throws InvalidMessageHandlerUIDException
     * @throws RemoteException
     */
    public List getMessageHandler(String uid) throws InvalidMessageHandlerUIDException, RemoteException {

        // The wildcard returns whatever list the manager gives for all handlers, while a single
        // uid is wrapped in a one-element list, so both paths return a List.
        if (STAR.equals(uid))
            return getCM().getMessageHandlers();
        else
            return listify(getCM().getMessageHandler(uid));
    }

    /**
     * Add a new Message Handler
     * 
     * @param handler
     *            is new message handler to add to the configuration
     * @throws MessageHandlerNotFoundException
     * @throws RemoteException
     */
    public void addMessageHandler(MessageHandler handler) throws MessageHandlerNotFoundException, RemoteException {
        // The handler is added before saving so the written file includes it.
        getCM().addMessageHandler(handler);
        saveState();
    }

    /**
     * delete a message handler
     * 
     * @param uid
     *            of message handler to delete
     * @throws InvalidMessageHandlerUIDException
     * @throws RemoteException
     */
    public void deleteMessageHandler(String uid) throws InvalidMessageHandlerUIDException, RemoteException {
        getCM().deleteMessageHandler(uid);
        saveState();
    }

    /**
     * Get the Community provided by uid
     * 
     * @param uid
     *            is uid of the community to return
     * @return List of communities
     * @throws InvalidMessageHandlerUIDException
     * @throws RemoteException
     */
    public List getCommunity(String uid) throws InvalidMessageHandlerUIDException, RemoteException {
        // Same wildcard rule as for handlers: all communities for the star, otherwise the one
        // community in a one-element list.
        if (STAR.equals(uid))
            return getCM().getCommunities();
        else
            return listify(getCM().getCommunity(uid));
    }

    /**
     * Add a new Community
     * 
     * @param community
     *            is new community to add to the configuration
     * 
     * @throws RemoteException
     */
    public void addCommunity(Community community) throws RemoteException {

        // Allows at most one internal and one clearing-house community: a name reported by the
        // script helper means one already exists, and the add is refused with the bundle message.
        if (community.isInternal() && getScriptHelper().getLocalCommunityName() != null)
            throw new IllegalArgumentException(getString("err.oneLocalPerGateway"));

        if (community.isClearingHouse() && getScriptHelper().getClearingHouseCommunityName() != null)
            throw new IllegalArgumentException(getString("err.oneClearingHousePerGateway"));

        // The connector is resolved before validation because validateCommunity reads its
        // protocol; validation may also reset sipProxy on the first RTC server before the
        // community is stored.
        fixProtocolConnector(community);
        validateCommunity(community);
        getCM().addCommunity(community);
        saveState();
    }

    /**
     * Replaces the community's connector with one held by the manager. Without a connector, one is
     * chosen by community kind: VP for internal, AOL for clearing house, otherwise the first
     * installed of RTCSIP, STSIP, AOL, XMPP. With one, it is looked up by uid, then by name
     * through the script helper, and if the name is unknown an installed connector of the same
     * protocol is used. getConnector throws IllegalArgumentException when nothing suitable is
     * installed.
     */
    private void fixProtocolConnector(Community community) throws RemoteException {

        ProtocolConnector oldPC = community.getProtocolConnector();

        // first make sure we have a connector

        if (oldPC == null) {
            if (community.isInternal()) {
                // get VP
                oldPC = getConnector(new ProtocolType[] { ProtocolType.VP });
            } else if (community.isClearingHouse()) {
                // get AOL
                oldPC = getConnector(new ProtocolType[] { ProtocolType.AOL });
            } else {
                // get preferred other protocol - RTC-SIP, ST-SIP, AOL, XMPP
                oldPC = getConnector(new ProtocolType[] { ProtocolType.RTCSIP, ProtocolType.STSIP, ProtocolType.AOL, ProtocolType.XMPP });
            }
        } else {
            // we have a connector lets make sure its real

            // look for connector by UID
            try {
                // A uid lookup that fails with InvalidProtocolConnectorUIDException falls through
                // to the name-based lookup below.
                oldPC = getCM().getProtocolConnector(oldPC.getUid());
            } catch (InvalidProtocolConnectorUIDException e) {
                // did not find it by UID - try find it by name
                try {
                    String brokenID = getScriptHelper().getProtocolConnectorUidFromName(oldPC.getName()); // get UID from the name
                    oldPC = getCM().getProtocolConnector(brokenID);
                } catch (IllegalArgumentException e1) {
                    // did not find the connector - use an installed one of the same protocol
                    oldPC = getConnector(new ProtocolType[] { oldPC.getProtocol() });
                }
            }
        }
        // The community is changed in place, so callers go on to validate and store the same
        // object.
        community.setProtocolConnector(oldPC);
    }

    /**
     * Preference order wins over list order: for each protocol in turn the installed connectors
     * are scanned, and the first match is returned. Example: preferences RTCSIP, STSIP, AOL, XMPP
     * with installed connectors XMPP x then AOL y return y, because AOL is reached before XMPP.
     */
    private ProtocolConnector getConnector(ProtocolType[] preferredConnectors) throws IllegalArgumentException, RemoteException {

        List connectors = getCM().getProtocolConnectors();

        for (int p = 0; p < preferredConnectors.length; p++) {
            ProtocolType target = preferredConnectors[p];

            for (int i = 0; i < connectors.size(); i++) {
                ProtocolConnector pc = (ProtocolConnector) connectors.get(i);

                if (target.equals(pc.getProtocol())) {

                    // Serialising the connector to XML is done only when FINER logging is on;
                    // serialize returns null on failure, which only affects the log text.
                    if (logger.isLoggable(java.util.logging.Level.FINER)) {
                        logger.finer("$$$$$$$$$$ Returning connector => " + serialize(pc));
                    }

                    return pc;
                }
            }
        }

        // Builds the text listing the requested protocols separated by commas, a single name for
        // the internal or clearing-house case, for the err.unableToFindInstalledConnectorType
        // message.
        StringBuffer pList = new StringBuffer();
        for (int i = 0; i < preferredConnectors.length - 1; i++) {
            ProtocolType pType = preferredConnectors[i];
            pList.append(pType.getType()).append(", ");
        }
        pList.append(preferredConnectors[preferredConnectors.length - 1]);

        throw new IllegalArgumentException(getString("err.unableToFindInstalledConnectorType", new Object[] { pList }));
    }

    /**
     * Checks the rules for the community's kind against its first RTC server. Internal communities
     * need a VP connector, TCP transport and a hostname; clearing houses need AOL; external ones
     * must not use VP and need a hostname unless their connector is XMPP. sipProxy is set to false
     * on that server in every branch, so this method changes the community as well as checking it.
     */
    private void validateCommunity(Community community) throws RemoteException {

        // The first server in the list is treated as the primary; a community without servers
        // yields null here.
        RTCServer rtcServer = (RTCServer) (community.getRTCServers().size() > 0 ? community.getRTCServers().get(0) : null);

        ProtocolConnector pconn = community.getProtocolConnector();
        // A missing connector leaves pType null, which fails the VP and AOL equality tests, so
        // internal and clearing-house communities without a connector are rejected.
        ProtocolType pType = pconn != null ? pconn.getProtocol() : null;

        if (community.isInternal()) {
            if (!ProtocolType.VP.equals(pType)) {
                throw new IllegalArgumentException(getString("err.localCommunitiesVP"));
            }
            // primary MUST have SipProxy false & TCP inside
            rtcServer.setSipProxy(false);
            // Only TCP is accepted for internal communities; any other transport raises
            // err.localTransportTCPOnly.
            if (!Transport.TCP.equals(rtcServer.getTransport())) {
                throw new IllegalArgumentException(getString("err.localTransportTCPOnly"));
            }
            // An empty hostname counts as missing, the same as null.
            if (rtcServer.getHostname() == null || rtcServer.getHostname().length() == 0) {
                throw new IllegalArgumentException(getString("err.hostnameMustbeSpecified"));
            }
        } else if (community.isClearingHouse()) {
            if (!ProtocolType.AOL.equals(pType))
                throw new IllegalArgumentException(getString("err.clearingHousesAOL"));
            rtcServer.setSipProxy(false);
        } else {
            if (ProtocolType.VP.equals(pType)) {
                throw new IllegalArgumentException(getString("err.externalNotVP"));
            }

            // External XMPP communities skip the hostname check; every other external protocol
            // must name a host.
            if (ProtocolType.XMPP.equals(pType)) {
                rtcServer.setSipProxy(false);
            } else {
                rtcServer.setSipProxy(false);
                if (rtcServer.getHostname() == null || rtcServer.getHostname().length() == 0) {
                    throw new IllegalArgumentException(getString("err.hostnameMustbeSpecified"));
                }
            }
        }
    }

    /**
     * return the cleaned up internationalized string
     * 
     * @param key
     * @return
     */
    private String getString(String key) {
        // Delegates with an empty argument array; MessageFormat still processes the text, so
        // single quotes in the bundle text are read as MessageFormat quoting.
        return getString(key, new Object[0]);
    }

    /**
     * return a formatted internationalized string
     * 
     * @param key
     * @return
     */
    private String getString(String key, Object[] params) {
        // The bundle is looked up on every call and a missing key throws MissingResourceException;
        // placeholders such as {0} in the text are filled from params in order.
        String text = ResourceBundle.getBundle("com.ibm.rtc.gateway.admin.mbean.pojoimpl.pojoimpl").getString(key);
        return MessageFormat.format(text, params);
    }

    /**
     * Delete a Community
     * 
     * @param uid
     *            is uid of the Community to delete
     * @throws InvalidMessageHandlerUIDException
     * @throws RemoteException
     */
    public void deleteCommunity(String uid) throws InvalidMessageHandlerUIDException, RemoteException {
        // The manager removes the community; saveState then persists the result in disconnected
        // mode.
        getCM().deleteCommunity(uid);
        saveState();
    }

    /**
     * Get the RTCServer provided by uid
     * 
     * @param communityUid
     *            is uid of the Community holding the server
     * @param primary
     *            determines which server, primary or backup
     * @param uid
     *            is uid of the RTCServer for retrieval
     * @return list of RTCServers
     * @throws RemoteException
     * @throws InvalidMessageHandlerUIDException
     * @throws InvalidRTCServerUIDException
     */
    public List getRTCServer(String communityUid, boolean primary, String uid) throws RemoteException, InvalidMessageHandlerUIDException,
                                                                              InvalidRTCServerUIDException {
        // The community lookup comes first, so an unknown community uid fails before the server
        // uid is considered; the wildcard then returns all of that community's servers.
        Community v = getCM().getCommunity(communityUid);

        if (STAR.equals(uid))
            return v.getRTCServers();
        else
            return listify(v.getRTCServer(uid));

    }

    /**
     * Add a new RTCServer
     * 
     * @param communityUid
     *            is uid of the Community to add server to
     * @param primary
     *            determines which server, primary or backup
     * @param rtcServer
     *            is new RTCServer to add to the configuration
     * @throws RemoteException
     * @throws InvalidMessageHandlerUIDException
     */
    public void addRTCServer(String communityUid, boolean primary, RTCServer rtcServer) throws InvalidMessageHandlerUIDException,
                                                                                        RemoteException {
        // The server is added to the community object obtained from the manager and saved without
        // validateCommunity, unlike the path through updateRTCServer.
        Community community = getCM().getCommunity(communityUid);
        community.addRTCServer(rtcServer);

        saveState();
    }

    /**
     * delete a RTCServer
     * 
     * @param communityUid
     *            is uid of the Community holding the server
     * @param primary
     *            determines which server, primary or backup
     * @throws RemoteException
     * @throws InvalidRTCServerUIDException
     */
    public void deleteRTCServer(String communityUid, boolean primary, String uid) throws InvalidRTCServerUIDException, RemoteException {

        // Removal works on the community returned by the manager; the change is persisted through
        // saveState in disconnected mode.
        Community community = getCM().getCommunity(communityUid);
        community.removeRTCServer(uid);
        saveState();
    }

    /**
     * Get the Protocol Connector provided by uid
     * 
     * @param uid
     *            is uid of the Protocol Connector for retrieval
     * @return List of Protocols or single protocol if uid is provided
     * @throws RemoteException
     * @throws InvalidProtocolConnectorUIDException
     */
    public List getProtocolConnector(String uid) throws InvalidProtocolConnectorUIDException, RemoteException {

        // Wildcard returns every installed connector; a single uid comes back as a one-element
        // list.
        if (STAR.equals(uid))
            return getCM().getProtocolConnectors();
        else
            return listify(getCM().getProtocolConnector(uid));

    }

    /**
     * Add a new Protocol Connector
     * 
     * @param connector
     *            is new Protocol Connector to add
     * @throws RemoteException
     */
    public void addProtocolConnector(ProtocolConnector connector) throws RemoteException {
        // The connector goes to the manager as given and is then saved.
        getCM().addProtocolConnector(connector);
        saveState();
    }

    /**
     * delete a Protocol Connector
     * 
     * @param uid
     *            is uid of the Protocol Connector to delete
     * @throws InvalidProtocolConnectorUIDException
     * @throws RemoteException
     */
    public void deleteProtocolConnector(String uid) throws InvalidProtocolConnectorUIDException, RemoteException {
        getCM().deleteProtocolConnector(uid);
        saveState();

    }

    /**
     * Get the Route provided by uid
     * 
     * @param uid
     *            is uid of the Route for retrieval
     * @return Route
     * @throws InvalidRouteUIDException
     * @throws RemoteException
     */
    public List getRoute(String uid) throws InvalidRouteUIDException, RemoteException {
        // Same wildcard rule for routes; the route objects themselves hold the ACLs used by the
        // user and group methods below.
        if (STAR.equals(uid))
            return getCM().getRoutes();
        else
            return listify(getCM().getRoute(uid));
    }

    /**
     * Add a new route
     * 
     * @param route
     *            is new route to add
     * @throws RemoteException
     */
    public void addRoute(Route route) throws RemoteException {
        getCM().addRoute(route);
        saveState();
    }

    /**
     * delete a Route
     * 
     * @param uid
     *            is uid of Route to delete
     * @throws RemoteException
     * @throws InvalidRouteUIDException
     */
    public void deleteRoute(String uid) throws InvalidRouteUIDException, RemoteException {
        getCM().deleteRoute(uid);
        saveState();
    }

    //
    // Access Controls
    //

    private List getUsers(String rUid, String sUid, GatewayCapability cap, int from, int to)
                                                                                            throws IllegalArgumentException,
                                                                                            IndexOutOfBoundsException, RemoteException {

        // Resolves the route, picks the source or destination ACL for sUid and the capability,
        // then copies the requested slice; from and to are handed to Acl.getUsers, which decides
        // their range and may throw IndexOutOfBoundsException.
        List users = getAcl(getSingleRoute(rUid), sUid, cap).getUsers(from, to);
        List toreturn = new ArrayList(users.size());
        toreturn.addAll(users);
        return toreturn;
    }

    /**
     * Adds a user to one ACL of a route: the route is fetched, its ACL changed in place, and
     * updateRoute hands the changed route to the updater and saves. IllegalArgumentException
     * subclasses are flattened by illegalArgumentException; saveState runs once more after
     * success.
     */
    private void addUser(String rUid, String sUid, GatewayCapability cap, String user) throws IllegalArgumentException, RemoteException {

        try {
            Route route = getSingleRoute(rUid);
            getAcl(route, sUid, cap).addUser(user);
            // The ACL lives inside the route object, so the route is pushed through updateRoute
            // for the manager to record the change.
            updateRoute(route);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
        saveState();
    }

    /**
     * Removal counterpart of addUser, with the same fetch, change, updateRoute and save order.
     */
    private void deleteUser(String rUid, String sUid, GatewayCapability cap, String user) throws IllegalArgumentException,
                                                                                         RemoteException {
        try {
            Route route = getSingleRoute(rUid);
            getAcl(route, sUid, cap).removeUser(user);
            updateRoute(route);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
        saveState();
    }

    /**
     * Counts the users in the selected ACL without copying anything.
     */
    private int getNumberOfUsers(String rUid, String sUid, GatewayCapability cap) throws IllegalArgumentException, RemoteException {
        return getAcl(getSingleRoute(rUid), sUid, cap).getNumberOfUsers();
    }

    /**
     * Same slicing and copy as getUsers, applied to the ACL's groups.
     */
    private List getGroups(String rUid, String sUid, GatewayCapability cap, int from, int to)
                                                                                             throws IllegalArgumentException,
                                                                                             IndexOutOfBoundsException, RemoteException {

        List groups = getAcl(getSingleRoute(rUid), sUid, cap).getGroups(from, to);
        List toreturn = new ArrayList(groups.size());
        toreturn.addAll(groups);
        return toreturn;
    }

    /**
     * Group removal follows the same fetch, change, updateRoute and save order as the user
     * methods.
     */
    private void deleteGroup(String rUid, String sUid, GatewayCapability cap, String group) throws IllegalArgumentException, RemoteException {

        try {
            Route route = getSingleRoute(rUid);
            getAcl(route, sUid, cap).removeGroup(group);
            updateRoute(route);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }

        saveState();
    }

    private void addGroup(String rUid, String sUid, GatewayCapability cap, String group) throws IllegalArgumentException, RemoteException {
        try {
            Route route = getSingleRoute(rUid);
            getAcl(route, sUid, cap).addGroup(group);
            updateRoute(route);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }

        saveState();
    }

    private int getNumberOfGroups(String rUid, String sUid, GatewayCapability cap) throws InvalidRouteUIDException,
                                                                                  InvalidMessageHandlerUIDException, RemoteException {
        return getAcl(getSingleRoute(rUid), sUid, cap).getNumberOfGroups();
    }

    /**
     * Selects which ACL of a route capability applies to community sUid: the source ACL when sUid
     * is the route's source uid, otherwise the destination ACL when it is the destination uid.
     * Source is checked first, so a route whose ends share a uid gives the source ACL. A null or
     * empty sUid, a uid matching neither end, or a null ACL all end in IllegalArgumentException
     * carrying sUid as its message.
     */
    private Acl getAcl(Route route, String sUid, GatewayCapability cap) throws RemoteException, IllegalArgumentException {

        // The FINER check is read once so the route serialisation and trace calls are skipped when
        // tracing is off.
        boolean finer = logger.isLoggable(java.util.logging.Level.FINER);
        if (finer) {
            logger.entering(THECLASS, "getAcl");
        }

        if (sUid != null && sUid.length() != 0) {

            try {
                if (finer) {
                    logger.finer("===============\nGetting route/community/capability: " + route.getUid() + " / " + sUid + " / " + cap);
                }

                Acl acl = null;

                if (finer) {
                    logger.finer("Source comm: " + route.getSource().getName());
                    logger.finer("Dest comm: " + route.getDestination().getName());
                    logger.finer("Route String: " + serialize(route));
                }

                // Any IllegalArgumentException raised in this block is flattened and logged by the
                // catch below before it leaves.
                Capability capability = route.getCapability(cap);
                Community source = route.getSource();
                if (source != null && sUid.equals(source.getUid())) {
                    acl = capability.getSourceAcl();
                } else {
                    Community destination;
                    if ((destination = route.getDestination()) != null && sUid.equals(destination.getUid())) {
                        acl = capability.getDestAcl();
                    }
                }

                if (acl != null) {
                    if (finer)
                        logger.exiting(THECLASS, "getAcl", acl);
                    return acl;
                }
            } catch (IllegalArgumentException e) {
                IllegalArgumentException ex = illegalArgumentException(e);
                if (finer)
                    logger.throwing(THECLASS, "getAcl", ex);
                throw ex;
            }

            // Reached when sUid is non-empty but matches neither end of the route, or the chosen
            // ACL is null.
            IllegalArgumentException e = new IllegalArgumentException(sUid);
            if (finer)
                logger.throwing(THECLASS, "getAcl", e);
            throw e;
        }
        // Reached for a null or empty sUid; the exception message is then null or empty.
        throw new IllegalArgumentException(sUid);
    }

    //
    // scriptable methods
    //

    private Route getSingleRoute(String rUid) throws IllegalArgumentException, RemoteException {
        // return the route with the given uid
        try {
            // Wraps the manager's route lookup so IllegalArgumentException subclasses come back as
            // plain IllegalArgumentException.
            return getCM().getRoute(rUid);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    // message handlers

    public List getMessageHandlerList(String name) throws IllegalArgumentException, RemoteException {
        // Name-based entry point: the name, or the wildcard passed through unchanged, becomes a
        // uid and the result is returned as a list of maps.
        String uid = getMessageHandlerUidFromName(name);
        return getMessageHandlerListByUid(uid);
    }

    public void newMessageHandler(String propertyValueString) throws RemoteException, IllegalArgumentException {

        try {
            // The property string is parsed into a map and built into a MessageHandler through the
            // admin factory before being added and saved.
            MessageHandler handler = (MessageHandler) convertFromHashString(propertyValueString, MessageHandler.class);
            addMessageHandler(handler);
        } catch (MessageHandlerNotFoundException e) {
            // A handler that cannot be found becomes an IllegalArgumentException prefixed BAD
            // INPUT, while IllegalArgumentException subclasses are flattened to the plain class.
            throw parseException(e);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    public void setMessageHandlerProperties(String name, String propertyValueString) throws IllegalArgumentException, RemoteException {

        // The name is resolved first, so an unknown name fails before the property string is
        // parsed.
        String uid = getMessageHandlerUidFromName(name);
        setMessageHandlerPropertiesByUid(uid, propertyValueString);
    }

    public void removeMessageHandler(String name) throws IllegalArgumentException, RemoteException {
        String uid = getMessageHandlerUidFromName(name);
        removeMessageHandlerByUid(uid);
    }

    // communities

    public String getLocalCommunityUid() throws RemoteException {
        // Read from the script-helper view, which is the configuration manager itself cast to
        // RTCMBeanScriptHelper.
        return getScriptHelper().getLocalCommunityUid();
    }

    public String getLocalCommunityName() throws RemoteException {
        return getScriptHelper().getLocalCommunityName();
    }

    public List getCommunityList(String name) throws IllegalArgumentException, RemoteException {
        String uid = getCommunityUidFromName(name);
        return getCommunityListByUid(uid);
    }

    public void newCommunity(String propertyValueString) throws IllegalArgumentException, RemoteException {

        try {
            // Parses the whole property string into a map first so the nested server list can be
            // separated from the community's own properties.
            Map hash = HashStringUtil.parseHash(propertyValueString);

            // The rTCServers entry is removed before conversion so the community is built without
            // servers; each entry, expected to be a Map, is later turned into an RTCServer with
            // kind-specific defaults.
            List rtcServers = (List) hash.remove("rTCServers");

            Community community = (Community) HashUtil.convertFromHash(hash, Community.class, RTCAdminFactoryImpl.INSTANCE);

            // The connector is resolved before servers are built, because the server defaults
            // depend on whether the connector protocol is XMPP.
            fixProtocolConnector(community);

            // With no server entries, one server with only the defaults is added, so this path
            // never reaches validation with an empty server list.
            if (rtcServers == null || rtcServers.size() == 0) {
                community.addRTCServer(getRTCServerWithDefaults(community, null));
            } else {
                for (int i = 0; i < rtcServers.size(); i++) {
                    Map s = (Map) rtcServers.get(i);
                    community.addRTCServer(getRTCServerWithDefaults(community, s));

                }
            }
            // addCommunity enforces the one-local and one-clearing-house limits, resolves the
            // connector again and validates before storing and saving.
            addCommunity(community);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        } catch (Throwable e) {
            // Any other failure is normalised through throwException, which always throws.
            throwException(e);
        }
    }

    /**
     * Builds an RTC server for a community from defaults and optional overrides. Internal
     * communities get port 1516 over TCP; clearing houses get port 5061 over TLS with sipProxy
     * true; external ones get port 5061 over TLS and sipProxy false, plus, when the connector is
     * XMPP, the first alias returned by getAuthenticationAliases if there is one. Keys in s are
     * then applied on top through HashUtil, except sipProxy, which is refused.
     */
    private RTCServer getRTCServerWithDefaults(Community community, Map s) throws RemoteException {
        RTCServer server = new RTCServerImpl();

        // internal communities default to TCP, all others to TLS;
        // the sip proxy is always off

        boolean isXMPP = community.getProtocolConnector() != null ? ProtocolType.XMPP.equals(community.getProtocolConnector().getProtocol())
                                                                 : false;
        if (community.isInternal()) {
            server.setSipProxy(false);
            server.setPort(1516);
            server.setTransport(Transport.TCP);
        } else if (community.isClearingHouse()) {
            // This true value does not survive addCommunity for the first server, since
            // validateCommunity sets sipProxy to false on it for clearing houses.
            server.setSipProxy(true);
            server.setPort(5061);
            server.setTransport(Transport.TLS);
        } else {
            server.setTransport(Transport.TLS);
            server.setPort(5061);

            server.setSipProxy(!isXMPP);

            // Both branches leave sipProxy false; only the XMPP branch also assigns an
            // authentication alias.
            if (!isXMPP) {
                server.setSipProxy(false);
            } else {
                server.setSipProxy(false);
                // Aliases come from a fresh WASClient call; a failure there surfaces as a BAD
                // INPUT IllegalArgumentException and stops the community from being built.
                String[] aliases = getAuthenticationAliases();

                if (aliases.length > 0) {
                    // use the first
                    server.setAuthAlias(aliases[0]);
                }
            }
        }

        if (s != null) {

            // Override keys are checked before any is applied, so a refused key stops the call
            // before s touches the server.
            for (int i = 0; i < rtcServerPropertyExcludes.length; i++) {
                if (s.containsKey(rtcServerPropertyExcludes[i]))
                    throw new IllegalArgumentException(getString("err.readonlyProperty", new Object[] { rtcServerPropertyExcludes[i] }));
            }

            // Values set above act as defaults; any matching key in s replaces them.
            HashUtil.updateFromHash(server, s, RTCAdminFactoryImpl.INSTANCE);
        }

        return server;
    }

    public void setCommunityProperties(String name, String propertyValueString) throws IllegalArgumentException, RemoteException {
        // The community name is turned into a uid, then the uid-based setter applies the property
        // string with its refused keys and revalidation.
        String uid = getCommunityUidFromName(name);
        setCommuniyPropertiesByUid(uid, propertyValueString);
    }

    public void removeCommunity(String name) throws IllegalArgumentException, RemoteException {
        String uid = getCommunityUidFromName(name);
        removeCommunityByUid(uid);
    }

    // rtc servers

    public List getRTCServerList(String communityName, boolean isPrimary, String name) throws IllegalArgumentException, RemoteException {

        // The community uid is resolved first because the server name is looked up within that
        // community.
        String communityUid = getCommunityUidFromName(communityName);
        String uid = getRTCServerUidFromName(communityUid, isPrimary, name);
        return getRTCServerListByUid(communityUid, isPrimary, uid);
    }

    public void newRTCServer(String communityName, boolean isPrimary, String propertyValueString) throws IllegalArgumentException,
                                                                                                 RemoteException {
        String communityUid = getCommunityUidFromName(communityName);

        newRTCServerByUid(communityUid, isPrimary, propertyValueString);
    }

    public void setRTCServerProperties(String communityName, boolean isPrimary, String name, String propertyValueString) throws RemoteException {
        String communityUid = getCommunityUidFromName(communityName);
        String uid = getRTCServerUidFromName(communityUid, isPrimary, name);
        setRTCServerPropertiesByUid(communityUid, isPrimary, uid, propertyValueString);
    }

    public void removeRTCServer(String communityName, boolean isPrimary, String name) throws IllegalArgumentException, RemoteException {
        String communityUid = getCommunityUidFromName(communityName);
        String uid = getRTCServerUidFromName(communityUid, isPrimary, name);
        removeRTCServerByUid(communityUid, isPrimary, uid);
    }

    // protocols

    public List getProtocolConnectorList(String name) throws IllegalArgumentException, RemoteException {
        String uid = getProtocolConnectorUidFromName(name);
        return getProtocolConnectorListByUid(uid);
    }

    public void newProtocolConnector(String propertyValueString) throws RemoteException {

        // Conversion and add run outside any try block here, so their exceptions leave as thrown
        // rather than being normalised.
        ProtocolConnector pc = (ProtocolConnector) convertFromHashString(propertyValueString, ProtocolConnector.class);
        addProtocolConnector(pc);
    }

    public void setProtocolConnectorProperties(String name, String propertyValueString) throws IllegalArgumentException, RemoteException {
        String uid = getProtocolConnectorUidFromName(name);
        setProtocolConnectorPropertiesByUid(uid, propertyValueString);
    }

    public void removeProtocolConnector(String name) throws IllegalArgumentException, RemoteException {
        String uid = getProtocolConnectorUidFromName(name);
        removeProtocolConnectorByUid(uid);
    }

    // group

    public int getNumOfGroups(String routeUid, String sCommunityUid, int capabilityId) throws IllegalArgumentException, RemoteException {
        // The numeric capability id is mapped to a GatewayCapability before the private overload
        // runs; an unknown id raises IllegalArgumentException before any route lookup.
        return getNumberOfGroups(routeUid, sCommunityUid, getGatewayCapability(capabilityId));
    }

    public void removeGroup(String routeUid, String sCommunityUid, int capabilityId, String group) throws IllegalArgumentException,
                                                                                                  RemoteException {
        deleteGroup(routeUid, sCommunityUid, getGatewayCapability(capabilityId), group);
    }

    public void addGroup(String routeUid, String sCommunityUid, int capabilityId, String group) throws IllegalArgumentException, RemoteException {
        // Calls the private overload taking a GatewayCapability, not itself, because the third
        // argument has already been converted.
        addGroup(routeUid, sCommunityUid, getGatewayCapability(capabilityId), group);
    }

    public List getGroups(String routeUid, String sCommunityUid, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                     IndexOutOfBoundsException,
                                                                                                     RemoteException {
        return getGroups(routeUid, sCommunityUid, getGatewayCapability(capabilityId), from, to);
    }

    // user

    public int getNumOfUsers(String routeUid, String sCommunityUid, int capabilityId) throws IllegalArgumentException, RemoteException {
        return getNumberOfUsers(routeUid, sCommunityUid, getGatewayCapability(capabilityId));
    }

    public void removeUser(String routeUid, String sCommunityUid, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                                  RemoteException {
        deleteUser(routeUid, sCommunityUid, getGatewayCapability(capabilityId), userId);
    }

    public void addUser(String routeUid, String sCommunityUid, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                               RemoteException {
        addUser(routeUid, sCommunityUid, getGatewayCapability(capabilityId), userId);
    }

    public List getUsers(String routeUid, String sCommunityUid, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                   IndexOutOfBoundsException,
                                                                                                   RemoteException {
        return getUsers(routeUid, sCommunityUid, getGatewayCapability(capabilityId), from, to);
    }

    // route
    public List getRouteList(String name) throws IllegalArgumentException, RemoteException {
        try {
            // getRoute reads its argument as a uid, so name here must be a route uid or the
            // wildcard; the routes come back as maps.
            return toHashList(getRoute(name));
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    public void newRoute(String propertyValueString) throws RemoteException, IllegalArgumentException {

        // Conversion happens outside the try, so its IllegalArgumentException subclasses pass
        // unflattened; only failures from addRoute are normalised.
        Route route = (Route) convertFromHashString(propertyValueString, Route.class);
        try {
            addRoute(route);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    public void setRouteProperties(String name, String propertyValueString) throws IllegalArgumentException, RemoteException {
        try {
            // Here too name is used as the route uid; it is also forced into the parsed map as
            // uid, and no property is refused since no exclude list is passed.
            Route r = getSingleRoute(name);
            updateFromHashString(r, propertyValueString, name, null);
            // The changed route goes through the updater and is then saved.
            updateRoute(r);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    public void removeRoute(String name) throws IllegalArgumentException, RemoteException {
        try {
            deleteRoute(name);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    // =====================================================
    // ======= JAVA OBJECTS METHODS - NOT FOR SCRIPTS
    // =====================================================

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateProtocolConnector(ProtocolConnector conn) throws RemoteException, InvalidProtocolConnectorUIDException {
        // The updater is the configuration manager itself, cast to RTCMBeanObjectUpdater;
        // saveState follows each update.
        getCMUpdater().updateProtocolConnector(conn);
        saveState();
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateRoute(Route route) throws RemoteException, InvalidRouteUIDException {
        getCMUpdater().updateRoute(route);
        saveState();
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateCommunity(Community community) throws RemoteException, InvalidCommunityUIDException {

        // Updates go through the same connector resolution and validation as adds, so an update
        // can replace the connector and change the first server's sipProxy before storing.
        fixProtocolConnector(community);
        validateCommunity(community);

        getCMUpdater().updateCommunity(community);
        saveState();
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateRTCServer(String communityUid, boolean isPrimary, RTCServer rtcServer) throws RemoteException,
                                                                                             InvalidCommunityUIDException,
                                                                                             InvalidRTCServerUIDException {

        // update the community to ensure valid configuration

        Community community = getCM().getCommunity(communityUid);
        // A snapshot of the server order is taken before the list changes, to find the updated
        // server's position and the servers after it.
        List servers = new ArrayList(community.getRTCServers());
        int index = -1;
        // A null uid skips the search and leaves index at -1, so the server is only added.
        for (int i = 0; i < servers.size() && rtcServer.getUid() != null; i++) {
            if (rtcServer.getUid().equals(((RTCServer) servers.get(i)).getUid())) {
                index = i;
                break;
            }
        }
        try {
            // Removal throws for a server not yet in the community; that exception is swallowed so
            // the add below inserts it as new.
            community.removeRTCServer(rtcServer.getUid()); // may not hit
        } catch (Exception e) {
            // ignore if not found yet
        }

        community.addRTCServer(rtcServer); // will replace if we hit above
        // When addRTCServer appends, the updated server lands at the end; each server that
        // followed it in the snapshot is then removed and re-added behind it. Example: servers A,
        // B, C with B updated give A, C, B' after the add, then moving C gives A, B', C.
        if (index >= 0) {
            // move the servers that followed it back behind it, keeping its position
            for (int i = index + 1; i < servers.size(); i++) {
                RTCServer later = (RTCServer) servers.get(i);
                community.removeRTCServer(later.getUid());
                community.addRTCServer(later);
            }
        }
        // Validation runs on the reordered community, so an updated first server must still meet
        // its kind's rules.
        validateCommunity(community);

        // The updater receives the new server object after the community in memory has already
        // been rearranged.
        getCMUpdater().updateRTCServer(communityUid, isPrimary, rtcServer);
        saveState();
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateMessageHandler(MessageHandler messageHandler) throws RemoteException, InvalidMessageHandlerUIDException {
        // Updated through the manager-as-updater, then saved like the other Java-object updates.
        getCMUpdater().updateMessageHandler(messageHandler);
        saveState();
    }

    // =====================================================
    // ======= UID based public methods
    // =====================================================

    private static final String[] messHandlerUpdateExcludes = { "j2EEName", "name" };

    public List getMessageHandlerListByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            // throwException always throws; the throw keyword only tells the compiler no value
            // follows.
            return toHashList(getMessageHandler(uid));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    public void setMessageHandlerPropertiesByUid(String uid, String propertyValueString) throws IllegalArgumentException,
                                                                                        RemoteException {
        try {
            // The handler is fetched, changed in place from the property string with uid forced to
            // the given uid, then passed to updateMessageHandler; j2EEName and name cannot be set
            // this way.
            MessageHandler handler = getCM().getMessageHandler(uid);
            updateFromHashString(handler, propertyValueString, uid, messHandlerUpdateExcludes);
            updateMessageHandler(handler);
        } catch (Throwable e) {
            // Any failure, including checked exceptions from the manager, leaves as
            // IllegalArgumentException or RemoteException.
            throwException(e);
        }
    }

    public void removeMessageHandlerByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            deleteMessageHandler(uid);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    // communities

    private static final String[] communityUpdateExcludes = { "internal", "clearingHouse" };

    public List getCommunityListByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            return toHashList(getCommunity(uid));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    public void setCommuniyPropertiesByUid(String uid, String propertyValueString) throws IllegalArgumentException, RemoteException {
        try {
            // internal and clearingHouse are refused here, so a community keeps its kind; the
            // one-per-gateway checks exist only in addCommunity.
            Community community = getCM().getCommunity(uid);
            updateFromHashString(community, propertyValueString, uid, communityUpdateExcludes);

            // A name emptied by the update is refused with the message name.
            if (community.getName() == null || community.getName().length() == 0) {
                throw new IllegalArgumentException("name");
            }

            // update the uid reference if necessary

            ProtocolConnector protocolConnector = community.getProtocolConnector();
            // When the community names a connector, its uid is replaced with the uid of the
            // installed connector of that name, so a changed connector name redirects the
            // reference; an unknown name raises IllegalArgumentException.
            if (protocolConnector != null && protocolConnector.getName() != null && protocolConnector.getName().length() > 0) {
                String id = getScriptHelper().getProtocolConnectorUidFromName(protocolConnector.getName());
                protocolConnector.setUid(id);
            }

            // updateCommunity then resolves the connector against the manager and validates before
            // storing.
            updateCommunity(community);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void removeCommunityByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            deleteCommunity(uid);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    // protocol connectors

    private static final String[] protocolConnectorExcludes = { "implClass" };

    public List getProtocolConnectorListByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            // Returns the matching connectors, or all of them for the wildcard, as maps.
            return toHashList(getProtocolConnector(uid));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    public void setProtocolConnectorPropertiesByUid(String uid, String propertyValueString) throws IllegalArgumentException, RemoteException {
        try {
            // Only implClass is refused for connectors; every other key, including the connector
            // name, may be changed.
            ProtocolConnector connector = getCM().getProtocolConnector(uid);
            updateFromHashString(connector, propertyValueString, uid, protocolConnectorExcludes);
            updateProtocolConnector(connector);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void removeProtocolConnectorByUid(String uid) throws IllegalArgumentException, RemoteException {
        try {
            deleteProtocolConnector(uid);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    // route

    public Map getRouteByCommunities(String sName, String dName) throws IllegalArgumentException, RemoteException {
        // Both community names become uids; the route linking them is then found through the
        // script helper.
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        return getRouteByCommunityUids(sUid, dUid);
    }

    public Map getRouteByCommunityUids(String sUid, String dUid) throws IllegalArgumentException, RemoteException {
        // getRouteList for a single uid holds one map, and that map is returned.
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        List l = getRouteList(rUid);
        return (Map) l.get(0);
    }

    public void setRoutePropertiesByCommunities(String sName, String dName, String propertyValueString) throws IllegalArgumentException,
                                                                                                      RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        setRoutePropertiesByCommunityUids(sUid, dUid, propertyValueString);
    }

    public void setRoutePropertiesByCommunityUids(String sUid, String dUid, String propertyValueString) throws IllegalArgumentException,
                                                                                                       RemoteException {
        // Resolves the route between the two communities, then reuses the uid-based route property
        // setter.
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        setRouteProperties(rUid, propertyValueString);
    }

    public void removeRouteByCommunities(String sName, String dName) throws IllegalArgumentException, RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        removeRouteByCommunityUids(sUid, dUid);
    }

    public void removeRouteByCommunityUids(String sUid, String dUid) throws IllegalArgumentException, RemoteException {
        try {
            // Route resolution and removal share one try so any failure leaves through
            // throwException.
            String rUid = getRouteUidFromCommunityUids(sUid, dUid);
            removeRoute(rUid);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    // user

    public List getUsersByCommunities(String sName, String dName, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                     IndexOutOfBoundsException,
                                                                                                     RemoteException {
        // Community names are resolved to uids; the source uid also selects which ACL of the route
        // applies.
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        return getUsersByCommunityUids(sUid, dUid, capabilityId, from, to);
    }

    public void addUserByCommunities(String sName, String dName, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                                 RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        addUserByCommunityUids(sUid, dUid, capabilityId, userId);
    }

    public void removeUserByCommunities(String sName, String dName, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                                    RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        removeUserByCommunityUids(sUid, dUid, capabilityId, userId);
    }

    public int getNumOfUsersByCommunities(String sName, String dName, int capabilityId) throws IllegalArgumentException, RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        return getNumOfUsersByCommunityUids(sUid, dUid, capabilityId);
    }

    // group
    public List getGroupsByCommunities(String sName, String dName, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                      IndexOutOfBoundsException,
                                                                                                      RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        return getGroupsByCommunityUids(sUid, dUid, capabilityId, from, to);
    }

    public void addGroupByCommunities(String sName, String dName, int capabilityId, String group) throws IllegalArgumentException, RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        addGroupByCommunityUids(sUid, dUid, capabilityId, group);
    }

    public void removeGroupByCommunities(String sName, String dName, int capabilityId, String group) throws IllegalArgumentException,
                                                                                                    RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        removeGroupByCommunityUids(sUid, dUid, capabilityId, group);
    }

    public int getNumOfGroupsByCommunities(String sName, String dName, int capabilityId) throws IllegalArgumentException, RemoteException {
        String sUid = getCommunityUidFromName(sName);
        String dUid = getCommunityUidFromName(dName);
        return getNumOfGroupsByCommunityUids(sUid, dUid, capabilityId);
    }

    // uids

    // group

    public int getNumOfGroupsByCommunityUids(String sUid, String dUid, int capabilityId) throws IllegalArgumentException, RemoteException {
        // The source community uid is used twice: it helps find the route and it selects the ACL
        // in getAcl.
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        return getNumOfGroups(rUid, sUid, capabilityId);
    }

    public void removeGroupByCommunityUids(String sUid, String dUid, int capabilityId, String group) throws IllegalArgumentException,
                                                                                                    RemoteException {
        // The route is found from the community pair, then the group is removed from the ACL that
        // sUid selects.
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        removeGroup(rUid, sUid, capabilityId, group);
    }

    public void addGroupByCommunityUids(String sUid, String dUid, int capabilityId, String group) throws IllegalArgumentException,
                                                                                                 RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        addGroup(rUid, sUid, capabilityId, group);
    }

    public List getGroupsByCommunityUids(String sUid, String dUid, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                      IndexOutOfBoundsException,
                                                                                                      RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        return getGroups(rUid, sUid, capabilityId, from, to);
    }

    // user

    public int getNumOfUsersByCommunityUids(String sUid, String dUid, int capabilityId) throws IllegalArgumentException, RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        return getNumOfUsers(rUid, sUid, capabilityId);
    }

    public void removeUserByCommunityUids(String sUid, String dUid, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                                    RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        removeUser(rUid, sUid, capabilityId, userId);
    }

    public void addUserByCommunityUids(String sUid, String dUid, int capabilityId, String userId) throws IllegalArgumentException,
                                                                                                 RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        addUser(rUid, sUid, capabilityId, userId);
    }

    public List getUsersByCommunityUids(String sUid, String dUid, int capabilityId, int from, int to) throws IllegalArgumentException,
                                                                                                     IndexOutOfBoundsException,
                                                                                                     RemoteException {
        String rUid = getRouteUidFromCommunityUids(sUid, dUid);
        return getUsers(rUid, sUid, capabilityId, from, to);
    }

    //
    // Automation methods for priorities
    //

    /**
     * Increase the priority of the given message handlers
     * 
     * @param messageHandlerUids
     * @throws InvalidMessageHandlerUIDException
     * @throws InvalidMessageHandlerUIDListException
     * @throws IndexOutOfBoundsException
     * @throws RemoteException
     */
    public void incrementMessageHandlerPriority(List messageHandlerUids) throws RemoteException, InvalidMessageHandlerUIDException,
                                                                        InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {
        // Priority changes are made in the manager and are not followed by saveState here.
        getCM().incrementMessageHandlerPriority(messageHandlerUids);
    }

    /**
     * Decrease the priority of the given message handlers
     */
    public void decrementMessageHandlerPriority(List messageHandlerUids) throws RemoteException, InvalidMessageHandlerUIDException,
                                                                        InvalidMessageHandlerUIDListException, IndexOutOfBoundsException {
        getCM().decrementMessageHandlerPriority(messageHandlerUids);
    }

    public void incrMessageHandlersPriorityByUid(String[] uids) throws RemoteException, IllegalArgumentException {
        try {
            // Arrays.asList gives a fixed-size view of the array; a null array throws
            // NullPointerException, which throwException rethrows unchanged.
            List l = Arrays.asList(uids);
            incrementMessageHandlerPriority(l);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void decrMessageHandlersPriorityByUid(String[] uids) throws RemoteException, IllegalArgumentException {
        try {
            List l = Arrays.asList(uids);
            decrementMessageHandlerPriority(l);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void incrMessageHandlersPriority(String[] names) throws RemoteException, IllegalArgumentException {
        // Names are converted in order, so the uid array keeps the caller's order; an unknown name
        // stops the call before any priority changes.
        String[] uids = messHandlerNames2Uids(names);
        incrMessageHandlersPriorityByUid(uids);
    }

    public void decrMessageHandlersPriority(String[] names) throws RemoteException, IllegalArgumentException {
        String[] uids = messHandlerNames2Uids(names);
        decrMessageHandlersPriorityByUid(uids);
    }

    private String[] messHandlerNames2Uids(String[] names) throws RemoteException, IllegalArgumentException {

        // A null array yields an empty one, so the priority call receives an empty list.
        if (names == null)
            return new String[0];

        String[] uids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // The wildcard passes through unchanged as a uid.
            uids[i] = getMessageHandlerUidFromName(names[i]);
        }

        return uids;
    }

    // rtcserver

    private static final String[] rtcServerPropertyExcludes = { "sipProxy" };

    public void setRTCServerPropertiesByUid(String communityUid, boolean isPrimary, String uid, String propertyValueString)
                                                                                                                           throws IllegalArgumentException,
                                                                                                                           RemoteException {
        try {
            // The server is fetched by uid, edited in place with sipProxy refused, and passed
            // through updateRTCServer, which keeps its position and revalidates the community.
            List l = getRTCServer(communityUid, isPrimary, uid);
            RTCServer toupdate = (RTCServer) l.get(0);
            updateFromHashString(toupdate, propertyValueString, uid, rtcServerPropertyExcludes);
            updateRTCServer(communityUid, isPrimary, toupdate);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void setPrimaryRTCServerProperties(String communityName, String propertyValueString) throws IllegalArgumentException,
                                                                                               RemoteException {
        String communityUid = getCommunityUidFromName(communityName);
        setPrimaryRTCServerPropertiesByUid(communityUid, propertyValueString);
    }

    public void setPrimaryRTCServerPropertiesByUid(String communityUid, String propertyValueString) throws IllegalArgumentException,
                                                                                                   RemoteException {

        try {
            List l = getCommunity(communityUid);
            // getCommunity returns a one-element list for a uid; the community's first server is
            // treated as the primary.
            Community community = (Community) l.get(0);

            List servers = community.getRTCServers();
            // A community without servers gives an IllegalArgumentException with no message.
            if (servers.size() > 0) {
                RTCServer toUpdate = (RTCServer) servers.get(0);
                updateFromHashString(toUpdate, propertyValueString, toUpdate.getUid(), rtcServerPropertyExcludes);
                updateRTCServer(communityUid, true, toUpdate);
            } else
                throw new IllegalArgumentException();

        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void removeRTCServerByUid(String communityUid, boolean isPrimary, String uid) throws IllegalArgumentException, RemoteException {
        try {
            // Any failure of the removal, such as an unknown server uid, leaves through
            // throwException.
            deleteRTCServer(communityUid, isPrimary, uid);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public void newRTCServerByUid(String communityUid, boolean isPrimary, String propertyValueString) throws IllegalArgumentException,
                                                                                                      RemoteException {
        try {
            // The new server is built from the string alone, without the kind-specific defaults
            // used by newCommunity, and added without validation.
            RTCServer toAdd = (RTCServer) convertFromHashString(propertyValueString, RTCServer.class);
            addRTCServer(communityUid, isPrimary, toAdd);
        } catch (Throwable e) {
            throwException(e);
        }
    }

    public List getRTCServerListByUid(String communityUid, boolean isPrimary, String uid) throws IllegalArgumentException, RemoteException {

        try {
            // The servers are converted to maps, preserving the community's order.
            return toHashList(getRTCServer(communityUid, isPrimary, uid));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * This helper method will have specific methods which provide the easiest possible access patterns for scripting
     * libraries. The particular configuration implementation should provide the utilities itself.
     */

    private RTCMBeanScriptHelper getScriptHelper() {
        // The configuration manager is expected to implement the script-helper interface as well;
        // a manager that does not raises ClassCastException here.
        return (RTCMBeanScriptHelper) getCM();
    }

    /**
     * Converts a name into a uid for a community
     * 
     * @param name
     *            of the community
     * @return the uid
     * @throws RemoteException
     */
    public String getCommunityUidFromName(String name) throws RemoteException, IllegalArgumentException {
        // The wildcard is returned as is so it reaches the uid-based getters; other names go to
        // the script helper, whose IllegalArgumentException is flattened.
        if (STAR.equals(name))
            return name;
        try {
            return getScriptHelper().getCommunityUidFromName(name);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    /**
     * Converts a name into a uid for a message handler
     * 
     * @param name
     *            of the message handler
     * @return the uid
     * @throws RemoteException
     */
    public String getMessageHandlerUidFromName(String name) throws RemoteException, IllegalArgumentException {
        // Same wildcard pass-through and flattening as the community lookup, for message handlers.
        if (STAR.equals(name))
            return name;
        try {
            return getScriptHelper().getMessageHandlerUidFromName(name);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    /**
     * Converts a name into a uid for a protocol connector
     * 
     * @param name
     *            of the protocol connector
     * @return the uid
     * @throws RemoteException
     */
    public String getProtocolConnectorUidFromName(String name) throws RemoteException, IllegalArgumentException {
        // Same pass-through for connectors; an unknown connector name becomes a plain
        // IllegalArgumentException.
        if (STAR.equals(name))
            return name;
        try {
            return getScriptHelper().getProtocolConnectorUidFromName(name);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    /**
     * Converts a name into a uid for a RTC Server
     * 
     * @param communityId
     *            of the community
     * @param isPrimary
     *            to decide between primary and backup server
     * @param name
     *            of the RTC Server
     * @return the uid
     * @throws RemoteException
     */
    public String getRTCServerUidFromName(String communityId, boolean isPrimary, String name) throws RemoteException, IllegalArgumentException {

        // Server names are resolved within one community and the primary or backup flag given by
        // the caller.
        if (STAR.equals(name))
            return name;

        try {
            return getScriptHelper().getRTCServerUidFromName(communityId, isPrimary, name);
        } catch (IllegalArgumentException e) {
            throw illegalArgumentException(e);
        }
    }

    public String getRouteUidFromCommunityUids(String communityUid1, String communityUid2) throws RemoteException, IllegalArgumentException {

        try {
            // Unlike the name lookups, every failure here goes through throwException, so checked
            // exceptions come back as RemoteException.
            return getScriptHelper().getRouteUidFromCommunityUids(communityUid1, communityUid2);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Search for persons based on search string
     * 
     * @param criteriaType
     *            search criteria
     * @param value
     *            search expression with *
     * @param maxResult
     *            maximum number of results
     * @return
     * @throws WIMException
     * @throws RemoteException
     */
    public List getPersonPropertiesBySearchExp(int criteriaType, String value, int maxResult) throws RemoteException, WIMException {
        try {
			// The search runs through the CommonVMMAPIs singleton; non-WIM failures come back as
			// RemoteException with the original message and stack trace and a rebuilt cause chain.
			return CommonVMMAPIs.getInstance().getPropertiesBySearchExp(criteriaType, value, maxResult);
    	} catch(WIMException e) {
    		// re-throw so only WIMException is caught
    		throw e;
    	}
    	catch(Exception e) {
            // send back as a remote exception
            throw remoteException(e);
    	}
    }
    
    /**
     * Get list of the groups that the specified user belongs to
     * 
     * @param userID
     * @param recursive
     * @return list of groups
     * @throws WIMException
     *             WIMException
     * @throws RemoteException
     */
    public List getListGroupsOfUser(String userID, boolean recursive) 
    throws WIMException, RemoteException{
        try {
        	// Group membership comes from the same VMM singleton; recursive is passed through
        	// unchanged.
        	return CommonVMMAPIs.getInstance().getListGroupsOfUser(userID, recursive);
    	} catch(WIMException e) {
    		// re-throw so only WIMException is caught
    		throw e;
    	}
    	catch(Exception e) {
            // send back as a remote exception
            throw remoteException(e);
    	}
    }

    /**
     * Get person properties that match VMM IDs
     * @param vmmIds
     * @return
     * 
     * Map of Map of property. VMM ID is used as key in first level. property name is used as key in 2nd level.
     * @throws WIMException
     * @throws RemoteException
     */
    public Map getPersonPropertiesByVMMID(String[] vmmIds) throws WIMException, RemoteException{
        try {
        	// The returned map is keyed by VMM id, each value a map of property names to values.
        	return CommonVMMAPIs.getInstance().getPersonPropertiesByVMMID(vmmIds);
        } catch(WIMException e) {
    		// re-throw so only WIMException is caught
    		throw e;
    	}
    	catch(Exception e) {
            // send back as a remote exception
            throw remoteException(e);
    	}
    }
    
    /**
     * Get group properties that match VMM IDs
     * @param vmmIds
     * @return
     * 
     * Map of Map of property. VMM ID is used as key in first level. property name is used as key in 2nd level.
     * @throws WIMException
     * @throws RemoteException
     */
    public Map getGroupPropertiesByVMMID(String[] vmmIds) throws WIMException, RemoteException {
        try {
            // Same two-level map shape as the person lookup, for groups.
            return CommonVMMAPIs.getInstance().getGroupPropertiesByVMMID(vmmIds);
         } catch(WIMException e) {
            // re-throw so only WIMException is caught
            throw e;
         }
         catch(Exception e) {
             // send back as a remote exception
             throw remoteException(e);
         }
    }
    
    /**
     * Get userID from email address
     * 
     * @param email
     *            email address
     * @return userID
     * @throws WIMException
     * @throws RemoteException
     */
    public String getUserIDByEmailAddress(String email) throws WIMException, RemoteException {
        try {
			// The VMM lookup returns a map keyed by email; the first id in that entry's list is
			// returned. A missing entry or empty list throws inside the try and comes back as
			// RemoteException.
			List vmmids = (List) CommonVMMAPIs.getInstance().getVMMIDByEmailAddress(email).get(email);
			return (String) vmmids.get(0);
        } catch(WIMException e) {
    		// re-throw so only WIMException is caught
    		throw e;
    	}
    	catch(Exception e) {
            // send back as a remote exception
            throw remoteException(e);
    	}
    }

//  =====================================================
//  ======= JAVA OBJECTS METHODS - NOT FOR SCRIPTS
//  =====================================================

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateMessageHandlerJavaObj(Map properties) throws RemoteException, IllegalArgumentException {
        try {
            // The map is converted to a full MessageHandler through the admin factory and handed
            // to the updater.
            MessageHandler handler = (MessageHandler) HashUtil.convertFromHash(properties, MessageHandler.class, RTCAdminFactoryImpl.INSTANCE);
            updateMessageHandler(handler);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateRTCServerJavaObj(String communityUid, boolean isPrimary, Map properties) throws RemoteException, IllegalArgumentException {

        try {
            // Goes through updateRTCServer, so the server keeps its position and the community is
            // revalidated.
            RTCServer rtcServer = (RTCServer) HashUtil.convertFromHash(properties, RTCServer.class, RTCAdminFactoryImpl.INSTANCE);
            updateRTCServer(communityUid, isPrimary, rtcServer);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateCommunityJavaObj(Map properties) throws RemoteException, IllegalArgumentException {
        try {
            // Goes through updateCommunity, with its connector resolution and validation.
            Community community = (Community) HashUtil.convertFromHash(properties, Community.class, RTCAdminFactoryImpl.INSTANCE);
            updateCommunity(community);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateRouteJavaObj(Map properties) throws RemoteException, IllegalArgumentException {
        try {
            // The map is built into a Route and stored through the updater; the ACLs come from the
            // map.
            Route route = (Route) HashUtil.convertFromHash(properties, Route.class, RTCAdminFactoryImpl.INSTANCE);
            updateRoute(route);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void updateProtocolConnectorJavaObj(Map properties) throws RemoteException, IllegalArgumentException {
        try {
            ProtocolConnector connector = (ProtocolConnector) HashUtil.convertFromHash(properties, ProtocolConnector.class, RTCAdminFactoryImpl.INSTANCE);
            updateProtocolConnector(connector);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void addProtocolConnectorJavaObj(Map properties) throws RemoteException {
        try {
            addProtocolConnector((ProtocolConnector) HashUtil.convertFromHash(properties, ProtocolConnector.class, RTCAdminFactoryImpl.INSTANCE));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void addRTCServerJavaObj(String communityUid, boolean isPrimary, Map properties) throws RemoteException {
        try {
            addRTCServer(communityUid, isPrimary, (RTCServer) HashUtil.convertFromHash(properties, RTCServer.class, RTCAdminFactoryImpl.INSTANCE));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void addRouteJavaObj(Map properties) throws RemoteException {
        try {
            addRoute((Route) HashUtil.convertFromHash(properties, Route.class, RTCAdminFactoryImpl.INSTANCE));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void addCommunityJavaObj(Map properties) throws RemoteException {
        try {
            // Goes through addCommunity, so the one-per-gateway checks, connector resolution and
            // validation all apply.
            addCommunity((Community) HashUtil.convertFromHash(properties, Community.class, RTCAdminFactoryImpl.INSTANCE));
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    /**
     * Java objects are not compatible with wsadmin
     */
    public void addMessageHandlerJavaObj(Map properties) throws MessageHandlerNotFoundException, RemoteException {
        try {
            MessageHandler handler = (MessageHandler) HashUtil.convertFromHash(properties, MessageHandler.class, RTCAdminFactoryImpl.INSTANCE);
            addMessageHandler(handler);
        } catch (Throwable e) {
            throw throwException(e);
        }
    }

    private RTCMBeanObjectUpdater getCMUpdater() {
        // Same object as the configuration manager, viewed as RTCMBeanObjectUpdater.
        return (RTCMBeanObjectUpdater) getCM();
    }

    /**
     * Returns the shared configuration manager, creating it on first use. In disconnected mode
     * with a file path, a file newer than the recorded timestamp drops the cached manager so the
     * file is read again. Without disconnected mode or a path, an MBeanConfigurationManagerImpl is
     * created and disconnected is cleared. If reading or parsing the file fails,
     * configurationFileError is set and null is returned.
     */
    private ConfigurationManager getCM() {

        boolean info = logger.isLoggable(Level.INFO);

        if (disconnected && configurationFile != null && configurationFile.length() > 0) {
            File f = new File(configurationFile);
            // The initial -1 means the first check on an existing file always records its time.
            // Example: recorded 1000, file now 2000, so the manager is dropped and 2000 recorded;
            // saveState records the time after its own writes, so those do not trigger this.
            if (f.exists() && configurationFileModified < f.lastModified()) {
                configurationManager = null;
                configurationFileModified = f.lastModified();

                if (info)
                    logger.info("info.CMoutOfDateReinit");

            }
        }

        if (configurationManager == null) {

            if (info)
                logger.info("info.startCMinit");

            if (disconnected && configurationFile != null && configurationFile.length() > 0) {
                try {
                    // The XML file is parsed into a DOM and deserialised into a
                    // ConfigurationManager through the admin factory.
                    Document d = AdminUtil.parseDocument(new FileInputStream(configurationFile));

                    configurationManager = (ConfigurationManager) DomDeserializer.deserialize(d.getDocumentElement(), RTCAdminFactoryImpl.INSTANCE);

                } catch (Exception e) {
                    if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
                        logger.log(java.util.logging.Level.SEVERE, "err.failedToInitCM", e);
                    }
                    // The manager stays null, so each later call tries the file again because the
                    // null check above still holds.
                    configurationFileError = true;
                }

            } else {
                // Falling back to connected mode also clears the flag, so saveState writes nothing
                // from here on.
                disconnected = false;
                configurationManager = new MBeanConfigurationManagerImpl();
            }

            if (info)
                logger.log(Level.INFO, "info.endCMinit", configurationManager);

        }

        return configurationManager;
    }

    /**
     * Writes the whole configuration back to the file, only in disconnected mode and only when a
     * manager is loaded. A failure is logged as a warning and not raised, so callers are not told.
     * After the write the file's timestamp is recorded so getCM does not treat this write as an
     * outside change and reload.
     */
    private void saveState() {

        if (disconnected && configurationManager != null) {

            if (logger.isLoggable(Level.INFO))
                logger.log(Level.INFO, "info.savingCM", configurationFile);

            try {
                FileOutputStream os = new FileOutputStream(configurationFile);
                AdminUtil.serializeToStream(DomSerializer.serialize(configurationManager), os);
                os.close();

            } catch (Exception e) {

                if (logger.isLoggable(java.util.logging.Level.WARNING))
                    logger.log(java.util.logging.Level.WARNING, "warn.failedToSaveCM", e.getLocalizedMessage());
            }
            File f = new File(configurationFile);
            if (f.exists()) {
                configurationFileModified = f.lastModified();
            }
        }
    }

    //
    // HashString processing
    //

    private Object convertFromHashString(String hashString, Class type) throws RemoteException, IllegalArgumentException {
        // Parses the script-style property string into a map, then builds a new object of the
        // given type from it through the admin factory.
        Map map = HashStringUtil.parseHash(hashString);
        return HashUtil.convertFromHash(map, type, RTCAdminFactoryImpl.INSTANCE);
    }

    @SuppressWarnings("unused")
    private Map convert2Hash(Object obj) throws RemoteException, IllegalArgumentException {
        return HashUtil.convert2Hash(obj);
    }

    private void updateFromHashString(Object obj, String hashString, String uid, String[] illegalKeys) throws RemoteException,
                                                                                                      IllegalArgumentException {
        try {
            // uid is written into the map after parsing, replacing any uid in the string, so the
            // string cannot change the object's uid.
            Map map = HashStringUtil.parseHash(hashString);
            if (uid != null)
                map.put("uid", uid);

            // Refused keys are detected by presence, whatever their value, before anything is
            // applied. Example: a message-handler string containing name=x fails with
            // err.readonlyProperty for name.
            if (illegalKeys != null && illegalKeys.length > 0) {
                for (int i = 0; i < illegalKeys.length; i++) {
                    if (map.containsKey(illegalKeys[i]))
                        throw new IllegalArgumentException(getString("err.readonlyProperty", new String[] { illegalKeys[i] }));
                }
            }

            HashUtil.updateFromHash(obj, map, RTCAdminFactoryImpl.INSTANCE);
        } catch (Throwable e) {
            // Failures are normalised; throwException always throws, so the caller never continues
            // with a half-applied object.
            throwException(e);
        }
    }

    private GatewayCapability getGatewayCapability(int capabilityId) throws IllegalArgumentException {
        switch (capabilityId) {
            case IM:
                return GatewayCapability.IM;
            case PRESENCE:
                return GatewayCapability.PRESENCE;
            case ALL:
                return GatewayCapability.ALL;
        }
        // Example: id 3 gives the message GatewayCapability: 3.
        throw new IllegalArgumentException("GatewayCapability: " + capabilityId);
    }

    /**
     * Wraps one object, null included, in a new one-element list so single lookups share the list
     * shape of wildcard lookups.
     */
    private List listify(Object obj) {
        List list = new ArrayList();
        list.add(obj);
        return list;
    }

    /**
     * Each model object becomes a map through HashUtil.convert2Hash, keeping list order; a
     * conversion failure is logged at SEVERE and rethrown through throwException, so a partial
     * list is never returned.
     */
    private List toHashList(List l) throws RemoteException {
        List hlist = new ArrayList(l.size());
        try {
            for (int i = 0; i < l.size(); i++)
                hlist.add(i, HashUtil.convert2Hash(l.get(i)));
        } catch (Exception e) {
            if (logger.isLoggable(java.util.logging.Level.SEVERE)) {
                logger.log(java.util.logging.Level.SEVERE, "err.failedToHashList", e);
            }

            throwException(e);
        }
        return hlist;
    }

    /**
     * Returns e itself only when its class is exactly IllegalArgumentException. A subclass is
     * replaced by a plain IllegalArgumentException whose message starts with the subclass name,
     * keeping the stack trace; for example a NumberFormatException with message abc becomes
     * java.lang.NumberFormatException: abc.
     */
    private IllegalArgumentException illegalArgumentException(IllegalArgumentException e) {
        if (e.getClass().isAssignableFrom(IllegalArgumentException.class))
            return e;
        else {

            IllegalArgumentException iae = new IllegalArgumentException(e.getClass().getName() + ": " + e.getLocalizedMessage());

            iae.setStackTrace(e.getStackTrace());
            return iae;
        }
    }

    /**
     * An exception that is already a RemoteException has its cause chain rebuilt by
     * wrapException4Wire; any other becomes a new RemoteException with its message and stack
     * trace, whose cause is the rebuilt chain of e's cause, not e itself.
     */
    private RemoteException remoteException(Exception e) {
        // send as remote exception

        if (e instanceof RemoteException) {
            return (RemoteException) wrapException4Wire(e);
        } else {
            RemoteException rexc = new RemoteException(e.getLocalizedMessage(), wrapException4Wire(e.getCause()));
            rexc.setStackTrace(e.getStackTrace());
            return rexc;
        }

    }

    /**
     * Rebuilds a cause chain bottom-up. A link is replaced when its class's package is listed in
     * rejectExPkgs or when anything below it was replaced; the replacement keeps the message and
     * stack trace, is a RemoteException if the original was one, and otherwise a plain Exception
     * whose message starts with the original class name. Example: X caused by Y from
     * com.ibm.rtc.gateway.exception gives a rebuilt Y, and X is rebuilt too because its cause
     * changed.
     */
    private Throwable wrapException4Wire(Throwable rootCause) {
        if (rootCause == null)
            return null;

        Throwable chainedCause = wrapException4Wire(rootCause.getCause());

        Boolean reject = (Boolean) rejectExPkgs.get(rootCause.getClass().getPackage().getName());

        if ((reject != null && reject.booleanValue()) || (chainedCause != null && !chainedCause.equals(rootCause.getCause()))) {

            Exception e = (rootCause instanceof RemoteException) ? new RemoteException(rootCause.getLocalizedMessage(), chainedCause)
                                                                : new Exception(rootCause.getClass().getName() + ":" + rootCause.getLocalizedMessage(),
                                                                                chainedCause);
            e.setStackTrace(rootCause.getStackTrace());

            return e;
        }

        return rootCause;
    }

    /**
     * The message is prefixed BAD INPUT; the stack trace comes from e's cause when it has one,
     * otherwise from e, and the result is returned for the caller to throw.
     */
    private IllegalArgumentException parseException(Throwable e) {
        IllegalArgumentException iae = new IllegalArgumentException("BAD INPUT: " + e.getLocalizedMessage());
        iae.setStackTrace(e.getCause() == null ? e.getStackTrace() : e.getCause().getStackTrace());
        return iae;
    }

    /**
     * Always throws and never returns; the return type only lets callers write throw
     * throwException(e). IllegalArgumentException and its subclasses are flattened,
     * IndexOutOfBoundsException and NullPointerException are rethrown as they are, an exact
     * RemoteException gets its chain rebuilt, and anything else becomes a RemoteException with the
     * same message and stack trace and a rebuilt cause chain.
     */
    private RemoteException throwException(Throwable e) throws IllegalArgumentException, RemoteException {

        if (e instanceof IllegalArgumentException)
            throw illegalArgumentException((IllegalArgumentException) e);
        else if (e instanceof NumberFormatException)
            throw (NumberFormatException) e;
        else if (e instanceof IndexOutOfBoundsException)
            throw (IndexOutOfBoundsException) e;
        else if (e instanceof NullPointerException)
            throw (NullPointerException) e;
        else if (e.getClass().isAssignableFrom(RemoteException.class)) {
            // serialize if we can
            throw remoteException((RemoteException) e);
        } else {
            // serialize if we can
            Throwable ce = wrapException4Wire(e.getCause());
            RemoteException rex = new RemoteException(e.getLocalizedMessage(), ce);
            rex.setStackTrace(e.getStackTrace());
            throw rex;
        }
    }

    /**
     * Renders an object as XML text for log messages; any failure gives null instead of an
     * exception.
     */
    private String serialize(Object o) {

        try {

            Element d = DomSerializer.serialize(o);
            return AdminUtil.serialize(d);

        } catch (Exception e) {
            // fall through to null
        }

        return null;
    }

    //
    // MBean service
    //

    /**
     * Shutdown this MBean service
     * 
     * @throws Exception
     */
    public void shutdown() throws Exception {

        boolean finer = logger.isLoggable(Level.FINER);

        if (finer) {
            logger.entering(THECLASS, "shutdown");
        }

        // shutdown notification

        saveState();

        // Saving happened just above, while the manager still exists; the manager is shut down
        // only if it also implements RTCMBeanService.
        if (configurationManager instanceof RTCMBeanService) {
            ((RTCMBeanService) configurationManager).shutdown();
        }

        // Clearing the field makes the next getCM build or load a new manager.
        configurationManager = null;

        if (finer) {
            logger.exiting(THECLASS, "shutdown");
        }
    }

    /**
     * Initialize this service
     * 
     * @param props
     *            set of type-specific
     * @throws Exception
     */
    public void initialize(Properties props) throws Exception {

        boolean finer = logger.isLoggable(Level.FINER);
        boolean info = logger.isLoggable(Level.INFO);

        if (finer) {
            logger.entering(THECLASS, "initialize");
        }

        if (info) {
            logger.log(Level.INFO, "info.MbeanInit", SERVICE_TYPE);
        }

        // Everything read here must be set before getCM runs at the end, because getCM chooses
        // between the file and the MBean manager from these fields.
        if (props != null) {

            //
            // load external file if external file config URL is given
            //
            String ecURLKey = "com.ibm.websphere.runtime.CustomService.externalConfigURLKey";
            // When this custom-service property names a URL, the properties found there are merged
            // into props; a failure to read them is logged as a warning and startup continues.
            String ecURL = props.getProperty(ecURLKey);
            if (ecURL != null && ecURL.length() > 0) {

                try {

                    if (info) {
                        logger.log(Level.INFO, "info.attemptExtFileAccess", ecURL);
                    }
                    // props.load adds the URL's entries to the same Properties object, replacing
                    // any entry with the same key.
                    props.load(new URL(ecURL).openStream());

                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "warn.failedToReadExtFile", ecURL);
                        logger.log(Level.WARNING, e.getLocalizedMessage(), e);
                    }
                }
            }

            configurationFile = props.getProperty(PROP_DISCONNECED_FILE);
            // Boolean.valueOf gives true only for the text true in any letter case; a missing
            // property gives false.
            disconnected = Boolean.valueOf(props.getProperty(PROP_DISCONNECTED));
            customService = Boolean.valueOf(props.getProperty(PROP_IS_CUSTOMSERVICE));

            if (info) {
                // Every property, including those merged from the URL, is logged with the service
                // type at INFO level.
                for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                    Object key = iter.next();
                    logger.log(Level.INFO, "info.showPropertyValue", new Object[] { SERVICE_TYPE, key, props.get(key) });
                }
            }
        }

        if (info) {

            // props from file

            if (props != null) {

                Enumeration pnames = props.keys();
                while (pnames.hasMoreElements()) {
                    Object pname = pnames.nextElement();
                    logger.log(Level.INFO, "info.showInitProp", new Object[] { pname, props.get(pname) });
                }
            }

            logger.log(Level.INFO, "info.initializedServices", new Object[] { SERVICE_TYPE, Boolean.valueOf(disconnected), configurationFile });
        }

        // Builds or loads the manager now, so file problems show in the log at startup; the same
        // props are then passed on if the manager is itself an MBean service.
        ConfigurationManager cm = getCM();

        // initialize configuration manager
        if (cm != null && cm instanceof RTCMBeanService) {
            ((RTCMBeanService) cm).initialize(props);
        }

        if (finer) {
            logger.exiting(THECLASS, "initialize");
        }
    }

    /**
     * Get the connected communities
     */
    public List getConnectedCommunities() throws RemoteException {
        // Passes straight through to the manager with no copy or save.
        return getCM().getConnectedCommunities();
    }

}
