/*
 * Opens a mail composer with the current content's name as the subject and its local file
 * attached.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.collaboration.realtime.ui.MailComposer;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractContentAction;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Creates an email with a file attachment
 */
public class SendFileAction extends AbstractContentAction 
{
	public SendFileAction()
	{
		setText(Messages.action_sendfile_label);
	}
	@Override
	public void run() 
	{
		// The composer is built and invoked in a background Job instead of on the calling thread.
		// It is created with a null argument, and the job always reports OK.
		final Job sendfile = new Job("sendFileJob")
		{
			protected IStatus run(IProgressMonitor monitor) {
			    MailComposer mc = new MailComposer(null);
			    mc.setSubject(getContent().getName());
			    mc.setFile(getContent().getLocalFile());
			    mc.invoke();
				return Status.OK_STATUS;
            }
		};
		
		sendfile.schedule();
	}

}
