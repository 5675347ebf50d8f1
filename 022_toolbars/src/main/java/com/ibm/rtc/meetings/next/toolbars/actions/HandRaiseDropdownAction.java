/*
 * This toolbar action raises or lowers the user's hand. run either opens the "handraise" menu or
 * toggles the isHandRaised flag and broadcasts "Raise Hand". The flag is then set from the user's
 * own "handRaise" participant attribute through "AttributeChanged" notifications, which also
 * request a global toolbar refresh. isVisible rebuilds the icon name and tooltip from the flag and
 * the menu size.
 */
package com.ibm.rtc.meetings.next.toolbars.actions;

import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.next.toolbars.RoomToolbarController;
import com.ibm.rtc.meetings.next.toolbars.ToolbarPlugin;
import com.ibm.rtc.meetings.next.toolbars.strings.Messages;
import com.ibm.rtc.meetings.participants.Attribute;
import com.ibm.rtc.meetings.participants.AttributeChangeNotification;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandRaiseDropdownAction extends AbstractMeetingAction  {

	private static final String RAISE_HAND_IMAGE = "ST9_raise_hand";
	private static final String RAISE_HAND_ON = "_on";
	private static final String RAISE_HAND_OFF = "_off";
	private static final String RAISE_HAND_DD = "_dd";
	private static final String RAISE_HAND_RTL = "_rtl";
	private static final String RAISE_HAND_EXT = ".png";
	
	private boolean isHandRaised = false;
	/**
	 * Holds the name of the last icon applied; it starts as null, so the first evaluation always
	 * sets a descriptor.
	 */
	private String lastImageName = null;

	private static Logger logger = Logger.getLogger(HandRaiseDropdownAction.class.getName());
	
	public HandRaiseDropdownAction() {
		super(1);
		setToolTipText( Messages.raiseMyHandTooltip );
	}
	
	@Override
	public void setSession(Session s)
	{
		super.setSession(s);
		
		// Each call registers a new handler, on the session held after super.setSession.
		NotificationHandler h = new NotificationHandler();
		getSession().getNotificationCenter().addNotificationListener("AttributeChanged", h);
	}


	@Override
	public void run() {
		if (getSession() != null) {
			RoomToolbarController controller = (RoomToolbarController) getSession().getController("com.ibm.rtc.meetings.next.toolbars.roomtoolbarcontroller");
			int numMenuItems = controller.getVisibleMenuItemCount("handraise");
			// If more than one menu entry is visible, the menu opens; with one or zero entries,
			// the hand is toggled directly. For example, a count of 2 opens the menu and a count
			// of 1 toggles.
			if (numMenuItems > 1) {
				controller.openMenuById("handraise", getMenuXPosition(), getMenuYPosition());
			} else {
				handleHandRaise();
			}
		}
	}
	
	@Override
	public boolean isVisible() 
	{
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(HandRaiseDropdownAction.class.getName(), "isVisible"); //$NON-NLS-1$
		}
		
		boolean visible = super.isVisible();
		if (getSession() != null)
		{
			// isVisible also serves as the point where the icon and tooltip are refreshed, but
			// only when a session is attached.
			evaluteImageChange();
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(HandRaiseDropdownAction.class.getName(), "isVisible");
		}

		return visible;
	}

	

	private void handleHandRaise() {
		
		// The local flag flips immediately, and the notification carries the new value;
		// updateLabel later overwrites the flag from the participant attribute.
		isHandRaised = !isHandRaised;
		getSession().getNotificationCenter().notify(this, "Raise Hand", Boolean.valueOf(isHandRaised));
	}
	

	@Override
	protected void handlePolicyAvailable(Map policyMap) {
		
	}
	
	class NotificationHandler extends NotificationAdapter
	{
		public void notification(Notification notif) {
			handleNotification(notif);
		}
	}

	protected void handleNotification(Notification n) {
		if(n.getType().equals("AttributeChanged"))
        {
            // The data is expected to be a List of AttributeChangeNotification.
            List al = (List)n.getData();
            for(int i = 0; i < al.size(); i++)
            {
                AttributeChangeNotification acn = (AttributeChangeNotification)al.get(i);
                Attribute at = acn.getChangedAttribute();

                if (logger.isLoggable(Level.FINEST) ) {
                    logger.finest("CHanged Attribute: "+at.getName()+": "+at.getValue());
                }
                Participant p = acn.getParticipant();
                // Only changes for the participant whose name equals the session's user name
                // affect this action.
                if (p.getName().equals(getSession().getUserName())) {
                	updateLabel(p);
                }
            }
        }
    }
	
	protected void updateLabel(Participant p) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(HandRaiseDropdownAction.class.getName(), "updateLabel", p);
		}
		
		Attribute a = p.getAttributeWithName("handRaise");
		// The hand counts as lowered when the attribute is missing or its value is anything other
		// than the exact string "true".
		if (a != null && a.getValue().equals("true"))
		{
			isHandRaised = true;
		}
		else
		{	
			isHandRaised = false;
		}
		
		getSession().getNotificationCenter().notify(this, "refreshGlobalToolbar", null);
				
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(HandRaiseDropdownAction.class.getName(), "updateLabel", p);
		}
	}
	
		
	private void evaluteImageChange() 
	{
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(HandRaiseDropdownAction.class.getName(), "evaluateImageChange"); //$NON-NLS-1$
		}
		
		RoomToolbarController controller = (RoomToolbarController) getSession().getController("com.ibm.rtc.meetings.next.toolbars.roomtoolbarcontroller");
		int numMenuItems = controller.getVisibleMenuItemCount("handraise");

		// The dropdown suffix is added only when more than one menu entry is visible.
		boolean addDDG = numMenuItems > 1;
		boolean isRTL = SwtUtils.isRunningBidiUI();
		
		StringBuilder imageName = new StringBuilder();
		imageName.append(RAISE_HAND_IMAGE);
		
		if (isHandRaised)
		{
			setToolTipText(Messages.lowerMyHandTooltip);
			imageName.append(RAISE_HAND_ON);
		}
		else
		{
			setToolTipText(Messages.raiseMyHandTooltip);
			imageName.append(RAISE_HAND_OFF);
		}
		
		if (addDDG)
		{
			imageName.append(RAISE_HAND_DD);
		}
		// The RTL suffix is added only together with the dropdown suffix. For example, raised with
		// 2 items under RTL gives "ST9_raise_hand_on_dd_rtl.png", and lowered with 1 item gives
		// "ST9_raise_hand_off.png".
		if(addDDG&&isRTL)
			imageName.append(RAISE_HAND_RTL);
		imageName.append(RAISE_HAND_EXT);

		String imageNameStr = imageName.toString();
		// The tooltip is set on every call, but the image descriptor is replaced only when the
		// computed name changes.
		if (!imageNameStr.equals(this.lastImageName)) {
			this.lastImageName = imageNameStr;
			// The name is resolved under the plug-in's images folder.
			this.setImageDescriptor(ToolbarPlugin.getDefault().getImageDescriptor(imageNameStr));
		}		
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(HandRaiseDropdownAction.class.getName(), "evaluateImageChange"); //$NON-NLS-1$
		}
	}

}
