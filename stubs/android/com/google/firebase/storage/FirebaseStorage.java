// Stand-in for Firebase Storage's FirebaseStorage: the storage service, here a local folder named by the system
// property "busbuddy.storage" (the root holding one folder per bucket). gs://B/P is the file <root>/B/P.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /**
     * "gs://bucket" or "gs://bucket/path".
     */
    public StorageReference getReferenceFromUrl(String url) {
        String rest = url.startsWith("gs://") ? url.substring(5) : url;
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return new StorageReference(rest, "");
        }
        return new StorageReference(rest.substring(0, slash), rest.substring(slash + 1));
    }
}
