/*
 * Robolectric tests of placing and handling calls from MainActivity. They cover dialling from the
 * dialpad, the call panel and the strip of current calls, pulling or retrieving a parked call, and
 * what resume does with voicemail and with a call left pending by a tel: link. They also cover the
 * missing emergency location warning. The static helpers selectTab, dialpad, dial, callPanel and
 * panelText are package-visible, so ChooserTest drives the same screens with them. Call state is
 * checked on the app's CallManager and through Provider.get().sip, which reports a number per call
 * id that the tests match to the same index of the call_states array shown in the panel.
 */
package com.belrito.android.common.calls;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.DialpadFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CallsTest extends AppTestCase {
    /**
     * Selects every tab whose tag equals tag. With no match nothing changes, and idle runs the
     * looper either way.
     */
    static void selectTab(MainActivity main, String tag) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
    }

    /**
     * Switches to the call tab first so the dialpad fragment exists, then returns the first
     * DialpadFragment found, failing the test if none is attached.
     */
    static DialpadFragment dialpad(MainActivity main) {
        selectTab(main, "call");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialpadFragment) {
                return (DialpadFragment) f;
            }
        }
        throw new AssertionError("no dialpad");
    }

    /**
     * For each character, clicks every keypad child whose label starts with it, so a character
     * with no key is skipped and fewer digits are typed. For example, "2025550110" presses ten
     * keys before the call button is clicked.
     */
    static void dial(DialpadFragment pad, String number) {
        android.view.ViewGroup keys = pad.getView().findViewById(R.id.keypad);
        for (char c : number.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((TextView) keys.getChildAt(i)).getText().charAt(0) == c) {
                    keys.getChildAt(i).performClick();
                }
            }
        }
        pad.getView().findViewById(R.id.call_button).performClick();
        idle();
    }

    /**
     * The call panel is the view of the fragment tagged COMMUNICATION_FRAGMENT_TAG. If that
     * fragment is absent, getView is called on null and the test throws.
     */
    static View callPanel(MainActivity main) {
        Fragment panel = main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        return panel.getView();
    }

    static String panelText(MainActivity main, int id) {
        return ((TextView) callPanel(main).findViewById(id)).getText().toString();
    }

    /** Hands the link to the app's entry for it; returns the screen it opens. */
    private Intent openLink(String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Checks that the manifest routes the view intent to LauncherActivity, then sets
        // LauncherActivity up with the link and returns the intent it starts next.
        assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return shadowOf(Robolectric.buildActivity(LauncherActivity.class, link).setup().get()).getNextStartedActivity();
    }

    private CallManager calls() {
        return app.getCallManager();
    }

    @Test
    public void dialpadCallOpensThePanelAndEndingItClearsPanelAndStrip() {
        MainActivity main = startMain().get();
        dial(dialpad(main), "2025550110");
        Call call = calls().getCurrentCall();
        assertEquals("2025550110", call.getNumber());
        // The sip state of the new call is checked before answer, and after answer the panel shows
        // call_states at index 1.
        assertEquals(0, Provider.get().sip.getState(call.getId()));
        assertEquals("2025550110", panelText(main, R.id.call_number));
        assertEquals(View.VISIBLE, main.findViewById(R.id.current_calls_layout).getVisibility());
        Provider.get().sip.answer(call.getId());
        idle();
        assertEquals(main.getResources().getStringArray(R.array.call_states)[1], panelText(main, R.id.call_state));
        // Ending removes the call from the CallManager at once. The panel stays, showing
        // call_states at index 3 with its end button disabled, while the current calls strip is
        // GONE.
        callPanel(main).findViewById(R.id.call_end).performClick();
        idle();
        assertTrue(calls().getAllCalls().isEmpty());
        assertEquals(3, Provider.get().sip.getState(call.getId()));
        assertEquals(main.getResources().getStringArray(R.array.call_states)[3], panelText(main, R.id.call_state));
        assertFalse(callPanel(main).findViewById(R.id.call_end).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.current_calls_layout).getVisibility());
    }

    @Test
    public void currentCallsStripListsCallsAndTappingAHeldOneTakesItOffHoldAndHoldsTheOther() {
        MainActivity main = startMain().get();
        dial(dialpad(main), "2025550110");
        Call first = calls().getCurrentCall();
        Provider.get().sip.answer(first.getId());
        // Placing a second call while the first is answered changes the first call's sip state
        // from 1 to 2.
        dial(dialpad(main), "2025550120");
        Call second = calls().getCurrentCall();
        Provider.get().sip.answer(second.getId());
        assertEquals(2, Provider.get().sip.getState(first.getId()));
        ListView strip = main.findViewById(R.id.current_calls);
        assertEquals(View.VISIBLE, main.findViewById(R.id.current_calls_layout).getVisibility());
        assertEquals(2, strip.getAdapter().getCount());
        // Tapping the first strip row swaps the two calls: the first returns to state 1 and is
        // shown in the panel, and the second goes to 2.
        shadowOf(strip).performItemClick(0);
        idle();
        assertEquals("2025550110", panelText(main, R.id.call_number));
        assertEquals(main.getResources().getStringArray(R.array.call_states)[1], panelText(main, R.id.call_state));
        assertEquals(1, Provider.get().sip.getState(first.getId()));
        assertEquals(2, Provider.get().sip.getState(second.getId()));
        Provider.get().sip.hangUp(first.getId());
        idle();
        // After the first call hangs up, the second is current but still in state 2, so a tap on
        // its own row must still change its state.
        assertSame(second, calls().getCurrentCall());
        shadowOf(strip).performItemClick(0); // the held call that is already current
        idle();
        assertEquals(1, Provider.get().sip.getState(second.getId()));
        assertEquals(main.getResources().getStringArray(R.array.call_states)[1], panelText(main, R.id.call_state));
        Provider.get().sip.hangUp(second.getId());
        idle();
        // When the last call ends, the strip's adapter is empty and its layout is GONE.
        assertEquals(0, strip.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.current_calls_layout).getVisibility());
    }

    @Test
    public void callPullAndParkRetrieveBringTheXsiCallHere() {
        MainActivity main = startMain().get();
        DialpadFragment pad = dialpad(main);
        // A call on another device is pulled here as an XSI call, and the pull button stays
        // enabled afterwards.
        Provider.get().xsi.callOnOtherDevice("+12025550111", "Jamie Rivera");
        pad.getView().findViewById(R.id.call_pull_button).performClick();
        idle();
        assertEquals("+12025550111", calls().getCurrentCall().getNumber());
        assertTrue(calls().getCurrentCall().isXsi());
        assertTrue(pad.getView().findViewById(R.id.call_pull_button).isEnabled());
        assertEquals("+12025550111", panelText(main, R.id.call_number));
        // Retrieving the parked call makes it current. A second tap adds no call and toasts
        // call_failed.
        Provider.get().xsi.parkCall("+12025550141", "Morgan Blake");
        pad.getView().findViewById(R.id.call_park_button).performClick();
        idle();
        assertEquals("+12025550141", calls().getCurrentCall().getNumber());
        assertTrue(pad.getView().findViewById(R.id.call_park_button).isEnabled());
        pad.getView().findViewById(R.id.call_park_button).performClick();
        idle();
        assertEquals(2, calls().getAllCalls().size());
        assertEquals(main.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeRefreshesRegistrationVoicemailAndPlacesThePendingCallOnceOrSaysItFailed() {
        // A voicemail is left before start so the dialpad badge has a count to show after resume.
        Provider.get().xsi.leaveVoicemail();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        TextView badge = dialpad(main).getView().findViewById(R.id.voicemail_badge);
        Provider.get().sip.unregister();
        // The tel: link goes through LauncherActivity to MainActivity while SIP is unregistered.
        // The next resume is expected to show the badge with the app's voicemail count and to
        // place the pending call.
        assertEquals(MainActivity.class.getName(), openLink("tel:+12025550161").getComponent().getClassName());
        controller.pause().resume();
        idle();
        assertEquals(main.getString(R.string.voicemail_count, app.getVoicemailCount()), badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("+12025550161", calls().getCurrentCall().getNumber());
        openLink("tel:"); // no number: the SIP server refuses it
        // Resuming after the numberless link toasts call_failed, and the call count stays at one,
        // so the earlier pending call is not placed twice.
        controller.pause().resume();
        idle();
        assertEquals(main.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls().getAllCalls().size());
        // After the badge is tapped and the current call is ended, the call tab badge is expected
        // to be INVISIBLE.
        badge.performClick();
        calls().endCall(calls().getCurrentCall().getId());
        idle();
        TextView tabBadge = ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        assertEquals(View.INVISIBLE, tabBadge.getVisibility());
    }

    @Test
    public void anIncomingCallRingsBesideTheActiveCall() {
        MainActivity main = startMain().get();
        dial(dialpad(main), "2025550110");
        Call call = calls().getCurrentCall();
        Provider.get().sip.answer(call.getId());
        // An incoming call during an answered one leaves the answered call current and in state 1.
        // The incoming call appears as the second strip row with the incoming label.
        Provider.get().sip.incomingCall("+12025550142", "Morgan Blake");
        idle();
        assertEquals(call, calls().getCurrentCall());
        assertEquals(1, Provider.get().sip.getState(call.getId()));
        ListView strip = main.findViewById(R.id.current_calls);
        assertEquals(main.getString(R.string.incoming_call_label),
                ((TextView) strip.getAdapter().getView(1, null, strip).findViewById(R.id.current_call_state)).getText());
    }

    @Test
    public void missingEmergencyLocationWarnsOnce() {
        signIn();
        // A session saved with null fields means no emergency location is known. MainActivity is
        // built directly rather than through startMain, and its first start must toast
        // emergency_location_missing. ShadowToast.reset then lets the check after resume see that
        // no second warning comes.
        com.belrito.android.common.config.AccessControl.saveSession(Long.MAX_VALUE, null, null, null);
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(app.getString(R.string.emergency_location_missing), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        controller.pause().resume();
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
