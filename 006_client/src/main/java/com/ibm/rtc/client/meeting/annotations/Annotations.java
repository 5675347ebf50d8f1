package com.ibm.rtc.client.meeting.annotations;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class representing a set of annotations
 * @see RealTimeSession
 */
public class Annotations implements RealTimeSessionListener {
	private final RealTimeSession rtSession;
	
	/** Map of all currently known annotation infos */
	protected final Map<String, AnnotationInfo> annotationInfoMap = new ConcurrentHashMap<String, AnnotationInfo>();
	/** Listeners for changes to the annotations */
	private final CopyOnWriteArraySet<AnnotationsListener> listeners = new CopyOnWriteArraySet<AnnotationsListener>();

	private static final String MEETINGS_MAP_ANNOTATIONS = "meetings.map.tools"; 
	private static final String PRESENTER_POINTER_IMAGE = "Pointer_24x24.gif";
	private static final String NON_PRESENTER_POINTER_IMAGE = "Pointer_Non-presenter_24x24.gif";

	
	/**
	 * Creates an instance of Annotations. This handles changes to the set of annotations
	 * including handling notification from the server of annotation events.
	 * @param rtSession A Real-Time Session
	 */
	public Annotations(RealTimeSession rtSession) {
		// The local map starts empty and is filled only by events from this session; the create,
		// update and delete calls below never touch it directly.
		this.rtSession = rtSession;
		// Registering here leaks this before construction finishes, so an event arriving now could
		// reach handleEvent before the caller holds the instance.
		this.rtSession.addListener(this);
	}
	
	/**
	 * Creates multiple annotations
	 * @param annotationInfos A list of AnnotationInfo objects
	 * @return A response from the server or null if there is no body to the response
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper createAnnotations(List<AnnotationInfo> annotationInfos) throws IOException, AnnotationsException {
		// Each annotation is sent as its own request; only the last response is returned, and an
		// empty list returns null without contacting the server.
		HttpResponseWrapper response = null;
		for (AnnotationInfo annotationInfo : annotationInfos)
			response = createAnnotation(annotationInfo);

		return response;
	}

	/**
	 * Creates multiple annotations as a batch
	 * @param annotationInfos A list of AnnotationInfo objects
	 * @return A response from the server or null if there is no body to the response
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper createAnnotationsBatch(List<AnnotationInfo> annotationInfos) throws IOException, AnnotationsException {
		// Keyed by annotation id, so two entries with the same id collapse to the last one in the
		// list.
		HashMap items = new HashMap();

		for (AnnotationInfo annotationInfo : annotationInfos) {
			// The time stamp is set before getJson so that the serialized value carries it;
			// updates leave the existing stamp unchanged.
			annotationInfo.setTimeStamp();
			items.put(annotationInfo.getId(), annotationInfo.getJson());
		}

		return rtSession.putInMapAsBatch(MEETINGS_MAP_ANNOTATIONS, items);
	}


	/**
	 * Creates an annotation
	 * @param annotationInfo An AnnotationInfo object
	 * @return A response from the server or null if there is no body to the response
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper createAnnotation(AnnotationInfo annotationInfo) throws IOException, AnnotationsException {
		annotationInfo.setTimeStamp();
		return rtSession.putInMap(MEETINGS_MAP_ANNOTATIONS, annotationInfo.getId(), annotationInfo.getJson());
	}


	/**
	 * Updates multiple annotations as a batch
	 * @param annotationInfos A list of AnnotationInfo objects
	 * @return A response from the server or null if there is no body to the response
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper updateAnnotationsBatch(List<AnnotationInfo> annotationInfos) throws IOException, AnnotationsException {
		HashMap items = new HashMap();

		for (AnnotationInfo annotationInfo : annotationInfos)
			items.put(annotationInfo.getId(), annotationInfo.getJson());

		return rtSession.putInMapAsBatch(MEETINGS_MAP_ANNOTATIONS, items);
	}


	/**
	 * Updates an annotation
	 * @param annotationInfo An AnnotationInfo object
	 * @return A response from the server or null if there is no body to the response
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper updateAnnotation(AnnotationInfo annotationInfo) throws IOException, AnnotationsException {
		return rtSession.putInMap(MEETINGS_MAP_ANNOTATIONS, annotationInfo.getId(), annotationInfo.getJson());
	}


	/**
	 * Deletes a specific annotation
	 * @param id The id of the annotation to be deleted
	 * @return A response from the server or null if there is no body or the response relates to an asynchronous request
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper deleteAnnotation(String id) throws IOException, AnnotationsException {
		return rtSession.removeFromMap(MEETINGS_MAP_ANNOTATIONS, id);
	}
	
	/**
	 * Deletes all annotations for a given page ID.
	 * @param docId The document ID
	 * @param pageNum The page number
	 * @return A response from the server or null if there is no body or the response relates to an asynchronous request
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper deleteAllOnPage(String docId, int pageNum) throws IOException, AnnotationsException {
		// Removal is by key prefix, as ids begin with docId, a dot, the page number and a dot.
		// The trailing dot keeps page 1 as prefix "doc.1." from matching pages 10, 11 and so on.
		return rtSession.removeFromMapByPrefix(MEETINGS_MAP_ANNOTATIONS, docId + "." + pageNum + ".");
	}

	/**
	 * Deletes all annotations for a given document ID.
	 * @param docId The document ID
	 * @return A response from the server or null if there is no body or the response relates to an asynchronous request
	 * @throws IOException For network errors
	 * @throws AnnotationsException for error indicated by the status code
	 */
	public HttpResponseWrapper deleteAllOnDocument(String docId) throws IOException, AnnotationsException {
		// The prefix is docId and a dot, so no other document whose id starts with the same
		// characters is matched.
		return rtSession.removeFromMapByPrefix(MEETINGS_MAP_ANNOTATIONS, docId + ".");
	}

