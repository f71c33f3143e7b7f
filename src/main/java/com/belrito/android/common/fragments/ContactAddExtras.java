package com.belrito.android.common.fragments;

// Intent extras of ContactAddActivity: the mode, then "extra_number"/"extra_name" (add) or "extra_contact_id" (edit).
public final class ContactAddExtras {
    public static final String EXTRA_MODE = "extra_mode";
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

    private ContactAddExtras() {
    }
}
