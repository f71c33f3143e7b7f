package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.config.AccessControl;
import com.megapathvoice.megapathone.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTestCase {
    private Intent launch() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private LoginActivity submit(Intent loginIntent, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        idle();
        return login;
    }

    @Test
    public void signingInFromTheLoginScreenOpensTheMainScreen() {
        Intent loginIntent = launch();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        LoginActivity login = submit(loginIntent, PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isLoggedIn());
        assertTrue(AccessControl.hasSavedLogin());
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreenWithItsError() {
        LoginActivity login = submit(launch(), "wrong");
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.login_failed), ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        assertFalse(app.isLoggedIn());
        assertFalse(AccessControl.hasSavedLogin());
    }

    @Test
    public void newLaunchWithTheSavedLoginGoesStraightToTheMainScreen() {
        submit(launch(), PASSWORD);
        app.getConnectionManager().disconnect(); // the session is gone, as after the process ends
        idle();
        Intent mainIntent = launch();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        assertFalse(main.isFinishing());
        assertTrue(app.isLoggedIn());
    }

    @Test
    public void signingOutFromTheDrawerShowsTheLoginForm() throws InterruptedException {
        MainActivity main = startMain().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        Intent next = null;
        for (int i = 0; i < 1000 && !main.isFinishing(); i++) { // the sign-out thread posts back to the main thread
            Thread.sleep(5);
            idle();
        }
        assertTrue(main.isFinishing());
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                next = started;
            }
        }
        assertEquals(LoginActivity.ACTION_LOGOUT, next.getAction());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle();
        assertFalse(app.isLoggedIn());
        assertFalse(AccessControl.hasSavedLogin());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
    }
}
