/*
 * Plug-in class of the meeting UI with a lazily filled image registry. getImage returns a cached
 * image by key, or loads icons/key.png from the bundle on first request.
 */
package com.ibm.rtc.meetings.ui;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The meeting UI plug-in (bundle com.ibm.rtc.meetings.ui): shared images by key, from
 * icons/&lt;key&gt;.png.
 */
public class MeetingsUIPlugin extends RtcUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rtc.meetings.ui";

	private static MeetingsUIPlugin plugin;

	public MeetingsUIPlugin() {
		plugin = this;
	}

	public static synchronized MeetingsUIPlugin getDefault() {
		if (plugin == null) {
			plugin = new MeetingsUIPlugin();
		}
		return plugin;
	}

	public Image getImage(String key) {
		Image image = getImageRegistry().get(key);
		if (image == null) {
			// When no descriptor is found, null is returned and nothing is cached, so the lookup
			// repeats on the next call.
			ImageDescriptor descriptor = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + key + ".png");
			if (descriptor != null) {
				getImageRegistry().put(key, descriptor);
				image = getImageRegistry().get(key);
			}
		}
		return image;
	}
}
