/*
 * Shows the latitude and longitude of the stop named by the "stopID" extra, looked up in the
 * shared DataModel. The layout is set in onStart rather than onCreate, so it is rebuilt and
 * refilled each time the activity becomes visible again.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

public class SingleListItem extends Activity {

    /**
     * Traces lifecycle calls: after the first start it reads "Empty onCreate onStart", and each
     * later start appends "onStart" again without a space.
     */
    public String x = "Empty ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x = x + "onCreate ";
    }

    @Override
    protected void onStart() {
        super.onStart();
        x = x + "onStart";
        setContentView(R.layout.single_list_item_view);

        TextView productLabel = (TextView) findViewById(R.id.product_label);
        Intent intent = getIntent();

        String data = intent.getStringExtra("stopID");

        Stops s = DataModel.getInstance().getStopFromID(data);

        productLabel.setText(String.format(Locale.US, "%f, %f", s.getLatitude(), s.getLongitude()));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
