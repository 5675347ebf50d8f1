/*
 * Routes instant-messaging traffic between communities. For each request (startSession,
 * instantMessage, endSession), the plugins manager sees the event first. The service is then
 * looked up by destination community name in the inherited community-to-service map, and the event
 * is forwarded to it. Replies (the on* calls) are routed the other way, to the originator
 * community's service. For startSession and instantMessage, a nonzero plugin status or a missing
 * destination sends the event back to the originator as a failed reply, with the status set on it.
 * Statistics are gathered through the shared StatsCollector singleton.
 */
package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.plugin.PluginsManager;
import com.ibm.rtc.gateway.service.ImService;
import com.ibm.rtc.gateway.service.Service;
import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.rtc.gateway.stats.StatsCollector;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreImService extends CoreService implements ImService {

	private static final String _className = CoreImService.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil
			.getRsrcBundleName(CoreImService.class));

    /**
     * Shared singleton that turns a nonzero plugin status code into the description used in logs
     * and IM statistics errors.
     */
    private static final GatewayReturnCodeMessages s_gw_messages = GatewayReturnCodeMessages.getInstance();   

	// stats collection
	private StatsCollector _stats = StatsCollector.getInstance();

	private PluginsManager _pluginsManager;

	private int _maxImSessions;
	private ConfigurationManager _config;
	
	/**
	 * Resource keys passed to the logger and to setStatus. E4 carries a plugin failure
	 * description, E5 carries the missing destination community name, and E7 is logged with no
	 * arguments when the originator's community has no service.
	 */
	private static final String ERR_COREIMPL_E4 = "err.CoreImpl.e4";
	private static final String ERR_COREIMPL_E5 = "err.CoreImpl.e5";
	private static final String ERR_COREIMPL_E7 = "err.CoreImpl.e7";

	/**
	 * The map is stored by CoreService and read on every routing step. Configuration and plugins
	 * are taken from process-wide singletons.
	 */
	public CoreImService(Map<String, Service> communityToServiceMap) {

		super(communityToServiceMap);
		_config = ConfigurationManager.getInstance();
		_pluginsManager = PluginsManager.getInstance();
		_maxImSessions = _config.getMaxIMSessions();
	}


	// Section Im Service

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#instantMessage(com.ibm.rtc.gateway.events.ImEventImpl)
	 */
	public void instantMessage(ImEventImpl im) {

		String methodName = "instantMessage";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName);

		// Plugins run before routing and may set a status on the event. That status is read
		// afterwards to decide whether to forward the message or fail it.
		_pluginsManager.instantMessage(im);
		// stats
        if ( _stats.isStatEnabled()) _stats.IM( im );

		int status = im.getStatus();
		// 0 means the plugins accepted the message
		if ( status == 0 ) {
			// Map values are typed Service, so this cast expects the service registered for the
			// community to implement ImService. Otherwise it throws ClassCastException.
			ImService imService = (ImService)_communityToServiceMap.get(im.getDestinationCommunityName());
			if ( imService != null ) {
				imService.instantMessage(im);
			}
			else {
				// 3: destination community not available
				failInstantMessage(im, 3, ERR_COREIMPL_E5, new String[] {im.getDestinationCommunityName()});

				//IMStats
				_stats.addErrorForIM(im,"Destination community is not available");
			}
		}
		else {
			// For a nonzero status s, getGwDesc(s) supplies the text that is logged under E4. s is
			// then set on the event and passed back to the originator through onInstantMessage.
			String statusDesc = s_gw_messages.getGwDesc(status);
			failInstantMessage(im, status,ERR_COREIMPL_E4, new String[] {statusDesc});
			_stats.addErrorForIM( im, "Plugins failed the instantMessage for reason: " + statusDesc );
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);
	}

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#onInstantMessage(com.ibm.rtc.gateway.events.ImEventImpl)
	 */
	public void onInstantMessage(ImEventImpl im) {

		String methodName = "onInstantMessage";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName);

		// Plugins see the reply before it is routed. The confirmation is recorded in stats without
		// the isStatEnabled check used by instantMessage.
		_pluginsManager.onInstantMessage(im);

		//IMStats
		_stats.IMConfirmed(im);


		// Replies are routed by originator community, because the originator is the side waiting
		// for the outcome.
		ImService imService = (ImService)_communityToServiceMap.get(im.getOriginatorCommunityName());
		if ( imService != null ) {
			imService.onInstantMessage(im);
		}
		else {
			_logger.logp(Level.SEVERE, _className, methodName, ERR_COREIMPL_E7);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);

	}

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#endSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void endSession(SessionEventImpl session) {

		String methodName = "endSession";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName);

		// Unlike startSession and instantMessage, the event's status is not checked here, so the
		// end request is forwarded whatever the plugins did.
		_pluginsManager.endSession(session);
		ImService imService = (ImService)_communityToServiceMap.get(session.getDestinationCommunityName());
		if ( imService != null ) {
			imService.endSession(session);
		}
		else {
			// destination is gone: notify the originator that the session ended
			ImService oimService = (ImService)_communityToServiceMap.get(session.getOriginatorCommunityName());
			if ( oimService != null ) {
							oimService.onEndSession(session);
						}

			_logger.logp(Level.SEVERE, _className, methodName, ERR_COREIMPL_E5,
					new String[] {session.getDestinationCommunityName()});
		}


		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);

	}

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#onEndSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void onEndSession(SessionEventImpl session) {

		String methodName = "onEndSession";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName);

		// The plugins manager sees the end confirmation before it is routed back by originator
		// community.
		_pluginsManager.onEndSession(session);
		ImService imService = (ImService)_communityToServiceMap.get(session.getOriginatorCommunityName());
		if ( imService != null ) {
			imService.onEndSession(session);
		}
		else {
			_logger.logp(Level.SEVERE, _className, methodName, ERR_COREIMPL_E7);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);

	}

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#onStartSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void onStartSession(SessionEventImpl session) {

		String methodName = "onStartSession";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName);

		_pluginsManager.onStartSession(session);

		// The session-confirmation statistic is recorded only when the originator's service is
		// found and has been called.
		ImService service = (ImService)_communityToServiceMap.get(session.getOriginatorCommunityName());
		if ( service != null ) {
			service.onStartSession(session);
            if ( _stats.isStatEnabled()) _stats.startSessionConfirmationForStat( session );
		}
		else {
			_logger.logp(Level.SEVERE, _className, methodName, ERR_COREIMPL_E7);
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);

	}

	/*
	 * @see com.ibm.rtc.gateway.service.ImService#startSession(com.ibm.rtc.gateway.events.SessionEventImpl)
	 */
	public void startSession(SessionEventImpl session) {

		String methodName = "startSession";
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className, methodName, session);

        //stats
        if ( _stats.isStatEnabled()) _stats.startSessionBeforePlgInForStat( session );


		// Plugin processing is bracketed by the before and after statistics calls, so the
		// statistics collector can measure the plugin step.
		_pluginsManager.startSession(session);

        //stats
        if ( _stats.isStatEnabled()) _stats.startSessionAfterPlgInForStat( session );

		// Status 0 means the plugins accepted the session. Any other value fails it with that
		// status, and 3 is used when the destination community has no service.
		int status = session.getStatus();
		// 0 means the plugins accepted the session
		if ( status == 0 ) {
			ImService imService = (ImService)_communityToServiceMap.get(session.getDestinationCommunityName());
			if ( imService != null ) {
				imService.startSession(session);
			}
			else {
				// 3: destination community not available
				failStartSession(session, 3, ERR_COREIMPL_E5, new String[] {session.getDestinationCommunityName()});

				//IMStats
				_stats.addErrorForIM(session,"Destination community is not available");
			}
		}
		else {
			String statusDesc = s_gw_messages.getGwDesc(status);
			failStartSession(session, status, ERR_COREIMPL_E4, new String[] {statusDesc});
			_stats.addErrorForIM( session, "Plugins failed the startSession for reason: " + statusDesc );
		}

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className, methodName);
	}

	/**
	 * Final, so subclasses cannot report a different service type.
	 */
	public final ServiceType getServiceType() {
		return ServiceType.IM;
	}

	/**
	 * Handle failure of start session request
	 * @param session
	 * @param status
	 * @param key
	 * @param args
	 */
	private void failStartSession(SessionEventImpl session, int status, String key, Object[] args)
	{
		// Logs first, then stores the status and key on the event, and only then replies to the
		// originator, so the originator sees the failure code. If the originator's community has
		// no service, the failure is only logged.
		_logger.logp(Level.SEVERE, _className, "failStartSession", key, args);
		session.setStatus(status,key);
		ImService sender = (ImService)_communityToServiceMap.get(session.getOriginatorCommunityName());
		if ( sender  != null) {
			sender.onStartSession(session);
		}
	}
	
	/**
	 * Handle failure of instant message request
	 * @param im
	 * @param status
	 * @param key
	 * @param args
	 */
	private void failInstantMessage(ImEventImpl im, int status, String key, Object[] args)
	{
		// Same sequence as failStartSession, except that the failure is delivered through
		// onInstantMessage.
		_logger.logp(Level.SEVERE, _className, "failInstantMessage", key, args);
		im.setStatus(status,key);
		ImService sender = (ImService)_communityToServiceMap.get(im.getOriginatorCommunityName());
		if (sender != null) {
			sender.onInstantMessage(im);
		}
	}
}
