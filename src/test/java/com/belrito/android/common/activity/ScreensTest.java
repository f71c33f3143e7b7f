package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.fragments.ContactAddExtras;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ContactRoster;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.megapathvoice.megapathone.android.R;

import com.belrito.android.common.AppTestCase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestCase {
    @Before
    public void signInFirst() {
        signIn();
    }

    @Test
    public void editingAContactSavesItToTheRoster() {
        ExtendedContact contact = app.getBuddyRepository().getRoster().getContacts().get(0);
        Intent intent = new Intent(app, ContactAddActivity.class)
                .putExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_EDIT)
                .putExtra("extra_contact_id", contact.getContactId());
        Activity activity = Robolectric.buildActivity(ContactAddActivity.class, intent).setup().get();
        EditText firstName = activity.findViewById(R.id.contact_first_name);
        assertEquals(contact.getFirstName(), firstName.getText().toString());
        ((EditText) activity.findViewById(R.id.contact_mobile_number)).setText("+12025550177");
        activity.findViewById(R.id.contact_save).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        ExtendedContact saved = app.getBuddyRepository().getRoster().findContactById(contact.getContactId());
        assertEquals("+12025550177", saved.getMobileNumbers().get(0).getNumber());
    }

    @Test
    public void addingAContactIsPrefilledFromTheCaller() {
        Intent intent = new Intent(app, ContactAddActivity.class)
                .putExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_ADD)
                .putExtra("extra_number", "+12025550123").putExtra("extra_name", "Dana  Lee Smith");
        Activity activity = Robolectric.buildActivity(ContactAddActivity.class, intent).setup().get();
        assertEquals("Dana", ((EditText) activity.findViewById(R.id.contact_first_name)).getText().toString());
        assertEquals("Lee Smith", ((EditText) activity.findViewById(R.id.contact_last_name)).getText().toString());
        assertEquals("+12025550123", ((EditText) activity.findViewById(R.id.contact_work_number)).getText().toString());
    }

    @Test
    public void newContactGroupJoinsTheRoster() {
        Activity activity = Robolectric.buildActivity(ContactGroupActivity.class).setup().get();
        ContactRoster roster = app.getBuddyRepository().getRoster();
        ExtendedContact member = roster.getContacts().get(0);
        ((EditText) activity.findViewById(R.id.group_name)).setText("Board");
        ((ListView) activity.findViewById(R.id.group_members)).setItemChecked(0, true);
        activity.findViewById(R.id.group_save).performClick();
        shadowOf(getMainLooper()).idle();
        ContactGroup created = null;
        for (ContactGroup group : roster.getGroups()) {
            if (group.getName().equals("Board")) {
                created = group;
            }
        }
        assertEquals(1, created.getContacts().size());
        assertEquals(member, created.getContacts().get(0));
    }

    @Test
    public void groupChatChooserReturnsTheTickedBuddies() {
        Activity activity = Robolectric.buildActivity(GroupChatChooserActivity.class,
                GroupChatChooserActivity.newIntent(app, null)).setup().get();
        ((ListView) activity.findViewById(R.id.screen_list)).setItemChecked(1, true);
        activity.findViewById(R.id.screen_done).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("", result.getStringExtra("SESSION_ID_EXTRA"));
        ArrayList<String> selected = result.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
        assertEquals(1, selected.size());
        assertEquals(app.getBuddyRepository().getBuddies().get(1).getImAddress(), selected.get(0));
    }

    @Test
    public void hideBeforeTheProgressScreenIsCreatedFinishesIt() throws Exception {
        Activity caller = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ProgressActivity.show(caller);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressActivity.hide(app);
            }
        });
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(ProgressActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void requestedDialogsStayPendingUntilShown() {
        ActivityController<DialogActivity> first = Robolectric.buildActivity(DialogActivity.class, dialogIntent("ANYWHERE DIALOG")).create();
        Robolectric.buildActivity(DialogActivity.class, dialogIntent("WELCOME_DIALOG")).create();
        assertTrue(DialogActivity.hasPendingDialog());
        first.start().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.anywhere_dialog_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(DialogActivity.hasPendingDialog());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
    }

    private Intent dialogIntent(String type) {
        return new Intent(app, DialogActivity.class).setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG")
                .putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", type);
    }
}
