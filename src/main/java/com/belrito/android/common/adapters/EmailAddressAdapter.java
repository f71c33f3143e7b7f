/*
 * Shows each email entry's address as a row; tapping the row passes that address to the listener's
 * sendEmail.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.contactcard.EmailActionListener;
import com.belrito.android.xsilibrary.core.EmailEntry;
import com.megapathvoice.megapathone.android.R;

import java.util.ArrayList;

public class EmailAddressAdapter extends ArrayAdapter<EmailEntry> {
    private final EmailActionListener listener;

    public EmailAddressAdapter(Context context, ArrayList<EmailEntry> entries, EmailActionListener listener) {
        super(context, R.layout.email_item, entries);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast depends on the email_item layout being a single TextView, as ArrayAdapter
        // requires for this constructor.
        TextView row = (TextView) super.getView(position, convertView, parent);
        final String address = getItem(position).getAddress();
        row.setText(address);
        // A new click listener is set on each bind, so a recycled row sends the address of the
        // entry it now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.sendEmail(address);
            }
        });
        return row;
    }
}
