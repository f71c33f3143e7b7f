/*
 * Drives the contact card through the main activity under Robolectric: a test clicks a row in the
 * contacts tab list and then checks the card fragment's views, its toolbar menu, started intents,
 * toasts and the state recorded by the Provider's server side. Helpers find fragments in the
 * support fragment manager and find rows by a contact's display name, a group's name or a row's
 * rendered text. Each action is followed by idle() so that work posted by the click has run before
 * anything is asserted. The activity is held in a field and started lazily by open, so later opens
 * in the same test reuse the same screen and card fragment. Results produced off the main thread
 * are awaited with a bounded polling loop.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.xmpp.android.contacts.model.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.ContactsFragment;
import com.movial.android.common.util.DrawableTinter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import standin.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactCardTest extends AppTestCase {
    private static final String JAMIE = "jamie.rivera@im.example.com";
    /**
     * Null until open or a test starts the activity; open uses that null check so the activity is
     * started only once per test.
     */
    private MainActivity main;

    /**
     * Returns the first attached fragment of the given type, or null if there is none, so card()
     * yields null once the card has been closed, which the removal test polls for.
     */
    private <T> T find(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * The contacts tab fragment's root view is the list itself; this throws a NullPointerException
     * if that fragment is not attached.
     */
    private ListView list() {
        return (ListView) find(ContactsFragment.class).getView();
    }

    /**
     * Returns the first position whose item matches by the rule below; if no row matches it throws
     * an AssertionError carrying the name, so a missing row fails the test with that name.
     */
    private int row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Contacts match on display name, groups on group name, and any other item, such as a
            // section heading, on the text of its rendered row.
            if (name.equals(item instanceof Contact ? ((Contact) item).getDisplayName() : item instanceof ContactGroup ? ((ContactGroup) item).getName() : rowText(i))) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Clicks the named row and returns whatever card fragment is attached afterwards; when a card
     * is already showing, the first test expects the same fragment instance to be returned with
     * new contents.
     */
    private ContactCardFragment open(String name) {
        if (main == null) {
            main = startMain().get();
        }
        // Only the position is given; the clicked view is null and the id is 0.
        list().performItemClick(null, row(name), 0);
        // Idling before the lookup lets the work posted by the click, including the fragment
        // transaction, run first.
        idle();
        return card();
    }

    private ContactCardFragment card() {
        return find(ContactCardFragment.class);
    }

    /**
     * Looks up inside the card's root view; the two-argument form first finds a row layout such as
     * work_layout and then the child inside it, because several rows reuse the same child ids,
     * such as phone_number_text and voice_call_button.
     */
    private View view(int id) {
        return card().getView().findViewById(id);
    }

    private View view(int row, int id) {
        return view(row).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String text(int row, int id) {
        return ((TextView) view(row, id)).getText().toString();
    }

    private void tap(int row, int id) {
        view(row, id).performClick();
        idle();
    }

    /**
     * The actions that the menu tests press (subscribe, edit, remove) live in the card's own
     * toolbar menu.
     */
    private Menu menu() {
        return ((Toolbar) view(R.id.tool_bar)).getMenu();
    }

    /**
     * Runs the menu action by id and then idles, so that any dialog, started activity or server
     * request it causes has taken effect.
     */
    private void menu(int item) {
        menu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Polls at most 500 times, sleeping 10 ms and idling between checks, so it waits about 5
     * seconds at most; the sleep lets background threads progress and idle delivers their results,
     * and the final assertTrue fails the test if the condition never held.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The last element of getAllCalls is taken as the newest call; this throws
     * IndexOutOfBoundsException when no call has been placed.
     */
    private Call lastCall() {
        ArrayList<Call> calls = app.getCallManager().getAllCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * Makes the app treat the connection as lost, so actions that need it show the connection-lost
     * toast instead of reaching the server, as the favorite and remove tests check.
     */
    private void offline() {
        Provider.get().signIn.up = false;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the app checks again on a network change
        idle();
    }

    /**
     * On the default phone layout the card is placed in left_panel over the tabs.
     */
    @Test
    public void tappingContactsOpensTheCardOverTheTabsAndAnotherTapUpdatesIt() {
        ContactCardFragment card = open("Jamie Rivera");
        assertEquals(R.id.left_panel, card.getId());
        assertEquals(View.VISIBLE, view(R.id.tool_bar).getVisibility());
        assertEquals("Jamie Rivera", text(R.id.name_view));
        // The avatar's tag is expected to be a string starting with file:, meaning the picture
        // came from a file.
        assertTrue(view(R.id.avatar).getTag().toString().startsWith("file:"));
        assertEquals("In the office", text(R.id.free_text));
        assertEquals(View.VISIBLE, view(R.id.buddy_triangle).getVisibility());
        assertEquals("Springfield HQ", text(R.id.location_text));
        assertEquals("+12025550110", text(R.id.work_layout, R.id.phone_number_text));
        assertEquals(View.VISIBLE, view(R.id.mobile_layout, R.id.video_call_button).getVisibility());
        assertEquals(JAMIE, text(R.id.chat_layout, R.id.phone_number_text));
        assertEquals(View.VISIBLE, view(R.id.favorite_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.send_sms_mms_layout).getVisibility());

        // A second tap must reuse the same fragment instance and only replace what it shows.
        assertEquals(card, open("Pri"));
        assertEquals("Pri", text(R.id.name_view));
        assertEquals("+12025550122", text(R.id.home_layout, R.id.phone_number_text));

        // A conference entry shows both PIN fields and hides the chat row and the free-text
        // status.
        open("Weekly Sync");
        assertEquals("778899", text(R.id.conf_pin1));
        assertEquals("1234", text(R.id.conf_pin2));
        assertEquals(View.GONE, view(R.id.chat_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.free_text).getVisibility());
    }

    /**
     * With a large-screen landscape qualifier the card goes into right_panel rather than
     * left_panel.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void onATabletTheCardOpensInTheRightPanel() {
        assertEquals(R.id.right_panel, open("Jamie Rivera").getId());
    }

    /**
     * Each row's buttons dial that row's number: mobile voice dials the mobile number with the
     * video flag false, extension video dials 110 with it true, and the call label in the action
     * bar dials the primary work number.
     */
    @Test
    public void callButtonsDialTheFirstNumberOfTheirTypeAndTheLabelThePrimaryNumber() {
        open("Jamie Rivera");
        tap(R.id.mobile_layout, R.id.voice_call_button);
        assertEquals("+12025550111", lastCall().getNumber());
        // sip.dialled is keyed by call id and records how each call was requested, including
        // whether it was video.
        assertFalse(Provider.get().sip.dialled.get(lastCall().getId()).video);
        tap(R.id.extension_layout, R.id.video_call_button);
        assertEquals("110", lastCall().getNumber());
        assertTrue(Provider.get().sip.dialled.get(lastCall().getId()).video);
        tap(R.id.contact_actions, R.id.callLabel);
        assertEquals("+12025550110", lastCall().getNumber());
    }

    /**
     * Calling is turned off in the account config before the card opens. Voice buttons become
     * INVISIBLE and keep their space, while video buttons and the call label become GONE.
     */
    @Test
    public void withCallingOffTheCallButtonsHide() throws Exception {
        Provider.get().account.getJSONObject("config").put("calling", false);
        open("Jamie Rivera");
        assertEquals(View.INVISIBLE, view(R.id.work_layout, R.id.voice_call_button).getVisibility());
        assertEquals(View.GONE, view(R.id.work_layout, R.id.video_call_button).getVisibility());
        assertEquals(View.GONE, view(R.id.callLabel).getVisibility());
    }

    /**
     * The chat label makes the contact's chat current, the SMS action and the free-text status
     * each start an activity, and the card is opened again before the SMS step.
     */
    @Test
    public void chatSmsAndStatusOpenTheirScreens() {
        open("Jamie Rivera");
        tap(R.id.contact_actions, R.id.chatLabel);
        assertEquals(JAMIE, ChatManager.getInstance().getCurrentChat().getId());

        open("Jamie Rivera");
        tap(R.id.send_sms_mms_layout, R.id.action_button);
        // The started intent wraps the SMS intent in EXTRA_INTENT; its smsto: data lists the work,
        // extension and mobile numbers joined by semicolons.
        Intent sms = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+12025550110;110;+12025550111", sms.getData().toString());

        view(R.id.free_text).performClick();
        Intent status = shadowOf(main).getNextStartedActivity();
        assertEquals(ExpandedIMStatusActivity.class.getName(), status.getComponent().getClassName());
        assertEquals("Jamie Rivera", status.getCharSequenceExtra("extra_contact_name").toString());
        assertEquals("In the office", status.getCharSequenceExtra("extra_contact_status").toString());
    }

    /**
     * Renders the adapter's view for the position with no recycled view and reads it as a
     * TextView, so it only works for rows whose view is a single TextView, such as headings and
     * rows that carry a presence label.
     */
    private String rowText(int position) {
        return ((TextView) list().getAdapter().getView(position, null, list())).getText().toString();
    }

    /**
     * A buddy in no group opens a card with favorite, edit and remove hidden. Its row sits between
     * the OTHER BUDDIES heading and the DIRECTORY heading. A long press opens its chat, and the
     * add button in the actions bar starts the add screen with its address in EXTRA_CONTACT.
     */
    @Test
    public void aBuddyInNoGroupIsListedUnderItsHeadingAboveTheDirectoryAndOpensItsCardOrChat() throws Exception {
        open("Chris Ng");
        // The subscribe item becoming hidden is used as the sign that the card has finished
        // loading.
        until(new BooleanSupplier() { // the buddy is wrapped into a contact off the main thread
            @Override
            public boolean getAsBoolean() {
                return !menu().findItem(R.id.subscribe).isVisible();
            }
        });
        assertEquals("Chris Ng", text(R.id.name_view));
        assertEquals(View.GONE, view(R.id.favorite_layout).getVisibility());
        assertFalse(menu().findItem(R.id.edit).isVisible());
        assertFalse(menu().findItem(R.id.remove).isVisible());
        assertEquals("OTHER BUDDIES", rowText(row("Chris Ng") - 1));
        assertEquals("DIRECTORY", rowText(row("Chris Ng") + 1));
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row("Chris Ng"), 0);
        idle();
        assertEquals("chris.ng@im.example.com", ChatManager.getInstance().getCurrentChat().getId());
        // Clears the queue so the next getNextStartedActivity returns the intent from the add
        // button and not one started earlier.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.contact_actions_add).performClick();
        assertEquals("chris.ng@im.example.com", shadowOf(main).getNextStartedActivity().getStringExtra(ContactAddFragment.EXTRA_CONTACT));
    }

    /**
     * The insert intent carries the primary work number, the display name and the email as the
     * phone, name and email extras.
     */
    @Test
    public void addToLocalContactsOpensTheInsertScreen() {
        open("Jamie Rivera");
        assertEquals(getString(R.string.btn_search_addcontact), text(R.id.add_to_contacts_layout, R.id.action_text_view));
        tap(R.id.add_to_contacts_layout, R.id.action_button);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+12025550110", insert.getStringExtra("phone"));
        assertEquals("Jamie Rivera", insert.getStringExtra("name"));
        assertEquals("jamie.rivera@example.com", insert.getStringExtra("email"));
    }

    /**
     * Resolves strings through the application, so expected texts use the same resources and
     * arguments as the app.
     */
    private String getString(int id, Object... args) {
        return app.getString(id, args);
    }

    /**
     * With no roster, adding a directory entry as a buddy leaves the server's buddies untouched
     * and shows the address_book_schema_error toast.
     */
    @Test
    public void addingADirectoryEntryWithoutAddressBookShowsItsMessage() {
        Provider.get().xmpp.roster = null;
        open("Dana White");
        tap(R.id.add_to_im_buddies_layout, R.id.action_button);
        assertNull(Provider.get().xmpp.buddies.get("dana.white@im.example.com"));
        assertEquals(getString(R.string.address_book_schema_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The contact starts as a favorite, so the action reads remove_from_favorites. One tap empties
     * the server's favorites array, clears the store flag and the contact's flag for id 1, and
     * flips the label. Offline, a tap shows connectionlost and the server array stays empty.
     */
    @Test
    public void favoriteTogglesTheFlagStoreAndServerAndNeedsAConnection() throws Exception {
        open("Jamie Rivera");
        assertEquals(getString(R.string.remove_from_favorites), text(R.id.favorite_layout, R.id.action_text_view));
        tap(R.id.favorite_layout, R.id.action_button);
        assertEquals(0, Provider.get().xmpp.roster.getJSONArray("favorites").length());
        assertFalse(app.getBuddyRepository().getRoster().getFavoriteStore().isFavorite(1));
        assertFalse(app.getBuddyRepository().getRoster().findContactById(1).isFavorite());
        assertEquals(getString(R.string.add_to_favorites), text(R.id.favorite_layout, R.id.action_text_view));

        offline();
        tap(R.id.favorite_layout, R.id.action_button);
        assertEquals(getString(R.string.connectionlost), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Provider.get().xmpp.roster.getJSONArray("favorites").length());
    }

    /**
     * The buddy starts subscribed, so the item reads unsubscribe; each press flips both the
     * server's subscribed flag and the item's title.
     */
    @Test
    public void subscribeMenuFollowsTheBuddyAndActsAtTheServer() {
        open("Jamie Rivera");
        assertEquals(getString(R.string.contextmenu_unsubscribe), menu().findItem(R.id.subscribe).getTitle().toString());
        menu(R.id.subscribe);
        assertFalse(Provider.get().xmpp.buddies.get(JAMIE).optBoolean("subscribed"));
        assertEquals(getString(R.string.contextmenu_subscribe), menu().findItem(R.id.subscribe).getTitle().toString());
        menu(R.id.subscribe);
        assertTrue(Provider.get().xmpp.buddies.get(JAMIE).optBoolean("subscribed"));
    }

    /**
     * Edit starts ContactAddActivity in MODE_EDIT. Building that activity from the same intent,
     * setting the first name to Jo and saving renames contact 1, and the open card shows the new
     * name.
     */
    @Test
    public void editOpensTheEditorWhoseSaveUpdatesRosterAndCard() {
        open("Jamie Rivera");
        menu(R.id.edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactAddActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ContactAddExtras.MODE_EDIT, edit.getIntExtra(ContactAddExtras.EXTRA_MODE, -1));
        Activity editor = Robolectric.buildActivity(ContactAddActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.contact_first_name)).setText("Jo");
        editor.findViewById(R.id.contact_save).performClick();
        idle();
        assertEquals("Jo Rivera", app.getBuddyRepository().getRoster().findContactById(1).getDisplayName());
        assertEquals("Jo Rivera", text(R.id.name_view));
    }

    /**
     * Has three phases. A plain removal deletes the buddy and its roster entry at the server and
     * closes the card. Then the background work is held so the order of events can be chosen.
     * Finally, an offline removal only shows the connection-lost toast.
     */
    @Test
    public void removeAsksThenRemovesBuddyAndContactAtTheServerAndClosesTheCard() throws Exception {
        open("Jamie Rivera");
        confirmRemove();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return card() == null;
            }
        });
        assertNull(Provider.get().xmpp.buddies.get(JAMIE));
        assertFalse(Provider.get().xmpp.roster.toString().contains("Jamie"));

        open("Pri");
        ArrayList<Runnable> held = new ArrayList<>();
        // Stores each AsyncTask runnable instead of running it, so the test decides when each
        // removal's background work runs relative to opening another card or leaving the screen.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        confirmRemove();
        open("Sam Lee");
        // The first held removal runs only after another contact's card is open; contact 2
        // disappears from the roster while the open card is left alone.
        held.get(0).run();
        idle();
        assertNull(app.getBuddyRepository().getRoster().findContactById(2));
        assertEquals("Sam Lee", text(R.id.name_view)); // the card no longer shows the removed contact: it stays
        confirmRemove();
        // The card is closed before the second held removal runs; that run ends in the
        // removecontactfailure toast and contact 3 is still in the roster.
        main.onBackPressed();
        idle();
        held.get(1).run();
        idle();
        assertEquals(getString(R.string.removecontactfailure), ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getBuddyRepository().getRoster().findContactById(3));

        open("Sam Lee");
        offline();
        menu(R.id.remove);
        assertEquals(getString(R.string.connectionlost), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the remove menu and confirms by clicking the positive button of the latest dialog.
     */
    private void confirmRemove() {
        menu(R.id.remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A presence change from the server, with state 3, new status text and a new location, updates
     * the open card's free text and location. The contact's list row then reads its name, a middle
     * dot and the presence text for state 3.
     */
    @Test
    public void presenceChangesFromTheServerRefreshTheOpenCard() {
        open("Jamie Rivera");
        Provider.get().xmpp.buddyChangesPresence(JAMIE, 3, "On a call", "Room 2");
        idle();
        assertEquals("On a call", text(R.id.free_text));
        assertEquals("Room 2", text(R.id.location_text));
        assertEquals("Jamie Rivera \u00b7 " + DrawableTinter.getPresenceText(app, 3), rowText(row("Jamie Rivera")));
    }

    /**
     * The directory gets an extra entry with the same IM address and a mobile number; the card
     * shows the mobile row only once the background lookup has merged that entry in.
     */
    @Test
    public void theDirectoryEntryIsMergedIntoTheCard() throws Exception {
        Provider.get().xsi.directory().put(new JSONObject().put("imAddress", "priya.shah@im.example.com").put("mobileNumber", "+12025550129"));
        open("Pri");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return view(R.id.mobile_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("+12025550129", text(R.id.mobile_layout, R.id.phone_number_text));
    }

    /**
     * A group saved in ContactGroupActivity with its first member checked appears as a heading
     * followed by that member's row. The long-press items on an existing group are then used in
     * turn: item 0 sends each member one invitation, item 1 opens the editor with group id 1 and
     * four members, and item 2 deletes the group.
     */
    @Test
    public void contactGroupsOpenChatEditAndDelete() throws Exception {
        main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.contact_groups);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactGroupActivity.class.getName(), started.getComponent().getClassName());
        Activity groups = Robolectric.buildActivity(ContactGroupActivity.class, started).setup().get();
        ((TextView) groups.findViewById(R.id.group_name)).setText("Board");
        ((ListView) groups.findViewById(R.id.group_members)).setItemChecked(0, true);
        groups.findViewById(R.id.group_save).performClick();
        idle();
        assertEquals("Jamie Rivera", ((Contact) list().getItemAtPosition(row("Board") + 1)).getDisplayName());

        groupAction("Team", 0);
        assertEquals(1, Provider.get().xmpp.invitations.get(JAMIE).size());
        assertEquals(1, Provider.get().xmpp.invitations.get("priya.shah@im.example.com").size());

        groupAction("Team", 1);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("GROUP_ID_EXTRA", -1));
        assertEquals(4, ((ArrayList<?>) edit.getSerializableExtra("IN_GROUP_BUDDIES")).size());

        groupAction("Team", 2);
        assertFalse(Provider.get().xmpp.roster.toString().contains("Team"));
        assertEquals("Customers", ((ContactGroup) list().getAdapter().getItem(0)).getName());
    }

    /**
     * Long-presses the group's row and then clicks the item at index which in the list of the
     * latest alert dialog.
     */
    private void groupAction(String group, int which) {
        ListView list = list();
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(group), 0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }
}
