package com.ibm.rtccore.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs posted commands one after the other, in order, on one daemon thread of its own.
 */
public class DefaultCommandDispatcher implements CommandDispatcher {

	private static final Logger logger = Logger.getLogger(DefaultCommandDispatcher.class.getName());

	private final ExecutorService executor;

	public DefaultCommandDispatcher(final String name) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				// Daemon, so pending commands do not keep the JVM running.
				t.setDaemon(true);
				return t;
			}
		});
	}

	public void postCommand(final AbstractCommand command) {
		executor.execute(new Runnable() {
			public void run() {
				// Cancellation is checked only when the command's turn comes; a running command is
				// not stopped.
				if (command.isCancelled()) {
					return;
				}
				try {
					command.process();
				} catch (RuntimeException e) {
					// Logged so the failure stays here and later commands still run.
					logger.log(Level.WARNING, "Command failed", e);
				}
			}
		});
	}

	public void stop() {
		stop(true);
	}

	/**
	 * With finishPending the commands already posted still run; without it they are dropped.
	 */
	public void stop(boolean finishPending) {
		if (finishPending) {
			executor.shutdown();
			try {
				// Waits at most 10 s; commands still running after that finish on their own.
				executor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			// Interrupts the running command; posting after either kind of stop is rejected.
			executor.shutdownNow();
		}
	}
}
