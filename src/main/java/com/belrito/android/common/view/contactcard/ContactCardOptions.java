/*
 * Marker interface with no methods.
 */
package com.belrito.android.common.view.contactcard;

public interface ContactCardOptions {
}
