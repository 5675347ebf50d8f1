package com.ibm.rtc.meetings.core.content;

/**
 * Told of changes in a content creator page.
 */
public interface IContentCreatorViewListener {
}
