package com.ibm.rtc.meetings.core.content;

import java.io.File;

/**
 * Makes library items of one type from files; with share, the first one is presented when ready.
 */
public interface IContentCreator {

	/**
	 * The files may be empty; the Slides creator then does nothing.
	 */
	void createContent(File[] files, boolean share);
}
