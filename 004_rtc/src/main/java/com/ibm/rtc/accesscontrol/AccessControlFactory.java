package com.ibm.rtc.accesscontrol;

import java.security.Principal;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * Singleton that hands out cached ApplicationAccess and ResourceAccess objects. Application access
 * is decided by the plugins registered under APPLICATION_ACCESS_PLUGIN. Resource access is decided
 * by the first plugin under RESOURCE_ACCESS_PLUGIN that can manage the service.
 */
public class AccessControlFactory
{
    private static final String RTC4WEB_NONCE = "Rtc4web-Nonce";
    private static Logger logger = Logger.getLogger(AccessControlFactory.class.getName());
    private static Object mutex = new Object();
    private static AccessControlFactory singleton = null;

    /**
     * The name of the dynacache cached object
     */
    public static final String ACCESS_CONTROL_CACHE = "services/cache/accessControlCache";

    /**
     * The extension point for access control
     */
    public static final String APPLICATION_ACCESS_PLUGIN = "access_control.application";
    public static final String RESOURCE_ACCESS_PLUGIN = "access_control.resource";

    /**
     * Static, so it is shared by every instance. The static invalidate methods do nothing while it
     * is null.
     */
    protected static AccessControlCache cache = null;
    protected static Set<Object> applicationAccessManagerPlugins = null;
    protected static Set<Object> resourceAccessManagerPlugins = null;

    public static AccessControlFactory getInstance()
    {
        synchronized (mutex)
        {
            if (singleton == null)
            {
                singleton = new AccessControlFactory();
                if (logger.isLoggable(Level.FINE))
                    logger.fine("created singleton AccessControlFactory");
            }
        }
        return singleton;
    }

    /**
     * Both steps fill only static fields that are still unset, so any further instance reuses the
     * cache and plugin sets of the first.
     */
    protected AccessControlFactory()
    {
        setupDynacache();
        if (applicationAccessManagerPlugins == null)
            setupExtensions();
    }

    private void setupDynacache()
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(AccessControlFactory.class.getName(), "setupDynacache");

