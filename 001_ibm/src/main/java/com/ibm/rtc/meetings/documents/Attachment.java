package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.core.content.Content;

/**
 * Attachment interface
 */
public interface Attachment extends Content {
}
