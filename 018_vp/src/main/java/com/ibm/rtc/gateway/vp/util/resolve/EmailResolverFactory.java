/*
 * Waits for the lookup service of one STSession to become available, then creates a resolver on it
 * and passes the session and resolver to the EmailResolver singleton. Construction registers the
 * listener, and serviceAvailable does the rest once the service is up.
 */
package com.ibm.rtc.gateway.vp.util.resolve;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.lookup.LookupEvent;
import com.pelrara.sametime.lookup.LookupService;
import com.pelrara.sametime.lookup.LookupServiceListener;
import com.pelrara.sametime.lookup.Resolver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A utility class to create a resolver for a given STSession 
 *
 */
class EmailResolverFactory implements LookupServiceListener
{
    private static String s_className = EmailResolverFactory.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(EmailResolverFactory.class));

    private LookupService _lookupService;
    private STSession _stSession;

    EmailResolverFactory(STSession session)
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "EmailResolverFactory",
            		"Waiting for lookup service to be available, ST session: " + session);
        }
        _stSession = session;
        // Fetches the lookup component by its name; the cast expects the session to return a
        // LookupService for it.
        _lookupService = (LookupService) session.getCompApi("com.pelrara.sametime.lookup.LookupComp");
        _lookupService.addLookupServiceListener(this);
    }

    public void serviceAvailable(LookupEvent le)
    {
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "serviceAvailable",
            		"Lookup service is available, creating resolver. ST session: " + _stSession);
        }
        
        Resolver resolver = _lookupService.createResolver(true, true, true, false);
        // The listener is removed right after the resolver is made, so this factory does not stay
        // registered once its single resolver exists.
        _lookupService.removeLookupServiceListener(this);
        EmailResolver.getInstance().resolverCreated(this._stSession, resolver);
    }
}
