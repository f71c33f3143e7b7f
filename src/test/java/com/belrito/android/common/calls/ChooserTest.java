/*
 * Robolectric tests of chooser mode, where the call panel's add call, conference and transfer
 * buttons let the user pick a target on the contacts, call and history tabs. The picked target is
 * then dialled, conferenced in or used for a transfer. startWithCall opens a tablet main screen
 * with one call, and tapInCall delivers the intent a panel button sends back to the same activity
 * through controller.newIntent, which enters the mode. The chooser panel is read from the fragment
 * tagged CONTACT_CHOOSER_FRAGMENT_TAG. Outcomes are checked on Provider.get().sip's conferences,
 * transfers and dialled maps, keyed by call id. While the mode lasts, the im and rooms tabs are
 * dropped, the current calls strip is GONE and the drawer is locked; leaving the mode restores
 * them.
 */
package com.belrito.android.common.calls;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.ContactsFragment;
import com.movial.android.common.tabs.HistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class ChooserTest extends AppTestCase {
    /**
     * controller belongs to the activity startWithCall opened. relaunch replaces only main, so
     * setting main back lets tapInCall's newIntent reach the first activity again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Places an outgoing voice call through CallHelper and returns the call the CallManager made
     * current.
     */
    private Call startWithCall() {
        controller = startMain();
        main = controller.get();
        new CallHelper(main).makeVoiceCall("+12025550130");
        idle();
        return app.getCallManager().getCurrentCall();
    }

    /** Taps the call panel's button (add call, conference or transfer) and delivers the intent it sends. */
    private void tapInCall(int button) {
        CallsTest.callPanel(main).findViewById(button).performClick();
        // The intent is taken from the application's started activities and handed to the
        // controller's activity, which is how chooser mode begins.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
    }

    /**
     * Fails with a NullPointerException when no chooser fragment is attached.
     */
    private View chooser() {
        return main.getSupportFragmentManager().findFragmentByTag("CONTACT_CHOOSER_FRAGMENT_TAG").getView();
    }

    private String text(int id) {
        return ((TextView) chooser().findViewById(id)).getText().toString();
    }

    private String tabs() {
        TabLayout layout = main.findViewById(R.id.tab_layout);
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < layout.getTabCount(); i++) {
            tags.append(layout.getTabAt(i).getTag()).append(' ');
        }
        return tags.toString().trim();
    }

    /**
     * True when the start drawer is locked closed, as it is during chooser mode.
     */
    private boolean drawerLocked() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START)
                == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    /** Selects the tab and taps its row that starts with the text. */
    private void tapRow(String tab, Class<? extends Fragment> page, String text) {
        // Rows are built through the adapter and each whole row view is cast to TextView. The
        // first row whose text starts with text is clicked, and if no row matches the test fails
        // with text as its message.
        CallsTest.selectTab(main, tab);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                ListView list = (ListView) fragment.getView();
                for (int i = 0; i < list.getCount(); i++) {
                    if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().startsWith(text)) {
                        list.performItemClick(null, i, 0);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void addCallEntersChooserModeAndTheDialedNumberBecomesANewCall() {
        startWithCall();
        tapInCall(R.id.call_add);
        // Add call mode shows voice and video accept buttons. On a tablet the dialled number only
        // fills the chooser, and the first button turns it into a second call and leaves the mode.
        assertEquals("contacts call history", tabs());
        assertEquals(View.GONE, main.findViewById(R.id.current_calls_layout).getVisibility());
        assertTrue(drawerLocked());
        assertEquals(main.getString(R.string.new_call), text(R.id.title_mode));
        assertEquals(main.getString(R.string.contextmenu_voicecall), text(R.id.first_accept_button));
        assertEquals(main.getString(R.string.contextmenu_videocall), text(R.id.second_accept_button));
        CallsTest.dial(CallsTest.dialpad(main), "2025550120");
        assertEquals("2025550120", text(R.id.dialed_number));
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        assertEquals(2, app.getCallManager().getAllCalls().size());
        assertEquals("2025550120", app.getCallManager().getCurrentCall().getNumber());
        assertEquals("contacts call im history rooms", tabs());
    }

    @Test
    public void conferenceTakesTheTappedNumberOfAContactAndRemembersIt() {
        Call call = startWithCall();
        tapInCall(R.id.call_conference);
        assertEquals(main.getString(R.string.conference_mode), text(R.id.title_mode));
        // Conference mode hides the second button. Tapping a contact preselects the work number,
        // and tapping the mobile row moves the check and becomes that contact's default number in
        // the roster.
        assertEquals(View.GONE, chooser().findViewById(R.id.second_accept_button).getVisibility());
        tapRow("contacts", ContactsFragment.class, "Jamie Rivera");
        View work = chooser().findViewById(R.id.work_phone_layout);
        assertEquals(View.VISIBLE, work.findViewById(R.id.check_image_view).getVisibility());
        chooser().findViewById(R.id.mobile_phone_layout).performClick();
        assertEquals(View.GONE, work.findViewById(R.id.check_image_view).getVisibility());
        assertEquals("+12025550111", app.getBuddyRepository().getRoster().findContactById(1).getDefaultNumber());
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        // The conference map holds the list of numbers added to the call. The added party is not a
        // new call here, so one call remains.
        assertEquals("[+12025550111]", String.valueOf(Provider.get().sip.conferences.get(call.getId())));
        assertEquals(1, app.getCallManager().getAllCalls().size());
    }

    @Test
    public void transferWithABackgroundCallOffersDirectTransferOnlyAndEndsTheCallHere() {
        startWithCall();
        // A second call puts the first in the background. The transfer mode's first button then
        // transfers directly, and the second button is GONE.
        new CallHelper(main).makeVoiceCall("+12025550160");
        idle();
        Call call = app.getCallManager().getCurrentCall();
        tapInCall(R.id.call_transfer);
        assertEquals(main.getString(R.string.transfer_mode), text(R.id.title_mode));
        assertEquals(main.getString(R.string.transfer), text(R.id.first_accept_button));
        assertEquals(View.GONE, chooser().findViewById(R.id.second_accept_button).getVisibility());
        tapRow("history", HistoryFragment.class, "Jamie Rivera");
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        // Transferring to the history row's number ends that call here, and the background call
        // becomes current again.
        assertEquals("+12025550110", Provider.get().sip.transfers.get(call.getId()));
        assertEquals(1, app.getCallManager().getAllCalls().size());
        assertEquals("+12025550130", app.getCallManager().getCurrentCall().getNumber());
    }

    @Test
    public void withOnlyCallFirstAndABackgroundCallTransferOffersNoButtonLeftFromANewCall() throws Exception {
        // With directTransfer off and a background call, transfer mode hides both accept buttons.
        // Switching back to add call mode shows the first button again.
        Provider.get().account.getJSONObject("config").put("directTransfer", false);
        startWithCall();
        new CallHelper(main).makeVoiceCall("+12025550160");
        idle();
        tapInCall(R.id.call_add);
        tapInCall(R.id.call_transfer);
        assertEquals(main.getString(R.string.transfer_mode), text(R.id.title_mode));
        assertEquals(View.GONE, chooser().findViewById(R.id.first_accept_button).getVisibility());
        assertEquals(View.GONE, chooser().findViewById(R.id.second_accept_button).getVisibility());
        tapInCall(R.id.call_add);
        assertEquals(View.VISIBLE, chooser().findViewById(R.id.first_accept_button).getVisibility());
    }

    @Test
    public void acceptShowsTheNewCallOrWhyItFailed() {
        startWithCall();
        tapInCall(R.id.call_add);
        CallsTest.dial(CallsTest.dialpad(main), "2025550120");
        // With sip.up false, the accept fails and toasts call_failed. Once it is true again, the
        // second button places a call recorded as video in sip.dialled.
        Provider.get().sip.up = false;
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        assertEquals(main.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
        Provider.get().sip.up = true;
        tapInCall(R.id.call_add);
        CallsTest.dial(CallsTest.dialpad(main), "2025550121");
        chooser().findViewById(R.id.second_accept_button).performClick();
        idle();
        assertEquals("2025550121", CallsTest.panelText(main, R.id.call_number));
        assertTrue(Provider.get().sip.dialled.get(app.getCallManager().getCurrentCall().getId()).video);
    }

    @Test
    public void callFirstDialsTheTargetWhoseCallCompletesTheTransfer() {
        Call call = startWithCall();
        // With no background call, transfer mode's second button dials the target first. The
        // panel's complete transfer button then transfers the original call to it and leaves no
        // calls here.
        tapInCall(R.id.call_transfer);
        CallsTest.dial(CallsTest.dialpad(main), "2025550120");
        chooser().findViewById(R.id.second_accept_button).performClick();
        idle();
        View complete = CallsTest.callPanel(main).findViewById(R.id.call_complete_transfer);
        assertEquals(View.VISIBLE, complete.getVisibility());
        complete.performClick();
        idle();
        assertEquals("2025550120", Provider.get().sip.transfers.get(call.getId()));
        assertTrue(app.getCallManager().getAllCalls().isEmpty());
    }

    /**
     * LauncherActivity is set up without an intent, and the intent it starts builds a new
     * MainActivity; the previous activity is not finished.
     */
    private void relaunch() {
        Intent started = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
    }

    @Test
    public void aRelaunchedMainScreenKeepsALiveChooserModeOnly() {
        Call call = startWithCall();
        MainActivity first = main;
        tapInCall(R.id.call_conference);
        // A relaunch during a live conference mode keeps chooser mode, and accepting in the new
        // activity adds the number to the original call's conference.
        relaunch();
        assertEquals("contacts call history", tabs());
        CallsTest.dial(CallsTest.dialpad(main), "2025550120");
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        assertEquals("[2025550120]", String.valueOf(Provider.get().sip.conferences.get(call.getId())));
        main = first;
        tapInCall(R.id.call_conference);
        // Cancel ends the mode on the first activity, so the next relaunch shows all five tabs.
        chooser().findViewById(R.id.cancel_button).performClick();
        relaunch();
        assertEquals("contacts call im history rooms", tabs());
    }

    @Test
    public void emptySelectionPromptsAndCancelLeavesChooserMode() {
        startWithCall();
        tapInCall(R.id.call_transfer);
        // With nothing selected, the first button is disabled and the call-first button toasts the
        // selection prompt instead of dialling. Cancel then restores tabs, strip and drawer with
        // no transfer made.
        assertEquals(main.getString(R.string.transfer_call_first), text(R.id.second_accept_button));
        assertEquals(main.getString(R.string.selection_text), text(R.id.selection_text));
        assertFalse(chooser().findViewById(R.id.first_accept_button).isEnabled());
        chooser().findViewById(R.id.second_accept_button).performClick();
        idle();
        assertEquals(main.getString(R.string.selection_text), ShadowToast.getTextOfLatestToast());
        chooser().findViewById(R.id.cancel_button).performClick();
        idle();
        assertEquals("contacts call im history rooms", tabs());
        assertEquals(View.VISIBLE, main.findViewById(R.id.current_calls_layout).getVisibility());
        assertFalse(drawerLocked());
        assertTrue(Provider.get().sip.transfers.isEmpty());
    }

    @Test
    public void tappingAnotherRowEnablesAcceptWhenTheContactHasNoWorkNumber() {
        startWithCall();
        tapInCall(R.id.call_add);
        // With this contact no number is preselected, so accept stays disabled until the mobile
        // row is tapped.
        tapRow("contacts", ContactsFragment.class, "Morgan Blake");
        assertFalse(chooser().findViewById(R.id.first_accept_button).isEnabled());
        chooser().findViewById(R.id.mobile_phone_layout).performClick();
        assertTrue(chooser().findViewById(R.id.first_accept_button).isEnabled());
        chooser().findViewById(R.id.first_accept_button).performClick();
        idle();
        assertEquals("+12025550141", app.getCallManager().getCurrentCall().getNumber());
    }

    @Test
    public void chooserModeEndsWhenASecondCallArrivesOrTheCallGoes() {
        Call call = startWithCall();
        tapInCall(R.id.call_add);
        // An incoming call ends chooser mode and removes the chooser fragment. After the strip row
        // is tapped and transfer mode is entered again, hanging up that call ends the mode too.
        Provider.get().sip.incomingCall("+12025550142", "Morgan Blake");
        idle();
        assertEquals("contacts call im history rooms", tabs());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CONTACT_CHOOSER_FRAGMENT_TAG"));
        shadowOf((ListView) main.findViewById(R.id.current_calls)).performItemClick(0);
        tapInCall(R.id.call_transfer);
        Provider.get().sip.hangUp(call.getId());
        idle();
        assertEquals("contacts call im history rooms", tabs());
    }

    @Test
    public void disabledContactChooserHidesThePanel() throws Exception {
        // With contactChooser off the fragment still exists, but its title, selection text, accept
        // and cancel views are GONE.
        Provider.get().account.getJSONObject("config").put("contactChooser", false);
        startWithCall();
        tapInCall(R.id.call_add);
        for (int id : new int[] {R.id.title_mode, R.id.selection_text, R.id.first_accept_button, R.id.cancel_button}) {
            assertEquals(View.GONE, chooser().findViewById(id).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhonePicksDialAtOnceWithAPickerForSeveralNumbers() {
        // Under phone qualifiers the chooser background has alpha 0, and dialling places the call
        // at once without an accept tap. In conference mode a contact opens a picker with three
        // rows, and picking row 2 closes it and conferences that number in.
        Call first = startWithCall();
        tapInCall(R.id.call_add);
        assertEquals(0, ((ColorDrawable) chooser().getBackground()).getAlpha());
        CallsTest.dial(CallsTest.dialpad(main), "2025550120");
        assertEquals("2025550120", app.getCallManager().getCurrentCall().getNumber());
        shadowOf((ListView) main.findViewById(R.id.current_calls)).performItemClick(0);
        idle();
        tapInCall(R.id.call_conference);
        tapRow("contacts", ContactsFragment.class, "Jamie Rivera");
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView numbers = findList((ViewGroup) picker.getWindow().getDecorView());
        assertEquals(3, numbers.getAdapter().getCount());
        shadowOf(numbers).performItemClick(2);
        idle();
        assertFalse(picker.isShowing());
        assertEquals("[+12025550111]", String.valueOf(Provider.get().sip.conferences.get(first.getId())));
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null when
     * there is none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView found = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
