// Stand-in for Firebase Storage's StorageMetadata: the stored object's creation time (the local file's last-modified
// time) and size.
package com.google.firebase.storage;

public class StorageMetadata {

    private final long creationTimeMillis;
    private final long sizeBytes;

    StorageMetadata(long creationTimeMillis, long sizeBytes) {
        this.creationTimeMillis = creationTimeMillis;
        this.sizeBytes = sizeBytes;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
