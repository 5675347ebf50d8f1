/*
 * Lets the local user show a laser pointer over meeting content. While the toggle action is on, it
 * swaps the canvas cursor, tracks mouse moves and publishes the pointer position to the shared
 * tools map every 250 ms. Mouse moves store the normalized position, and a timer task sends it
 * only when it has changed. Hiding stops the timer, removes the map entry, unchecks the toggle and
 * restores the cursor. Content, full-screen, permission and dispose events all end in
 * hideLaserPointer, most of them posted to the UI thread with asyncExec.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class LaserPointer {
	/**
	 * Milliseconds between timer ticks, used both as the first delay and as the period.
	 */
	private static final int LASER_POINTER_UPDATE_INTERVAL = 250;
	private ActionController actionController = null;
	private MeetingToolsController meetingToolsController = null;
	private PermissionsController permissionsController = null;
	private MeetingToolsCanvas canvas = null;
	private Cursor presenterCursor  = null;
	private Cursor nonPresenterCursor = null;
	private Timer laserPointerTimer = null;
	private MouseMoveHandler mouseMoveHandler = null;

	/**
	 * Key of this user's entry in the tools map: the user name plus ".lp".
	 */
	private String laserPointerId = null;
	
	/**
	 * Last position sent; -1 means nothing has been sent yet.
	 */
	private int laserPointerX = -1;
	private int laserPointerY = -1;
	
	/**
	 * Latest normalized mouse position, written by the mouse listener and read by the timer
	 * thread.
	 */
	private int currentMouseX = -1;
	private int currentMouseY = -1;

	// presenter or non-presenter
	private boolean isPresenter = false;
	/**
	 * RGB rows indexed by presenterIndex and nonpresenterIndex: white for the presenter, green
	 * otherwise.
	 */
	private static final int[][] rgbColors = new int[][]{{255, 255, 255}, {0, 255, 0}};
	private static final int presenterIndex = 0;
	private static final int nonpresenterIndex = 1;
	/**
	 * Built once in the constructor from rgbColors. pointerColor refers to one of them after an
	 * active-content notification and is null before one arrives.
	 */
	private JSONArray[] pointerColors = null;
	private JSONArray pointerColor = null;
	
	// content data
	private Content currentContent = null;
	private int currentPage = -1;
	
	private Logger logger = Logger.getLogger(LaserPointer.class.getName());
	
	/**
	 * Each row becomes a three-element JSONArray of Integer values, in the order given in
	 * rgbColors.
	 */
	public LaserPointer(){
		pointerColors = new JSONArray[rgbColors.length];
		for(int i = 0; i < rgbColors.length; i++){
			pointerColors[i] = new JSONArray(3);
			for(int j = 0; j < 3; j++){
				pointerColors[i].add(new Integer(rgbColors[i][j]));
			}
		}
	}
	
	/**
	 * Stores the controllers and canvas, then subscribes handlers; it must run before any
	 * notification arrives, since the handlers use these fields. The dispose listener is added
	 * through asyncExec because SWT widgets may only be touched on the UI thread.
	 */
	public void init(Session session, MeetingToolsCanvas canvas){
		actionController = (ActionController) session.getController("ActionController");
		meetingToolsController = (MeetingToolsController) session.getController("com.ibm.rtc.spaces.extensions.meetingtools");
		permissionsController = (PermissionsController) session.getController("permissionsController");
		this.canvas = canvas;
		laserPointerId = session.getUserName()+"."+"lp";
		
		Display.getDefault().asyncExec(new Runnable(){

			public void run() {
				LaserPointer.this.canvas.addDisposeListener(new DisposeHandler());
			}
		});
	
		session.getNotificationCenter().addNotificationListener("ActionToolSelected", new ActionsHandler());
		session.getNotificationCenter().addNotificationListener("ContentActive", new ContentActiveHandler());
		session.getNotificationCenter().addNotificationListener("ContentUpdated", new ContentUpdatedHandler());
		session.getNotificationCenter().addNotificationListener("NoContentPresented", new NoContentPresentedHandler());
		session.getNotificationCenter().addNotificationListener("startFullScreen", new ShellChangedHandler());
		session.getNotificationCenter().addNotificationListener("stopFullScreen", new ShellChangedHandler());
		session.getNotificationCenter().addNotificationListener("notification.permissionsChanged", new PermissionHandler());
		session.getNotificationCenter().addNotificationListener("AttributeChanged", new PermissionHandler());
	}
	
	/************************************************
	 * Event entry points
	 ************************************************/
	private void handleActionFired(Notification notification){
		// Any tool action other than the laser pointer toggle hides the pointer, so selecting
		// another tool turns it off.
		String actionId = (String)notification.getSender();
		boolean enabled = ((Boolean)notification.getData()).booleanValue();
		
		if(actionId.equals("com.ibm.rtc.meetings.slides.actions.toggleLaserPointer")){
			if(enabled){
				showLaserPointer();
			} else {
				hideLaserPointer();
			}
		} else {
			hideLaserPointer();
		}
	}

	/**
	 * Repeated calls reuse the existing listener and timer, so enabling twice does not double the
	 * events sent.
	 */
	private void showLaserPointer() {
		canvas.setCursor(getPointerToolCursor());

		if(mouseMoveHandler == null){
			mouseMoveHandler = new MouseMoveHandler();
			canvas.addMouseMoveListener(mouseMoveHandler);
		}

		if(laserPointerTimer == null){
			laserPointerTimer = new Timer("LaserPointerTimer");
			laserPointerTimer.schedule(new LaserPointerTimerTask(), LASER_POINTER_UPDATE_INTERVAL, LASER_POINTER_UPDATE_INTERVAL);
		}

		meetingToolsController.setToolIsActive(1, true);
	}

	/**
	 * Does nothing unless the timer is running, which marks the pointer as shown. The disposed
	 * checks skip the widget calls when the canvas is already closed.
	 */
	private void hideLaserPointer() {
		if(laserPointerTimer != null){
			laserPointerTimer.cancel();
			laserPointerTimer = null;

			if(mouseMoveHandler != null){
				if(!canvas.isDisposed()){
					canvas.removeMouseMoveListener(mouseMoveHandler);
				}
				mouseMoveHandler = null;
			}

			if(!canvas.isDisposed()){
				Action laserPointerAction = (Action)actionController.getActionById("com.ibm.rtc.meetings.slides.actions.toggleLaserPointer");
				// Uncheck the toggle action so its button reflects the hidden state
				if(laserPointerAction != null){
					laserPointerAction.setChecked(false);
				}
				canvas.setCursor(null);
			}
			
			// Removes this user's entry from the shared tools map; it is the counterpart of
			// updateMapEntry in sendLaserPointEvent.
			meetingToolsController.removeMapEntry("meetings.map.tools", laserPointerId,
					meetingToolsController.getToolsRequestHandler());
			meetingToolsController.setToolIsActive(1, false);
		}
	}

	/**
	 * Each cursor is created once, on first use, and disposed in DisposeHandler.
	 */
	private Cursor getPointerToolCursor() {
		Cursor cursor = null;
		if(isPresenter){
			if(presenterCursor == null){
				presenterCursor = createCursor("ST9_mtg_pointer_presenter.png");
			}
			cursor = presenterCursor;
		} else {
			if(nonPresenterCursor == null){
				nonPresenterCursor = createCursor("ST9_mtg_pointer_non-presenter.png");
			}
			cursor = nonPresenterCursor;
		}
		
		return cursor;
	}
	
	private Cursor createCursor(String imageName){
		Cursor cursor = null;
		
        try {
            ImageData imgDataLP =  DocumentActivator.getDefault().getImage(imageName).getImageData();
            // The hotspot is at 0,0, the top-left corner of the image.
            cursor = new Cursor(Display.getDefault(), imgDataLP, 0, 0);
        } catch (Throwable t) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "Unable to get default pointer image", t);
			}
			// If we can't get the image data, settle for the default system cursor instead
			cursor = new Cursor(Display.getDefault(), SWT.NONE);
        }
        
        return cursor;
	}
	
	/**
	 * Writes the colour, the normalized x and y and the type "pointer" into this user's tools map
	 * entry, and is called from the timer thread. An IOException is printed and that update is
	 * skipped.
	 */
	private void sendLaserPointEvent(int x, int y){
		JSONObject vectorData = new JSONObject();
		vectorData.put("color", pointerColor);
		vectorData.put("x", new Integer(x));
		vectorData.put("y", new Integer(y));
		vectorData.put("type", "pointer");
		try{
			meetingToolsController.updateMapEntry("meetings.map.tools", laserPointerId, vectorData.serialize(),
					meetingToolsController.getToolsRequestHandler());
		}catch(IOException ex){
			ex.printStackTrace();
		}		
	}
	
	/*********************************************
	 * Event handler routines
	 */
	private void processShellChanged() {
		if(laserPointerTimer != null){ // only if laser pointer is active
			// hideLaserPointer touches widgets, so it is posted to the UI thread.
			Display.getDefault().asyncExec(new Runnable(){
				
				public void run() {
					hideLaserPointer();
				}	
			});
		}
	}
	
	private void handleContentActiveEvent(Notification notification){
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(LaserPointer.class.getName(), "handleContentActiveEvent");
		}
		
		// Presenter state and colour change only for active content; for inactive content the
		// previous values stay.
		Content newContent = (Content)notification.getData();
		// the laser pointer is hidden in any case, also if newContent is null
		currentContent = newContent;
		if(newContent != null && newContent.isActive()){
			if(newContent.isPresenter()){
				isPresenter = true;
				pointerColor = pointerColors[presenterIndex];
			} else {
				isPresenter = false;
				pointerColor = pointerColors[nonpresenterIndex];
			}
		}
		// Only slides content updates currentPage; other content leaves the old page number.
		if(currentContent instanceof SlidesContent){
			SlidesContent sc = (SlidesContent)currentContent;
			currentPage = sc.getActivePageNumber();
		}
		
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				hideLaserPointer();
			}
		});
		
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(LaserPointer.class.getName(), "handleContentActiveEvent");
		}
	}
	
	private void handleContentUpdatedEvent(Notification notification){
		if(logger.isLoggable(Level.FINEST)) {
			logger.entering(LaserPointer.class.getName(), "handleContentUpdatedEvent");
		}
		
		Content newContent = (Content)notification.getData();
		// ignore all of the other content update messages
		if(newContent != null && newContent == currentContent && currentContent instanceof SlidesContent){
			SlidesContent sc = (SlidesContent) currentContent;
			if(sc.getActivePageNumber() != currentPage){
				// The current slide has changed
				currentPage = sc.getActivePageNumber(); 
			}					
		}
		
		if(logger.isLoggable(Level.FINEST)) {
			logger.exiting(LaserPointer.class.getName(), "handleContentUpdatedEvent");
		}
	}
	
	private void handleNoContentPresentedEvent(){
		// Hide the laser pointer
		currentContent = null;
		// -1 marks that no page is shown.
		currentPage = -1;
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				hideLaserPointer();
			}
		});
	}
		
	/**************************
	 * Inner classes
	 **************************/
	private class ActionsHandler extends NotificationAdapter{

		public void notification(Notification notification) {
			handleActionFired(notification);
		}
	}
	
	private class ShellChangedHandler extends NotificationAdapter{

		public void notification(Notification notification) {
			processShellChanged();
		}
		
	}

	
	/*****************
	 * Content handlers
	 *****************/
	private class ContentActiveHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			handleContentActiveEvent(notification);
		}
		
	}
	
	private class ContentUpdatedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			handleContentUpdatedEvent(notification);
		}
	}
	
	private class NoContentPresentedHandler extends NotificationAdapter {

		public void notification(Notification notification) {
			handleNoContentPresentedEvent();
		}		
	}
	
	private class PermissionHandler extends NotificationAdapter {
		
		/**
		 * Hides only when the "present" permission is no longer available and the pointer is
		 * active.
		 */
		public void notification(Notification notification){
			if(!permissionsController.isPermissionAvailable("present")){
				if(laserPointerTimer != null){
					Display.getDefault().asyncExec(new Runnable(){
						public void run(){
							hideLaserPointer();
						}
					});
				}
			}
		}
	}
	
	private class MouseMoveHandler implements MouseMoveListener {

		/**
		 * Stores normalized rather than screen coordinates, as returned by the canvas's
		 * normalizePoint, so the sent position is independent of this canvas's pixels.
		 */
		public void mouseMove(MouseEvent me) {
			Point d1 = new Point(me.x, me.y);
			// reverse calculate the point to normalized coordinates
			d1 = canvas.normalizePoint(d1);
			currentMouseX = d1.getX();
			currentMouseY = d1.getY();
		}

	}
	
	private class LaserPointerTimerTask extends TimerTask {

		/**
		 * Runs on the Timer thread at every tick and sends only when the mouse has moved; a mouse
		 * resting at (10,20) produces one event and then none. Until the first mouse move, both
		 * positions are -1 and nothing is sent.
		 */
		public void run() {
			if(currentMouseX != laserPointerX || currentMouseY != laserPointerY){
				laserPointerX = currentMouseX;
				laserPointerY = currentMouseY;
				
				sendLaserPointEvent(laserPointerX, laserPointerY);
			} 
		}
	}

	private class DisposeHandler implements DisposeListener {

		/**
		 * Hides first, which resets the canvas cursor, and only then disposes the cursors; they
		 * hold native resources that SWT does not free by itself.
		 */
		public void widgetDisposed(DisposeEvent e) {
			// hide laser pointer
			currentContent = null;
			hideLaserPointer();
			isPresenter = false;
			if(presenterCursor != null){
				presenterCursor.dispose();
				presenterCursor = null;
			}
			if(nonPresenterCursor != null){
				nonPresenterCursor.dispose();
				nonPresenterCursor = null;
			}	
		}
	}
}
