/*
 * Fills the shared text screen with the app name as its title and a version line read from the
 * package manager.
 */
package com.belrito.android.common.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.megapathvoice.megapathone.android.R;

// Shows the app name and version.
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        // Stays null if the package lookup throws.
        String version = null;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "" below.
        }
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.screen_text)).setText(getString(R.string.about_version, version == null ? "" : version));
    }
}
