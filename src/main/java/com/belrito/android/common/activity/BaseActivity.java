/*
 * Base activity that lets subclasses report themselves as the home screen; it answers false unless
 * overridden.
 */
package com.belrito.android.common.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected boolean isHomeActivity() {
        return false;
    }
}
