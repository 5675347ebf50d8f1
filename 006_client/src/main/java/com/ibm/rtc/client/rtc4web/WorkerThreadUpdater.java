/*
 * Polls on a daemon thread that loops, fetching updates from the session and passing non-empty
 * batches to its update handler; fetch errors are reported and the loop continues. startUpdates
 * makes a thread only when none exists, and stopUpdates clears the flag, waits for the loop to
 * end, then drops the thread so a later start makes a new one.
 */
package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkerThreadUpdater extends AbstractAsyncUpdater implements Runnable {
	
	private static final Logger logger = Logger.getLogger(WorkerThreadUpdater.class.getName());
	private Thread updateThread = null;
	
	protected WorkerThreadUpdater(RealTimeSession rtSession, String contextRoot) {
		this.rtSession = rtSession;
		
	}
	
	@Override
	public void startUpdates() {
		if(updateThread == null) {
			setContinueUpdates(true);
			updateThread = new Thread(this,"WorkerThreadUpdater:"+hashCode());
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	@Override
	public void stopUpdates() {
		if(updateThread != null) {
			if(logger.isLoggable(Level.FINE))  {
			}
			try {
				setContinueUpdates(false);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// joining from the update thread itself would deadlock
					if(!Thread.currentThread().equals(updateThread)) {
						updateThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			updateThread = null;
		}
	}

	public void run() {
		ArrayList<JSONObject> updates = EMPTY_UPDATE;
		// The flag is checked only between fetches, so stopping takes effect after the current
		// getUpdate call returns.
		while(getContinueUpdates()) {
			try {
				updates = rtSession.getUpdate(timeout);
				if(updates != null && !updates.isEmpty()) {
					rtSession.handleUpdate(updates);
				}
			} catch(RealTimeSessionException rtse) {				
				rtSession.handleError(rtse.getHttpResponse(), rtse.getException());
			} 
		}
	}

}
