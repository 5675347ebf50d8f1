package com.ibm.rtc.gateway.vp.util.resolve;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.util.ReadinessListener;
import com.ibm.rtc.gateway.vp.util.cache.VPUsersCache;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.lookup.ResolveEvent;
import com.pelrara.sametime.lookup.ResolveListener;
import com.pelrara.sametime.lookup.Resolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Resolves Email to ST Id.
 * </p>
 * <p>
 * There is a single instance of this class. Each time a VP server login occurs we create a new Resolver for its
 * session (new instance of EmailResolverFactory) and add it to the resolvers Hash table.
 * </p>
 * <p>
 * queries are sent to the resolver of a randomly chosen server. The session ID and request ID of the caller are
 * returned to the listener.
 * </p>
 * 
 */
public class EmailResolver implements VPServerLoginListener, ResolveListener
{
    private static String s_className = EmailResolver.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(EmailResolver.class));

    // Keep hash of resolvers. The key is the STSession.
    private Hashtable<STSession, Resolver> _resolvers = new Hashtable<STSession, Resolver>();
    // In case we have more than one listener waiting for resolve
    // of the same user we keep in this Map the user's email as key and
    // The List of listeners is the value
    private HashMap<String, List<Object[]>> _usersToResolve = new HashMap<String, List<Object[]>>();
    // collect resolver's statistics
    private ResolverStat _resolverStat;

    private ReadinessListener _readinessListener;
    private boolean _isReady = false;

    /**
     * Created eagerly when the class loads, so it registers with the login manager before any
     * login event can arrive.
     */
    private static EmailResolver s_instance = new EmailResolver();

    public static EmailResolver getInstance()
    {
        return s_instance;
    }

    private EmailResolver()
    {
        // Register to the server login manager to get events on VP logins
        VPServerLoginManager.getInstance().addServerLoginListener(this);
    }

    /*
     * @see com.ibm.rtc.gateway.vp.login.VPServerLoginListener#serverLoggedIn(com.ibm.rtc.gateway.vp.login.VPServerLogin )
     */
    public void serverLoggedIn(VPServerLogin server)
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "serverLoggedIn", "Logged in to " + server
                    + ", creating resolver");
        }
        // The factory finishes asynchronously. The resolver is added later through
        // resolverCreated, once the lookup service is available.
        new EmailResolverFactory(server.getSTSession());

        // The stats object is created on the first login. Its constructor reads the community
        // property from the login manager. resolve and resolved use it without a null check.
        if (_resolverStat == null)
        {
            _resolverStat = new ResolverStat();
        }
    }

    /*
     * @see com.ibm.rtc.gateway.vp.login.VPServerLoginListener#serverLoggedOut(com.ibm.rtc.gateway.vp.login.VPServerLogin )
     */
    public void serverLoggedOut(VPServerLogin server)
    {
        if (s_logger.isLoggable(Level.FINE))
        {
            s_logger.logp(Level.FINE, s_className, "serverLoggedOut", "Logged out from " + server
                    + ", removing resolver");
        }
        // The resolver stops getting callbacks once it is removed. Requests still pending are
        // sent again to a remaining resolver, or dropped when the map is cleared below.
        synchronized (_resolvers)
        {
            Resolver resolver = _resolvers.remove(server.getSTSession());
            if (resolver != null)
            {
                resolver.removeResolveListener(this);
            }
        }

        synchronized (_usersToResolve)
        {
            // If no more resolvers exist then clear the usersToResolve map
            if (_resolvers.isEmpty()) 
            {
                _usersToResolve.clear();
                if (s_logger.isLoggable(Level.FINEST))
                {
                    s_logger.logp(Level.FINEST, s_className, "serverLoggedOut",
                        "The status of EmailResolver is unready");
                }
                _isReady = false;
            }
            else
            {
                Resolver remaining = getResolverForNewRequest();
                if (remaining != null)
                {
                    resendPending(remaining);
                }
            }
        }
    }

    /**
     * Sends every pending email to the given resolver.
     */
    private void resendPending(Resolver resolver)
    {
        synchronized (_usersToResolve)
        {
            for (String email : new ArrayList<String>(_usersToResolve.keySet()))
            {
                _resolverStat.takeTimeStamp(email);
                resolver.resolve(email);
            }
        }
    }

    /*
     * Called by the EmailResolverFactory
     */
    void resolverCreated(STSession session, Resolver resolver)
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "resolverCreated", "ST session: " + session);
        }
        resolver.addResolveListener(this);
        // Readiness is signalled only when the first resolver appears, and again after a drop to
        // zero; the put and the check are one step, so of two resolvers created at once exactly one
        // is the first. setReadinessListener must be called before that, or this call fails.
        boolean first;
        synchronized (_resolvers)
        {
            _resolvers.put(session, resolver);
            first = _resolvers.size() == 1;
        }
        resendPending(resolver);
        if (first)
        {
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(Level.FINEST, s_className, "resolverCreated",
                    "The status of EmailResolver is ready.");
            }
            _isReady = true;
            _readinessListener.componentIsReady();            
        }
    }

    /**
     * If the email is cached, the listener is called synchronously on the caller's thread.
     * Otherwise the answer arrives later on a resolver callback thread.
     */
    public void resolve(String email, EmailResolverListener listener, String sessionID, String requestID)
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            StringBuilder builder = new StringBuilder("Email: ");
            builder.append(email).append(", session ID: ").append(sessionID);
            builder.append(", request ID: ").append(requestID);

            s_logger.entering(s_className, "resolve", builder.toString());
        }

        // check if we have a cached stid
        STId stid = VPUsersCache.getInstance().getSTId(email);
        if (stid != null)
        {
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(Level.FINEST, s_className, "resolve", "Found STId: " + stid
                        + " in cache, sending to listener");
            }
            listener.emailResolved(email, stid, sessionID, requestID);

            if (s_logger.isLoggable(Level.FINER))
            {
                s_logger.exiting(s_className, "resolve");
            }
            return;
        }
        // Else try to send the request to the ST server
        else
        {
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(Level.FINEST, s_className, "resolve",
                    "Didn't find STId in cahce, sending resolve request to resolver");
            }
            handleResolveRequest(email, listener, sessionID, requestID);
        }

        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.exiting(s_className, "resolve");
        }
    }

    /**
     * Duplicate requests for the same email are merged, so only the first one sends a server
     * resolve. Every queued entry is answered by the one result.
     */
    private void handleResolveRequest(String email, EmailResolverListener listener, String sessionID, String requestID)
    {
        Object[] entryInMap = new Object[3];
        entryInMap[0] = listener;
        entryInMap[1] = sessionID;
        entryInMap[2] = requestID;

        // synchronize the resolve requests so the listeners will be notified about all pending requests
        synchronized (_usersToResolve)
        {
            List list = (List) _usersToResolve.get(email);
            if (list == null)
            {
                // normal case: no pending requests for this user

                // add the listener on the user - and resolve after - in that order
                list = new ArrayList();
                // The entry is added before resolver.resolve is called so that a fast callback
                // finds it in the map. Reversing the order could lose the notification.
                list.add(entryInMap);
                _usersToResolve.put(email, list);

                Resolver resolver = getResolverForNewRequest();
                // With no resolver the entry stays queued and no request is sent now. It is sent
                // when a resolver is created; a later request for the same email joins that list.
                if (resolver != null)
                {
                    // add time stamp to be able to calculate the resolve time for statistics reason
                    _resolverStat.takeTimeStamp(email);
                    // Trigger the resolve, which will cause resolved or resolveConflict or resolveFailed 
                    // callbacks to be called eventually 
                    resolver.resolve(email);
                }
            }
            else
            {
                // we already have a pending request for this user.
                // just add this request to the listeners list
                list.add(entryInMap);
            }
        }
    }

    /**
     * @return resolver of a randomly chosen server, or null if none is available
     */
    private Resolver getResolverForNewRequest()
    {
        Resolver resolver = null;
        // The chosen server may have logged in before its factory has finished, in which case no
        // resolver exists yet and null is returned.
        VPServerLogin serverLogin = VPServerLoginManager.getInstance().getRandomServerForNewRequest();
        if (serverLogin == null)
        {
            // there are no VP servers available
            return null;
        }
        STSession session = serverLogin.getSTSession();
        resolver = _resolvers.get(session);

        if (resolver == null)
        {
            if (s_logger.isLoggable(Level.SEVERE))
            {
                s_logger.logp(Level.SEVERE, s_className, "getResolverForNewRequest", "error.no.resolver");
            }
        }
        else
        {
            if (s_logger.isLoggable(Level.FINEST))
            {
                s_logger.logp(Level.FINEST, s_className, "getResolverForNewRequest", "Found resolver");
            }
        }
        return resolver;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sametime.lookup.ResolveListener#resolved(com.pelrara.sametime.lookup.ResolveEvent)
     */
    public void resolved(ResolveEvent re)
    {
        STUser resolved = (STUser) re.getResolved();
        STId stId = resolved.getId();
        String email = re.getName();

        // calculate response time if enabled by the resolver.stat community property
        _resolverStat.calculateResponseTime(email);

        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "resolved", "Email: " + email + ", resolved STId: " + stId
                    + "");
        }
        // add the user email/stid to cache
        VPUsersCache.getInstance().cacheUser(email, stId);

        // Inform the listeners
        informListeners(email, stId, -1, true);
    }

    /**
     * Informs the listeners of the given user, that the users was resolved either successfully or not.
     */
    private void informListeners(String email, STId id, int reason, boolean success)
    {
        // The map entry is removed under the lock, so each set of listeners is notified at most
        // once. A second callback for the same email only logs. Listeners run while the lock is
        // held.
        synchronized (_usersToResolve)
        {

            List list = (List) _usersToResolve.remove(email);
            if (list == null)
            {
                if (s_logger.isLoggable(Level.FINE))
                {
                    s_logger.logp(Level.FINE, s_className, "informListeners", email + " already resolved");
                }
                return;
            }
            Iterator itt = list.iterator();

            while (itt.hasNext())
            {
                Object[] entryInMap = (Object[]) itt.next();
                // A null entry ends the notification early, and the entries after it are not
                // notified.
                if (entryInMap == null)
                {
                    if (s_logger.isLoggable(Level.FINE))
                    {
                        s_logger.logp(Level.FINE, s_className, "informListeners", email + " already resolved");
                    }
                    return;
                }
                EmailResolverListener emailResolverListener = (EmailResolverListener) entryInMap[0];
                String sessionID = (String) entryInMap[1];
                String requestID = (String) entryInMap[2];
                if (success)
                {
                    if (s_logger.isLoggable(Level.FINEST))
                    {
                        StringBuilder builder = new StringBuilder(100);
                        builder.append("Inform Listeners about successful resolve for user ");
                        builder.append(email).append(" ID is ").append(id);
                        s_logger.logp(Level.FINEST, s_className, "informListeners", builder.toString());
                    }
                    emailResolverListener.emailResolved(email, id, sessionID, requestID);
                }
                else
                {
                    if (s_logger.isLoggable(Level.FINEST))
                    {
                        StringBuilder builder = new StringBuilder(100);
                        builder.append("Inform Listeners about failed resolve for user ");
                        builder.append(email).append(" Reason ").append(reason);
                        s_logger.logp(Level.FINEST, s_className, "informListeners", builder.toString());
                    }
                    emailResolverListener.emailResolveFailed(email, reason, sessionID, requestID);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sametime.lookup.ResolveListener#resolveConflict(com.pelrara.sametime.lookup.ResolveEvent)
     */
    public void resolveConflict(ResolveEvent re)
    {
        String email = re.getName();

        int reason = re.getReason();

        if (s_logger.isLoggable(Level.FINE))
        {
            StringBuffer buffer = new StringBuffer("Failed to resolve email: ");
            buffer.append(email);
            buffer.append(", failure reason: ");
            buffer.append(reason);
            buffer.append(", description: ");
            buffer.append(STError.getMessageString(reason));

            s_logger.logp(Level.FINE, s_className, "resolveConflict", buffer.toString());
        }

        informListeners(email, null, reason, false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrara.sametime.lookup.ResolveListener#resolveFailed(com.pelrara.sametime.lookup.ResolveEvent)
     */
    public void resolveFailed(ResolveEvent re)
    {
        // Only the first failed name is handled. Any other failed names in the same event leave
        // their listeners pending.
        String email = re.getFailedNames()[0];
        int reason = re.getReason();

        if (s_logger.isLoggable(Level.FINE))
        {
            StringBuffer buffer = new StringBuffer("Failed to resolve email: ");
            buffer.append(email);
            buffer.append(", failure reason: ");
            buffer.append(reason);
            buffer.append(", description: ");
            buffer.append(STError.getMessageString(reason));

            s_logger.logp(Level.FINE, s_className, "resolveFailed", buffer.toString());
        }

        informListeners(email, null, reason, false);
    }
    
    /**
     * Check if the resolver is ready
     */
    public boolean isReady()
    {
        return _isReady;
    }

    public void setReadinessListener(ReadinessListener readinessListener)
    {
        _readinessListener = readinessListener;
    }

}
