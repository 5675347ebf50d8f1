/*
 * Shows the current page of a shared slide presentation in a scrollable canvas, with a thumbnail
 * strip above it that is collapsed by default. Page moves from keys, toolbar actions and thumbnail
 * clicks all go through requestPage. It acts only while this user is presenting: it asks the
 * presentation to change page and, if that page's image is not yet fetched, starts a timer that
 * draws a translucent overlay with a progress animation. When content arrives, renderContent runs
 * on the UI thread, cancels the overlay, renders the page image and re-applies size-to-fit.
 * createViewer must run before handleSessionAvailable, because the latter registers notification
 * listeners and drawing tools on the same canvas.
 */
package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.appkit.image.SlidesCacheImage;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.ImageCanvas;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.core.util.Size;
import com.ibm.rtc.meetings.documents.AttachmentController;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.Slides;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.tools.ui.AnnotationEraser;
import com.ibm.rtc.meetings.documents.tools.ui.Highlighter;
import com.ibm.rtc.meetings.documents.tools.ui.HighlighterViewer;
import com.ibm.rtc.meetings.documents.tools.ui.LaserPointer;
import com.ibm.rtc.meetings.documents.tools.ui.LaserViewer;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.IndeterminateProgressIndicator;
import com.ibm.rtc.meetings.ui.ProgressImageListener;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtc.meetings.ui.utils.UIUtils;
import com.ibm.rtc.meetings.viewer.AbstractViewer;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SlidesViewer extends AbstractViewer {

	private ImageCanvas imageCanvas = null;
	private Composite masterContainer = null;
	private ScrolledComposite scrollPane = null;
	/**
	 * Translucent white image drawn over the canvas while waiting; it is created lazily on the
	 * first paint and disposed in dispose().
	 */
	private Image overlaySpinneyImage = null;
	/**
	 * Latest animation frame handed over by the progress indicator; the paint listener draws it
	 * while isWaitingForImage is set.
	 */
	protected Image progressImage = null;
	private SlidesRecorder recorder = null;
	private Slides activePresentation = null;
	/**
	 * Set to true on the timer thread by ImageTimer and cleared by cancelDisplayWaitingImage; the
	 * paint listener and redrawImageCanvasWithOverlay read it to decide whether to draw the
	 * overlay.
	 */
	protected boolean isWaitingForImage = false;
	protected boolean isWandering = false;
	private static final Logger logger = Logger.getLogger(SlidesViewer.class.getName());
	private ScrolledThumbnailViewer scrolledThumbnailViewer;

	/**
	 * A fresh Timer is created for each wait; cancelDisplayWaitingImage cancels it and nulls it
	 * before any new one is made.
	 */
	protected Timer waitingTimer = null;
	protected IndeterminateProgressIndicator progressIndicator = null;
	protected int wanderingPageNumber;

	private DragSource slideDragSource = null;
	private DragSourceHandler slideDragSourceHandler = null;
	/**
	 * Tracks whether slideDragSourceHandler is currently attached, so enableDragAndDrop adds or
	 * removes it only when the state really changes.
	 */
	private boolean isDragSourceEnabled = false;
	/**
	 * Only file transfers are offered, matching dragSetData, which supplies a file path.
	 */
	private final Transfer[] supportedTransferTypes = 
    	{FileTransfer.getInstance()};
	
	//Listen for navigation keys at Display to catch shell
	//changes that 'steal focus' from viewer.
	private Listener displayKeyListener = null;

	/**
	 * Builds the widget tree: a form-layout container holding the thumbnail strip across the top
	 * and the scroll pane below it, with the image canvas as the scroll pane's content. Returns
	 * the container as the viewer's root control.
	 */
	public Control createViewer(Composite parent) {
		masterContainer = new Composite(parent, SWT.NONE);

		FormLayout containerLayout = new FormLayout();
		containerLayout.marginHeight = 0;
		containerLayout.marginWidth = 0;
		containerLayout.spacing = 5;
		masterContainer.setLayout(containerLayout);

		//ScrolledThumbnailViewer will be populated based on the visibility of the Thumbnail view 
		scrolledThumbnailViewer = new ScrolledThumbnailViewer(new ThumbnailSelectionHandler());
		scrolledThumbnailViewer.create(masterContainer); 

		FormData thumbnailViewerFormData = new FormData();
		thumbnailViewerFormData.top = new FormAttachment(0, 0);
		thumbnailViewerFormData.left = new FormAttachment(0, 0);
		thumbnailViewerFormData.right = new FormAttachment(100, 0);
		// A height of 0 keeps the thumbnail strip collapsed until
		// handleThumbNailViewSelection(true) switches it to SWT.DEFAULT.
		thumbnailViewerFormData.height = 0;
		scrolledThumbnailViewer.getControl().setLayoutData(thumbnailViewerFormData);

		scrollPane = new ScrolledComposite(masterContainer, SWT.H_SCROLL | SWT.V_SCROLL);
		FormData scrollPaneFormData = new FormData();
		// The scroll pane's top edge is attached to the bottom of the strip, and its other edges
		// to the container, so it takes all remaining space below the strip.
		scrollPaneFormData.top = new FormAttachment(scrolledThumbnailViewer.getControl(), 0);
		scrollPaneFormData.left = new FormAttachment(0, 0);
		scrollPaneFormData.right = new FormAttachment(100, 0);
		scrollPaneFormData.bottom = new FormAttachment(100, 0);
		scrollPane.setLayoutData(scrollPaneFormData);

		// Outside size-to-fit mode the canvas is kept at least as large as both the visible area
		// and the image. For example, a client area of 800x600 with a 1024x768 image gives
		// 1024x768 and scrollbars; a 640x480 image gives 800x600, so the grey background fills the
		// view.
		scrollPane.addControlListener(new ControlAdapter(){
			public void controlResized(ControlEvent e){
				if (!getSizeToFitState()){
					imageCanvas.setSize(new Point(Math.max(scrollPane.getClientArea().width, imageCanvas.getImageSize().getWidth()),
							Math.max(scrollPane.getClientArea().height, imageCanvas.getImageSize().getHeight())));
					imageCanvas.redraw();
				}
			}
		});

		imageCanvas = new ImageCanvas(scrollPane, SWT.DOUBLE_BUFFERED, "slidesRecorderImageNotification");
		// This Color belongs to the viewer and is released by the dispose listener below when the
		// canvas goes away.
		final Color defaultBackgroundColor = new Color(Display.getDefault(), 102, 102, 102);
		imageCanvas.setBackground(defaultBackgroundColor);
		imageCanvas.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				if (defaultBackgroundColor != null && !defaultBackgroundColor.isDisposed()){
					defaultBackgroundColor.dispose();
				}
			}
		});

		imageCanvas.addPaintListener(new ImageCanvasPaintListener());
		imageCanvas.addMouseListener(new MouseListener(){
			public void mouseDoubleClick(MouseEvent e) {}
			// Clicking moves focus to the canvas so that KeyNavigator receives the keys that
			// follow.
			public void mouseDown(MouseEvent e) {
				imageCanvas.setFocus();
			}
			public void mouseUp(MouseEvent ev) {
				imageCanvas.setFocus();
			}
		});

		GridData imageCanvasData = new GridData(GridData.FILL, GridData.FILL, true, true);
		imageCanvas.setLayoutData(imageCanvasData);
		// Before the first layout the scroll pane bounds may be zero; the resize listener,
		// setImage and handleSizeToFit set the real size later.
		imageCanvas.setSize(scrollPane.getBounds().width, scrollPane.getBounds().height);
		scrollPane.setContent(imageCanvas);

		imageCanvas.addKeyListener(new KeyNavigator());
		// Screen readers get the status label as the canvas name; the name is left unset while no
		// presentation is active.
		imageCanvas.getAccessible().addAccessibleListener(new AccessibleAdapter(){  
			public void getName(AccessibleEvent e) {  
				if (activePresentation != null) {
					e.result = getStatusLabel(activePresentation);   
				}
			}  
		});

		// init() creates the drag source on imageCanvas, so the canvas must exist by this point.
		init();
		return masterContainer;
	}

	public ScrolledThumbnailViewer getScrolledThumbnailViewer() {
		return scrolledThumbnailViewer;
	}

	public Control getDropTargetControl() {
		return imageCanvas;
	}
	
	/**
	 * Creates a copy-only drag source on the canvas. enableDragAndDrop(true) attaches the handler
	 * because isDragSourceEnabled starts false. The thumbnail strip is then collapsed.
	 */
	protected void init(){
		slideDragSource = new DragSource(imageCanvas, DND.DROP_COPY);
		slideDragSourceHandler = new DragSourceHandler();
		enableDragAndDrop(true);
		//Set default thumbnail preference
		handleThumbNailViewSelection(false);
	}
	
	/**
	 * 
	 * @param content 
	 * @return status label with the presentation name, current slide number and page count;
	 * if another user is presenting it also contains the presenter's name
	 */
	public String getStatusLabel(Content content) {
		// Any content that is not SlidesContent, including null, yields an empty string.
		String statusLabel = "";
		if (content instanceof SlidesContent){
			SlidesContent slide = (SlidesContent)content;
			// The self-presenting message binds three values (name, active page, page count); the
			// other-presenter message binds four, with the presenter's display name first.
			if (slide.isPresenter()){
				String[] placeholders = {slide.getName(), String.valueOf(slide.getActivePageNumber()), 
						                 String.valueOf(slide.getPageCount())};
				statusLabel = NLS.bind(Messages.toolbar_self_presenting_with_filename_label, placeholders);
			}
			else{
				String[] placeholders = {slide.getPresenterDisplayName(), slide.getName(), 
						             String.valueOf(slide.getActivePageNumber()), String.valueOf(slide.getPageCount())};
				statusLabel = NLS.bind(Messages.toolbar_other_presenting_with_filename_label, placeholders);
			}
		}
		return statusLabel;
	}
	
	/**
	 * 
	 * @param slide 
	 * @return Avatar image of the user that presented the slides
	 */
	public Image getStatusUserImage(Content slide){
		// Returns null when slide is null, when this user is the presenter, when no participant
		// matches the presenter name, or when that participant has no image.
		Image image = null;
		if (slide != null && !slide.isPresenter()){
			ParticipantListController plm = (ParticipantListController)getSession().
					            getController("com.pelrara.sametime.meeting.participants");
			Participant p = plm.getParticipantByName(slide.getPresenter());
			if (p != null && p.getParticipantImage() != null){
				image = p.getParticipantImage();				
			}			
		}
		return image;
	}

	private class KeyNavigator extends KeyAdapter{
		public void keyPressed(KeyEvent key) {
			handleKeyPressed(key);
		}
	}

	/**
	 * Takes a 0-based index and passes it on to handleImageSelected, which adds one. With 3 pages,
	 * indices 0 to 2 are accepted and 3 is ignored.
	 */
	protected  void moveToPage(int pageIndex) {
		if (pageIndex >= 0 && pageIndex < activePresentation.getPageCount()) {
			handleImageSelected(pageIndex);
		}
	}
	
	/**
	 * The arrow keys scroll the view by 10 pixels. Enter, PageUp/PageDown and Home/End go through
	 * the page-request methods, which do nothing unless this user is presenting.
	 */
	protected void handleKeyPressed(KeyEvent event){
		int keyCode = event.keyCode;
		Point myPoint = scrollPane.getOrigin();

		switch(keyCode){
		case SWT.CR:
			handleNextPageRequest();
			break;
		case SWT.ARROW_UP:
			scrollPane.setOrigin(myPoint.x, myPoint.y - 10);
			break;
		case SWT.ARROW_DOWN:
			scrollPane.setOrigin(myPoint.x, myPoint.y + 10);
			break;
		case SWT.ARROW_LEFT:
			scrollPane.setOrigin(myPoint.x - 10, myPoint.y);					
			break;
		case SWT.ARROW_RIGHT:
			scrollPane.setOrigin(myPoint.x + 10, myPoint.y);				
			break;
		case SWT.PAGE_UP:
			handlePreviousPageRequest();
			break;
		case SWT.PAGE_DOWN:
			handleNextPageRequest();
			break;
		case SWT.HOME:
			handleGoToFirstPage();
			break;
		case SWT.END:
			handleGoToLastPage();
			break;

		default:
			break;
		}

		// The stateMask equality holds only when Shift is the only modifier held. The space bar is
		// matched by character rather than by keyCode.
		if (keyCode == SWT.PAGE_UP && event.stateMask==SWT.SHIFT){						
			handleGoToFirstPage();			
		}else if (keyCode == SWT.PAGE_DOWN && event.stateMask==SWT.SHIFT){			
			handleGoToLastPage();			
		}else if (event.character == ' ') {
			handleNextPageRequest();
		}
	}

	/**
	 * Relies on activePresentation being set and its active page image holding an SWT Image.
	 */
	protected Image getActiveImage(){
		return (Image)activePresentation.getActivePageImage().getImage();
	}
	
	/**
	 * DragSourceListener for drag initiated on image of the active slide.
	 */
	private class DragSourceHandler implements DragSourceListener {
		
		@Override
		public void dragStart(DragSourceEvent event) {
			AttachmentController ac = (AttachmentController)getSession().getController("com.ibm.rtc.spaces.extensions.documents");
			// The drop-source flag is cleared in dragFinished, so it stays set only for the length
			// of a drag.
			// A drag starts only if the page image is fetched, because dragSetData hands over the
			// cache file path.
			if (activePresentation != null && activePresentation.getActivePageImage().isFetched()){
				ac.setSlideViewerDropSource(true);
				event.doit = true;
			} else {
				event.doit = false;
			}
		}
		
		@Override
		public void dragSetData(DragSourceEvent event) {
			// Hands over the absolute path of the cached image file for the active page as a
			// one-element array, the form FileTransfer expects.
			if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
		    	String[] files = {activePresentation.getActivePageImage().getCacheFile().getAbsolutePath()};
		    	event.data = files;
		    }
		}
		
		@Override
		public void dragFinished(DragSourceEvent event) {
			// Clears the attachment controller's flag at the end of every drag, whether or not a
			// drop happened.
			AttachmentController ac = (AttachmentController)getSession().getController("com.ibm.rtc.spaces.extensions.documents");
			ac.setSlideViewerDropSource(false);
			return;			
		}
	}
			
	/**
	 * Page numbers here are 1-based. The single-page case is checked first, so a one-page deck
	 * disables all four actions. For 5 pages: on page 5, next and last are disabled; on page 1,
	 * prev and first are disabled; on page 3, all four are enabled. Nothing changes if prev or
	 * next is missing, and first and last are touched only when both exist.
	 */
	protected void updateActionStates(int currentPage, int pageCount) {
	  	Action prevSlide = (Action)getActionController().getActionById("com.ibm.rtc.meetings.slides.actions.prevSlide");
		Action  nextSlide = (Action)getActionController().getActionById("com.ibm.rtc.meetings.slides.actions.nextSlide");
		Action firstSlide = (Action)getActionController().getActionById("com.ibm.rtc.meetings.slides.actions.firstSlide");
		Action  lastSlide = (Action)getActionController().getActionById("com.ibm.rtc.meetings.slides.actions.lastSlide");
		if (nextSlide != null && prevSlide != null){
			if (pageCount == 1) {
				prevSlide.setEnabled(false);
				nextSlide.setEnabled(false);
				if (firstSlide != null && lastSlide !=null){
					firstSlide.setEnabled(false);
					lastSlide.setEnabled(false);
				}								
			}else if (currentPage == pageCount){
				nextSlide.setEnabled(false);
				prevSlide.setEnabled(true);
				if (firstSlide != null && lastSlide !=null){
					firstSlide.setEnabled(true);
					lastSlide.setEnabled(false);
				}
			}else if (currentPage == 1) {
				nextSlide.setEnabled(true);
				prevSlide.setEnabled(false);
				if (firstSlide != null && lastSlide !=null){
					firstSlide.setEnabled(false);
					lastSlide.setEnabled(true);
				}
			}else {
				nextSlide.setEnabled(true);
				prevSlide.setEnabled(true);
				if (firstSlide != null && lastSlide !=null){
					firstSlide.setEnabled(true);
					lastSlide.setEnabled(true);
				}
			}
		}		
	}
	
	public void dispose(){
		// Stopping the wait first keeps the timer and indicator from painting into widgets that
		// are about to be disposed.
		cancelDisplayWaitingImage();
		scrollPane.dispose();
		imageCanvas.dispose();
		scrolledThumbnailViewer.dispose();
		if (displayKeyListener != null){
			// Removing the filter is posted to the UI thread, so dispose may be called from
			// another thread.
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					Display.getDefault().removeFilter(SWT.KeyDown, displayKeyListener);
					displayKeyListener = null;
				}
			});
		}
		if(overlaySpinneyImage!=null){
			overlaySpinneyImage.dispose();
			overlaySpinneyImage = null;
		}
	}

	/**
	 * Sizes the canvas to the image's pixel bounds and renders the image at the origin. The caches
	 * are cleared whenever the canvas is still alive, even if the image was already disposed.
	 * Nothing is drawn if the canvas is disposed.
	 */
	protected void setImage(SlidesCacheImage image, int currentPageNumber, int pageCount) throws IOException {		
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "setImage", image.getImageId());

		if (!imageCanvas.isDisposed()){
			Image swtImage = (Image)image.getImage();
			if (swtImage != null && !swtImage.isDisposed()){
				if (logger.isLoggable(Level.FINER)) logger.finer("Rendering image on canvas");
				imageCanvas.setSize(swtImage.getBounds().width, swtImage.getBounds().height);
				imageCanvas.setImageSize(new Size(swtImage.getBounds().width, swtImage.getBounds().height));					
				imageCanvas.renderImage(swtImage, 0, 0);
				imageCanvas.redraw();
			}
			else{
				if (logger.isLoggable(Level.FINER)) logger.finer("!! Image was disposed before rendering !!");
			}
			//Renderer disposes its cached images after they are rendered in this viewer
			image.clearImageCaches();
		}		
		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "setImage");
	}
	
	private void displayPresentation(Slides newPresentation) {

		if (logger.isLoggable(Level.FINE)) logger.entering(SlidesViewer.class.getName(), "displayPresentation", newPresentation.getName());
		// The presentation becomes active even when its page image is null, so navigation uses it
		// at once.
		activePresentation = newPresentation;

		SlidesCacheImage pageImage = (SlidesCacheImage)newPresentation.getActivePageImage();
		try {
			if (pageImage != null) {
				if (logger.isLoggable(Level.FINE)) logger.fine("pageImage wasn't null");
				// setImage resets the canvas to the image's own size, so handleSizeToFit must run
				// after it to re-apply the current fit mode.
				setImage(pageImage, activePresentation.getActivePageNumber(),  activePresentation.getPageCount()) ;
				updateActionStates(activePresentation.getActivePageNumber(), activePresentation.getPageCount());
				handleSizeToFit(getSizeToFitState());
			} else {
				if (logger.isLoggable(Level.FINE)) logger.fine("pageImage was null");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (logger.isLoggable(Level.FINE)) logger.exiting(SlidesViewer.class.getName(), "displayPresentation");
	}
	
	protected void cancelDisplayWaitingImage(){
		// The flag is cleared first so that paints happening during the teardown no longer draw
		// the overlay. An indicator exists only after a timer has fired, which is why it is
		// stopped inside the timer check.
		isWaitingForImage = false;
		if (waitingTimer != null){
			waitingTimer.cancel();
			waitingTimer = null;
			if (progressIndicator != null){
				progressIndicator.stop();
				progressIndicator.dispose();
				progressIndicator = null;
			}
		}		
	}
	
	/**
	 * Thumbnails are refreshed on the calling thread. The rest runs through syncExec, which blocks
	 * the caller until the UI thread has displayed the presentation.
	 */
	public void renderContent(Content content) {
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "renderContent", content.getName());

		final Slides presentation = (Slides)content;
		getScrolledThumbnailViewer().presentationUpdated(presentation);
		if (logger.isLoggable(Level.FINE)) logger.fine("handleContentUpdated()");
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				cancelDisplayWaitingImage();
				// A different presentation object makes the viewer active and turns size-to-fit
				// back on; an update to the same presentation keeps the user's current fit choice.
				if (presentation != activePresentation) {
					setActive(true);
					setSizeToFitState(true);
				}
				displayPresentation(presentation);
				
				//Listen for navigation keys at Display to catch shell
				//changes that 'steal focus' from viewer.
				if (displayKeyListener == null) {
					displayKeyListener = new DisplayKeyHandler();
					Display.getDefault().addFilter(SWT.KeyDown, displayKeyListener);
				}		
			}
		});				

		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "renderContent");
	}
	
	public void deactivateContent(Content content) {
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "deactivateContent", content.getId());

		// Matching is by id. activePresentation is cleared at once on the calling thread, while
		// widget cleanup is posted to the UI thread.
		if (activePresentation != null && content.getId().equals(activePresentation.getId())) {             
			activePresentation = null;
			Display.getDefault().asyncExec(new Runnable(){
				public void run(){
					turnOffThumbnails();
					imageCanvas.reset();
					if (displayKeyListener != null){
						Display.getDefault().removeFilter(SWT.KeyDown, displayKeyListener);
						displayKeyListener = null;
					}
				}
			});	
			setActive(false);
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "deactivateContent");
	}
	public Control getViewer() {
		return masterContainer;
	}

	/**
	 * Uses imageCanvas, so createViewer must already have run. It registers five notification
	 * listeners and attaches the recorder and the drawing tools to the same canvas.
	 */
	protected void handleSessionAvailable(Session session) {
		this.setSession(session); //set session in superclass
		session.getNotificationCenter().addNotificationListener("PageImageAvailable", new PageImageListener());
		session.getNotificationCenter().addNotificationListener("THUMBNAIL_AVAILABLE", new ThumbnailImageAvailableListener());
		session.getNotificationCenter().addNotificationListener("ActionFired", new ActionsHandler());
		session.getNotificationCenter().addNotificationListener("DocumentUploadFailure", new UploadFailureHandler());
		session.getNotificationCenter().addNotificationListener("meetingToolsAreActive", new MeetingToolsActiveListener()); 
		// set the notification center on the imageCanvas so it can listen for image availability
		imageCanvas.setNotificationCenter(session.getNotificationCenter());
		
		// FOR DRAWING ON THE SHARED DOCUMENT:
		// the canvas needs to be initialized with the session and the recorder
		LaserPointer laserController = new LaserPointer();
		LaserViewer   laserView = new LaserViewer();
		Highlighter      lController = new Highlighter();
		HighlighterViewer lineView   = new HighlighterViewer();
		AnnotationEraser erController = new AnnotationEraser();

		// The recorder is given the same canvas the tools draw on.
		recorder = new SlidesRecorder(session, this.imageCanvas);

		laserController.init(session, this.imageCanvas);
		laserView.init(session, this.imageCanvas);
		//set the highlighter viewer in the controller
		lController.init(session, this.imageCanvas, lineView); 
		lineView.init(session, this.imageCanvas);
		erController.init(session, this.imageCanvas);
	}
	
	/**
	 * 
	 * @param doit true if size-to-fit mode will be turned on, false if size-to-fit mode will be turned off
	 */
	public void handleSizeToFit(boolean doit){
		// In fit mode the scroll pane stretches the canvas to its own size, so no scrollbars
		// appear and the canvas scales the image. Otherwise the canvas gets the same
		// larger-of-view-and-image size that the resize listener uses.
		setSizeToFitState(doit);
		if (doit) {   
			scrollPane.setExpandHorizontal(true);
			scrollPane.setExpandVertical(true);
			//Scale image to fit viewer area
			imageCanvas.setSize(scrollPane.getSize());
			imageCanvas.setSizeToFit(true);
			imageCanvas.redraw();			
		} else {
			scrollPane.setExpandHorizontal(false);
			scrollPane.setExpandVertical(false);
			imageCanvas.setSize(new Point(Math.max(scrollPane.getClientArea().width, 
					 							   imageCanvas.getImageSize().getWidth()),
					 						  Math.max(scrollPane.getClientArea().height, 
					 									   imageCanvas.getImageSize().getHeight())));
			imageCanvas.setSizeToFit(false);
			imageCanvas.redraw();
		}
	}
		
	
	/**
	 * Unlike deactivateContent, this resets the canvas directly on the calling thread and leaves
	 * the key filter and the active state untouched.
	 */
	public void removeContent(Content content) {
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "removeContent");

		activePresentation = null;
		imageCanvas.reset();
		turnOffThumbnails();
		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "removeContent");
	}	
	
	/**
	 * Unchecks the toolbar action as well, so that its checked state matches the collapsed strip.
	 */
	private void turnOffThumbnails(){
		handleThumbNailViewSelection(false);
		Action thumbnails = (Action)getActionController().getActionById("com.ibm.rtc.meetings.slides.actions.viewThumbnails"); 
		if (thumbnails  != null){
			thumbnails.setChecked(false);
		}
	}

	/**
	 * Runs on the timer's own thread. It raises the waiting flag and starts an indicator bound to
	 * the container's display; the indicator's frames come back through ProgressListenerImpl.
	 */
	class ImageTimer extends TimerTask {
		@Override
		public void run() {
			isWaitingForImage = true;

			progressIndicator = new IndeterminateProgressIndicator(new ProgressListenerImpl(), masterContainer.getDisplay());
			progressIndicator.start();
		}
	}

	/**
	 * Takes a 0-based index. Out-of-range indices and pages that are already fetched show no
	 * overlay.
	 */
	protected void handleDisplayWaitingImage(int pageToDisplayNumber) {
		if (pageToDisplayNumber >= 0 && pageToDisplayNumber < activePresentation.getPageCount()) {
			if (!isPageFetched(pageToDisplayNumber)) {
				cancelDisplayWaitingImage();
				waitingTimer = new Timer("SlidesViewerImageTimer");
				// A zero delay means the overlay starts at once on the timer thread. Any earlier
				// timer is cancelled before a new one is created.
				waitingTimer.schedule(new ImageTimer(), 0);
			}
		}
	}

	protected boolean isPageFetched(int pageIndex){
		// Takes a 0-based index, the same one getPage receives.
		return activePresentation.getPage(pageIndex).getPageImage().isFetched();
	}

	/**
	 * SWT.DEFAULT lets the strip take its preferred height, and 0 collapses it. The scroll pane's
	 * top is re-attached to match, and layout() applies both changes.
	 */
	protected void handleThumbNailViewSelection(boolean isSelected) {
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "handleThumbNailViewSelection", isSelected);

		((FormData)(getScrolledThumbnailViewer().getControl()).getLayoutData()).height = isSelected ? SWT.DEFAULT : 0;
		FormData data = (FormData)scrollPane.getLayoutData();

		if (isSelected) {
			data.top = new FormAttachment(getScrolledThumbnailViewer().getControl(), 0);
		} else {
			data.top = new FormAttachment(0, 0);
		}
		getScrolledThumbnailViewer().getControl().setVisible(isSelected);
		masterContainer.layout();

		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "handleThumbNailViewSelection");
	}

	/**
	 * Takes a 1-based page number and acts only while presenting. For example, with 10 pages on
	 * page 10, a next request asks for 11 and is ignored; a previous request on page 1 asks for 0
	 * and is ignored too.
	 */
	protected void requestPage(int pageNumber) {
		if (pageNumber >= 1 && pageNumber <= activePresentation.getPageCount()) {
			if(getIsPresenting()){
				activePresentation.requestPageChange(pageNumber);
				// The waiting check is passed the 0-based index of the requested page.
				handleDisplayWaitingImage(pageNumber - 1);
			}
		}
	}

	protected void handleGoToFirstPage() {
        if(getIsPresenting()){
        	requestPage(1);
        }
	}

	protected void handleGoToLastPage() {
		if(getIsPresenting()){
			requestPage(activePresentation.getPageCount());
		}
	}

	protected void handleNextPageRequest() {
		if(getIsPresenting()){
        	requestPage(activePresentation.getActivePageNumber() + 1);
        }
	}

	protected void handlePreviousPageRequest() {
		if(getIsPresenting()){
        	requestPage(activePresentation.getActivePageNumber() - 1);
        }
	}

	/**
	 * Called from the progress indicator's callback, which may be off the UI thread; the paint
	 * listener reads this field.
	 */
	protected void setProgressImage(Image image) {
		progressImage  = image;

	}

	protected Image getProgressImage() {
		return progressImage;
	}

	/**
	 * The repaint is moved onto the UI thread with syncExec. Frames that arrive after the wait is
	 * cancelled cause no repaint.
	 */
	protected void redrawImageCanvasWithOverlay() {
		if (isWaitingForImage) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					imageCanvas.redraw();
				}
			});
		}
	}
	
	/**
	 * Adds or removes listeners for drag and drop source operations
	 * 
	 * @param enableDragAndDrop true to enable D&D, false to disable D&D
	 */
	protected void enableDragAndDrop(boolean enableDragAndDrop){
		// Does nothing before init() has created the source, or when the state is unchanged.
		// Disabling also clears the transfer types.
		if (slideDragSource != null && isDragSourceEnabled != enableDragAndDrop){				
			isDragSourceEnabled = enableDragAndDrop;
			if (enableDragAndDrop) {
			    slideDragSource.addDragListener(slideDragSourceHandler);
			    slideDragSource.setTransfer(supportedTransferTypes);
			}
			else{
				slideDragSource.removeDragListener(slideDragSourceHandler);
				slideDragSource.setTransfer(null);
			}
		}
	} 

	/**
	 * Connects each indicator frame to a canvas repaint that draws the overlay.
	 */
	class ProgressListenerImpl implements ProgressImageListener {
		public void updateProgressImage(Image image) {
			setProgressImage(image);
			redrawImageCanvasWithOverlay();
		}
	}

	class ImageCanvasPaintListener implements PaintListener {
		//PaintListener paints on the SlidesViewer.imageCanvas.
		public void paintControl(PaintEvent e) {
			// The overlay image is sized from the container bounds at the first paint and filled
			// with white at alpha 100.
			if (overlaySpinneyImage == null) {
				overlaySpinneyImage = new Image(Display.getDefault(), masterContainer.getBounds().width, masterContainer.getBounds().height);
				GC gc = new GC(overlaySpinneyImage);
				gc.setAlpha(100);
				gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
				gc.fillRectangle(0, 0, 1000, 1000);
				gc.dispose();
			}

			//Drawing a translucent white overlay over SlidesViewer.imageCanvas while 
			//waiting for slides image to download.
			if (isWaitingForImage) {
				Image progressImage = getProgressImage();
				int oldAlpha = e.gc.getAlpha();
				// The overlay is drawn at alpha 200, and the previous alpha is restored so later
				// painting on this GC is not affected.
				e.gc.setAlpha(200);
				e.gc.drawImage(overlaySpinneyImage, masterContainer.getBounds().x, masterContainer.getBounds().y);
				e.gc.setAlpha(oldAlpha);

				if (progressImage != null) {
					try {
						// Draws the frame's top-left corner at the container's centre; an 800x600
						// container draws it at (400, 300). An IllegalArgumentException from
						// drawImage is logged together with the bounds and the image.
						e.gc.drawImage(progressImage, (masterContainer.getBounds().width / 2),
								(masterContainer.getBounds().height / 2));
					} catch (IllegalArgumentException iae) {
						logger.log(Level.SEVERE, "Bad arguments to drawImage", iae); //$NON-NLS-1$
						logger.severe("Arguments - MasterContainer Bounds:" + masterContainer.getBounds() + " image: " + progressImage); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
	}
	
	class WanderingHandler extends NotificationAdapter {
		public void notification(Notification n) {
		}
	}
	
	/**
	 * Forwards every "ActionFired" notification to handleActionFired.
	 */
	class ActionsHandler extends NotificationAdapter {
		public void notification(Notification n) {
			handleActionFired(n);
		}
	}	
	
	/**
	 * Only the thumbnails of the page's presentation are refreshed; the main canvas is updated
	 * through renderContent.
	 */
	class PageImageListener extends NotificationAdapter {	
		public void notification(Notification n) {
			Page data = (Page)n.getData();
			getScrolledThumbnailViewer().presentationUpdated(data.getPresentation());

		}		
	}
	
	class MeetingToolsActiveListener  extends NotificationAdapter {
		public void notification(Notification n){
			// A true value turns slide dragging off and a false value turns it back on.
			Boolean data = (Boolean)n.getData();
			SlidesViewer.this.enableDragAndDrop(!data);
		}
	}

	class ThumbnailImageAvailableListener extends NotificationAdapter {
		public void notification(Notification n) {
			// The notification data is the presentation whose thumbnails changed.
			SlidesContent slide = (SlidesContent)n.getData();
			getScrolledThumbnailViewer().presentationUpdated(slide);
		}
	}

	class ThumbnailSelectionHandler implements ThumbnailSelectionListener {
		@Override
		public void pageSelected(Page page) {
			// Thumbnails report 1-based page numbers, so one is subtracted to get the index
			// handleImageSelected expects.
			int pageToDisplay = page.getPageNumber();
			handleImageSelected(pageToDisplay - 1);    		
		}
	}

	/**
	 * Handle the slides content image selection
	 * 
	 * If the presenter selects a page, that page is requested.
	 * If a participant selects a page, they are asked to confirm sharing; on confirmation
	 * the page is requested and presenting is announced to the session.
	 */	
	protected void handleImageSelected(int pageToDisplay) {   

		//activePresentation can be null when a page thumbnail is selected during presentation
		if(activePresentation==null) return;
		// A presenter's selection goes through the normal requestPage checks.
		if (activePresentation.isPresenter()) {
			// presenter selected a page to display: go to the page
			requestPage(pageToDisplay+1); //requestPage wants page number, not page index
		} else {
			// participant selected a page to display 
			//prompt the user for permission to share the thing: 
			Object returnCode = null;
			// Dialog trim is always used; ON_TOP is added on every platform except Linux.
			int styles = SWT.DIALOG_TRIM;
			if (!OSUtils.isLinux()){
				styles |= SWT.ON_TOP;
			}	
            // A temporary shell under the viewer's shell serves as the parent of the confirmation
            // dialog.
            Shell itsKindaLikeADialog = new Shell(masterContainer.getShell(), styles);
			returnCode = UIUtils.showShareConfirmDialog(itsKindaLikeADialog, activePresentation.getPresenterDisplayName());  

			// Only an Integer result equal to SWT.OK counts as confirmation; null or any other
			// result leaves the page unchanged.
			if ((returnCode instanceof Integer) && ((Integer) returnCode).intValue() == SWT.OK) {   
				// The session is told this user is presenting. That takes effect only when the
				// server echoes it, and requestPage ignores requests until then, so the page is
				// requested from the content directly.
				session.getNotificationCenter().notify(this, "Presenting", Boolean.TRUE);			  
				activePresentation.requestPageChange(pageToDisplay+1); //page number, not page index
				// Takes the 0-based index, so the overlay is shown if the chosen page is not yet
				// fetched.
				handleDisplayWaitingImage(pageToDisplay);
			}	
		}
	}

	/**
	 * The sender must be a String action id, and ids that are not listed below are ignored. For
	 * viewThumbnails, the strip follows the action's current checked state.
	 */
	protected void handleActionFired(Notification notification) {
		String sender = (String) notification.getSender();
		if (logger.isLoggable(Level.FINER)) logger.entering(SlidesViewer.class.getName(), "handleActionFired", sender);

		if (sender.equals("com.ibm.rtc.meetings.slides.actions.nextSlide")) {
			handleNextPageRequest();
		} else if (sender.equals("com.ibm.rtc.meetings.slides.actions.prevSlide")) {
			handlePreviousPageRequest();
		} else if (sender.equals("com.ibm.rtc.meetings.slides.actions.firstSlide")) {
			handleGoToFirstPage();
		} else if (sender.equals("com.ibm.rtc.meetings.slides.actions.lastSlide")) {
			handleGoToLastPage();
		} else if (sender.equals("com.ibm.rtc.meetings.slides.actions.viewThumbnails")) {
			handleThumbNailViewSelection(((Action)getActionController().getActionById(sender)).isChecked());
		}

		if (logger.isLoggable(Level.FINER)) logger.exiting(SlidesViewer.class.getName(), "handleActionFired");
	}
	
   /**
    * The notification data is unboxed to an int. Code 34 selects the quota message, 33 selects the
    * size-error text, and any other code opens the general failure dialog.
    */
   private class UploadFailureHandler implements NotificationListener {
	   /**
	     * Handle the upload failure notification
	     */
        public void notification(Notification notification) {
        	// open an alert box informing user of upload failure 
        	int errorState = (Integer) notification.getData();
           
            if (errorState == 34) {            	
            	openUploadFailureDialog(Messages.documentUploader_quota_reached_message);
            	
            } else if (errorState == 33) {
            	openUploadFailureDialog(Messages.documentUploader_size_error_title);
            	
            } else openGeneralUploadFailureDialog();
        }
    }
   
   /**
    * Opens a dialog box on the UI thread to inform user of an upload failure 
    * due to an unknown cause 
    */
   private void openGeneralUploadFailureDialog() {
       // Posted with asyncExec because notifications may arrive off the UI thread; the dialog is
       // parented to the container's parent shell.
       Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                new MeetingMessageDialog(masterContainer.getParent().getShell(), 
                		Messages.upload_unknown_error_title, 
                		Messages.upload_unknown_error_message, 
                		SWT.ICON_ERROR, 
                		new String[] {MeetingMessageDialog.OK}, 
                		0,SWT.ON_TOP).open();
            }
        });
    }
   
    /**
     * Opens a dialog box on the UI thread to inform user of an upload failure 
     * with the given message 
     */
    private void openUploadFailureDialog(final String errorMessage) {
        // Only the message text varies between calls; the title is always
        // documentUploader_size_error_title.
        Display.getDefault().asyncExec(new Runnable() {
             public void run() {
                 new MeetingMessageDialog(masterContainer.getParent().getShell(), 
                		 Messages.documentUploader_size_error_title, 
                		 errorMessage, //upload failure message derived elsewhere
                		 SWT.ICON_ERROR, 
                		 new String[] {MeetingMessageDialog.OK}, 
                		 0,SWT.ON_TOP).open();
             }
         });
     }
      
    /**
     * The PageUp, PageDown, Home and End keys are being used for navigation between slides 
     * so they have to work at the display level and not only on the canvas that has focus
     * 
     */
    private class DisplayKeyHandler implements Listener{

    	/**
    	 * As a Display filter this sees every KeyDown in the application. It returns early when
    	 * the canvas is gone, or when the canvas's shell is not the active one, so keys typed in
    	 * other windows are left alone. Handled keys have doit set to false.
    	 */
    	public void handleEvent(Event event) {
    		
    		if (imageCanvas == null || imageCanvas.isDisposed()){
    			return;
    		}

			int keyCode = event.keyCode;
			
			if (imageCanvas.getShell() != event.display.getActiveShell()) {
				return;
			}
        	
        	if (keyCode == SWT.PAGE_DOWN ) {
        		handleNextPageRequest();
        		event.doit = false;
        	}else if (keyCode == SWT.PAGE_UP) {
        		handlePreviousPageRequest();
        		event.doit = false;
        	}else if (keyCode == SWT.HOME){
        		handleGoToFirstPage();
        		event.doit = false;
        	} else if (keyCode == SWT.END){
        		handleGoToLastPage();
        		event.doit = false;
        	}
    	}

    }
}
