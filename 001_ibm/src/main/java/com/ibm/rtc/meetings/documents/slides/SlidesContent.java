/*
 * Attachment content for a slide deck. Page storage and activation go to a PageContainer, while
 * preloading and page changes go to the attachment controller. The content becomes presentable
 * once a page is added, and activating it triggers preloading around the active page. For
 * thumbnails, fetchThumbnailsFromServer posts a command that downloads thumbnails.zip over HTTP
 * into a local file, then extracts its entries beside it and sends "THUMBNAIL_AVAILABLE".
 */
package com.ibm.rtc.meetings.documents.slides;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.documents.AttachmentController;
import com.ibm.rtc.meetings.documents.ContentUrl;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.util.AbstractCommand;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

public class SlidesContent extends AttachmentContent implements Slides {

	/**
	 * Created with the object, so the delegating methods below never see a null container.
	 */
	private PageContainer pageContainer = new PageContainer();
	private File localPageImagePath = null;
	private boolean locallyConverted = false;
	private boolean thumbnailsAvailable = false;
	/**
	 * Set once a downloaded zip exists and is not empty; it blocks later download attempts.
	 */
	private boolean thumbnailsDownloaded = false;
	private boolean conversionCancelled = false;

	private Logger logger = Logger.getLogger(SlidesContent.class.getName());

	private static final int ZIP_BUFFER_SIZE = 16384;

	public void init(String id, String name, String fileType, AttachmentController controller)
	{
		super.init(id, name, fileType, controller);
		this.setType("Slides");
		// Stays non-presentable until addPage stores a page.
		this.setPresentable(false);
	}

	public void loadAllPages(){
		getAttachmentController().preloadAllImages(this);
	}

	public void removeRequest(){
		super.removeRequest();

	}

	public void requestPageChange(int value){
		getAttachmentController().requestPageChange(this, value);
	}

	public boolean areThumbnailsDownloaded(){
		return thumbnailsDownloaded;
	}

	public void setActive(boolean value){
		super.setActive(value);
		// The container is switched first so that the stored page number is resolved before the
		// preload.
		getPageContainer().setActive(value);
		if(isActive()){
			// The number is 0 until one has been set, so new content skips the preload.
			if(getPageContainer().getActivePageNumber() > 0){  
				getAttachmentController().preloadImages(this);		
			}
		}
	}

	public void dispose(){
		super.dispose();
		// The active page is cleared before the pages are disposed, so the container holds no
		// reference to a disposed page.
		getPageContainer().setActivePage(null);
		getPageContainer().dispose();
	}

	public void shutdown(){
		dispose();
	}

	public void addPage(Page newPage){
		getPageContainer().addPage(newPage);
		if(getPageCount() > 0){
			setPresentable(true);
		}else{
			setPresentable(false);
		}
	}

	public int getPageCount(){
		return getPageContainer().getPageCount();
	}
	
	public CacheImage getActivePageImage(){
		CacheImage pageImage = null;
		// Inactive content returns null without touching the container.
		if(isActive()){
			pageImage = getPageContainer().getActivePageImage();
		}
		return pageImage;
	}

	public void activateRequest(){
		super.activateRequest();
	}

	public int getActivePageNumber(){
		return getPageContainer().getActivePageNumber();
	}

	public Page getPage(int value){
		return getPageContainer().getPage(value);
	}

	public List getPageList(){
		return getPageContainer().getPageList();
	}

	public void setActivePage(int value){
		getPageContainer().setActivePage(value);
	}

	public Page getActivePage(){
		return getPageContainer().getActivePage();
	}

	public PageContainer getPageContainer() {
		return pageContainer;
	}
	
	public File getLocalPageImagePath(){
		return localPageImagePath;
	}
	
	public void setLocalPageImagePath(File path){
		localPageImagePath = path;
	}
	
	/**
	 * Sets whether or not presentation was converted locally.
	 */
	public void setLocallyConverted(boolean locallyConverted){
		this.locallyConverted = locallyConverted;
	}

	/**
	 * Gets whether or not presentation was converted locally.
	 */
	public boolean isLocallyConverted(){
		return locallyConverted;
	}
	