        if (cache == null)
            cache = AccessControlCache.getInstance();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(AccessControlFactory.class.getName(), "setupDynacache");

    }

    private void setupExtensions()
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(AccessControlFactory.class.getName(), "setupExtensions");

        // getImplementedExtension never returns null, so the size calls below and the loops in the
        // getters need no null check.
        applicationAccessManagerPlugins = getImplementedExtension(APPLICATION_ACCESS_PLUGIN);
        resourceAccessManagerPlugins = getImplementedExtension(RESOURCE_ACCESS_PLUGIN);
        if (logger.isLoggable(Level.FINER))
            logger.finer("setting accessManagers[" + applicationAccessManagerPlugins.size() + "] resourceManagers["
                    + resourceAccessManagerPlugins.size() + "]");

        if (logger.isLoggable(Level.FINER))
            logger.exiting(AccessControlFactory.class.getName(), "setupExtensions");
    }

    /**
     * Invalidate all access objects associated with the associated session id
     * 
     * @param sessionId
     */
    public static void invalidateSession(String sessionId)
    {
        // Both key forms start with the session id, so this drops the application entry and every
        // resource entry of the session.
        if (cache != null)
            cache.invalidate(sessionId);
        else if (logger.isLoggable(Level.FINER))
            logger.finer("Access Control cache is null - ivalidateSession is a no-op");
    }

    /**
     * Invalidate all access associated with the associated user
     * 
     * @param userId
     */
    public static void invalidateUser(String userId)
    {
        // The user id is never the first token of a key. In the local map this removes only an
        // entry whose whole key equals it; in the distributed map it reaches every entry through
        // the dependency id.
        if (cache != null)
            cache.invalidate(userId);
        else if (logger.isLoggable(Level.FINER))
            logger.finer("Access Control cache is null - ivalidateUser is a no-op");

    }

    /**
     * Invalidate all access associated with the associated user + session
     * 
     * @param sessionId
     * @param userId
     */
    public static void invalidateUserSession(String userId, String sessionId)
    {
        // Builds the same "session;user" key as getApplicationAccess, so only that application
        // entry is dropped. Resource entries for the pair have longer keys and stay.
        if (cache != null)
            cache.invalidate(sessionId + ";" + userId);
        else if (logger.isLoggable(Level.FINER))
            logger.finer("Access Control cache is null - ivalidateUserSession is a no-op");
    }

    /**
     * Get ApplicationAccess object for the session
     * 
     * @param sessionId
     * @param userId
     * @param password
     * @param nonce
     * @return the application Access object for the session
     * @throws ApplicationAccessException
     *             if access is denied
     */
    protected ApplicationAccess getApplicationAccess(String applicationId, String sessionId, String userId,
            String password, String nonce) throws ApplicationAccessException
    {
        // Returns the cached access for "session;user" when it belongs to applicationId; otherwise
        // it asks the plugins and caches a grant. A miss followed by a refusal throws FORBIDDEN.
        if (logger.isLoggable(Level.FINER))
        {
            Object[] dentry = { sessionId, userId, "******", nonce };
            logger.entering(this.getClass().getName(), "getApplicationAccess", dentry);
        }
        Object dentry = null;
        Object entry;
        // For sessionId "s1" and userId "u1" the key is "s1;u1"; a null part becomes the text
        // "null".
        String key = sessionId + ";" + userId;
        entry = cache.get(key);
        // an access cached for another application is not used: this application's managers decide
        if (entry != null && !String.valueOf(applicationId).equals(String.valueOf(((ApplicationAccess) entry).getApplicationId())))
            entry = null;
        if (entry == null)
        {
            // there is no cache create and cache
            if (logger.isLoggable(Level.FINEST))
                logger.finest("Iterating over [" + applicationAccessManagerPlugins.size()
                        + "] applicationAccessManagerPlugins...");
            // allowed starts false, so access is refused when there are no plugins or none can
            // manage the application. Each managing plugin is asked in turn and the first refusal
            // ends the loop, so every managing plugin must allow. A plugin's exception propagates
            // with nothing cached.
            boolean allowed = false;
            for (Object implementor : applicationAccessManagerPlugins)
            {
                boolean canManage;
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("... class[" + implementor.getClass().getName() + "]");
                if (!(canManage = ((ApplicationAccessManager) implementor).canManage(applicationId, sessionId)))
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("... class[" + implementor.getClass().getName() + "] can NOT manage");
                    continue;
                }
                else
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("... class[" + implementor + "] CAN manage");
                }
                allowed = ((ApplicationAccessManager) implementor).isAllowed(sessionId, userId, password);

                if (!allowed)
                    break;
            }

            // A null nonce is refused even when every plugin allows, so callers passing no nonce
            // succeed only on a cache hit.
            if (allowed && nonce != null)
            {
                dentry = new ApplicationAccess(applicationId, sessionId, userId, nonce);
                if (logger.isLoggable(Level.FINE))
                    logger.fine("NEW \tACCESS for key[" + key + "] access[" + dentry + "] nonce[" + nonce + "]");
                // Only grants are cached; a refusal is worked out again on every call.
                cache.put(key, dentry);
            }
            else
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("NON-JOINED ACCESS failed for sessionId[" + sessionId + "] userId[" + userId
                            + "] password[******] nonce[" + nonce + "] ");
                throw new ApplicationAccessException(ApplicationAccessException.FORBIDDEN,
                        ApplicationAccessException.FORBIDDEN_MESSAGE, sessionId);
            }
        }
        else
        {
            // A cached access keeps the nonce it was created with; the nonce passed on this call
            // is ignored.
            dentry = entry;
            if (logger.isLoggable(Level.FINE))
                logger.fine("CACHED ACCESS for key[" + key + "] accessobject[" + dentry + " ]");
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "getApplicationAccess", dentry);
        return (ApplicationAccess) dentry;
    }

    /**
     * Validates the nonce
     * 
     * @param request
     * @param nonce
     * @param sessionId
     * @throws ApplicationAccessException
     */
    public void validateNonce(HttpServletRequest request, String nonce, String sessionId)
            throws ApplicationAccessException
    {
        // The header takes precedence over the request parameter. GET requests pass without any
        // check. Other methods need a supplied value equal to nonce, compared exactly, so a null
        // nonce always fails them.
        String suppliednonce = request.getHeader(RTC4WEB_NONCE);
        if (suppliednonce == null)
            suppliednonce = request.getParameter(RTC4WEB_NONCE);
        if (!request.getMethod().equalsIgnoreCase("GET"))
        {
            if (suppliednonce == null)
            {
                throw new ApplicationAccessException(ApplicationAccessException.GENERAL,
                        ApplicationAccessException.GENERAL_NONCE_NOT_SUPPLIED, sessionId);
            }
            else if (!suppliednonce.equals(nonce))
            {
                throw new ApplicationAccessException(ApplicationAccessException.GENERAL,
                        ApplicationAccessException.GENERAL_NONCE_INVALID, sessionId);
            }
        }
    }

    /**
     * Get application access for an authenticated user.
     * 
     * @param applicationId
     * @param sessionId
     * @param userPrinciple
     * @param password
     * 
     * @return ApplicationAccess
     * @throws ApplicationAccessException
     *             ("forbidden") if access is denied
     */
    public ApplicationAccess getAuthenticatedApplicationAccess(final String applicationId, final String sessionId,
            final Principal userPrinciple, String password) throws ApplicationAccessException
    {
        // Passes a null nonce, so this succeeds only when an access for this application, session
        // and user is already cached.
        return this.getAuthenticatedApplicationAccess(applicationId, sessionId, userPrinciple, password, null);
    }

    /**
     * Get application access for an authenticated user.
     * 
     * @param applicationId
     * @param sessionId
     * @param userPrinciple
     * @param password
     * @param nonce
     * 
     * @return ApplicationAccess
     * @throws ApplicationAccessException
     *             ("forbidden") if access is denied
     */
    public ApplicationAccess getAuthenticatedApplicationAccess(final String applicationId, final String sessionId,
            final Principal userPrinciple, String password, String nonce) throws ApplicationAccessException
    {
        // userPrinciple must not be null; its name becomes the user id and the second key token.
        return this.getApplicationAccess(applicationId, sessionId, userPrinciple.getName(), password, nonce);
    }

    /**
     * Get application access for the anonymous user. This method allocates a guest user based on the http servlet
     * request session id. Requires the anonymous user to be allowed in the effective application access policy.
     * 
     * @param applicationId
     * @param sessionId
     * @param request
     * @param password
     * 
     * @return ApplicationAccess
     * @throws ApplicationAccessException
     *             ("forbidden") if access is denied
     */
    public ApplicationAccess getAnonymousApplicationAccess(final String applicationId, final String sessionId,
            final HttpServletRequest request, String password) throws ApplicationAccessException
    {
        return this.getAnonymousApplicationAccess(applicationId, sessionId, request, password, null);
    }

    /**
     * Get application access for the anonymous user. This method allocates a guest user based on the http servlet
     * request session id. Requires the anonymous user to be allowed in the effective application access policy.
     * 
     * @param applicationId
     * @param sessionId
     * @param request
     * @param password
     * @param nonce
     * 
     * @return ApplicationAccess
     * @throws ApplicationAccessException
     *             ("forbidden") if access is denied
     */
    public ApplicationAccess getAnonymousApplicationAccess(final String applicationId, final String sessionId,
            final HttpServletRequest request, String password, String nonce) throws ApplicationAccessException
    {
        // Creates the HTTP session if needed. Its id becomes the guest user id, while sessionId
        // stays the caller's value.
        request.getSession(true);
        return this.getApplicationAccess(applicationId, sessionId, request.getSession().getId(), password, nonce);
    }

    /**
     * Get the ResourceAccess object for the session, service and resource properties
     * 
     * @param sessionId
     * @param serviceId
     * @param resourceId
     * @return ResourceAccess for the specified set of properties
     */
    protected ResourceAccess getResourceAccess(String sessionId, String serviceId, String resourceId, String userId)
    {
        // The key is "session;service;resource;user", e.g. "s1;svc;r1;u1". Returns null when no
        // plugin can manage serviceId, and that miss is not cached, so the plugins are asked again
        // next time.
        if (logger.isLoggable(Level.FINER))
        {
            Object[] dentry = { sessionId, userId, serviceId, resourceId, userId };
            logger.entering(this.getClass().getName(), "getResourceAccess", dentry);
        }
        Object dentry = null;
        Object entry = null;
        String key = sessionId + ";" + serviceId + ";" + resourceId + ";" + userId;
        entry = cache.get(key);
        if (entry == null)
        {
            // The second lookup under the plugin-set lock keeps concurrent misses in this JVM from
            // creating two ResourceAccess objects for one key.
            synchronized (resourceAccessManagerPlugins)
            {
                entry = cache.get(key);
                if (entry == null)
                {
                    // The first plugin in the set's insertion order that can manage the service
                    // wins; later plugins are never asked.
                    loop: for (Object implementor : resourceAccessManagerPlugins)
                    {
                        if (((ResourceAccessManager) implementor).canManage(serviceId))
                        {
                            entry = dentry = new ResourceAccess((ResourceAccessManager) implementor, sessionId, userId, serviceId,
                                    resourceId);
                            cache.put(key, dentry);
                            break loop;
                        }
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(this.getClass().getName(), "getResourceAccess", entry);
        return entry != null ? (ResourceAccess) entry : null;
    }

    /**
     * Set the cache to be used by AccessControlFactory
     * 
     * @param cache
     */
    public static void setCache(AccessControlCache cache)
    {
        // The field is static, so this replaces the cache for instances already created as well.
        AccessControlFactory.cache = cache;
    }

    /**
     * Get a list of implemented interfaces for an extension
     * 
     * @param ExtensionPointId
     * @return a Set containing instances of all impls of thi specified ExtensionPoint
     */
    private static Set<Object> getImplementedExtension(String ExtensionPointId)
    {
        // Instantiates the "class" attribute of every "action" element of the extension point. A
        // missing extension point logs a warning and gives an empty set. Naming or registry
        // failures are printed and give an empty or partial set. A CoreException aborts with
        // IllegalStateException.
        if (logger.isLoggable(Level.FINER))
            logger.entering(AccessControlFactory.class.getName(), "getImplementedExtension", ExtensionPointId);

        // CopyOnWriteArraySet lets the getters iterate without locking, keeps insertion order and
        // drops instances equal to one already added.
        Set<Object> extensionList = new CopyOnWriteArraySet<Object>();
        try
        {
            InitialContext ic;
            ic = new InitialContext();
            IExtensionRegistry ies = (IExtensionRegistry) ic.lookup("services/extensionregistry/global");
            IExtensionPoint extensionPoint = ies.getExtensionPoint(ExtensionPointId);
            if (extensionPoint != null)
            {
                IExtension[] extension = extensionPoint.getExtensions();
                for (int i = 0; i < extension.length; i++)
                {
                    IConfigurationElement[] configEl = extension[i].getConfigurationElements();
                    for (int a = 0; a < configEl.length; a++)
                    {
                        // Type of configuration element
                        if (configEl[a].getName().equals("action"))
                        {
                            // Retrieve the configuration value
                            try
                            {
                                extensionList.add(configEl[a].createExecutableExtension("class"));
                            }
                            catch (CoreException e)
                            {
                                e.printStackTrace();
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
            }
            else
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(MsgUtil.get("WARNING_ACCESSCONTROL_MESSAGING_1", ExtensionPointId.toString()));
            }

        }
        catch (InvalidRegistryObjectException e)
        {
            e.printStackTrace();
        }
        catch (NamingException e)
        {
            e.printStackTrace();
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(AccessControlFactory.class.getName(), "getImplementedExtension");
        return extensionList;
    }
}
