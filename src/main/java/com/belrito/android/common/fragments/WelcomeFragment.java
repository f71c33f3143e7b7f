/*
 * Shows the welcome panel and nothing else. The layout is inflated without attaching it to the
 * container, because the fragment framework adds the returned view itself.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WelcomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.megapathvoice.megapathone.android.R.layout.panel_welcome, container, false);
    }
}