	/**
	 * Determines if the annotation exists
	 * @param id The annotation id
	 * @return true if the annotation exists, otherwise false
	 */
	public boolean contains(String id) {
		return annotationInfoMap.containsKey(id);		
	}

	/**
	 * Gets the annotation info for the given id
	 * @param id The annotation id
	 * @return An AnnotationInfo instance or null if none exists.
	 */
	public AnnotationInfo getAnnotationInfo(String id) {	
		return annotationInfoMap.get(id);
	}

	/**
	 * Handle events sent from the Real-Time session
	 * @param rtEvent An event object
	 * @see com.ibm.rtc.client.rtc4web.RealTimeSessionListener#handleEvent(com.ibm.rtc.client.rtc4web.RealTimeSessionEvent)
	 */
	@Override
	public void handleEvent(RealTimeSessionEvent rtEvent) {
		// Events for other containers on the shared session are ignored.
		if (rtEvent.getCn().equals(MEETINGS_MAP_ANNOTATIONS)) {
		  AnnotationInfo removed = null;
			AnnotationInfo info = null;
			
			switch(rtEvent.getOp()) {
			case ITEM_ADDED:
			case ITEM_CHANGED:
				// Added and changed are handled alike: the stored entry is replaced by a fresh
				// object built from the event, so references held by listeners from earlier
				// callbacks go stale.
				info = new AnnotationInfo(rtEvent.getKey(),rtEvent.getValue());
				annotationInfoMap.put(rtEvent.getKey(), info);
				for (AnnotationsListener listener : listeners) listener.annotationChanged(rtEvent.getSid(), info);
				break;
			case ITEM_REMOVED:
				removed = annotationInfoMap.remove(rtEvent.getKey());
				
				// Listeners hear about a removal only if the key was known locally; unknown keys
				// are dropped silently.
				if (null != removed) {
					for (AnnotationsListener listener : listeners) listener.annotationRemoved(rtEvent.getSid(), removed);				
				}

				break;
			case CONTAINER_REMOVED:
				// The whole container was removed, so the local cache is emptied before listeners
				// are told.
				annotationInfoMap.clear();
				for (AnnotationsListener listener : listeners) listener.allAnnotationsRemoved(rtEvent.getSid());	
				break;
			}
		}
	}
	
