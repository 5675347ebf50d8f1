package com.ibm.rtc.meetings.documents;

import com.ibm.collaboration.realtime.ui.RtcUIPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

public class DocumentActivator extends RtcUIPlugin
{

	/**
	 * plugin id
	 */
	public final static String PLUGIN_ID = "com.ibm.rtc.meetings.documents"; //$NON-NLS-1$

	public static final String IMAGE_PROGRESS_PREFACE = "ImageProgress"; //$NON-NLS-1$

	private static DocumentActivator plugin;

	private ColorRegistry colorRegistry = null;
	
	/**
	 * Creates the activator and sets the shared instance.
	 */
	public DocumentActivator()
	{
		super();
		// The shared instance is set when the plugin is constructed and cleared in stop, so
		// getDefault returns null after the bundle stops.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The default activator
	 */
	public static DocumentActivator getDefault()
	{
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plugin relative path.
	 * 
	 * @param path
	 *            The image file path.
	 * @return The image descriptor, or <code>null</code> if none
	 */
	public ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + path); //$NON-NLS-1$
	}

	public ColorRegistry getColorRegistry()
	{
		// The registry is created on first use only; callers all share the same one.
		if (this.colorRegistry == null)
		{
			this.colorRegistry = new ColorRegistry();
		}
		
		return this.colorRegistry;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
	 */
	protected void initializeImageRegistry(ImageRegistry registry)
	{
		super.initializeImageRegistry(registry);

		// Setup the progress icons
		for (int i = 1; i < 14; i++)
		{
			registry.put(IMAGE_PROGRESS_PREFACE + i, getImageDesc("Progress-" + i + ".png")); //$NON-NLS-1$  //$NON-NLS-2$
		}
	}

	/**
	 * Helper method to get a descriptor from a given file location
	 * 
	 * @param filename
	 *            Filename from the icons folder.
	 * @return Image descriptor or null if not found.
	 */
	public static ImageDescriptor getImageDesc(String filename)
	{
		// File.separator is used inside a bundle path, so on Windows the path is "icons\name",
		// which depends on how the bundle lookup treats backslashes.
		return imageDescriptorFromPlugin(getDefault().getBundle().getSymbolicName(), "icons" //$NON-NLS-1$
				+ File.separator + filename);
	}

	/**
	 * getImage
	 * 
	 * @param key
	 * @return Image
	 */
	public Image getImage(String key)
	{
		ImageRegistry registry = getImageRegistry();
		Image img = registry.get(key);
		if (img != null)
		{
			return img;
		}
		
		ImageDescriptor imgDesc = registry.getDescriptor(key);
		if (imgDesc != null)
		{
			// A descriptor registered without an image is replaced by the created image, so the
			// image is built only once and owned by the registry.
			img = imgDesc.createImage();
			registry.remove(key);
			registry.put(key, img);
		}
		else
		{
			// Keys not in the registry are treated as file names under icons; a created image is
			// then cached under that key.
			imgDesc = getImageDesc(key);
			if (imgDesc != null)
			{
				img = imgDesc.createImage();
			}
			if (img != null)
			{
				registry.put (key, img);
			}
		}
		
		return img;
	}

	/**
	 * getImageForExtension
	 * 
	 * @param extension
	 * @return Image
	 */
	public Image getImageForExtension(String extension)
	{
		return getImage(DocumentExtensionMap.getImageName(extension));
	}

	/**
	 * getImagePathForFile
	 * 
	 * @param filename
	 * @return String
	 */
	public String getImagePathForFile(String filename)
	{
		String result = null;
		URL url = FileLocator.find(getBundle(), new Path("icons" + File.separator + filename),
				null);
		if (url == null)
		{
			return result;
		}

		try
		{
			// FileLocator.toFileURL may extract the icon from a packed bundle to a temporary file,
			// so the returned path can point outside the plugin folder.
			File file = new File(FileLocator.toFileURL(url).getPath());
			if (file.exists())
			{
				// Returns null when the icon cannot be found or turned into a file.
				result = "file://" + file.getAbsolutePath();
			}
		}
		catch (IOException e)
		{
			// do nothing
		}

		return result;
	}
}
