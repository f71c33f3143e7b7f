/*
 * Checks what MainActivity shows about its connections: the connectivity bar and its label, the
 * chat connection toasts, token expiry warnings, what happens when the server ends the session,
 * and the Wi-Fi sleep, anywhere and welcome dialogs that follow sign-in. Tests change fields on
 * the sip, signIn, xmpp and account objects from Provider.get(), then read the screen. bar()
 * returns the label only while the bar is VISIBLE and null otherwise, so assertNull means the bar
 * is hidden. Passing resume=true pauses and resumes the activity before idle(), for the cases
 * where the bar only changes on resume; others change it through a broadcast or a server event
 * alone.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.MainActivity;
import com.megapathvoice.megapathone.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionStatusTest extends AppTestCase {
    /**
     * Null means the bar is hidden; the label text is read only while the bar is VISIBLE.
     */
    private static String bar(Activity main) {
        View bar = main.findViewById(R.id.connectivity_bar);
        return bar.getVisibility() == View.VISIBLE ? ((TextView) main.findViewById(R.id.connectivity_label)).getText().toString() : null;
    }

    /**
     * With resume=true the activity is paused and resumed first; idle() always runs before
     * reading.
     */
    private String bar(ActivityController<MainActivity> main, boolean resume) {
        if (resume) {
            main.pause().resume();
        }
        idle();
        return bar(main.get());
    }

    private void assertBar(int expected, ActivityController<MainActivity> main, boolean resume) {
        assertEquals(app.getString(expected), bar(main, resume));
    }

    /**
     * Reads the title through appcompat's alertTitle view id, because AlertDialog gives no title
     * getter.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Drains every started-activity intent from the shadow, not only matching ones, so a later
     * getNextStartedActivity sees none of them; inserting at index 0 reverses the order in which
     * the shadow hands them out.
     */
    private static ArrayList<Intent> started(Activity activity, Class<?> type) {
        ArrayList<Intent> found = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found.add(0, i);
            }
        }
        return found;
    }

    @Test
    public void connectivityBarNamesWhatIsDownAndHidesWhenAllIsUp() {
        Provider.get().sip.incomingCallsBlocked = true;
        ActivityController<MainActivity> main = startMain();
        // Blocked incoming calls alone show the incoming-calls label, with no pause and resume
        // needed.
        assertBar(R.string.incoming_calls_unavailable, main, false);
        Provider.get().sip.refuseRegistration = true;
        // Each further fault shows a broader label after a resume: a refused registration says
        // calls are unavailable, and sign-in down adds chat to it.
        assertBar(R.string.calls_unavailable, main, true);
        Provider.get().signIn.up = false;
        assertBar(R.string.chat_calls_unavailable, main, true);
        Provider.get().signIn.up = true;
        Provider.get().sip.refuseRegistration = false;
        Provider.get().sip.incomingCallsBlocked = false;
        // Once everything is back up, the bar is hidden after a resume.
        assertNull(bar(main, true));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // the device's network goes off, then comes back
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast alone shows the chat-and-calls label while there is no
        // network, and a resume keeps it.
        assertBar(R.string.chat_calls_unavailable, main, false);
        assertBar(R.string.chat_calls_unavailable, main, true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network and broadcasting again hides the bar without a resume.
        assertNull(bar(main, false));
    }

    @Test
    public void xmppNoticesFollowTheChatConnection() throws Exception {
        Provider.get().xmpp.holdConnect = true;
        ActivityController<MainActivity> main = startMain();
        assertNull(bar(main, false)); // connecting counts as available
        Provider.get().xmpp.up = false;
        // The held connection attempt is let go while the server is down, so it fails, which shows
        // the chat-unavailable label and the failed-to-connect toast.
        Provider.get().xmpp.release();
        assertBar(R.string.chat_unavailable, main, false);
        assertEquals(app.getString(R.string.xmpp_failed_to_connect), ShadowToast.getTextOfLatestToast());
        Provider.get().sip.incomingCallsBlocked = true;
        // The chat fault and blocked incoming calls are combined into one label.
        assertBar(R.string.chat_incoming_calls_unavailable, main, true);
        Provider.get().xmpp.up = true;
        assertBar(R.string.incoming_calls_unavailable, main, true); // resuming connects chat again
        assertEquals(app.getString(R.string.xmpp_connected), ShadowToast.getTextOfLatestToast());
        Provider.get().xmpp.up = false;
        Provider.get().xmpp.dropConnection(); // chat goes down under a connected app, then the server is back
        assertBar(R.string.chat_incoming_calls_unavailable, main, false);
        Provider.get().xmpp.up = true;
        assertBar(R.string.incoming_calls_unavailable, main, true);
    }

    @Test
    public void withoutTheConfigsWarningBlockedIncomingCallsHideTheBar() throws Exception {
        // With the account config's incomingCallsWarning set to false, blocked incoming calls do
        // not show the bar.
        Provider.get().account.getJSONObject("config").put("incomingCallsWarning", false);
        Provider.get().sip.incomingCallsBlocked = true;
        assertNull(bar(startMain(), true));
    }

    @Test
    public void tokenExpiryIsWarnedOfInItsLastThreeDays() {
        ActivityController<MainActivity> main = startMain();
        int[] warnings = {R.string.token_expiration_warning_today, R.string.token_expiration_warning_one_day,
                R.string.token_expiration_warning_two_days, R.string.token_expiration_warning_three_days};
        for (int days = 0; days <= 3; days++) {
            // A lifetime of whole days plus one hour, e.g. days = 2 gives 2 * 86400 + 3600 =
            // 176400 seconds, should show warnings[2], the two-days warning.
            Provider.get().signIn.tokenLifetimeSeconds = days * 86400L + 3600L;
            // Signing in again picks up the new token lifetime before the bar is read.
            assertTrue(app.getConnectionManager().signIn(USER, PASSWORD));
            assertBar(warnings[days], main, false);
        }
    }

    @Test
    public void sessionEndedByTheServerLeadsToTheLoginScreen() {
        MainActivity main = startMain().get();
        Provider.get().signIn.endSession(app.getConnectionManager().getToken());
        idle();
        // Ending the session at the server finishes the main screen and starts the logout action.
        assertTrue(main.isFinishing());
        assertEquals("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiSleepPromptShowsOnTheFirstStartOnlyAndSkipCloses() {
        MainActivity main = startMain().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.wifi_sleep_policy), title(prompt));
        // Clears the DialogActivity requests made at start so that the assertNull below checks
        // only what Skip starts.
        started(main, DialogActivity.class);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A second MainActivity shows no new prompt: the latest dialog is still the one already
        // shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiSleepPromptSettingsButtonOpensWifiSettings() {
        MainActivity main = startMain().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prompt.isShowing());
        // The Settings button opens the Wi-Fi IP settings screen.
        assertEquals("android.settings.WIFI_IP_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiSettingsFallBackToTheGeneralScreenWithoutTheIpScreen() {
        Intent general = new Intent("android.settings.WIFI_SETTINGS");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "WifiSettings";
        // Only the general Wi-Fi settings intent can be resolved, and checkActivities(true) makes
        // intents that cannot be resolved fail, so the button has to fall back to the general
        // screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(general, info);
        shadowOf(app).checkActivities(true);
        MainActivity main = startMain().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(general.getAction(), shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void anywhereAndWelcomeDialogsShowOnceAfterSignIn() {
        MainActivity main = startMain().get();
        ArrayList<Intent> requests = started(main, DialogActivity.class);
        // Sign-in asks for two dialogs; the first request creates the DialogActivity and the
        // second reaches it through newIntent.
        assertEquals(2, requests.size());
        ActivityController<DialogActivity> dialogs = Robolectric.buildActivity(DialogActivity.class, requests.get(0)).create();
        dialogs.newIntent(requests.get(1));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // A later MainActivity requests only one intent, with no action, and asks for no new
        // dialogs.
        ArrayList<Intent> pending = started(again, DialogActivity.class);
        assertEquals(1, pending.size()); // only the waiting dialogs, nothing newly requested
        assertNull(pending.get(0).getAction());
        dialogs.start().resume();
        // The anywhere dialog is shown first and the welcome dialog after its positive button,
        // after which the activity finishes and no dialog is pending.
        for (int title : new int[]{R.string.anywhere_dialog_title, R.string.welcome_dialog_title}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(title), title(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(dialogs.get().isFinishing());
        assertFalse(DialogActivity.hasPendingDialog());
    }
}
