/*
 * Robolectric tests of MainActivity on a phone-sized screen. They cover how the tab bar is built
 * from the account config, tab badges, the drawer and its items, the presence header, and back
 * navigation. Each test edits the JSON config object of Provider.get().account before calling
 * start, because tabs and drawer items follow that config when the activity starts. start keeps
 * the controller and the activity in fields, so helpers and lifecycle steps such as pause and
 * resume act on the same instance. Work that the app posts is run by idle before each assertion.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.notification.NotificationCenter;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Provider;

import static android.os.Looper.getMainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {
    /**
     * Set by start and read by every helper. A second start in one test replaces both fields with
     * the new activity.
     */
    private MainActivity main;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * Writes one key into the account's config object. Only an activity started afterwards, or a
     * later re-read of the config, sees the change.
     */
    private static void config(String key, Object value) throws Exception {
        Provider.get().account.getJSONObject("config").put(key, value);
    }

    private MainActivity start() {
        controller = startMain();
        main = controller.get();
        return main;
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.tab_layout);
    }

    /**
     * Joins the tag of every tab, in order, with single spaces. For example, three tabs tagged
     * history, call and contacts give "history call contacts"; trim drops the trailing space.
     */
    private String tags() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs().getTabCount(); i++) {
            names.append(tabs().getTabAt(i).getTag()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Returns the config name stored as the Tab's tag for the selected tab.
     */
    private String selected() {
        return (String) tabs().getTabAt(tabs().getSelectedTabPosition()).getTag();
    }

    private View tabView(int position) {
        return tabs().getTabAt(position).getCustomView();
    }

    /**
     * Tests compare this badge with INVISIBLE rather than GONE, so a cleared badge keeps its space
     * in the tab.
     */
    private TextView badge(int position) {
        return tabView(position).findViewById(R.id.tab_badge);
    }

    @Test
    public void tabsFollowTheConfiguredOrderAndDefault() throws Exception {
        // The configured order is kept as given, and defaultTab picks the selected tab.
        config("tabs", new JSONArray("[\"history\",\"call\",\"contacts\"]"));
        config("defaultTab", "call");
        start();
        assertEquals("history call contacts", tags());
        assertEquals("call", selected());
        // On a phone the right panel is GONE and portrait orientation is requested.
        assertEquals(View.GONE, main.findViewById(R.id.right_panel).getVisibility());
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        View history = tabView(0);
        // The tab's custom view holds the display label as its tag, unlike the Tab object, whose
        // tag is the config name.
        assertEquals("History", history.getTag());
        assertTrue(history.getContentDescription().toString().startsWith("History tab"));
        assertNotNull(((ImageView) history.findViewById(R.id.tab_icon)).getDrawable());
        // A long click toasts the same text the content description starts with.
        assertTrue(history.performLongClick());
        assertEquals("History tab", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutATabListAllEnabledTabsAppearAndADisabledDefaultFallsBack() throws Exception {
        // With no tabs list, every enabled tab appears in the default order. With both call log
        // flags off, history is dropped, so its default falls back to contacts. With
        // chatRoomSearch off, the rooms tab is labelled My Room instead of Rooms.
        Provider.get().account.getJSONObject("config").remove("tabs");
        config("basicCallLogs", false);
        config("enhancedCallLogs", false);
        config("chatRoomSearch", false);
        config("defaultTab", "history");
        start();
        assertEquals("contacts call im rooms", tags());
        assertEquals("contacts", selected());
        assertEquals("My Room", tabView(3).getTag());
    }

    @Test
    public void disabledDefaultBeforeRoomsOrNoUsableTabDoesNotCrash() throws Exception {
        // The default history is disabled and comes first in the list, so the selection is
        // expected to fall to rooms rather than to call.
        config("basicCallLogs", false);
        config("enhancedCallLogs", false);
        config("defaultTab", "history");
        config("tabs", new JSONArray("[\"history\",\"rooms\",\"call\"]"));
        start();
        assertEquals("rooms", selected());
        // The second start leaves only history, which is disabled, so no tab can be used. The chat
        // notification must still open the chat panel without a crash.
        config("tabs", new JSONArray("[\"history\"]"));
        start();
        Provider.get().xmpp.buddySendsMessage("jamie.rivera@im.example.com", "Hello");
        idle();
        tapNotification(controller, NotificationCenter.MESSAGE);
        assertTrue(chatPanelOpen());
    }

    @Test
    public void chatOffDropsChatAndRoomsAndHidesThePresenceLines() throws Exception {
        // With chat off, im and rooms are dropped, the im default falls back to contacts, and the
        // header's presence status and own message lines are GONE.
        config("chat", false);
        config("defaultTab", "im");
        start();
        assertEquals("contacts call history", tags());
        assertEquals("contacts", selected());
        assertEquals(View.GONE, main.findViewById(R.id.status_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.own_message).getVisibility());
    }

    @Test
    public void configChangeRebuildsTheTabsAndReleasesTheOldPages() throws Exception {
        Provider.get().signIn.tokenLifetimeSeconds = 0; // the session lapses at once: each return to the screen signs in again
        start();
        assertEquals("Rooms", tabView(4).getTag());
        // Keeps a page from the first build so the test can check it is detached after the
        // rebuild.
        Fragment oldPage = main.getSupportFragmentManager().getFragments().get(0);
        // Replaces the whole config object. Because the token lifetime is zero, pause and resume
        // sign in again and apply the new tabs list, selecting its first entry since the new
        // config has no default.
        Provider.get().account.put("config", new JSONObject("{\"chat\":true,\"tabs\":[\"im\",\"contacts\"]}"));
        controller.pause().resume();
        idle();
        assertEquals("im contacts", tags());
        assertEquals("im", selected());
        assertFalse(oldPage.isAdded());
    }

    @Test
    public void chooserModeLeavesOutChatAndRoomsUntilTheHomeArrowGoesBack() {
        start();
        openDrawer().performItemClick(null, 5, 0); // the test call, whose panel's add-call button starts chooser mode
        idle();
        // The add-call button starts an intent through the app. Delivering it back with newIntent
        // puts the screen into chooser mode, which drops the im and rooms tabs.
        main.findViewById(R.id.call_add).performClick();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertEquals("contacts call history", tags());
        // The home arrow leaves chooser mode and restores all five tabs.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("contacts call im history rooms", tags());
    }

    @Test
    public void badgesFollowChatsVoicemailsMissedCallsAndGuests() {
        start();
        // A buddy's message raises the chat tab badge to 1 and adds the unread count to the tab's
        // content description.
        Provider.get().xmpp.buddySendsMessage("jamie.rivera@im.example.com", "Hello");
        idle();
        assertEquals(View.VISIBLE, badge(2).getVisibility());
        assertEquals("1", badge(2).getText().toString());
        assertTrue(tabView(2).getContentDescription().toString().contains("1 unread chat"));
        // Opening the chat from its notification clears the badge.
        tapNotification(controller, NotificationCenter.MESSAGE);
        assertEquals(View.INVISIBLE, badge(2).getVisibility());

        // The voicemail count is read first because the account may already hold voicemails; the
        // call tab badge must show one more.
        int before = app.getVoicemailCount();
        Provider.get().xsi.leaveVoicemail();
        idle();
        assertEquals(Integer.toString(before + 1), badge(1).getText().toString());
        // Selecting the call tab shows the dialpad's voicemail badge. Listening to the voicemails
        // then clears both, with the tab badge going INVISIBLE and the dialpad badge going GONE.
        tabs().getTabAt(1).select();
        idle();
        TextView voicemail = main.findViewById(R.id.voicemail_badge);
        assertEquals(View.VISIBLE, voicemail.getVisibility());
        Provider.get().xsi.listenToVoicemails();
        idle();
        assertEquals(View.INVISIBLE, badge(1).getVisibility());
        assertEquals(View.GONE, voicemail.getVisibility());

        // A missed call badges the history tab at position 3 until that tab is selected.
        Provider.get().sip.missCall("+12025550177", "Pat Doe");
        idle();
        assertEquals(View.VISIBLE, badge(3).getVisibility());
        tabs().getTabAt(3).select();
        idle();
        assertEquals(View.INVISIBLE, badge(3).getVisibility());

        // A guest asking to enter a room badges the rooms tab.
        Provider.get().xmpp.guestAsksToEnter("alex.morgan@rooms.im.example.com", "Guest One");
        idle();
        assertEquals("1", badge(4).getText().toString());
    }

    @Test
    public void drawerHeaderShowsOwnPresenceAndOpensItsEditor() {
        start();
        // Row 0 of the drawer list is the presence header, and the menu items follow it.
        ListView list = openDrawer();
        TextView name = main.findViewById(R.id.name_view);
        assertEquals("Alex Morgan", name.getText().toString());
        // The location line stays GONE while no location is set.
        assertEquals(View.GONE, main.findViewById(R.id.location_text).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PresenceEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built from the started intent so it gets the same extras. Saving the busy
        // state, location and status must update the header's status, location and own message
        // lines after idle.
        PresenceEditActivity editor = Robolectric.buildActivity(PresenceEditActivity.class, edit).setup().get();
        editor.<android.widget.RadioGroup>findViewById(R.id.presence_state).check(R.id.presence_busy);
        editor.<TextView>findViewById(R.id.presence_location).setText("Room 12");
        editor.<TextView>findViewById(R.id.presence_status).setText("Heads down");
        editor.findViewById(R.id.presence_save).performClick();
        idle();
        TextView location = main.findViewById(R.id.location_text);
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals("Room 12", location.getText().toString());
        assertEquals("Heads down", ((TextView) main.findViewById(R.id.own_message)).getText().toString());
        assertEquals("Busy", ((TextView) main.findViewById(R.id.status_text)).getText().toString());
    }

    /**
     * Opens the drawer without animation, so it is open at once, and runs the looper so the list
     * exists before it is returned.
     */
    private ListView openDrawer() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        return main.findViewById(R.id.left_drawer_list_view);
    }

    /**
     * Clicks the row with a null view and reports what was started. It returns the short class
     * name for an explicit intent, the action for an implicit one, or null when nothing started;
     * callers use endsWith because the short name may carry a package prefix.
     */
    private String clickItem(ListView list, int position) {
        list.performItemClick(null, position, 0);
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    @Test
    public void ownAvatarFromTheServerReplacesThePlaceholder() {
        // holdConnect keeps the XMPP connection from completing, so the placeholder avatar stays.
        // release then lets the server's avatar replace it, and the two bitmaps are told apart by
        // width.
        Provider.get().xmpp.holdConnect = true;
        start();
        ImageView avatar = main.findViewById(R.id.avatar);
        assertEquals(96, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        Provider.get().xmpp.release();
        idle();
        assertEquals(2, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aCallPanelClosesByItselfAndTheCallNotificationBringsItBack() {
        start();
        // Drawer item 5 places the test call, which opens a call panel.
        openDrawer().performItemClick(null, 5, 0);
        idle();
        main.findViewById(R.id.communication_close).performClick();
        // The close button removes the panel after looper time passes; 300 ms is enough for the
        // panel to be gone and the contacts tab selected.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(chatPanelOpen());
        assertEquals("contacts", selected());
        // The call notification's tag joins NotificationCenter.CALL with the call id, and tapping
        // it reopens the panel.
        tapNotification(controller, NotificationCenter.CALL + app.getCallManager().getCurrentCall().getId());
        assertTrue(chatPanelOpen());
    }

    @Test
    public void drawerItemsFollowTheConfigAndOpenTheirScreens() {
        start();
        ListView list = openDrawer();
        StringBuilder titles = new StringBuilder();
        // Starts at 1 to skip the header. Rows are built through the adapter so items off screen
        // are checked too, and every item must have an icon.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.append(((TextView) row.findViewById(R.id.drawer_item_title)).getText()).append(',');
            assertNotNull(((ImageView) row.findViewById(R.id.drawer_item_icon)).getDrawable());
        }
        assertEquals("Call settings,Preferences,Update emergency location,Call center,Test call,Web portal,About,Share,",
                titles.toString());
        assertTrue(clickItem(list, 1).endsWith("CallSettingsActivity"));
        assertTrue(clickItem(list, 2).endsWith("PreferencesActivity"));
        // The emergency location item opens a link whose location query parameter carries the
        // account's address.
        list.performItemClick(null, 3, 0);
        assertEquals("100 Main St, Springfield", shadowOf(main).getNextStartedActivity().getData().getQueryParameter("location"));
        assertTrue(clickItem(list, 4).endsWith("CallCenterActivity"));
        // The test call item places a call instead of starting a screen, so the current call's
        // number is checked.
        clickItem(list, 5);
        assertEquals("+12025550199", app.getCallManager().getCurrentCall().getNumber());
        // The web portal item starts a view intent on the portal link.
        list.performItemClick(null, 6, 0);
        assertEquals("https://portal.example.com", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(clickItem(list, 7).endsWith("AboutActivity"));
        // About is built separately to check its version text.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.screen_text)).getText().toString());
        // Share sends the share intent wrapped in another intent's EXTRA_INTENT extra, so the text
        // is read from the inner intent.
        list.performItemClick(null, 8, 0);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Provider.get().account.optString("shareText"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerLeavesOutDisabledItemsAndAWebLinkWithoutAnAppToasts() throws Exception {
        // Turning off all call settings, emergency location, call center and test call leaves five
        // rows: header, Preferences, Web portal, About and Share. With presenceEditable off,
        // tapping the header starts nothing.
        for (String key : new String[] {"callForwardingAlways", "callForwardingBusy", "callForwardingNoAnswer",
                "callForwardingNotReachable", "doNotDisturb", "remoteOffice", "simultaneousRing", "sequentialRing",
                "callWaiting", "hideNumber", "anonymousCallRejection", "voicemailSettings", "callRecording", "myRoom",
                "emergencyLocationAtWill", "callCenter", "testCall"}) {
            config(key, false);
        }
        config("presenceEditable", false);
        start();
        ListView list = openDrawer();
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // checkActivities(true) makes starting an unresolvable intent fail. The web portal link at
        // position 2 then has no handler, and the app's toast is expected.
        shadowOf(app).checkActivities(true);
        list.performItemClick(null, 2, 0);
        idle();
        assertEquals("This feature is not supported", ShadowToast.getTextOfLatestToast());
    }

    /**
     * True when any CommunicationFragment is still attached to the activity.
     */
    private boolean chatPanelOpen() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommunicationFragment && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheFirstTabThenMovesTheTaskBack() {
        start();
        tabs().getTabAt(2).select();
        Provider.get().xmpp.buddySendsMessage("jamie.rivera@im.example.com", "Hello");
        idle();
        tapNotification(controller, NotificationCenter.MESSAGE);
        assertTrue(chatPanelOpen());
        openDrawer();
        // With the drawer open, back only closes it, keeping the im tab and the chat panel.
        main.onBackPressed();
        idle();
        assertEquals("im", selected());
        // the close animation needs drawing, which Robolectric does not do: finish it at once
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // After the drawer is closed, the next back closes the chat panel, the one after selects
        // the first tab, and a back from the first tab moves the task to the back.
        main.onBackPressed();
        idle();
        assertEquals("im", selected());
        assertFalse(chatPanelOpen());
        main.onBackPressed();
        idle();
        assertEquals("contacts", selected());
        main.onBackPressed();
        idle();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
