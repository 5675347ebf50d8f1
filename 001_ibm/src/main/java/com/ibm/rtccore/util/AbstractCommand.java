package com.ibm.rtccore.util;

/**
 * A unit of work run on a dispatcher's thread.
 */
public abstract class AbstractCommand {

	/**
	 * volatile so that a cancel from another thread is seen by the dispatcher's thread.
	 */
	private volatile boolean cancelled = false;

	public abstract void process();

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
