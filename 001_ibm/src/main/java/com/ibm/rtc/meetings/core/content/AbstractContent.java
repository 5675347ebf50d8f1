/*
 * Holds a library item's state (identity, presenter, flags and progress) and passes its requests
 * on to the ContentController that setController stores. Without a controller, the requests change
 * only local fields: activate and remove do nothing, a rename is not announced, and no progress
 * notice is raised. The controller calls present, which sets the presenter and sharing time and
 * then marks the item active. setActive(false) clears the presenter, so an inactive item never
 * reports a presenter.
 */
package com.ibm.rtc.meetings.core.content;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the library's items. The content controller that holds the item carries out its
 * requests (present, remove) and tells the room of its changes.
 */
public abstract class AbstractContent implements Content {

	private String id;
	private String name;
	private String type;
	private String owner;
	private String presenter;
	private long uploadDateTime;
	private long sharingTime;
	private boolean active;
	/**
	 * The presentable and exportable flags start true; every other flag starts false.
	 */
	private boolean presentable = true;
	private boolean ready;
	private boolean exportable = true;
	private boolean local;
	private boolean hidden;
	private boolean newContent;
	private File localFile;
	private double slidesProgress;
	private double uploadProgress;
	/**
	 * Set by the controller when the item is added to its library, and null until then.
	 */
	private ContentController controller;

	public AbstractContent() {
	}

	public void init(String anId, String aName, String aType) {
		this.id = anId;
		this.name = aName;
		this.type = aType;
	}

	void setController(ContentController aController) {
		this.controller = aController;
	}

	protected ContentController getController() {
		return controller;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public String getType() {
		return type;
	}

	public void setType(String aType) {
		this.type = aType;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String anOwner) {
		this.owner = anOwner;
	}

	public long getUploadDateTime() {
		return uploadDateTime;
	}

	public void setUploadDateTime(long time) {
		this.uploadDateTime = time;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean isActive) {
		this.active = isActive;
		// Dropping the presenter here makes getPresenter return null and isPresenter return false
		// for an inactive item.
		if (!isActive) {
			presenter = null;
		}
	}

	void present(String aPresenter, long since) {
		this.presenter = aPresenter;
		this.sharingTime = since;
		setActive(true);
	}

	public String getPresenter() {
		return presenter;
	}

	public String getPresenterDisplayName() {
		// With no presenter or no controller, this returns the raw presenter (possibly null).
		// Otherwise the session's display-name provider maps the user name.
		return presenter == null || controller == null ? presenter
				: controller.getSession().getDisplayNameProvider().getDisplayNameForUser(presenter);
	}

	public boolean isPresenter() {
		// Compares the presenter with the session's user name, and is false when either is unset.
		return presenter != null && controller != null && presenter.equals(controller.getSession().getUserName());
	}

	/** When the content began to be presented. */
	public long getSharingTime() {
		return sharingTime;
	}

	/** Asks the room to present this content, with the session's user as presenter. */
	public void activateRequest() {
		// The controller writes the projector map entry; the item becomes active only when the
		// controller applies the resulting update.
		if (controller != null) {
			controller.activateRequest(this);
		}
	}

	/** Takes the content out of the room's library. */
	public void removeRequest() {
		if (controller != null) {
			controller.removeContent(getId());
		}
	}

	public void requestNameChange(String newName) {
		// The new name is set locally first, even when no controller will announce it.
		setName(newName);
		if (controller != null) {
			controller.updateContent(this);
		}
	}

	/** Saves the content to the file; the subclasses that can be exported do it. */
	public void export(File file, Object source) {
	}

	public boolean isPresentable() {
		return presentable;
	}

	public void setPresentable(boolean isPresentable) {
		this.presentable = isPresentable;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean isReady) {
		this.ready = isReady;
	}

	public boolean isExportable() {
		return exportable;
	}

	public void setExportable(boolean isExportable) {
		this.exportable = isExportable;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean isLocal) {
		this.local = isLocal;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean isHidden) {
		this.hidden = isHidden;
	}

	public boolean isNewContent() {
		return newContent;
	}

	public void setNewContent(boolean isNew) {
		this.newContent = isNew;
	}

	public File getLocalFile() {
		return localFile;
	}

	public void setLocalFile(File file) {
		this.localFile = file;
	}

	public double getSlidesProgress() {
		return slidesProgress;
	}

	public void setSlidesProgress(double progress) {
		this.slidesProgress = progress;
	}

	public double getUploadProgress() {
		return uploadProgress;
	}

	/** Raises "ContentUploadProgress" with this content. */
	public void setUploadProgress(double progress) {
		this.uploadProgress = progress;
		if (controller != null) {
			controller.getNotificationCenter().notify(this, "ContentUploadProgress", this);
		}
	}

	public String getDetailsTitle() {
		return getName();
	}

	public Map<String, String> getDetailsInformation() {
		// Returns a new, empty, insertion-ordered map on each call.
		return new LinkedHashMap<String, String>();
	}

	public void dispose() {
	}

	public String toString() {
		// For example, type "Slides", id "a1" and name "Deck" give "Slides[a1, Deck]".
		return type + "[" + id + ", " + name + "]";
	}
}
