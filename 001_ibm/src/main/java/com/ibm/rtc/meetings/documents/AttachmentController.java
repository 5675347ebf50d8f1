/*
 * Keeps the meeting's document library in step with a shared server map of per-attachment
 * attributes, and turns those attributes into attachment or slides content for the session. Local
 * uploads write owner, name and fileName entries to the map. Updates that touch the map are queued
 * on the dispatcher built in init, and processAttachments either gathers attributes until a
 * fileName lets content be created or applies them to existing content. Slides get Page objects
 * whose cached image file paths and URLs come from MessageFormat templates, and page navigation
 * notifications become currentPage writes to the map. init must run before updates or navigation
 * arrive, and stop shuts the workers down and marks downloaded files for deletion on exit.
 */
package com.ibm.rtc.meetings.documents;

import com.ibm.rtc.meetings.appkit.image.SlidesCacheImage;
import com.ibm.rtc.meetings.core.AbstractRtc4webController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.core.events.SystemNotification;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.PageImageLoader;
import com.ibm.rtc.meetings.documents.slides.Slides;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtc.meetings.util.PreferencesUtil;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.RequestHandler;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.CommandDispatcher;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.osgi.util.NLS;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.widgets.Display;

/**
 * Registered with the superclass under CONTROLLER_ID; most state below is filled in by init or
 * created lazily on first use.
 */
public class AttachmentController extends AbstractRtc4webController {
	private static final Logger logger = Logger.getLogger(AttachmentController.class.getName());
	
	public static final String CONTROLLER_ID = "com.ibm.rtc.spaces.extensions.documents";
	
	/**
	 * Name of the shared map container; each key joins an attachment id (read with getKeyPrefix)
	 * and an attribute name (read with getKeySuffix), and processUpdate ignores any update that
	 * does not touch this container.
	 */
	private static final String ATTACHMENT_MAP = "meetings.map.documents";
	public static final String CONTENT_UPLOAD_FAILURE  = "DocumentUploadFailure";
	public static final int UPLOAD_FAILURE_FILE_TOO_LARGE  = 33;
	public static final int UPLOAD_FAILURE_LIBRARY_FULL  = 34;
	/**
	 * Icon file looked up through DocumentActivator for the stream messages; when no path is found
	 * the message is sent without an image.
	 */
	public static final String STREAM_IMAGE_FILENAME = "ST9_mtg_stream_file.png";
	/**
	 * Used as the directory name in page image paths; the id templates turn it into a "jpg"
	 * extension for every page except the first.
	 */
	public static final String JPEG_FORMAT 	= "jpeg";
	
	/**
	 * Created and started by getContentQueue on first use, so stop() only stops it if something
	 * needed it.
	 */
	private ContentQueue 							contentQueue = null;
	private PageImageLoader 						imageLoader = null;
	/**
	 * Attributes collected per attachment id until a fileName makes content creation possible; the
	 * constructor replaces this with a synchronized map.
	 */
	private Map<String, Map<String,Object>>			pendingAttachments = null;
	/**
	 * Ids whose upload or conversion was cancelled; processAttachments will not create content for
	 * them again if late attribute changes arrive.
	 */
	private List<String>								cancelledAttachmentIds = new ArrayList<String>();
	/**
	 * Counter appended by getNextContentId so ids made in the same millisecond still differ.
	 */
	private int										nextContentCount = 0;
	/**
	 * Cap compared with the content queue's current size in uploadDocuments; files past the cap
	 * are skipped without any message.
	 */
	private int 									MAX_DOCUMENTS = 10;
	/**
	 * Id of an upload to activate as soon as its pageCount arrives; it is cleared once activated
	 * or when its upload or conversion is cancelled.
	 */
	private String 									shareImmediatelyContentId = null;
	private DefaultCommandDispatcher				attachmentControllerDispatcher = null;
	private boolean								isSlideViewerDropSource = false;
	/**
	 * Ids added from this client; only these can raise the server conversion error dialog.
	 */
	private List<String>							uploadedAttachmentsThisSession = null;
	/**
	 * Shared by every map write made here; it only logs failures, so a rejected write leaves local
	 * state as it was.
	 */
	private Rtc4webRequestHandler					requestHandler = new Rtc4webRequestHandler();
	/**
	 * Stays true until the first ProcessUpdateCommand has finished, so the initial batch of "time"
	 * attributes does not flood the stream with upload messages.
	 */
	private boolean								firstUpdate = true;
	
	public AttachmentController() {
		super(CONTROLLER_ID);

		// Wrapped because these collections are used both by commands run through the dispatcher
		// and by public upload and cancel methods.
		pendingAttachments = Collections.synchronizedMap(new HashMap<String,Map<String,Object>>());
		cancelledAttachmentIds = Collections.synchronizedList(new ArrayList<String>());
		uploadedAttachmentsThisSession = new ArrayList<String>();
	}
	
	/**
	 * Only writes the map entry; the local name changes when the "name" update comes back through
	 * processUpdateAttachment.
	 */
	public void requestNameChange(String contentName, AttachmentContent content){
		updateMapEntryByPrefix(ATTACHMENT_MAP, content.getId(),"name",contentName, requestHandler);
	}
	
