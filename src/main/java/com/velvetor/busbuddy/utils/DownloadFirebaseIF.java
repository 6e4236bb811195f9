/*
 * Callbacks carrying a result message and success flag from the Firebase download operations.
 */
package com.velvetor.busbuddy.utils;

public interface DownloadFirebaseIF {


    void onDatabaseDownloaded(String fileSize, boolean flag);
    void onGetFileDate(String fileDay, boolean flag);
    void onDatabaseVersionDownloaded(String fileSize, boolean flag);

}
