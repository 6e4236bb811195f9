/*
 * Checks and fetches the bus schedule database held in Firebase Storage under the bucket's
 * busDataRT object, and reports each result through the DownloadFirebaseIF callbacks, which
 * callers override. setFlagIfNeedNewDatabase compares the remote object's creation time with the
 * local database file's modification time, stores the size and a new-data flag as preferences,
 * then calls onGetFileDate. downloadScheduleFile writes the object to a file in the app's files
 * directory, moves it over the fixed-name database, clears the flag and calls
 * onDatabaseDownloaded, pushing percent progress to the bar as it goes. Both methods return before
 * any callback runs.
 */
package com.velvetor.busbuddy.utils;

import android.content.Context;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.MainMenu;
import com.velvetor.busbuddy.ScheduleManager;
import com.velvetor.busbuddy.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadFirebase implements DownloadFirebaseIF{
    private Context context;
    private StorageReference storageRef;
    private FirebaseStorage storage;
    private String localFileName,bucket;
    /**
     * May be null, in which case progress is not shown; mainMenu decides whether the context is
     * cast to MainMenu or ScheduleManager for the UI update.
     */
    private ProgressBar myBar;
    private boolean mainMenu;

    public DownloadFirebase(ProgressBar myBar, boolean mainMenu, Context context){

        this.context = context;
        this.storage = FirebaseStorage.getInstance();
        // The storage reference is built once from the project URL, and every object path below it
        // is prefixed with the bucket name.
        this.storageRef = storage.getReferenceFromUrl(Constants.FCM_ProjectURL);
        bucket = Constants.RT_FCM_BUCKET_NAME;

        this.myBar = myBar;
        this.mainMenu = mainMenu;
    }

public void setFlagIfNeedNewDatabase(){

    String path = "/data/data/" + context.getApplicationInfo().packageName + "/databases/" + Constants.FIXED_DB_NAME;

    // get last schedule database file modified date
    File urlFile;
    try{
        urlFile = new File(path,"");
    } catch (Exception e){
        return;
    }
    // File.lastModified returns 0 when the file does not exist, so with no local database any
    // remote creation time counts as newer.
    Long lastmodified = urlFile.lastModified();


    StorageReference scheduleRef = storageRef.child(bucket+"/busDataRT");

    scheduleRef.getMetadata()
            .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata storageMetadata) {
                    System.out.println("Meta data for busData = "+storageMetadata.getCreationTimeMillis());
                    long timeMillis = storageMetadata.getCreationTimeMillis();
                    String fileDay = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date(timeMillis));
                    System.out.println("file: busData created on "+fileDay);
                    // Dividing by 1048576 gives megabytes to one decimal, e.g. 3670016 bytes
                    // becomes "3.5 MB", formatted with a US locale so the decimal point is fixed.
                    String fSize = String.format(Locale.US,"%.1f MB",storageMetadata.getSizeBytes()/1048576.0f);
                    DataModel model = DataModel.getInstance();
                    model.setPreference(Constants.NEW_BUSDATA_SIZE, fSize);

                    // Example: a local file modified at 1000 ms and a remote object created at
                    // 2000 ms sets the flag to true; equal times set it to false.
                    if (lastmodified < timeMillis){
                        System.out.println("There is a new busData available  ");
                        model.setPreference(Constants.NEW_BUSDATA_AVAILABLE,true);
                    } else {
                        System.out.println("Already have latest version");
                        model.setPreference(Constants.NEW_BUSDATA_AVAILABLE,false);
                    }

                    // Runs after both preferences are written, so an override can read the new
                    // size and flag.
                    onGetFileDate(fileDay,true);

                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    String errorMsg = exception.getMessage();
                    // The "does not exist" test only changes the log line; every failure still
                    // reaches onGetFileDate with the message and false.
                    if (!errorMsg.contains("does not exist"))
                        System.out.println("download failed, but lets keep trying");
                    onGetFileDate(errorMsg,false);

                }
            });
    return;
}


    public void downloadScheduleFile() {

        StorageReference scheduleRef = storageRef.child(bucket+"/busDataRT");
        File rootPath = context.getFilesDir();
        // Stored in the field because the success callback reads it again when moving the file.
        localFileName = "newSchedDB";
        File localFile = new File(rootPath.getAbsoluteFile()+"/"+localFileName,"");

        scheduleRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        System.out.println("downloaded schedule file: size = "+taskSnapshot.getBytesTransferred());
                        String newPath = "/data/data/" + context.getApplicationInfo().packageName + "/databases/";

                        // The existing database under the fixed name is deleted through the
                        // context before the downloaded file is moved into its place.
                        context.deleteDatabase(newPath + Constants.FIXED_DB_NAME);
                        // move the new file to the databases directory with the fixed database name
                        Utility.moveFile(context.getFilesDir().getAbsolutePath(), localFileName, newPath, Constants.FIXED_DB_NAME);
                        // clear setting flag
                        DataModel model = DataModel.getInstance();
                        // Cleared only after the move, so a failed download leaves the new-data
                        // flag as it was.
                        model.setPreference(Constants.NEW_BUSDATA_AVAILABLE,false);

                        // send back file size downloaded
                        onDatabaseDownloaded("file size = "+taskSnapshot.getBytesTransferred(),true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        System.out.println("Could not download schedule file");
                        String errorMsg = exception.getMessage();
                        // send back error message for display
                        onDatabaseDownloaded(errorMsg,false);

                    }
                })
                .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Percent of bytes received, truncated by the cast, e.g. 524288 of 2097152
                        // bytes gives 25.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        int currentProgress = (int) progress;
                        if (myBar != null) {
                            if (mainMenu) {
                                updateProgressBarMain(currentProgress);
                            } else {
                                updateProgressBarScheduleUpdate(currentProgress);
                            }
                        }
                    }
                });
        return;
    }

    /**
     * Requires the context to be a MainMenu activity; the bar is set through that activity's
     * runOnUiThread.
     */
    private void updateProgressBarMain(int progress){
        ((MainMenu)this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myBar.setProgress(progress);
            }
        });
    }

    /**
     * Requires the context to be a ScheduleManager activity; otherwise the cast throws.
     */
    private void updateProgressBarScheduleUpdate(int progress){
        ((ScheduleManager)this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myBar.setProgress(progress);
            }
        });
    }


    /**
     * Reads the first line of the named file in the app's files directory, parses it as an integer
     * and stores it as the "newDbVersion" preference, reporting an open or read failure through
     * onDatabaseVersionDownloaded with false.
     */
    private void saveVersionNumber(String newDBName){

        System.out.println("file download of version file is completed\n");

        FileInputStream reader = null;

        try {
            reader = context.openFileInput(newDBName);
        }catch (Exception e){
            // send back error message
            onDatabaseVersionDownloaded("could not open file",false);
            return;
        }
        BufferedReader myReader = new BufferedReader(new InputStreamReader(reader));

        String s = null;
        try {
            s = myReader.readLine();
        } catch (Exception e) {
            // send back error message
            onDatabaseVersionDownloaded("failed to read file",false);
            return;
        }

        System.out.println("FIREBASE: read: <"+s+">");
        DataModel model = DataModel.getInstance();
        // Reformatting through parseInt drops leading zeros, e.g. a line "0042" is stored as "42".
        String v = String.format(Locale.US,"%d",Integer.parseInt(s));
        model.setPreference("newDbVersion",v);
        System.out.println("AWS DBVERSION: Setting newDbVersion to "+v);

        // send back database version downloaded message
        onDatabaseVersionDownloaded("Version = <"+v+">",true);
    }

    /**
     * dummy routines when not overridden
     */
    @Override
    public void onDatabaseDownloaded(String size, boolean flag) {

    }

    @Override
    public void onGetFileDate(String data, boolean flag) {

    }

    @Override
    public void onDatabaseVersionDownloaded(String data, boolean flag) {

    }

}
