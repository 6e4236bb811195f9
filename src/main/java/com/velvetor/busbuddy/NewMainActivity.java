/*
 * Runs app startup. It compares the stored schedule database version with this apk's version and
 * with "newDbVersion", offers or reports a schedule download, gets location permission, loads the
 * data model and then opens MainMenu as a fresh task. Control passes from checkDbVersion, through
 * an optional alert dialog, to initializeApp and checkPermissions. From there it may go through a
 * permission request and rationale dialog, then to reallyInitializeApp, the ModeInitializer
 * callback and finally newStartApp. The preferences "dbVersion" and "newDbVersion" are the shared
 * state. On success, the "download" receiver copies the new version into "dbVersion" and restarts
 * the chain with newScheduleLoaded set, so an expired schedule no longer holds back the hand-off.
 */
package com.velvetor.busbuddy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvetor.busbuddy.utils.ModeInitializer;

public class NewMainActivity extends Activity

{
    private ProgressBar progressBar;
    private TextView message;

    /**
     * The model is a shared singleton, and onCreate gives it the application context before any
     * preference is read.
     */
    private DataModel model;
    /**
     * Both helpers are created in reallyInitializeApp. help is built with a database name that
     * carries the stored dbVersion.
     */
    private SQliteDatabaseHelper help;
    private FavouriteDatabaseHelper favouriteDb;

