/*
 * Counts IM sessions, IM messages, subscribe requests and notifies in each direction between ST
 * and core. When the vpstats system property is "true", it logs the totals and two per-second
 * rates on a repeating two-minute timer. One eagerly created instance is shared through
 * getInstance, and callers on any thread bump counters through the add methods, each counter under
 * its own lock object. The timer calls timerTick, which calls printStats; that method builds the
 * report, logs it at INFO, then snapshots the message counts so the next report's rates cover only
 * the following interval.
 */
package com.ibm.rtc.gateway.vp.util.stats;

import com.pelrara.sametime.core.util.Timer;
import com.pelrara.sametime.core.util.TimerListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class VpStats 
	implements TimerListener 
{
	// System property that enables printing of the statistics when set to "true"
	public static final String ENABLE_STAT_FLAG = "vpstats";

	private static String s_className = VpStats.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	/**
	 * Static fields initialize in textual order, and the constructor logs through s_logger, so
	 * this line must stay below s_logger or the constructor would see a null logger.
	 */
	private static VpStats s_instance = new VpStats();
	
	/**
	 * Every counter starts at zero and only ever grows, with no reset. As an int it wraps to a
	 * negative value once it passes Integer.MAX_VALUE.
	 */
	private int     _numberOfImsComingFromST = 0;
	/**
	 * Each mutex guards only the counter declared beside it, so increments of different counters
	 * never block one another.
	 */
	private  Object _numberOfImsComingFromSTMutex = new Object ();

	private int     _numberOfImsGoing2Core = 0;
	private  Object _numberOfImsGoing2CoreMutex = new Object ();

	private int     _numberOfImsComingFromCore = 0;
	private  Object _numberOfImsComingFromCoreMutex = new Object ();

	private int     _numberOfImsGoing2ST = 0;
	private  Object _numberOfImsGoing2STMutex = new Object ();

	private int     _numberOfImMessagesComingFromST = 0;
	private  Object _numberOfImMessagesComingFromSTMutex = new Object ();

	private int     _numberOfImMessagesGoing2Core = 0;
	/**
	 * Value of _numberOfImMessagesGoing2Core at the last report; only printStats sets it, and the
	 * rate line subtracts it.
	 */
	private int     _prevImsGoing2Core = 0;
	private  Object _numberOfImMessagesGoing2CoreMutex = new Object ();

	private int     _numberOfImMessagesComingFromCore = 0;
	private  Object _numberOfImMessagesComingFromCoreMutex = new Object ();

	private int     _numberOfImMessagesGoing2ST = 0;
	private int     _prevImsGoing2ST = 0;
	private  Object _numberOfImMessagesGoing2STMutex = new Object ();
	
	private int     _numberOfSubsGoing2ST = 0;
	private  Object _numberOfSubsGoing2STMutex = new Object ();
	
	private int     _numberOfSubsComingFromST = 0;
	private  Object _numberOfSubsComingFromSTMutex = new Object ();
	
	private int     _numberOfSubsGoing2Core = 0;
	private  Object _numberOfSubsGoing2CoreMutex = new Object ();
	
	private int     _numberOfSubsComingFromCore = 0;
	private  Object _numberOfSubsComingFromCoreMutex = new Object ();
	
	private int     _numberOfNotifiesGoing2ST = 0;
	private  Object _numberOfNotifiesGoing2STMutex = new Object ();
	
	private int     _numberOfNotifiesComingFromST = 0;
	private  Object _numberOfNotifiesComingFromSTMutex = new Object ();
	
	private int     _numberOfNotifiesGoing2Core = 0;
	private  Object _numberOfNotifiesGoing2CoreMutex = new Object ();
	
	private int     _numberOfNotifiesComingFromCore = 0;
	private  Object _numberOfNotifiesComingFromCoreMutex = new Object ();

	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private boolean _isStatsEnabled = false;
	/**
	 * Must equal STATS_TIMER_INTERVAL in seconds (120000 ms / 1000 = 120); if the two differ, the
	 * per-second rates are divided by the wrong span.
	 */
	private int _statsIntervalSeconds = 120;
	private static final long STATS_TIMER_INTERVAL = 1000 * 60 * 2; // 2 minutes
	
	// ------------------------------------------------------------------------
	private VpStats () 
	{
		// Read only once, while s_instance is built at class load, so setting the property later
		// has no effect.
		String strFlag = System.getProperty (ENABLE_STAT_FLAG);
		// The null check covers an unset property; equals is exact and case-sensitive, so "TRUE"
		// or " true" leave statistics off.
		if (strFlag != null && strFlag.equals("true")) {
			_isStatsEnabled = true;
		}
	
		// With statistics off no timer starts, so the add methods still count but nothing is ever
		// printed.
		if (isStatsEnabled()) {
			s_logger.log (Level.INFO,"VpStats Constructor - Statistics are about to be printed for the VP connector every " + _statsIntervalSeconds + " seconds");
			// Start a timer that would invoke 'timerTick' every STATS_TIMER_INTERVAL milliseconds
			Timer statsTimer = new Timer (STATS_TIMER_INTERVAL, this);
			statsTimer.start();
		}
	}
	
	// ------------------------------------------------------------------------
	public static VpStats getInstance ()
	{
		// Always returns the same object, built during class initialization, so no locking is
		// needed here.
		return s_instance;
	}

	// ------------------------------------------------------------------------
	public void addImComingFromST() 
	{
		// The lock is needed because ++ is a read, add and write; two threads incrementing without
		// it could both read 5 and both store 6, losing a count.
		synchronized (_numberOfImsComingFromSTMutex) {
			_numberOfImsComingFromST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImGoing2Core() 
	{
		synchronized (_numberOfImsGoing2CoreMutex) {
			_numberOfImsGoing2Core++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImMessageComingFromST() 
	{
		synchronized (_numberOfImMessagesComingFromSTMutex) {
			_numberOfImMessagesComingFromST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImMessageGoing2Core() 
	{
		synchronized (_numberOfImMessagesGoing2CoreMutex) {
			_numberOfImMessagesGoing2Core++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImComingFromCore() 
	{
		synchronized (_numberOfImsComingFromCoreMutex) {
			_numberOfImsComingFromCore++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImGoing2ST() 
	{
		synchronized (_numberOfImsGoing2STMutex) {
			_numberOfImsGoing2ST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImMessageComingFromCore() 
	{
		synchronized (_numberOfImMessagesComingFromCoreMutex) {
			_numberOfImMessagesComingFromCore++;
		}
	}

	// ------------------------------------------------------------------------
	public void addImMessageGoing2ST() 
	{
		synchronized (_numberOfImMessagesGoing2STMutex) {
			_numberOfImMessagesGoing2ST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addSubscribeGoing2ST() 
	{
		synchronized (_numberOfSubsGoing2STMutex) {
			_numberOfSubsGoing2ST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addSubscribeComingFromCore() 
	{
		synchronized (_numberOfSubsComingFromCoreMutex) {
			_numberOfSubsComingFromCore++;
		}
	}

	// ------------------------------------------------------------------------
	public void addSubscribeGoing2Core() 
	{
		synchronized (_numberOfSubsGoing2CoreMutex) {
			_numberOfSubsGoing2Core++;
		}
	}

	// ------------------------------------------------------------------------
	public void addSubscribeComingFromST() 
	{
		synchronized (_numberOfSubsComingFromSTMutex) {
			_numberOfSubsComingFromST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addNotifyGoing2ST() 
	{
		synchronized (_numberOfNotifiesGoing2STMutex) {
			_numberOfNotifiesGoing2ST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addNotifyComingFromST() 
	{
		synchronized (_numberOfNotifiesComingFromSTMutex) {
			_numberOfNotifiesComingFromST++;
		}
	}

	// ------------------------------------------------------------------------
	public void addNotifyGoing2Core() 
	{
		synchronized (_numberOfNotifiesGoing2CoreMutex) {
			_numberOfNotifiesGoing2Core++;
		}
	}

	// ------------------------------------------------------------------------
	public void addNotifyComingFromCore() 
	{
		synchronized (_numberOfNotifiesComingFromCoreMutex) {
			_numberOfNotifiesComingFromCore++;
		}
	}

	// ------------------------------------------------------------------------
	private void printStats()
	{
		// 300 is only the starting capacity; the buffer grows as the report is appended.
		StringBuffer strBuf = new StringBuffer (300);
		
		strBuf.append("\n****************** Printing VP statistics ************** \r \n");

		strBuf.append ("************************* Awareness ******************** \n");
		// Each report line pairs an incoming count with its outgoing count as "in/out", e.g.
		// "12/12".
		strBuf.append ("Subscribe requests coming from ST/going 2 core: " + _numberOfSubsComingFromST);
		strBuf.append ("/" + _numberOfSubsGoing2Core + "\n");
		strBuf.append ("Subscribe requests coming from core/going 2 ST: " + _numberOfSubsComingFromCore);
		strBuf.append ("/" + _numberOfSubsGoing2ST + "\n");
		strBuf.append ("Notifies coming from ST/going 2 core: " + _numberOfNotifiesComingFromST);
		strBuf.append ("/" + _numberOfNotifiesGoing2Core + "\n");
		strBuf.append ("Notifies coming from core/going 2 ST: " + _numberOfNotifiesComingFromCore);
		strBuf.append ("/" + _numberOfNotifiesGoing2ST + "\r \n");

		strBuf.append ("*************************** IM ************************* \n");
		strBuf.append ("IM sessions coming from ST/going 2 core: " + _numberOfImsComingFromST);
		strBuf.append ("/" + _numberOfImsGoing2Core + "\n");
		strBuf.append ("IM messages coming from ST/going 2 core: " + _numberOfImMessagesComingFromST);
		strBuf.append ("/" + _numberOfImMessagesGoing2Core + "\n");
		strBuf.append ("IM sessions coming from core/going 2 ST: " + _numberOfImsComingFromCore);
		strBuf.append ("/" + _numberOfImsGoing2ST + "\n");
		strBuf.append ("IM messages coming from core/going 2 ST: " + _numberOfImMessagesComingFromCore);
		strBuf.append ("/" + _numberOfImMessagesGoing2ST + "\r \n");

		strBuf.append ("************************** Rates *********************** \n");
		// Integer division truncates the rate: a count rising from 300 to 1500 gives (1500 - 300)
		// / 120 = 10, while 100 new messages give 0.
		strBuf.append ("IM messages going 2 core per sec: " + (_numberOfImMessagesGoing2Core - _prevImsGoing2Core) / _statsIntervalSeconds + "\n");
		strBuf.append ("IM messages going 2 ST per sec: " + (_numberOfImMessagesGoing2ST - _prevImsGoing2ST) / _statsIntervalSeconds + "\n");

		s_logger.log(Level.INFO,strBuf.toString());
		
		// Update 'previous message count' variables
		_prevImsGoing2Core = _numberOfImMessagesGoing2Core;
		// Both snapshots are taken after the report is built, so the rate lines above used the
		// values from the previous tick; taking them earlier would make both rates read 0.
		_prevImsGoing2ST = _numberOfImMessagesGoing2ST;
	}

	// ------------------------------------------------------------------------
	public boolean timerTick() 
	{
		// printStats is private and is reached only from here, that is, only when the constructor
		// started the timer.
		printStats();
		
		return true; // Continue running timer - do NOT stop !
	}

	// ------------------------------------------------------------------------
	public boolean isStatsEnabled() {
		// Reflects the property as read at class load.
		return _isStatsEnabled;
	}
}
