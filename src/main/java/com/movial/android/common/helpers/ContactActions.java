/*
 * Helpers over the Android contacts provider. findLocalContact turns a phone number into the
 * lookup URI of the first matching device contact, or null. addToLocalContacts uses it to view
 * that contact, or else opens the insert screen prefilled with number, name and email.
 */
package com.movial.android.common.helpers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public final class ContactActions {
    private ContactActions() {}

    public static Uri findLocalContact(Context context, String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY };
        try (Cursor cursor = context.getContentResolver().query(lookup, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // When several contacts share the number, the first row wins; the projection makes
                // column 0 the id and column 1 the lookup key.
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            }
        } catch (SecurityException noPermission) {
            return null;
        }
        return null;
    }

    public static void addToLocalContacts(Context context, String number, String name, String email) {
        Uri existing = findLocalContact(context, number);
        Intent intent;
        if (existing != null) {
            intent = new Intent(Intent.ACTION_VIEW, existing);
        } else {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        context.startActivity(intent);
    }
}