	public void setThumbnailsAvailable(boolean available){
		this.thumbnailsAvailable = available;
	}
	
	public boolean isThumbnailsAvailable(){
		return this.thumbnailsAvailable;
	}
	
	public void setConversionCancelled(boolean cancelled){
		this.conversionCancelled = cancelled;
	}
	
	public boolean isConversionCancelled(){
		return conversionCancelled;
	}

	public Map<String, String> getDetailsInformation(){
		Map<String, String> propertiesMap = super.getDetailsInformation();

		// Both branches fill the same label key, so the details always show one conversion source.
		if(isLocallyConverted()){		

			propertiesMap.put(Messages.content_conversion_label, Messages.content_converted_locally_label);
		}else{
			propertiesMap.put(Messages.content_conversion_label, Messages.content_converted_server_label);							
		}

		// The page count is stored as decimal text.
		propertiesMap.put(Messages.content_page_count_label, String.valueOf(getPageCount()));
		
		return propertiesMap;
	}
		
	public void fetchThumbnailsFromServer(){
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesContent.class.getName(), "fetchThumbnailsFromServer");
		}
		
		// The flag is checked again in downloadThumbnails because the command runs later on the
		// dispatcher.
		if(!areThumbnailsDownloaded()){
			this.getAttachmentController().getCommandDispatcher().postCommand(new DownloadThumbnailsCommand());		
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesContent.class.getName(), "fetchThumbnailsFromServer");
		}
	}

	private void downloadThumbnails(){
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesContent.class.getName(), "downloadThumbnails");
		}
		
		if(areThumbnailsDownloaded()){
			return;
		}
		
		File thumbzipFile = ThumbnailUtil.getThumbzipFile(this);
		URL thumbnailZipUrl = getThumbnailZipUrl();

		// The download happens only when a URL exists and the zip file is absent. If a zip is
		// already on disk, both download and extraction are skipped and the flag stays false.
		if(thumbnailZipUrl != null && !thumbzipFile.exists()) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Downloading thumbnails from the server for file -- "+this.getFileName());
			}
			downloadThumbzipFile(thumbnailZipUrl, thumbzipFile);	
						
			// A missing or empty file means the download failed; the response handler deletes
			// incomplete files.
			if(thumbzipFile.exists() && thumbzipFile.length() > 0){
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Extracting thumbnails for file -- "+this.getFileName());
				}
				// The flag is set before extraction, so a failed extraction is not retried by
				// later calls.
				thumbnailsDownloaded = true;
				extractThumbnailFilesFromThumbzip(thumbzipFile);
				getAttachmentController().getSession().getNotificationCenter().notify(this, "THUMBNAIL_AVAILABLE", this);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesContent.class.getName(), "downloadThumbnails");
		}
		
	}

	private URL getThumbnailZipUrl() {	
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesContent.class.getName(), "getThumbnailZipUrl");
		}
		
		URL url = null;
		// The result is null when thumbnails are not flagged available or when building the URL
		// throws (logged at FINE).
		if(isThumbnailsAvailable()){
			try{
				String urlBase = ContentUrl.getUrlBase(getAttachmentController().getSession());			
				// The URL takes the form base, "/", content id, "/thumbnail/thumbnails.zip".
				url = new URL(urlBase+"/"+this.getId()+"/thumbnail/thumbnails.zip");
			}catch(Exception exc){
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Exception Creating Thumbnail Zip URL", exc);
				}
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesContent.class.getName(), "getThumbnailZipUrl", url);
		}
		
		return url;
	}

	/**
	 * The URL must not be null; getThumbnailZipUrl returns null when thumbnails are not available,
	 * so downloadThumbnails checks it first.
	 */
	private void downloadThumbzipFile(URL url, File file){
		GetMethod get = new GetMethod(url.toExternalForm());
		ZipFileResponse responseHandler = new ZipFileResponse(file);
		
		// ZipFileResponse writes the response body into the target file; downloadThumbnails then
		// checks the file.
		getAttachmentController().getSession().getHttpClientManager().execMethod(get, responseHandler);
					
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Downloaded thumbnail zips from the server. Status code is -- "+get.getStatusCode());
		}			
	}

	private void extractThumbnailFilesFromThumbzip(File thumbnailZip) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(SlidesContent.class.getName(), "extractThumbnailFilesFromThumbzip");
		}	
		
		try {
			ZipFile zipFile = new ZipFile(thumbnailZip);		
			// The canonical folder of the zip is the only place entries may be written.
			String targetDir = thumbnailZip.getAbsoluteFile().getParentFile().getCanonicalPath();
			Enumeration entries = zipFile.entries();		
			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				int size = -1;
				// Each entry gets its own 16384-byte copy buffer.
				byte[] ZIP_BUFFER = new byte[ZIP_BUFFER_SIZE];
				// Entry names are resolved against the zip's own folder, so thumbnails land beside
				// the zip.
				File targetFile = new File(thumbnailZip.getParent(), entry.getName());
				// skip entries that would be written outside the thumbnail directory
				if(!targetFile.getCanonicalPath().startsWith(targetDir + File.separator)) {
					continue;
				}
				InputStream is = zipFile.getInputStream(entry);
				FileOutputStream target = new FileOutputStream(targetFile);			
				// Copies until read signals end of stream.
				while((size = is.read(ZIP_BUFFER)) > 0) {
					target.write(ZIP_BUFFER, 0, size);
				}
				is.close();
				target.close();
			}
			zipFile.close();
			
		} catch(Exception e) {
			// The first failure ends extraction, and the remaining entries are not written.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception unzipping file from zip", e);				
			}				
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(SlidesContent.class.getName(), "extractThumbnailFilesFromThumbzip");
		}	
	}

	private class ZipFileResponse implements ResponseHandler {     

		private File destinationFile = null;
		
		public ZipFileResponse(File destinationFile){
			this.destinationFile = destinationFile;
		}
		
		public File getZipFile(){
			return destinationFile;
		}

		public void processResponse(int statusCode, HttpMethod method){
			if (logger.isLoggable(Level.FINER)) {
				logger.entering(ZipFileResponse.class.getName(), "processResponse");
			}
			
			// The file is written only for status 200 with a non-negative Content-Length header;
			// every other case logs and leaves the file untouched.
			if(statusCode==200){
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("ZipFileResponse Status Code is 200, Downloading");
				}			
				try{
					Header contentLengthHeader = method.getResponseHeader("Content-Length");				
					if(contentLengthHeader!=null){
						String contentLength = contentLengthHeader.getValue();
						int expectedLength = Integer.parseInt(contentLength);				
						if(expectedLength < 0){
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("ContentLengthHeader was negative, invalid response");
							}
						}else{
							DataInputStream ins = new DataInputStream(method.getResponseBodyAsStream());
							FileOutputStream fos = new FileOutputStream(destinationFile); 
							boolean complete = false;
							try{
								byte[] buffer = new byte[ZIP_BUFFER_SIZE];
								int remaining = expectedLength;
								// Reads exactly expectedLength bytes. For example, 40000 bytes
								// arrive in reads of at most 16384, 16384 and 7232. A stream that
								// ends early throws EOFException.
								while(remaining > 0){
									int size = ins.read(buffer, 0, Math.min(buffer.length, remaining));
									if(size < 0){
										throw new EOFException();
									}
									fos.write(buffer, 0, size);
									remaining -= size;
								}
								// This point is reached only after every expected byte was
								// written.
								complete = true;
							}finally{
								ins.close();
								fos.close();
								// A partial file is deleted so that downloadThumbnails never
								// extracts a truncated zip. A length of 0 leaves an empty file,
								// which its length check rejects.
								if(!complete){
									destinationFile.delete();
								}
							}
						}
					}else{
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("ContentLengthHeader was null, invalid response");
						}
					}
				}
				catch(IOException exc){
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "IOException downloading Zip File", exc);
					}
				}
			}else{
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Non-200 Status Downloading File, Status Code:"+statusCode);
				}
			}
			
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(ZipFileResponse.class.getName(), "processResponse");
			}
		}
	}

	private class DownloadThumbnailsCommand extends AbstractCommand{
		/**
		 * Runs downloadThumbnails on the attachment controller's dispatcher.
		 */
		public void process(){
			downloadThumbnails();
		}
	}
}
