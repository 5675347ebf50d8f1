package com.ibm.rtc.meetings.core.content;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.AbstractRtc4webController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The room's library and what it presents. The presented item is the room's projector (map
 * "meetings.map.projector", key "DefaultProjector": presenter, presentTime, mediaId, mediaName,
 * mediaType). Raises "ContentActive" (data: the content) when an item is presented,
 * "NoContentPresented" when none is, and "ContentUpdated" (data: the content) when an item is
 * added, changed or removed. "Presenting" (data TRUE) makes the session's user the presenter.
 */
public class ContentController extends AbstractRtc4webController {

	public static final String CONTROLLER_ID = "com.ibm.rtc.meetings.core.content";
	public static final String PROJECTOR_MAP = "meetings.map.projector";
	public static final String PROJECTOR_KEY = "DefaultProjector";

	/**
	 * Keeps the library in the order items were added. Guarded by its own lock, and notifications
	 * are always sent outside it.
	 */
	private final Map<String, AbstractContent> contents = new LinkedHashMap<String, AbstractContent>();
	/**
	 * activeId may name an item not yet in the library; addContent presents that item as soon as
	 * it arrives.
	 */
	private String activeId;
	private String activePresenter;
	private long activeSince;

	public ContentController() {
		super(CONTROLLER_ID);
	}

	/**
	 * "Presenting" (data TRUE) makes the session's user the presenter of the presented content.
	 */
	public void init(Session session) {
		super.init(session);
		session.getNotificationCenter().addNotificationListener("Presenting", new NotificationListener() {
			public void notification(Notification notification) {
				AbstractContent active = (AbstractContent) getActiveContent();
				// Skips the projector write when the user already presents the item.
				if (Boolean.TRUE.equals(notification.getData()) && active != null && !active.isPresenter()) {
					activateRequest(active);
				}
			}
		});
	}

	public void addContent(Content content) {
		AbstractContent c = (AbstractContent) content;
		boolean presented;
		synchronized (contents) {
			// An item with the same id replaces the earlier one.
			contents.put(c.getId(), c);
			presented = c.getId().equals(activeId);
		}
		// The controller is set before listeners are told, so they see isPresenter and display
		// names resolved.
		c.setController(this);
		getNotificationCenter().notify(this, "ContentUpdated", c);
		// An item that arrives after the projector named it is presented with the stored presenter
		// and time.
		if (presented) {
			c.present(activePresenter, activeSince);
			getNotificationCenter().notify(this, "ContentActive", c);
		}
	}

	public void updateContent(Content content) {
		getNotificationCenter().notify(this, "ContentUpdated", content);
	}

	public void removeContent(String id) {
		AbstractContent c;
		synchronized (contents) {
			c = contents.remove(id);
		}
		if (c == null) {
			return;
		}
		if (c.isActive()) {
			c.setActive(false);
			// Only the presenting client clears the shared projector entry; the others just show
			// that nothing is presented.
			if (c.isPresenter()) {
				removeMapEntry(PROJECTOR_MAP, PROJECTOR_KEY, null);
			}
			getNotificationCenter().notify(this, "NoContentPresented", null);
		}
		getNotificationCenter().notify(this, "ContentUpdated", c);
	}

	public Content getContentWithId(String id) {
		synchronized (contents) {
			return id == null ? null : contents.get(id);
		}
	}

	public Content getActiveContent() {
		return getContentWithId(activeId);
	}

	public List<Content> getContents() {
		synchronized (contents) {
			// A copy, so callers can iterate while items are added or removed.
			return new ArrayList<Content>(contents.values());
		}
	}

	/**
	 * Forgets, on this client only, the items that came from a shared map that was removed
	 * (the library's shared items; hidden local items stay).
	 */
	public void removeMapLocally(String map) {
		// Iterates over a copy because removeContent changes the library.
		for (Content c : getContents()) {
			if (!((AbstractContent) c).isHidden() && !((AbstractContent) c).isLocal()) {
				removeContent(c.getId());
			}
		}
	}

	void activateRequest(AbstractContent content) {
		JSONObject data = new JSONObject();
		data.put("presenter", getSession().getUserName());
		// The time comes from this client's clock. processUpdate falls back to the operation's
		// timestamp when it is not a number.
		data.put("presentTime", Long.valueOf(System.currentTimeMillis()));
		data.put("mediaId", content.getId());
		data.put("mediaName", content.getName());
		data.put("mediaType", content.getType());
		try {
			// Nothing changes locally here; the item becomes active when the entry returns through
			// processUpdate.
			updateMapEntry(PROJECTOR_MAP, PROJECTOR_KEY, data.serialize(), null);
		} catch (IOException e) {
			// a JSONObject of strings and numbers always serializes
		}
	}

	protected void processUpdate(Update update) {
		for (OperationMemento op : update.getOperationsForContainer(PROJECTOR_MAP)) {
			if (op.isChange() && PROJECTOR_KEY.equals(op.getKey())) {
				JSONObject data = op.getValueAsJson();
				// A change without a JSON value is ignored.
				if (data != null) {
					Object since = data.get("presentTime");
					present((String) data.get("mediaId"), (String) data.get("presenter"),
							since instanceof Number ? ((Number) since).longValue() : op.getTimeStamp());
				}
			} else if (op.isMapRemoval() || (op.isRemove() && PROJECTOR_KEY.equals(op.getKey()))) {
				// Removing the entry, or the whole projector map, means nothing is presented.
				present(null, null, 0);
			}
		}
	}

	private void present(String id, String presenter, long since) {
		AbstractContent previous;
		AbstractContent next;
		synchronized (contents) {
			// The previous item is looked up before activeId is replaced.
			previous = activeId == null ? null : contents.get(activeId);
			activeId = id;
			activePresenter = presenter;
			activeSince = since;
			next = id == null ? null : contents.get(id);
		}
		// The previous item is not deactivated when the same item is presented again, for example
		// by a new presenter.
		if (previous != null && previous != next) {
			previous.setActive(false);
		}
		if (next != null) {
			next.present(presenter, since);
			getNotificationCenter().notify(this, "ContentActive", next);
		} else if (id == null) {
			getNotificationCenter().notify(this, "NoContentPresented", null);
		}
	}
}
