/*
 * Displays other meeting participants' laser pointers on a shared document canvas. `init` hooks a
 * canvas listener and two notification listeners. "LPMoved" notifications create or update a
 * `LaserPoint` keyed by pointer id, and "LPDeleted" notifications remove one. Each change asks the
 * canvas, on the display thread, to redraw the old and new areas. The canvas then calls back into
 * `paintAnnotation`, which paints the stored points at the current scale. The `laserPoints` map,
 * the `isDirty` flag and `scale` are the state shared between the notification handlers and the
 * paint callback.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvas;
import com.ibm.rtc.meetings.core.appkit.image.MeetingToolsCanvasListener;
import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class LaserViewer
{
    private MeetingToolsCanvas canvas = null;
    /**
     * Pointer id to the pointer shown for it; only ids other than `self` are ever added.
     */
    private HashMap<String, LaserPoint> laserPoints = null;
    /**
     * This user's own pointer id, the user name plus ".lp"; set in `init`, so `init` must run
     * before any move notification is processed.
     */
    private String self = null;
    private double scale = 1.0;
    
    /**
     * Set by every move or delete notification and cleared by each paint, so a paint reports
     * whether something changed since the previous paint.
     */
    private boolean isDirty = false;

    public LaserViewer()
    {
        super();
        this.laserPoints = new HashMap<String, LaserPoint>();
    }

    public void init(Session session, MeetingToolsCanvas canvas)
    {
        this.self = session.getUserName() + "." + "lp";
        this.canvas = canvas;
        this.canvas.addCanvasListener(new CanvasEventsHandler());
        session.getNotificationCenter().addNotificationListener("LPDeleted", new LaserViewer.DeleteLaserPointHandler());
        session.getNotificationCenter().addNotificationListener("LPMoved", new LaserViewer.MoveLaserPointHandler());
    }
    
    private boolean paintLaserPoints(GC graphicsContext)
    {
        // The flag is read and reset before painting, so a change arriving during this paint is
        // reported by the next one.
        boolean dirty = isDirty;
        isDirty = false;
        if (laserPoints != null && !laserPoints.isEmpty())
        {
            // Iterates a shallow copy so a notification adding or removing an entry cannot disturb
            // this loop; the `LaserPoint` objects themselves are shared.
            HashMap<String, LaserPoint> laserPointCopy = (HashMap<String, LaserPoint>) laserPoints
                    .clone();
            Collection<String> laserPointsKeySets = laserPointCopy.keySet();
            Iterator<String> it = laserPointsKeySets.iterator();
            while (it.hasNext()) {
                String key = it.next();
                LaserPoint laserPoint = laserPointCopy.get(key);
                laserPoint.paint(graphicsContext, scale);
            }
        }
        
        return dirty;
    }

    private void processDeleteLaserPoint(String pointerId)
    {
        isDirty = true;
        // Removing an unknown id returns null, so nothing is redrawn, but the dirty flag is still
        // set.
        final LaserPoint laserPointer = laserPoints.remove(pointerId);
        if(laserPointer != null)
        {
            // Passing only the old location clears the area where the pointer was without drawing
            // a new one.
            issueRedraw(laserPointer.getLocation(), null, laserPointer.getWidth(), laserPointer.getHeight());
        }
    }
    
    private void processMoveLaserPoint(Object[] data)
    {
        isDirty = true;
        
        String pointerId = (String)data[0];
        // Moves of this user's own pointer are ignored.
        if(!this.self.equals(pointerId))
        {
            final LaserPoint laserPointer = laserPoints.get(pointerId);
            //update laser pointer
            JSONObject state = (JSONObject)data[1];
            // The JSON coordinates arrive as Long values and are narrowed to int.
            int x = ((Long)(state.get("x"))).intValue();
            int y = ((Long)(state.get("y"))).intValue();
            String type = (String)(state.get("type"));
            JSONArray color = (JSONArray)(state.get("color"));

            Point location = new Point(x, y);
            Point prevLoc = null;            
            LaserPoint lp = laserPointer;
            // The first move for an id creates its pointer, so there is no previous area to clear.
            if (lp == null) {
                lp = new LaserPoint(location, color, type);
                prevLoc = null;
                laserPoints.put(pointerId,lp);
            }
            else
            {
                prevLoc = lp.getLocation();
                lp.setLocation(location);
                lp.setColor(color);
                lp.setStyle(type);
            }
            // For an existing pointer the old area is cleared and the new one drawn; width and
            // height come from the pointer after its style is updated.
            issueRedraw(prevLoc, location, lp.getWidth(), lp.getHeight());
        }
    }
    
    private void issueRedraw (final Point prevLocation, final Point location, final int width, final int height)
    {
        // A disposed canvas, or a pointer with zero width or height, gets no redraw at all.
        if(!this.canvas.isDisposed() && !(width == 0 || height == 0))
        {
            // `syncExec` runs the redraw on the UI thread and blocks the notifying thread until it
            // has finished.
            Display.getDefault().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    //Clear the previous position (with a margin) before drawing the current one
                    if (prevLocation != null)
                    {
                        Point location = canvas.scalePoint(prevLocation, true);
                        // The old area is widened by 10 on each side; a scaled previous location
                        // of (100,50) with a 16×16 pointer redraws (90,40) sized 36×36.
                        canvas.redraw(location.getX() - 10,location.getY() - 10,width + 20, height + 20, true);
                    }
                    if (location != null)
                    {
                        Point scaledLocation = canvas.scalePoint(location, true);
                        canvas.redraw(scaledLocation.getX(), scaledLocation.getY(), width, height, true);
                    }
                }
            });
        }
    }
    
    class DeleteLaserPointHandler extends NotificationAdapter
    {
        public void notification(Notification notification) 
        {
            processDeleteLaserPoint((String)notification.getData());
        }
    }
    
    class MoveLaserPointHandler extends NotificationAdapter
    {
        public void notification(Notification notification)
        {
            processMoveLaserPoint((java.lang.Object[])notification.getData());
        }
    }
    
    /**
     * The canvas calls `paintAnnotation` while painting and `scaleChanged` when zoom changes; the
     * stored scale is used by every later paint.
     */
    class CanvasEventsHandler implements MeetingToolsCanvasListener
    {
        @Override
        public boolean paintAnnotation(GC graphicsContext)
        {
            return paintLaserPoints(graphicsContext);
        }
        
        @Override
        public void scaleChanged(double newScale)
        {
            scale = newScale;
        }
    }
}
