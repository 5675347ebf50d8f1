/*
 * Routes presence fetch, notify, subscribe and unsubscribe requests between communities, using the
 * community-to-service map inherited from CoreService. The plugins manager sees each event first
 * and may mark it with a status. Requests then go to the service of the event's destination
 * community, and the on* result methods go to the service of its originator community. When
 * plugins leave a nonzero status, or no service is mapped for the destination, a fail helper
 * writes a status onto the event and hands it to the originator's matching result method, so the
 * requester still gets a reply.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.service.PresenceService;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.stats.StatsCollector;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CorePresenceService is the part of CoreService dealing with the
 * presence related actions. It routes presence requests and their results
 * between the plugins and the services of the communities involved.
 *  
 */
public class CorePresenceService extends CoreService implements PresenceService {

    private static final String _className = CorePresenceService.class
            .getName();
    /**
     * Message keys passed to logp, such as "err.CoreImpl.e7", are resolved through the resource
     * bundle named here.
     */
    private static final Logger _logger = Logger.getLogger(_className,
            LoggerMultiLangUtil.getRsrcBundleName(CorePresenceService.class));
    /**
     * Turns numeric gateway codes into descriptions through getGwDesc; these texts appear both as
     * log parameters and as the status text set on failed events.
     */
    private static final GatewayReturnCodeMessages s_gw_messages = GatewayReturnCodeMessages
    .getInstance();
    private StatsCollector _stats = StatsCollector.getInstance();
    /**
     * Read once at construction, so this instance does not see later changes to the configured
     * value.
     */
    private int _maxSubscriptions;

    /**
     * 
     * Constructor
     * @param communityToServiceMap map community to Services.
     */
    public CorePresenceService(Map<String, Service> communityToServiceMap) {
        super(communityToServiceMap);
        // _config is assigned only in the CoreService constructor, so this read relies on super
        // having already run.
        _maxSubscriptions = _config.getMaxSubscriptions();
    }

