/*
 * Gives read access to a bundled SQLite database of path points. openPointDatabase copies the
 * asset "pathDatabase" into the app's databases directory the first time, then opens it;
 * getPointsForPath looks up one row by key, and closeDatabase releases it. Queries need the
 * database opened first.
 */
package com.velvetor.busbuddy.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PointDatabaseHelper {
    private Context mContext;
    SQLiteDatabase db;


    public PointDatabaseHelper(Context context){
        this.mContext = context;
    }

    public void openPointDatabase(){

        String pathToOutFile = mContext.getApplicationInfo().dataDir + "/databases/pathDatabase";
        File outFile = new File(pathToOutFile);
        if (! outFile.exists()) {
            try {
                copyDataBase(pathToOutFile);
            } catch (Exception e) {
                e.printStackTrace();
                // a partial copy is removed, so the next open copies again
                outFile.delete();
            }
        }
        // Opened with NO_LOCALIZED_COLLATORS, so no locale setup is done on the bundled file.
        db = SQLiteDatabase.openDatabase(pathToOutFile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        System.out.println("Opened path database" + db.toString());
    }

    public String getPointsForPath(String start,String end){

        String sql = "SELECT  points from path where linkkey=?";

        // look for database entry
        Cursor data = db.rawQuery(sql, new String[]{start + "-" + end});
        if (data.moveToFirst()) {
            String points = data.getString(0);
            data.close();
            return (points);
        }
        data.close();
        return (null);
    }

    public void closeDatabase(){
        db.close();
    }


    // copy the bundled path database from the assets to the given file
    private void copyDataBase(String pathToOutputFile) throws IOException {
        InputStream fileFromResource = mContext.getAssets().open("pathDatabase");
        // Creates the databases directory, which may not yet exist on a fresh install.
        new File(pathToOutputFile).getParentFile().mkdirs();
        OutputStream output = new FileOutputStream(pathToOutputFile);
        byte[] buffer = new byte[1024];
        int bytesRead;

        // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
        while ((bytesRead =  fileFromResource.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
        fileFromResource.close();

        output.flush();
        output.close();
        }

}
