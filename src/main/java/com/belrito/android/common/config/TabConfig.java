/*
 * Names one tab from the configured tabs list.
 */
package com.belrito.android.common.config;

public class TabConfig {
    private final String name;

    public TabConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
