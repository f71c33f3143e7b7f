/*
 * Fills the shared text screen from the intent: extra_contact_name becomes the title and
 * extra_contact_status the text, and a missing extra leaves that view empty.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

// Shows a contact's name and its full chat status message.
public class ExpandedIMStatusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(getIntent().getCharSequenceExtra("extra_contact_name"));
        ((TextView) findViewById(R.id.screen_text)).setText(getIntent().getCharSequenceExtra("extra_contact_status"));
    }
}
