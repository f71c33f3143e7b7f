/*
 * Holds one process-wide flag for a pending login. It is volatile, so a value written on one
 * thread is seen by reads on others.
 */
package com.belrito.android.common.login;

public class LoginState {
    private static volatile boolean pending;

    public static boolean isLoginPending() {
        return pending;
    }

    public static void setLoginPending(boolean loginPending) {
        pending = loginPending;
    }
}
