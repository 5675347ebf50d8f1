/*
 * Lets a user save the current content to a local file through a save dialog, gated by a server
 * policy and a session permission. refresh reads the policy once it becomes available and records
 * the result in isPolicyEnabled. isVisible calls refresh, then requires the policy, the "download"
 * permission and, for attachments, that the attachment is downloadable. run asks for a target
 * path, seeding it with the attachment's file name, and schedules an ExportContentJob to write the
 * file in the background.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.documents.slides.ui.ExportContentJob;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyCache;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractContentAction;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Downloads the content to a file on the local machine.
 */
public class DownloadContentAction extends AbstractContentAction
{
	/**
	 * Stays false until the policy has been read, so the action is hidden before the policy cache
	 * is ready.
	 */
	boolean isPolicyEnabled = false;
    /**
     * Set once the policy is read, so later refresh calls skip the lookup and a policy that
     * changes afterwards is not picked up.
     */
    private boolean isPolicyChecked = false;
	
    private static Logger logger = Logger.getLogger(DownloadContentAction.class.getName());
    
    public DownloadContentAction()
    {
        super();
        setText(Messages.actions_download_label);
    }
    
    @Override
    public void run()
    {
        FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
        // With overwrite confirmation on, picking an existing file prompts the user before the
        // path is returned.
        fd.setOverwrite(true);
        
        // Only an AttachmentContent supplies a suggested file name; other content types get none.
        Content content = this.getContent();
        if ( content instanceof AttachmentContent )
        {
            AttachmentContent ac = (AttachmentContent) content;
            // The stored file name is preferred, and the content's display name is the fallback.
            if ( ac.getFileName() != null )
            {
                fd.setFileName(ac.getFileName());
            }
            else
            {
                fd.setFileName(ac.getName());
            }
        }
        
        String selected = fd.open();
        
        // User hit OK, get the target filename
        if ( selected != null )
        {
            // A path with no dot anywhere gets a .png extension, so /tmp/deck becomes
            // /tmp/deck.png. A dot in a folder name also counts, so /tmp/v1.0/deck is left
            // unchanged.
            if (selected.lastIndexOf(".") == -1)
            	selected = selected + "." + "png";
            // Start the download
            new ExportContentJob(getContent(), new File(selected)).schedule();
        }
    }
    
    @Override
    public void initialize(Session session,  Content content)
    {
        super.initialize(session, content);
        refresh();
    }
    
	public void refresh() { 
  		if ((!isPolicyChecked) && PolicyCache.getPolicyCache().isPolicyAvailable(session.getHostURL(), session.getUserName())) {
  			if (logger.isLoggable(Level.FINER))
                logger.finer("Download Content Policy is available");
  			
  			isPolicyChecked = true;
  			
  			Policy downloadContentPolicy = PolicyCache.getPolicyCache().getPolicyById(session.getHostURL(), session.getUserName(), "ms.12");
  			
  			// Only an explicit value of "false" disables the download; a missing policy or any
  			// other value enables it.
  			if ((downloadContentPolicy != null) && (downloadContentPolicy.getValue().equals("false"))) {
  				if (logger.isLoggable(Level.FINE))
                    logger.fine("Disabling download content because of policy");
  				
  				isPolicyEnabled = false; 
  			} else {
  				if (logger.isLoggable(Level.FINER))
                    logger.finer("Enabling download content because of policy");
  				
  				isPolicyEnabled = true;
  			}
  		}
  	}
    
    @Override
    public boolean isVisible()
    {
    	if (logger.isLoggable(Level.FINEST))
    		logger.entering(DownloadContentAction.class.getName(), "isVisible");
    	
    	refresh();
        boolean isVisible = false;
        
    	if (isPolicyEnabled) {
        	// Without a permissions controller the action stays hidden even when the policy allows
        	// it.
        	PermissionsController pc = (PermissionsController)getSession().getController("permissionsController");
    		if (pc != null) {
    			if (logger.isLoggable(Level.FINER))
    				logger.finer("Permissions Controller Available and Policy is Enabled, checking for Download Permission");
    			
    			boolean permission = pc.isPermissionAvailable("download");
    			isVisible = permission;
    		}
    		else {
    			if (logger.isLoggable(Level.FINE))
    				logger.fine("Permissions Controller was not available, not checking for permission");
    		}
        }
        
        // Only downloadable attachments are visible
        if ( isVisible )
        {
            Content c = getContent();
            // Content that is not an attachment skips this check and keeps the permission result.
            if ( c instanceof AttachmentContent )
            {
                AttachmentContent ac = (AttachmentContent) c;
                boolean isDownloadable = ac.isDownloadable();
                isVisible = isVisible && isDownloadable;
            }
        }
        
        if (logger.isLoggable(Level.FINEST))
        	logger.exiting(DownloadContentAction.class.getName(), "isVisible", Boolean.valueOf(isVisible));
        return isVisible;
    }
    
    @Override
    public boolean isBaseAction()
    {
        return true;
    }
}
