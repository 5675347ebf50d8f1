package com.ibm.rtc.meetings.core.content;

import java.io.File;

/**
 * An item of the room's library (a shared document, a download, a recording).
 */
public interface Content {

	/**
	 * The key under which the controller holds the item.
	 */
	String getId();

	String getName();

	/** The type exactly as the content was given it (callers compare the literal). */
	String getType();

	String getOwner();

	/** The user presenting this content, or null when it is not presented. */
	String getPresenter();

	String getPresenterDisplayName();

	/** Whether the session's user presents this content. */
	boolean isPresenter();

	/**
	 * True while the projector names this item.
	 */
	boolean isActive();

	boolean isReady();

	boolean isExportable();

	double getUploadProgress();

	File getLocalFile();
}
