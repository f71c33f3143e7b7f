/*
 * Robolectric tests that drive sign-in end to end: the launcher routes to the login screen or
 * straight to the main screen depending on whether a login is saved, the login form signs in or
 * shows its error, a saved login survives a lost session, and signing out from the drawer clears
 * it. Each test chains the `launch`, `submit` and `started` helpers, and some tests change the
 * shared `Provider` servers between launches so that the sign-in server is unreachable or refuses
 * the saved password.
 */
package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.config.AccessControl;
import com.megapathvoice.megapathone.android.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestCase {
    /**
     * Builds the launcher, asserts it finishes at once, and returns the intent it started. That
     * intent's component shows where the launcher routed: `LoginActivity` with no saved login,
     * `MainActivity` with one.
     */
    private Intent launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * Opens the login screen from the given intent, fills in `USER` and the given password, and
     * taps sign-in. `idle()` runs the posted work, so the outcome (finishing, started activity,
     * error text) can be checked once this returns.
     */
    private LoginActivity submit(Intent loginIntent, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        idle();
        return login;
    }

    /**
     * Drains every intent queued by `getNextStartedActivity` and keys each by class name. A later
     * start of the same class replaces the earlier one, so each key holds the last start. After a
     * drain, a later call sees only starts made since then.
     */
    private static Map<String, Intent> started(Activity activity) {
        Map<String, Intent> last = new HashMap<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last.put(intent.getComponent().getClassName(), intent);
        }
        return last;
    }

    @Test
    public void signingInFromTheLoginScreenOpensTheMainScreen() {
        // With no saved login, the launcher must route to the login screen.
        Intent loginIntent = launch();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = submit(loginIntent, PASSWORD);
        // A good password finishes the login screen, starts `MainActivity`, and saves the login
        // for later launches.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isLoggedIn());
        assertTrue(AccessControl.hasSavedLogin());
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreenWithItsError() {
        // A refused password leaves the login screen open with nothing started, shows
        // `login_failed`, and saves nothing.
        LoginActivity login = submit(launch(), "wrong");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_failed), ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        assertFalse(app.isLoggedIn());
        assertFalse(AccessControl.hasSavedLogin());
    }

    @Test
    public void newLaunchWithTheSavedLoginOpensTheMainScreenUnlessTheServerRefusesIt() throws JSONException {
        // Signs in first, only to create the saved login that the rest of the test relies on.
        submit(launch(), PASSWORD);
        app.getConnectionManager().disconnect(); // the session is gone, as after the process ends
        idle();
        // With the saved login, the launcher skips the login screen even though the session was
        // dropped.
        Intent mainIntent = launch();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // The main screen restores the session from the saved login by itself and stays open.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        assertFalse(main.isFinishing());
        assertTrue(app.isLoggedIn());
        app.getConnectionManager().disconnect();
        Provider.get().signIn.up = false; // unreachable: the login stays, and XSI answers no signed-out app
        // Puts a call on another device, so that the pull button has something to move here.
        Provider.get().xsi.callOnOtherDevice("+12025550111", "Jamie Rivera");
        main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        idle();
        // With sign-in unreachable, the pull fails with the `call_failed` toast, but the main
        // screen stays open and the saved login is kept: an unreachable server is not treated as a
        // refusal.
        main.findViewById(R.id.call_pull_button).performClick();
        idle();
        assertEquals(main.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertTrue(AccessControl.hasSavedLogin());
        Provider.get().signIn.up = true;
        // `SignInServer` reads this same account object on each sign-in, so changing the password
        // here makes it refuse the saved credentials from now on.
        Provider.get().account.getJSONObject("user").put("password", "changed");
        main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        idle();
        // A refused saved login finishes the main screen, clears the saved login, and starts the
        // login screen, whose form is shown.
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main).get(LoginActivity.class.getName())).setup().get();
        assertFalse(AccessControl.hasSavedLogin());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void signingOutFromTheDrawerShowsTheLoginFormAndSigningInAgainShowsNoFirstStartDialogs() throws InterruptedException {
        MainActivity main = startMain().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        // This loop polls at most 1000 times, with 5 ms sleeps, about 5 s in all, and stops as
        // soon as main finishes. If that never happens, the assertion after the loop fails.
        for (int i = 0; i < 1000 && !main.isFinishing(); i++) { // the sign-out thread posts back to the main thread
            Thread.sleep(5);
            idle();
        }
        assertTrue(main.isFinishing());
        Map<String, Intent> started = started(main);
        Intent next = started.get(LoginActivity.class.getName());
        // Sign-out starts the login screen with `ACTION_LOGOUT` and also starts a
        // `ProgressActivity`. That activity finishes once the login screen has been built and the
        // posted work has run.
        assertEquals(LoginActivity.ACTION_LOGOUT, next.getAction());
        Activity progress = Robolectric.buildActivity(ProgressActivity.class, started.get(ProgressActivity.class.getName())).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle();
        assertTrue(progress.isFinishing());
        assertFalse(app.isLoggedIn());
        assertFalse(AccessControl.hasSavedLogin());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        // Signs in again from the logout intent and builds the `MainActivity` that the login
        // screen started.
        Robolectric.buildActivity(MainActivity.class, shadowOf(submit(next, PASSWORD)).getNextStartedActivity()).setup();
        idle();
        // No `DialogActivity` may be started after this second sign-in, so the first-start dialogs
        // appear only once.
        assertFalse(started(main).containsKey(DialogActivity.class.getName()));
    }
}
