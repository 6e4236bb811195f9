package com.velvetor.busbuddy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Asks once for the location permission and closes. A refusal stores NO LOCATION, so the app
 * then runs without location; MainMenu's next onResume builds the menu.
 */
public class AskPermission extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    private void checkPermissions()
    {
        // Once the user has refused location, there is nothing more to ask.
        if (DataModel.getInstance().getPreferenceBool("NO LOCATION"))
        {
            finish();
            return;
        }
        int locationPermissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermissionCheck != PackageManager.PERMISSION_GRANTED )
        {
            // REQUEST_LOCATION is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainMenu.REQUEST_LOCATION);
            return;
        }

        finish();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == MainMenu.REQUEST_LOCATION) {

            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
            else
            {
                locationPermission();
            }
        }
    }

    /**
     * If the system allows a rationale, it is explained first. OK requests again by calling
     * checkPermissions. "Don't Allow" stores NO LOCATION, so checkPermissions then closes.
     */
    private void locationPermission()
    {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,  Manifest.permission.ACCESS_FINE_LOCATION)) {

            AlertDialog alertDialog;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("BusBuddy works better with access to your location. It can show nearby Bus Stops and more.  Your location is not used for any other purposes than allowing you to see what is close to you." )
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,  final int id) {
                            checkPermissions();
                        }
                    })

                    .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            DataModel.getInstance().setPreference("NO LOCATION", true);
                            checkPermissions();
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
        else
        {
            // When no rationale may be shown, the refusal is stored so that later launches skip
            // the request.
            DataModel.getInstance().setPreference("NO LOCATION", true);
            checkPermissions();
        }
    }
}
