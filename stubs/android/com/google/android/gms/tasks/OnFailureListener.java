// Stand-in for the Google Play services Tasks API's OnFailureListener: told the exception of a Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
