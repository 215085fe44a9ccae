// Stand-in for Play services' ConnectionResult (Play services cannot run here): only the type that the failure callback names.
package com.google.android.gms.common;

public class ConnectionResult {
}
