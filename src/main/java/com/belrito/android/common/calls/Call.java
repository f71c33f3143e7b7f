package com.belrito.android.common.calls;

public class Call {
    private final int id;
    private final String number;
    private final String name;
    private final boolean xsi;
    private int state;
    /** For a consultation call, the held call that completing the transfer hands on. */
    Call transferFrom;

    public Call(int id, String number, String name, boolean xsi, int state) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.xsi = xsi;
        this.state = state;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 0 dialing, 1 active, 2 held, 3 ended, 4 ringing here. */
    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public boolean isConsultation() {
        return transferFrom != null;
    }

    public boolean isXsi() {
        return xsi;
    }
}
