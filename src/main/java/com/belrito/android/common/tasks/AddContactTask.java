/*
 * Adds an IM buddy off the main thread. doInBackground builds a buddy from the address, names it
 * if a name was given, and hands it to the chat service. onPostExecute then, on the main thread,
 * asks the listener to hide the add option.
 */
package com.belrito.android.common.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.belrito.android.buddies.Buddy;
import com.belrito.android.buddies.BuddyRepository;
import com.belrito.android.common.listeners.ExtendedContactListener;

import org.belrito.common.application.ClientCommonApplication;

public class AddContactTask extends AsyncTask<Void, Void, Boolean> {
    private final String address;
    private final String name;
    /**
     * Not final, because release sets it to null; after that, onPostExecute calls nobody.
     */
    private ExtendedContactListener listener;

    public AddContactTask(Context context, String address, String name) {
        this.address = address;
        this.name = name;
    }

    public void setListener(ExtendedContactListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
        // cancel(false) lets a running add finish without interruption. A cancelled task gets
        // onCancelled instead of onPostExecute, so the listener is not called.
        cancel(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Buddy buddy = BuddyRepository.createBuddy(address);
        if (name != null) {
            buddy.setName(name);
        }
        ClientCommonApplication.getInstance().getChatService().addBuddy(buddy);
        // Always true, so the listener is told whenever addBuddy returns.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean added) {
        if (added && listener != null) {
            listener.hideAddToImBuddies();
        }
    }
}
