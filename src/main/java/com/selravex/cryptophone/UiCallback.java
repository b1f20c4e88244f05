/*
 * Marker interface without methods; UiAlerts declares a static field of it.
 */
package com.selravex.cryptophone;

public abstract interface UiCallback {
}
