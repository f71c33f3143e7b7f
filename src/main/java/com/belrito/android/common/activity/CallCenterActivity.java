/*
 * Sets only the title of the shared text screen layout and leaves its text area as the layout
 * defines it.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

// The call center screen: its title only.
public class CallCenterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.call_center_title);
    }
}
