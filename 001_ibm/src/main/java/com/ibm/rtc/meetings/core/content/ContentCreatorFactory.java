package com.ibm.rtc.meetings.core.content;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * The content creators by content type, from the extension point
 * com.ibm.rtc.meetings.core.contentCreators (element "creator": type, class).
 */
public class ContentCreatorFactory {

	public static final String EXT_CONTENT_CREATORS = "com.ibm.rtc.meetings.core.contentCreators";

	private static final Logger logger = Logger.getLogger(ContentCreatorFactory.class.getName());

	/** A new creator for the type, or null when no plug-in makes that type. */
	public IContentCreator getContentCreator(String type) {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(EXT_CONTENT_CREATORS);
		// The point is null when no plug-in declares it.
		if (point != null) {
			for (IConfigurationElement element : point.getConfigurationElements()) {
				// type must not be null. The first matching creator that can be built wins; one
				// that fails is logged and the next match is tried.
				if (type.equals(element.getAttribute("type"))) {
					try {
						// Each call builds a new creator instance.
						return (IContentCreator) element.createExecutableExtension("class");
					} catch (CoreException e) {
						logger.log(Level.WARNING, "Content creator not created for " + type, e);
					}
				}
			}
		}
		return null;
	}
}
