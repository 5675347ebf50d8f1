/*
 * Turns operations on the shared tools container into session notifications and tracks which
 * document tools are switched on. processUpdate routes each operation by key: laser pointer keys
 * become move or delete events, and other keys become annotation create or delete events, but only
 * while the highlighter policy allows annotations. That flag starts true and is set once policy
 * data arrives, either during init or through a one-shot listener. setToolIsActive keeps a
 * per-tool flag array and a running count in step, and announces only the switch between no tools
 * and some tools active.
 */
package com.ibm.rtc.meetings.documents.tools;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.AbstractRtc4webController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.RequestHandler;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Controller that manages the synchronization and state of all tools that affect
 * a document (e.g. slide show).
 *
 */
public class MeetingToolsController extends AbstractRtc4webController {
	public static final String CONTROLLER_ID = "com.ibm.rtc.spaces.extensions.meetingtools";
	 
	private static final Logger logger = Logger.getLogger(MeetingToolsController.class.getName());
	
	/**
	 * Indexed by the tool IDs in MeetingToolsConstants; numberOfActiveTools equals the number of
	 * true entries because only setToolIsActive changes either, and it changes both together.
	 */
	private boolean[] isToolActive = new boolean[MeetingToolsConstants.NUMBER_OF_MEETING_TOOLS];
	private int numberOfActiveTools = 0;
	
	private boolean isHighlighterAnnotationAllowed = true;

	public MeetingToolsController() {
		super(CONTROLLER_ID);
		for (int i=0; i<MeetingToolsConstants.NUMBER_OF_MEETING_TOOLS; i++) {
			isToolActive[i] = false;
		}
		
	}
	
	@Override
	public void init(Session session)
	{
		super.init(session);
		// Policies may already be cached; otherwise the listener waits for PolicyAvailable,
		// applies it once and then unregisters itself so later notifications are not applied
		// again.
		if (PolicyCache.getPolicyCache().isPolicyAvailable(getSession().getHostURL(),getSession().getUserName()))
		{
			handlePolicyAvailable();
		} 
		else 
		{
			getSession().getNotificationCenter().addNotificationListener("PolicyAvailable", new NotificationListener() {

				public void notification(Notification notification) {
					handlePolicyAvailable();
					getSession().getNotificationCenter().removeNotificationListener("PolicyAvailable", this);
				}
			});
		}		
	}

	public void setToolIsActive(int toolID, boolean isActive) {
		// Out-of-range IDs and calls that repeat the current state are ignored, which keeps the
		// count from drifting.
		if ((toolID >= 0) && (toolID < MeetingToolsConstants.NUMBER_OF_MEETING_TOOLS) && (isToolActive[toolID] != isActive)) {
			isToolActive[toolID] = isActive;
			Boolean someToolsAreActive = null;
			if (isActive) {
				numberOfActiveTools++;
				someToolsAreActive = Boolean.TRUE;
			} else {
				numberOfActiveTools--;
				someToolsAreActive = Boolean.FALSE;
			}
			// Only the edge transitions are posted: highlighter on (count 1) posts TRUE, pen on
			// (count 2) posts nothing, highlighter off (count 1) posts nothing, pen off (count 0)
			// posts FALSE.
			if (((numberOfActiveTools == 1) && isActive) || (numberOfActiveTools == 0)) {
				getSession().getNotificationCenter().notify(this, MeetingToolsConstants.MEETING_TOOLS_ARE_ACTIVE, someToolsAreActive);
			}
		}
	}

	private void handlePolicyAvailable() {
		// Check for optional policy ms.22. If absent, assume highlighter annotations are allowed
		Map <String, Policy> policies = PolicyCache.getPolicyCache().getPolicies(getSession().getHostURL(),getSession().getUserName());
		// A missing key keeps the default true; a present value allows annotations only if
		// Boolean.parseBoolean reads it as true, so any other text disables them.
		if (policies.containsKey("ms.22")) {
			isHighlighterAnnotationAllowed = Boolean.parseBoolean(policies.get("ms.22").getValue());
		}
	}
	
