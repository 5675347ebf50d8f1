/*
 * Holds one slide's title, description, page number and owning presentation, plus its cached
 * image. Setting or reading the image stores this page as the image's data. dispose detaches the
 * page from the image and clears the image caches.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;

public class Page {
	
	private String title = null;
	private String description = null;
	private int pageNumber = 0;
	private Slides presentation = null;
	private CacheImage pageImage = null;
	
	public Page(Slides presentation, String title, String description, int pageNumber){
		this.presentation = presentation;
		this.title = title;
		this.description = description;
		this.pageNumber = pageNumber;

	}

	public String getDescription() {
		return description;
	}
	public Slides getPresentation() {
		return presentation;
	}
	public int getPageNumber() {
		return pageNumber;
	}


	public String getTitle() {
		return title;
	}

	public void setPageImage(CacheImage pageImage){
		// The page is attached as the image's data before the field is set.
		pageImage.setData(this);
		this.pageImage = pageImage;
		
	}

	public CacheImage getPageImage(){
		// Requires an image set through setPageImage beforehand, because setData is called on the
		// field with no null check.
		this.pageImage.setData(this);
		return pageImage;
	}

	public void dispose() {
		if(this.pageImage != null){
			this.pageImage.setData(null);
			this.pageImage.clearImageCaches();
		}	

	}

	
}
