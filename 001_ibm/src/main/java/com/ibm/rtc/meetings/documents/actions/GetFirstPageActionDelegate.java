package com.ibm.rtc.meetings.documents.actions;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Actions for getting to the first page of a shared document.
 */
public class GetFirstPageActionDelegate extends AbstractMeetingAction
{
    public GetFirstPageActionDelegate()
    {
        super(IAction.AS_PUSH_BUTTON);
        setToolTipText(Messages.goto_first_page_tooltip);
    }
    
    @Override
    public void init(Shell shell)
    {
        // The superclass sets up the default icon first; the bidi branch then replaces it.
        super.init(shell);
        
    	// set the reversed last slide icon if we are in bidi
        if (OSUtils.isLocaleBidi()) {
        	// In right-to-left locales the first page sits on the visual right, so the last-slide
        	// image is used.
        	setImageDescriptor(DocumentActivator.getImageDesc("ST9_mtg_lastslide.png"));      
        } 
    }
    
    public void run()
    {
        // The action only broadcasts ACTION_FIRED under its id; the listener does the page change.
        getSession().getNotificationCenter().notify(getId(), ActionEvents.ACTION_FIRED, null);
    }
    
    @Override
    protected void handlePolicyAvailable(Map policyActionMapping)
    {
    	// no policy handling for this action
    }
}
