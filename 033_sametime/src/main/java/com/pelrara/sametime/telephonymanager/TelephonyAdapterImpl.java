/*
 * Turns telephony requests into awareness watches and published telephony statuses spread over a
 * cluster of servers, and turns watch-list status changes back into telephony events. `initiate`
 * registers for configuration and reads it. `readConfigurationCompleted` then fetches the name
 * resolver, data model and cluster manager and connects the servers, so every event handler
 * depends on that callback having run first. Events 700–703 reaching `processSTEvent` first map
 * the telephony user id to an `STId`; an unresolved id is passed to the resolver together with its
 * event, and `nameResolved` sends that event again. Server login and logout, awareness
 * availability and community connect or disconnect callbacks build or tear down the per-server
 * watch lists and the shared data model entries.
 */
package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.StatusEvent;
import com.pelrara.sametime.awareness.StatusListener;
import com.pelrara.sametime.awareness.WatchList;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManagerListener;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.telephonymanager.config.ConfigurationListener;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.helpers.AwarenessListener;
import com.pelrara.sametime.telephonymanager.publishing.PreST80FailoverHandler;
import com.pelrara.sametime.telephonymanager.publishing.PreST80PublishingUserImpl;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUser;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUserImpl;
import com.pelrara.sametime.telephonymanager.resolve.NameResolver;
import com.pelrara.sametime.telephonymanager.resolve.NameResolverListener;
import com.pelrara.sametime.telephonymanager.resolve.cache.UsersCache;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelephonyAdapterImpl extends STCompImpl implements ClusterManagerListener, ConfigurationListener, NameResolverListener, StatusListener {

    /**
     * Loads this class by name once, caching it in `s_adapterClass`, and keeps its name. This
     * field is declared before the static block at the bottom, so it is already set when that
     * block creates the logger from it.
     */
    private static String s_className = (TelephonyAdapterImpl.s_adapterClass == null ? (TelephonyAdapterImpl.s_adapterClass = loadClassByName("com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl")) : TelephonyAdapterImpl.s_adapterClass).getName();
    /**
     * Assigned in the static block at the end of the class, named after `s_className`.
     */
    private static final Logger s_logger;
    private NameResolver _resolverInstance;
    private ClusterManager _clusterManager;
    private TelephonyDataModel _dataModel;
    /**
     * Starts true and becomes false only in `resolveIsReady`. While it is true,
     * `communityDisconnected` returns at once, so the disconnect cleanup runs once per connected
     * period and not at all before the first connect.
     */
    private boolean _communityDisConnected;
    public static final String PASSIVE_USERS_SUPPORTED_KEY = "passive.users.supported";
    /**
     * Read from configuration in `initiate`. It decides whether `createUser` builds
     * `PublishingUserImpl` or `PreST80PublishingUserImpl`, and whether a `PreST80FailoverHandler`
     * is created.
     */
    private boolean _supportPassiveUsers;
    /**
     * Cache for the `Class` object used to compute `s_className`; null until that initializer
     * runs.
     */
    static Class s_adapterClass;

    /**
     * Registers under the telephony component name through the superclass, which may throw
     * `DuplicateObjectException`. The resolver, cluster manager and data model stay null until
     * `readConfigurationCompleted`.
     */
    public TelephonyAdapterImpl(STSession stSession) throws DuplicateObjectException {
        super("com.pelrara.sametime.telephonymanager.TelephonyComp", stSession);
        _resolverInstance = null;
        _clusterManager = null;
        _dataModel = null;
        _communityDisConnected = true;
    }

    public void initiate(ClusterManagerListener clusterManagerListener) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "initiate", "start the configuration reading process and load cluster manager");
        }
        // The adapter is added as a configuration listener before `readConfiguration` so that it
        // receives `readConfigurationCompleted`.
        ConfigurationManager cm = ConfigurationManager.getInstance();
        cm.addConfigurationListener(this);
        cm.readConfiguration();
        // Passive-user support defaults to true when the key yields no value.
        _supportPassiveUsers = cm.getBooleanValue("passive.users.supported", true);
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "initiate", "Support passive users = " + _supportPassiveUsers);
        }
        if (!_supportPassiveUsers) {
            // Created only when passive users are not supported; the handler is given this adapter
            // and is not stored in a field.
            new PreST80FailoverHandler(this);
        }
    }

    /**
     * Lets other objects raise an event through this component's `sendEvent`.
     */
    public void postEvent(STEvent stEvent) {
        sendEvent(stEvent);
    }

    /**
     * Only ids 700 to 703 are acted on. Any other `TelephonyEvent` id, such as 800 or 900, matches
     * no case and is neither handled nor passed to the superclass; non-telephony events go to the
     * superclass.
     */
    public void processSTEvent(STEvent stEvent) {
        if (stEvent instanceof TelephonyEvent) {
            TelephonyEvent telEvent = (TelephonyEvent)stEvent;
            switch (telEvent.getId()) {
                case 700: {
                    addUser(telEvent);
                    break;
                }
                case 701: {
                    removeUser(telEvent);
                    break;
                }
                case 702: {
                    setTelephonyStatus(telEvent);
                    break;
                }
                case 703: {
                    removeTelephonyStatus(telEvent);
                    break;
                }
            }
        }
        else {
            super.processSTEvent(stEvent);
        }
    }

    private void addUser(TelephonyEvent telEvent) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "addUser", "Adding watch for user" + telEvent.getTelUserId());
        }
        // A null `STId` means the telephony id is not resolved yet. The event is then handed to
        // the resolver so `nameResolved` can send it again.
        final STId stUser = _resolverInstance.getSTUser(telEvent.getTelUserId());
        if (stUser != null) {
            addWatchForStId(stUser);
        }
        else {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "addUser", "User was not resolved yet. send resolve query for " + telEvent.getTelUserId());
            }
            _resolverInstance.resolve(telEvent.getTelUserId(), telEvent);
        }
    }

    /**
     * Adds a user to one server's watch list and records which server holds it. The watch list
     * looked up by server URL is the one stored in `awarenessServiceAvailable`.
     */
    private void addWatchForStId(final STId stId) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "addWatchForStId", "adding watched for resolved user" + stId.getId());
        }
        // A repeated add changes nothing, which keeps each user watched on at most one server.
        if (isUserAlreadyWatched(stId)) {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "addWatchForStId", "User is already watched" + stId.getId());
            }
            return;
        }
        final ServerManager server = _clusterManager.getServerForNewRequest();
        // With no server available, the request is only logged and dropped; no error event is
        // sent.
        if (server == null) {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.SEVERE)) {
                TelephonyAdapterImpl.s_logger.logp(Level.SEVERE, TelephonyAdapterImpl.s_className, "addWatchForStId", "no available server for add watch");
            }
            return;
        }
        _dataModel.getWatchListForServer(server.getServerURL()).addItem(new STUser(stId, "", ""));
        // This user-to-server mapping is what `isUserAlreadyWatched`, `removeWatchForStId` and
        // `handleWatchedUsersOnServerLogout` read.
        _dataModel.addWatchedUser(stId, server.getServerURL());
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            final StringBuffer sb = new StringBuffer();
            sb.append("adding user ");
            sb.append(stId.getId());
            sb.append(" to watchlist on server ");
            sb.append(server);
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "addWatchForStId", sb.toString());
        }
    }

    /**
     * A user counts as watched exactly when the data model maps its id to a server URL.
     */
    private boolean isUserAlreadyWatched(final STId stId) {
        String server = null;
        server = _dataModel.getServerForWatchedUser(stId);
        return server != null;
    }

    public void removeUser(final TelephonyEvent telEvent) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "removeUser", "removing watch on user " + telEvent.getTelUserId());
        }
        final STId stUser = _resolverInstance.getSTUser(telEvent.getTelUserId());
        if (stUser != null) {
            removeWatchForStId(stUser);
        }
        else {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "removeUser", "User was not resolved yet. send resolve query for " + telEvent.getTelUserId());
            }
            _resolverInstance.resolve(telEvent.getTelUserId(), telEvent);
        }
    }

    /**
     * Undoes `addWatchForStId`. If the user has no recorded server, or that server has no watch
     * list, a 600 (`ERROR_REMOVING_WATCH`) event with no user id is sent. For example, removing a
     * user that was never added finds a null server and sends 600.
     */
    private void removeWatchForStId(final STId stId) {
        final String server = _dataModel.getServerForWatchedUser(stId);
        if (server == null) {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.SEVERE)) {
                TelephonyAdapterImpl.s_logger.logp(Level.SEVERE, TelephonyAdapterImpl.s_className, "removeWatchForStId", "server  not found for user " + stId.getId());
            }
            sendEvent(new TelephonyEvent(this, 600));
            return;
        }
        final WatchList watchList = _dataModel.getWatchListForServer(server);
        if (watchList == null) {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.SEVERE)) {
                TelephonyAdapterImpl.s_logger.logp(Level.SEVERE, TelephonyAdapterImpl.s_className, "removeWatchForStId", " Watch list not found for user " + stId.getId() + " server: " + server);
            }
            sendEvent(new TelephonyEvent(this, 600));
            return;
        }
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "removeWatchForStId", "Removing  records in tables for user " + stId.getId());
        }
        watchList.removeItem(new STUser(stId, "", ""));
        // Removing the mapping as well as the watch-list item lets a later add watch the user
        // again.
        _dataModel.removeWatchedUser(stId);
    }

    /**
     * Updates the status through the user's existing publishing object, or creates one carrying
     * the status if none exists yet.
     */
    private void setTelephonyStatus(final TelephonyEvent telEvent) {
        final STId stUser = _resolverInstance.getSTUser(telEvent.getTelUserId());
        if (stUser != null) {
            final PublishingUser publishingUser = _dataModel.getPublishingUser(stUser);
            if (publishingUser != null) {
                if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                    TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "setTelephonyStatus", "publishing another status for user: " + telEvent.getTelUserId() + "status: " + telEvent.getTelStatus());
                }
                publishingUser.setTelephonyStatus(telEvent.getTelStatus());
            }
            else {
                createUser(stUser, telEvent);
            }
        }
        else {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "setTelephonyStatus", "user " + telEvent.getTelUserId() + " was not found, sending resolve request");
            }
            _resolverInstance.resolve(telEvent.getTelUserId(), telEvent);
        }
    }

    /**
     * The new publisher gets the event's telephony status at construction and is stored in the
     * data model, so the next 702 for this user updates it instead of creating another.
     */
    private void createUser(final STId stUser, final TelephonyEvent telEvent) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "setTelephonyStatus", "publishing a NEW status for user: " + telEvent.getTelUserId() + "status: " + telEvent.getTelStatus());
        }
        PublishingUser publishingUser = null;
        if (_supportPassiveUsers) {
            publishingUser = new PublishingUserImpl(stUser, telEvent.getTelStatus());
        }
        else {
            publishingUser = new PreST80PublishingUserImpl(stUser, telEvent.getTelStatus());
        }
        _dataModel.addPublishingUser(stUser, publishingUser);
    }

    /**
     * Clears the status on the existing publisher but leaves the publisher in the data model. A
     * user with no publisher is only logged.
     */
    private void removeTelephonyStatus(final TelephonyEvent telEvent) {
        final STId stUser = _resolverInstance.getSTUser(telEvent.getTelUserId());
        if (stUser != null) {
            final PublishingUser publishingUser = _dataModel.getPublishingUser(stUser);
            if (publishingUser != null) {
                if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                    TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "removeTelephonyStatus", "removing status for user: " + telEvent.getTelUserId());
                }
                publishingUser.removeTelephonyStatus();
            }
            else if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "removeTelephonyStatus", "publishingUser does not exist for user: " + telEvent.getTelUserId());
            }
        }
        else {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "removeTelephonyStatus", "user " + telEvent.getTelUserId() + " was not found, sending resolve request");
            }
            _resolverInstance.resolve(telEvent.getTelUserId(), telEvent);
        }
    }

    /**
     * Gets the awareness component from the server's own session and attaches an
     * `AwarenessListener` built with the server, this adapter and that service.
     */
    public void serverLoggedIn(final ServerManager server) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "serverLoggedIn", "logged in event for server " + server.getServerURL());
        }
        final AwarenessService awarenessService = (AwarenessService)server.getSTSession().getCompApi("com.pelrara.sametime.awareness.AwarenessComp");
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "serverLoggedIn", "loading the awareness service for server" + server.getServerURL());
        }
        final AwarenessListener awarenessListener = new AwarenessListener(server, this, awarenessService);
        awarenessService.addAwarenessServiceListener(awarenessListener);
    }

    public void serverLoggedOut(final ServerManager server) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.INFO)) {
            TelephonyAdapterImpl.s_logger.logp(Level.INFO, TelephonyAdapterImpl.s_className, "serverLoggedOut", "Server " + server.getServerURL() + "loggedout. handling data ");
        }
        // The resolver is told about the logout before the watches held on that server are moved.
        _resolverInstance.serverLoggedOut(server);
        handleWatchedUsersOnServerLogout(server);
    }

    /**
     * Moves every watch held on a logged-out server elsewhere. The server's watch list is dropped
     * and each affected user's mapping is removed, so `isUserAlreadyWatched` no longer blocks it.
     * An ADD_WATCH is then sent for each user so a new server is chosen. For example, users A and
     * B watched on server X lose their mappings and produce two 700 events.
     */
    private void handleWatchedUsersOnServerLogout(final ServerManager server) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "handleWatchedUsersOnServerLogout", "Handling watch objects when a server logged out received for server " + server.getServerURL());
        }
        final String serverURL = server.getServerURL();
        _dataModel.removeWatchList(serverURL);
        // The list is taken before the loop below removes the mappings.
        final ArrayList resendWatchIds = _dataModel.getWatchedUsersForServer(serverURL);
        for (int i = 0; i < resendWatchIds.size(); ++i) {
            _dataModel.removeWatchedUser((STId)resendWatchIds.get(i));
        }
        reSendWatchRequests(resendWatchIds);
    }

    /**
     * Each ADD_WATCH carries the user's email from `UsersCache` as the telephony id and a null
     * `STUser`. `addUser` therefore maps that email back to an `STId` through the resolver.
     */
    private void reSendWatchRequests(final ArrayList resendWatchIds) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "reSendWatchRequests", "server logged out: resending watch events");
        }
        String telUserId = null;
        for (int i = 0; i < resendWatchIds.size(); ++i) {
            telUserId = UsersCache.getInstance().getUserEmail((STId)resendWatchIds.get(i));
            sendEvent(new TelephonyEvent(this, 700, null, telUserId));
        }
    }

    public void readConfigurationCompleted() {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "readConfigurationCompleted", "configuration read , initializing required components");
        }
        // Every field the event handlers dereference is set here. `connectServers` is called last,
        // after the adapter has registered as a cluster listener, so that server login callbacks
        // reach it.
        _resolverInstance = NameResolver.getInstance();
        _resolverInstance.setParent(this);
        _dataModel = TelephonyDataModel.getInstance();
        _clusterManager = ClusterManager.getInstance();
        _clusterManager.addClusterManagerListener(this);
        _clusterManager.connectServers();
    }

    /**
     * Empty; the connected state is set in `resolveIsReady`.
     */
    public void communityConnected() {
    }

    public void communityDisconnected() {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.INFO)) {
            TelephonyAdapterImpl.s_logger.logp(Level.INFO, TelephonyAdapterImpl.s_className, "communityDisconnected", "community disconnected");
        }
        if (_communityDisConnected) {
            if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
                TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "communityDisconnected", "Comunity already disconnected  - exit method");
            }
            return;
        }
        _communityDisConnected = true;
        // Listeners get 901 (`COMMUNITY_UNAVAILABLE`) before local cleanup begins.
        sendEvent(new TelephonyEvent(this, 901));
        // Publishers are cleaned up before `clearData` because `clearData` removes them from the
        // data model that `logOffPublishingUsers` reads.
        logOffPublishingUsers();
        clearData();
    }

    /**
     * Empties the watch lists, watch mappings and publishers, so the next connect starts with no
     * state.
     */
    private void clearData() {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "clearData", "Community Disconnected clearing all data");
        }
        _dataModel.removeAllWatchLists();
        _dataModel.removeAllWatchedUsers();
        _dataModel.removeAllPublishingUsers();
    }

    private void logOffPublishingUsers() {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "logOffPublishingUsers", "Community logged out : logging off publishin users objects");
        }
        final ArrayList publishingUsers = _dataModel.getAllPublishingUsers();
        PublishingUser pu = null;
        for (int i = 0; i < publishingUsers.size(); ++i) {
            pu = (PublishingUser)publishingUsers.get(i);
            pu.cleanup();
        }
    }

    /**
     * The watch list is created, stored under the server URL and subscribed to before the resolver
     * is told the server logged in. Watches added for this server therefore find a list to use.
     */
    public void awarenessServiceAvailable(final ServerManager server, final AwarenessService awarenessService) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "awarenessServiceAvailable", "awareness svc available - creating add watch and listener");
        }
        final WatchList watchList = awarenessService.createWatchList();
        _dataModel.addWatchList(server.getServerURL(), watchList);
        watchList.addStatusListener(this);
        _resolverInstance.serverLoggedIn(server);
    }

    public void resolveIsReady() {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.INFO)) {
            TelephonyAdapterImpl.s_logger.logp(Level.INFO, TelephonyAdapterImpl.s_className, "resolverIsReady", "Community connected");
        }
        // Marks the community connected, which re-arms `communityDisconnected`, then sends 900
        // (`COMMUNITY_AVAILABLE`).
        _communityDisConnected = false;
        sendEvent(new TelephonyEvent(this, 900));
    }

    /**
     * Empty; a server whose awareness service goes away is handled only through `serverLoggedOut`.
     */
    public void awarenessServiceUnAvailable(final ServerManager server) {
    }

    /**
     * Reports 601 (`ERROR_RESOLVING_USER`), taking the telephony id from the original event.
     */
    public void nameResolveFailed(final String telUserId, final TelephonyEvent telEvent, final int n) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINE)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINE, TelephonyAdapterImpl.s_className, "nameResolveFailed", "name: " + telUserId);
        }
        sendEvent(new TelephonyEvent(this, 601, null, telEvent.getTelUserId()));
    }

    public void nameResolved(final String telUserId, final STId stId, final TelephonyEvent telEvent) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "nameResolved", "a resolve request was successful for user" + telEvent, this.getName());
        }
        // Sends the original request unchanged so its handler can run again with the resolved id.
        sendEvent(telEvent);
    }

    /**
     * Empty; clearing a group produces no telephony event.
     */
    public void groupCleared(final StatusEvent statusEvent) {
    }

    /**
     * Only the first watched user in the status event is reported. Its `STId` is mapped back to
     * the email from `UsersCache` and sent as 800 (`USER_STATUS_CHANGED`), with the awareness
     * status type as the ST status and -1 as the telephony status.
     */
    public void userStatusChanged(final StatusEvent statusEvent) {
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "userStatusChanged", "USerStatus changed getting stid from cache");
        }
        final STId stId = statusEvent.getWatchedUsers()[0].getId();
        final String userEmail = UsersCache.getInstance().getUserEmail(stId);
        if (TelephonyAdapterImpl.s_logger.isLoggable(Level.FINEST)) {
            TelephonyAdapterImpl.s_logger.logp(Level.FINEST, TelephonyAdapterImpl.s_className, "userStatusChanged", "USerStatus changed sending event to inform listeners");
        }
        sendEvent(new TelephonyEvent(this, 800, null, userEmail, statusEvent.getWatchedUsers()[0].getStatus().getStatusType(), -1));
    }

    // Loads a class by name, turning a missing class into a NoClassDefFoundError.
    static Class loadClassByName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classNotFoundException);
        }
    }

    static {
        // Runs after the `s_className` initializer because static initialization follows textual
        // order.
        s_logger = Logger.getLogger(TelephonyAdapterImpl.s_className);
    }
}
