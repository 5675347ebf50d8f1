/*
 * Lets a presenter draw highlighter and pen strokes over slide content on a canvas and share each
 * stroke through a shared tools map. Session notifications drive its state: tool selection shows
 * or hides a tool, settings changes pick color and width, content changes set the annotation ID
 * prefix, and permission changes can hide the tools. While a tool is shown, mouse-down starts an
 * annotation that the viewer draws locally at once, mouse moves add points, and mouse-up or a full
 * point list optimizes, promotes and encodes the stroke, then writes it to the map. The
 * controllers, canvas and viewer stored by init are used by every handler.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.tools.MeetingToolsController;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class Highlighter {

	private static final Logger logger = Logger.getLogger(Highlighter.class.getName());  
	
	/**
	 * Point budget for one stroke: if the effective point count is still at least this after
	 * optimizing, the stroke is sent and a new one begins at the current point.
	 */
	private static final int MAXIMUM_POINT_LIST_SIZE = 100;

	/**
	 * Read in step with AnnotationColor.HIGHLIGHTER_COLOR_NAMES by the constructor, so entry i is
	 * the cursor image for highlighter color i.
	 */
	private static final String[] HIGHLIGHTER_CURSOR_IMAGES = new String[] {"ST9_highlighter_cursor_yellow.png", 
		"ST9_highlighter_cursor_pink.png", 
		"ST9_highlighter_cursor_blue.png", 
		"ST9_highlighter_cursor_green.png" };
	
	private static final String PEN_CURSOR_IMAGE = "st_white_pen_cursor.png";
	
	/**
	 * Maps each highlighter and pen color name to its cursor; filled in the constructor, and every
	 * cursor is disposed when the canvas is disposed.
	 */
	private Map<String, Cursor> cursorsByName = new HashMap<String, Cursor>();
	
	private MeetingToolsController meetingToolsController = null;
	private MeetingToolsCanvas canvas = null;
	private HighlighterViewer viewer = null;
	/**
	 * The stroke being drawn; set on mouse-down and cleared when the stroke is sent or the content
	 * goes away.
	 */
	private Annotation currentAnnotation = null;
	/**
	 * Built from the content ID and active page, for example content "c1" on page 3 gives "c1.3.";
	 * each new annotation ID appends the current time in milliseconds.
	 */
	private String annotationIdPrefix = null;
	private MouseButtonHandler mouseButtonHandler = null;
	/**
	 * Non-null only while a stroke is in progress, and endHighlighting uses it to decide whether
	 * there is anything to end.
	 */
	private MouseMoveHandler mouseMoveHandler = null;
	private String selectedHighlighterColorName = null;
	private String selectedPenColorName = null;
	private Cursor activeCursor = null;
	private AnnotationColor activeStrokeColor = null;
	/**
	 * Applied only to pen strokes; highlighter strokes use
	 * HighlighterAnnotation.DEFAULT_HIGHLIGHTER_STROKE_WIDTH instead.
	 */
	private int activeStrokeWidth = 12;
	private ActionController actionController = null;
	private PermissionsController permissionsController = null;
	
	private boolean isHighlighter = false;
	
	public Highlighter()
	{
		super();
		
		// load cursors
		int i;
		Cursor cursor;
		for (i = 0; i < AnnotationColor.HIGHLIGHTER_COLOR_NAMES.length; i++) {
			cursor = createCursor(HIGHLIGHTER_CURSOR_IMAGES[i]);
			cursorsByName.put(AnnotationColor.HIGHLIGHTER_COLOR_NAMES[i], cursor);
		}
		// Every pen color gets its own Cursor instance, all built from the same pen image.
		for (i = 0; i < AnnotationColor.PEN_COLOR_NAMES.length; i++) {
			cursor = createCursor(PEN_CURSOR_IMAGE);
			cursorsByName.put(AnnotationColor.PEN_COLOR_NAMES[i], cursor);
		}
		
		// These defaults hold until a settings notification changes them.
		selectedHighlighterColorName = AnnotationColor.HIGHLIGHTER_COLOR_NAMES[0];
		selectedPenColorName = AnnotationColor.PEN_COLOR_NAMES[0];
	}
	
	public void init(Session session, MeetingToolsCanvas canvas, HighlighterViewer viewer)
	{
		actionController = (ActionController) session.getController("ActionController");

		meetingToolsController = (MeetingToolsController) session.getController("com.ibm.rtc.spaces.extensions.meetingtools");
		permissionsController = (PermissionsController)session.getController("permissionsController");
		this.canvas = canvas;
		this.viewer = viewer;
		
		// The dispose listener is attached on the display thread, since SWT widgets may only be
		// touched from that thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				Highlighter.this.canvas.addDisposeListener(new DisposeHandler());
			}
		});

		// Content activation, update and removal all go through processContentChanged, and the
		// permission and attribute notifications share one handler.
		session.getNotificationCenter().addNotificationListener("ActionToolSelected", new ToolSelectedHandler());
		session.getNotificationCenter().addNotificationListener("ActionSettingChanged", new SettingsChangedHandler());		
		session.getNotificationCenter().addNotificationListener("ContentActive", new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener("ContentUpdated", new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener("NoContentPresented", new ContentChangedHandler());
		session.getNotificationCenter().addNotificationListener("startFullScreen", new ShellChangedHandler());
		session.getNotificationCenter().addNotificationListener("stopFullScreen", new ShellChangedHandler());
		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", new PermissionHandler());
		session.getNotificationCenter().addNotificationListener("AttributeChanged", new PermissionHandler());
	}
	
	/**
	 * A notification has been received that the user has changed a drawing tool setting in the UI.
	 */	
	protected void handleSettingsChanged (Notification notification)
	{
		// The sender is the ID of the changed setting and the data its new value: a color name, or
		// a Long stroke width. A new color name only takes effect when a tool is next selected,
		// since setStrokeColor runs in handleToolSelected.
		String name = (String) notification.getSender();
		
		if (name.equals("com.ibm.rtc.meetings.slides.actions.tool.highlighterColor")) {
			selectedHighlighterColorName = (String) notification.getData();
		} else if (name.equals("com.ibm.rtc.meetings.slides.actions.tool.penColor")) {
			selectedPenColorName = (String) notification.getData();
		} else if (name.equals("com.ibm.rtc.meetings.slides.actions.strokeWidth")) {
			Long strokeWidth = (Long) notification.getData();
			
			activeStrokeWidth = strokeWidth.intValue();
		}
	}
	
	protected void handleToolSelected (Notification notification)
	{
		String selectedToolId = (String) notification.getSender();
		boolean isSelected = (boolean) (Boolean) notification.getData();

		// Reset first, so a pen selection, a deselection or an unrelated tool all leave the flag
		// false.
		isHighlighter = false;
		
		// Selecting one tool unchecks the other's action so only one stays checked; 0 and 2
		// identify the highlighter and pen to the tools controller, and any deselection hides both
		// tools.
		if (selectedToolId.equals("com.ibm.rtc.meetings.slides.actions.tool.highlighter")) {
			if (isSelected) {
				isHighlighter = true;
				setStrokeColor(selectedHighlighterColorName);
				setToolActionChecked("com.ibm.rtc.meetings.slides.actions.tool.pen", false);
				showTool(0);
			} else {
				hideTools();
			}
		} else if (selectedToolId.equals("com.ibm.rtc.meetings.slides.actions.tool.pen")) {
			if (isSelected) {
				setStrokeColor(selectedPenColorName);
				setToolActionChecked("com.ibm.rtc.meetings.slides.actions.tool.highlighter", false);
				showTool(2);
			} else {
				hideTools();
			}
		} else {		
			// Not a tool supported by this object.
			hideTools();
		}
	}
	
	/**
	 * A null name keeps the previous color and cursor; a name missing from cursorsByName leaves
	 * activeCursor null.
	 */
	protected void setStrokeColor(String strokeColorName)
	{
		// Set the current selected stroke color
		if (strokeColorName != null) {
			activeStrokeColor = AnnotationColor.getColor(strokeColorName);
			activeCursor = cursorsByName.get(strokeColorName);
		}
	}

	
	/**
	 * Sets the tool cursor, hooks up the mouse button listener if needed and marks the tool active.
	 * @param toolId Distinguishes between the Pen (2) and Highlighter (0) tool
	 */
	protected void showTool(final int toolId)
	{
		// Falls back to the first color of the matching list only when no color has been set yet;
		// any other toolId leaves the color unset.
		if (activeStrokeColor == null) {
			// Shouldn't really happen unless we are first initializing
			if (toolId == 0) {
				setStrokeColor(AnnotationColor.HIGHLIGHTER_COLOR_NAMES[0]);
			} else if (toolId == 2) {
				setStrokeColor(AnnotationColor.PEN_COLOR_NAMES[0]);
			}
		}
		canvas.setCursor(activeCursor);

		// The button listener is added once and kept until hideTools removes it, so repeated
		// showTool calls do not add duplicate listeners.
		if (mouseButtonHandler == null) {
			mouseButtonHandler = new MouseButtonHandler();
			canvas.addMouseListener(mouseButtonHandler);
		}
		
		// Tell everyone else we want to do annotations
		meetingToolsController.setToolIsActive(toolId, true);
	}

	/**
	 * The cursor's hot spot is at x 0, y 23 of the image. Any failure to load the image is caught
	 * and logged.
	 */
	private Cursor createCursor(String imageFileName) {
		Cursor cursor;
		try {
			ImageData data = DocumentActivator.getDefault().getImage(imageFileName).getImageData();
			cursor = new Cursor(Display.getDefault(), data, 0, 23);
		} catch ( Throwable e) {
			if ( logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Unable to get default pointer image", e);
			}
			// Fall back to a system cursor
			cursor = new Cursor(Display.getDefault(), 2);
		}
		return cursor;
	}
	
	protected void hideTools()
	{
		// Deferred to the display thread; it ends any stroke first, so the move listener is
		// removed, then unchecks both actions, marks both tools inactive and removes the button
		// listener. The isDisposed checks cover a canvas disposed before this runnable runs.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Ensure when we remove the listeners that we are not in the middle of highlighting
				Highlighter.this.endHighlighting();
				
				Highlighter.this.setToolActionChecked("com.ibm.rtc.meetings.slides.actions.tool.highlighter", false);				
				Highlighter.this.setToolActionChecked("com.ibm.rtc.meetings.slides.actions.tool.pen", false);				
				Highlighter.this.meetingToolsController.setToolIsActive(0, false);
				Highlighter.this.meetingToolsController.setToolIsActive(2, false);
				
				if (mouseButtonHandler != null) {
					if (!canvas.isDisposed()) {
						canvas.removeMouseListener(mouseButtonHandler);
					}
					mouseButtonHandler = null;
				}
							
				// Only clear the cursor if no other listener has already set a different cursor
				if (!canvas.isDisposed() && 
						activeCursor == canvas.getCursor()) {
					canvas.setCursor(null);
				}
			}
		});
	}
	
	/**
	 * Takes the color current at mouse-down, adds the first point with redraw on, and shows the
	 * stroke locally before it is sent. The move listener is added only if none is attached yet.
	 */
	protected void startHighlighting(Point p)
	{
		AnnotationColor strokeColor = this.activeStrokeColor;
		// For example prefix "c1.3." and a time of 12345 give the ID "c1.3.12345".
		String id = annotationIdPrefix + System.currentTimeMillis();
		
		currentAnnotation = new HighlighterAnnotation(id, strokeColor);
		
		if (isHighlighter) {
			currentAnnotation.setStrokeWidth(HighlighterAnnotation.DEFAULT_HIGHLIGHTER_STROKE_WIDTH);
		} else {
			currentAnnotation.setStrokeWidth(activeStrokeWidth);
		}
		
		currentAnnotation.addPoint(p, true);
		
		// Add a local annotation right away so the user gets feedback quickly.
		viewer.addLocalAnnotation(currentAnnotation);
		
		if (mouseMoveHandler == null) {
			mouseMoveHandler = new MouseMoveHandler();
			canvas.addMouseMoveListener(mouseMoveHandler);
		}
	}
	
	/**
	 * The move listener is detached and currentAnnotation dropped together; when no move listener
	 * is attached, currentAnnotation is left unchanged.
	 */
	protected void endHighlighting()
	{
		if (mouseMoveHandler != null) {
			if (!canvas.isDisposed()) {
				canvas.removeMouseMoveListener(mouseMoveHandler);
			}
			currentAnnotation = null;
			mouseMoveHandler = null;
		}
	}

	/**
	 * Send the highlighter data to the shared map
	 */	
	protected void sendAnnotation()
	{
		// Committing the optimization first means the viewer and the shared map both receive the
		// reduced point list; the map entry is keyed by the annotation ID. If any step throws
		// IOException, the trace is printed and endHighlighting is skipped, so the stroke and move
		// listener stay in place.
		if (currentAnnotation != null) {
			try {
				currentAnnotation.commitOptimization();
				viewer.promoteLocalAnnotation(currentAnnotation);
				String json = AnnotationEncoder.encodeLegacyHighlighterAnnotation(currentAnnotation);
				meetingToolsController.updateMapEntry("meetings.map.tools", currentAnnotation.getId(), json, meetingToolsController.getToolsRequestHandler());
				endHighlighting();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			logger.warning("Highlighter sendAnnotation  current content is null, annotation not sent.");
		}
	}

	protected void setToolActionChecked(String id, boolean isChecked)
	{
		// A missing action is ignored, so callers need not check that the action exists.
		Action action = (Action) actionController.getActionById(id);
		
		if (action != null) {
			action.setChecked(isChecked);
		}		
	}
		
	protected void setToolActionEnabled(String id, boolean enabled)
	{
		Action action = (Action) actionController.getActionById(id);
		
		if (action != null) {
			action.setEnabled(enabled);
		}		
	}
	
	private void processContentChanged(Content activeContent)
	{
		// Active slides content sets the prefix; null content, or active content of another type,
		// clears the prefix and stroke and hides the tools; inactive content leaves everything
		// unchanged.
		if (activeContent != null && activeContent.isActive() && activeContent.getType() == "Slides") {
			// Build the annotation ID prefix from the content ID and the active page
			annotationIdPrefix = activeContent.getId() + "." + ((SlidesContent) activeContent).getActivePageNumber() + ".";
		} else if (activeContent == null || activeContent.isActive() && activeContent.getType() != "Slides") {
			annotationIdPrefix = null;
			currentAnnotation = null;
			
			hideTools();
		}
	}
	
	protected Point normalizePoint(int x, int y) 
	{
		// Canvas pixel coordinates are converted by the canvas, and annotations store points only
		// in this converted form.
		return canvas.normalizePoint(x, y);
	}
	
	protected void addAnnotationPoint(Point p, boolean redraw) 
	{
		// Requires a current annotation; the canvas is repainted unless it is disposed.
		currentAnnotation.addPoint(p, redraw);
		if (!canvas.isDisposed()) {
			canvas.redraw();
		}	
	}
	
	class ToolSelectedHandler extends NotificationAdapter {
		public void notification (Notification notification) {
			handleToolSelected(notification);
		}
	}

	class SettingsChangedHandler extends NotificationAdapter {
		public void notification (Notification notification) {
			handleSettingsChanged(notification);
		}
	}
	
	class ContentChangedHandler extends NotificationAdapter {
		public void notification (Notification notification) {
			Content activeContent = (Content) notification.getData();
			processContentChanged(activeContent);
		}
	}
	
	class ShellChangedHandler extends NotificationAdapter {
		/**
		 * Full-screen start and stop are received but cause no change.
		 */
		public void notification (Notification notification) {
		}
    }
	
	class DisposeHandler implements DisposeListener {
		/**
		 * SWT cursors hold native resources that need explicit disposal, so all of them are
		 * released once the canvas is gone.
		 */
		public void widgetDisposed(DisposeEvent event) {
			for (Iterator<Cursor> iterator = cursorsByName.values().iterator(); iterator.hasNext();) {
				Cursor cursor = iterator.next();
				cursor.dispose();				
			}
		}
	}
	
	class MouseButtonHandler extends MouseAdapter {
		
        public void mouseDown(MouseEvent e)
        {
        	// Each press starts a new stroke, replacing currentAnnotation.
        	startHighlighting(normalizePoint(e.x, e.y));
        }

        public void mouseUp(MouseEvent e)
        {
        	// A release with no stroke in progress does nothing; otherwise the release point is
        	// drawn, the list is optimized, and the stroke is sent.
        	if (currentAnnotation != null) {
	    		addAnnotationPoint(normalizePoint(e.x, e.y), true);
	    		
        		// Optimize to reduce the number of points
	    		currentAnnotation.optimize();
	        	sendAnnotation();
        	}        	
        }
	}
	
	class MouseMoveHandler implements MouseMoveListener {
        public void mouseMove(MouseEvent e)
        {
        	Point p = normalizePoint(e.x, e.y);

        	// Points added while moving are not drawn until optimized.
        	if (currentAnnotation != null) {
        		
        		// Add the point, but don't draw at this position since we haven't optimized the point
        		// yet.
        		addAnnotationPoint(normalizePoint(e.x, e.y), false);
        		
        		// If there are too many points, try to optimize.
        		if (currentAnnotation.getEffectivePointCount() >= MAXIMUM_POINT_LIST_SIZE) {
        			currentAnnotation.optimize();				
        			if (currentAnnotation.getEffectivePointCount() >= MAXIMUM_POINT_LIST_SIZE) {				
        				sendAnnotation();
        				startHighlighting(p);
        			}
        		}
        	}
        }
	}

	/**
	 * Hides the tools whenever the "present" permission is unavailable after a permission or
	 * attribute change.
	 */
	private class PermissionHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			if (permissionsController.isPermissionAvailable("present") == false) {
				hideTools();
			}

		}

	}
	
}
