package com.ibm.rtc.meetings.client;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.osgi.framework.BundleActivator;

/**
 * Loads the room client's plug-ins without an OSGi framework. Each plug-in is a folder on the
 * class path named by its symbolic name, holding META-INF/MANIFEST.MF and plugin.xml. The
 * plugin.xml files fill an Equinox extension registry, which becomes the platform's; then each
 * plug-in's Bundle-Activator is created and started.
 */
public final class PluginHost {

	private static final Logger logger = Logger.getLogger(PluginHost.class.getName());

	/** The installed plug-ins, in start order. Those not on the class path are skipped. */
	public static final String[] BUNDLES = { "com.ibm.rtc.meetings.core", "com.ibm.rtc.meetings.ui",
			"com.ibm.rtc.meetings.documents", "com.ibm.rtc.meetings.next.toolbars", "com.ibm.rtc.meetings.recording",
			"com.ibm.rtc.meetings.recording.server", "com.ibm.rtc.meetings.summaries" };

	private static final Object TOKEN = new Object();
	private static IExtensionRegistry registry;

	private PluginHost() {
	}

	/**
	 * Synchronized and run once: the first call builds and fills the registry, and later calls
	 * only return it.
	 */
	public static synchronized IExtensionRegistry start() throws Exception {
		if (registry != null) {
			return registry;
		}
		// The same token must be passed to addContribution, or the registry refuses the
		// contribution.
		final IExtensionRegistry reg = RegistryFactory.createRegistry(null, TOKEN, null);
		// From here on, code asking RegistryFactory for the registry gets this one.
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return reg;
			}
		});
		// The registry is stored before any activator runs, so an activator that calls start again
		// gets this registry instead of loading twice.
		registry = reg;
		ClassLoader loader = PluginHost.class.getClassLoader();
		List<String[]> activators = new ArrayList<String[]>();
		for (String id : BUNDLES) {
			URL xml = loader.getResource(id + "/plugin.xml");
			URL mf = loader.getResource(id + "/META-INF/MANIFEST.MF");
			// A plug-in missing either file is skipped entirely.
			if (xml == null || mf == null) {
				continue;
			}
			InputStream in = xml.openStream();
			try {
				reg.addContribution(in, ContributorFactorySimple.createContributor(id), false, id, null, TOKEN);
			} finally {
				in.close();
			}
			String activator = activatorOf(mf);
			if (activator != null) {
				activators.add(new String[] { id, activator });
			}
		}
		// Activators start only after every plugin.xml is added, so each one sees all plug-ins'
		// extensions. They start in the order of BUNDLES.
		for (String[] entry : activators) {
			RtcUIPlugin.registerBundle(entry[1], entry[0]);
			try {
				// A plug-in that fails to start, even with a LinkageError, is logged and the rest
				// still start. The activator gets a null context.
				Object activator = Class.forName(entry[1]).newInstance();
				if (activator instanceof BundleActivator) {
					((BundleActivator) activator).start(null);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Plug-in " + entry[0] + " not started", e);
			} catch (LinkageError e) {
				logger.log(Level.WARNING, "Plug-in " + entry[0] + " not started", e);
			}
		}
		return reg;
	}

	/**
	 * Returns the trimmed Bundle-Activator value, or null when the manifest has none.
	 */
	private static String activatorOf(URL mf) throws IOException {
		InputStream in = mf.openStream();
		try {
			String value = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
			return value == null ? null : value.trim();
		} finally {
			in.close();
		}
	}
}
