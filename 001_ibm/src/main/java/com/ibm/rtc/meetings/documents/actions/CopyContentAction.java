/*
 * Puts the attachment's downloaded local file on the system clipboard as a file transfer, so it
 * can be pasted as a file. initialize runs refresh once, which enables the action when the local
 * file exists; run copies the file's absolute path as a one-element file list.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.AttachmentContent;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractContentAction;

import java.io.File;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Copy the downloaded file to the clipboard.
 */
public class CopyContentAction extends AbstractContentAction
{
    public CopyContentAction()
    {
        setText(Messages.actions_copy_label);
    }
    
    @Override
    public void initialize(Session session, Content content)
    {
        super.initialize(session, content);
        refresh();
    }
    
    public void refresh()
    {
        // Only enabled if the content has been downloaded
        if ( this.getContent() instanceof AttachmentContent )
        {
            AttachmentContent ac = (AttachmentContent) this.getContent();
            
            // refresh only ever calls setEnabled(true); when there is no downloaded file it leaves
            // the enabled state as it was.
            if ( ac.getLocalFile() != null && ac.getLocalFile().exists() )
                setEnabled(true);
        }
    }

    @Override
    public void run()
    {
        if ( this.getContent() instanceof AttachmentContent )
        {
            AttachmentContent ac = (AttachmentContent) this.getContent();
            File downloadedFile = ac.getLocalFile();
            if ( downloadedFile != null )
            {
                // The Clipboard wraps a native resource and is disposed as soon as the contents
                // are set.
                Clipboard clip = new Clipboard(Display.getDefault());
                String[] files = new String[] { downloadedFile.getAbsolutePath() };
                clip.setContents(new Object[] { files }, new Transfer[] {FileTransfer.getInstance()});
                clip.dispose();
            }
        }
    }
}
