package com.ibm.rtc.gateway.test;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.nativesip.NativeSipSessionModeImplementor;

import java.util.logging.Logger;

/**
 * Test-only connector, does absolutely nothing, serves as an example
 * how the NativeSipConnector may be instantiated
 * 
 */
public class TesterSipConnector extends NativeSipConnector {

	private static final Logger _logger = Logger.getLogger(TesterSipConnector.class.getName());
	
	/**
	 * Constructor. passes the request to the native sip connector
	 */

	public TesterSipConnector(Community p_com)
	{
		// The implementors are built here, so each connector owns its own instances.
		super(p_com, new TesterPresenceImplementor(), new NativeSipSessionModeImplementor());
		_logger.entering(TesterSipConnector.class.getName(), "TesterSipConnector");
		
		// Parents are set only after super returns, so the implementors cannot reach this
		// connector while the superclass constructor is still running.
		_presenceImpl.setParent(this);
		_sessionImpl.setParent(this);
		
	}
}
