package com.ibm.rtc.client.meeting.polling;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a local cache of the poll questions stored in the shared polling map, updated only from
 * session events. Poll messages go out on a separate channel, and this class does not read that
 * channel.
 */
public class Polling implements RealTimeSessionListener {
	/**
	 * The RealTimeSession that this polling instance belongs to. This instance receives all events for the realtime
	 * session.
	 */
	private final RealTimeSession rtSession;
	/** Contains all questions received from the backing session */
	protected final Map<String, JSONObject> savedQuestions;
	/**
	 * Name of the shared map that holds one entry per question, keyed by the question id.
	 */
	public static final String POLLING_MAP_ID = "com.ibm.rtc.spaces.polling";
	public static final String POLLING_CHANNEL_ID = "com.ibm.rtc.spaces.polling.channel";

	/**
	 * QUESTION and QUESTION_TEXT are the same string. One is the wrapper key and the other is the
	 * text field inside it, so they must not be merged.
	 */
	public static final String QUESTION = "question";
	public static final String QUESTION_ID = "id";
	public static final String QUESTION_TEXT = "question";
	public static final String QUESTION_TIMESTAMP = "timestamp";
	public static final String QUESTION_MULTI_ALLOWED = "multiAllowed";
	public static final String QUESTION_OPEN_CHOICE_ALLOWED = "openChoiceAllowed";
	public static final String QUESTION_OWNER = "owner";
	public static final String QUESTION_OWNER_ID = "ownerId";
	public static final String QUESTION_POSSIBLE_ANSWERS = "possibleAnswers";
	private static final String RESPONSE = "response";
	private static final String RESPONSE_ARRAY = "responseArray";


	/**
	 * Creates a new voting instance for use with the specified Real Time Session. This instance will automatically be
	 * added as a listener for all events occurring in the rtSession.
	 *
	 * @param rtSession
	 *            The {@link RealTimeSession} that this polling instance should operate in.
	 */
	public Polling(RealTimeSession rtSession) {
		// Registers with the session before the cache is created. An event delivered during
		// addListener would therefore find savedQuestions still null.
		this.rtSession = rtSession;
		getRtSession().addListener(this);
		savedQuestions = new HashMap<String, JSONObject>();
	}

	/*
	 * Polling METHODS
	 */


	/**
	 * Attempts to add the specified question to the backing shared questions map based on the URL this instance is
	 * connected to. If successful, the id of the newly create question is returned.
	 *
	 * @param question
	 *            Text of the question to pose.
	 * @param multiAllowed
	 *            True to allow multiple answers, false otherwise.
	 * @param openChoiceAllowed
	 *            True to allow people to write their own possible answers, false otherwise.
	 * @param possibleAnswers
	 *            Zero or more possible answers.
	 * @return The id of the new question.
	 * @throws PollingException
	 *             If unable to create the question on the server.
	 * @throws IOException
	 */
	public String createQuestion(String question, boolean multiAllowed, boolean openChoiceAllowed, String... possibleAnswers) throws PollingException, IOException {
		// The owner name is taken from the session user, so in this overload owner and ownerId
		// both come from the session.
		return createQuestion(getRtSession().getUser(), question, multiAllowed, openChoiceAllowed, possibleAnswers);
	}

