package com.ibm.rtc.meetings.documents.actions;

/**
 * Collection of document action events.
 */
public class ActionEvents
{
    /** Event when an action is fired (initiated). */
    public static final String ACTION_FIRED = "ActionFired";
    
    /** Event when an action is toggled and gives input parameters (such as the selected tool). */
    public static final String ACTION_TOOL_SELECTED = "ActionToolSelected";
    
    /** Event when a setting is changed, such as shared document settings. */
    public static final String ACTION_SETTING_CHANGED = "ActionSettingChanged";
}
