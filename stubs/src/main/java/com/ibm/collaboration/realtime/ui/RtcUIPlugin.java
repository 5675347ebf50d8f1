/*
 * Stand-in for the client platform's UI plug-in base class: an AbstractUIPlugin that also runs
 * without an OSGi framework. There a plug-in's bundle is the folder named by its symbolic name on
 * the class path (holding plugin.xml, icons and other files), and preferences are kept in memory.
 */
package com.ibm.collaboration.realtime.ui;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class RtcUIPlugin extends AbstractUIPlugin {

	private boolean onClassPath;
	private IPreferenceStore memoryStore;

	public RtcUIPlugin() {
		super();
	}

	/**
	 * Without a framework (a null context) the plug-in is started with a context whose bundle is
	 * the plug-in's class path folder, so getBundle() answers as under OSGi.
	 */
	public void start(BundleContext context) throws Exception {
		if (context == null) {
			onClassPath = true;
			context = contextFor(bundleFor(symbolicNameOf(getClass())));
		}
		super.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		if (!onClassPath) {
			super.stop(context);
		}
	}

	public IPreferenceStore getPreferenceStore() {
		if (!onClassPath) {
			return super.getPreferenceStore();
		}
		// Kept in memory only here, unlike AbstractUIPlugin's store, which persists in the
		// instance preferences.
		if (memoryStore == null) {
			memoryStore = new PreferenceStore();
		}
		return memoryStore;
	}

	/**
	 * Without a framework no workbench runs: the plug-ins see one whose active window is the
	 * program's active (or first) shell.
	 */
	public org.eclipse.ui.IWorkbench getWorkbench() {
		if (!onClassPath) {
			return super.getWorkbench();
		}
		final org.eclipse.ui.IWorkbenchWindow window = (org.eclipse.ui.IWorkbenchWindow) proxy(org.eclipse.ui.IWorkbenchWindow.class, null);
		return (org.eclipse.ui.IWorkbench) proxy(org.eclipse.ui.IWorkbench.class, window);
	}

	private static Object proxy(final Class<?> type, final Object window) {
		return Proxy.newProxyInstance(RtcUIPlugin.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
				if (name.equals("getActiveWorkbenchWindow")) {
					return window;
				} else if (name.equals("getDisplay")) {
					return display;
				} else if (name.equals("getShell")) {
					org.eclipse.swt.widgets.Shell shell = display.getActiveShell();
					return shell != null || display.getShells().length == 0 ? shell : display.getShells()[0];
				} else if (name.equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				} else if (name.equals("equals")) {
					return Boolean.valueOf(proxy == args[0]);
				}
				Class<?> r = method.getReturnType();
				// Any other method gives false, 0 or null here, unlike a running workbench.
				return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
			}
		});
	}

	/**
	 * Image under a plug-in's folder; null when there is no such file.
	 */
	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
		URL url = entry(pluginId, imageFilePath);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	static URL entry(String pluginId, String path) {
		String p = path.replace(File.separatorChar, '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return RtcUIPlugin.class.getClassLoader().getResource(pluginId + "/" + p);
	}

	private static final java.util.Map<String, String> BUNDLE_IDS = new java.util.concurrent.ConcurrentHashMap<String, String>();

	/**
	 * Told by the program that loads the plug-ins which bundle an activator class belongs to.
	 */
	public static void registerBundle(String activatorClass, String symbolicName) {
		BUNDLE_IDS.put(activatorClass, symbolicName);
	}

	static String symbolicNameOf(Class<?> activator) {
		String id = BUNDLE_IDS.get(activator.getName());
		return id != null ? id : activator.getPackage().getName();
	}

	static BundleContext contextFor(final Bundle bundle) {
		return (BundleContext) Proxy.newProxyInstance(RtcUIPlugin.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("getBundle") && (args == null || args.length == 0)) {
							return bundle;
						} else if (name.equals("getProperty")) {
							return System.getProperty((String) args[0]);
						} else if (name.equals("hashCode")) {
							return Integer.valueOf(System.identityHashCode(proxy));
						} else if (name.equals("equals")) {
							return Boolean.valueOf(proxy == args[0]);
						} else if (name.equals("toString")) {
							return "context of " + bundle;
						}
						return null;
					}
				});
	}

	/**
	 * A bundle whose entries are the class path resources under the folder named id.
	 */
	public static Bundle bundleFor(final String id) {
		return (Bundle) Proxy.newProxyInstance(RtcUIPlugin.class.getClassLoader(), new Class<?>[] { Bundle.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("getSymbolicName") || name.equals("getLocation")) {
							return id;
						} else if (name.equals("getEntry") || name.equals("getResource")) {
							return entry(id, (String) args[0]);
						} else if (name.equals("getState")) {
							return Integer.valueOf(Bundle.ACTIVE);
						} else if (name.equals("getHeaders")) {
							Hashtable<String, String> headers = new Hashtable<String, String>();
							headers.put("Bundle-SymbolicName", id);
							return headers;
						} else if (name.equals("getBundleId")) {
							return Long.valueOf(id.hashCode());
						} else if (name.equals("loadClass")) {
							return Class.forName((String) args[0]);
						} else if (name.equals("findEntries") || name.equals("getEntryPaths")) {
							// Always empty here; an OSGi bundle lists matching entries, or gives
							// null when none match.
							return Collections.enumeration(Collections.emptyList());
						} else if (name.equals("hashCode")) {
							return Integer.valueOf(System.identityHashCode(proxy));
						} else if (name.equals("equals")) {
							return Boolean.valueOf(proxy == args[0]);
						} else if (name.equals("toString")) {
							return id;
						}
						return null;
					}
				});
	}
}
