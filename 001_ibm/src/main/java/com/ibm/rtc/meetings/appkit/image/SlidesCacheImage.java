/*
 * Supplies a lazily built SWT thumbnail for the slide page held as this cache image's data. The
 * first getImageThumbnail call reads a cached JPEG file, found through the attachment controller
 * by presentation id and page number, and decodes it into an Image on the default display. If no
 * cached bytes exist, it asks the presentation to fetch thumbnails from the server, and the image
 * stays null for that call. clearThumbnailImage disposes the image so that the next request builds
 * it again.
 */
package com.ibm.rtc.meetings.appkit.image;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.AbstractSWTCacheImage;
import com.ibm.rtc.meetings.documents.AttachmentController;
import com.ibm.rtc.meetings.documents.ContentUrl;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Image for a content
 */
public class SlidesCacheImage extends AbstractSWTCacheImage {
    private static final int THUMBNAIL_WIDTH = 80;
	private static final int THUMBNAIL_HEIGHT = 80;
	
    private static final int ZIP_BUFFER_SIZE = 16384;     // 16k

    /**
     * Owned by this object; it is null until it is built and again after clearThumbnailImage
     * disposes it.
     */
    private Image imageThumbnail = null;
    /**
     * Kept so that the attachment controller and the content URL base can be looked up.
     */
    private Session session = null;
    private boolean isThumbnailFetched = false;

    private Logger logger = Logger.getLogger(SlidesCacheImage.class.getName());

    /**
     * cTor
     *
     * @param session the session
     */
    public SlidesCacheImage(Session session) {
    	super(session);
    	this.session = session;
	}

    @Override
	public void clearImageCaches() {
		// Only delegates to the superclass; the thumbnail is released separately by
		// clearThumbnailImage.
		super.clearImageCaches();
    }
    
    @Override
	public void clearThumbnailImage() {
		if (imageThumbnail != null) {
			if (logger.isLoggable(Level.FINEST)) { logger.finest("Clearing thumbnail image"); }
			// Disposing frees the native SWT resources, and nulling the field makes
			// getImageThumbnail rebuild the image on its next call.
			imageThumbnail.dispose();
			imageThumbnail = null;
		}
	}
    
    @Override
    public Object getImageThumbnail() {
    	// A failed or deferred build leaves the field null, so later calls try again.
    	if (imageThumbnail==null) {
	        if (logger.isLoggable(Level.FINER)) { logger.finer("imageThumbnail was null, creating image thumbnail"); }
	        createImageThumbnail();
	    }
        return imageThumbnail;
    }

    private void createImageThumbnail() {
        if (logger.isLoggable(Level.FINER)) { logger.entering(SlidesCacheImage.class.getName(), "createImageThumbnail"); }

		// Check for thumbnail cached locally
		byte[] cachedThumbnailByteData = getCachedThumbnailByteData();
		// Cached bytes are decoded at once; without them, the method only asks the server for
		// thumbnails.
		if (cachedThumbnailByteData != null) {
			try {
				if (logger.isLoggable(Level.FINEST)) { logger.finest("Thumbnail bytes cached locally. Creating image thumbnail"); }
				// A decoding failure is logged at FINE and leaves imageThumbnail null.
				ImageData imgData = new ImageData(new ByteArrayInputStream(cachedThumbnailByteData));
				imageThumbnail = new Image(Display.getDefault(), imgData);
			} catch(Exception e) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Exception creating image thumbnail from bytes", e);
				}
			}
		} else {
			if (logger.isLoggable(Level.FINER)) { logger.finer("Thumbnail bytes are null, fetching from server"); }

			// Check for thumbnail on the server
			File thumbnailFile = getThumbnailFile();
			URL thumbnailZipURL = getThumbnailZipUrl();

			// Only a Page can trigger a server fetch, because the presentation is reached through
			// it.
			if (getData() instanceof Page) {
				if (logger.isLoggable(Level.FINE)) { logger.fine("getData() is a Page/Slides Content"); }

				SlidesContent presentation = (SlidesContent) ((Page) getData()).getPresentation();

				// The fetch runs only when the presentation reports thumbnails, no local file
				// exists yet and a zip URL could be built. The file is not read again here, so the
				// thumbnail stays null for this call.
				if (presentation.isThumbnailsAvailable() && !thumbnailFile.exists() && thumbnailZipURL != null) {
					presentation.fetchThumbnailsFromServer();
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) { logger.exiting(SlidesCacheImage.class.getName(), "createImageThumbnail"); }
	}

	/**
	 * Returns null when there is no thumbnail file or the file does not exist.
	 */
	private byte[] getCachedThumbnailByteData() {
		byte[] resultByteData = null;

		File thumbnailFile = getThumbnailFile();

		// Grab thumbnail
		if (thumbnailFile != null && thumbnailFile.exists()) {
			try {
				// The buffer is sized to the whole file, cast to int, and readFully fills exactly
				// that many bytes.
				resultByteData = new byte[(int) thumbnailFile.length()];
				DataInputStream dataIn = new DataInputStream(new FileInputStream(thumbnailFile));
				dataIn.readFully(resultByteData);
				dataIn.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return resultByteData;
	}

	private File getThumbnailFile() {
    	if (logger.isLoggable(Level.FINER)) { logger.entering(SlidesCacheImage.class.getName(), "getThumbnailFile"); }
    	File resultFile = null;

    	if (getData() instanceof Page) {
    		Page page = (Page) getData();
    		// The controller is looked up by its id string. The cache file is keyed by
    		// presentation id, page number and the "jpeg" extension.
    		resultFile = ((AttachmentController) session.getController("com.ibm.rtc.spaces.extensions.documents")).getThumbnailCacheFile(page.getPresentation().getId(), page.getPageNumber(), "jpeg");
    	}

    	if (logger.isLoggable(Level.FINER)) { logger.exiting(SlidesCacheImage.class.getName(), "getThumbnailFile", resultFile); }
    	return resultFile;
    }

    private URL getThumbnailZipUrl() {
    	if (logger.isLoggable(Level.FINER)) { logger.entering(SlidesCacheImage.class.getName(), "getThumbnailZipUrl"); }
    	URL resultURL = null;

    	if (getData() instanceof Page) {
    		Page page = (Page) getData();
    		if (((SlidesContent)page.getPresentation()).isThumbnailsAvailable()) {
    		    try {
    		        // For example, base B and id 42 give "B/42/thumbnail/thumbnails.zip". A
    		        // malformed URL is logged and leaves null, and a null URL stops the server
    		        // fetch in createImageThumbnail.
    		        resultURL = new URL(new StringBuilder(String.valueOf(ContentUrl.getUrlBase(session))).append("/").append(page.getPresentation().getId()).append("/thumbnail/thumbnails.zip").toString());
    		    } catch (Exception e) {
    		        if (logger.isLoggable(Level.FINE)) { logger.log(Level.FINE, "Exception Creating Thumbnail Zip URL", e); }
    		    }
    		}
    	}

    	if (logger.isLoggable(Level.FINER)) { logger.exiting(SlidesCacheImage.class.getName(), "getThumbnailZipUrl", resultURL); }
    	return resultURL;
    }
}
