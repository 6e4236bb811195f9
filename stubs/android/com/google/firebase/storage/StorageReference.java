// Stand-in for Firebase Storage's StorageReference: names one object (bucket + path) and reads it from the local
// folder behind FirebaseStorage (<System property busbuddy.storage>/<bucket>/<path>). Results reach the listeners on
// the main looper; a missing object (or no storage folder set) fails with a message saying it does not exist.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.io.File;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.startsWith("/") ? pathString.substring(1) : pathString;
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    public Task<StorageMetadata> getMetadata() {
        Task<StorageMetadata> task = new Task<>();
        File file = storedFile();
        if (file == null || !file.isFile()) {
            task.setException(notFound());
        } else {
            task.setResult(new StorageMetadata(file.lastModified(), file.length()));
        }
        return task;
    }

    /**
     * Copies the object into destinationFile on a background thread.
     */
    public FileDownloadTask getFile(File destinationFile) {
        File file = storedFile();
        FileDownloadTask task = new FileDownloadTask();
        if (file == null || !file.isFile()) {
            task.setException(notFound());
        } else {
            task.start(file, destinationFile);
        }
        return task;
    }

    private File storedFile() {
        String root = System.getProperty("busbuddy.storage");
        if (root == null) {
            return null;
        }
        return new File(new File(root, bucket), path);
    }

    private Exception notFound() {
        return new Exception("Object gs://" + bucket + "/" + path + " does not exist");
    }
}
