/*
 * Stand-in for Google Play services' ConnectionResult (the real library is not served in a form this
 * app can use): the outcome of a failed GoogleApiClient connection.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
