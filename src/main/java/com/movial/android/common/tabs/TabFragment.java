package com.movial.android.common.tabs;

import com.belrito.android.common.fragments.BaseFragment;

/**
 * A page of the main screen's tabs. MainActivity tells it when it is shown, hidden, resumed and released.
 */
public abstract class TabFragment extends BaseFragment
{
    public void onTabShown() {}

    public void onTabHidden() {}

    public void onTabResumed() {}

    public void release() {}
}
