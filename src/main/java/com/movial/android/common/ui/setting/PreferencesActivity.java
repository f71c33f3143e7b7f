/*
 * Shows the text screen layout with the preferences title and nothing else.
 */
package com.movial.android.common.ui.setting;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

// The preferences screen: its title only.
public class PreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a screen_title TextView, or the next line fails.
        setContentView(R.layout.text_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.preferences_title);
    }
}
