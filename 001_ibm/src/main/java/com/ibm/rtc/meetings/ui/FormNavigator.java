package com.ibm.rtc.meetings.ui;

/**
 * Keyboard navigation across the parts of a dialog form; dialogs without one return null.
 */
public interface FormNavigator {
}
