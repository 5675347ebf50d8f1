package com.ibm.rtc.client.meeting.projector;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A projector provides and represents the ability for one user to "share" (project) the object information to all
 * participants at the same time.
 *
 *
 */
public class Projector implements RealTimeSessionListener {

	/**
	 * The RealTimeSession that this projector instance belongs to. This instance receives all events for the
	 * projector's session.
	 */
	private final RealTimeSession rtSession;

	/**
	 * The user that is currently presenting the object, if any.
	 */
	private String presenter = null;
	/**
	 * The time that the presentation started.
	 */
	private long presentTime = 0;

	/**
	 * The id of the media being presented
	 */
	private String mediaId = null;
	private String mediaName = null;
	private MediaType mediaType = null;

	/**
	 * These constant names are stored and parsed as plain strings, so renaming one breaks stored
	 * entries that use the old name.
	 */
	public enum MediaType {
		appshare, Mashup, Slides, Url
	}

	/**
	 * The set of clients that wish to be notified when the presenter, presentTime, mediaId, mediaName, or mediaType
	 * fields change.
	 */
	private final CopyOnWriteArraySet<ProjectorListener> listeners = new CopyOnWriteArraySet<ProjectorListener>();

	/**
	 * There is a single projector entry in this map, always stored under PROJECTOR_ID.
	 */
	public static final String PROJECTOR_MAP_ID = "meetings.map.projector";
	public static final String PROJECTOR_ID = "DefaultProjector";


	/**
	 * Creates a new projector instance for use with the specified Real Time Session. This instance will automatically
	 * be added as a listener for all events occurring in the rtSession.
	 *
	 * @param rtSession
	 */
	public Projector(RealTimeSession rtSession) {
		this.rtSession = rtSession;
		this.rtSession.addListener(this);
	}

	/*
	 * Projector METHODS
	 */

	/**
	 * Sets the current presenter to be the specified userId and sets the presentTime to the specified time.
	 *
	 * @param name
	 *            The user that should be the current presenter.
	 * @param presentTime
	 *            The time that this presentation should be considered to begin.
	 * @param mediaId
	 *            The id of the object that the representation should project.
	 * @param mediaName
	 *            The (human-readable) name of the object that should be projected.
	 * @param mediaType
	 *            The type of the object that should be projected.
	 * @throws ProjectorException
	 *             If the server does not return an HTTP status code of HttpURLConnection.HTTP_OK
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public HttpResponseWrapper setPresenter(String name, long presentTime, String mediaId, String mediaName,
			String mediaType) throws ProjectorException, IOException {
		HttpResponseWrapper response = null;

		JSONObject presentationData = new OrderedJSONObject();
		presentationData.put("presenter", name);
		presentationData.put("presentTime", presentTime);
		presentationData.put("mediaId", mediaId);
		presentationData.put("mediaName", mediaName);
		presentationData.put("mediaType", mediaType);

		// The write replaces the whole entry. Local fields change only when the echoed map event
		// arrives, not here.
		response = rtSession.putInMap(PROJECTOR_MAP_ID, PROJECTOR_ID, presentationData.serialize());

		if (response.getStatus() != HttpURLConnection.HTTP_OK) {
			throw new ProjectorException(response);
		}

		return response;
	}

	/**
	 * Makes the current client the presenter for the backing map item.
	 *
	 * @param mediaId
	 * @param mediaName
	 * @param mediaType
	 * @throws ProjectorException
	 *             If the server does not return an HTTP status code of HttpURLConnection.HTTP_OK
	 * @throws IOException
	 */
	public HttpResponseWrapper present(String mediaId, String mediaName, MediaType mediaType)
			throws ProjectorException,
			IOException {
		// The presenter is stored as the session user id, whereas Polling uses getUser.
		return setPresenter(rtSession.getUserId(), System.currentTimeMillis(), mediaId, mediaName,
				mediaType.toString());
	}

