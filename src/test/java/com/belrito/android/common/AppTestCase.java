package com.belrito.android.common;

import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.config.AccessControl;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Provider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with fresh stand-ins and the sample account; signIn() and startMain() join the app as the
 * login screen does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
    public static final String USER = "alex.morgan";
    public static final String PASSWORD = "Sample#2026";

    protected ClientCommonApplication app;

    @Before
    public void freshStandIns()
    {
        Provider.reset();
        app = ClientCommonApplication.getInstance();
    }

    /** Work that the app left on its own threads ends inside the test, not in the next test's set-up. */
    @After
    public void finishBackgroundWork() throws InterruptedException
    {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(2000);
            }
        }
        idle();
    }

    protected void signIn()
    {
        assertTrue(app.getConnectionManager().signIn(USER, PASSWORD));
        AccessControl.saveLogin(USER, PASSWORD);
        idle();
    }

    protected ActivityController<MainActivity> startMain()
    {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Taps the posted Android notification with this id: its intent goes to the main screen. */
    protected void tapNotification(ActivityController<MainActivity> controller, int id)
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.newIntent(shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent());
        idle();
    }

    protected static void idle()
    {
        shadowOf(getMainLooper()).idle();
    }
}
