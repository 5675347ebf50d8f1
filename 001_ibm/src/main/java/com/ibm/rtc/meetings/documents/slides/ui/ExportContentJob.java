package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.core.content.AbstractContent;
import com.ibm.rtc.meetings.core.content.Content;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Saves a library item to a file in the background: the content's own export does the transfer.
 */
public class ExportContentJob extends Job {

	private final Content content;
	private final File file;

	public ExportContentJob(Content content, File file) {
		// The job is named after the content.
		super(content.getName());
		this.content = content;
		this.file = file;
	}

	/**
	 * The status is always OK, whatever the export does. The progress monitor is passed as the
	 * export's source argument.
	 */
	protected IStatus run(IProgressMonitor monitor) {
		((AbstractContent) content).export(file, monitor);
		return Status.OK_STATUS;
	}
}
