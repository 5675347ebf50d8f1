package com.ibm.rtc.meetings.documents.slides.ui;

import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.Slides;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The strip of page thumbnails above the slides viewer: a horizontally scrolled ThumbnailView that
 * shows the pages of the presentation last updated.
 */
public class ScrolledThumbnailViewer {

	private final ThumbnailSelectionListener selectionListener;
	private ThumbnailView thumbnailView;

	public ScrolledThumbnailViewer(ThumbnailSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public void create(Composite parent) {
		thumbnailView = new ThumbnailView(selectionListener, parent, SWT.H_SCROLL | SWT.DOUBLE_BUFFERED);
	}

	public Control getControl() {
		return thumbnailView;
	}

	/** Shows the presentation's pages; callable from any thread. */
	public void presentationUpdated(final Slides presentation) {
		if (thumbnailView == null || thumbnailView.isDisposed()) {
			return;
		}
		thumbnailView.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (thumbnailView.isDisposed()) {
					return;
				}
				thumbnailView.clearThumbnails();
				for (Iterator it = presentation.getPageList().iterator(); it.hasNext();) {
					thumbnailView.addPage((Page) it.next());
				}
				thumbnailView.refresh();
			}
		});
	}

	public void dispose() {
		if (thumbnailView != null && !thumbnailView.isDisposed()) {
			thumbnailView.dispose();
		}
	}
}
