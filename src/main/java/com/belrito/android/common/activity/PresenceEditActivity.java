/*
 * Loads the own presence into a radio group and two text fields. On save it writes the state,
 * status and location back through OwnPresenceManager, then closes.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.xmpp.OwnPresenceManager;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

// Edits the own presence: state (0 offline, 1 available, 2 away, 3 busy), status message, location.
public class PresenceEditActivity extends AppCompatActivity {
    /**
     * A button's index here is its presence state, so the order must follow the state numbering.
     */
    private static final int[] STATE_BUTTONS = {R.id.presence_offline, R.id.presence_available, R.id.presence_away, R.id.presence_busy};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presence_edit);
        OwnPresenceManager presence = ClientCommonApplication.getInstance().getOwnPresenceManager();
        RadioGroup states = findViewById(R.id.presence_state);
        EditText status = findViewById(R.id.presence_status);
        EditText location = findViewById(R.id.presence_location);
        // The current state indexes the array directly, so a state outside 0 to 3 throws.
        states.check(STATE_BUTTONS[presence.getPresenceState()]);
        status.setText(presence.getStatusMessage());
        location.setText(presence.getLocation());
        findViewById(R.id.presence_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the checked button back to its index, e.g. the away button gives 2; if no
                // button matches, the state stays 0.
                int state = 0;
                for (int i = 0; i < STATE_BUTTONS.length; i++) {
                    if (STATE_BUTTONS[i] == states.getCheckedRadioButtonId()) {
                        state = i;
                    }
                }
                presence.setPresence(state, status.getText().toString(), location.getText().toString());
                finish();
            }
        });
    }
}
