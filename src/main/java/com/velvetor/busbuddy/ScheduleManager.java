/*
 * Lets the user download a newer schedule database when the NEW_BUSDATA_AVAILABLE preference is
 * set, and otherwise reports that the schedule is current. onCreate builds a DownloadFirebase
 * whose callback handles the result, and show then opens either the update prompt or the
 * up-to-date dialog. Choosing YES closes DatabaseHelper's database and starts the download. On
 * success the flag and the model's initialized state are cleared; on failure the database is
 * reopened; both paths finish the activity.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvetor.busbuddy.utils.DatabaseHelper;
import com.velvetor.busbuddy.utils.DownloadFirebase;

public class ScheduleManager extends Activity {
	TextView newSched;
	TextView currentSched;
	TextView message;
	TextView expiry;
	ProgressBar progressBar;
	DownloadFirebase fDownload;
	SQliteDatabaseHelper help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a built model the activity hands over to MainMenu, clearing the activities above
		// it, and returns before setContentView, so no views or downloader are created.
		if (!DataModel.getInstance().modelInitialized()) {
			Intent oIntent = new Intent(ScheduleManager.this,MainMenu.class);
			oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(oIntent);
			return;
		}

		setContentView(R.layout.schedulemanagerlayout);

		progressBar = findViewById(R.id.downloadprogress);
		fDownload = new DownloadFirebase(progressBar, false, this) {
			@Override
			public void onDatabaseDownloaded(String path, boolean success) {
				// super runs first, so DownloadFirebase handles the result itself before the
				// branches below.
				super.onDatabaseDownloaded(path, success);
				if (success) {
					DataModel.getInstance().setPreference(Constants.NEW_BUSDATA_AVAILABLE, false);
					initializeApp();
				} else {
					// Reverses the closeDatabase done when the user chose YES, so the app keeps
					// using its existing database.
					DatabaseHelper.getInstance().openDatabase();
					finish();
				}
			}

			@Override
			public void onDatabaseVersionDownloaded(String versionName, boolean isAvailableNew) {
				super.onDatabaseVersionDownloaded(versionName, isAvailableNew);
			}
		};
		show();

	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// android.R.id.home is the action bar's home/up item, and selecting it closes this screen.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onResume() 
	{
		super.onResume();
	}

	private void show() {
		DataModel dm = DataModel.getInstance();
		currentSched =  findViewById(R.id.currentschedule);
		newSched =  findViewById(R.id.newschedule);
		progressBar = findViewById(R.id.downloadprogress);
		message = findViewById(R.id.message);
		expiry = findViewById(R.id.expiry);
		// The bar starts at zero; the same bar was passed to the downloader in onCreate.
		progressBar.setProgress(0);
		boolean newSchedAvail = dm.getPreferenceBool(Constants.NEW_BUSDATA_AVAILABLE);
		if (newSchedAvail) {
			alertView();
		} else {
			noUpdateNeeded();
		}
	}



	private void alertView() {
		DataModel dm = DataModel.getInstance();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String scheduleSize = dm.getPreferenceString(Constants.NEW_BUSDATA_SIZE);
		alert.setTitle("Schedule Update");
		String prompt = "Do you want to download the latest schedule " + scheduleSize; 
		alert.setMessage(prompt);
		// Because the dialog is not cancelable, it closes only through YES or NO.
		alert.setCancelable(false);
		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The database stays closed while the download runs; it is reopened only on the
				// failure path in onDatabaseDownloaded.
				DatabaseHelper.getInstance().closeDatabase();
				message.setText("Download in progress....");
          	    fDownload.downloadScheduleFile();
			}
		});
		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
             finish();
          }
        });
		alert.show();
	}

	private void initializeApp() {
		message.setText("Setting up new schedule data ....");

		// After this, modelInitialized reports false, so a new ScheduleManager redirects to
		// MainMenu until the model is rebuilt.
		DataModel.getInstance().clearModelInitialized();       // force a new model build
		finish();
	}

	private void noUpdateNeeded() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Schedule Manager");
		dialog.setMessage(getResources().getString(R.string.have_current_schedule));
		dialog.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dia,
					int which) {
				finish();
			}
		});
		dialog.show();
		return;
	}
}
