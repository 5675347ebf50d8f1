/*
 * Binds one replicated SIP application session to the _fromCore-type collaborator so the failover
 * framework can act on it. merge and terminateOldSubscribe both forward to that collaborator along
 * with the stored session. The getters return the same pair, and this class never reassigns either
 * field after construction.
 */
package com.ibm.rtc.gateway.nativesip;

import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.rtc.gateway.failover.FailoverSessionHandler;

import javax.servlet.sip.SipApplicationSession;

public class SIPFailoverSessionHandler implements FailoverSessionHandler {

	PresenceSesssionsInitiatedByCore _nsImplementor = null;
	SipApplicationSession _oldSession = null;
	public SIPFailoverSessionHandler(SipApplicationSession session, PresenceSesssionsInitiatedByCore nsImplementor)
	{
		_oldSession = session;
		_nsImplementor = nsImplementor;
	}


	@Override
	public boolean merge(PresenceEvent event, boolean replaceContent) {
		return _nsImplementor.merge(event, _oldSession, replaceContent);
	}

	@Override
	public void terminateOldSubscribe() {
		_nsImplementor.terminateOldSubscribeFO(_oldSession);
		
	}
	
	public PresenceSesssionsInitiatedByCore getNSImplementor()
	{
		return _nsImplementor;
	}
	
	public SipApplicationSession getOldSession()
	{
		return _oldSession;
	}
}
