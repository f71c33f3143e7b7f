package com.belrito.android.common.fragments;

import androidx.fragment.app.Fragment;

public class ContactActionsFragment extends Fragment {
    public interface Listener {
        void addContact(String contact);
    }
}
