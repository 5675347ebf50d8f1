package com.ibm.rtc.meetings.recording.server;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

/*
 * The main plugin class to be used in the desktop.
 */
public class ServerRecordingPlugin extends RtcUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.recording.server"; //$NON-NLS-1$
	
	// The shared instance
	private static ServerRecordingPlugin plugin;
	
	/**
	 * These names are resolved under the plugin's images directory by getImageDescriptor.
	 */
	public static final String IMG_STREAM_RECORD_STARTED = "ST9_mtg_stream_recording.png";
	public static final String IMG_STREAM_RECORD_STOPPED = "ST9_mtg_stream_stopped_recording.png";
	public static final String IMG_RECORD_STARTED = "ST9_record.png";
	public static final String IMG_RECORD_STOP = "ST9_record_stop.png";
	public static final String IMG_RECORD_PAUSE = "ST9_record_pause.png";
	public static final String IMG_RECORD_NONE = "ST9_record_d.png";

	/**
	 * The constructor
	 */
	public ServerRecordingPlugin() {
		// Holds the instance the platform creates, so getDefault returns null until the plugin is
		// constructed.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ServerRecordingPlugin getDefault() {
		return plugin;
	}

	/**
	 * Get an image by key from the UI image registry in this plugin.
	 * 
	 * @param key
	 * @return the corresponding image
	 */
	public static Image getImage(String key) {
		Image image = null;

		// A missing or disposed image is recreated and re-registered, so callers never get a
		// disposed image; the old disposed entry is removed first because the registry rejects a
		// key already present.
		if ((getDefault().getImageRegistry().get(key) == null)
				|| getDefault().getImageRegistry().get(key).isDisposed()) {
			getDefault().getImageRegistry().remove(key);
			final ImageDescriptor desc = getDefault().getImageDescriptor(key);
			// Throws a NullPointerException if the plugin has no image for the key.
			image = desc.createImage();
			getDefault().getImageRegistry().put(key, image);
		}

		return getDefault().getImageRegistry().get(key);
	}

	/**
	 * Get the image descriptor for the given image key string from the image
	 * directory of this plugin.
	 * 
	 * @param key
	 * @return the image descriptor
	 */
	public ImageDescriptor getImageDescriptor(String key) {
		// Uses the platform file separator inside a bundle path.
		String path = "images" + File.separator;
		return imageDescriptorFromPlugin(PLUGIN_ID, path + key);
	}

}
