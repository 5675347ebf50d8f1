package com.ibm.rtc.meetings.documents.actions;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Actions for getting to the previous page of a shared document.
 */
public class GetPrevPageActionDelegate extends AbstractMeetingAction
{
    public GetPrevPageActionDelegate()
    {
        super(IAction.AS_PUSH_BUTTON);
        setToolTipText(Messages.previous_page_tooltip);
    }
    
    @Override
    public void init(Shell shell)
    {
        super.init(shell);
        
    	// set reversed next slide icon if we are in bidi
        if (OSUtils.isLocaleBidi()) {
        	// In right-to-left locales back points right, so the next-slide image is shown for
        	// previous.
        	setImageDescriptor(DocumentActivator.getImageDesc("ST9_mtg_next.png"));      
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
