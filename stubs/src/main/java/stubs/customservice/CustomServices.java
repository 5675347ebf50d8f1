/*
 * Stand-in for the application server's custom services: before the applications start, it creates the custom
 * service named by the first argument, calls its initialize(Properties) with the process's system properties (the
 * service's settings, given as -D options), and calls its shutdown() when the process stops; then it runs the main
 * class named by the second argument with the remaining arguments.
 */
package stubs.customservice;

import java.util.Arrays;
import java.util.Properties;

public class CustomServices {

	public static void main(String[] args) throws Exception {
		if (System.getProperty("was.install.root") == null) {
			System.setProperty("was.install.root", new java.io.File("").getAbsolutePath()); // this program's folder
		}
		final Object service = Class.forName(args[0]).getConstructor().newInstance();
		Properties props = new Properties();
		props.putAll(System.getProperties());
		service.getClass().getMethod("initialize", Properties.class).invoke(service, props);
		Runtime.getRuntime().addShutdownHook(new Thread("custom-service-shutdown") {
			public void run() {
				try {
					service.getClass().getMethod("shutdown").invoke(service);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (args.length > 1)
			Class.forName(args[1]).getMethod("main", String[].class).invoke(null,
					(Object) Arrays.copyOfRange(args, 2, args.length));
	}
}
