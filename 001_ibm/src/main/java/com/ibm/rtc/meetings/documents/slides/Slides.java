/*
 * Contract for paged slide content: page count and page lookup, the active page, its number and
 * image, page-change requests, loading all pages, and the local folder for page images.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.core.content.Content;

import java.io.File;
import java.util.List;

public interface Slides extends Content {

	public int getPageCount();

	public void loadAllPages();

	public Page getActivePage();
	
	public CacheImage getActivePageImage();

	public void requestPageChange(int pageNumber);

	public int getActivePageNumber(); 

	public Page getPage(int value);

	public List getPageList();

	File getLocalPageImagePath();

}
