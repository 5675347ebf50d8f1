/*
 * Drives the dialog, submenu and single-item call actions through real SWT widgets against the
 * TelephonyFixture platform. A Display and a parent Shell are opened once for the class; if SWT
 * cannot open a display, each test is skipped through an assumption. The dialogs open inside
 * action.run(), so onDialog schedules a repeating display timer beforehand. The timer finds the
 * first visible shell other than the parent and hands it to the test's callback, which reads
 * labels, clicks one or closes the dialog. The tests then check which contacts were listed, where
 * the call went, and that error dialogs leave the call as it was.
 */
package com.ibm.rtc.sample.telepony.callaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.collaboration.realtime.telephony.ui.extension.MenuEnabledCallAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The dialog and submenu call actions; they need a display (CI starts Xvfb), else they are skipped. */
public class RelevantContactsUiTest {

    /**
     * Shared by all tests; stays null when no display could be opened.
     */
    private static Display display;
    private static Shell shell;

    @BeforeClass
    public static void openDisplay() {
        try {
            display = new Display();
            shell = new Shell(display);
        } catch (SWTError e) {
            // Turns the SWTError into a skipped test instead of a failure.
            Assume.assumeNoException("no display", e);
        }
    }

    @AfterClass
    public static void closeDisplay() {
        // Null when openDisplay failed; disposing the display also disposes the shared shell.
        if (display != null) {
            display.dispose();
        }
    }

    @Before
    public void setUp() {
        // The fixture sets static services and numbers that tests change, so they are installed
        // afresh before each test.
        TelephonyFixture.install();
    }

    @Test
    public void dialogListsRelevantContactsAndTransfersToTheOneClicked() throws Exception {
        CallAction action = TelephonyFixture.action(SelectRelevantContactDialogCallAction.class);
        Call call = TelephonyFixture.call("dialog");
        // Connected and without an incoming event, so the action offers a transfer, as the menu
        // text confirms.
        call.connect();
        action.init(call, null, shell);
        assertEquals("Dialog sample: Transfer to a relevant contact", action.getMenuText());
        final List<String> shown = new ArrayList<String>();
        onDialog(new Dialog() {
            public void opened(Shell dialog) {
                // Only labels carrying data are collected, in widget order, so plain layout labels
                // are left out.
                List<Label> labels = labels(dialog, new ArrayList<Label>());
                for (Label label : labels) {
                    shown.add(label.getText());
                }
                Event click = new Event();
                // Left button; labels.get(1) is the second contact listed, so the transfer goes to
                // DORA's number.
                click.button = 1;
                labels.get(1).notifyListeners(SWT.MouseDown, click);
            }
        });
        // Blocks while the dialog is open; the timer callback runs inside the dialog's event loop
        // and ends it with the click.
        action.run();
        assertEquals(Arrays.asList("Ann", "Dora"), shown);
        assertEquals("tel:+15550102002", call.getTransferredTo().getAddressUri());
    }

    @Test
    public void submenuListsRelevantContactsAndRedirectsToTheOneSelected() throws Exception {
        MenuEnabledCallAction action = (MenuEnabledCallAction) TelephonyFixture.action(SelectRelevantContactSubmenuCallAction.class);
        Call call = TelephonyFixture.call("submenu");
        // With a ringing event the action redirects instead of transferring.
        action.init(call, TelephonyFixture.ringing(call), shell);
        assertEquals("Submenu sample: Redirect to a relevant contact", action.getMenuText());
        Menu menu = new Menu(shell);
        action.addMenuItems(menu);
        MenuItem[] items = menu.getItems();
        assertEquals(Arrays.asList("Ann", "Dora"), Arrays.asList(items[0].getText(), items[1].getText()));
        // Selecting the first item sends the redirect to ANN.
        items[0].notifyListeners(SWT.Selection, new Event());
        // Disposed here because it belongs to the shared shell, which outlives the test.
        menu.dispose();
        assertEquals("tel:+15550102001", call.getRedirectedTo().getAddressUri());
    }

    @Test
    public void noRelevantContactsIsReportedInAnErrorDialog() throws Exception {
        // Both people with directory numbers go offline, leaving no relevant contact; the finally
        // block restores them because the fixture people are static.
        TelephonyFixture.ANN.setStatus(0);
        TelephonyFixture.DORA.setStatus(0);
        try {
            CallAction action = TelephonyFixture.action(SelectRelevantContactSingleCallAction.class);
            Call call = TelephonyFixture.call("none");
            action.init(call, TelephonyFixture.ringing(call), shell);
            assertEquals("Menu item sample: no contacts available", action.getMenuText());
            final List<String> titles = new ArrayList<String>();
            onDialog(new Dialog() {
                public void opened(Shell dialog) {
                    titles.add(dialog.getText());
                    dialog.close();
                }
            });
            action.run();
            assertEquals(Arrays.asList("No Contacts Available"), titles);
            // The error dialog neither redirects nor ends the ringing call.
            assertTrue(call.isActive());
        } finally {
            TelephonyFixture.ANN.setStatus(1);
            TelephonyFixture.DORA.setStatus(1);
        }
    }

    @Test
    public void dialogWithoutCallerNameIsReportedInAnErrorDialog() throws Exception {
        CallAction action = TelephonyFixture.action(SelectRelevantContactDialogCallAction.class);
        // A call with no participants, so the caller's name cannot be found; only transferCall is
        // supported.
        Call call = new Call("nolocal", true, new Date(), "transferCall");
        call.connect();
        action.init(call, null, shell);
        final List<String> titles = new ArrayList<String>();
        onDialog(new Dialog() {
            public void opened(Shell dialog) {
                titles.add(dialog.getText());
                dialog.close();
            }
        });
        action.run();
        assertEquals(Arrays.asList("Cannot display the relevant contacts"), titles);
        // The error dialog leaves the call connected.
        assertTrue(call.isConnected());
    }

    /**
     * Receives the opened dialog shell on the UI thread, from inside the display timer.
     */
    private interface Dialog {
        void opened(Shell dialog);
    }

    /** Hands the next dialog that opens to the user's part; closes it after 10 s at the latest. */
    private static void onDialog(final Dialog user) {
        // The deadline is taken once. A dialog found after it is closed without calling user, so a
        // late dialog cannot hold run() open.
        final long deadline = System.currentTimeMillis() + 10000;
        display.timerExec(20, new Runnable() {
            public void run() {
                for (Shell dialog : display.getShells()) {
                    // The parent shell is always there and is skipped; each pass handles at most
                    // one other visible shell and then stops polling.
                    if (dialog != shell && dialog.isVisible()) {
                        if (System.currentTimeMillis() > deadline) {
                            dialog.close();
                        } else {
                            user.opened(dialog);
                        }
                        return;
                    }
                }
                // No dialog yet, so the same Runnable checks again in 20 ms.
                display.timerExec(20, this);
            }
        });
    }

    /**
     * Depth-first walk that adds data-bearing labels to the given list and returns that same list.
     */
    private static List<Label> labels(Composite composite, List<Label> labels) {
        for (Control control : composite.getChildren()) {
            // A Label with data is collected and not searched further; any other Composite is
            // searched recursively.
            if (control instanceof Label && ((Label) control).getData() != null) {
                labels.add((Label) control);
            } else if (control instanceof Composite) {
                labels((Composite) control, labels);
            }
        }
        return labels;
    }
}