	/**
	 * Starts the page image loader and command dispatcher and registers the notification handler.
	 * 
	 * @see com.ibm.rtc.meetings.core.AbstractRtc4webController#init(com.ibm.rtc.meetings.core.Session)
	 */
	public void init(Session session) {
		super.init(session);
		
		// The loader needs the session's notification center, so it is built here and not in the
		// constructor; the space id and hash code keep thread names of separate instances apart.
		imageLoader = new PageImageLoader("Image Loader " + session.getSpaceId() + " " + hashCode(), session.getNotificationCenter());
		imageLoader.start();
		attachmentControllerDispatcher = new DefaultCommandDispatcher("Attachment Controller");
		
		// One handler serves all six notification types and picks its action by comparing the type
		// string.
		NotificationHandler handler = new NotificationHandler();
		getSession().getNotificationCenter().addNotificationListener("RequestNextPage", handler);
		getSession().getNotificationCenter().addNotificationListener("RequestPreviousPage", handler);
		getSession().getNotificationCenter().addNotificationListener("RequestPageEvent", handler);
		getSession().getNotificationCenter().addNotificationListener("cleanRoom", handler);
		getSession().getNotificationCenter().addNotificationListener("cleanLibrary", handler);
		getSession().getNotificationCenter().addNotificationListener("ContentActive", handler);
	}
	
	public CommandDispatcher getCommandDispatcher() {
		return this.attachmentControllerDispatcher;
	}
	
	/**
	 * Stops the queue, loader and dispatcher and flags downloaded content for deletion.
	 */
	public void stop() {
		// Each worker is checked for null because init may not have run and the queue is only
		// created on demand.
		if(contentQueue != null) {
			contentQueue.stop();
		}
		if( imageLoader != null) {
			imageLoader.stop();
		}
		if (attachmentControllerDispatcher != null)
			attachmentControllerDispatcher.stop(false);
		
		// Runs after the workers are stopped so no new files are being written while the directory
		// tree is walked.
		flagContentForDeletion();
	}
	