	/**
	 * Adds a listener for annotation events
	 * @param listener Listener implementation
	 */
	public void addListener(AnnotationsListener listener) {
		listeners.add(listener);
	}
		
	/**
	 * Removes a listener for annotation events
	 * @param listener Listener implementation
	 */
	public void removeListener(AnnotationsListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Bubble the error up to listeners of this class
	 * @param session Real-Time Session
	 * @param response HTTP response returned from the server
	 * @param ex The exception
	 */
	@Override
	public void handleError(RealTimeSession session, HttpResponseWrapper response, Exception ex) {
		// Session errors are not filtered by container, so listeners receive errors for any
		// request made on the session.
		for (AnnotationsListener listener : listeners) listener.handleError(session, response, ex);
	}
	
	/**
	 * Handle multiple events 
	 * @param rtEvents A list of events
	 * @see com.ibm.rtc.client.rtc4web.RealTimeSessionListener#handleEvent(com.ibm.rtc.client.rtc4web.RealTimeSessionEvent)
	 */
	@Override
	public void handleEvents(ArrayList<RealTimeSessionEvent> rtEvents) {
		for (RealTimeSessionEvent rtEvent : rtEvents) {
			this.handleEvent(rtEvent);
		}
	}
	
	/**
	 * Get all current annotations for a page
	 * @param docId The document Id for the page
	 * @param pageNum The page number
	 * @return A list of AnnotationInfo instances (may be empty)
	 */
	public List<AnnotationInfo> getAnnotationsForPage(String docId, int pageNum) {
		List<AnnotationInfo> infos = new ArrayList<AnnotationInfo>();

		// Walk through all annotation infos and find the ones for matching doc and page
		for (Map.Entry<String, AnnotationInfo> entry : annotationInfoMap.entrySet()) {
			// Entries are compared by the docId and page number read from each annotation, not by
			// key prefix; a null docId in an entry would throw here.
			if (entry.getValue().getDocId().equals(docId) && entry.getValue().getPageNumber() == pageNum)
				infos.add(entry.getValue());
		}

		return infos;
	}
	
	/**
	 * Adjust the points for the given annotation so that it is moved to a new position
	 * @param info An AnnotationInfo object
	 * @param new_x A new x value for the annotation
	 * @param new_y A new y value for the annotation
	 */
	private void adjustForMove(AnnotationInfo info, int new_x, int new_y) {
		// Get original position
		int old_x = info.getX();
		// The annotation's x,y is used as the reference point, and every point is shifted by the
		// same delta. For example, moving from (10,20) to (15,30) adds 5 to each x and 10 to each
		// y.
		int old_y = info.getY();

		// Calculate offset
		int offset_x = new_x - old_x;
		int offset_y = new_y - old_y;

		// Adjust each point
		for (int i=0; i < info.getPoints().length; i++) {
			// Points are stored as flat x,y pairs; the loop advances i twice per pass, so an odd
			// length would read past the end.
			info.getPoints()[i] += offset_x;
			info.getPoints()[++i] += offset_y;
		}
		// The array is written back through setPoints after in-place changes so that any state
		// derived from it is refreshed.
		info.setPoints(info.getPoints());
	}

	
	/**
	 * Adjust the points based on an offset
	 * @param info The annotation
	 * @param offset_x
	 * @param offset_y
	 */
	private void adjustForOffset(AnnotationInfo info, int offset_x, int offset_y) {
		for (int i=0; i < info.getPoints().length; i++) {
			info.getPoints()[i] += offset_x;
			info.getPoints()[++i] += offset_y;
		}
		info.setPoints(info.getPoints());
	}
	
	/**
	 * Move a single annotation
	 * @param info An AnnotationInfo object
	 * @param new_x A new x value for the annotation
	 * @param new_y A new y value for the annotation
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void move(AnnotationInfo info, int new_x, int new_y) throws IOException, AnnotationsException{
		adjustForMove(info, new_x, new_y);
		updateAnnotation(info);
	}

	/**
	 * Move a group of annotations
	 * @param infos A List of AnnotationInfo objects
	 * @param new_x A new x value for the annotation
	 * @param new_y A new y value for the annotation
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void moveGroup(List<AnnotationInfo> infos, int new_x, int new_y) throws IOException, AnnotationsException{
		// Get original "bounding box"
		Rectangle boundingBox = null;
		for (AnnotationInfo info : infos) {
			if (boundingBox == null)
				boundingBox = new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight());
			else
				boundingBox.add(new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight()));
		}
		
		// Calculate offset
		int offset_x = (int)(new_x - boundingBox.getMinX());
		int offset_y = (int)(new_y - boundingBox.getMinY());

		// Set new bounding box info
		for (AnnotationInfo info : infos)
			adjustForOffset(info, offset_x, offset_y);
		
		updateAnnotationsBatch(infos);
	}
	
	/**
	 * Adjust the points for the given annotation based on a specific scale factor
	 * @param info An AnnotationInfo object
	 * @param origin_x The x value of the origin to scale from
	 * @param origin_y The y value of the origin to scale from
	 * @param scale A scale factor
	 */
	private void adjustForResize(AnnotationInfo info, int origin_x, int origin_y, double scale) {
		float fScale = (float)scale;

		// Adjust each point
		for (int i=0; i < info.getPoints().length; i++) {
			// Each coordinate is scaled relative to the origin and then rounded back to int. For
			// example, with origin 10 and scale 1.5, x=20 becomes round(15)+10 = 25.
			info.getPoints()[i] = Math.round(((info.getPoints()[i] - origin_x) * fScale)) + origin_x;
			info.getPoints()[++i] = Math.round(((info.getPoints()[i] - origin_y) * fScale)) + origin_y;
		}
		info.setPoints(info.getPoints());
	}
	
	/**
	 * Resize a single annotation
	 * @param info An AnnotationInfo object
	 * @param scale A scale factor
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void resize(AnnotationInfo info, double scale) throws IOException, AnnotationsException{
		// Resize on the top, left point. This is the x,y of the annotation
		int origin_x = info.getX();
		int origin_y = info.getY();

		// Adjust each point
		adjustForResize(info, origin_x, origin_y, scale);

		updateAnnotation(info);
	}

	/**
	 * Resize a group of annotations
	 * @param infos A List of AnnotationInfo objects
	 * @param scale A scale factor
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void resizeGroup(List<AnnotationInfo> infos, double scale) throws IOException, AnnotationsException{
		// Get original "bounding box"
		Rectangle boundingBox = null;
		for (AnnotationInfo info : infos) {
			if (boundingBox == null)
				boundingBox = new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight());
			else
				boundingBox.add(new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight()));
		}
		// Set new bounding box info
		for (AnnotationInfo info : infos)
			adjustForResize(info, (int)boundingBox.getX(), (int)boundingBox.getY(), scale);
		updateAnnotationsBatch(infos);
	}

	/**
	 * Adjust the points for the given annotation based on a specific angle
	 * @param info An AnnotationInfo object
	 * @param originx The x value of the origin to rotate about
	 * @param originy The y value of the origin to rotate about
	 * @param angleDegrees The angle in degrees to rotate
	 */
	private void adjustForRotate(AnnotationInfo info, int originx, int originy, int angleDegrees) {
		double angleRadians = Math.toRadians(angleDegrees);
		for (int i=0; i < info.getPoints().length; i++) {
			// Both coordinates of a pair are read before either is written, so the rotation uses
			// the original x for computing y.
			int dx = info.getPoints()[i] - originx;
			int dy = info.getPoints()[i+1] - originy;
			// This is a standard rotation about the origin. Because screen y grows downward, a
			// positive angle turns clockwise on screen. For example, (10,0) at 90 degrees becomes
			// (0,10).
			int nX = Math.round((float)(dx*Math.cos(angleRadians)-dy*Math.sin(angleRadians)));
			int nY = Math.round((float)(dx*Math.sin(angleRadians)+dy*Math.cos(angleRadians)));
			info.getPoints()[i] = nX + originx;
			info.getPoints()[i+1] = nY + originy;
			i++;
		}
		info.setPoints(info.getPoints());
	}
	
	/**
	 * Rotate a single annotation
	 * @param info An AnnotationInfo object
	 * @param angleDegrees A rotate angle in degrees
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void rotate(AnnotationInfo info, int angleDegrees) throws IOException, AnnotationsException{
		// Rotate about the top, left point. This is the x,y of the annotation
		int origin_x = info.getX();
		int origin_y = info.getY();

		// Adjust each point
		adjustForRotate(info, origin_x, origin_y, angleDegrees);

		updateAnnotation(info);
	}

	/**
	 * Rotate a group of annotations
	 * @param infos A List of AnnotationInfo objects
	 * @param angleDegrees A rotate angle in degrees
	 * @param originx The x value of the origin to rotate about
	 * @param originy The y value of the origin to rotate about
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void rotateGroup(List<AnnotationInfo> infos, int angleDegrees, int originx, int originy) throws IOException, AnnotationsException{
		// Set new bounding box info
		for (AnnotationInfo info : infos)
			adjustForRotate(info, originx, originy, angleDegrees);
		updateAnnotationsBatch(infos);
	}

	/**
	 * Rotate a group of annotations
	 * @param infos A List of AnnotationInfo objects
	 * @param angleDegrees A rotate angle in degrees
	 * @throws IOException for network errors
	 * @throws AnnotationsException if an error returned from the server
	 */
	public void rotateGroup(List<AnnotationInfo> infos, int angleDegrees) throws IOException, AnnotationsException{
		// Rotate about top, left point of bounding box
		// Get original "bounding box"
		Rectangle boundingBox = null;
		for (AnnotationInfo info : infos) {
			if (boundingBox == null)
				boundingBox = new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight());
			else
				boundingBox.add(new Rectangle(info.getX(), info.getY(), info.getWidth(), info.getHeight()));
		}
		// The origin is the top-left of the combined bounds; an empty list throws a
		// NullPointerException here.
		rotateGroup(infos, angleDegrees, (int)boundingBox.getMinX(), (int)boundingBox.getMinY());
	}
	
	
	
	/**
	 * Opens the Gif file and reads it as a byte array. The gif is usually an image used to simulate a pointer 
	 * @param rgba An array of 3 integer values representing the color values (red, green, blue).
	 * @return byte[] A byte array with the file content, or null if the image resource is not found
	 * @throws IOException 
	 */
	public byte[] getPointerImage(int[] rgba) throws IOException {
		byte[] imgByteArray = null;
		String imageFile = null;
		
		//First check if we need to use the presented pointer image version. (Check for the color WHITE) 
		if( (rgba != null) && (rgba.length == 3) && (rgba[0] == 255) && (rgba[1] == 255) && (rgba[2] == 255)) {
			imageFile = PRESENTER_POINTER_IMAGE;
		} else {
			imageFile = NON_PRESENTER_POINTER_IMAGE;
		}
		
		// A relative name is resolved against this class's package. The stream is never closed
		// here.
		InputStream in = Annotations.class.getResourceAsStream(imageFile);

		if (in != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
			    out.write(buffer, 0, bytesRead);
			}
			out.flush();
			imgByteArray = out.toByteArray();
		}
		
		return imgByteArray;
	}
}