    /**
     * 
     * Fetch the presence information related to the given presence event.
     * 
     * 
     */
    public void fetch(PresenceEventImpl presenceEvent) {
        String methodName = "fetch";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        // Plugins run before any routing and report a rejection through the event's status, which
        // is read next.
        _pluginsManager.fetch(presenceEvent);

        // Zero means the plugins let the event through; any other value is kept as the gateway
        // error code for the reply.
        int errCode = presenceEvent.getStatus();

        if (errCode == 0) {
            // Both a missing key and a null mapping give null here, and both take the failure
            // branch.
            PresenceService intf = (PresenceService) _communityToServiceMap.get(presenceEvent
                    .getDestinationCommunityName());
            if (intf != null)
                intf.fetch(presenceEvent);
            else {
                // No service for the destination: the event is failed with code 3, the community
                // name goes into the log, and the originator receives it through onFetch.
                failFetch(presenceEvent, 3, "err.CoreImpl.e5",
                        new String[] { presenceEvent.getDestinationCommunityName() });
            }
        } else {
            // Plugin rejection: the plugin's own code is kept, and its description is logged as
            // the reason.
            failFetch(presenceEvent, errCode, "err.CoreImpl.e4",
                    new String[] { s_gw_messages.getGwDesc(errCode) });

        }

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    /**
     * 
     * notify(PresenceEvent) Notify the publication of presence info based to a
     * specific or a group of users.
     */

    public void notify(PresenceEventImpl presenceEvent) {
        String methodName = "notify";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }

        // The before and after calls bracket only the plugin step, so anything the collector
        // measures between them excludes delivery to the destination.
        if (_stats.isStatEnabled())
            _stats.notifyBeforePlgInStat(presenceEvent);

        _pluginsManager.notify(presenceEvent);

        if (_stats.isStatEnabled())
            _stats.notifyAfterPlgInStat(presenceEvent);

        int errCode = presenceEvent.getStatus();

        if (errCode == 0) {
            PresenceService intf = (PresenceService) _communityToServiceMap
            .get(presenceEvent.getDestinationCommunityName());
            if (intf != null) {
                intf.notify(presenceEvent);
                
            } else {
                // The originator gets the failed event through onNotify, and the same failure is
                // also recorded against the subscription in the statistics.
                failNotify(presenceEvent, 3, "err.CoreImpl.e5",
                        new String[] { presenceEvent.getDestinationCommunityName() });
                _stats.addErrorForSubscription(presenceEvent,
                "Destination community is not available");

            }// end of else
        } else {
            String errDesc = s_gw_messages.getGwDesc(errCode);
            failNotify(presenceEvent, errCode, "err.CoreImpl.e4",
                    new String[] { errDesc });
            // The recorded reason embeds the code's description, e.g. "Plugins failed the notify
            // for reason: " followed by getGwDesc(errCode).
            _stats.addErrorForSubscription(presenceEvent,
                    "Plugins failed the notify for reason: " + errDesc);
        }

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    /**
     * Returns the result of a fetch to the originating community.
     */

    public void onFetch(PresenceEventImpl presenceEvent) {
        String methodName = "onFetch";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        // No status check follows the plugin step, so a result is passed back to the requester
        // whatever the plugins set on it.
        _pluginsManager.onFetch(presenceEvent);

        // Results are routed by originator community because they answer that community's earlier
        // request.
        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(presenceEvent.getOriginatorCommunityName());
        if (intf != null) {
            intf.onFetch(presenceEvent);
        } else {
            // With no originator service the result is only logged and goes nowhere else.
            _logger.logp(Level.SEVERE, _className, methodName,
                    "err.CoreImpl.e7");
            
        }
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }


    public void onNotify(PresenceEventImpl presenceEvent) {
        String methodName = "onNotify";
        
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        
        _pluginsManager.onNotify(presenceEvent);

        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(presenceEvent.getOriginatorCommunityName());
        if (intf != null) {
            intf.onNotify(presenceEvent);
            // Statistics for the result are recorded only after it has been delivered to the
            // originator.
            if (_stats.isStatEnabled())
            	_stats.onNotifyForStat(presenceEvent);

        } else {
            _logger.logp(Level.SEVERE, _className, methodName,
                    "err.CoreImpl.e7");
            // A missing originator is recorded as an error on the subscription response rather
            // than on the request.
            _stats.addErrorForSubscriptionRes(presenceEvent
                    ,"Community not available");
            }

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    /**
     * Returns the result of a subscribe request to the originating community.
     * 
     * @param subscriptionEvent the associated subscription event.
     */

    public void onSubscribe(SubscriptionEventImpl subscriptionEvent) {
        String methodName = "onSubscribe";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        _pluginsManager.onSubscribe(subscriptionEvent);

        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(subscriptionEvent.getOriginatorCommunityName());
        if (intf != null) {
            // Subscribe-result statistics are recorded only after delivery succeeds, as in
            // onNotify.
            intf.onSubscribe(subscriptionEvent);
            if (_stats.isStatEnabled())
            	_stats.onSubForStat(subscriptionEvent);

        } else {
            _logger.logp(Level.SEVERE, _className, methodName,
                    "err.CoreImpl.e7");
            _stats.addErrorForSubscriptionRes(subscriptionEvent
                    ,"Community not available");
        }
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    /**
     * Returns the result of an unsubscribe request to the originating
     * community.
     * 
     * @param subscriptionEvent
     *            the associated subscription event.
     */

    public void onUnsubscribe(SubscriptionEventImpl subscriptionEvent) {
        String methodName = "onUnsubscribe";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        
    	// Here the statistics step runs before the plugins, so it is recorded even when no
    	// originator service is found.
    	if (_stats._statEnabled)
    		_stats.unsubConfirmed(subscriptionEvent);

        _pluginsManager.onUnsubscribe(subscriptionEvent);

        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(subscriptionEvent.getOriginatorCommunityName());
        // A missing originator is only logged, and no statistics error is recorded for it.
        if (intf != null)
            intf.onUnsubscribe(subscriptionEvent);
        else
            _logger.logp(Level.SEVERE, _className, methodName,
                    "err.CoreImpl.e7");

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    public void subscribe(SubscriptionEventImpl subscriptionEvent) {
        String methodName = "subscribe";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }

        
        if (_stats.isStatEnabled())
        	_stats.subBeforePlgInStats(subscriptionEvent);
        
        _pluginsManager.subscribe(subscriptionEvent);

        // The before and after statistics calls bracket only the plugin processing, as in notify.
        if (_stats.isStatEnabled())
        	_stats.subAfterPlgInStats(subscriptionEvent);
        
        // Zero lets the subscription go on to the destination; any other value fails it back to
        // the originator with that same code.
        int errCode = subscriptionEvent.getStatus();
        if (errCode == 0) {
            PresenceService intf = (PresenceService) _communityToServiceMap
                    .get(subscriptionEvent.getDestinationCommunityName());
            if (intf != null) {

                intf.subscribe(subscriptionEvent);

            } else {
                // The missing destination is failed with code 3 and the community name as log
                // parameter, and the originator receives the event through onSubscribe.
                failSubscribe(subscriptionEvent,
                        3,
                        "err.CoreImpl.e5",
                        new String[] { subscriptionEvent
                        .getDestinationCommunityName() });
                _stats.addErrorForSubscription(subscriptionEvent, "Destination community is not available");

            }

        } else {
            // The description is looked up once and used both for the log parameter and for the
            // statistics reason text.
            String errDesc = s_gw_messages.getGwDesc(errCode);
            failSubscribe(subscriptionEvent, errCode, "err.CoreImpl.e4",
                    new String[] { errDesc });

            if (_stats.isStatEnabled())
                _stats.addErrorForSubscription(subscriptionEvent, 
                		"Plugins failed the subscription for reason: " + errDesc);

        }

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }

    public void unsubscribe(SubscriptionEventImpl subscriptionEvent)

    {
        String methodName = "unsubscribe";
        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.entering(_className, methodName);
        }
        
        // Unsubscribe statistics are recorded before the plugins run.
        if (_stats._statEnabled)
        	_stats.unsub(subscriptionEvent);

        // The status is not checked after the plugin step, so an unsubscribe always goes on to the
        // routing below.
        _pluginsManager.unsubscribe(subscriptionEvent);

        // The destination service normally answers; the originator is only contacted here when the
        // destination is missing.
        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(subscriptionEvent.getDestinationCommunityName());
        if (intf != null)
            intf.unsubscribe(subscriptionEvent);
        else {
            PresenceService origIntf = (PresenceService) _communityToServiceMap
                    .get(subscriptionEvent.getOriginatorCommunityName());
            // The originator gets its onUnsubscribe reply with the event's status left as it is,
            // since this branch sets no status.
            if (origIntf != null)
                origIntf.onUnsubscribe(subscriptionEvent);
            // The error is logged even when the originator service is missing too, in which case
            // no reply is sent.
            _logger.logp(Level.SEVERE, _className, methodName,
                    "err.CoreImpl.e5", new String[] { subscriptionEvent
                    .getDestinationCommunityName() });

        }

        if (_logger.isLoggable(java.util.logging.Level.FINER)) {
            _logger.exiting(_className, methodName);
        }
    }



    /**
     * Logs the given message key and parameters, stores the code together with its getGwDesc text
     * on the event, then calls the originator service's onSubscribe directly rather than this
     * class's onSubscribe. If no originator service is mapped, the event is dropped after logging.
     * For example, a missing destination arrives here with code 3 and leaves with status 3 and
     * getGwDesc(3) as its text.
     */
    private void failSubscribe(SubscriptionEventImpl subscriptionEvent,
            int errCode, String msgCatId, Object[] params) {
        _logger.logp(Level.SEVERE, _className, "failSubscribe", msgCatId,
                params);
        subscriptionEvent.setStatus(errCode, s_gw_messages.getGwDesc(errCode));
        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(subscriptionEvent.getOriginatorCommunityName());
        if (intf != null)
            intf.onSubscribe(subscriptionEvent);
    }

    /**
     * Same sequence as failSubscribe, but the failed event reaches the originator through
     * onNotify.
     */
    private void failNotify(PresenceEventImpl presenceEvent, int errCode,
            String msgCatId, Object[] params) {
        _logger
                .logp(Level.SEVERE, _className, "failNotify", msgCatId, params);
        presenceEvent.setStatus(errCode, s_gw_messages.getGwDesc(errCode));
        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(presenceEvent.getOriginatorCommunityName());
        if (intf != null)
            intf.onNotify(presenceEvent);
    }

    /**
     * Same sequence as failSubscribe, but the failed event reaches the originator through onFetch.
     */
    private void failFetch(PresenceEventImpl presenceEvent, int errCode,
            String msgCatId, Object[] params) {
        _logger
                .logp(Level.SEVERE, _className, "failFetch", msgCatId, params);
        presenceEvent.setStatus(errCode, s_gw_messages.getGwDesc(errCode));
        PresenceService intf = (PresenceService) _communityToServiceMap
                .get(presenceEvent.getOriginatorCommunityName());
        if (intf != null)
            intf.onFetch(presenceEvent);
    }

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.service.Service#getServiceType()
	 */
	public final ServiceType getServiceType() {
		// Always reports the presence service type, whatever community map it holds.
		return ServiceType.PRESENCE;
	}

    

}
