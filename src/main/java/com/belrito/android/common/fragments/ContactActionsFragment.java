/*
 * Keeps the address in its arguments and, when the add button is tapped, passes it to the
 * activity, which must implement Listener.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.megapathvoice.megapathone.android.R;

/** What can be done with an address that is in no contact: the chat panel shows it for such a buddy. */
public class ContactActionsFragment extends Fragment {
    private static final String EXTRA_ADDRESS = "address";

    public interface Listener {
        void addContact(String contact);
    }

    /**
     * Storing the address in the arguments lets it outlive the fragment being recreated; a
     * fragment made without this method has no arguments, so the click throws.
     */
    public static ContactActionsFragment newInstance(String address) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ADDRESS, address);
        ContactActionsFragment fragment = new ContactActionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_actions, container, false);
        view.findViewById(R.id.contact_actions_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Listener) requireActivity()).addContact(requireArguments().getString(EXTRA_ADDRESS));
            }
        });
        return view;
    }
}
