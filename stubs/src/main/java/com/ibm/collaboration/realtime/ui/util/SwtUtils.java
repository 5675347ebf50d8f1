/*
 * Stand-in for the client platform's SWT helpers: the UI is mirrored when the default
 * orientation is right to left.
 */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;

public class SwtUtils {

	public static boolean isRunningBidiUI() {
		return Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT;
	}
}
