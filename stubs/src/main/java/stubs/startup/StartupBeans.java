/*
 * Stand-in for the application server's startup bean service: creates the startup beans named on
 * the command line, calls their start() in order and, when the process is stopped, their stop() in
 * reverse order.
 */
package stubs.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartupBeans {

	public static void main(String[] args) throws Exception {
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
			}
		});
	}
}
