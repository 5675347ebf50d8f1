package com.ibm.rtc.meetings.next.toolbars;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.rcp.jface.themes.IThemeService;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The activator class controls the plug-in life cycle
 */
public class ToolbarPlugin extends RtcUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.next.toolbars";
	
	// The shared instance
	private static ToolbarPlugin plugin;
	
	/**
	 * Created on the first getThemeService call and kept open for later calls.
	 */
	private ServiceTracker themeServiceTracker;
	private BundleContext context;

	/**
	 * The constructor
	 */
	public ToolbarPlugin() {
		super();
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Kept so getThemeService can build its tracker after start; before start it is null.
		this.context = context;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops so getDefault returns null once shutdown begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ToolbarPlugin getDefault() {
		return plugin;
	}

	public Image getImage(String path) {
		
		// Image paths resolve below the plug-in's images folder, joined with the platform
		// separator.
		String imagesPath = "images";

		return ImageCache.getImage(
				ToolbarPlugin.getDefault(),
				imagesPath + File.separator + path);
		
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * path below the plug-in's images folder
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		
		String imagesPath = "images" + File.separator;
		return imageDescriptorFromPlugin(PLUGIN_ID, imagesPath + path);
	}

	public IThemeService getThemeService() {
		// Lazy creation; the tracker is opened once and reused, and getService may return null
		// when no theme service is registered.
		if (themeServiceTracker == null) {
			themeServiceTracker = new ServiceTracker(context, IThemeService.class.getName(), null);
			themeServiceTracker.open();
		}
		return (IThemeService) themeServiceTracker.getService();
	}

}
