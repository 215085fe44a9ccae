// Stand-in for Play services' ConnectionResult (Play services cannot run here): carries an error code.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
