/*
 * Stand-in for the client platform's image cache: one image per plug-in and path, created once
 * from the plug-in's image descriptor.
 */
package com.ibm.collaboration.realtime.ui.util;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImageCache {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();

	public static synchronized Image getImage(AbstractUIPlugin plugin, String path) {
		String id = plugin.getBundle().getSymbolicName();
		String key = id + "/" + path;
		Image image = IMAGES.get(key);
		if (image == null || image.isDisposed()) {
			ImageDescriptor descriptor = RtcUIPlugin.imageDescriptorFromPlugin(id, path);
			image = descriptor == null ? null : descriptor.createImage();
			IMAGES.put(key, image);
		}
		return image;
	}
}
