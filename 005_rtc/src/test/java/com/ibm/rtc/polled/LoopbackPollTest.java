package com.ibm.rtc.polled;

import org.junit.Test;

/** The test mode in which a node's own updates come back to it as if from another node. */
public class LoopbackPollTest {

	static {
		System.setProperty("rtcLoopBackTestMode", "true");
	}

	/** A blocking poll looks its session's selector up, then ends at its time-out with what the update cache holds. */
	@Test(timeout = 20000)
	public void blockingPollEndsInLoopbackMode() throws Exception {
		RealTimeSession session = RealTimeSessionFactory.getInstanceWithMap("s-loop", "m");
		session.setMapAttribute("m", "k", "v");
		new BlockingUpdateController(50).getUpdate("s-loop", new Selector(), "json", null, 200);
	}
}
