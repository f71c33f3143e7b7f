package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.config.AccessControl;
import com.belrito.android.common.login.LoginActivity;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, AccessControl.hasSavedLogin() ? MainActivity.class : LoginActivity.class));
        finish();
    }
}
