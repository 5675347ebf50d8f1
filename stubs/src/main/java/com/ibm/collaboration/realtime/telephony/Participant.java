/*
 * Stand-in for the client platform's telephony participant: one party of a call, with the name and
 * image the call window shows for it.
 */
package com.ibm.collaboration.realtime.telephony;

import org.eclipse.jface.resource.ImageDescriptor;

public class Participant {

    private final String id;
    private final String callId;
    private volatile String displayName;
    private volatile ImageDescriptor image;

    public Participant(String id, String callId, String displayName) {
        this.id = id;
        this.callId = callId;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ImageDescriptor getImage() {
        return image;
    }

    public void setImage(ImageDescriptor image) {
        this.image = image;
    }
}