    private final String dbVersion = "97";    //. this is the version of this apk - we compare it to see if we need to update SQLite db
    /**
     * Set only by dbMessageReceiver after a successful download, so newStartApp skips the expiry
     * check for the schedule just loaded.
     */
    boolean newScheduleLoaded  = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progressbar);

        // Both receivers are registered before checkDbVersion runs, and they stay registered until
        // newStartApp hands off to MainMenu or the screen is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(dbVMessageReceiver,
                new IntentFilter("dbVersion"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dbMessageReceiver,
                new IntentFilter("download"));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        message = (TextView) findViewById(R.id.message);


        model = DataModel.getInstance();
        model.setContext(getApplicationContext());
        String storedDbVersion = model.getPreferenceString("dbVersion");    //. the stored version of the db
        // On a first run the stored version is empty, so this apk's version is stored. storedDbVersion
        // still holds the empty string, so the comparison below also treats a first run as older.
        if (storedDbVersion.length() == 0) {
            model.setPreference("dbVersion", dbVersion);
        }
        // Seeding newDbVersion lets checkDbVersion parse two numbers on a first run. It then
        // compares 97 with 97 and goes straight to initializeApp.
        if (model.getPreferenceString("newDbVersion").length() == 0)
        {
            model.setPreference("newDbVersion", dbVersion);
            System.out.println("DBV: setting newdbversion to "+dbVersion);
        }

        System.out.println("LastDBversion = " + (storedDbVersion) + " dbVersion = " +dbVersion);
        // Versions are whole numbers, so fewer digits means older; with as many digits the
        // strings compare in numeric order.
        if (storedDbVersion.length() < dbVersion.length()
                || storedDbVersion.length() == dbVersion.length() && storedDbVersion.compareTo(dbVersion) < 0)
        {
            // Example: a stored "96" against "97" has the same length and compares lower, and a
            // first-run "" is shorter, so both delete Constants.FIXED_DB_NAME from the app's
            // databases directory. A stored "100" has more digits and is kept. Both preferences
            // are then reset to this apk's version, so no update is left pending.
            String filePath = "/data/data/" + this.getApplicationInfo().packageName + "/databases/";
            Utility.deleteFile(filePath + Constants.FIXED_DB_NAME);
            model.setPreference("dbVersion", dbVersion);
            model.setPreference("newDbVersion", dbVersion);
        }


        // Runs after the reset above, so a version that was just replaced is not offered again as
        // a download.
        checkDbVersion();
    }

    /**
     * Only logs. A "success" message here does not move startup forward.
     */
    private BroadcastReceiver dbVMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "dbVersion - Got message: " + message);
            if (message.equals("success")) {
                Log.d("receiver","lets continue and check if we need a new db");
                // do nothing
            }
        }
    };

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "download" is broadcasted.
    private BroadcastReceiver dbMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "database - Got message: " + message);
            if (message.equals("success")) {

                Log.d("receiver","we're done - lets get this ball rolling");
                // The announced newDbVersion becomes the current dbVersion, so reallyInitializeApp
                // next builds "dbVersion-" plus that number and checkDbVersion finds nothing
                // pending.
                String latestVersion = model.getPreferenceString("newDbVersion");
                model.setPreference("dbVersion", latestVersion);
                newScheduleLoaded  = true;
                // Startup restarts at initializeApp with the model's initialized flag cleared, so
                // permissions are checked and the model loads again on the new schedule.
                DataModel.getInstance().clearModelInitialized();

                initializeApp();
            }
            else
            {
                // Any other message shows the "Download failed" dialog, whose NO and Cancel
                // buttons carry on with the current schedule.
                alertView(1);
            }
        }
    };

    /**
     * Called only from newStartApp, when the schedule has expired and no new one was loaded during
     * this run. The dialog cannot be dismissed without pressing OK.
     */
    private void mustDownloadAlert()
    {
        final boolean networkAvailable = isNetworkAvailable();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bus Schedule has expired");
        builder.setMessage("Press OK to download an updated schedule");
        builder.setCancelable(false);
        // Without a network, the dialog says so and OK shows the offline notice.
        if (!networkAvailable) {
            builder.setMessage("Problem: Cannot connect to internet to download schedule");
        }

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With a network, OK only changes the status text. The screen stays on the
                        // progress layout until a "download" broadcast reaches dbMessageReceiver.
                        if (networkAvailable)
                        {
                            message.setText("Downloading new schedule, please wait....");

                        }
                        else
                        {
                            alertView(99);
                        }

                    }
                });


        builder.show();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbVMessageReceiver);
        super.onDestroy();
    }

    /**
     * The two preferences are compared as integers. Example: stored 97 and new 98 ask about a
     * download (alertView(0)), or report no internet (alertView(99)). 98 and 98 continue with
     * initializeApp. A value that does not parse also falls through to initializeApp.
     */
    private void checkDbVersion()   {

        String storedDbVersion = model.getPreferenceString("dbVersion");    //. the stored version of the db
        String newDbVersion = model.getPreferenceString("newDbVersion");

        // This first network check only logs. Availability changes the flow only when an update is
        // pending.
        if (!isNetworkAvailable())
        {
            System.out.println("SCHEDULE: Network unavailable");
        }
        try {
            int storedVersion = Integer.parseInt(storedDbVersion);    //. the stored version of the db
            int newVersion = Integer.parseInt(newDbVersion);

            if (storedVersion < newVersion)
            {
                if (!isNetworkAvailable()) {
                    alertView(99);
                    return;
                }
                alertView(0);
                return;

            }
            else
            {
                initializeApp();
            }
        }
        catch (Exception ex)
        {
            initializeApp();
        }

    }

    /**
     * Reached from the ModeInitializer callback once the model has loaded. An expired schedule
     * clears the model's stops and shows the forced download dialog instead of leaving.
     */
    private void newStartApp()
    {
        if ((!newScheduleLoaded) && model.hasScheduleExpired()) {
            model.clearModelInitialized();
            model.clearAllStops();
            mustDownloadAlert();
            return;
        }
        // The receivers are dropped before the hand-off. NEW_TASK with CLEAR_TASK starts MainMenu
        // in a fresh task, so Back does not return to this startup screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dbVMessageReceiver);
        Intent main = new Intent(getApplicationContext(), MainMenu.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);

    }

    /**
     * The single continuation point for every startup path, including the dialog buttons and the
     * download receiver.
     */
    private void initializeApp()
    {
        checkPermissions();
        return;
    }


    private void reallyInitializeApp()
    {
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Message text changes here, so a download or permission dialog that was shown earlier is
        // replaced on screen by "Initializing".
        message.setText("Initializing......");

        String storedDbVersion = model.getPreferenceString("dbVersion");    //. the stored version of the db
        // Example: a stored version "97" gives the database name "dbVersion-97". The name
        // therefore follows whatever dbMessageReceiver last wrote.
        String newDbName = "dbVersion-" + storedDbVersion;

        Context context = getApplicationContext();
        help = new SQliteDatabaseHelper(context, newDbName);
        favouriteDb = new FavouriteDatabaseHelper(context);
        favouriteDb.createDataBase();

        // The model loads on a worker thread. newStartApp runs whether or not isLoaded is true.
        new ModeInitializer() {
            @Override
            public void onDataLoaded(boolean isLoaded) {
                super.onDataLoaded(isLoaded);
                newStartApp();
            }
        }.initializeModel(context);
    }

    /**
     * Builds the startup dialogs: 0 offers a download showing "stored -> new" versions, 1 reports
     * a failed download, 99 reports no internet, and any other value shows a fallback text. None
     * of them can be cancelled.
     */
    private void alertView(int whichAlert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BusBuddy");
        String storedDbVersion = model.getPreferenceString("dbVersion");    //. the stored version of the db
        String newDbVersion = model.getPreferenceString("newDbVersion");
        switch (whichAlert) {
            case 0:
                builder.setMessage("Do you want to download a new schedule (" + storedDbVersion + " -> " + newDbVersion + "). Size = (2MB)  ?");
                break;


            case 1:
                builder.setMessage("Download failed.  Try again?");
                break;

            case 99:
                builder.setMessage("Schedule update available, but Internet is not reachable at the moment");
                break;
            default:
                builder.setMessage("bad type in alertView\t");
                break;

        }

        builder.setCancelable(false);
        // The no-internet dialog has a single Ok button, which carries on with the schedule
        // already installed.
        if (whichAlert == 99)
        {
            builder.setNeutralButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initializeApp();
                        }
                    });
        }
        else
        {
            // YES only changes the status text. Progress then depends on a "download" broadcast.
            builder.setPositiveButton("YES",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            message.setText("Downloading new schedule, please wait....");

                        }
                    });

            // NO and Cancel act the same: startup continues without downloading.
            builder.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initializeApp();
                        }
                    });

            builder.setNeutralButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initializeApp();
                        }
                    });
        }
        builder.show();

    }


    /**
     * True only when an active network exists and reports itself connected. A null NetworkInfo
     * counts as offline.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }


    /**
     * A stored "NO LOCATION" choice skips the permission entirely. Otherwise a granted permission
     * continues at once and a missing one is requested.
     */
    private void checkPermissions()
    {
        if (DataModel.getInstance().getPreferenceBool("NO LOCATION"))
        {
            reallyInitializeApp();
            return;
        }
        int locationPermissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            // REQUEST_LOCATION is matched in onRequestPermissionsResult. Startup resumes from there,
            // not here.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainMenu.REQUEST_LOCATION);
            return;
        }


        reallyInitializeApp();
        return;
    }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MainMenu.REQUEST_LOCATION) {

            // Exactly one permission was requested, so success needs one result that is granted.
            // An empty array, as from an interrupted request, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reallyInitializeApp();
            }
            else
            {
                locationPermission();
            }
        }



    }
    /**
     * Handles a denied location permission either by explaining and asking again, or by recording
     * the refusal so later startups skip the request.
     */
    private void locationPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.ACCESS_FINE_LOCATION)) {

            AlertDialog alertDialog;


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("BusBuddy works better with access to your location. It can show nearby Bus Stops and more.  Your location is not used for any other purposes than allowing you to see what is close to you." )
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // OK re-runs checkPermissions, which requests the permission again because
                        // it is still not granted.
                        public void onClick(final DialogInterface dialog,  final int id) {
                            checkPermissions();
                        }
                    })

                    .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Storing "NO LOCATION" makes the following checkPermissions go
                            // straight to reallyInitializeApp, on this launch and later ones.
                            DataModel.getInstance().setPreference("NO LOCATION", true);
                            checkPermissions();

                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
        else
        {
            // When no rationale is due, the denial is stored and startup continues without
            // location, with no further prompt.
            DataModel.getInstance().setPreference("NO LOCATION", true);
            checkPermissions();

        }
    }
}
