/*
 * Checked exception type for the app, with no extra members.
 */
package com.selravex.cryptophone;

public final class AppException extends Exception {

}