	/**
	 * Attempts to add the specified question to the backing shared questions map based on the URL this instance is
	 * connected to. If successful, the id of the newly create question is returned.
	 *
	 * @param ownerId
	 *            Id of the user who the question will say is being asked by.
	 * @param question
	 *            Text of the question to pose.
	 * @param multiAllowed
	 *            True to allow multiple answers, false otherwise.
	 * @param openChoiceAllowed
	 *            True to allow people to write their own possible answers, false otherwise.
	 * @param possibleAnswers
	 *            Zero or more possible answers.
	 * @return The id of the new question.
	 * @throws PollingException
	 *             If unable to create the question on the server.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public String createQuestion(String ownerId, String question, boolean multiAllowed,
			boolean openChoiceAllowed, String... possibleAnswers) throws PollingException, IOException {
		// The id is a millisecond timestamp with a suffix, for example 1700000000000_Poll. The
		// local cache only fills when the map event comes back, not on return from this call.
		HttpResponseWrapper response = null;
		// Using the current timestamp is just an easy way to ensure a unique id.
		// It is possible for two question to share an id, if they are created at EXACTLY the same time (to the ms)
		String id = System.currentTimeMillis() + "_Poll";
		OrderedJSONObject innerData = new OrderedJSONObject();
		innerData.put(QUESTION_ID, id);
		innerData.put(QUESTION_TEXT, question);
		// This reads the clock a second time, so the timestamp can be a millisecond later than the
		// one inside the id.
		innerData.put(QUESTION_TIMESTAMP, System.currentTimeMillis());
		innerData.put(QUESTION_MULTI_ALLOWED, multiAllowed);
		innerData.put(QUESTION_OPEN_CHOICE_ALLOWED, openChoiceAllowed);
		// The owner field is always the session user, even when ownerId names someone else.
		innerData.put(QUESTION_OWNER, getRtSession().getUser());
		innerData.put(QUESTION_OWNER_ID, ownerId);
		JSONArray answers = new JSONArray();
		for (String possibleAnswer : possibleAnswers) {
			answers.add(possibleAnswer);
		}
		innerData.put(QUESTION_POSSIBLE_ANSWERS, answers);
		// Wrap the inner data under the question key
		JSONObject jsonData = new JSONObject();
		jsonData.put(QUESTION, innerData);

		// Actually add the question to the backing map
		response = getRtSession().putInMap(POLLING_MAP_ID, id, jsonData.serialize());

		// Any status other than 200 counts as failure, including other 2xx codes.
		if (response.getStatus() != HttpURLConnection.HTTP_OK) {
			throw new PollingException(response);
		}

		return id;
	}

	/**
	 * Sends the question extracted from the specified map item to the backing client web to relay to all participants.
	 *
	 * @param id
	 *            Id of the map item that contains the question to send.
	 * @throws PollingException
	 *             If the question could not be sent.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void sendQuestion(String id) throws PollingException, IOException {
		HttpResponseWrapper response = null;

		// This only works for questions already seen through a map event. An unknown id does
		// nothing and throws nothing.
		JSONObject jsonData = savedQuestions.get(id);
		if (jsonData != null) {
			// Grab the enclosed question
			JSONObject question = (JSONObject) jsonData.get(QUESTION);
			// The question is sent with an id that differs from the one of the question in the backing map
			question.put(QUESTION_ID, id + "." + System.currentTimeMillis());

			// Send the message on behalf of the current user
			response = getRtSession().sendMessage(POLLING_CHANNEL_ID, jsonData.serialize());

			if (response.getStatus() != HttpURLConnection.HTTP_OK) {
				throw new PollingException(response);
			}
		}
	}

	/**
	 * Returns the local cache of questions.
	 *
	 * @return
	 */
	public Map<String, JSONObject> getSavedQuestions() {
		return savedQuestions;
	}

	/**
	 * Attempts to remove the question with the specified from the backing map.
	 *
	 * @param id
	 *            Id of the question to remove.
	 * @return True if the question is removed.
	 * @throws PollingException
	 *             if unable to remove question from the server
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public boolean removeQuestion(String id) throws PollingException, IOException {
		HttpResponseWrapper response = null;
		boolean removed = false;

		// This either returns true or throws, so callers never receive false.
		response = getRtSession().removeFromMap(POLLING_MAP_ID, id);

		if (response.getStatus() == HttpURLConnection.HTTP_OK) {
			removed = true;
		} else {
			throw new PollingException(response);
		}

		return removed;
	}

	/**
	 * Sends a response to the specified question to all participants.
	 *
	 * @param questionId
	 *            The id of the question being responded to.
	 * @param answerIds
	 *            The answers being given.
	 * @throws PollingException
	 *             If the server returns an invalid HTTP status code.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void sendResponse(String questionId, String... answerIds) throws PollingException, IOException {
		HttpResponseWrapper response = null;
		OrderedJSONObject responseDetails = new OrderedJSONObject();

		// The response fields mirror the question wrapper, keyed under RESPONSE instead of
		// QUESTION.
		responseDetails.put(QUESTION_ID, questionId);
		JSONArray responses = new JSONArray();
		for (String answerId : answerIds) {
			responses.add(answerId);
		}
		responseDetails.put(RESPONSE_ARRAY, responses);

		JSONObject sendData = new JSONObject();
		sendData.put(RESPONSE, responseDetails);

		response = getRtSession().sendMessage(POLLING_CHANNEL_ID, sendData.serialize());
		// Check the status code to determine if the server properly accepted the response
		if (response.getStatus() != HttpURLConnection.HTTP_OK) {
			throw new PollingException(response);
		}
	}

	/*
	 * REAL TIME SESSION LISTENER METHODS
	 */
	@Override
	public void handleError(RealTimeSession rtSession, HttpResponseWrapper response, Exception e) {

	}

	@Override
	public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
		for (RealTimeSessionEvent event : events) {
			handleEvent(event);
		}
	}

	@Override
	public void handleEvent(RealTimeSessionEvent rsEvent) {
		// Only map events update the cache. ITEM_CHANGED replaces the whole entry, so fields
		// edited locally, such as a sent id, are lost.
		if (rsEvent.getCn().equals(POLLING_MAP_ID)) {
			switch (rsEvent.getOp()) {
				case ITEM_ADDED:
				case ITEM_CHANGED:
					savedQuestions.put(rsEvent.getKey(), rsEvent.getJsonValue());
					break;
				case ITEM_REMOVED:
					savedQuestions.remove(rsEvent.getKey());
					break;
				default:
					break;
			}
		} else if (rsEvent.getCn().equals(POLLING_CHANNEL_ID)) {
			// Messages on the polling channel are not handled
		}

	}

	public RealTimeSession getRtSession() {
		return rtSession;
	}
}
