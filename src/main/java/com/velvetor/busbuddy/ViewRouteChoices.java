/*
 * Lists the trip options held by the data model's plan helper and opens ShowTripPlan for the one
 * tapped. onCreate leaves for MainMenu when the model isn't initialized; otherwise it fills the
 * header, and showChoices binds a RouteChoiceAdaptor to the list.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewRouteChoices extends Activity {
    ListView lv;
    DataModel model;
    RouteChoiceAdaptor listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the shared model is not initialized, MainMenu is started with CLEAR_TOP and
        // onCreate returns before setting any content view.
        if (!DataModel.getInstance().modelInitialized()) {
            final Intent i = new Intent(this, MainMenu.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return;
        }
        setContentView(R.layout.routechoices);
        model = DataModel.getInstance();
        lv = findViewById(R.id.list);

        // The caller's "parent" extra is shown as the label of the previous screen.
        String preface = getIntent().getStringExtra("parent");

        TextView screenTitle = findViewById(R.id.title);
        TextView lastscreen = findViewById(R.id.lastscreen);
        screenTitle.setText("Trip Options");
        lastscreen.setText(preface);

        ImageView dotMenu = findViewById(R.id.dotmenu);
        dotMenu.setVisibility(View.GONE);

        showChoices();
    }

    /**
     * Finishing returns to whichever activity started this screen.
     */
    public void backbutton(View view) {
        finish();

    }

    private void showChoices() {
        //  Set 'From' and 'To' location
        ArrayList<ArrayList<TransitStep>> trip_summaries = model.getPlanHelper().getTripSummaries();
        // From and To come from the first step of the first summary, so at least one summary with
        // at least one step must exist before this screen opens.
        TransitStep s = trip_summaries.get(0).get(0);

        TextView from = findViewById(R.id.fromlocation);
        TextView to = findViewById(R.id.tolocation);
        from.setText(s.startAddress);
        to.setText(s.endAddress);

        listAdapter = new RouteChoiceAdaptor(this, trip_summaries);
        lv.setAdapter(listAdapter);

        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        final Intent intent = new Intent(getApplicationContext(), ShowTripPlan.class);
                        // The tapped list position is passed as routeNumber; it is the index into
                        // the same summaries the adapter shows.
                        intent.putExtra("routeNumber", i);
                        intent.putExtra("parent", "Main Menu");
                        startActivity(intent);
                    }
                }
        );

    }

}
