package com.ibm.rtc.meetings.documents;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.core.util.OS;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.slides.ThumbnailUtil;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtccore.connection.ResponseHandler;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.BCodec;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.lang.CharUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Queues uploads and conversions of meeting content.
 */

public class ContentQueue {

	// key is the content, value is the PostMethod for the upload
	private Map<AttachmentContent, PostMethod> methodContentMap;
	// key is the content, value is the converter for the slides
	private Map<SlidesContent, LocalConverter> conversionMap;
	
	private CommandDispatcher httpPostCommandDispatcher = null;

	private CommandDispatcher localConversionCommandDispatcher = null;

	private Session session = null;

	// list of id's of slides content that are waiting to be converted
	private List<String> pendingConversionList = new ArrayList<String>();

	private Properties autoConvertFileExtensions = null;

	// current upload count of queued up uploads/conversions
	private int currentUploadCount = 0;
	
	/**
	 * log
	 */
	private static Logger logger = Logger.getLogger(ContentQueue.class.getName());

	/**
	 * returns whether the content should be server-side converted
	 * 
	 * @param fileName
	 *            The name of the original source file to check.
	 * @return true if the file should be converted to slides at the server
	 */
	public boolean serverConversionSupported(String fileName) {
		boolean result = false;
		// Only the part after the last dot counts, lowercased, so "Deck.v2.PPTX" is looked up as
		// "pptx"; a name with no dot gives "" and matches no key.
		String extension = getFileExtension(fileName).toLowerCase();

		// The properties are loaded once and reused, so a later change to the conversion policy is
		// not seen by this instance.
		if (getAutoConvertFileExtensions().containsKey(extension)) {
			String shouldConvert = getAutoConvertFileExtensions().get(extension).toString().toLowerCase();
			// Any value other than "true" in any letter case, such as "yes" or "1", means the
			// extension is not converted at the server.
			result = shouldConvert.equals("true");
		}

		return result;
	}
	
