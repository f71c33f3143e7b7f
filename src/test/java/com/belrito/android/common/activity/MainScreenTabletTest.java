/*
 * Robolectric tests that run MainActivity on a landscape tablet configuration and check the
 * two-panel layout. Both panels and the separator are shown, the tabs sit in the tablet toolbar,
 * and sensor landscape is requested. Two static helpers do the lookups: tab finds the custom view
 * of a tab by position, and page finds the root view of the first fragment of a given class. The
 * tests combine these helpers with AppTestCase's startMain and idle to click through tabs and open
 * a chat or room in the right panel.
 */
package com.belrito.android.common.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.WelcomeFragment;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.ChatsFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * These qualifiers apply to every test in the class: smallest width, screen size and landscape.
 * The tests expect the two-panel layout under them.
 */
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class MainScreenTabletTest extends AppTestCase {
    @Test
    public void tabletShowsBothPanelsWelcomeAndTheTabsInItsToolbar() {
        MainActivity main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.left_panel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.right_panel).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.right_separator).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("WELCOME_FRAGMENT_TAG") instanceof WelcomeFragment);
        assertEquals(View.GONE, main.findViewById(R.id.main_tool_bar).getVisibility());
        View tabletBar = main.findViewById(R.id.main_tablet_tool_bar);
        assertEquals(View.VISIBLE, tabletBar.getVisibility());
        // Five tabs are expected under the default account config, matching the tags contacts,
        // call, im, history and rooms seen in the phone tests.
        assertEquals(5, ((TabLayout) tabletBar.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
    }

    /**
     * TabLayout.getTabAt returns null for a position outside the tab count, so callers must pass a
     * valid index. The custom view is what takes the clicks and carries the content description
     * here.
     */
    private static View tab(MainActivity main, int position) {
        return ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).getCustomView();
    }

    /**
     * Returns the view of the first fragment that is an instance of type, or null when none
     * matches. For ChatsFragment that view is the ListView the caller casts to.
     */
    private static View page(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void fullScreenButtonHidesAndShowsTheLeftPanelWhileAChatIsOpen() {
        MainActivity main = startMain().get();
        // The incoming message creates a chat, so the chats list has a row to open.
        Provider.get().xmpp.buddySendsMessage("jamie.rivera@im.example.com", "Hello");
        // Position 2 is the chats tab in the default order.
        tab(main, 2).performClick();
        idle();
        ListView chats = (ListView) page(main, ChatsFragment.class);
        // populateItems makes the ListView build its rows, so getChildAt(0) is not null when the
        // item click is performed.
        shadowOf(chats).populateItems();
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        idle();
        View button = main.findViewById(R.id.full_screen_button);
        View left = main.findViewById(R.id.left_panel);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.header).getVisibility());
        // The header title must equal the name of the first chat in ChatManager, which is the one
        // just opened.
        assertEquals(ChatManager.getInstance().getChats().get(0).getName(), ((TextView) main.findViewById(R.id.header_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.header).findViewById(R.id.status_text).getVisibility());
        assertEquals("Full screen\nOff", button.getContentDescription().toString());
        // The first click turns full screen on: the left panel and the separator become GONE, and
        // the description switches from Off to On.
        button.performClick();
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.right_separator).getVisibility());
        assertEquals("Full screen\nOn", button.getContentDescription().toString());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
        // A second click turns full screen off and shows the left panel again.
        button.performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("Full screen\nOff", button.getContentDescription().toString());
        // A long click is consumed and toasts the button label without its state line.
        assertTrue(button.performLongClick());
        assertEquals("Full screen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheSelectedRoomsTabShowsTheJoinedRoomAgain() {
        MainActivity main = startMain().get();
        // Position 4 is the rooms tab, where the join button opens the user's own room in the
        // communication panel.
        tab(main, 4).performClick();
        idle();
        main.findViewById(R.id.join_my_room_button).performClick();
        idle();
        // Back leaves the room. Tapping the already selected rooms tab must then reopen it, which
        // is checked by comparing the chat target id with the configured room id.
        main.onBackPressed();
        idle();
        tab(main, 4).performClick();
        idle();
        CommunicationFragment panel = (CommunicationFragment) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        assertEquals(app.getConfig().getMyRoomId(), panel.getChatFragment().getChatTarget().getId());
    }
}
