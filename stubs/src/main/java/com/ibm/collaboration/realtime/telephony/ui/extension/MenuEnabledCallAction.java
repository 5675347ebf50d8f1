/*
 * Stand-in for the client platform's telephony user interface: a call action shown as a submenu,
 * whose items the action adds itself.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import org.eclipse.swt.widgets.Menu;

public abstract class MenuEnabledCallAction extends CallAction {

    /** Fills the submenu; called by the platform each time the submenu is built. */
    public abstract void addMenuItems(Menu menu);

    /** The submenu's own entry does nothing; its items act. */
    @Override
    public void run() {
    }
}
