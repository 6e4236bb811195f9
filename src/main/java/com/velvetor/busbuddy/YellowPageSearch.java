/*
 * Lets the user pick or type a business category and search near a chosen bus stop or the current
 * location. onCreate resolves the optional stop from the "stopID" extra and fills the list; row 0
 * opens a text dialog, and other rows start a query through queryEngine while a progress bar
 * shows. Results arrive as a local broadcast with action "YP" whose "message" extra holds JSON,
 * and the receiver listens only between onResume and onPause. showResults opens BusinessList when
 * the "listings" array is non-empty and otherwise shows a no-results alert.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageSearch extends Activity {
	private YellowPageSearchAdapter listAdapter;
	/**
	 * Index 0 is always the free-text entry; the other entries are sent to the query as the search
	 * term.
	 */
	private List<String> choices;
	ProgressBar activityIndicator;
	YPQuery queryEngine;
	Menu menu;
	ListView lv;
	boolean[] selections;
	/**
	 * Null means the search runs from the current location, and no coordinates are passed on to
	 * BusinessList.
	 */
	Stops stop;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.yellowsearchmenu, menu);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The receiver is unregistered here as well as in onPause, so no result broadcast reaches
		// showResults once the screen is closing.
		if (item.getItemId() == android.R.id.home) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			finish();
			animationOut();
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Location updates and the result receiver are stopped here and restarted in onResume, so
		// they run only while the screen is in front.
		DataModel.getInstance().stopLocationUpdates();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		DataModel.getInstance().startLocationUpdates();
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(mMessageReceiver, new IntentFilter("YP"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the shared model was not set up, the app is restarted at MainMenu with CLEAR_TOP, and
		// the method returns before any view or field here is set.
		if (DataModel.getInstance().modelInitialized() == false) {
			System.out.println("MEMORY: Great, need to start this beast again");
			Intent i = new Intent(YellowPageSearch.this, MainMenu.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		setContentView(R.layout.yellowsearch);
		TextView message = (TextView) findViewById(R.id.fromwhere);
		lv=(ListView)findViewById(R.id.list);
		choices = new ArrayList<String>();
		queryEngine = new YPQuery(this);
		activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
		activityIndicator.setVisibility(View.INVISIBLE);

		String stopID = getIntent().getStringExtra("stopID");
		// The stop lookup assumes the ID is known to DataModel, because its name is read at once.
		if (stopID == null) {
			stop = null;
			message.setText("Searching from Current Location");
		} else {
			stop = DataModel.getInstance().getStopFromID(stopID);
			message.setText("Searching close to Bus Stop " + stop.getName());
		}
		// loadChoices must run before showChoices, because it replaces the list created above and
		// the adapter is built from whichever list is current.
		loadChoices();
		showChoices();
	}
	private void showChoices() {
		listAdapter = new YellowPageSearchAdapter(this, choices);
		lv.setAdapter(listAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemclicked,
					int position, long id) {
				// The first entry asks the user for free text
				if (position == 0) {
					// Row 0 opens a dialog, and the query only starts if the user confirms it.
					getUserInput();
				} else {
					// The spinner is shown here and hidden again only when showResults runs for a
					// received broadcast.
					activityIndicator.setVisibility(View.VISIBLE);
					queryEngine.doit(choices.get(position),stop);
				}
			}
		});
	}

	/**
	 * Posts the JSON under action "YPsuccess" with extra "message".
	 */
	private void queryDone(String json) {
		System.out.println("YP: query done");
		Intent intent = new Intent("YPsuccess");
		intent.putExtra("message", json);
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);
	}
	
	/**
	 * The order fixes the row positions; "Type a category or name" must stay first, because the
	 * click handler treats position 0 as free text.
	 */
	private void loadChoices() {
		choices = new ArrayList<String>();
		choices.add("Type a category or name");
		choices.add("Restaurant");
		choices.add("Fast Food");
		choices.add("ATM Banks");
		choices.add("Coffee Shops");
		choices.add("Theaters-Movies");
		choices.add("Entertainment");
		choices.add("Pharmacies");
		choices.add("Hospital");
		choices.add("Education");
		choices.add("Convenience Stores");
		choices.add("Banks");
	}

	private void showResults(String json) {
		activityIndicator.setVisibility(View.INVISIBLE);
		JSONArray listings = null;
		try {
			JSONObject sourceObj = new JSONObject(json);
			listings = sourceObj.getJSONArray("listings");
		} catch (JSONException e) {}	
		if (listings == null) {
			alertView();
		} else if (listings.length() == 0) {
			alertView();
		} else {
			Intent i=new Intent(getApplicationContext(), BusinessList.class);
			i.putExtra("businessList", json);
			// Coordinates are added only for a stop search; from the current location BusinessList
			// gets the JSON alone.
			if (stop != null) {
				i.putExtra("longitude", stop.getLongitude());
				i.putExtra("latitude", stop.getLatitude());
			}
			startActivity(i);
			slideAnimation();
		}
	}

	@Override
	protected void onDestroy() { 
		super.onDestroy(); 
	}

	private void getUserInput() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("YellowPages Search");
		alert.setMessage("Enter a business category or name");
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The typed text is passed on as entered, even if empty.
				String value = input.getText().toString();
				System.out.println("User typed = " + value);
				queryEngine.doit(value, stop);
				activityIndicator.setVisibility(View.VISIBLE);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alert.show();
	}

	private void alertView() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("YellowPages Search");
		alert.setMessage("Sorry, no businesses found");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	public void onBackPressed() {
		super.onBackPressed();
		animationOut();
	}
	private void animationOut() {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	private void slideAnimation() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Each "YP" broadcast's "message" extra goes straight to showResults on the UI thread.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String json = intent.getStringExtra("message");
			showResults(json);
		}
	};
	/**
	 * Runs one business search off the UI thread; onPostExecute then hands the JSON to queryDone
	 * back on the UI thread.
	 */
	public class performYPsearch extends AsyncTask<Void, Integer, Void>
	{
		private String business;
		private boolean success = false;
		JSONObject listings = null;
		public performYPsearch(String input) {
			business = input;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("business = " + business);
			YellowAPIImpl impl = new YellowAPIImpl("en", "YOUR_API_KEY", "YOUR_UID", false);
			try {
				// The city is fixed to "Ottawa"; the search term is the only value that comes from
				// the user.
				listings = impl.findBusiness(business, "Ottawa", 1, 5, YellowAPI.FILTER_ALL);
				// success is set only when findBusiness returns without throwing, so a failed
				// search sends no broadcast.
				success = true;
			} catch (YellowException e) {
				e.printStackTrace();
				System.out.println("error on YP query");
			}
			System.out.println("Finished YP query");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (success) {
				queryDone(listings.toString());
			}
		}
	}
}
