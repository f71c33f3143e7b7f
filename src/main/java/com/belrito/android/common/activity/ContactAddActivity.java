/*
 * Places a ContactAddFragment in the activity's content view.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.fragments.ContactAddFragment;

// Hosts the form that adds or edits a roster contact.
public class ContactAddActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a restart the fragment manager restores the existing
        // fragment, and adding another would stack a second form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ContactAddFragment()).commit();
        }
    }
}