	/**
	 * Ends any current presentation by removing any current values for the backing map item. The user ending the
	 * presentation may or may not be the current presenter, it is just the user that will perform the call.
	 *
	 * @return The HTTP response received from the server when removing the backing map item.
	 * @throws ProjectorException
	 *             If the server does not return an HTTP status code of HttpURLConnection.HTTP_OK
	 * @throws IOException
	 */
	public HttpResponseWrapper endPresentation() throws ProjectorException, IOException {
		HttpResponseWrapper response = null;

		response = rtSession.removeFromMap(PROJECTOR_MAP_ID, PROJECTOR_ID);

		if (response.getStatus() != HttpURLConnection.HTTP_OK) {
			throw new ProjectorException(response);
		}

		return response;
	}

	/*
	 * REAL TIME SESSION LISTENER METHODS
	 */
	@Override
	public void handleError(RealTimeSession session, HttpResponseWrapper response, Exception e) {
		// Errors are ignored
	}

	@Override
	public void handleEvent(RealTimeSessionEvent rsEvent) {
		// Local state is cleared and rebuilt only from the map entry named PROJECTOR_ID. Listeners
		// are told after every field is set.
		if (rsEvent.getCn().equals(PROJECTOR_MAP_ID)) {
			switch (rsEvent.getOp()) {
				case ITEM_ADDED:
				case ITEM_CHANGED:
					if (rsEvent.getKey().equals(PROJECTOR_ID)) {
						JSONObject data = rsEvent.getJsonValue();
						this.presenter = (String) data.get("presenter");
						if (data.containsKey("presentTime")) {
							// presentTime keeps its old value when the key is absent. The cast
							// assumes the JSON parser returns numbers as Long.
							this.presentTime = (Long) data.get("presentTime");
						}

						this.mediaId = (String) data.get("mediaId");
						this.mediaName = (String) data.get("mediaName");
						// This throws if mediaType is missing or does not exactly match a
						// MediaType constant, and the listeners are then not notified.
						this.mediaType = Enum.valueOf(MediaType.class, (String) data.get("mediaType"));

						for (ProjectorListener listener : listeners) {
							listener.projectorChanged(this);
						}
					}
					break;
				// This case also compares the key, so a container removal only resets state if the
				// event key equals PROJECTOR_ID.
				case CONTAINER_REMOVED:
				case ITEM_REMOVED:
					if (rsEvent.getKey().equals(PROJECTOR_ID)) {
						this.presenter = null;
						this.presentTime = 0;

						this.mediaId = null;
						this.mediaName = null;
						this.mediaType = null;

						for (ProjectorListener listener : listeners) {
							listener.projectorChanged(this);
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
		for (RealTimeSessionEvent rsEvent : events) {
			handleEvent(rsEvent);
		}
	}


	/**
	 * This always returns null.
	 */
	public static Projector getProjector() {
		return null;
	}

	/*
	 * STANDARD METHODS
	 */
	/**
	 * Adds a listener for all events involving changing the current presenter. A listener equal to one that was
	 * added before is not added again.
	 *
	 * @param listener
	 *            The listener that should be added.
	 */
	public void addListener(ProjectorListener listener) {
		// The copy-on-write set lets listeners be added or removed while a notification loop is
		// iterating.
		listeners.add(listener);
	}

	public void removeListener(ProjectorListener listener) {
		listeners.remove(listener);
	}

	public String getPresenter() {
		return presenter;
	}


	public long getPresentTime() {
		return presentTime;
	}


	public String getMediaId() {
		return mediaId;
	}

	public String getMediaName() {
		return mediaName;
	}


	public MediaType getMediaType() {
		return mediaType;
	}

	@Override
	public String toString() {
		return "presenter[" + presenter + "] presentTime[" + presentTime + "] mediaId[" + mediaId + "] mediaName["
				+ mediaName + "] mediaType[" + mediaType + "]";
	}

}
