/*
 * Builds the contact form and reads from the activity's intent whether it adds or edits; edit mode
 * loads the contact from the roster by id. Fields are prefilled only on first creation, so text
 * the framework restores is kept. On save, the trimmed fields are copied into the loaded contact
 * or a new one, replacing only the first entry of each list, then passed to the chat service
 * before the activity finishes.
 */
package com.belrito.android.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.ExtendedContactNumber;
import com.megapathvoice.megapathone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;

// The form that adds (prefilled from the intent) or edits a roster contact and saves it through ChatService.
public class ContactAddFragment extends Fragment {
    /**
     * Holds an address. One containing "@" fills the IM field; any other fills the work number.
     */
    public static final String EXTRA_CONTACT = "extra_contact";

    private ExtendedContact contact;
    private EditText firstName, lastName, workNumber, mobileNumber, homeNumber, imAddress, email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_add, container, false);
        firstName = view.findViewById(R.id.contact_first_name);
        lastName = view.findViewById(R.id.contact_last_name);
        workNumber = view.findViewById(R.id.contact_work_number);
        mobileNumber = view.findViewById(R.id.contact_mobile_number);
        homeNumber = view.findViewById(R.id.contact_home_number);
        imAddress = view.findViewById(R.id.contact_im_address);
        email = view.findViewById(R.id.contact_email);
        Intent intent = requireActivity().getIntent();
        boolean edit = intent.getIntExtra(ContactAddExtras.EXTRA_MODE, ContactAddExtras.MODE_ADD) == ContactAddExtras.MODE_EDIT;
        ((TextView) view.findViewById(R.id.contact_add_title)).setText(edit ? R.string.contact_edit_title : R.string.contact_add_title);
        if (edit) {
            // The id defaults to 0 when absent. If no contact is found, the form prefills from the
            // add extras instead.
            contact = ClientCommonApplication.getInstance().getBuddyRepository().getRoster()
                    .findContactById(intent.getIntExtra("extra_contact_id", 0));
        }
        // After a restore, the fields keep what the user typed rather than being filled again.
        if (savedInstanceState == null) {
            prefill(intent);
        }
        view.findViewById(R.id.contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    private void prefill(Intent intent) {
        if (contact != null) {
            firstName.setText(contact.getFirstName());
            lastName.setText(contact.getLastName());
            workNumber.setText(first(contact.getWorkNumbers()));
            mobileNumber.setText(first(contact.getMobileNumbers()));
            homeNumber.setText(first(contact.getHomeNumbers()));
            imAddress.setText(contact.getImAddresses().isEmpty() ? "" : contact.getImAddresses().get(0));
            email.setText(contact.getEmail());
            return;
        }
        String name = intent.getStringExtra("extra_name");
        if (name != null) {
            // Splits on the first run of whitespace, so "First Middle Last" gives "First" and
            // "Middle Last".
            String[] parts = name.trim().split("\\s+", 2);
            firstName.setText(parts[0]);
            lastName.setText(parts.length > 1 ? parts[1] : "");
        }
        // The work number is set before EXTRA_CONTACT is read, so an address without "@"
        // overwrites it.
        workNumber.setText(intent.getStringExtra("extra_number"));
        String address = intent.getStringExtra(EXTRA_CONTACT);
        if (address != null) {
            (address.contains("@") ? imAddress : workNumber).setText(address);
        }
    }

    private static String first(List<ExtendedContactNumber> numbers) {
        return numbers.isEmpty() ? "" : numbers.get(0).getNumber();
    }

    private void save() {
        // In edit mode the loaded contact object itself is changed and saved.
        ExtendedContact saved = contact != null ? contact : new ExtendedContact();
        saved.setFirstName(text(firstName));
        saved.setLastName(text(lastName));
        setFirst(saved.getWorkNumbers(), number(workNumber));
        setFirst(saved.getMobileNumbers(), number(mobileNumber));
        setFirst(saved.getHomeNumbers(), number(homeNumber));
        // An empty IM field removes the first address without adding one.
        setFirst(saved.getImAddresses(), text(imAddress).isEmpty() ? null : text(imAddress));
        saved.setEmail(text(email));
        ClientCommonApplication.getInstance().getChatService().saveContact(saved);
        requireActivity().finish();
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private static ExtendedContactNumber number(EditText field) {
        // A blank field gives null, which makes setFirst drop the first number.
        return text(field).isEmpty() ? null : new ExtendedContactNumber(text(field));
    }

    // The form shows the first entry of each list; it replaces that one and keeps the rest.
    private static <T> void setFirst(List<T> list, T value) {
        // For example, [A, B] with C gives [C, B], and with null gives [B]; an empty list with C
        // gives [C].
        if (!list.isEmpty()) {
            list.remove(0);
        }
        if (value != null) {
            list.add(0, value);
        }
    }
}
