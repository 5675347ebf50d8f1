/*
 * Accepts commands to run and can be stopped, optionally finishing pending ones.
 */
package com.ibm.rtccore.util;

public interface CommandDispatcher {

	void postCommand(AbstractCommand command);

	void stop();

	void stop(boolean finishPending);
}
