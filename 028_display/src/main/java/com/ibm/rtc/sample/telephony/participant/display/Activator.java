package com.ibm.rtc.sample.telephony.participant.display;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in class of the participant display sample.
 */
public class Activator extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.sample.telephony.participant.display"; //$NON-NLS-1$

    /**
     * The image at a path of a plug-in. Without a running platform the plug-ins' files are on the
     * class path, each under a folder named by its plug-in id.
     */
    public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
        // With the platform running, the platform's own lookup finds the image.
        ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, imageFilePath);
        if (descriptor == null) {
            // The leading "/" resolves from the class path root, e.g. "/<plugin id>/icons/x.gif".
            URL url = Activator.class.getResource("/" + pluginId + "/" + imageFilePath); //$NON-NLS-1$ //$NON-NLS-2$
            if (url != null) {
                descriptor = ImageDescriptor.createFromURL(url);
            }
        }
        // null when neither the platform nor the class path has the file.
        return descriptor;
    }
}
