/*
 * A phone number with a checked flag that starts false, used for selectable number rows.
 */
package com.belrito.android.common.activity;

public class NumberListItem {
    private final String number;
    private boolean checked;

    public NumberListItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
