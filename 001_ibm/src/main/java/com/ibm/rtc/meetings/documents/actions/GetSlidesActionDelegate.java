/*
 * Object contribution that, when run, asks every selected Slides set to load all of its pages. It
 * enables itself when at least one selected set is ready and has pages. selectionChanged caches
 * the selection that run iterates, so run depends on a selection having arrived first.
 */
package com.ibm.rtc.meetings.documents.actions;

import com.ibm.rtc.meetings.documents.slides.Slides;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Requests all pages of the selected slides to be loaded.
 */
public class GetSlidesActionDelegate implements IObjectActionDelegate
{
    private IStructuredSelection currentSelection = null;
    
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    { }

    @Override
    public void run(IAction action)
    {
        handleGetSlides();
    }

    protected void handleGetSlides()
    {
        Iterator iter = currentSelection.iterator();

        while ( iter.hasNext() )
        {
            // Every element is cast to Slides, so the selection must contain only Slides objects
            // or a ClassCastException is thrown.
            Slides current = (Slides) iter.next();
            
            // Tell the slide set to load the individual pages.
            current.loadAllPages();
        }
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // Cache the selection
        currentSelection = (IStructuredSelection) selection;
        
        boolean isEnabled = false;
        
        Iterator iter = currentSelection.iterator();
        
        while ( iter.hasNext() )
        {
            Slides current = (Slides) iter.next();
            
            // setEnabled is only called with true, so when no set qualifies the earlier enabled
            // state is kept.
            if ( current.isReady() && current.getPageCount() > 0 )
            {
                isEnabled = true;
                action.setEnabled(isEnabled);
            }
        }
    }

}
