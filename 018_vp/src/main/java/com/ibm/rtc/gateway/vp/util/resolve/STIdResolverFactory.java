/*
 * Waits on one session's community service until the user details service is available, then
 * creates a single channel to it and passes it to STIdResolver. The constructor registers this
 * object as a service listener and starts sensing the service type. When serviceAvailable reports
 * that type, a channel is created on the same session, the listener is removed, and the session
 * and channel are handed over for opening.
 */
package com.ibm.rtc.gateway.vp.util.resolve;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.ServiceEvent;
import com.pelrara.sametime.community.ServiceListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wait for the user details service to be available, and then create a channel on service.
 */
class STIdResolverFactory implements ServiceListener {

    private static String s_className = STIdResolverFactory.class.getName();
    
    private static final Logger s_logger =  Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(STIdResolverFactory.class));
    private static final int SVC_TYPE_USER_DETAILS = 58;
    private static final int USER_DETAILS_PROT_VERSION = 1;
	
     private STSession _stSession;
     private CommunityService _communityService;
    
    /**
     * Register as listener to the community service of stSession, and start sensing the availability of the user details service.
     * @param stSession
     */
    STIdResolverFactory(STSession stSession) {
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "STIdResolverFactory", 
                          "Waiting for user details service to be available, ST session: " + stSession); //$NON-NLS-1$ //$NON-NLS-2$
        }
        _stSession = stSession;
        // The same component name is cast to CommunityService here and to ChannelService in
        // serviceAvailable.
        _communityService = (CommunityService)_stSession.getCompApi("com.pelrara.sametime.community.STBase");
        _communityService.addServiceListener(this);
        // Sensing starts only after the listener is registered, so serviceAvailable has a listener
        // to reach.
        _communityService.senseService(SVC_TYPE_USER_DETAILS);
    }
    
    // --- Service Event methods --- 
    public void serviceAvailable(ServiceEvent evt) {
        // Events for any other service type are ignored, and the listener stays registered.
        if (evt.getServiceType() == SVC_TYPE_USER_DETAILS) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "serviceAvailable", 
                              "User details service is available, creating channel. STSession: " + _stSession); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Create channel if this case.
            ChannelService chanSvc = (ChannelService)_stSession.getCompApi("com.pelrara.sametime.community.STBase");
            Channel channel = chanSvc.createChannel(SVC_TYPE_USER_DETAILS, 0, USER_DETAILS_PROT_VERSION,EncLevel.ENC_LEVEL_DONT_CARE,null,null);
            
            // Deregistering means a later availability event does not create a second channel from
            // this factory.
            _communityService.removeServiceListener(this);             
            // STIdResolver opens the channel and adds it to its round robin. This factory keeps no
            // use for it afterwards.
            STIdResolver.getInstance().channelCreated(_stSession, channel);
        }
    }

}
