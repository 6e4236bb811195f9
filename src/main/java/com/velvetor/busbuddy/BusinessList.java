/*
 * Parses the listings in the "businessList" extra into two lists kept index for index: the raw
 * JSON objects, and BusinessDetails holding each listing's distance from the chosen origin. A
 * third list, shown, holds positions into both and is itself the adapter's data, so filtering
 * never touches the parsed lists. showWithin rebuilds shown and notifies the adapter, and a tapped
 * row maps through shown back to its JSON. onCreate has to finish building the lists and the
 * adapter before any menu filter runs.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the businesses of a directory reply (the "businessList" extra) with their distance from
 * the search point: the "latitude"/"longitude" extras, or the current location without them. The
 * menu keeps only those within 0.5, 1 or 2 km, or all. A row opens ShowBusiness.
 */
public class BusinessList extends Activity {
    ListView lv;
    /**
     * Raw listing objects at the same index as businesses; a tapped row sends its entry as text to
     * ShowBusiness.
     */
    List<JSONObject> listings = new ArrayList<>();
    /**
     * Parsed details of each listing, including its distance from the origin, read by the filter
     * and by the rows.
     */
    List<BusinessDetails> businesses = new ArrayList<>();
    // the rows shown, as positions in listings/businesses
    List<Integer> shown = new ArrayList<>();
    /**
     * Its backing list is shown itself, so the adapter sees every change to shown once it is
     * notified.
     */
    BusinessAdapter listAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.businesslistmenu, menu);
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            // The transition is set right after finish, so the screen leaves by sliding out to the
            // right.
            animationOut();
            return true;
        } else if (id == R.id.closebyp5km) {
            showWithin(0.5);
            return true;
        } else if (id == R.id.closeby1km) {
            showWithin(1.0);
            return true;
        } else if (id == R.id.closeby2km) {
            showWithin(2.0);
            return true;
        } else if (id == R.id.all) {
            // Any negative limit keeps every business; -1 is the value used for all.
            showWithin(-1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a built model, this returns to MainMenu before the layout is set.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        setContentView(R.layout.businesslist);
        lv = (ListView) findViewById(R.id.list);

        Intent intent = getIntent();
        Location origin;
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            // A Location made only to carry the coordinates from the extras.
            origin = new Location("");
            // The 0 defaults are never used, since both extras were checked above.
            origin.setLatitude(intent.getDoubleExtra("latitude", 0));
            origin.setLongitude(intent.getDoubleExtra("longitude", 0));
        } else {
            origin = DataModel.getInstance().getCurrentLocation();
        }

        // A listing that cannot be read is left out.
        try {
            // A reply that isn't a JSON object with a "listings" array leaves both lists empty, so
            // the screen shows no rows.
            JSONArray list = new JSONObject(intent.getStringExtra("businessList")).getJSONArray("listings");
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject listing = list.getJSONObject(i);
                    BusinessDetails business = new BusinessDetails();
                    business.extractData(listing, origin);
                    // Both adds come after extractData succeeded, so a failing listing adds to
                    // neither list and the two lists stay aligned.
                    listings.add(listing);
                    businesses.add(business);
                } catch (JSONException e) {
                    System.out.println("YP: bad listing " + e.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listAdapter = new BusinessAdapter(this, shown);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemclicked, int position, long id) {
                Intent i = new Intent(getApplicationContext(), ShowBusiness.class);
                // position counts shown rows; shown turns it into the index into listings.
                i.putExtra("business", listings.get(shown.get(position)).toString());
                startActivity(i);
                slideAnimation();
            }
        });
        // The first view shows every business, which also fills shown for the adapter.
        showWithin(-1);
    }

    /**
     * Keeps the businesses within maxKm of the search point; a negative maxKm keeps all.
     */
    private void showWithin(double maxKm) {
        // For example, distances 0.3, 1.4 and 0.8 with maxKm 1.0 make shown [0, 2]; a business
        // exactly at the limit is kept.
        shown.clear();
        for (int i = 0; i < businesses.size(); i++) {
            if (maxKm < 0 || businesses.get(i).getDistance() <= maxKm) {
                shown.add(i);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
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
     * One row per shown business: name, address and distance.
     */
    private class BusinessAdapter extends ArrayAdapter<Integer> {
        private LayoutInflater mInflater;

        BusinessAdapter(Context context, List<Integer> rows) {
            // The items are the Integer positions from shown; getView below inflates and fills
            // each row itself.
            super(context, R.layout.businesslisting, R.id.businessname, rows);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused, and only its texts are reset.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.businesslisting, parent, false);
            }
            // getItem gives a position into businesses; a distance of 1.26 shows as "1.3 km", with
            // a dot whatever the device locale.
            BusinessDetails business = businesses.get(getItem(position));
            ((TextView) rowView.findViewById(R.id.businessname)).setText(business.getBusinessName());
            ((TextView) rowView.findViewById(R.id.baddress)).setText(business.getAddress());
            ((TextView) rowView.findViewById(R.id.bdistance)).setText(String.format(Locale.US, "%.1f km", business.getDistance()));
            return rowView;
        }
    }
}
