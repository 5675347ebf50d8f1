/*
 * Check-box meeting action that shows or hides the thumbnail view of presented slides, for
 * presenters only. Each run sets the tooltip to match the new checked state and posts ACTION_FIRED
 * under the action's id, leaving the actual toggle to whoever listens. setSession subscribes to
 * "ContentActive" and "NoContentPresented" notifications. When either shows that the view should
 * close while it is checked, the handler unchecks the action and reruns run on the UI thread, so
 * the same event reports the closed state.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;

/**
 * Toggle the thumbnail view of a slides session.
 */
public class ViewThumbnailsActionDelegate extends AbstractMeetingAction
{
    private static Logger logger = Logger.getLogger(ViewThumbnailsActionDelegate.class.getName());
    
    public ViewThumbnailsActionDelegate()
    {
        super(IAction.AS_CHECK_BOX);
        setToolTipText(Messages.show_thumbnails_tooltip);
    }
    
    public void run()
    {
        // The checked state here is already the new one: JFace toggles a check box before run, and
        // the handlers clear it first.
        if ( this.isChecked() )
        {
            setToolTipText(Messages.hide_thumbnails_tooltip);
        }
        else
        {
            setToolTipText(Messages.show_thumbnails_tooltip);
        }
        
        getSession().getNotificationCenter().notify(getId(), ActionEvents.ACTION_FIRED, null);
    }
    
    @Override
    protected void handlePolicyAvailable(Map policyActionMapping)
    {
    	// no policy handling for this action
    }
    
    @Override
    public void setSession(Session session)
    {
        super.setSession(session);
        
        // Each setSession call adds a new pair of listeners to that session's notification center.
        session.getNotificationCenter().addNotificationListener("ContentActive", new ContentActiveHandler());
        session.getNotificationCenter().addNotificationListener("NoContentPresented", new NoContentPresentedHandler());
    }
    
  
    /**
     * Only for presenters.
     */
    @Override
    public boolean isForPresenterOnly() 
    { 
        return true; 
    }
    
    /**
     * Not limited to allowed presenters.
     */
    @Override
    public boolean isForAllowedPresentersOnly() 
    { 
        return false; 
    }
    
    /**
     * Toggle between presented and nonpresented states to auto-close the thumbnail sash.
     */
    private class ContentActiveHandler implements NotificationListener
    {
        @Override
        public void notification(Notification notification)
        {
            // The notification data must be a Content, and content this user is not presenting
            // triggers the close.
            Content c = (Content) notification.getData();
            
            if ( c.isPresenter() == false && isChecked() )
            {
                if ( logger.isLoggable(Level.FINE) )
                {
                    logger.fine("ContentActiveHandler - Thumbnail view was open, closing thumbnail view");
                }
                
                // The action is unchecked before run, so run picks the show tooltip and listeners
                // see the view as closed.
                setChecked(false);
                
                // run touches UI state, so it is queued on the display thread with asyncExec.
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        ViewThumbnailsActionDelegate.this.run();
                    }
                });
            }
        }
    }
        
    /**
     * Toggle between presented and nonpresented states to auto-close the thumbnail sash.
     */
    private class NoContentPresentedHandler implements NotificationListener
    {
        @Override
        public void notification(Notification notification)
        {
            // Any NoContentPresented notification closes an open view, whatever its data.
            if ( isChecked() )
            {
                if ( logger.isLoggable(Level.FINE) )
                {
                    logger.fine("NoContentPresentedHandler - Thumbnail view was open, closing thumbnail view");
                }
                
                setChecked(false);
                
                Display.getDefault().asyncExec(new Runnable()
                {
                    public void run()
                    {
                        ViewThumbnailsActionDelegate.this.run();
                    }
                });
            }
        }
    }
}
