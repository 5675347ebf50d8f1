package com.ibm.rtc.meetings.documents.actions;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.documents.DocumentActivator;
import com.ibm.rtc.meetings.slides.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

/**
 * Actions for getting to the last page of a shared document.
 */
public class GetLastPageActionDelegate extends AbstractMeetingAction
{
    public GetLastPageActionDelegate()
    {
        super(IAction.AS_PUSH_BUTTON);
        setToolTipText(Messages.goto_last_page_tooltip);
    }
    
    @Override
    public void init(Shell shell)
    {
        super.init(shell);
        
    	// set reversed first slide icon if we are in bidi
        if (OSUtils.isLocaleBidi()) {
        	// In right-to-left locales the last page sits on the visual left, so the first-slide
        	// image is used.
        	setImageDescriptor(DocumentActivator.getImageDesc("ST9_mtg_firstslide.png"));      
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
