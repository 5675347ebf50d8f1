/*
 * Workbench view action that saves each exportable Content in the current selection to a file
 * chosen in a save dialog, one dialog per item. The file itself is written by a scheduled
 * ExportContentJob. selectionChanged caches the selection that run later walks and sets the
 * action's enabled state. init captures the view's shell for the dialogs and registers a
 * SessionHandler that stores the session once it is available.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.slides.ui.ExportContentJob;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Exports the selected content to disk.
 */
public class ExportContentActionDelegate implements IViewActionDelegate
{
    private Session session = null;
    private Shell shell = null;
    private IStructuredSelection currentSelection = null;
    
    @Override
    public void init(IViewPart view)
    {
        shell = view.getSite().getShell();
        new SessionHandler(shell);
    }

    @Override
    public void run(IAction action)
    {
        handleExportAction();
    }
    
    protected void handleExportAction()
    {
        // Running before any selection has arrived does nothing.
        if ( this.currentSelection == null )
        {
            return;
        }
        
        Iterator iter = currentSelection.iterator();
        
        while ( iter.hasNext() )
        {
            Object first = iter.next();
            
            // Items that are not Content, and content that is not exportable, are skipped without
            // notice.
            if ( first instanceof Content )
            {
                Content c = (Content) first;
                if ( c.isExportable() )
                    this.handleExport( c );
            }
        }
    }
    
    protected void handleExport(Content content)
    {
        FileDialog fd = new FileDialog(shell, SWT.SAVE | SWT.APPLICATION_MODAL);
        // Unlike the download action, no extension is added here; the path is used exactly as the
        // dialog returns it.
        fd.setFileName(content.getName());
        String selected = fd.open();
        
        if ( selected != null )
        {
            // Start the export
            new ExportContentJob(content, new File(selected)).schedule();
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // Cache the selection
        currentSelection = (IStructuredSelection) selection;
        
        // Enablement is only examined for a selection of exactly one item; an empty or multi-item
        // selection leaves the action enabled.
        boolean isEnabled = true;
        if ( !currentSelection.isEmpty() && currentSelection.size() == 1)
        {
            // Disable the action if a selected content object is not exportable.
            Iterator iter = currentSelection.iterator();
            while ( iter.hasNext() )
            {
                Object first = iter.next();
                
                if ( first instanceof Content )
                {
                    Content c = (Content) first;
                    isEnabled = isEnabled && c.isExportable();
                    // These setEnabled calls are replaced by the final call below. For one Content
                    // item the result is its isExportable value, and a single item that is not
                    // Content leaves the action enabled.
                    if (c.isExportable()) {
                    	if(c.getType().equals("Recording")) {
                    		action.setEnabled(true);
                    		break;
                    	}
                    	action.setEnabled(true);
                    	break;
                    }                     
                }
            }
        }
        
        action.setEnabled(isEnabled);
    }
    
    /**
     * Wrapper class to supply the current session.
     */
    class SessionHandler extends SessionAdapter
    {
        /**
         * Passes the shell to the inherited init; the session is delivered later through
         * sessionAvailable.
         */
        public SessionHandler(Shell parent)
        {
            init(parent);
        }
        
        @Override
        public void sessionAvailable(Session session)
        {
            ExportContentActionDelegate.this.session = session;
        }
    }
}
