/*
 * Emergency-calling helpers: a config flag for on-demand location updates, a warning toast shown
 * once when no emergency location was saved at sign-in, and opening the location page in a viewer.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.config.AccessControl;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public class Call911Manager {
    /**
     * The application object for which the check last ran; a new application object lets the
     * warning run again.
     */
    private static ClientCommonApplication checkedIn;

    public static boolean shouldShowEmergencyLocationUpdateAtWill() {
        return ClientCommonApplication.getInstance().getConfig().isEnabled("emergencyLocationAtWill");
    }

    // Once per app run: warns when no emergency location is on file.
    public static void checkEmergencyCalling(Activity activity) {
        if (checkedIn == ClientCommonApplication.getInstance()) {
            return;
        }
        checkedIn = ClientCommonApplication.getInstance();
        if (TextUtils.isEmpty(AccessControl.getEmergencyLocation())) {
            Toast.makeText(activity, R.string.emergency_location_missing, Toast.LENGTH_LONG).show();
        }
    }

    public static void updateEmergencyLocationOnDemand(Activity activity, String location, String uri) {
        // Adds the location as a query parameter to the given page and opens the result with
        // ACTION_VIEW.
        Uri page = Uri.parse(uri).buildUpon().appendQueryParameter("location", location).build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
    }
}
