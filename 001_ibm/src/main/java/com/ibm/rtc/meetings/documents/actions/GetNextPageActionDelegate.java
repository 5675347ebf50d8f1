package com.ibm.rtc.meetings.documents.actions;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Actions for getting to the next page of a shared document.
 */
public class GetNextPageActionDelegate extends AbstractMeetingAction
{
    public GetNextPageActionDelegate()
    {
        super(IAction.AS_PUSH_BUTTON);
        setToolTipText(Messages.next_page_tooltip);
    }
    
    @Override
    public void init(Shell shell)
    {
        super.init(shell);
        
    	// set reversed previous slide icon if we are in bidi
        if (OSUtils.isLocaleBidi()) {
        	// In right-to-left locales forward points left, so the previous-slide image is shown
        	// for next.
        	setImageDescriptor(DocumentActivator.getImageDesc("ST9_mtg_previous.png"));      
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
