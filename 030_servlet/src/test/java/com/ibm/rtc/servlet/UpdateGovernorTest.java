package com.ibm.rtc.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Polls faster than the target period are held back by what is missing to reach it. */
public class UpdateGovernorTest {

	@Test
	public void delayPullsThePollRateToTheTarget() {
		UpdateGovernor fast = new UpdateGovernor();
		// The three gaps of 150, 50 and 100 ms average 100.
		for (long t : new long[] { 100, 250, 300, 400 }) fast.addTime(t);
		assertEquals(100, fast.getAvgPeriod());
		assertEquals(300, fast.getDelayForTarget(150));
		UpdateGovernor slow = new UpdateGovernor();
		for (long t : new long[] { 1000, 2000, 3000 }) slow.addTime(t);
		// Polls already slower than the target, or no polls at all, give -1 rather than a delay.
		assertEquals(-1, slow.getDelayForTarget(250));
		assertEquals(-1, new UpdateGovernor().getDelayForTarget(250));
	}
}