	/*
	 * Flags the content stored in the meetings home directory for deletion when the
	 * application exits.
	 */
	private void flagContentForDeletion() {
		if(logger.isLoggable(Level.FINER))
			logger.entering(AttachmentController.class.getName(), "flagContentForDeletion");
		
		File roomsDirectory = PreferencesUtil.getMeetingsHomeDirectory();
		if(logger.isLoggable(Level.FINER))
			logger.finer("Sametime Rooms Directory Path: " + roomsDirectory.getAbsolutePath()); //$NON-NLS-1$

		// listFiles gives null when the home directory is missing or unreadable, in which case
		// nothing is flagged.
		File[] files = roomsDirectory.listFiles();
		if(files != null)
			for (File f : files) {
				// Top-level entries are space directories; plain files at this level are left
				// alone.
				if (f.isDirectory()) {
					// Non-empty space directories are walked with isContentDirectory false, so
					// loose files directly inside them are kept; only content directories below
					// lose their files.
					if(f.listFiles().length>0)
						recurseContentDirectory(f, false);
					else
						f.deleteOnExit(); //empty parent space directory, might as well remove it too
				}
			}
		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(), "flagContentForDeletion");
	}
	
	/**
	 * Walks a directory tree and schedules files for deletion at exit only once a content
	 * directory has been entered; a content directory is one whose name holds only digits and
	 * underscores, such as "12345_0" from getNextContentId, and that status is inherited by
	 * everything below it.
	 */
	private void recurseContentDirectory(File f, boolean isContentDirectory) {
		if(logger.isLoggable(Level.FINER))
			logger.entering(AttachmentController.class.getName(), "recurseContentDirectory", f.getAbsolutePath()); //$NON-NLS-1$
		File[] files = f.listFiles();
		for (int i=0;i<files.length;i++) {
			//Files inside a content directory (or below one) are always deleted
			if (files[i].isFile() && isContentDirectory) {
				if(logger.isLoggable(Level.FINER))
					logger.finer("Deleting File " + files[i].getAbsolutePath()); //$NON-NLS-1$
				files[i].deleteOnExit();
			} else if (files[i].isDirectory()) {
				if(logger.isLoggable(Level.FINER))
					logger.finer("Recursing Content Directory " + files[i].getAbsolutePath()); //$NON-NLS-1$
				boolean isNextContentDirectory = Pattern.matches("^[0123456789_]+$",files[i].getName()); //$NON-NLS-1$
				if(logger.isLoggable(Level.FINER))
					logger.finer("Directory Name (" + files[i].getName() + ") isContentDirectory Result: " + isNextContentDirectory); //$NON-NLS-1$ //$NON-NLS-2$
				// The flag is passed down with OR, so subdirectories of a content directory are
				// treated as content whatever their names.
				recurseContentDirectory(files[i], isContentDirectory || isNextContentDirectory);
			}
		}
		// Only a directory that was already empty when listed is flagged itself; directories that
		// hold flagged files are not, since deleteOnExit only schedules the removal.
		if(files.length == 0) {
			f.deleteOnExit();
		}

		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(), "recurseContentDirectory"); //$NON-NLS-1$
	}
	
	public void setSlideViewerDropSource( boolean active )
	{
		isSlideViewerDropSource = active;
	}
	
	public boolean isSlideViewerDropSource()
	{
		return isSlideViewerDropSource;
	}
	
	public PageImageLoader getPageImageLoader( ){
		return imageLoader;
	}
	
	/**
	 * Unknown ids and non-slides content are ignored; for slides the content is activated before
	 * the page request so the page change applies to shared content.
	 */
	public void presentPage( final String contentId, int pageNumber){
		Content content = getSession().getContentController().
				 getContentWithId(contentId);
		if(content != null && content.getType() == "Slides"){
			SlidesContent slides = (SlidesContent)content;
			slides.activateRequest();
			requestPageChange(slides, pageNumber);
		}
	}
	
	public void requestNextPageForActiveSlides(){
		Content content = getSession().getContentController().getActiveContent();
		
		if(content != null && content.getType() == "Slides"){
			SlidesContent slides = (SlidesContent)content;
			// Out-of-range results are handled in requestPageChange; on the last page, for
			// example, pageCount + 1 fails its range check and no map write is made.
			int pageNumber = slides.getActivePageNumber() + 1;
			
			requestPageChange(slides, pageNumber);
		}
	}

	public void requestPreviousPageForActiveSlides(){
		Content content = getSession().getContentController().getActiveContent();
		
		if(content != null && content.getType() == "Slides"){
			SlidesContent slides = (SlidesContent)content;
			// On page 1 this gives 0, which skips the map write and leaves only the activate
			// request for non-presenters.
			int pageNumber = slides.getActivePageNumber() - 1;
				
			requestPageChange(slides, pageNumber);
		}
	}
	

	public void requestPageChange( SlidesContent content, int pageNumber){
		// Valid pages run from 1 to getPageCount(); anything else skips the server write but still
		// falls through to the activate request below.
		if(pageNumber > 0 && 
				pageNumber <=  content.getPageCount()){
			// update the active page
			// this is the server state for the page
			// when content first loads it comes from here
			updateMapEntryByPrefix(ATTACHMENT_MAP, content.getId(),
					"currentPage", Long.toString(pageNumber), requestHandler);
		}
		
		// let the user know they've requested this page
		// so that any other clients that have gotten the update will
		// see that they've asked for the page
		if(!content.isPresenter()){
			content.activateRequest();
		} 
	}
	
	public void removeAttachment(AttachmentContent content) {
		if(logger.isLoggable(Level.FINE))
			logger.fine("Remove: " + content.getUrl()); //$NON-NLS-1$
		// The content is only marked inactive here; it leaves the local library when
		// processAttachments sees the removal of its fileName key.
		content.setActive(false);
		PostMethod put = new PostMethod( getAttachmentUrlBase() + "/" + content.getId()); //$NON-NLS-1$
		// The delete verb travels as a form field on a POST to the attachment's own URL, and the
		// null handler means the response is not examined.
		NameValuePair[] nameValueForm = { 
			new NameValuePair("method", "delete") //$NON-NLS-1$ //$NON-NLS-2$
		};
		put.setRequestBody(nameValueForm);
		getSession().getHttpClientManager().post(put, null);
	}
	
	protected void processUpdate(Update update) {
		// The actual work is posted as a command to the dispatcher created in init, so updates
		// must not reach this controller before init has run.
		if(update.getContainerNameList().contains(ATTACHMENT_MAP))
		{
			attachmentControllerDispatcher.postCommand (new ProcessUpdateCommand(update));
		}
	}
	
	class NextPageRequestHandler extends NotificationAdapter {
		
		@Override
		public void notification(Notification notification){
			// Calls the page step for any notification it receives, whatever its type.
			requestNextPageForActiveSlides();
		}	
	}
	
	class PreviousPageRequestHandler extends NotificationAdapter {
		
		@Override
		public void notification(Notification notification){
			requestPreviousPageForActiveSlides();
		}	
	}
	
	class DeleteContentHandler extends NotificationAdapter {
		@Override
		public void notification(Notification notification){
			handleDeleteContent();
		}	
	}

	class PresentPageRequestHandler extends NotificationAdapter {
		
		@Override
		public void notification(Notification notification){
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String,String>)notification.getData();
			// Expects string values under "ContentId" and "PageNumber"; a missing or non-numeric
			// page number makes parseInt throw NumberFormatException.
			presentPage(data.get("ContentId"), Integer.parseInt(data.get("PageNumber"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Handler for notifications to AttachmentController.
	 */
	class NotificationHandler extends NotificationAdapter {
		@Override
		public void notification(Notification notification){
			if (notification.getType().equals("RequestNextPage")){ //$NON-NLS-1$
				requestNextPageForActiveSlides();
			} else if (notification.getType().equals("RequestPreviousPage")){ //$NON-NLS-1$
				requestPreviousPageForActiveSlides();
			} else if (notification.getType().equals("RequestPageEvent")) { //$NON-NLS-1$
				@SuppressWarnings("unchecked")
				Map<String, String> data = (Map<String,String>)notification.getData();
				presentPage(data.get("ContentId"), Integer.parseInt(data.get("PageNumber"))); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (notification.getType().equals("cleanRoom") || //$NON-NLS-1$
						notification.getType().equals("cleanLibrary")){ //$NON-NLS-1$
				handleDeleteContent();
			} else if (notification.getType().equals("ContentActive") && notification.getData() instanceof SlidesContent){ //$NON-NLS-1$
				SlidesContent slidesContent = (SlidesContent)notification.getData();
				sendSharingMessage(slidesContent);
			}
		}	
	}
	
	@SuppressWarnings("unchecked")
	protected void processAttachments(Update update){
		Map<String,Object>			data = null;
		String						attributeName = null;
		String						attachmentId = null;
		String						value = null;
		
		try {
			
			
			for (OperationMemento memento : (List<OperationMemento>) (List) update.getOperationsForContainer(ATTACHMENT_MAP)){
				if(logger.isLoggable(Level.FINEST))
					logger.finest("Processing RTC Updates - Updates Found");
				
				// The key prefix is the attachment id, which is also the content id used by the
				// content controller.
				attachmentId = getKeyPrefix(memento.getKey());
				
				AttachmentContent content = 
					(AttachmentContent)getSession().getContentController().
						getContentWithId(attachmentId);
				
				if(memento.isRemove()) {
					// fileName is the attribute content creation depends on, so only its removal
					// removes the content; removals of other attributes are skipped.
					if(memento.getKeySuffix().equals("fileName")){ //$NON-NLS-1$
						if(logger.isLoggable(Level.FINEST))
							logger.finest("Removing Attachment");
						processRemoveAttachment(content, attachmentId);
					}
					continue;
				}
				
				if(memento.isMapRemoval() && memento.getContainerName().equals(ATTACHMENT_MAP)) {
					if(logger.isLoggable(Level.FINEST))
						logger.finest("Removing Attachment Map");
					getSession().getContentController().removeMapLocally(ATTACHMENT_MAP);
					continue;
				}
				
				attributeName = getKeySuffix(memento.getKey());
				value = memento.getValue();
				if(logger.isLoggable(Level.FINEST))
					logger.finest("Attribute K/V [" + memento.getKeyPrefix() + "]:  (" + attributeName + ", " + value + ")");
				
				if(memento.isChange()){				
					// Example: owner, name and fileName arrive for a new id in that order; the
					// first two only fill the pending map and return null from
					// createAttachmentContent, and the fileName change creates the content with
					// all three.
					if(content == null){
						if(logger.isLoggable(Level.FINEST))
							logger.finest("Attachment was null, still creating new Attachment Content");
						
						// Keeps a cancelled upload from being brought back by attribute changes
						// that arrive after its local removal.
						if(!cancelledAttachmentIds.contains(attachmentId)){
							if(logger.isLoggable(Level.FINEST))
								logger.finest("Attachment has not been cancelled");
							data = getPendingAttachmentData(attachmentId);
							
							if(logger.isLoggable(Level.FINEST))
								logger.finest("Adding K/V to pending data object");
							data.put(attributeName, value);	
							
							// Only fileName, id, name, type, owner and the File entry are read
							// from pending data, so any other attribute that arrives before
							// fileName is not applied to the new content.
							createAttachmentContent(data, update.isRefresh());		
						}	
					} else {
						if(logger.isLoggable(Level.FINEST))
							logger.finest("Attachment wasn't null, updating attribute");
						processUpdateAttachment(content, attributeName, value);
					}
				}
			}
		} catch(Exception ex) {
			logger.severe("Error processing update in AttachmentController::" + ex);
		}
	}
	/**
	 * Returns the existing pending map for the id or makes one seeded with "id"; the check and put
	 * happen under this object's lock, which the uploadDocuments methods also hold.
	 */
	protected synchronized Map<String, Object> getPendingAttachmentData(String attachmentId){
		if(logger.isLoggable(Level.FINER))
			logger.entering(AttachmentController.class.getName(),
				"getPendingAttachmentData", attachmentId);
	
		Map<String, Object> data = null;
		
		if(!pendingAttachments.containsKey(attachmentId)){
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Creating new entry in pending attachments");
			data = new HashMap<String, Object>();
			data.put("id", attachmentId);
			pendingAttachments.put(attachmentId, data);
		} else {
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Pending attachment already created");
			data = pendingAttachments.get(attachmentId);
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(),
				"getPendingAttachmentData", data);
		
		return data;
	}

	/**
	 * Returns null and leaves the pending data in place when no fileName has arrived yet.
	 */
	protected AttachmentContent createAttachmentContent(Map<String,Object> data, boolean refresh){
		if(logger.isLoggable(Level.FINEST))
			logger.entering(AttachmentController.class.getName(),
				"createAttachmentContent", new Object[] {data, Boolean.valueOf(refresh)});
		
		AttachmentContent content = null;
		if(data.containsKey("fileName")){
			String fileName = (String)data.get("fileName");
			String attachmentID = (String)data.get("id");
			
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Data contains fileName - " + fileName + " with attachmentID: " 
						+ attachmentID);
			
			// addAttachmentContent writes name before fileName, so for local uploads the name is
			// already pending by the time this runs.
			String name = fileName;
			// Note that at this point we expect the name attribute either to
			// already exist or to have the same value as the filename property
			// (see addAttachmentContent). This does allow for a corner case where we're asked to
			// add a content item with a value for the name entry but where
			// these has not yet been any update yet to the other entries (fileName and id) and
			// then the name attribute arrives after the fileName attribute. The following condition
			// would pick up the fileName property, not the name property that was actually expected.
			if(data.containsKey("name"))
				name = (String)data.get("name");
			
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Attachment name: " + name);
			
			// Convertible files become slides,
			// everything else is plain attachment content
			if(isConvertable(fileName)){
				if(logger.isLoggable(Level.FINER))
					logger.finer("Creating new SlidesContent object");
				content = new SlidesContent();
			} else {
				if(logger.isLoggable(Level.FINER))
					logger.finer("Creating new AttachmentContent");
				content = new AttachmentContent();
			
			}
			
			//if the content item is "LLFiles" or "LCFiles" it already exists in the library
			if(data.containsKey("type")) {
				String type = (String)data.get("type");
				if(type.equalsIgnoreCase("LLFiles") || type.equalsIgnoreCase("LCFiles"))
					content.setIsLocalFile(false);
				else
					content.setIsLocalFile(true);
			}
			
			
			String urlBase = getAttachmentUrlBase() + "/" + attachmentID; //$NON-NLS-1$
			
			if(logger.isLoggable(Level.FINER))
				logger.finer("Setting URL base: " + urlBase);
			
			content.init(attachmentID, name, urlBase, this);
			content.setFileName(fileName);
			
			if(data.containsKey("owner")){
				content.setOwner((String)data.get("owner"));
			}
			
			// Refreshed content is not marked new, so a reload does not flag every document as
			// just added.
			if(!refresh)
				content.setNewContent(true);
			// Slides become ready in processUpdateAttachment once a pageCount of at least 1
			// arrives.
			content.setReady(false);
			content.setExportable(true);
			
			
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Removing from pending attachments");
			// Dropped before addContent, so later attributes for this id go to
			// processUpdateAttachment instead of a stale pending map.
			pendingAttachments.remove(attachmentID);
			
			File localFile = null;
			// now see if this is file still to upload
			if(data.containsKey(File.class.getName())) {
				if(logger.isLoggable(Level.FINER))
					logger.finer("data contains File object, retrieving");
				localFile = (File) data.get(File.class.getName());
			}
			
			if(localFile != null){
				if(logger.isLoggable(Level.FINER))
					logger.finer("Attachment was a locally added file, uploading");
				// The upload is queued before the content is added to the controller.
				uploadAttachmentFile(content, localFile);
			}
			
			// A local timestamp until the server's "time" attribute replaces it.
			content.setUploadDateTime(System.currentTimeMillis());
			
			getSession().getContentController().addContent(content);
		} else {
			if(logger.isLoggable(Level.FINEST))
				logger.finest("File Name hasn't been added yet");
		}
		
		if(logger.isLoggable(Level.FINEST))
			logger.exiting(AttachmentController.class.getName(),
				"createAttachmentContent");
		
		return content;
	}
	/**
	 * Publishes the file size to the map first, marks the content as local with its file, then
	 * hands it to the content queue for upload.
	 */
	public void uploadAttachmentFile(final AttachmentContent content, File file){
		if(logger.isLoggable(Level.FINER))
			logger.entering(AttachmentController.class.getName(),
				"uploadAttachmentFile", content.getName());	
		
		updateMapEntryByPrefix(AttachmentController.ATTACHMENT_MAP, 
				content.getId(), "fileSize", Long.toString(file.length()), requestHandler ); //$NON-NLS-1$
					
		content.setLocalFile(file);
		content.setLocal(true);
	
		if(logger.isLoggable(Level.FINER))
			logger.finer("Uploading Attachment");	
		
		getContentQueue().uploadAttachmentFile(content);
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(), "uploadAttachmentFile");
	}
	
	/**
	 * The document may be null when no content exists for the id; removeContent is still called
	 * with the id so any partly added state is cleared.
	 */
	protected void processRemoveAttachment(Attachment existingDocument,
			String attachmentId){
		// If this is an active presentation we need to remove the 
		// page images in the preload queue
		if(existingDocument != null &&
				existingDocument.getType().equals("Slides")){
			getPageImageLoader().removePreloadImages((Slides)existingDocument);
		}
		// remove the content, which will send notifications for the view even if
		// the slide viewer is not currently open
		getSession().getContentController().
			removeContent(attachmentId);
	}
	
	/**
	 * Applies one changed attribute to existing content and always ends with updateContent, even
	 * for attribute names it does not recognise.
	 */
	protected void processUpdateAttachment(AttachmentContent content, String attributeName, String value){
		if( logger.isLoggable(Level.FINER))
			logger.entering( AttachmentController.class.getName(), "processUpdateAttachment", new Object[] { content.getName(), attributeName, value });
		
		if(attributeName.equals("pageCount")){
			if (content.getType().equals("Slides")) {
				// Pages are built before the ready check, so a pageCount of 0 leaves the content
				// not ready.
				buildPages((SlidesContent)content, Integer.parseInt(value), JPEG_FORMAT);
				if(((SlidesContent)content).getPageCount() >= 1){
					content.setReady(true);
					// A progress of 0.2 marks the conversion as started when no progress value had
					// been set.
					if(content.getSlidesProgress() == 0.0)
						content.setSlidesProgress(0.2);
					
					if(shareImmediatelyContentId != null && 
						shareImmediatelyContentId.equals(content.getId())){
						if(logger.isLoggable(Level.FINE))
							logger.fine("Content is ready to be shared and the content ID matches the shareImmediately ID, activating content");
						// The pending share is cleared whether or not activation was needed, so it
						// fires only once.
						if(!content.isActive())
							content.activateRequest();
						shareImmediatelyContentId = null;
					}
				}
			}
		} else if(attributeName.equals("owner")){
			content.setOwner(value);	
		} else if (attributeName.equals("uploadCancelled")) {
			content.setUploadCancelled( Boolean.parseBoolean(value));
			// Recording the id keeps processAttachments from recreating the content if more
			// attribute changes arrive after it is removed.
			if(content.isUploadCancelled())
				cancelledAttachmentIds.add(content.getId());
			
			if(shareImmediatelyContentId != null && 
				content.getId().equals(shareImmediatelyContentId)){
				if(logger.isLoggable(Level.FINE))
					logger.fine("Upload is cancelled, content was meant to be shared immediately, " +
							"setting shareImmediatelyContentId to null.");
				shareImmediatelyContentId = null;
			}
				
		} else if(attributeName.equals("conversionCancelled")) {
			content.setConversionCancelled( Boolean.parseBoolean(value));
			if(content.isConversionCancelled())
				cancelledAttachmentIds.add(content.getId());
			if(shareImmediatelyContentId != null && 
				content.getId().equals(shareImmediatelyContentId)){
				if(logger.isLoggable(Level.FINE))
					logger.fine("Conversion is cancelled, content was meant to be shared immediately, " +
							"setting shareImmediatelyContentId to null.");
				shareImmediatelyContentId = null;
			}
		} else if(attributeName.equals("name")){
			content.setName(value);	
		} else if(attributeName.equals("fileName")){
			content.setFileName(value);		
		} else if(attributeName.equals("uploadProgress")){
			content.setUploadProgress(Double.parseDouble(value));
			if(content.getUploadProgress() == 1.0){
				content.setExportable(true);
			}
		} else if(attributeName.equals("currentPage")){
			if (content.getType().equals("Slides")) {
				SlidesContent slides = (SlidesContent)content;
				// Sets the active page and preloads its images only when the slides are active and
				// already have pages.
				slides.setActivePage(Integer.parseInt(value));
				if(slides.getPageCount() > 0 &&
					slides.isActive()){
						getPageImageLoader().preloadImages(slides);
				}
			}
		 } else if(attributeName.equals("complete")){
			if(content.getType().equals("Slides")) {
				SlidesContent slides = (SlidesContent)content;
				// Only a true value changes state; "false" leaves progress and thumbnails as they
				// were.
				if(Boolean.parseBoolean(value)){
					
					if(logger.isLoggable(Level.FINE))
						logger.fine("Thumbnails available for: " + content.getName());
					
					slides.setSlidesProgress(1.0);
					slides.setThumbnailsAvailable(true);
				}	
			}
		 } else if(attributeName.equals("time")) {
			 content.setUploadDateTime(Long.parseLong(value));
			 
			 	// Suppressed during the first batch and when the session optimises for large
			 	// meetings.
			 	if(!firstUpdate && !getSession().getOptimizeForLargeMeeting())
					sendContentUploadedMessage(content);	 
		
		} else if(attributeName.equals("fileSize")){
			if(content instanceof AttachmentContent)
			{
				content.setFileSize(Double.parseDouble(value));
			}
		} else if(attributeName.equals("serverConverted")) {
			if(content instanceof SlidesContent)
			{
				((SlidesContent) content).setLocallyConverted(!Boolean.parseBoolean(value));
			}
		} else if(attributeName.equals("error")) {
			AttachmentContent attachmentContent = content;
			// Only the owner is told, and showServerConversionError further limits this to uploads
			// added from this client.
			if (attachmentContent.getOwner().equals(getSession().getUserName()))
				showServerConversionError(attachmentContent.getId(), value);
		} else if(attributeName.equals("type")) {
			AttachmentContent attachmentContent = content;
			
			//if the content item is "LLFiles" or "LCFiles" it already exists in the library
			if(value.equalsIgnoreCase("LLFiles") || value.equalsIgnoreCase("LCFiles"))
				attachmentContent.setIsLocalFile(false);
			else
				attachmentContent.setIsLocalFile(true);
		}
		
		getSession().getContentController().updateContent(
				content);
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(), "processUpdateAttachment");
	}
	
	private void showServerConversionError(String contentId, String errorMessage)
	{
		if(logger.isLoggable(Level.FINE))
			logger.fine("Error Converting file on the server - " + errorMessage);
		
		if (uploadedAttachmentsThisSession.contains(contentId)) {
			// SWT widgets must be created on the UI thread, so the dialog is queued with
			// asyncExec; the server's error text is only logged, and the dialog shows fixed
			// messages.
			Display.getDefault().asyncExec( new Runnable() {
				public void run() {
					new MeetingMessageDialog(Display.getDefault().getActiveShell(), Messages.content_convert_failed_title, Messages.content_convert_failed_label, 1, new String[] { MeetingMessageDialog.OK }, 0, 16384).open();
				}
			});
		}
	}
	
	/**
	 * Pages are numbered from one more than the current count, so repeated pageCount updates only
	 * add new pages; with 3 pages and a value of 5 it creates pages 4 and 5, and a smaller value
	 * adds nothing and removes nothing.
	 */
	protected void buildPages(SlidesContent slides, long pageCount, String imageFormat){
		File localPageImagePath = new File( 
				getSession().getBaseDirectory() + 
				"/" + slides.getId() + "/" + imageFormat); //$NON-NLS-1$ //$NON-NLS-2$
		slides.setLocalPageImagePath(localPageImagePath);
		for(int i = slides.getPageCount() + 1; i <= pageCount; i++){
			createPage(slides, i, imageFormat);
		}
	}
	
	protected void createPage(SlidesContent content, int pageNumber, String imageFormat){

		if(logger.isLoggable(Level.FINE))
			logger.fine("Create " + content.getName() + " Page " + pageNumber);
		
		Page thePage = new Page(content, "Page " + pageNumber, "Page " + pageNumber, pageNumber);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		thePage.setPageImage(createCacheImage(content.getId(), pageNumber, imageFormat));
		
		content.addPage(thePage);
		
		// check to see if the image is already in the cache
		// if so, we have to notify the view of the pages existence
		// since the preloader does not.
		if(thePage.getPageImage().isFetched()){
			getNotificationCenter().notify(thePage, "PageImageAvailable", thePage);
		}
	}
	

	public File getCacheFile( String sid, int pageNumber , String imageFormat){
		String template = getImageIdTemplate(sid, pageNumber, imageFormat);
		Object[] tArgs = getImageIdTemplateArgs(pageNumber);
		return getCacheFile(template, tArgs );
	}
	
	public File getThumbnailCacheFile( String sid, int pageNumber , String imageFormat){
		String template = getThumbnailImageIdTemplate(sid, pageNumber, imageFormat);
		Object[] tArgs = getImageIdTemplateArgs(pageNumber);
		return getCacheFile(template, tArgs );
	}
	
	/**
	 * Example: id "12345_0", page 3 gives template "12345_0/jpeg/page{0}.jpg" and argument "0002",
	 * so the file is the session base directory plus "/12345_0/jpeg/page0002.jpg".
	 */
	protected File getCacheFile( String template, Object[] tArgs ){
		File file = null; 
		String id = getImageId( template, tArgs);
		// build a file path hierarchy according to the id
		file = new File( getSession().getBaseDirectory() + "/" + id); //$NON-NLS-1$
		return file;
	}
	
	/**
	 * MessageFormat fills the {0} placeholder with the page argument built by buildPageNumber.
	 */
	protected String getImageId( String template, Object[] tArgs){
		String id = null;
		MessageFormat fmt = new MessageFormat ( template );
		id = fmt.format( tArgs );
		return id;
	}
	
	protected Object[] getImageIdTemplateArgs(int pageNumber){
		Object[] tArgs = new Object[1];
		// the json is 1 based, but this isn't
		tArgs[0] = buildPageNumber(pageNumber);
		return tArgs;
	}
	
	protected String getImageIdTemplate(String documentId,  int pageNumber, String imageFormat){
		String template = null;
		Object[] tArgs = getImageIdTemplateArgs(pageNumber);
		// Page 1 has an empty argument and keeps the "jpeg" extension, giving "page.jpeg"; every
		// later page gets a four-digit suffix and "jpg".
		String extension = imageFormat;
		if(imageFormat.equalsIgnoreCase(JPEG_FORMAT) &&
				!tArgs[0].equals(""))  //$NON-NLS-1$
			extension = "jpg"; //$NON-NLS-1$
		template = documentId + "/" + imageFormat + "/page{0}." + extension;  //$NON-NLS-1$//$NON-NLS-2$
		return template;
	}
	
	protected String getThumbnailImageIdTemplate(String documentId,  int pageNumber, String imageFormat){
		String template = null;
		Object[] tArgs = getImageIdTemplateArgs(pageNumber);
		String extension = imageFormat;
		if(imageFormat.equalsIgnoreCase(JPEG_FORMAT) &&
				!tArgs[0].equals(""))  //$NON-NLS-1$
			extension = "jpg"; //$NON-NLS-1$
		// Example: page 3 of "12345_0" gives "12345_0/thumbnail/thumbnail0002.jpg", and page 1
		// gives "12345_0/thumbnail/thumbnail.jpeg".
		template = documentId + "/thumbnail/thumbnail{0}." + extension;  //$NON-NLS-1$
		return template;
	}
	protected String getImageUrl(String template, Object[] tArgs){
		String url = null;
		// The same relative template as the cache file, so each image's URL and local path end in
		// the same segment.
		String urlTemplate = getAttachmentUrlBase() + "/" + template; //$NON-NLS-1$
		MessageFormat fmt = new MessageFormat ( urlTemplate );
		url = fmt.format( tArgs );
		return url;
	}
	
	/**
	 * Links a page's download URL to its local cache file; any exception, such as a malformed URL,
	 * is printed and the image is returned partly set, or null if the constructor itself failed.
	 */
	protected CacheImage createCacheImage(String sId, int pageNumber, String imageFormat) {
		CacheImage proxy = null;
		String template = getImageIdTemplate(sId, pageNumber, imageFormat);
		Object[] tArgs = getImageIdTemplateArgs(pageNumber);
		File file = getCacheFile(template, tArgs );
		try{
			proxy = new SlidesCacheImage(getSession());
			proxy.setImageId(getImageId(template, tArgs));
			proxy.setUrl(new URL(getImageUrl(template, tArgs)));
			proxy.setCacheFile(file);	
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return proxy;
	}
	/**
	 * The json for the server starts with pages at an index 1
	 * this file has an index that starts at 0
	 */
	protected String buildPageNumber(int pageNumber){
		String absNumber = ""; //$NON-NLS-1$
		if(pageNumber > 1){
			absNumber = "000" + Integer.toHexString(pageNumber - 1); //$NON-NLS-1$
			absNumber = absNumber.substring(absNumber.length() - 4);
		}
		return absNumber;
	}

	protected String getAttachmentUrlBase()
	{
		return ContentUrl.getUrlBase( getSession() );
	}

	public void preloadImages( Slides slides){
		getPageImageLoader().preloadImages(slides);
	}
	
	public void preloadAllImages( Slides slides){
		getPageImageLoader().preloadAllImages(slides);
	}
	
	protected void removePreloadImages( Slides slides){
		getPageImageLoader().removePreloadImages(slides);
	}
	
	/**
	 * True when the content queue can convert the file either locally or on the server; either way
	 * the item is created as slides.
	 */
	protected boolean isConvertable(String url){
		return getContentQueue().localConversionSupported(url) ||
			   getContentQueue().serverConversionSupported(url);
	}
	
	protected void handleDeleteContent(){
		// Posts the delete verb to the base URL without an id, which is what the cleanRoom and
		// cleanLibrary notifications ask for.
		PostMethod m = new PostMethod( getAttachmentUrlBase() );
		NameValuePair[] nameValueForm = { 
				new NameValuePair("method", "delete") //$NON-NLS-1$ //$NON-NLS-2$
		};
		m.setRequestBody(nameValueForm);
		getSession().getHttpClientManager().post(m, null);
	}
	
	// put a message in the stream when this content item is added to the meeting library
	protected void sendContentUploadedMessage( final AttachmentContent content )
	{
		// TextProcessor.process prepares the name for bidirectional display before it is placed
		// into the message.
		final String processedDocumentName 	= TextProcessor.process(content.getName());
		final String ownerId 				= content.getOwner();
		final String ownerDislayName 		= getSession().getDisplayNameProvider().getDisplayNameForUser( ownerId );
		final String msg 					= NLS.bind(Messages.document_added_specific_file_stream_message, ownerDislayName, processedDocumentName);
		
    	// The message carries the upload time as its timestamp, so it is placed where the upload
    	// happened and not where it was received.
    	final SystemNotification notification = 
    		new SystemNotification( "system", 
    				msg, content.getUploadDateTime());
    	String path = DocumentActivator.getDefault().getImagePathForFile(STREAM_IMAGE_FILENAME);
    	if( path != null )
    		notification.setImagePath(path);
    	getSession().getNotificationCenter().
    		notify("system", "createSystemMessage", notification);
	}
	
	// put a message in the stream when this content item is shared
	protected void sendSharingMessage( final SlidesContent content )
	{
		final String processedDocumentName 	= TextProcessor.process(content.getName());
		final String presenterDislayName 	= content.getPresenterDisplayName();
		final String msg 					= NLS.bind(Messages.sharing_transcript_message, presenterDislayName, processedDocumentName);
			
		final SystemNotification notification = 
	    	new SystemNotification( "system", 
	    			msg, content.getSharingTime());
		String path = DocumentActivator.getDefault().getImagePathForFile(STREAM_IMAGE_FILENAME);
		if( path != null )
			notification.setImagePath(path);
		getSession().getNotificationCenter().
				notify("system", "createSystemMessage", notification);
	}
	
	/**
	 * Creates and starts the queue the first time any caller needs it; the inner call returns the
	 * field just assigned.
	 */
	protected ContentQueue getContentQueue(){
		if(contentQueue == null){
			contentQueue = new ContentQueue(getSession());
			getContentQueue().start();
		}
		return contentQueue;
	}
	
	public synchronized String getNextContentId(){
		// Ids look like "12345_0": millisecond time, an underscore and the counter, which also
		// matches the digit-and-underscore pattern recurseContentDirectory uses to find content
		// directories.
		return Long.toString(System.currentTimeMillis()) + "_" + Integer.toString(nextContentCount++); //$NON-NLS-1$
	}
	
	public void cancelUpload(AttachmentContent doc){
		// The local flag and the cancelled id are recorded before anything is sent, so updates
		// that arrive during the cancel cannot recreate the content.
		doc.setUploadCancelled(true);
		cancelledAttachmentIds.add(doc.getId());
		
		// Other clients see uploadCancelled before the queue stops, the map entries are removed
		// and the content is dropped locally.
		updateMapEntryByPrefix(ATTACHMENT_MAP, doc.getId(),"uploadCancelled","true", requestHandler);
		getContentQueue().cancelUpload(doc);
		removeMapEntryByPrefix(ATTACHMENT_MAP, doc.getId(),requestHandler);
		processRemoveAttachment((Attachment)doc, doc.getId());	
	}
	
	public void cancelConversion(SlidesContent doc){
		doc.setConversionCancelled(true);
		cancelledAttachmentIds.add(doc.getId());
		
		updateMapEntryByPrefix(ATTACHMENT_MAP, doc.getId(),"conversionCancelled","true", requestHandler);
		getContentQueue().cancelConversion(doc);
		removeMapEntryByPrefix(ATTACHMENT_MAP, doc.getId(),requestHandler);
		processRemoveAttachment((Attachment)doc, doc.getId());
	}
	
	/**
	 * Each accepted file bumps the queue size before its id is made; with a size of 9 and three
	 * files, only the first is taken. The File is stored in pending data, and the content is
	 * created when the fileName write comes back through processAttachments.
	 */
	public synchronized void uploadDocuments( File [] attachments){
		for(int i = 0; i < attachments.length; i++) {
			File attachment = attachments[i];
			if(getContentQueue().getCurrentSize() < MAX_DOCUMENTS){
				getContentQueue().setCurrentSize(
						getContentQueue().getCurrentSize() + 1 );
				String aId = getNextContentId();
				getPendingAttachmentData(aId).
					put(File.class.getName(), attachment);
				addAttachmentContent(aId, attachment.getName());
			}
		}
	}
	
	public synchronized void uploadDocuments( File [] attachments, File fileToShareImmediately){
		for(int i = 0; i < attachments.length; i++) {
			File attachment = attachments[i];
			if(getContentQueue().getCurrentSize() < MAX_DOCUMENTS){
				getContentQueue().setCurrentSize(
						getContentQueue().getCurrentSize() + 1 );
				String aId = getNextContentId();
				Map<String, Object> pendingData = getPendingAttachmentData(aId);
				pendingData.put(File.class.getName(), attachment);
				
				// File.equals compares paths; if several files match, the last matching id wins.
				if(attachment.equals(fileToShareImmediately)){
					if(logger.isLoggable(Level.FINE))
						logger.fine("Sharing a file immediately, shareImmediatelyContentId:" +
								shareImmediatelyContentId);
					shareImmediatelyContentId = aId;
				}
				
				addAttachmentContent(aId, attachment.getName());
			}
		}
	}
	
	/**
	 * The file's name is used as both name and fileName; fileName is written last because it is
	 * the attribute that triggers content creation when the update returns.
	 */
	public void addAttachmentContent(String aId, String remoteURL){
		if(logger.isLoggable(Level.FINER))
			logger.entering(AttachmentController.class.getName(),
				"addAttachmentContent", new String[] {aId, remoteURL});	
		
		uploadedAttachmentsThisSession.add(aId);
		updateMapEntryByPrefix(
				ATTACHMENT_MAP, aId, "owner", getSession().getUserName(), requestHandler ); //$NON-NLS-1$		
		updateMapEntryByPrefix(
				ATTACHMENT_MAP, aId, "name", remoteURL, requestHandler ); //$NON-NLS-1$		
		updateMapEntryByPrefix(
				ATTACHMENT_MAP, aId, "fileName", remoteURL, requestHandler ); //$NON-NLS-1$
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(AttachmentController.class.getName(), "addAttachmentContent");
	}
	
	public void convertDocument(SlidesContent sContent){
		getContentQueue().convertDocument(sContent);
	}
	
	public boolean localConversionSupported(String fileName){
		return getContentQueue().localConversionSupported(fileName);
	}
	
	public boolean serverConversionSupported(String url){
		return getContentQueue().serverConversionSupported(url);
	}
	
	/**
	 * Delegates to the content queue, creating it if needed.
	 */
	public String getFileExtension(String fileName){
		return getContentQueue().getFileExtension(fileName);
	}
			
	private class ProcessUpdateCommand extends AbstractCommand {
		private Update update = null;
		
		public ProcessUpdateCommand( Update update ) {
			this.update = update;
		}
		
		/**
		 * The flag is cleared only after the first batch has been fully processed, including its
		 * "time" attributes.
		 */
		public void process() {
			processAttachments( update );
			if( firstUpdate )
			{
				firstUpdate = false;
			}
		}
	}
	
	/**
	 * Callback for map writes; success needs no action, and errors are only logged by
	 * handleRequestError.
	 */
	class Rtc4webRequestHandler implements RequestHandler {

		public void error(int responseCode, String responseText) {
			handleRequestError(responseCode, responseText);
		}

		public void success() {
			
		}
		
	}
	
	private void handleRequestError(int responseCode, String responseText) {
		logger.severe("Request to post to DocMap failed. Error code: " + responseCode + "; Error text: " + responseText);
	}
	
}
