/*
 * Keeps highlighter annotations for each slide page and paints the ones for the page on screen
 * onto a shared meeting-tools canvas. init must run first: it stores the canvas and subscribes
 * handlers to session notifications. Those handlers feed annotation adds, deletes, clears and
 * content changes into the process methods. Each page has its own AnnotationModel, created on
 * first use and keyed by "contentId.pageNumber", and content notifications choose which model is
 * active. The canvas calls back through paintAnnotation, which renders only the active model;
 * volatile flags carry the dirty state from the handlers to painting.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvasListener;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class HighlighterViewer {
	
	private MeetingToolsCanvas canvas = null;

	/**
	 * Holds one model per page id for the life of the viewer. Entries are added on demand and
	 * never removed here, so annotations for pages not on screen are kept and show again when
	 * their page becomes active.
	 */
	private HashMap<String, AnnotationModel> annotationModelsByPageId = null;
	/**
	 * Null whenever no slides page is active. addLocalAnnotation and promoteLocalAnnotation
	 * dereference it without a null check.
	 */
	private volatile AnnotationModel activeAnnotationModel = null;
	/**
	 * Page id built as contentId + "." + active page number, e.g. content "d9" on page 3 gives
	 * "d9.3"; null when no slides page is shown.
	 */
	private volatile String currentPage = null;
	
	// only set if an annotation was removed from the page
	// the user is viewing
	private volatile boolean didRemoveFromCurrentPage = false;
	/**
	 * Set by an add or by a removal from the visible page; paintHighlights reads and resets it and
	 * returns it to the canvas.
	 */
	private volatile boolean isDirty = false;
	
	public HighlighterViewer(){
		annotationModelsByPageId = new HashMap<String, AnnotationModel>();
	}
	
	
	/**
	 * Must be called before any other method, since canvas is null until then. The three content
	 * notifications share one handler class because each only re-derives the active page from the
	 * Content it carries.
	 */
	public void init(Session session, MeetingToolsCanvas canvas){
		this.canvas = canvas;
		this.canvas.addCanvasListener(new CanvasEventsHandler());
		session.getNotificationCenter().addNotificationListener("AnnotationCreated", new AnnotationAddedHandler());
		session.getNotificationCenter().addNotificationListener("AnnotationDeleted", new AnnotatonDeletedHandler());
		session.getNotificationCenter().addNotificationListener("AnnotationsCleared", new AnnotationsClearedHandler());
	    session.getNotificationCenter().addNotificationListener("AnnotationsUpdateEnd", new UpdateCompletedHandler());
		session.getNotificationCenter().addNotificationListener("ContentActive", new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener("ContentUpdated", new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener("NoContentPresented", new ContentChangedHandler());
	}
	
	/**
	 * Local annotations are ones still being drawn on this client; they live in the active model
	 * beside the shared ones until they are promoted or replaced.
	 */
	public void addLocalAnnotation(Annotation creatingAnnotation) {
		activeAnnotationModel.addLocalAnnotation(creatingAnnotation);
		issueRedraw();
	}
	
	/**
	 * Moves the annotation from the local list to the shared list under the same id, so it stays
	 * on screen; processHighlighterAnnotationAdded later replaces it by that id.
	 */
	public void promoteLocalAnnotation(Annotation localAnnotation) {
		activeAnnotationModel.removeLocalAnnotation(localAnnotation.getId());
		activeAnnotationModel.addAnnotation(localAnnotation);
		issueRedraw();
	}
	
	/**
	 * Repaints the annotations. Returns true if the annotations
	 * have been updated since the last paint.
	 */
	private boolean paintHighlights(GC gc) {
		// The flag is read and cleared before rendering, so a change flagged while painting stays
		// set for the next call instead of being lost.
		boolean dirty = this.isDirty;
		this.isDirty = false;
		// Save the current graphics context properties
		int origLineWidth = gc.getLineWidth();
		Color origForeground = gc.getForeground();
		int origAlpha = gc.getAlpha();
		// Antialias, interpolation, line cap and line join are set here but not restored; only
		// foreground, line width and alpha are saved and put back below.
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.setLineCap(SWT.CAP_ROUND);
		gc.setLineJoin(SWT.JOIN_ROUND);
		// Copied to a local so a content change that nulls the volatile field cannot strike
		// between the null check and the render call.
		AnnotationModel model = activeAnnotationModel;
		if(model != null){
			model.renderAnnotations(gc);
		}
		gc.setForeground(origForeground);
		gc.setLineWidth(origLineWidth);
		gc.setAlpha(origAlpha);
		return dirty;
	}
	
	/**
	 * Clears only the local annotations of the visible page; shared annotations and other pages'
	 * models are left as they are.
	 */
	private void processLocalAnnotationsCleared() {
		AnnotationModel model = activeAnnotationModel;
		if(model != null){
			model.clearLocalAnnotations();
		}
	}
	
	/**
	 * Removal from an off-screen page changes nothing visible, so only a successful removal on
	 * currentPage is flagged. The repaint itself waits for the AnnotationsUpdateEnd notification,
	 * so many deletes produce one redraw.
	 */
	private void processAnnotationRemoved(String annotationId) {
		
		// model specific to the page this annotation is on
		String page = getPage(annotationId);
		AnnotationModel annotationModel = getAnnotationModelForPage(page);
		Annotation annotation = annotationModel.removeAnnotation(annotationId);
		// If removal succeeds, mark for redraw if visible
		if(annotation != null){
			if (page.equals(currentPage)){
				isDirty = true;
				didRemoveFromCurrentPage = true;
			}
		}
	}
	
	/**
	 * Unlike removal, an add redraws at once and marks dirty even when the page is not the one on
	 * screen.
	 */
	private void processHighlighterAnnotationAdded(String annotationId, JSONObject annotationModel) {

		isDirty = true;
		
		// Transform data from JSON to rendered model
		Annotation annotationObj = AnnotationEncoder.decodeLegacyHighlighterAnnotationFromJSON(annotationId, annotationModel);
		AnnotationModel annotationModel1 = getAnnotationModelForPage(getPage(annotationId));

		// Add annotation to model and redraw canvas to show change
		annotationModel1.removeLocalAnnotation(annotationId);
		annotationModel1.addAnnotation(annotationObj);
		issueRedraw();
	}
	
	
	

	/**
	 * Reads opacity from the short key "o", else from "opacity"; the value must be a Long. Any
	 * failure, such as a String value or a null record, prints the trace and returns
	 * defaultOpacity, so a Long 50 under "o" gives 50 while the String "50" gives the default.
	 */
	protected int getOpacity(JSONObject annotationRecord, int defaultOpacity) {
		
		int opacity = defaultOpacity;
		try{
			if(annotationRecord.get("o") != null){
				opacity = ((Long)annotationRecord.get("o")).intValue();
			} else if(annotationRecord.get("opacity") != null){
				opacity = ((Long)annotationRecord.get("opacity")).intValue();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return opacity;
	} 

	/**
	 * Same lookup as getOpacity, with keys tried in the order "w", "width", "thickness". The first
	 * key present wins even if its cast fails; the default is then returned and the later keys are
	 * not tried.
	 */
	protected int getStrokeWidth(JSONObject annotationModel, int defaultStrokeWidth) {
		
		int strokeWidth = defaultStrokeWidth;
		try{
			if(annotationModel.get("w") != null){
				strokeWidth = ((Long)annotationModel.get("w")).intValue();
			} else if(annotationModel.get("width") != null){
				strokeWidth = ((Long)annotationModel.get("width")).intValue();
			} else if(annotationModel.get("thickness") != null){
				strokeWidth = ((Long)annotationModel.get("thickness")).intValue();
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		return strokeWidth;
	}

	/**
	 * Strips the last dot-separated segment, so annotation id "d9.3.17" maps to page "d9.3". An id
	 * with no dot makes idx -1, and substring throws.
	 */
	private String getPage(String annotationId) {
		int idx = annotationId.lastIndexOf(".");
		return annotationId.substring(0, idx);
	}
	
	// Uses UI thread to redraw widget
	public void issueRedraw(){
		Display.getDefault().syncExec(new Runnable(){
			public void run() {
				if(!canvas.isDisposed()){
					canvas.redraw();
				}
			}	
		});
	}
	
	/**
	 * Three cases. Active slides content sets the page from its id and active page number; null
	 * content, or active content of another type, clears it; inactive content leaves currentPage
	 * as it was. The model is re-activated in every case, so even an unchanged page loses its
	 * local annotations.
	 */
	private void processContentChanged(Content affectedContent) {
		// Check for SlidesContent, in order to scope the annotation model to the active page
		if(affectedContent != null && affectedContent.isActive() && (affectedContent.getType() == "Slides")){
			SlidesContent sc = (SlidesContent) affectedContent;
			currentPage = affectedContent.getId()+"."+sc.getActivePageNumber();
		// Handle other content events.
		} else if(affectedContent == null || (affectedContent.isActive() && (affectedContent.getType() != "Slides"))){  // Deselect annotation area	
			currentPage = null;
		}
		activateAnnotationModelForPage(currentPage);
	}
	
	/**
	 * Local annotations belong to the model being left and are discarded. A null pageId leaves no
	 * active model, which paintHighlights and processLocalAnnotationsCleared check for.
	 */
	protected void activateAnnotationModelForPage(String pageId) {
		if(activeAnnotationModel != null){
			activeAnnotationModel.clearLocalAnnotations();
			activeAnnotationModel = null;
		}
		
		if(pageId != null){
			activeAnnotationModel = getAnnotationModelForPage(pageId);
		}
	}
	
	/**
	 * synchronized so the get-then-put on the plain HashMap happens as one step. Otherwise two
	 * concurrent callers for a new page could each create a model, and one of them would be lost.
	 */
	protected synchronized AnnotationModel getAnnotationModelForPage(String pageId) {
		AnnotationModel annotationModel = annotationModelsByPageId.get(pageId);
		if(annotationModel == null){
			annotationModel = new AnnotationModel();
			annotationModelsByPageId.put(pageId, annotationModel);
		}
		return annotationModel;
	}
	
	class AnnotatonDeletedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			processAnnotationRemoved((String) notification.getData());
		}
		
	}
	
	class AnnotationAddedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			// The payload is an array of the annotation id and its attribute object; only
			// attributes whose "type" is "hl" are processed, and other types are ignored.
			Object[] data = (Object[]) notification.getData();
			JSONObject attrs = (JSONObject) data[1];
			if("hl" .equals((String) attrs.get("type"))){
				processHighlighterAnnotationAdded((String) data[0], attrs);
			}
		}
	}
	
	class ContentChangedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			processContentChanged((Content) notification.getData());
		}
	}
	
	class AnnotationsClearedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			processLocalAnnotationsCleared();
		}
	}
	
	class UpdateCompletedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			// Repaints once per update batch, and only when a delete hit the visible page.
			if (didRemoveFromCurrentPage) {
				didRemoveFromCurrentPage = false;
				issueRedraw();
			}
		}
	}
	
	class CanvasEventsHandler implements MeetingToolsCanvasListener {

		public void scaleChanged(double newScale) {}

		public boolean paintAnnotation(GC gc) {
			return paintHighlights(gc);
		}
		
	}

}
