/*
 * Backs a ViewPager with fragments keyed by tag. Each fragment is created from a registered class
 * on first request and kept in an insertion-ordered map, so callers can look it up by tag. The
 * constructor installs itself as the pager's adapter and links page swipes to the TabLayout. Tabs
 * in the TabLayout are found by their tag object, not by pager position. clear detaches the pager
 * and removes every tracked fragment from the fragment manager.
 */
package com.belrito.android.common.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TabsAdapter extends FragmentPagerAdapter {
    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final TabLayout tabLayout;
    private final ViewPager pager;
    private final TabLayout.TabLayoutOnPageChangeListener pageListener;
    /**
     * tags gives the position order, and classes and fragments are keyed by the same tags. A
     * duplicate tag therefore adds a second page that shares the first one's fragment.
     */
    private final ArrayList<String> tags = new ArrayList<>();
    private final HashMap<String, Class<?>> classes = new HashMap<>();
    private final LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<>();

    public TabsAdapter(FragmentActivity activity, TabLayout tabLayout, ViewPager pager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page's fragment resumed;
        // the other fragments stop at STARTED.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.tabLayout = tabLayout;
        this.pager = pager;
        pageListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        pager.addOnPageChangeListener(pageListener);
        pager.setAdapter(this);
    }

    public void addTab(String tag, Class<?> fragmentClass) {
        tags.add(tag);
        classes.put(tag, fragmentClass);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String tag = tags.get(position);
        Fragment fragment = fragments.get(tag);
        if (fragment == null) {
            // Fragment.instantiate builds the fragment through the class's no-argument
            // constructor.
            fragment = Fragment.instantiate(activity, classes.get(tag).getName());
            fragments.put(tag, fragment);
        }
        return fragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // After a configuration change, the superclass returns the fragment the manager restored
        // instead of calling getItem. Recording it here keeps fragments pointing at the live
        // instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(tags.get(position), fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // Deriving the id from the tag rather than from the position keeps each fragment matched
        // to its tag.
        return tags.get(position).hashCode();
    }

    public Fragment getFragment(String tag) {
        return fragments.get(tag);
    }

    public Map<String, Fragment> getFragments() {
        return fragments;
    }

    public TabLayout.Tab getTab(String tag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tag != null && tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    public void selectTab(String tag) {
        TabLayout.Tab tab = getTab(tag);
        if (tab != null) {
            tab.select();
        }
    }

    public void setCurrentTab(String tag) {
        TabLayout.Tab tab = getTab(tag);
        if (tab == null) {
            tab = tabLayout.getTabAt(0);
        }
        if (tab != null) {
            tab.select();
        }
    }

    public void notifyTabsChanged() {
        notifyDataSetChanged();
    }

    public void setCurrentPage(int position) {
        pager.setCurrentItem(position);
    }

    public void clear() {
        pager.removeOnPageChangeListener(pageListener);
        pager.setAdapter(null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragments.values()) {
            // Only fragments the manager still holds are removed. commitNowAllowingStateLoss runs
            // the removal at once, even after state has been saved.
            if (fragment.isAdded() || fragment.isDetached()) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
        tags.clear();
        classes.clear();
    }
}
