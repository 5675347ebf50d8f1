/*
 * Offers a cancel for an attachment that is still uploading. It is visible only to the content's
 * owner while progress is below 1.0, and on run it hands the content to its attachment controller
 * to stop the upload.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractContentAction;

/**
 * Cancel content upload action.
 */
public class CancelAction extends AbstractContentAction
{
    public CancelAction()
    {
        setText(Messages.actions_cancel_label);
    }
    
    @Override
    public void run()
    {
        // Content that is not an attachment has no controller to cancel through, so run does
        // nothing for it.
        if ( this.getContent() instanceof AttachmentContent )
        {
            AttachmentContent content = (AttachmentContent) this.getContent();
            
            // cancel the upload
            content.getAttachmentController().cancelUpload(content);
        }
    }
    
    @Override
    public boolean isVisible()
    {
        boolean visible = false;
        Content c = this.getContent();
        // The owner is null-checked first, so content without an owner hides the action instead of
        // throwing.
        String owner = c.getOwner();
        
        // Ensure cancel makes sense and content is owned by this user
        if( c.getUploadProgress() < 1.0 && (owner != null && c.getOwner().equals(this.session.getUserName()) ))
            visible = true;
            
        return visible;
    }
    
    @Override
    public boolean isBaseAction()
    {
        return true;
    }
}
