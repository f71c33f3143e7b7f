/*
 * Keeps a stack of panel tags and a tag-to-fragment map, and brings the FragmentManager in line
 * with them: the top panel is shown and the rest are hidden in one container. Changes only set
 * dirty, and sync applies them on the main thread. While paused, sync waits, and resume applies
 * whatever is pending. Closing always defers its sync to a later turn of the main loop. The public
 * methods lock on this manager, and sync snapshots the state under that lock.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PanelManager {
    private static final String WELCOME = "WELCOME_FRAGMENT_TAG";
    private static final String COMMUNICATION = "COMMUNICATION_FRAGMENT_TAG";
    /**
     * sync touches only fragments carrying one of these tags; any other fragment in the manager is
     * left alone.
     */
    private static final List<String> TAGS = Arrays.asList(COMMUNICATION, "CONTACT_CHOOSER_FRAGMENT_TAG",
            "CONTACT_DETAIL_FRAGMENT_TAG", WELCOME);

    private final FragmentManager fragmentManager;
    private final View container;
    private final boolean singlePane;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last entry is the top panel. Each tag appears at most once, because show removes it
     * before adding it again.
     */
    private final ArrayList<String> stack = new ArrayList<>();
    /**
     * The intended state: which fragment instance each open tag should have.
     */
    private final HashMap<String, Fragment> panels = new HashMap<>();
    /**
     * Volatile because apply, close and resume can set these outside the lock and from other
     * threads.
     */
    private volatile boolean paused;
    private volatile boolean dirty;
    /**
     * Close reuses this one runnable each time it schedules a sync.
     */
    private final Runnable syncLater = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };

    public PanelManager(FragmentManager fragmentManager, View leftPanel, View rightPanel, boolean singlePane) {
        this.fragmentManager = fragmentManager;
        // A single pane puts every panel in the left view, and two panes put them in the right
        // view.
        this.container = singlePane ? leftPanel : rightPanel;
        this.singlePane = singlePane;
    }

    public synchronized Fragment show(String tag) {
        Fragment fragment = panels.get(tag);
        if (fragment == null) {
            if (WELCOME.equals(tag)) {
                fragment = new WelcomeFragment();
            } else if (COMMUNICATION.equals(tag)) {
                fragment = new CommunicationFragment();
            } else {
                // An unknown tag with no registered fragment returns null and changes nothing.
                return null;
            }
        }
        show(tag, fragment);
        return fragment;
    }

    public synchronized void show(String tag, Fragment fragment) {
        panels.put(tag, fragment);
        // Moving the tag to the end makes it the top panel without leaving a duplicate.
        stack.remove(tag);
        stack.add(tag);
        apply();
    }

    public void show(String tag, Bundle args) {
        // Always creates a CommunicationFragment, whatever the tag.
        CommunicationFragment fragment = new CommunicationFragment();
        fragment.setArguments(args);
        show(tag, fragment);
    }

    public synchronized boolean isShowing(String tag) {
        return !stack.isEmpty() && stack.get(stack.size() - 1).equals(tag);
    }

    public synchronized boolean contains(String tag) {
        return panels.containsKey(tag);
    }

    public synchronized boolean hasOpenPanel() {
        return !stack.isEmpty() && !stack.get(stack.size() - 1).equals(WELCOME);
    }

    public synchronized Fragment findFragment(String tag) {
        return panels.get(tag);
    }

    // The fragment manager follows on the next turn of the main loop, so a panel that closes itself (the
    // chooser's getActivity().onBackPressed(), then getActivity()) keeps its activity until its handler returns.
    public synchronized void close(String tag) {
        // A tag that is not open does nothing.
        if (panels.remove(tag) != null) {
            stack.remove(tag);
            dirty = true;
            handler.post(syncLater);
        }
    }

    public synchronized void closeAll() {
        // The loop runs over a copy because close removes tags from the stack.
        for (String tag : new ArrayList<>(stack)) {
            if (!tag.equals(WELCOME)) {
                close(tag);
            }
        }
    }

    /**
     * Returns false when only the welcome panel or nothing is left, so back never closes the
     * welcome panel.
     */
    public synchronized boolean goBack() {
        if (!hasOpenPanel()) {
            return false;
        }
        close(stack.get(stack.size() - 1));
        return true;
    }

    public void pause() {
        // While paused, sync returns at once and changes wait in dirty.
        paused = true;
    }

    public void resume() {
        paused = false;
        if (dirty) {
            sync();
        }
    }

    private void apply() {
        dirty = true;
        // Fragment transactions run on the main thread, so other threads post the sync. On the
        // main thread while paused, only dirty is set, and resume applies it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            });
        } else if (!paused) {
            sync();
        }
    }

    // Brings the fragment manager in line with the panels and the stack: the top panel shows, the others hide.
    private void sync() {
        // Skips when paused, when nothing is pending, or once the manager is destroyed.
        if (paused || !dirty || fragmentManager.isDestroyed()) {
            return;
        }
        HashMap<String, Fragment> current;
        String top;
        // Copies the state under the lock so the transactions below work from one consistent view
        // without holding it.
        synchronized (this) {
            dirty = false;
            current = new HashMap<>(panels);
            top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
        FragmentTransaction hiding = fragmentManager.beginTransaction();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            // A managed fragment is stale when its tag no longer maps to that very instance,
            // either because it was closed or because show gave the tag a new fragment.
            if (TAGS.contains(fragment.getTag()) && current.get(fragment.getTag()) != fragment) {
                // A closing panel is hidden first, so it hears onHiddenChanged(true) as a covered one does.
                hiding.hide(fragment);
                transaction.remove(fragment);
            }
        }
        hiding.commitNowAllowingStateLoss();
        for (String tag : current.keySet()) {
            Fragment fragment = current.get(tag);
            if (!fragment.isAdded()) {
                // Added with its tag, so later syncs recognise it through getTag.
                transaction.add(container.getId(), fragment, tag);
            }
            // For example, the stack [WELCOME, COMMUNICATION] shows the communication panel and
            // hides the welcome panel.
            if (tag.equals(top)) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
        View view = top == null ? null : current.get(top).getView();
        // In a single pane, a top view with no background gets the content background and becomes
        // clickable. It then paints over, and takes the touches of, what lies beneath it in the
        // shared container.
        if (singlePane && view != null && view.getBackground() == null) {
            view.setBackgroundResource(com.megapathvoice.megapathone.android.R.color.ContentBackground);
            view.setClickable(true);
        }
    }
}
