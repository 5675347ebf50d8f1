/*
 * Callback through which ThumbnailView reports the page of a clicked tile.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.documents.slides.Page;

public interface ThumbnailSelectionListener
{
    public void pageSelected(Page selectedPage);
}
