/*
 * A Robolectric test that drives the launcher, login and main activities in turn. It then prints
 * the tab tags, drawer item titles and connectivity bar state, and saves two PNG screenshots. Each
 * activity is built from the intent the previous one started, so the run fails when a step starts
 * nothing. The main looper is idled after sign-in, after main set-up and after opening the drawer,
 * so posted work finishes before views are read or drawn.
 */
package com.belrito.android.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginActivity;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app as Android does (launcher, login, sign-in with the sample account, main screen), prints what
 * the main screen shows and writes screenshots under target/. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher is expected to have started the login screen during set-up; its intent
        // carries over.
        Intent toLogin = shadowOf(launcher).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((TextView)login.findViewById(R.id.user_name)).setText("alex.morgan");
        ((TextView)login.findViewById(R.id.password)).setText("Sample#2026");
        // Sign-in work is posted to the main looper, so it is idled before asking which activity
        // login started.
        login.findViewById(R.id.sign_in_button).performClick();
        shadowOf(getMainLooper()).idle();
        Intent toMain = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        shadowOf(getMainLooper()).idle();

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Reads each tab's title from its custom view's tag, so a tab without a custom view
            // fails here.
            titles.append(" [").append(tabs.getTabAt(i).getCustomView().getTag()).append(']');
        }
        System.out.println(titles);
        ListView drawer = main.findViewById(R.id.left_drawer_list_view);
        StringBuilder items = new StringBuilder("Drawer:");
        // Starts past the header rows, which the list's adapter counts, so only drawer entries are
        // printed.
        for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            items.append(" [").append(((TextView)row.findViewById(R.id.drawer_item_title)).getText()).append(']');
        }
        System.out.println(items);
        View bar = main.findViewById(R.id.connectivity_bar);
        // Any visibility other than VISIBLE, including INVISIBLE, prints "(hidden)".
        System.out.println("Connectivity bar: " + (bar.getVisibility() == View.VISIBLE
                ? ((TextView)main.findViewById(R.id.connectivity_label)).getText() : "(hidden)"));
        screenshot(main, "target/main-screen.png");
        ((DrawerLayout)main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation; idling lets layout settle before the second
        // screenshot.
        shadowOf(getMainLooper()).idle();
        screenshot(main, "target/main-screen-drawer.png");
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size, so it needs a completed layout; a
     * zero width or height makes createBitmap throw. The target directory must exist, or opening
     * the file fails. PNG is lossless, so the quality argument has no effect.
     */
    private static void screenshot(MainActivity activity, String file) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
