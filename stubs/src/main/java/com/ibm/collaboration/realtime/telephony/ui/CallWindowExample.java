/*
 * Stand-in for the client platform's call window, as a short example: it does the platform's part
 * for the telephony samples (028, 029) and no more. It fills a community, the people and the
 * directory, holds an incoming (ringing) and an outgoing (connected) call, installs the samples'
 * plug-ins, has the participant display sample update the participants, shows each call action's
 * menu text, lists the dialog's and the submenu's contacts (when a display can be opened, e.g.
 * under Xvfb), runs the single call action on both calls and prints the calls' state.
 */
package com.ibm.collaboration.realtime.telephony.ui;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.MenuEnabledCallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformation;

import java.util.Date;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class CallWindowExample {

    public static void main(String[] args) throws Exception {
        CommunityService communities = new CommunityService();
        communities.addCommunity(new Community("community", "me@example.org"));
        PeopleService people = new PeopleService();
        Person me = new Person("me@example.org", "community", "Me", 1);
        Person carl = new Person("carl@example.org", "community", "Carl", 1);
        for (Person person : new Person[] { me, carl, new Person("bob@example.org", "community", "Bob", 0),
                new Person("ann@example.org", "community", "Ann", 1),
                new Person("dora@example.org", "community", "Dora", 1) }) {
            people.addPerson(person);
        }
        ServiceHub.setService(CommunityService.SERVICE_TYPE, communities);
        ServiceHub.setService(PeopleService.SERVICE_TYPE, people);
        TelephonyUtil.setDirectoryTelephoneNumber("ann@example.org", "+1 (555) 010-2001");
        TelephonyUtil.setDirectoryTelephoneNumber("dora@example.org", "+1 555 010 2002");

        // Carl calls in; Me calls Carl, who has answered.
        Call incoming = call("incoming", me, carl);
        IncomingCallEvent ringing = new IncomingCallEvent("incoming", "Carl", carl.getContactId(), true);
        Call outgoing = call("outgoing", me, carl);
        outgoing.connect();

        TelephonyExtensions extensions = new TelephonyExtensions(
                "com.ibm.collaboration.realtime.sample.telephony.participant.display",
                "com.ibm.rtc.sample.telepony.callaction");

        for (ParticipantDisplayInformation info : extensions.createParticipantDisplayInformation()) {
            for (Participant participant : outgoing.getParticipants()) {
                boolean updated = info.updateParticipant(participant);
                System.out.println("participant " + participant.getId() + ": \"" + participant.getDisplayName()
                        + "\" image " + participant.getImage() + " (updated " + updated + ")");
            }
        }

        Display display = null;
        try {
            display = new Display();
        } catch (SWTError e) {
            System.out.println("no display (" + e.getMessage() + "): the dialog and the submenu are not shown");
        }
        Shell shell = display == null ? null : new Shell(display);
        CallAction single = null;
        for (CallAction action : extensions.createCallActions()) {
            for (Call call : new Call[] { incoming, outgoing }) {
                action.init(call, call == incoming ? ringing : null, shell);
                System.out.println(call.getId() + " menu: \"" + action.getMenuText() + "\" enabled " + action.isEnabled());
                if (display != null && action instanceof MenuEnabledCallAction) {
                    Menu menu = new Menu(shell);
                    ((MenuEnabledCallAction) action).addMenuItems(menu);
                    for (MenuItem item : menu.getItems()) {
                        System.out.println("  submenu item: " + item.getText());
                    }
                    menu.dispose();
                } else if (display != null && action.getClass().getSimpleName().endsWith("DialogCallAction")) {
                    listAndCloseDialog(display);
                    action.run();
                }
            }
            if (action.getClass().getSimpleName().endsWith("SingleCallAction")) {
                single = action;
            }
        }

        single.init(incoming, ringing, shell);
        single.run();
        System.out.println(incoming);
        single.init(outgoing, null, shell);
        single.run();
        System.out.println(outgoing);
        if (display != null) {
            display.dispose();
        }
    }

    private static Call call(String id, Person local, Person remote) {
        Call call = new Call(id, true, new Date(), "redirectIncomingCall", "transferCall");
        call.addParticipant(new ParticipantInternal(id, local), true);
        call.addParticipant(new ParticipantInternal(id, remote), false);
        CallFactory.getInstance().createCallManager().addCall(call);
        return call;
    }

    /** Once the dialog is open, prints its contacts and closes it (as the user's Cancel would). */
    private static void listAndCloseDialog(final Display display) {
        display.timerExec(50, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    if (dialog.getParent() != null && dialog.isVisible()) {
                        printLabels(dialog);
                        dialog.close();
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
    }

    private static void printLabels(Composite composite) {
        for (Control control : composite.getChildren()) {
            if (control instanceof Label && ((Label) control).getData() != null) {
                System.out.println("  dialog contact: " + ((Label) control).getText());
            } else if (control instanceof Composite) {
                printLabels((Composite) control);
            }
        }
    }
}
