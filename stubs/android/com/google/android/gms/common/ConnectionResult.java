// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect. The stand-in client
// always connects (the location comes from the platform), so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
