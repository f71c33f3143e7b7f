/*
 * Backs MainActivity's current-calls list with its own copy of the call manager's calls. The
 * constructor takes that copy and wires row taps to make the tapped call current and show it.
 * refresh takes a fresh copy, clear empties it and updateCall patches one entry by id. Each row
 * shows the caller and a state label.
 */
package com.belrito.android.common.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;

public class CurrentCallsAdapter extends BaseAdapter {
    private final MainActivity activity;
    private final ArrayList<Call> calls = new ArrayList<>();

    public CurrentCallsAdapter(MainActivity activity) {
        this.activity = activity;
        calls.addAll(ClientCommonApplication.getInstance().getCallManager().getAllCalls());
        // Sets the click listener on the activity's list as a side effect of construction; it
        // reads this adapter's list, so this adapter must be the one bound there.
        activity.currentCallsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClientCommonApplication.getInstance().getCallManager().setCurrentCall(calls.get(position).getId());
                activity.showCall(calls.get(position), true);
            }
        });
    }

    public void refresh() {
        calls.clear();
        calls.addAll(ClientCommonApplication.getInstance().getCallManager().getAllCalls());
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry with the same id, or appends the call; only the backing list changes, and
     * the view shows it after the next notifyDataSetChanged.
     */
    public void updateCall(Call call) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).getId() == call.getId()) {
                calls.set(i, call);
                return;
            }
        }
        calls.add(call);
    }

    public void clear() {
        calls.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return calls.size();
    }

    @Override
    public Call getItem(int position) {
        return calls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The call id serves as the row id.
        return calls.get(position).getId();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.row_current_call, parent, false);
        }
        Call call = calls.get(position);
        // The call state indexes call_states directly, so every state value needs an entry; a null
        // name shows the number alone, otherwise the name, a space and the number.
        String[] states = activity.getResources().getStringArray(R.array.call_states);
        ((TextView) row.findViewById(R.id.current_call_number)).setText(call.getName() == null ? call.getNumber() : call.getName() + " " + call.getNumber());
        ((TextView) row.findViewById(R.id.current_call_state)).setText(states[call.getState()]);
        return row;
    }
}
