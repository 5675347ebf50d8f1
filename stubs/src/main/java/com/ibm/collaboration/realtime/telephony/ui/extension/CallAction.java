/*
 * Stand-in for the client platform's telephony user interface: an action that an extension adds to
 * a call's menu. The platform creates it, hands it the call (and, for a call still ringing, the
 * incoming call event) and the call window's shell, shows getMenuText() when isEnabled(), and calls
 * run() when the entry is chosen.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;

import org.eclipse.swt.widgets.Shell;

public abstract class CallAction {

    private Call call;
    private IncomingCallEvent incomingCallEvent;
    private Shell controlShell;

    public CallAction() {
    }

    /** Called by the platform before the menu is shown. */
    public void init(Call call, IncomingCallEvent incomingCallEvent, Shell controlShell) {
        this.call = call;
        this.incomingCallEvent = incomingCallEvent;
        this.controlShell = controlShell;
    }

    public Call getCall() {
        return call;
    }

    /** The event of the call while it still rings, else null. */
    public IncomingCallEvent getIncomingCallEvent() {
        return incomingCallEvent;
    }

    public Shell getControlShell() {
        return controlShell;
    }

    public abstract String getMenuText();

    public boolean isEnabled() {
        return true;
    }

    public abstract void run();
}
