package com.ibm.rtc.meetings.util;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ShellUtils {

	/**
	 * The outermost shell that holds the composite (the room window, not a dialog in it).
	 */
	public static Shell getTopmostParentShell(Composite composite) {
		Shell shell = composite.getShell();
		// Climbs while the parent is a shell and stops at the first shell without a parent shell.
		while (shell.getParent() instanceof Shell) {
			shell = (Shell) shell.getParent();
		}
		return shell;
	}

	private ShellUtils() {
	}
}
