// Stand-in for the Fused Location Provider's Priority: how accurate a location request asks to be. The stand-in
// always reads the platform's GPS provider.
package com.google.android.gms.location;

public class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
