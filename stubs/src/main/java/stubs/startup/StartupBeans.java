/*
 * Stand-in for the application server's startup bean service: creates the startup beans named on
 * the command line, calls their start() in order and, when the process is stopped, their stop() in
 * reverse order, with logging kept until they have stopped.
 */
package stubs.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogManager;

public class StartupBeans {

	/**
	 * The log manager of this process. The JDK's own resets logging in a shutdown hook of its own, which runs beside
	 * the beans' stop and drops what they log while they stop; this one ignores that hook and is reset once the beans
	 * have stopped.
	 */
	public static class LogManagerAfterStop extends LogManager {
		public void reset() {
			// Skips only threads of classes nested in LogManager, like the JDK cleaner; others
			// reset normally.
			if (!Thread.currentThread().getClass().getName().startsWith(LogManager.class.getName() + "$")) super.reset();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.manager", LogManagerAfterStop.class.getName());
		if (System.getProperty("was.install.root") == null) {
			System.setProperty("was.install.root", new java.io.File("").getAbsolutePath()); // this program's folder
		}
		final List<Object> started = new ArrayList<Object>();
		for (String name : args) {
			Object bean = Class.forName(name).getConstructor().newInstance();
			Object ok = bean.getClass().getMethod("start").invoke(bean);
			if (Boolean.FALSE.equals(ok))
				throw new IllegalStateException(name + " refused to start");
			started.add(bean);
		}
		Collections.reverse(started);
		Runtime.getRuntime().addShutdownHook(new Thread("startup-beans-stop") {
			public void run() {
				for (Object bean : started) {
					try {
						bean.getClass().getMethod("stop").invoke(bean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				LogManager.getLogManager().reset();
			}
		});
	}
}
