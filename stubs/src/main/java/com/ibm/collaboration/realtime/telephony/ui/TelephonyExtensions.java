/*
 * Stand-in for the client platform's telephony user interface: its two extension points, and the
 * extensions that installed plug-ins declare to them in their plugin.xml, read with the Equinox
 * extension registry (without OSGi). A plug-in's files are on the class path in a folder named by
 * the plug-in's id.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class TelephonyExtensions {

    public static final String PLUGIN_ID = "com.ibm.collaboration.realtime.telephony.ui";
    public static final String CALL_ACTIONS = PLUGIN_ID + ".callActions";
    public static final String PARTICIPANT_DISPLAY_INFORMATION = PLUGIN_ID + ".participantDisplayInformation";

    private static final String POINTS = "<plugin>"
            + "<extension-point id=\"callActions\" name=\"Call actions\"/>"
            + "<extension-point id=\"participantDisplayInformation\" name=\"Participant display information\"/>"
            + "</plugin>";

    private final Object token = new Object();
    private final IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);

    /** The registry of the telephony user interface with the given plug-ins installed. */
    public TelephonyExtensions(String... pluginIds) {
        add(PLUGIN_ID, new ByteArrayInputStream(POINTS.getBytes(StandardCharsets.UTF_8)));
        for (String pluginId : pluginIds) {
            InputStream in = TelephonyExtensions.class.getResourceAsStream("/" + pluginId + "/plugin.xml");
            if (in == null) {
                throw new IllegalArgumentException("No plugin.xml for " + pluginId);
            }
            add(pluginId, in);
        }
    }

    public List<CallAction> createCallActions() throws CoreException {
        return create(CALL_ACTIONS, CallAction.class);
    }

    public List<ParticipantDisplayInformation> createParticipantDisplayInformation() throws CoreException {
        return create(PARTICIPANT_DISPLAY_INFORMATION, ParticipantDisplayInformation.class);
    }

    private void add(String pluginId, InputStream in) {
        registry.addContribution(in, ContributorFactorySimple.createContributor(pluginId), false, pluginId, null, token);
    }

    private <T> List<T> create(String point, Class<T> type) throws CoreException {
        List<T> extensions = new ArrayList<T>();
        for (IConfigurationElement element : registry.getConfigurationElementsFor(point)) {
            extensions.add(type.cast(element.createExecutableExtension("class")));
        }
        return extensions;
    }
}