	/**
	 * gets the map of file extensions that should be auto-converted
	 * 
	 * @return extensions map
	 */
	protected Properties getAutoConvertFileExtensions()
	{
		// If the bundled properties file fails to load, the field stays null and the next call
		// tries again; the empty props returned on that call come from the local variable being
		// discarded, not from the field.
		if (autoConvertFileExtensions == null)
		{
			Properties props = new Properties();
			
			//Use the policy, if any
			Policy docshareConversionInclude = PolicyCache.getPolicyCache()
					.getPolicyById(session.getHostURL(), getSession().getUserName(), "docshare.conversion.include");			
			
			// When the policy exists it fully replaces the bundled file; the two lists are never
			// merged.
			if (docshareConversionInclude != null)
			{			
				// Update the list of allowed extension. 
				
				String exts = docshareConversionInclude.getValue();
				StringTokenizer tokens = new StringTokenizer(exts, ",");
				while (tokens.hasMoreTokens()) 
				{
					// Policy entries are trimmed but not lowercased, so an entry written "PPT"
					// never matches the lowercased lookup key.
					props.put(tokens.nextToken().trim(), "true");
				}
				autoConvertFileExtensions = props;
			}
			else
			{

				try
				{
					props.load(FileLocator.openStream(DocumentActivator.getDefault().getBundle(),
							new Path("autoConvertFileExtensions.properties"), false));
					autoConvertFileExtensions = props;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return autoConvertFileExtensions;
	}
	
	/**
	 * return the file extension for a file
	 * 
	 * @param fileName
	 * @return The file extension.
	 */
	public String getFileExtension(String fileName)
	{
		String result = "";
		// A leading-dot name such as ".profile" splits into "" and "profile", so it yields
		// "profile"; a trailing dot is dropped by split, so "name." yields "".
		String[] split = fileName.split("\\.");
		if (split.length > 1)
		{
			result = split[split.length - 1];
		}
		
		return result;
	}

	/**
	 * Uploads the given Attachment File to the attachment server.
	 * 
	 * @param document
	 *            The AttachmentContent
	 */
	public void uploadAttachmentFile(AttachmentContent document)
	{
		boolean preconvert = false;
		
		if (document instanceof SlidesContent)
		{
			SlidesContent content = (SlidesContent) document;
			preconvert = localConversionSupported(content.getLocalFile().getName());
			// The id is added before the upload is queued, so the upload-complete notification can
			// find it and start the conversion.
			if (preconvert)
			{
				content.setLocallyConverted(true);
				// remember the id for conversion once the upload is done
				pendingConversionList.add(content.getId());
			}
		}
		
		// With preconvert set, the upload URL asks the server only to store the file
		// ("uploadOnly"); otherwise it asks for server conversion to the slides format.
		String postUrl = ContentUrl.getDocumentUploadUrl(getSession(), !preconvert, document.getLocalFile(), document.getId());

		this.httpPostFile(document, document.getLocalFile(), postUrl);
	}
	
	
	/**
	 * Checks whether local conversion is supported for the given file name
	 * 
	 * @param fileName
	 *            The file name, possibly with a path.
	 * 
	 * @return boolean if local conversion is supported
	 */
	public boolean localConversionSupported(String fileName)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.entering(ContentQueue.class.getName(), "localConversionSupported", fileName);
		}

		boolean result = false;
		
		// An empty or missing preference means client conversion stays on; any non-empty value
		// other than "true" in any case turns it off.
		boolean useClientConversion = true; // default to true
		String useClientConv = DocumentActivator.getDefault().getPreferenceStore()
			.getString("useClientConversionConfig");
		if (useClientConv != null && !useClientConv.equals(""))
		{
			// in preferences, pick up the value if it's set
			useClientConversion = Boolean.valueOf(useClientConv);
		}

		String extension = getFileExtension(fileName);

		if (useClientConversion)
		{
			// PDF converts locally only on OS X and PPT/PPTX only on Windows, while ODP converts
			// locally on any OS.
			if (extension.toLowerCase().equals("pdf") && OS.isOSX())
			{
				result = true;
			}
			else if ((extension.toLowerCase().equals("ppt") || extension.toLowerCase().equals("pptx"))
					&& OS.isWindows())
			{
				result = true;
			}	
			else if(extension.toLowerCase().equals("odp")){
				result = true;
			}
		}
	
		if (logger.isLoggable(Level.FINE))
		{
			logger.exiting(ContentQueue.class.getName(), "localConversionSupported", result);
		}
		
		return result;
	}

	/**
	 * Request that the given presentation be converted to slides, locally if supported, otherwise at the server.
	 */
	public void convertDocument(SlidesContent content)
	{
		// assume the conversion should be done on the server
		boolean localConversion = false;	
		File localFile = content.getLocalFile();
		// With no local file there is nothing to convert on this machine, so the document goes to
		// the server.
		if(localFile != null){
			String path = localFile.getAbsolutePath();
			localConversion = localConversionSupported(path);
		}

		// if possible, do local conversion - otherwise, send it to the server
		if (localConversion)
		{
			this.convertLocalDocument(content);
		}
		else
		{
			this.convertDocumentAtServer(content);
		}
	}

	/**
	 * cancel upload to server
	 * 
	 * @param content
	 */
	protected void cancelUpload(AttachmentContent content)
	{
		// Only an upload that is executing at that moment has a registered method; a queued or
		// finished upload is not aborted here.
		PostMethod method = this.methodContentMap.get(content);
		if (method != null)
			method.abort();
	}

	/**
	 * cancel any upload or local conversion for this content
	 * 
	 * @param content
	 */
	protected void cancelConversion(SlidesContent content)
	{
		this.cancelUpload(content);
		LocalConverter converter = this.conversionMap.get(content);
		if (converter != null)
			converter.cancel(content);
	}

	/**
	 * Save the files for the given images to the thumbnail cache.
	 * 
	 * @param images
	 * @param contentId
	 * @return the saved thumbnail files
	 */
	protected File[] saveThumbnailImageFiles(Image[] images, String contentId)
	{
		ImageLoader loader = new ImageLoader();
		ArrayList<File> files = new ArrayList<File>();
		AttachmentController controller = (AttachmentController) getSession().getController(
				"com.ibm.rtc.spaces.extensions.documents");
		for (int i = 0; i < images.length; i++)
		{
			Image image = images[i];
			// Thumbnail page numbers start at 1, so images[0] is saved as page 1.
			File thumbnailFile = controller.getThumbnailCacheFile(contentId, i + 1, ContentUrl.DEFAULT_SLIDES_TYPE);
			// mkdir creates only the last directory level, so the thumbnail cache parent's own
			// parent must already exist.
			thumbnailFile.getParentFile().mkdir();

			loader.data = new ImageData[] { image.getImageData() };
			loader.save(thumbnailFile.getAbsolutePath(), SWT.IMAGE_JPEG);

			files.add(thumbnailFile);
		}
		return files.toArray(new File[0]);
	}

	protected File saveThumbstripImageFile(Image image, File firstPreconvertedFile) throws IOException{
		File thumbstripFile = ThumbnailUtil.getThumbstripFile(firstPreconvertedFile);

		// The file is created before saving, so a missing parent directory raises an IOException
		// here instead of failing inside the image save.
		thumbstripFile.createNewFile();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(thumbstripFile.getAbsolutePath(), SWT.IMAGE_JPEG);
		
		return thumbstripFile;
	}
	
	private File convertDocumentLocally(SlidesContent content) throws Exception
	{
		// get the document file extension and use the converter for that type
		String fileName = content.getName();
		// The converter is picked from the content name, while localConversionSupported checks the
		// file name, so the two can disagree and leave converter null.
		String extension = getFileExtension(fileName.toLowerCase().trim());
		LocalConverter converter = null;
		
		if(extension.equals("ppt") || extension.equals("pptx"))
		{
			converter = new PPTConverter();
		}
		else if(extension.equals("pdf"))
		{
			converter = new PDFConverter();
		}
		else if(extension.equals("odp"))
		{
			converter = new ODPConverter();
		}

		if(converter != null) {
			content.setLocallyConverted(true);
			// The converter is registered for the whole run so cancelConversion can reach it from
			// another thread; if convert throws, the entry stays until the IOException handler or
			// a later run removes it.
			conversionMap.put(content, converter);
			File result = converter.convert(content);
			conversionMap.remove(content);
			return result;
		}
		
		return null;
	}

	protected void handleLocalConversion(SlidesContent content)
	{
		if (logger.isLoggable(Level.FINE))
		{
			logger.entering(ContentQueue.class.getName(), "handleLocalConversion", content.getName());
		}

		content.setSlidesProgress(0.1d);
		File tempFile = null;
		try
		{
			if (this.localConversionSupported(content.getFileName()))
			{
				try
				{
					// Any Throwable from the converter is swallowed so the document falls through
					// to server conversion below.
					tempFile = this.convertDocumentLocally(content);
				}
				catch (Throwable th)
				{
					// conversion failed - send the document to the server for conversion instead
					if (logger.isLoggable(Level.WARNING))
					{
						th.printStackTrace();
						logger.warning("Local conversion failed for document[" + content.getFileName()
								+ "].  Sending to the server for conversion.");
					}
				}

			}
			// A conversion or upload cancelled during the local run stops here, and nothing else
			// is posted.
			if (!content.isConversionCancelled() && !content.isUploadCancelled())
			{
				List<File> tmpfileList = new ArrayList<File>();
				if (tempFile != null)
				{
					File[] files = tempFile.listFiles();
					//sort the files when in Linux
					if (OSUtils.isLinux()) Arrays.sort(files);
					
					for (int i = 0; i < files.length; i++)
					{
						File file = files[i];
						// Only the "page..." images are uploaded; their own thumbnail files are
						// left out.
						if (file.getName().startsWith("page") &&
								!(file.getName().endsWith("thumbnail.jpg")))
							tmpfileList.add(file);
					}
				}
				// An empty list covers failed, cancelled-by-converter and unsupported conversions;
				// the content is marked finished before the server call so the UI does not wait on
				// a local result.
				if(tmpfileList.size() == 0){
					content.setPresentable(true);
					content.setReady(true);
					content.setSlidesProgress(1.0d);
					content.setUploadProgress(1.0d);
					content.setThumbnailsAvailable(true);
					// local conversion failed for some reason - send to the server instead
					this.convertDocumentAtServer(content);
				}
				else{
					File[] fileArray = tmpfileList.toArray(new File[0]);
					
					// Create thumbzip and upload thumbnails
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine("Done with local conversion, create thumbzip for: " + content.getName());
					}
					Image[] thumbnailImages = ThumbnailUtil.createThumbnailImages(fileArray);
					File[] thumbFiles = this.saveThumbnailImageFiles(thumbnailImages, content.getId());
					//sort the files when in Linux
					if (OSUtils.isLinux()) Arrays.sort(thumbFiles);
					ThumbnailUtil.disposeImages(thumbnailImages);

					// The thumbzip work folder is a sibling of the converted-pages folder, named
					// "thumbnail".
					File tmpDir = new File(fileArray[0].getParentFile().getParentFile(),"thumbnail");
					tmpDir.mkdir();
					File thumbzipFile = ThumbnailUtil.saveThumbzipFile(thumbFiles, tmpDir);
					// The thumbzip is queued before the page images, and the single upload
					// dispatcher keeps that order.
					this.uploadThumbzipFile(thumbzipFile, content);

					// upload all the converted files
					this.uploadConvertedImageFiles(fileArray, content);
					
					content.setSlidesProgress(1.0d);
				}
				
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.conversionMap.remove(content);
			// Unlike the Throwable catch above, an IOException from thumbnail or zip handling
			// sends the document to the server, unless it was cancelled.
			if (!content.isConversionCancelled() && !content.isUploadCancelled())
			{
				// local conversion failed for some reason - send to the server instead
				this.convertDocumentAtServer(content);
			}
		}

		if (logger.isLoggable(Level.FINE))
		{
			logger.exiting(ContentQueue.class.getName(), "handleLocalConversion");
		}
	}

	/**
	 * Upload the thumbzip file to the server. Sends the file as an attachment to the
	 * server
	 * 
	 * @param thumbzipFile
	 *            The thumbzip file to upload.
	 */
	protected void uploadThumbzipFile(File thumbzipFile, AttachmentContent content)
	{
		final String postUrl = ContentUrl.getThumbzipUploadUrl(session, content);

		this.httpPostFile(content, thumbzipFile, postUrl);
	}

	/**
	 * Upload the image files to the server. Sends the file as an attachment to the
	 * server.
	 * 
	 * @param imageFiles
	 *            The files to upload.
	 */
	protected void uploadConvertedImageFiles(File[] imageFiles, AttachmentContent content)
	{
		final String postUrl = ContentUrl.getConvertedFilesUploadUrl(session, content);

		if (logger.isLoggable(Level.FINE))
		{
			logger.fine("Upload " + imageFiles.length + " preconverted files for: " + content.getName());
		}
		this.httpPostFiles(content, imageFiles, postUrl);
	}

	/**
	 * Post a createslides command to the server, without any file attached.
	 */
	protected void convertDocumentAtServer(SlidesContent content)
	{
		// This clears the flag set in uploadAttachmentFile or convertDocumentLocally, so the
		// content reflects that the server now does the conversion.
		content.setLocallyConverted(false);
		final String postUrl = ContentUrl.getCreateSlidesUrl(this.session, content);

		this.httpPost(content, postUrl);
	}

	private void convertLocalDocument(SlidesContent content)
	{
		this.getLocalConversionCommandDispatcher().postCommand(new LocalConversionCommand(content));
	}

	/**
	 * Constructor
	 * 
	 * @param session
	 */
	public ContentQueue(Session session)
	{
		this.conversionMap = new HashMap<SlidesContent, LocalConverter>();
		this.methodContentMap = new HashMap<AttachmentContent, PostMethod>();
		
		this.setSession(session);
	}

	public void start()
	{
		// Dispatchers exist only after start; calling any queue method before start, or stop
		// without start, fails on a null dispatcher.
		this.setHttpPostCommandDispatcher(new DefaultCommandDispatcher("ContentQueue Upload"));
		this.setLocalConversionCommandDispatcher(new DefaultCommandDispatcher("ContentQueue Local Conversion"));

		this.session.getNotificationCenter().addNotificationListener(
				"ContentUploadProgress", new NotificationHandler());
	}

	public void stop()
	{
		this.getHttpPostCommandDispatcher().stop();
		this.getLocalConversionCommandDispatcher().stop();		
	}

	/**
	 * Implementation of NotificationListener
	 */
	private class NotificationHandler extends NotificationAdapter
	{
		public void notification(Notification notification)
		{
			handleNotification(notification);
		}
	}

	protected void handleNotification(Notification notification)
	{
		if (notification.getType().equals("ContentUploadProgress"))
		{
			if (logger.isLoggable(Level.FINER))
			{
				logger.finest("Content Upload Progress Notification");
			}
			Content content = (Content) notification.getData();
			if (logger.isLoggable(Level.FINER))
			{
				logger.finer("Content:  " + content + ", Content Owner: " + content.getOwner()
						+ ", upload progress: " + content.getUploadProgress() + ", UserName: "
						+ session.getUserName() + ", type: " + content.getType());
			}
			if (content.getType().equals("Slides")
					&& content.getOwner() != null && content.getOwner().equals(session.getUserName())
					&& content.getUploadProgress() == 1.0d)
			{
				SlidesContent slidesContent = (SlidesContent) content;
				// reduce the current size - one of the uploads has completed
				this.setCurrentSize(this.getCurrentSize() - 1);
				if (pendingConversionList.contains(slidesContent.getId()))
				{
					// upload done
					// do the conversion if it was pending					
					convertDocument(slidesContent);
					// The id is removed after convertDocument returns; the conversion itself is
					// only queued, so it has not run yet.
					pendingConversionList.remove(slidesContent.getId());
				}
			}
		}
	}
	
	private void httpPostFile(AttachmentContent content, File file, String postUrl) {
		this.httpPostFiles(content, new File[] { file }, postUrl);
	}
	
	private void httpPostFiles(AttachmentContent content, File[] files, String postUrl) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Queueing Files for posting to: " + postUrl);
		}
		this.getHttpPostCommandDispatcher().postCommand(new HttpPostCommand(content, files, postUrl));
	}

	private void httpPost(AttachmentContent content, String postUrl) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Queueing document for posting to: " + postUrl);
		}
		this.getHttpPostCommandDispatcher().postCommand(new HttpPostCommand(content, null, postUrl));
	}

	protected void handleHttpPost(AttachmentContent content, File[] files, String postUrl) {
		// A cancelled document is skipped when its command reaches the front of the queue, not
		// when it is queued.
		if (content == null || content.isUploadCancelled())
			return;

		PostMethod method = new PostMethod(postUrl);

		if (files != null) { // null files results in a CREATESLIDES post
			try {
				BCodec nameEncoder = new BCodec("UTF-8");

				Part[] parts = new Part[files.length];
				// once set, stays set for the remaining files
				boolean nameNeedsEncoding = false;
				
				for (int i=0; i < files.length; i++) {
					String name = files[i].getName();
					
					// minimal non-ascii detection to leave ascii-only names unencoded
					for (int c=0; c < name.length(); c++) {
						char chr = name.charAt(c);
						if (!CharUtils.isAscii(chr)) {
							nameNeedsEncoding = true;
							break;
						}
					}
					
					// encode non-ascii names
					if (nameNeedsEncoding) {
						// BCodec produces the "=?UTF-8?B?...?=" encoded-word form, which carries
						// non-ASCII names in the part header.
						name = nameEncoder.encode(name); // use RFC 1522 base64 encoding
					}
					// parts are named "file<i>" (file0, file1, etc)
					parts[i] = new FilePart("file" + i, name, files[i]);
				}
				// If building the parts fails, the exception is only printed and the post is still
				// sent without a body.
				method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (EncoderException ee) {
				ee.printStackTrace();
			}
		}

		// The method is registered only while execMethod runs, which is the window where
		// cancelUpload can abort it.
		this.methodContentMap.put(content, method);
		this.getSession().getHttpClientManager().execMethod(method, new UploadResponseHandler());
		this.methodContentMap.remove(content);	
	}
	
	
	/**
	 * HttpClient response handler for document uploads
	 * 
	 * @see ResponseHandler
	 */
	private class UploadResponseHandler implements ResponseHandler
	{
		/**
		 * notify upload failure, if response is not success
		 * 
		 * @see com.ibm.rtccore.connection.ResponseHandler#processResponse(int, org.apache.commons.httpclient.HttpMethod)
		 */
		public void processResponse(final int responseCode, final HttpMethod method)
		{		
			// upload failed
			if (responseCode != HttpStatus.SC_OK)
			{
				String serverResponse = getSession().getHttpClientManager().getResponseAsString(method);
				
				//Try to get the status from the error response
				int status = 0;
				try
				{
					JSONObject responseObj = JSONObject.parse(serverResponse);
					if (responseObj.containsKey("status"))
					{
						// The JSON parser gives numbers as Long, so a non-integer status throws
						// here and is caught below, leaving 0.
						status = ((Long)responseObj.get("status")).intValue();
					}						
				}
				catch (Throwable t)
				{
					//Log the exception and post the message
					//without the status code since we won't know it
					if (logger.isLoggable(Level.FINE))
					{
						logger.log(Level.FINE, "Unknown exception in ContentQueue::processResponse", t);
					}
				}
				getSession().getNotificationCenter().notify(this, "DocumentUploadFailure", Integer.valueOf(status));
			}
		}
	}

	protected CommandDispatcher getHttpPostCommandDispatcher() {
		return httpPostCommandDispatcher;
	}

	protected void setHttpPostCommandDispatcher(CommandDispatcher httpPostCommandDispatcher) {
		this.httpPostCommandDispatcher = httpPostCommandDispatcher;
	}

	class HttpPostCommand extends AbstractCommand {
		private File[] files = null;
		private String url = null;
		private AttachmentContent document = null;

		public HttpPostCommand(AttachmentContent document, File[] files, String url) {
			this.document = document;
			this.files = files;
			this.url = url;
		}

		/**
		 * Cancelling a queued command does nothing; cancellation is checked through the content
		 * flags in handleHttpPost.
		 */
		public void cancel() {
		}

		public void process() {
			handleHttpPost(this.document, this.files, this.url);
		}
	}

	class LocalConversionCommand extends AbstractCommand {
		private SlidesContent document = null;

		public LocalConversionCommand(SlidesContent document) {
			this.document = document;
		}

		public void process() {
			handleLocalConversion(this.document);
		}
	}

	protected Session getSession()
	{
		return session;
	}

	protected void setSession(Session sb)
	{
		this.session = sb;
	}

	protected CommandDispatcher getLocalConversionCommandDispatcher()
	{
		return localConversionCommandDispatcher;
	}

	protected void setLocalConversionCommandDispatcher(CommandDispatcher commandDispatcher)
	{
		this.localConversionCommandDispatcher = commandDispatcher;
	}

	protected int getCurrentSize()
	{
		return currentUploadCount;
	}

	protected void setCurrentSize(int currentSize)
	{
		this.currentUploadCount = currentSize;
	}


}
