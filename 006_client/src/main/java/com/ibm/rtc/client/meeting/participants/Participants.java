package com.ibm.rtc.client.meeting.participants;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks participants by mirroring the UserMap of a real-time session; it registers itself with
 * the session when constructed.
 */
public class Participants implements RealTimeSessionListener {

	/**
	 *  Map name for user Map
	 */
	public static final String USER_MAP = "UserMap";
	
	/**
	 * Maintains the list of participants associated with this real time session.
	 */
	protected final Map<String, ParticipantInfo> participantMap = Collections.synchronizedMap(new LinkedHashMap<String, ParticipantInfo>());
	
	/**
	 * List of registered listeners
	 */
	private final CopyOnWriteArraySet<ParticipantListener> listeners = new CopyOnWriteArraySet<ParticipantListener>();

	/**
	 * RealTimeSession
	 */
	private final RealTimeSession rtSession;
	
	/**
	 * Constructor
	 * @param rtSession
	 */
	public Participants(RealTimeSession rtSession) {
		this.rtSession = rtSession;
		this.rtSession.addListener(this);
	}
	
	/**
	 * Add a listener
	 * @param listener
	 */
	public void addListener(ParticipantListener listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Set an attribute ( Typically Audio, Video, event subscription etc made by the current user)
	 * 
	 *  @param key
	 *  @param name
	 *  @param value
	 *  @return HttpResponseWrapper
	 *  @throws IOException
	 *  @throws ParticipantException
	 */
	public HttpResponseWrapper setAttribute (String key, String name, String value) throws IOException, ParticipantException {
		// The map key joins key and name with a dot, for example "alice.audio"; handleEvent splits
		// on the last dot, so a name containing a dot is read back as part of the key.
		HttpResponseWrapper response = rtSession.putInMap(USER_MAP, key + "." + name, value);
		if (response.getStatus() != 200) {
			throw new ParticipantException(response);
		}
		return response;
	}

	/**
	 * An exception handler notification broadcast
	 * 
	 * @param rsession
	 * @param response
	 * @param ex
	 */
	@Override
	public void handleError(RealTimeSession rsession, HttpResponseWrapper response, Exception ex) {
		for (ParticipantListener listener : this.listeners) {
			listener.handleError(rsession, response, ex);
		}
		
	}	
	
	/**
	 * Handle a list of real time session events
	 * @param rtSessionEvents
	 */
	@Override
	public void handleEvents(ArrayList<RealTimeSessionEvent> rtSessionEvents) {
		for (RealTimeSessionEvent event : rtSessionEvents) {
			handleEvent(event);
		}
	}
	
	/**
	 * Get the participantMap
	 * @return
	 */
	public  Map<String, ParticipantInfo> getParticipantMap() {
		// A copy, as session events change the map on another thread.
		synchronized (participantMap) {
			return new LinkedHashMap<String, ParticipantInfo>(participantMap);
		}
	}
	
	/**
	 * Handle a  real time session event
	 * @param event
	 */
	@Override
	public void handleEvent(RealTimeSessionEvent event) {

		// Events for any other map are ignored.
		if (event.getCn().equals(USER_MAP)) {
	                // handle different ops
	                switch(event.getOp()) {

	                case ITEM_ADDED:
			case ITEM_CHANGED:
			{
				// A userInfo entry always rebuilds the participant and reports a join, even when
				// the event is a change to someone already present.
				if (event.getKey().endsWith("userInfo"))
				{
					JSONObject jsonValue = event.getJsonValue();
					// remove takes the identity fields out of the JSON, so what is left is the
					// extra user info held by ParticipantInfo.
					String userId = (String)jsonValue.remove("loginId");
					String clientType = (String)jsonValue.remove("clientType");
					// A missing isAnon gives null, which fails when unboxed into the constructor.
					Boolean isAnon = (Boolean)jsonValue.remove("isAnon");
					String displayName = (String)jsonValue.remove("displayName");
					long time = event.getTime();

					ParticipantInfo participantInfo = new ParticipantInfo(userId, clientType, isAnon, displayName, time, jsonValue);
					participantInfo.setServerUrl(rtSession.getServer());
					this.participantMap.put(userId, participantInfo);
					for (ParticipantListener listener: listeners) {
						listener.onParticipantJoin(event.getSid(), userId, participantInfo);
					}
				}
				else if (!event.getKey().equals(event.getValue())) // Attribute change
	                        {
					int attrNameSeparator = event.getKey().lastIndexOf('.');
					if (attrNameSeparator > -1) {
						// The last dot divides the key, so "alice.audio" gives user "alice" and
						// attribute "audio".
						String userId = event.getKey().substring(0, attrNameSeparator);
						String attrName = event.getKey().substring(attrNameSeparator+1);
						Object attrValue = event.getValue();

						ParticipantInfo participantInfo = this.participantMap.get(userId);
						// Assumes the user's userInfo event came first; an attribute for an
						// unknown user is ignored here.
						if (participantInfo != null) {
						participantInfo.setAttribute(attrName, attrValue);

						for (ParticipantListener listener: listeners) {
							listener.onParticipantChange(event.getSid(), userId, participantInfo);
						}
						}

					}
				}
	                   
		  break;
			}
			case ITEM_REMOVED:
			{
				// Only removal of the presence entry, whose value equals its key, counts as a
				// leave; removed attributes are ignored.
				if (event.getKey().equals(event.getValue()))
				{
					this.participantMap.remove(event.getKey());
					for (ParticipantListener listener: listeners) {
						listener.onParticipantLeave(event.getSid(), event.getKey());
					}
				}
				
				break;
			}
			}
		}
	}	
}
