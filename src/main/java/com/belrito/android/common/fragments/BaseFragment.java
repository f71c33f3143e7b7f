/*
 * Base fragment with helpers for menu refresh, main-thread execution, focus and the soft keyboard.
 * Subclasses supply a focus target or toolbar by overriding getFocusPoolView and getToolbarView,
 * which return null here.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.view.contactcard.ContactCardOptions;

public class BaseFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The view that takes focus after clearViewFocus; with null, focus is only cleared.
     */
    protected View getFocusPoolView() {
        return null;
    }

    protected View getToolbarView() {
        return null;
    }

    /**
     * Does nothing while the fragment is not attached to an activity.
     */
    public void refreshMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    // No fragment reads the card options yet.
    public void setOptions(ContactCardOptions options) {
    }

    /**
     * Runs at once on the main thread, else posts the action, which may then run after the caller
     * has returned.
     */
    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public void clearViewFocus() {
        View view = getView();
        View focused = view != null ? view.findFocus() : null;
        if (focused != null) {
            focused.clearFocus();
        }
        View pool = getFocusPoolView();
        if (pool != null) {
            pool.requestFocus();
        }
    }

    /**
     * Uses the root view's window token, so nothing happens while the fragment has no view.
     */
    public void hideSoftInput() {
        View view = getView();
        if (view != null) {
            InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void prepareForExit() {
        clearViewFocus();
        hideSoftInput();
    }
}
