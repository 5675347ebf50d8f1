/*
 * A SIP-side failover manager that inherits all of its behavior from BaseFailover, passing the
 * participant through.
 */
package com.ibm.rtc.gateway.nativesip;

import com.ibm.rtc.gateway.failover.BaseFailover;
import com.ibm.rtc.gateway.failover.FailoverParticipant;

public class SIPFailoverManager extends BaseFailover {
	public SIPFailoverManager(FailoverParticipant core) {
		super(core);
	}
}
