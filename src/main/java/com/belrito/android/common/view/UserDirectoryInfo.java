/*
 * Layout showing a contact's directory details: a company line and a tappable email line. For an
 * extended contact, bind joins company, department and job title into the company line and shows
 * the contact's email. For a conference room that is a directory entry, only its email is shown.
 * Each line hides when empty, and the whole view hides when both are.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.fragments.ContactViewModel;
import com.belrito.android.common.view.contactcard.EmailActionListener;
import com.belrito.android.xsilibrary.directory.ConferenceRoom;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;

public class UserDirectoryInfo extends LinearLayout {
    private EmailActionListener listener;

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(EmailActionListener listener) {
        this.listener = listener;
    }

    public void bind(ContactViewModel model) {
        // A null model, or a contact of any other type, leaves both values null, so the whole view
        // hides.
        Object contact = model != null ? model.getContact() : null;
        String company = null;
        String email = null;
        if (contact instanceof ExtendedContact) {
            ExtendedContact c = (ExtendedContact) contact;
            ArrayList<String> parts = new ArrayList<>();
            for (String part : new String[] { c.getCompany(), c.getDepartment(), c.getJobTitle() }) {
                if (!TextUtils.isEmpty(part)) {
                    parts.add(part);
                }
            }
            // Empty parts are skipped. For example, company "A", no department and title "B" give
            // "A, B"; if all three are empty, the result is an empty string and the line hides.
            company = TextUtils.join(", ", parts);
            email = c.getEmail();
        } else if (contact instanceof ConferenceRoom && ((ConferenceRoom) contact).isDirectoryEntry()) {
            email = ((ConferenceRoom) contact).getEmail();
        }
        TextView companyView = findViewById(R.id.directory_company);
        TextView emailView = findViewById(R.id.directory_email);
        companyView.setText(company);
        companyView.setVisibility(TextUtils.isEmpty(company) ? GONE : VISIBLE);
        // Copied into a final local so the click listener can capture it.
        final String address = email;
        emailView.setText(address);
        emailView.setVisibility(TextUtils.isEmpty(address) ? GONE : VISIBLE);
        // Replaced on each bind. The listener field is read at click time, so calling setListener
        // after bind still takes effect.
        emailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.sendEmail(address);
                }
            }
        });
        setVisibility(TextUtils.isEmpty(company) && TextUtils.isEmpty(address) ? GONE : VISIBLE);
    }
}