	public boolean isHighlighterAnnotationAllowed() {
		return isHighlighterAnnotationAllowed;
	}
	/**
	 * One handler instance is created with the controller and returned on every call; its error
	 * callback forwards to handleRequestError and success does nothing.
	 */
	Rtc4webRequestHandler requestHandler = new Rtc4webRequestHandler(); 
	public RequestHandler getToolsRequestHandler() {
		return requestHandler ;
	}
	
	/**
	 * Receives an annotation create event and notifies listeners
	 * (instantiate and display the annotation).
	 * 
	 * @param key
	 * @param val
	 */
	public void annotationCreated(String key, String val) {
		if ((val == null) || (val.equals(""))) {
			return;
		}
		JSONObject properties = null;
		try {
			Object[] params = new Object[2];
			params[0] = key;
			// Listeners receive a two-element array of the key and the parsed JSON object; text
			// that fails to parse is logged and produces no notification.
			properties = (JSONObject)JSONObject.parse(val);
			params[1] = properties;
			getSession().getNotificationCenter().notify(this, MeetingToolsConstants.ANNOTATION_CREATED, params);
		} catch (IOException e) {
			logger.warning("MeetingToolsController annotationCreated:  Unable to parse data.");
		}
	}
	
	public void clearAnnotations() {
		getSession().getNotificationCenter().notify(this, MeetingToolsConstants.ANNOTATIONS_CLEARED, null);
	}
    
	protected void processUpdate(Update u) {
		boolean needToNotifyAnnotationUpdateEnd = false;
		Iterator<OperationMemento> i = u.getOperationsForContainer(MeetingToolsConstants.MEETING_TOOLS_MAP).iterator();
		while (i.hasNext()) {			
			OperationMemento op = i.next();
			// Matching is by suffix, so a key with any prefix before the laser pointer ID is still
			// routed here; operations that are neither remove nor change are skipped.
			if (op.getKey().endsWith(MeetingToolsConstants.LASER_POINTER_ID)) { 
				if (op.isRemove()) {
					removeLaserPointer(op.getKey());
				} else if (op.isChange()) {
					moveLaserPointer(op.getKey(), op.getValue());
				}
			} else {
				// While annotations are disallowed, annotation operations are dropped rather than
				// kept, so nothing is replayed if the flag later changes.
				if (isHighlighterAnnotationAllowed()) {
					if (op.isRemove()) {
						annotationDeleted(op.getKey());
						// The flag is set for every remove, even one whose key is empty and posts
						// no delete event; a change is always reported as a creation.
						needToNotifyAnnotationUpdateEnd = true;
					} else if (op.isChange()) {			
						annotationCreated(op.getKey(), op.getValue());
					}
				}
			}
		}
		
		// At most one end-of-update notice is posted per update, and only if an annotation was
		// removed, so updates that only create annotations never trigger it.
		if (needToNotifyAnnotationUpdateEnd) {
			getSession().getNotificationCenter().notify(this, MeetingToolsConstants.ANNOTATIONS_END_OF_UPDATE, null);
		}
	}

	private void removeLaserPointer(String key) {
		// Ignore if the key is empty ("", null)
		if ((key == null) || (key.equals(""))) {
			return;
		}

		getSession().getNotificationCenter().notify(this, MeetingToolsConstants.LASER_POINTER_DELETED_EVENT, key);
	}

	
	private void moveLaserPointer(String key, String val) {
		// If the value is empty ("", null), then the laser pointer should be removed/deleted
		if ((val == null) || (val.equals(""))) {
			removeLaserPointer(key);
			return;
		}
		try
		{
			Object[] params = new Object[2];
			params[0] = key;
			JSONObject properties = (JSONObject)JSONObject.parse(val);
			params[1] = properties;
			
			getSession().getNotificationCenter().notify(this, MeetingToolsConstants.LASER_POINTER_MOVED_EVENT, params);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void annotationDeleted(String key) {
		// Ignore if the key is empty ("", null)
		if ((key == null) || (key.equals(""))) {
			return;
		} 

		getSession().getNotificationCenter().notify(this, MeetingToolsConstants.ANNOTATION_DELETED, key);
	}
	class Rtc4webRequestHandler implements RequestHandler {

		public void error(int arg0, String arg1) {			
			handleRequestError(arg0, arg1);
		}

		public void success() {
		}
	}
	private void handleRequestError(int arg0, String arg1) {
		
	}
}
