/*
 * Checks the contact card when it is opened from directory entries, conference rooms and the
 * history tab, along with the history list itself. Before each test four extra entries are put
 * into the Provider's directory, and only then is the main activity started, so they are listed
 * with the sample entries. Helpers select tabs by tag, tap rows by name and read views inside the
 * card's row layouts; background lookups are awaited by polling with idle(). Assertions check the
 * numbers dialled, the video and bridge values recorded at the SIP side, started intents, toasts
 * and the server's call logs.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.ContactsFragment;
import com.movial.android.common.tabs.HistoryFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DirectoryAndHistoryCardTest extends AppTestCase {
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        // beside the sample directory: a label of its own, a bare IM name, the user's own name, no IM address
        for (String entry : new String[] {"{\"displayName\":\"Lobby\",\"workNumber\":\"+12025550160\",\"phoneLabel\":\"Reception\",\"imAddress\":\"lobby\"}",
                "{\"displayName\":\"Robin Fox\",\"imAddress\":\"robin.fox\"}", "{\"displayName\":\"Me Again\",\"imAddress\":\"alex.morgan\"}",
                "{\"displayName\":\"Dana  Lee Smith\",\"extension\":\"150\",\"mobileNumber\":\"+12025550151\"}"}) {
            // These are added before startMain so that the contacts tab's directory already
            // includes them when the screen opens.
            Provider.get().xsi.directory().put(new JSONObject(entry));
        }
        main = startMain().get();
    }

    /**
     * Returns the first attached fragment of the type, or null; removingACallLog relies on null
     * meaning the card has closed.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Selects every tab whose tag equals the given tag, then idles so that tab's fragment is
     * attached before list() reads it.
     */
    private void showTab(String tag) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
    }

    /**
     * The tab fragment's root view is the ListView; this throws a NullPointerException if the
     * fragment is not attached.
     */
    private ListView list(Class<? extends Fragment> tab) {
        return (ListView) fragment(tab).getView();
    }

    /** Taps the row whose directory entry or call log has this name. */
    private void tap(Class<? extends Fragment> tab, String name) {
        // Clicks the first adapter item that is a ConferenceRoom with that display name or a
        // CallLogEntry with that name, compared exactly; an empty name matches a call log with an
        // empty name. If nothing matches, it throws an AssertionError carrying the name.
        ListView list = list(tab);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ConferenceRoom && name.equals(((ConferenceRoom) item).getDisplayName())
                    || item instanceof CallLogEntry && name.equals(((CallLogEntry) item).getName())) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Looks up inside the card fragment's root view; with no card attached this throws a
     * NullPointerException.
     */
    private View card(int id) {
        return fragment(ContactCardFragment.class).getView().findViewById(id);
    }

    private String text(int row, int id) {
        return ((TextView) card(row).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls at most 500 times with 5 ms sleeps and an idle between checks, so it waits about 2.5
     * seconds before the final assertion fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Call lastCall() {
        ArrayList<Call> calls = app.getCallManager().getAllCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Each call takes the next intent from the shadow activity's queue, so successive calls return
     * successive starts.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A directory entry shows the work label with the work, extension and mobile numbers, and one
     * email. A second entry replaces these with two emails, and clicking the second email row
     * starts ACTION_SENDTO to that address.
     */
    @Test
    public void directoryEntryTapOpensItsCardWithNumbersLabelAndEmails() {
        tap(ContactsFragment.class, "Dana White");
        assertEquals("Dana White", ((TextView) card(R.id.name_view)).getText().toString());
        assertEquals(main.getString(R.string.work_phone), text(R.id.work_layout, R.id.phone_number_label));
        assertEquals("+12025550180", text(R.id.work_layout, R.id.phone_number_text));
        assertEquals("180", text(R.id.extension_layout, R.id.phone_number_text));
        assertEquals("+12025550181", text(R.id.mobile_layout, R.id.phone_number_text));
        assertEquals(1, ((ListView) card(R.id.email_listview)).getAdapter().getCount());

        tap(ContactsFragment.class, "Jamie Rivera");
        assertEquals("Jamie Rivera", ((TextView) card(R.id.name_view)).getText().toString());
        assertEquals(main.getString(R.string.work_phone), text(R.id.work_layout, R.id.phone_number_label));
        ListView emails = (ListView) card(R.id.email_listview);
        assertEquals(View.VISIBLE, emails.getVisibility());
        assertEquals(2, emails.getAdapter().getCount());
        // A positive value means the list has an explicit pixel height; WRAP_CONTENT and
        // MATCH_PARENT are negative constants.
        assertTrue(emails.getLayoutParams().height > 0);
        emails.getAdapter().getView(1, null, emails).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("sales@example.com", mail.getData().getSchemeSpecificPart());
    }

    /**
     * Each row calls its own number: work by voice, mobile by video with the video flag set, and
     * the extension 180 by voice.
     */
    @Test
    public void directoryEntryRowsCallTheirNumbers() {
        tap(ContactsFragment.class, "Dana White");
        card(R.id.work_layout).findViewById(R.id.voice_call_button).performClick();
        assertEquals("+12025550180", lastCall().getNumber());
        card(R.id.mobile_layout).findViewById(R.id.video_call_button).performClick();
        assertEquals("+12025550181", lastCall().getNumber());
        assertTrue(Provider.get().sip.dialled.get(lastCall().getId()).video);
        card(R.id.extension_layout).findViewById(R.id.voice_call_button).performClick();
        assertEquals("180", lastCall().getNumber());
    }

    /**
     * A phoneLabel that is not one of the known labels is shown as given, and an entry without
     * emails hides the email list.
     */
    @Test
    public void unmappedPhoneLabelShowsItsOwnText() {
        tap(ContactsFragment.class, "Lobby");
        assertEquals("Reception", text(R.id.work_layout, R.id.phone_number_label));
        assertEquals(View.GONE, card(R.id.email_listview).getVisibility());
    }

    /**
     * The SMS data lists the work number, the extension and the mobile number, then the work
     * number again. The chat row's button opens the entry's IM chat. Adding a buddy is awaited
     * until the buddy exists and the add row is hidden. Adding an entry that is already a buddy
     * shows the search_exists toast with its address.
     */
    @Test
    public void directoryEntrySmsChatAndAddToBuddies() throws Exception {
        tap(ContactsFragment.class, "Dana White");
        card(R.id.send_sms_mms_layout).findViewById(R.id.action_button).performClick();
        Intent sms = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+12025550180;180;+12025550181;+12025550180", sms.getData().getSchemeSpecificPart());

        card(R.id.chat_layout).findViewById(R.id.voice_call_button).performClick();
        idle();
        assertEquals("dana.white@im.example.com", ChatManager.getInstance().getCurrentChat().getId());

        assertEquals(View.VISIBLE, card(R.id.add_to_im_buddies_layout).getVisibility());
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return app.getBuddyRepository().findBuddy("dana.white@im.example.com") != null
                        && card(R.id.add_to_im_buddies_layout).getVisibility() == View.GONE;
            }
        });

        tap(ContactsFragment.class, "Jamie Rivera");
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        assertEquals(main.getString(R.string.search_exists, "jamie.rivera@im.example.com"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A bare IM name is completed with the IM domain before it is added. The user's own name is
     * refused with the contactownerremind toast and nothing is added. An entry with no IM address
     * opens ContactAddActivity prefilled instead.
     */
    @Test
    public void addToBuddiesCompletesBareNamesRefusesOwnAddressAndPrefillsWithoutOne() throws Exception {
        tap(ContactsFragment.class, "Robin Fox");
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return app.getBuddyRepository().findBuddy("robin.fox@im.example.com") != null;
            }
        });

        tap(ContactsFragment.class, "Me Again");
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        assertEquals(main.getString(R.string.contactownerremind), ShadowToast.getTextOfLatestToast());
        assertNull(app.getBuddyRepository().findBuddy("alex.morgan@im.example.com"));

        // The double space is kept on purpose: the name is split into the first name Dana and the
        // last name Lee Smith, and the extension 150 fills the work number.
        tap(ContactsFragment.class, "Dana  Lee Smith");
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        Intent intent = nextStarted();
        assertEquals(ContactAddActivity.class.getName(), intent.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(ContactAddActivity.class, intent).setup().get();
        assertEquals("Dana", text(add, R.id.contact_first_name));
        assertEquals("Lee Smith", text(add, R.id.contact_last_name));
        assertEquals("150", text(add, R.id.contact_work_number));
    }

    /**
     * The card looks up the room's bridge in the background. The row then shows the bridge number
     * and room id joined by a semicolon. The room label dials the number, two commas, the room id
     * and a hash sign, and records 4455 as the bridge. Add to contacts passes the bridge number as
     * phone.
     */
    @Test
    public void conferenceRoomLooksUpItsBridgeAndCallsTheRoomNumber() throws Exception {
        tap(ContactsFragment.class, "Alex Morgan's Bridge");
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return card(R.id.my_room_call_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("+12025550175;4455", text(R.id.my_room_call_layout, R.id.phone_number_text));
        TextView roomLabel = (TextView) card(R.id.roomLabel);
        assertEquals(main.getString(R.string.call_room), roomLabel.getText().toString());
        roomLabel.performClick();
        assertEquals("+12025550175,,4455#", lastCall().getNumber());
        assertEquals("4455", Provider.get().sip.dialled.get(lastCall().getId()).bridge);

        card(R.id.add_to_contacts_layout).findViewById(R.id.action_button).performClick();
        assertEquals("+12025550175", nextStarted().getStringExtra("phone"));
    }

    /**
     * With the directory service down, the lookup fails. The row shows the bridge user and room id
     * joined by a semicolon, and the call goes to a sip: URI with a roomid parameter at the bridge
     * host.
     */
    @Test
    public void failedBridgeLookupShowsTheBridgeUserAndCallsTheRoomUrl() throws Exception {
        Provider.get().xsi.up = false;
        tap(ContactsFragment.class, "Alex Morgan's Bridge");
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return card(R.id.my_room_call_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("alex.morgan;4455", text(R.id.my_room_call_layout, R.id.phone_number_text));
        card(R.id.my_room_call_layout).findViewById(R.id.voice_call_button).performClick();
        assertEquals("sip:alex.morgan;roomid=4455@bridge.example.com", lastCall().getNumber());
    }

    /**
     * The six logs start with the newest. A missed call with an empty number and name goes to the
     * top, with the withheld text followed by a newline, and raises the missed count to 1. Leaving
     * the history tab and coming back resets the count to 0.
     */
    @Test
    public void historyTabListsLogsNewestFirstAddsAMissedCallWithItsNumberWithheldAndMarksMissedRead() {
        showTab("history");
        ListView list = list(HistoryFragment.class);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Jamie Rivera", ((CallLogEntry) list.getAdapter().getItem(0)).getName());
        Provider.get().sip.missCall("", "");
        idle();
        String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        assertTrue(row, row.startsWith(main.getString(R.string.withheld_number) + "\n"));
        assertEquals(1, app.getMissedCallCount());
        showTab("contacts");
        showTab("history");
        assertEquals(0, app.getMissedCallCount());
    }

    /**
     * A call placed from a history card adds no row while it is up; the count stays 6 until
     * hangUp, after which the top entry carries the dialled work number.
     */
    @Test
    public void historyListsACallOnceItIsOverAsAnOutgoingCallOfToday() {
        showTab("history");
        tap(HistoryFragment.class, "Jamie Rivera");
        card(R.id.work_layout).findViewById(R.id.voice_call_button).performClick();
        ListView list = list(HistoryFragment.class);
        assertEquals(6, list.getAdapter().getCount());
        Provider.get().sip.hangUp(lastCall().getId());
        idle();
        assertEquals("+12025550110", ((CallLogEntry) list.getAdapter().getItem(0)).getNumber());
        // Sets Robolectric's SystemClock to the wall-clock time before the card opens, so the
        // entry logged just now falls on the same day as that clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(main.getString(R.string.outgoing_call_label), ((TextView) card(R.id.call_log_label)).getText().toString());
        assertTrue(((TextView) card(R.id.call_log_time)).getText().toString().startsWith("Today, "));
    }

    /**
     * An incoming hunt-group log shows the call-details title and the incoming label in
     * AccentText. Its time ends with a middle dot and the hunt group's name, the hunt group's
     * number is shown, and the caller's number sits under the generic phone label and is dialled
     * from it.
     */
    @Test
    public void huntGroupCallLogCardShowsLabelTimeAndHuntGroupAndCalls() {
        showTab("history");
        tap(HistoryFragment.class, "Priya Shah");
        assertEquals(main.getString(R.string.contextmenu_call_details), ((Toolbar) card(R.id.tool_bar)).getTitle().toString());
        TextView label = (TextView) card(R.id.call_log_label);
        assertEquals(main.getString(R.string.incoming_call_label), label.getText().toString());
        assertEquals(main.getColor(R.color.AccentText), label.getCurrentTextColor());
        String time = ((TextView) card(R.id.call_log_time)).getText().toString();
        assertTrue(time, time.endsWith(" \u00b7 Sales Line"));
        assertEquals("+12025550185", ((TextView) card(R.id.call_log_hunt_group)).getText().toString());
        assertEquals(main.getString(R.string.phone), text(R.id.work_layout, R.id.phone_number_label));
        assertEquals("+12025550120", text(R.id.work_layout, R.id.phone_number_text));
        card(R.id.work_layout).findViewById(R.id.voice_call_button).performClick();
        assertEquals("+12025550120", lastCall().getNumber());

        tap(HistoryFragment.class, "Jamie Rivera");
        // The label view fetched earlier is read again because the card updates its views in
        // place. A missed call turns it to the missed label in AccentMissedCalls and hides the
        // hunt group.
        assertEquals(main.getString(R.string.missed_call_label), label.getText().toString());
        assertEquals(main.getColor(R.color.AccentMissedCalls), label.getCurrentTextColor());
        assertEquals(View.GONE, card(R.id.call_log_hunt_group).getVisibility());
        tap(HistoryFragment.class, "Morgan Blake");
        assertEquals(main.getString(R.string.incoming_call_label), label.getText().toString());
        // An older incoming call with no hunt group shows neither the dot separator nor the Today
        // prefix.
        time = ((TextView) card(R.id.call_log_time)).getText().toString();
        assertFalse(time, time.contains("\u00b7") || time.startsWith("Today"));
    }

    /**
     * Tapping the empty name opens a log with no name. SMS and add to contacts both use its number
     * alone. Add to buddies opens ContactAddActivity with that number and an empty name, and the
     * avatar still has a drawable.
     */
    @Test
    public void callLogCardSmsContactsAndBuddyActions() {
        showTab("history");
        tap(HistoryFragment.class, "");
        card(R.id.send_sms_mms_layout).findViewById(R.id.action_button).performClick();
        Intent sms = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+12025550195", sms.getData().getSchemeSpecificPart());
        card(R.id.add_to_contacts_layout).findViewById(R.id.action_button).performClick();
        assertEquals("+12025550195", nextStarted().getStringExtra("phone"));
        assertEquals(View.VISIBLE, card(R.id.add_to_im_buddies_layout).getVisibility());
        card(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();
        Intent add = nextStarted();
        assertEquals(ContactAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("+12025550195", add.getStringExtra("extra_number"));
        assertEquals("", add.getStringExtra("extra_name"));
        assertTrue(((android.widget.ImageView) card(R.id.avatar)).getDrawable() != null);
    }

    /**
     * Removing a log from the card's toolbar takes the server's logs from 6 to 5 and the list to 5
     * rows, none with that name, and closes the card.
     */
    @Test
    public void removingACallLogDropsItEverywhereAndClosesTheCard() throws Exception {
        showTab("history");
        tap(HistoryFragment.class, "Sam Lee");
        ((Toolbar) card(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.remove, 0);
        idle();
        assertEquals(5, Provider.get().xsi.callLogs(true).length());
        ListView list = list(HistoryFragment.class);
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertFalse("Sam Lee".equals(((CallLogEntry) list.getAdapter().getItem(i)).getName()));
        }
        assertNull(fragment(ContactCardFragment.class));
    }
}
