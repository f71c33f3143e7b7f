/*
 * Lists the names of the call features that AppConfig enables, as plain rows with no click
 * handling. Two parallel arrays hold the flags and their string resources at matching indexes. The
 * loop keeps only the enabled entries, in array order.
 */
package com.movial.android.common.ui.setting;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.config.AppConfig;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

// Lists the call features the account's configuration enables.
public class CallSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.call_settings_title);
        AppConfig config = ClientCommonApplication.getInstance().getConfig();
        // enabled[i] labels with names[i]. A new feature goes into both arrays at the same
        // position. If names is shorter the loop throws ArrayIndexOutOfBoundsException, and a
        // shifted entry puts the wrong label on a row.
        boolean[] enabled = {config.isCallForwardingAlwaysEnabled(), config.isCallForwardingBusyEnabled(),
                config.isCallForwardingNoAnswerEnabled(), config.isCallForwardingNotReachableEnabled(),
                config.isDoNotDisturbEnabled(), config.isRemoteOfficeEnabled(), config.isSimultaneousRingEnabled(),
                config.isSequentialRingEnabled(), config.isCallWaitingEnabled(), config.isHideNumberEnabled(),
                config.isAnonymousCallRejectionEnabled(), config.isVoicemailSettingsEnabled(),
                config.isCallRecordingEnabled(), config.isMyRoomEnabled()};
        int[] names = {R.string.call_forwarding_always, R.string.call_forwarding_busy,
                R.string.call_forwarding_no_answer, R.string.call_forwarding_not_reachable,
                R.string.do_not_disturb, R.string.remote_office, R.string.simultaneous_ring,
                R.string.sequential_ring, R.string.call_waiting, R.string.hide_number,
                R.string.anonymous_call_rejection, R.string.voicemail_settings,
                R.string.call_recording, R.string.my_room};
        ArrayList<String> items = new ArrayList<>();
        // For example, if only indexes 0 and 8 are true, the list shows call forwarding always,
        // then call waiting.
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                items.add(getString(names[i]));
            }
        }
        ((ListView) findViewById(R.id.screen_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
