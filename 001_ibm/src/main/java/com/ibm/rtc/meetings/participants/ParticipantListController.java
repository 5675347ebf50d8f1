/*
 * Keeps the room's participants in a map filled from server updates to the user map, and announces
 * attribute changes. processUpdate reads each operation of an update in order. A map removal
 * clears everybody, a presence entry adds or removes a user, and an attribute entry sets or clears
 * one attribute, creating the user first when the attribute is set. All changes of one update go
 * out together in a single notification. Attribute requests go to the server and only take effect
 * when they return as an update.
 */
package com.ibm.rtc.meetings.participants;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.AbstractRtc4webController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The room's participants, from the map "UserMap": a key equal to its value is a user in the
 * room, "user.attribute" keys are the user's attributes ("userInfo" holds the user's JSON
 * details). Attribute changes are raised as "AttributeChanged" with a list of
 * AttributeChangeNotification; "Raise Hand" sets the own "handRaise" attribute.
 */
public class ParticipantListController extends AbstractRtc4webController {

	public static final String CONTROLLER_ID = "com.pelrara.sametime.meeting.participants";
	public static final String USER_MAP = "UserMap";

	/**
	 * Insertion order is kept, so getParticipants lists users in the order they were first seen;
	 * every access holds this map's lock.
	 */
	private final Map<String, Participant> participants = new LinkedHashMap<String, Participant>();

	public ParticipantListController() {
		super(CONTROLLER_ID);
	}

	public static ParticipantListController getController(Session session) {
		return (ParticipantListController) session.getController(CONTROLLER_ID);
	}

	public void init(Session session) {
		super.init(session);
		session.getNotificationCenter().addNotificationListener("Raise Hand", new NotificationListener() {
			public void notification(Notification notification) {
				// The notification's data becomes the attribute value as text, so a Boolean true
				// is sent as "true".
				updateAttributeRequest(getSession().getUserName(), "handRaise", String.valueOf(notification.getData()));
			}
		});
	}

	protected void processUpdate(Update update) {
		List<AttributeChangeNotification> changes = new ArrayList<AttributeChangeNotification>();
		for (OperationMemento op : update.getOperationsForContainer(USER_MAP)) {
			String key = op.getKey();
			// Example: a change with key "alice" and value "alice" is presence, and so is a
			// removal with key "alice" and no value; key "alice.handRaise" with value "true" is
			// not, and goes to the attribute branch.
			boolean presence = op.getValue() == null ? op.isRemove() && getKeySuffix(key) == null : key.equals(op.getValue());
			if (op.isMapRemoval()) {
				synchronized (participants) {
					participants.clear();
				}
			} else if (presence) {
				synchronized (participants) {
					if (op.isChange()) {
						participant(key);
					} else {
						participants.remove(key);
					}
				}
			} else if (getKeySuffix(key) != null) {
				String user = getKeyPrefix(key);
				String attribute = getKeySuffix(key);
				Participant p;
				synchronized (participants) {
					// Setting an attribute creates the user if unknown; removing one for an
					// unknown user is skipped just below.
					p = op.isChange() ? participant(user) : participants.get(user);
				}
				if (p == null) {
					continue;
				}
				if (op.isChange()) {
					if ("userInfo".equals(attribute)) {
						JSONObject info = op.getValueAsJson();
						if (info != null) {
							if (info.get("displayName") != null) {
								p.setDisplayName(String.valueOf(info.get("displayName")));
							}
							if (info.get("clientType") != null) {
								p.setClientType(String.valueOf(info.get("clientType")));
							}
						}
					}
					// Every attribute is stored, userInfo included, after its display name and
					// client type are copied onto the participant.
					Attribute a = new Attribute(attribute, op.getValue());
					p.setAttribute(a);
					changes.add(new AttributeChangeNotification(p, a));
				} else {
					p.removeAttribute(attribute);
					changes.add(new AttributeChangeNotification(p, new Attribute(attribute, null)));
				}
			}
		}
		if (!changes.isEmpty()) {
			getNotificationCenter().notify(this, "AttributeChanged", changes);
		}
	}

	/**
	 * Returns the user's participant, adding one if missing; both callers hold the map's lock.
	 */
	private Participant participant(String user) {
		Participant p = participants.get(user);
		if (p == null) {
			p = new Participant(user);
			participants.put(user, p);
		}
		return p;
	}

	public Participant getSelf() {
		return getParticipantByName(getSession().getUserName());
	}

	public Participant getParticipantByName(String name) {
		synchronized (participants) {
			return participants.get(name);
		}
	}

	public Participant[] getParticipants() {
		synchronized (participants) {
			return participants.values().toArray(new Participant[participants.size()]);
		}
	}

	/**
	 * Asks the server to set a participant's attribute; the change comes back as an update.
	 */
	public void updateAttributeRequest(String user, String attribute, String value) {
		updateMapEntry(USER_MAP, user + "." + attribute, value, null);
	}
}
