/*
 * Entry activity. It stores a link from the intent as a pending URL-scheme call, then opens the
 * main screen if a login is saved and the login screen otherwise. It finishes at once, so it
 * leaves no screen behind.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.common.config.AccessControl;
import com.belrito.android.common.features.UrlSchemeCall;
import com.belrito.android.common.login.LoginActivity;

import org.belrito.common.application.ClientCommonApplication;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tel: or sip: link waits as the URL-scheme call that MainActivity places when it resumes.
        Uri link = getIntent().getData();
        if (link != null) {
            // Splits once, at the first ';': e.g. "123;user=phone" gives address "123" and
            // parameters "user=phone"; with no ';' the parameters are null.
            String[] parts = link.getSchemeSpecificPart().split(";", 2);
            ClientCommonApplication.getInstance().setPendingUrlSchemeCall(new UrlSchemeCall(parts[0], parts.length > 1 ? parts[1] : null));
        }
        startActivity(new Intent(this, AccessControl.hasSavedLogin() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
