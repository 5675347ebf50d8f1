/*
 * Loads page images in the background through a command dispatcher, guided by a stack of pending
 * pages. addPages moves pages to the front of the stack and posts the first one. Each
 * LoadPageCommand runs processPage, which loads the image, sends "PageImageAvailable" and posts
 * the next stacked page, so each addPages call starts a chain that runs until the stack is empty.
 * preloadImages loads the active page directly, disposes images more than two pages away and
 * queues the unfetched neighbours. All stack access is synchronized on the loader.
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtccore.notificationcenter.NotificationCenter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The <b><code>PageImageLoader</code></b> class is responsible for asynchronously loading the 
 * page images for <code>Page</code> objects.
 * 
 */

public class PageImageLoader {

	private static final Logger logger = Logger.getLogger(PageImageLoader.class.getName());

	
	/** Threading and sequencing control variables **/

	private CommandDispatcher loadDispatcher = null;
	/**
	 * Pending Page objects; index 0 is the next page to post.
	 */
	private List pageStack = new LinkedList();

	/** Notification center **/
	private NotificationCenter notificationCenter = null;

	public PageImageLoader(String id, NotificationCenter notificationCenter){
		this.notificationCenter = notificationCenter;
		// The id names the dispatcher that runs the load commands.
		this.loadDispatcher = new DefaultCommandDispatcher(id);
	}

	public void start(){
	}

	public void stop(){
		this.loadDispatcher.stop(false);
	}

	/**
	 * Moves the given pages to the front of the stack and posts
	 * the first of them for loading.
	 */
	public synchronized void addPages(List pages){
		if (pages.size() > 0){
			// Removing before inserting moves pages that are already queued instead of adding them
			// twice. For example, stack [5,6] plus pages [6,7] gives [6,7,5]; page 6 is posted and
			// [7,5] stays.
			pageStack.removeAll(pages);
			pageStack.addAll(0, pages);
			postPage((Page)pageStack.remove(0));
		}
	}

	public synchronized void removePage(Page page){
		this.pageStack.remove(page);
	}
	public synchronized void removePages(List pages){
		this.pageStack.removeAll(pages);
	}

	/**
	 * Loads the image of a page, notifies consumers and then
	 * posts the next page from the stack, if any.
	 */
	protected void processPage(Page page){
		if (logger.isLoggable(Level.FINEST)){
			logger.entering(PageImageLoader.class.getName(), "processPage");
		}

		CacheImage image = page.getPageImage();
		try{

			// Only images not yet fetched get the delay: Math.random() times 10000, rounded,
			// sleeps 0 to 10000 ms.
			if (!image.isFetched()){
				long entropy = Math.round(Math.random() * 10000.0);
				if (logger.isLoggable(Level.FINEST)){
					logger.finest("Introducing delay of "+entropy+ " ms before fetching page -- "+page.getPageNumber());
				}
				try {
					Thread.sleep(entropy);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			image.load();

			if (logger.isLoggable(Level.FINEST)){
				logger.finest("Finished loading image for page " + page.getPageNumber() + " . Notifying consumers.");
			}
			notificationCenter.notify(this, "PageImageAvailable", page);

		}
		catch(Exception exc){
			exc.printStackTrace();
		}

		// The next page is taken under the loader's lock because addPages and removePage may
		// change the stack at the same time.
		synchronized(this){
			if(pageStack.size() > 0){
				postPage((Page)pageStack.remove(0));
			}			
		}
	}

	protected void postPage(Page page){
		this.loadDispatcher.postCommand(new LoadPageCommand(page));	
	} 

	public void preloadImages(Slides slides){
		
		// Inactive slides are left alone: nothing is loaded or disposed.
		if(slides.isActive()){
			try{
				Page activePage = slides.getActivePage();
				if(activePage!=null){
					// The active page is loaded on the caller's thread before any neighbour is
					// queued.
					activePage.getPageImage().load();	
					notificationCenter.notify(this, "PageImageAvailable", activePage);
				}
			}catch(IOException exc){
				logger.log(Level.SEVERE, "preloadImagesForDocument", exc);
			}		
			
			List pageList = new ArrayList();
				
			int activePageNumber = slides.getActivePageNumber();
			int range = 2;
	
			// Worked example: active page 5, range 2, 10 pages. Pages 8 to 10 and 1 to 2 are
			// disposed, and 6, 7, 4, 3 are queued in that order, so forward pages load first.
			int aboveCleanZone = activePageNumber + range + 1;
			if(aboveCleanZone <= slides.getPageCount()){
				// clear page images above the range
				for (int i=aboveCleanZone;i<=slides.getPageCount();i++){
					if(logger.isLoggable(Level.FINEST)){
						logger.finest("PageImageLoader::preloadImage -- clearing out page image -- "+i);
					}
					Page page = slides.getPage(i);
					page.dispose();
				}
			}
			
			int belowCleanZone = activePageNumber - range - 1;
			// clear page images below the range
			if(belowCleanZone >= 1){
				for (int i=1;i<=belowCleanZone;i++){
					if(logger.isLoggable(Level.FINEST)){
						logger.finest("PageImageLoader::preloadImage -- clearing out page image -- "+i);
					}
					Page page = slides.getPage(i);
					page.dispose();
				}
			}
			
			
			int greaterThanRange = activePageNumber + range;
			int lesserThanRange = activePageNumber - range;
		
			for (int i=(activePageNumber + 1); i<=greaterThanRange; i++){
				if(i <= slides.getPageCount()) {
					if(logger.isLoggable(Level.FINEST)){
						logger.finest("Preloading page " + i);
					}
					Page page = slides.getPage(i);
					addPageForPreload(page, pageList);
				}
			}			
			
			for (int i=(activePageNumber - 1); i>=lesserThanRange; i--){
				if(i >= 1) {
					if(logger.isLoggable(Level.FINEST)){
						logger.finest("Preloading page " + i);
					}
					Page page = slides.getPage(i);
					addPageForPreload(page, pageList);
				}
			}			
			
			addPages(pageList);
		}
	}
	
	public void preloadAllImages(Slides slides){
		// Queues every page in deck order, with no disposal and no fetched check.
		addPages(slides.getPageList());
	}
	
	protected void addPageForPreload(Page page, List<Page> pageList){
		if (page!=null){
			// Images that were already fetched are reloaded at once on the caller's thread instead
			// of being queued; an IOException here is ignored.
			if (!page.getPageImage().isFetched()){
				pageList.add(page);
			} else {
				try{
					page.getPageImage().load();
				}catch(IOException exc){
				}
			}
		}
	}

	public void removePreloadImages(Slides slides) {
		int pageCount = slides.getPageCount();
		// Drops only pages still waiting in the stack; commands that were already posted still
		// run.
		for (int i=1; i<=pageCount; i++){
			Page page = slides.getPage(i);
			this.removePage(page);
		}
	}

	/**
	 * Wraps the PageImageLoader page load process in a 
	 * threaded command execution framework.
	 */ 
	class LoadPageCommand extends AbstractCommand{

		private Page page = null;

		public LoadPageCommand(Page page){
			this.page = page;
		}

		/**
		 * Runs on the dispatcher, which keeps loading work off the thread that called addPages.
		 */
		public void process(){
			processPage(page);
		}

	}

}
