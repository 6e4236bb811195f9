// Stand-in for Firebase Storage's OnProgressListener: told the state of a transfer as bytes arrive.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
