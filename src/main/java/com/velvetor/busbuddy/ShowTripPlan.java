/*
 * Shows one planned trip, chosen by the "routeNumber" extra, from the trip results held by the
 * shared DataModel's plan helper. The text instructions at that index fill the list through a
 * PlanAdapter, or else an alert reports that no trip was found. The map action takes the step
 * summaries at the same index and passes their polylines, step types and balloon texts to ShowMap.
 * Both lookups use the stored routeNumber, so the instruction list and the summary list have to
 * line up entry for entry.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowTripPlan extends Activity {
    ListView lv;
    PlanAdapter listAdapter;
    DataModel model;
    int routeNumber;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized model there is no plan to show, so control goes back to MainMenu
        // and the rest of setup is skipped.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        model = DataModel.getInstance();
        setContentView(R.layout.routechoices);
        Intent intent=getIntent();
        String title = intent.getStringExtra("parent");

        String detail = getResources().getString(R.string.details);
        ((TextView)findViewById(R.id.title)).setText(detail);
        ((TextView)findViewById(R.id.lastscreen)).setText(title);
        ((ImageView)findViewById(R.id.dotmenu)).setVisibility(View.GONE);

        TextView menuText = findViewById(R.id.dotmenutext);
        menuText.setVisibility(View.VISIBLE);
        menuText.setText(getResources().getString(R.string.map));

        lv = (ListView) findViewById(R.id.list);
        lv.setBackgroundColor(Color.parseColor("#111111"));

        // Defaults to 0, the first plan, when the extra is absent.
        routeNumber = intent.getIntExtra("routeNumber", 0);
        showPlan(routeNumber);

    }
    public void backbutton(View view) {
        this.finish();
    }
    /**
     * Opens the map for the plan on screen; the View parameter lets it be bound as a layout
     * onClick handler.
     */
    public void showMenu(View view) {
        showMap(routeNumber);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tripplanchoicesmenu, menu);
        return true;
    }
    private void showPlan(int n) {
        ArrayList<String> routeList = model.getPlanHelper().getTripInstructions().get(n);
        // A list with fewer than two lines is taken as a failed plan whose first line carries the
        // message, so the list must hold at least one line.
        if (routeList.size()<2) {
            planFailed (routeList);
            return;
        }
        interpretTripPlan (routeList);
        listAdapter = new PlanAdapter(this, routeList);
        lv.setAdapter(listAdapter);
    };
    private void planFailed (List<String> routeList) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.no_trip_found));
        alert.setMessage(routeList.get(0));
        // Pressing Ok finishes the activity, since there is no plan left to show.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.show();
    }
    /**
     * Skips the first 12 lines, then splits each remaining line on spaces and logs its first word;
     * it changes neither the list nor the screen.
     */
    private void interpretTripPlan (List<String> routeList) {
        int linesRemoved = 12;
        for (String s : routeList) {
            if (linesRemoved-- > 0) {
                continue;
            }
            String[] parts = s.split(" ");
            System.out.println("I = " + parts[0]);

        }
    }
    private void showMap(int n) {
        Intent intent=new Intent(getApplicationContext(),ShowMap.class);
        ArrayList<TransitStep> planSteps = model.getPlanHelper().getTripSummaries().get(n);
        ArrayList<String> polylines = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> baloonComments = new ArrayList<String>();
        // get all polylines, split into walk and bus sections
        for (TransitStep e : planSteps) {
            polylines.add(e.polyLine);
            types.add(e.stepType);
            // Bus steps get "At <startAt>|take bus <busNumber>", e.g. a start of 10:15 on bus 95
            // gives "At 10:15|take bus 95"; walk steps replace this with "Walk|<distance>
            // (<time>)". Each balloon travels to ShowMap as a single string with "|" between its
            // two parts.
            String baloon = String.format(Locale.US, "take bus %s", e.busNumber);
            baloon = "At " + e.startAt + "|" + baloon;
            if (e.stepType.equals("walk")) {
                baloon = "Walk|" + String.format(Locale.US, "%s (%s)", e.distanceText, e.walkTime);
            }
            baloonComments.add(baloon);
        }
        // The three arrays are parallel: index k holds the polyline, type and balloon of step k,
        // so they are built in one loop and have equal length.
        String[] planDetailArray = polylines.toArray(new String[polylines.size()]);
        String[] typeDetailArray = types.toArray(new String[types.size()]);
        String[] baloonCommentArray = baloonComments.toArray(new String[baloonComments.size()]);
        intent.putExtra("maptype", "polyline" );
        intent.putExtra("polylines", planDetailArray);
        intent.putExtra("polytypes", typeDetailArray);
        intent.putExtra("comments", baloonCommentArray);
        intent.putExtra("parent", "Trip Details");
        startActivity(intent);

    };
}
