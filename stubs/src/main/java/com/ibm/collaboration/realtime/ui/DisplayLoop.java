/*
 * Stand-in for the client platform's UI thread holder: the default SWT display.
 */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.widgets.Display;

public class DisplayLoop {

	public static Display getDisplay() {
		return Display.getDefault();
	}
}
