/*
 * Drives MainActivity under Robolectric through the chats tab, the rooms tab, the communication
 * panel and the chooser screens, and checks what reaches the XmppServer from Provider.get(): sent
 * messages, invitations, closed chats, joined rooms and accepted guests. Every test calls start(),
 * which fills the main and controller fields that all view helpers read, so those helpers only
 * work after it. Server-side events are raised through xmpp() and followed by idle() before views,
 * badges or ChatManager state are asserted. Chooser screens are never launched by Robolectric
 * itself: their intents are taken from the main activity's shadow, and results go back through
 * receiveResult.
 */
package com.belrito.android.common.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.android.common.AppTestCase;
import com.belrito.android.common.activity.GroupChatChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.activity.SingleChatChooserActivity;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.notification.NotificationCenter;
import com.google.android.material.tabs.TabLayout;
import com.megapathvoice.megapathone.android.R;
import com.movial.android.common.tabs.ChatsFragment;
import com.movial.android.common.tabs.ContactsFragment;
import com.movial.android.common.tabs.RoomsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.Provider;
import standin.XmppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatsAndRoomsTest extends AppTestCase {
    /**
     * Bare JIDs used both as ChatManager ids and as the keys of the server's per-buddy maps
     * (sentMessages, invitations); MY_ROOM is also the id that getCurrentRoomId falls back to
     * after other rooms are closed or left.
     */
    private static final String JAMIE = "jamie.rivera@im.example.com";
    private static final String PRIYA = "priya.shah@im.example.com";
    private static final String MY_ROOM = "alex.morgan@rooms.im.example.com";
    /**
     * Both stay null until start() runs, so any helper called earlier throws a
     * NullPointerException.
     */
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    private XmppServer xmpp() {
        return Provider.get().xmpp;
    }

    private void start() {
        controller = startMain();
        main = controller.get();
    }

    /**
     * Linear search by tab tag ("im" or "rooms" in these tests); an unknown tag fails the test
     * with the tag as the error message rather than returning null.
     */
    private TabLayout.Tab tab(String tag) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tag.equals(tabs.getTabAt(i).getTag())) {
                return tabs.getTabAt(i);
            }
        }
        throw new AssertionError(tag);
    }

    /**
     * Gives "" whenever the badge view is not VISIBLE, so a hidden badge and an empty one compare
     * equal and tests can assert "" for no unread items.
     */
    private String badge(String tag) {
        TextView badge = tab(tag).getCustomView().findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * Returns the first fragment that is an instance of the type, subclasses included, or null
     * when none is attached.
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
     * Null both when no fragment has the tag and when one exists but is not visible, so
     * assertNull(shownPanel()) also covers a panel that is only hidden.
     */
    private CommunicationFragment shownPanel() {
        CommunicationFragment panel = (CommunicationFragment) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        return panel != null && panel.isVisible() ? panel : null;
    }

    /**
     * Null when no panel is visible or the visible panel holds no chat fragment, which lets tests
     * assert that nothing was opened.
     */
    private ChatTarget shownChat() {
        CommunicationFragment panel = shownPanel();
        return panel == null || panel.getChatFragment() == null ? null : panel.getChatFragment().getChatTarget();
    }

    /**
     * Assumes a visible panel; with none, shownPanel() returns null and this throws.
     */
    private ListView list(int id) {
        return shownPanel().getView().findViewById(id);
    }

    /**
     * The returned target comes from ChatManager before the tap, while the tap opens whatever sits
     * in row 0 of the chats list, so the two match only when JAMIE's chat is that first row.
     */
    private ChatTarget openJamie() {
        ChatTarget chat = ChatManager.getInstance().getChatTarget(com.belrito.android.buddies.BuddyRepository.createBuddy(JAMIE));
        tab("im").select();
        idle();
        tapRow((ListView) fragment(ChatsFragment.class).getView(), 0);
        return chat;
    }

    private void tap(int id) {
        shownPanel().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * The cast of a null lookup is allowed, so a join that creates no chat gives null rather than
     * an exception.
     */
    private GroupChat joinRoom(String jid) {
        app.getChatService().joinRoom(jid);
        idle();
        return (GroupChat) ChatManager.getInstance().findChat(jid);
    }

    /** Ticks the first buddy (Jamie) in the chooser that the chats tab's new group chat item opens, and hands its result back. */
    private void newGroupChatWithTheFirstBuddy() {
        tab("im").select();
        idle();
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Builds the chooser from the captured intent so that it sees the same extras the main
        // activity sent.
        Activity chooser = Robolectric.buildActivity(GroupChatChooserActivity.class, started).setup().get();
        ((ListView) chooser.findViewById(R.id.screen_list)).setItemChecked(0, true);
        chooser.findViewById(R.id.screen_done).performClick();
        // Hands the chooser's result code and intent back to the main activity as if the chooser
        // had finished.
        shadowOf(main).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    private void tapRow(ListView list, int position) {
        // populateItems lays out the list's children so that getChildAt(position) is not null
        // before the click; the position also serves as the item id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void chatsTabMarksUnreadAndTapOpensThePanelWhoseMessagesReachTheStandIn() {
        start();
        xmpp().buddySendsMessage(JAMIE, "Hi Alex");
        idle();
        // One incoming message gives a badge of "1" on the chats tab before that tab is even
        // opened.
        assertEquals("1", badge("im"));
        tab("im").select();
        idle();
        ListView chats = (ListView) fragment(ChatsFragment.class).getView();
        shadowOf(chats).populateItems();
        // The row's text carries a marker in front of the buddy's display name while the chat is
        // unread.
        assertEquals("\u25cf Jamie Rivera", ((TextView) chats.getChildAt(0)).getText().toString());
        tapRow(chats, 0);
        assertEquals(JAMIE, shownChat().getId());
        assertEquals(1, list(R.id.chat_messages).getAdapter().getCount());
        // Opening the chat clears its unread state, so the badge goes back to hidden.
        assertEquals("", badge("im"));
        ((EditText) shownPanel().getView().findViewById(R.id.chat_input)).setText("Hello Jamie");
        shownPanel().getView().findViewById(R.id.chat_send).performClick();
        idle();
        assertEquals(Arrays.asList("Hello Jamie"), xmpp().sentMessages.get(JAMIE));
        // Two entries: the incoming message plus the one just sent.
        assertEquals(2, list(R.id.chat_messages).getAdapter().getCount());
    }

    @Test
    public void incomingMessageRefreshesTheShownChatAndMarksAnotherUnread() {
        start();
        openJamie();
        xmpp().buddySendsMessage(JAMIE, "one");
        idle();
        // A message for the chat on screen is added to its list and, as the next line shows, does
        // not count as unread.
        assertEquals(1, list(R.id.chat_messages).getAdapter().getCount());
        assertEquals("", badge("im"));
        xmpp().buddySendsMessage(PRIYA, "two");
        idle();
        // A message for a chat that is not shown marks that chat unread in ChatManager, raises the
        // tab badge and updates the panel's unread counter with a count of 1.
        assertTrue(ChatManager.getInstance().isUnread(ChatManager.getInstance().findChat(PRIYA)));
        assertEquals("1", badge("im"));
        TextView unread = shownPanel().getView().findViewById(R.id.communication_unread);
        assertEquals(main.getString(R.string.unread_count, 1), unread.getText().toString());
    }

    @Test
    public void chatsMenuStartsChoosersAndASingleChatPickOpensIt() {
        start();
        tab("im").select();
        idle();
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        // getNextStartedActivity consumes the group chooser's intent, so the following call sees
        // the single chooser started by the next menu item.
        assertEquals(GroupChatChooserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.new_chat_single);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleChatChooserActivity.class.getName(), started.getComponent().getClassName());
        // A single chooser result only needs SELECTED_BUDDY_EXTRA with the buddy's JID to open
        // that chat in the panel.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SELECTED_BUDDY_EXTRA", PRIYA));
        idle();
        assertEquals(PRIYA, shownChat().getId());
    }

    @Test
    public void contactLongPressAndNotificationOpenTheChatAndClosingDropsAnEmptyOneOrLetsItMarkUnread() {
        start();
        ListView contacts = (ListView) fragment(ContactsFragment.class).getView();
        // Long-pressing position 2 of the contacts list opens PRIYA's chat; the row view is passed
        // as null, so the listener works from the position alone.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 2, 0);
        idle();
        assertEquals(PRIYA, shownChat().getId());
        tap(R.id.communication_close);
        assertNull(shownPanel());
        // Closing a chat with no messages removes it from ChatManager altogether.
        assertNull(ChatManager.getInstance().findChat(PRIYA));
        xmpp().buddySendsMessage(JAMIE, "ping");
        idle();
        // Tapping the message notification opens the chat that received the message.
        tapNotification(controller, NotificationCenter.MESSAGE);
        assertEquals(JAMIE, shownChat().getId());
        tap(R.id.communication_close);
        // After a chat with messages is closed, a new message for it marks it unread again and
        // raises the badge.
        xmpp().buddySendsMessage(JAMIE, "again");
        idle();
        assertEquals("1", badge("im"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletNotificationOpensTheChatAfterADelay() {
        start();
        xmpp().buddySendsMessage(JAMIE, "ping");
        idle();
        tapNotification(controller, NotificationCenter.MESSAGE);
        // On a tablet-sized configuration the chat is not opened straight away after the
        // notification tap.
        assertNull(shownChat());
        // Advancing the main looper by 100 ms runs the delayed work, after which the chat is
        // shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(JAMIE, shownChat().getId());
    }

    @Test
    public void groupChatFromChooserOpensWhenJoinedAndAddedParticipantsGetInvitations() {
        start();
        newGroupChatWithTheFirstBuddy();
        ChatTarget room = shownChat();
        assertTrue(room instanceof GroupChat);
        // The chooser's single pick (row 0) is invited to the new room as soon as it is joined,
        // keyed by the buddy's JID.
        assertEquals(Arrays.asList(room.getId()), xmpp().invitations.get(JAMIE));
        tap(R.id.chat_add_people);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // SESSION_ID_EXTRA is echoed back from the request so the result reaches this room; the
        // selection also holds an empty string beside PRIYA, and only PRIYA's invitation is
        // asserted.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("SESSION_ID_EXTRA",
                chooser.getStringExtra("SESSION_ID_EXTRA")).putExtra("SELECTED_BUDDIES_EXTRA", new ArrayList<>(Arrays.asList(PRIYA, ""))));
        assertEquals(Arrays.asList(room.getId()), xmpp().invitations.get(PRIYA));
    }

    @Test
    public void groupChatOfflineShowsConnectionLostAndMakesNothing() {
        start();
        xmpp().dropConnection();
        newGroupChatWithTheFirstBuddy();
        // With the connection dropped, the group chat request shows the connection-lost toast and
        // sends no invitation.
        assertEquals(main.getString(R.string.connectionlost), ShadowToast.getTextOfLatestToast());
        assertNull(xmpp().invitations.get(JAMIE));
    }

    @Test
    public void closingChatsClosesThemAtTheServerAndTheShownPanel() {
        start();
        openJamie();
        tap(R.id.chat_end);
        // Ending a one-to-one chat closes it at the server, drops it from ChatManager and hides
        // the panel.
        assertEquals(Arrays.asList(JAMIE), xmpp().closedChats);
        assertNull(ChatManager.getInstance().findChat(JAMIE));
        assertNull(shownPanel());
        joinRoom(MY_ROOM);
        assertTrue(ChatManager.getInstance().isInRoom());
        tap(R.id.chat_end);
        // Ending the room leaves it at the server and removes its chat, yet getCurrentRoomId still
        // reports MY_ROOM afterwards.
        assertFalse(xmpp().joinedRooms.contains(MY_ROOM));
        assertNull(ChatManager.getInstance().findChat(MY_ROOM));
        assertEquals(MY_ROOM, ChatManager.getInstance().getCurrentRoomId());
    }

    @Test
    public void closingAChatInACallAsksFirstAndEndsTheCall() {
        start();
        ChatTarget jamie = openJamie();
        app.getChatCallRegistry().register(jamie, app.getCallManager().placeCall("+12025550110", false, null));
        idle();
        tap(R.id.chat_end);
        // While a call is registered for the chat, ending it first shows a confirmation dialog and
        // keeps the chat.
        assertNotNull(ChatManager.getInstance().findChat(JAMIE));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the chat and also ends the registered call, leaving no calls.
        assertNull(ChatManager.getInstance().findChat(JAMIE));
        assertTrue(app.getCallManager().getAllCalls().isEmpty());
    }

    @Test
    public void removalWhileXmppConnectsWaitsBehindTheProgressScreen() throws Exception {
        // holdConnect keeps the XMPP connection attempt from finishing until release() is called,
        // so the app stays in its connecting state.
        xmpp().holdConnect = true;
        start();
        assertTrue(app.isXmppConnecting());
        openJamie();
        tap(R.id.chat_end);
        // While chat is still connecting, ending a chat starts ProgressActivity instead of closing
        // at once.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgressActivity.class.getName(), started.getComponent().getClassName());
        Activity progress = Robolectric.buildActivity(ProgressActivity.class, started).setup().get();
        // The short sleep gives other threads time to act, and the asserts below check that the
        // removal still waits for the connection.
        Thread.sleep(50);
        assertTrue(xmpp().closedChats.isEmpty());
        assertFalse(progress.isFinishing());
        xmpp().release();
        // Polls at most 100 times with idle() and a 10 ms sleep, stopping as soon as the progress
        // screen is finishing, so the wait is bounded at roughly one second of sleeps.
        for (int i = 0; i < 100 && !progress.isFinishing(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(JAMIE), xmpp().closedChats);
        assertNull(ChatManager.getInstance().findChat(JAMIE));
        assertTrue(progress.isFinishing()); // the progress screen goes when the removal is done
    }

    @Test
    public void leavingTheCurrentRoomLeavesItAndUpdatesTheListAndTheRoomsTab() {
        start();
        tab("rooms").select();
        idle();
        fragment(RoomsFragment.class).getView().findViewById(R.id.join_my_room_button).performClick();
        idle();
        controller.pause().resume(); // the progress screen covered the main screen while joining
        idle();
        View rooms = fragment(RoomsFragment.class).getView();
        ((EditText) rooms.findViewById(R.id.search_text)).setText("Blake's");
        rooms.findViewById(R.id.search_button).performClick();
        // Row 0 of the search results for "Blake's" is tapped to join that room, making two rooms
        // joined.
        tapRow(rooms.findViewById(R.id.room_results), 0);
        tab("im").select();
        idle();
        // Row 1 of the chats list is the searched room and row 0 is MY_ROOM, as the two taps below
        // rely on.
        tapRow((ListView) fragment(ChatsFragment.class).getView(), 1);
        assertEquals("morgan.blake@rooms.im.example.com", shownChat().getId());
        // Leaving a room that is not MY_ROOM keeps MY_ROOM joined, keeps the joined wording in the
        // rooms tab's content description and brings the status back to My Room.
        tap(R.id.chat_leave);
        assertFalse(xmpp().joinedRooms.contains("morgan.blake@rooms.im.example.com"));
        assertTrue(xmpp().joinedRooms.contains(MY_ROOM));
        assertTrue(tab("rooms").getCustomView().getContentDescription().toString()
                .contains(main.getString(R.string.accessibility_myroom_joined)));
        assertEquals("You are in My Room", ((TextView) rooms.findViewById(R.id.my_room_status)).getText().toString());
        tapRow((ListView) fragment(ChatsFragment.class).getView(), 0);
        ChatTarget room = shownChat();
        assertEquals(MY_ROOM, room.getId());
        tap(R.id.chat_leave);
        assertFalse(xmpp().joinedRooms.contains(room.getId()));
        assertNull(shownPanel());
        // Once both rooms are left the chats list is empty, the rooms tab no longer says the room
        // is joined, and the rooms tab shows the not-joined status.
        assertEquals(0, ((ListView) fragment(ChatsFragment.class).getView()).getAdapter().getCount());
        assertFalse(tab("rooms").getCustomView().getContentDescription().toString()
                .contains(main.getString(R.string.accessibility_myroom_joined)));
        tab("rooms").select();
        idle();
        assertEquals(main.getString(R.string.my_room_not_joined),
                ((TextView) fragment(RoomsFragment.class).getView().findViewById(R.id.my_room_status)).getText().toString());
    }

    @Test
    public void roomsTabJoinsMyRoomAndSearchedRoomsAndTellsWhyAJoinFailed() {
        start();
        tab("rooms").select();
        idle();
        View rooms = fragment(RoomsFragment.class).getView();
        rooms.findViewById(R.id.join_my_room_button).performClick();
        idle();
        // Joining My Room makes it the current room without opening a chat panel.
        assertTrue(ChatManager.getInstance().isInRoom());
        assertNull(shownChat());
        controller.pause().resume(); // the progress screen covered the main screen while joining
        idle();
        ((EditText) rooms.findViewById(R.id.search_text)).setText("project");
        rooms.findViewById(R.id.search_button).performClick();
        tapRow(rooms.findViewById(R.id.room_results), 0);
        // The first "project" result cannot be joined; the private-room error toast appears and
        // the current room stays MY_ROOM.
        assertEquals(main.getString(R.string.group_chat_join_private_error), ShadowToast.getTextOfLatestToast());
        assertEquals(MY_ROOM, ChatManager.getInstance().getCurrentRoomId());
        ((EditText) rooms.findViewById(R.id.search_text)).setText("blake");
        rooms.findViewById(R.id.search_button).performClick();
        tapRow(rooms.findViewById(R.id.room_results), 0);
        assertTrue(xmpp().joinedRooms.contains("morgan.blake@rooms.im.example.com"));
        // Joining a searched room makes it the current room and the status text names it.
        assertEquals("morgan.blake@rooms.im.example.com", ChatManager.getInstance().getCurrentRoomId());
        assertEquals("You are in Morgan Blake's Room", ((TextView) rooms.findViewById(R.id.my_room_status)).getText().toString());
        assertNull(shownChat()); // the current room on a phone with the rooms tab selected: no switch
        xmpp().up = false; // the chat server is gone when the room is tapped again
        tapRow(rooms.findViewById(R.id.room_results), 0);
        // With the server down, tapping the same result again gives the general join error toast.
        assertEquals(main.getString(R.string.group_chat_join_general_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingGuestRaisesTheRoomsBadgeAndAcceptingAdmitsIt() {
        start();
        xmpp().guestAsksToEnter(MY_ROOM, "Guest One");
        idle();
        // A guest waiting to enter MY_ROOM raises the rooms tab badge to "1".
        assertEquals("1", badge("rooms"));
        // Tapping the guests notification selects the rooms tab, which then lists one pending
        // guest.
        tapNotification(controller, NotificationCenter.GUESTS);
        assertTrue(tab("rooms").isSelected());
        ListView guests = fragment(RoomsFragment.class).getView().findViewById(R.id.pending_guests);
        assertEquals(1, guests.getAdapter().getCount());
        // Tapping the guest row admits that guest at the server, clears the badge and cancels the
        // guests notification.
        tapRow(guests, 0);
        assertEquals(Arrays.asList("Guest One"), xmpp().acceptedGuests.get(MY_ROOM));
        assertEquals("", badge("rooms"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationCenter.GUESTS));
    }

    @Test
    public void guestLinkIsCopiedToTheClipboard() {
        start();
        tab("rooms").select();
        idle();
        fragment(RoomsFragment.class).getView().findViewById(R.id.guest_link_button).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The guest link button puts the account's guest link on the clipboard and confirms with a
        // toast.
        assertEquals("https://meet.example.com/guest/alex.morgan", clipboard.getText().toString());
        assertEquals(main.getString(R.string.copied_guest_link_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenSharingNoticeWaitsWhileTheScreenIsPausedThenShowsInThePanel() {
        start();
        openJamie();
        View notice = shownPanel().getView().findViewById(R.id.communication_screen_sharing);
        // The activity is paused before the screen sharing event arrives, so the notice stays
        // hidden until it resumes.
        controller.pause();
        xmpp().screenSharingStarted(JAMIE);
        idle();
        assertFalse(notice.getVisibility() == View.VISIBLE);
        controller.resume();
        idle();
        // Resuming shows the notice in the panel that was already open.
        assertEquals(View.VISIBLE, notice.getVisibility());
    }

    @Test
    public void serverClosingARoomClosesItsPanelAndEndsItsCall() {
        start();
        tab("im").select();
        GroupChat room = joinRoom("morgan.blake@rooms.im.example.com");
        app.getChatCallRegistry().register(room, app.getCallManager().placeCall("+12025550141", false, null));
        idle();
        // When the server closes a room that has a registered call, its panel goes away and the
        // call ends.
        xmpp().closeRoom(room.getId());
        idle();
        assertNull(shownPanel());
        assertTrue(app.getCallManager().getAllCalls().isEmpty());
    }
}
