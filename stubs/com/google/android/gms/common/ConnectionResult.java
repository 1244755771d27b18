/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
 * its result codes.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int INTERNAL_ERROR = 8;
}
