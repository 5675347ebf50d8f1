/*
 * Keeps slide pages in insertion order and addresses them by 1-based number, while tracking an
 * active page number and an active Page. The number can be stored at any time, but it is turned
 * into a Page only while the container is active, and each switch to a different page loads that
 * page's image. setActive(true) resolves the stored number, setActive(false) clears the page and
 * keeps the number.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageContainer {

	private List<Page> pageList = null;
	private Page activePage = null;
	private int activePageNumber = 0;
	private boolean isActive = false;

	public PageContainer(){
		this.pageList = new ArrayList<Page>();
	}

	public void addPage(Page page){
		this.pageList.add(page);
	}

	public int getPageCount(){
		return this.pageList.size();
	}

	public CacheImage getActivePageImage(){
		CacheImage pageImage = null;
		// A number of 0 means nothing was chosen yet, so it falls back to the first page.
		if (this.activePageNumber==0){
			this.activePageNumber = 1;
		}
	
		if (this.activePageNumber > 0){
			setActivePage(activePageNumber);
		}
		if(this.activePage!=null){	
			pageImage = this.activePage.getPageImage();
		}			
		return pageImage;
	}

	public int getActivePageNumber(){
		if(this.activePage!=null){	
			this.activePageNumber = this.activePage.getPageNumber();
			if (this.activePageNumber==0){
				this.activePageNumber = 1;
			}
		}
		return activePageNumber;
	}

	public Page getPage(int value){
		if (value < 1){
			value = 1;
		}

		// Values below 1 map to page 1; a value above the count makes the list throw
		// IndexOutOfBoundsException.
		return pageList.get(value - 1);
	}

	public List<Page> getPageList(){
		// Callers get a copy, so changing the returned list leaves the container's list as it is.
		return new ArrayList<Page>(pageList);
	}
	
	protected void setActivePage(int index){
		this.activePageNumber = index;
		// The number is kept even when it is out of range or the container is inactive. For
		// example, setActivePage(3) while inactive stores 3, and a later setActive(true) resolves
		// it to the third page.
		if(activePageNumber > 0 && index <= pageList.size() ){
			if(isActive){
				setActivePage(pageList.get(index - 1));
			}
		}
	}

	protected void setActivePage(Page page){
		// The image is loaded only when the page actually changes; an IOException is printed and
		// not rethrown.
		if(this.activePage != page){
			this.activePage = page;
			try {
				if(page != null && page.getPageImage()!=null){
					page.getPageImage().load();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void dispose() {

		// Each page disposes its image; getPageList builds a fresh copy on every call.
		for (int i=0;i<getPageList().size();i++){
			getPageList().get(i).dispose();
			Object obj = null;
		}
		this.activePage = null;
	}
	
	public Page getActivePage(){
		return this.activePage;
	}
	
	public void setActive(boolean value){
		this.isActive = value;
		if(value){
			if (this.activePageNumber > 0){
				setActivePage(activePageNumber);
			}

		}else{
			// Deactivating drops the Page object but keeps activePageNumber for the next
			// activation.
			setActivePage(null);

		}
	}
}
