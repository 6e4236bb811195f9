/*
 * Activity that shows a Street View panorama at the coordinates passed in its starting intent,
 * under a header naming the previous screen. When a stop id is passed, it also shows that stop's
 * route graphic, code and name taken from DataModel. onCreate requests the panorama and reads lat
 * and lng, which onStreetViewPanoramaReady then uses to position it.
 */
package com.velvetor.busbuddy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class StreetView extends FragmentActivity
        implements OnStreetViewPanoramaReadyCallback {

    double lat;
    double lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.streetview);

        Intent intent = getIntent();
        // Text of the previous screen shown in the header.
        String sent = intent.getStringExtra("parent");

        TextView nameView = (TextView) findViewById(R.id.title);
        nameView.setText("Street View");

        TextView sentView = (TextView) findViewById(R.id.lastscreen);
        sentView.setText(sent);
        ImageView dotMenu = (ImageView)findViewById(R.id.dotmenu);
        dotMenu.setVisibility(View.GONE);


        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment)
                        getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        // The panorama arrives through onStreetViewPanoramaReady on this activity.
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

        // Missing extras default to latitude 0 and longitude 0.
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);


        ImageView image = (ImageView) findViewById(R.id.image);
        // show graphic icon
        String stop = intent.getStringExtra("stop");

        TextView sid = (TextView) findViewById(R.id.stopid);
        TextView sn = (TextView) findViewById(R.id.stopName);
        // With no stop extra the image, code and name are hidden; with an id that DataModel does
        // not find they stay as the layout defines them.
        if (stop != null) {

            Stops s = DataModel.getInstance().getStopFromID(stop);

            if (s != null) {
                List<BusRoutes> bus = s.getBusAtStop();
                // Drawn from the stop's routes, which getBusAtStop may first load from DataModel.
                Bitmap bmp = Utility.busStopDetail(bus, 1.00f, this);
                image.setImageBitmap(bmp);

                sid.setText(s.getCode());
                sid.setTypeface(null, Typeface.BOLD);
                sid.setTextColor(Color.WHITE);
                sid.setTextSize(14);
                sid.setBackgroundResource(R.drawable.stopbackgroundn);


                sn.setText(s.getName());
                sn.setTypeface(null, Typeface.BOLD);
                sn.setTextColor(Color.WHITE);
            }
        } else {

            image.setVisibility(View.GONE);
            sid.setVisibility(View.GONE);
            sn.setVisibility(View.GONE);
        }
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler.
     */
    public void backbutton(View view)
    {
        finish();
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Moves the panorama to the coordinates read in onCreate.
        panorama.setPosition(new LatLng(lat, lng));
    }

}
