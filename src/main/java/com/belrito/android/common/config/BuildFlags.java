/*
 * Holds one mutable switch for the Wi-Fi sleep policy check, on by default.
 */
package com.belrito.android.common.config;

public class BuildFlags {
    public static boolean checkWifiSleepPolicy = true;
}
