/*
 * Builds a twelve-key keypad into the layout's grid and routes every click, digits included,
 * through one onClick that compares the clicked view with the stored buttons. The call button
 * either dials the typed number through CallHelper or, in chooser mode, hands it to the activity,
 * then clears the field. Pull and park send action codes 0 and 1 to the activity. Chooser mode
 * hides pull and park, and the call-action hooks enable or disable them on the UI thread.
 */
package com.movial.android.common.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listeners.CallActionListener;
import com.belrito.android.common.listeners.ContactSelectionListener;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The keypad with the number field, the call button, call pull and park retrieve, and the voicemail badge.
 */
public class DialpadFragment extends TabFragment implements View.OnClickListener
{
    /**
     * Each character becomes one button, added in this order, so the grid's column setup decides
     * how the keys form rows.
     */
    private static final String KEYS = "123456789*0#";

    private TextView numberText;
    private View keypad;
    private View callButton;
    private View pullButton;
    private View parkButton;
    private TextView voicemailBadge;
    private boolean chooserMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.tab_dialpad, container, false);
        numberText = (TextView)root.findViewById(R.id.dialed_number);
        keypad = root.findViewById(R.id.keypad);
        // The keypad view in tab_dialpad must be a GridLayout, or this cast throws.
        GridLayout grid = (GridLayout)keypad;
        for (int i = 0; i < KEYS.length(); i++) {
            Button key = new Button(inflater.getContext());
            key.setText(String.valueOf(KEYS.charAt(i)));
            key.setOnClickListener(this);
            grid.addView(key);
        }
        callButton = root.findViewById(R.id.call_button);
        pullButton = root.findViewById(R.id.call_pull_button);
        parkButton = root.findViewById(R.id.call_park_button);
        voicemailBadge = (TextView)root.findViewById(R.id.voicemail_badge);
        callButton.setOnClickListener(this);
        pullButton.setOnClickListener(this);
        parkButton.setOnClickListener(this);
        voicemailBadge.setOnClickListener(this);
        root.findViewById(R.id.delete_button).setOnClickListener(this);
        updateVoicemailBadge();
        // Runs after the buttons are found, so setChooserMode can hide pull and park straight
        // away, using the hosting MainActivity's mode.
        setChooserMode(((MainActivity)getActivity()).isChooserMode());
        return root;
    }

    @Override
    public void onClick(View view)
    {
        String number = numberText.getText().toString();
        if (view == callButton) {
            if (number.isEmpty()) {
                return;
            }
            // In chooser mode the number goes to the chooser instead of being dialed.
            if (chooserMode) {
                ((ContactSelectionListener)getActivity()).onNumberSelected(number);
            }
            else {
                new CallHelper(getActivity()).makeVoiceCall(number);
            }
            // The field is cleared after both dialing and choosing, so the next entry starts
            // empty.
            numberText.setText("");
        }
        else if (view == pullButton) {
            ((CallActionListener)getActivity()).onCallAction(0);
        }
        else if (view == parkButton) {
            ((CallActionListener)getActivity()).onCallAction(1);
        }
        else if (view == voicemailBadge) {
            // The number comes from the config key "voicemailNumber" and is dialed without
            // checking chooser mode.
            new CallHelper(getActivity()).makeVoiceCall(ClientCommonApplication.getInstance().getConfig().getString("voicemailNumber"));
        }
        else if (view.getId() == R.id.delete_button) {
            if (!number.isEmpty()) {
                // Drops the last character, so "123" becomes "12"; the empty check keeps substring
                // from getting an end index of -1.
                numberText.setText(number.substring(0, number.length() - 1));
            }
        }
        else {
            // Any view not matched above is taken to be a keypad key, and its one-character label
            // is appended.
            numberText.append(((Button)view).getText());
        }
    }

    public void setChooserMode(boolean chooserMode)
    {
        this.chooserMode = chooserMode;
        // Before onCreateView the buttons are null, so only the flag is stored; onCreateView later
        // sets the mode again from MainActivity.
        if (pullButton != null) {
            pullButton.setVisibility(chooserMode ? View.GONE : View.VISIBLE);
            parkButton.setVisibility(chooserMode ? View.GONE : View.VISIBLE);
        }
    }

    public void onCallActionStarted()
    {
        setCallActionsEnabled(false);
    }

    /** May be called from a worker thread. */
    public void onCallActionFinished()
    {
        setCallActionsEnabled(true);
    }

    private void setCallActionsEnabled(final boolean enabled)
    {
        // Posted to the UI thread because onCallActionFinished may run on a worker thread, and
        // views must be changed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Covers calls that arrive before the view exists.
                if (pullButton != null) {
                    pullButton.setEnabled(enabled);
                    parkButton.setEnabled(enabled);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateVoicemailBadge();
    }

    public void updateVoicemailBadge()
    {
        if (voicemailBadge == null) {
            return;
        }
        // Refreshed when the view is created and on each resume; the badge is hidden when the
        // count is zero.
        int count = ClientCommonApplication.getInstance().getVoicemailCount();
        voicemailBadge.setText(getString(R.string.voicemail_count, count));
        voicemailBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void showKeypad()
    {
        // Does nothing before the view is created.
        if (keypad != null) {
            keypad.setVisibility(View.VISIBLE);
            numberText.requestFocus();
        }
    }
}
