/*
 * Maps ids to meeting actions so one part can fetch an action another registered. Registering
 * under an existing id replaces the action. The concurrent map rejects null ids and actions, so
 * getActionById answers null for a null id instead of passing it through.
 */
package com.ibm.rtc.meetings.core.actions;

import com.ibm.rtc.meetings.core.AbstractController;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The room's actions by id, for parts that act on another part's action.
 */
public class ActionController extends AbstractController {

	public static final String CONTROLLER_ID = "ActionController";

	private final Map<String, AbstractMeetingAction> actions = new ConcurrentHashMap<String, AbstractMeetingAction>();

	public ActionController() {
		super(CONTROLLER_ID);
	}

	public void registerAction(String id, AbstractMeetingAction action) {
		actions.put(id, action);
	}

	public AbstractMeetingAction getActionById(String id) {
		return id == null ? null : actions.get(id);
	}
}
