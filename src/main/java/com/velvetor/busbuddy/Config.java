/*
 * Holds one Context in a static field that any class can read.
 */
package com.velvetor.busbuddy;

import android.content.Context;

public class Config {
    public static Context context;
}
