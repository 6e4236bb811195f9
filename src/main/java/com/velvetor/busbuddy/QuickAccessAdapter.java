/*
 * Builds one list row per QuickAccessItem according to its type. "stop" rows show the stop code on
 * a badge and the stop name. "bus" rows show the route image and up to three arrival counts in
 * minutes, green when they come from GPS and white otherwise. "filler" rows show placeholder text.
 * Rows are inflated fresh on each call, and any other type string returns null.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class QuickAccessAdapter extends ArrayAdapter<QuickAccessItem> {

    List<QuickAccessItem> quickItems;
    Context context;
    LayoutInflater mInflater;

    public QuickAccessAdapter (Context context, List<QuickAccessItem> itemList) {
        super(context, R.layout.quickaccess_stop,itemList);
        this.context = context;
        quickItems = itemList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getView (int position, View convertView, ViewGroup parent) {
        // type of item could be STOP, BUS, or FILLER
        // if it is BUS type, then it has a list of times to show
        String type ="";
        // The recycled view is discarded, so a row of one type is never handed a layout inflated
        // for another.
        convertView = null;

        type = quickItems.get(position).getType();


        if (type.equals("stop")) {

            convertView = mInflater.inflate(R.layout.quickaccess_stop, parent, false);
            TextView id = (TextView) convertView.findViewById(R.id.stopid);
            TextView name = (TextView) convertView.findViewById(R.id.stopname);

            id.setBackgroundResource(R.drawable.stopbackgroundn);
            id.setTypeface(null, Typeface.BOLD);
            Stops stop = quickItems.get(position).getStop();
            id.setText(stop.getCode());
            name.setText(stop.getName());
        }

        if (type.equals("bus")) {
            convertView = mInflater.inflate(R.layout.quickaccess_bus, parent, false);
            ImageView imageView = convertView.findViewById(R.id.busnamenumber);
            Bitmap bitmap = quickItems.get(position).getBus().getBusRouteImage(context);
            imageView.setImageBitmap(bitmap);

            // The three slots time1 to time3 are looked up by name at runtime through
            // getIdentifier.
            for (int i = 0; i < 3; i++) {
                String idName = String.format(Locale.US, "time%d", i + 1);
                TextView time = convertView.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));

                int times[] = quickItems.get(position).getTimes();

                boolean isGPS[] = quickItems.get(position).getIsGPS();

                // -1 means no arrival is known, so the slot is blanked. "%3dm" pads to width
                // three: 5 shows as "  5m" and 120 as "120m".
                if (times[i] != -1) {
                    time.setText(String.format(Locale.US,"%3dm", times[i]));

                    if (isGPS[i]) {
                        time.setTextColor(Color.GREEN);
                    } else {
                        time.setTextColor(Color.WHITE);
                    }
                } else {
                    time.setText("");
                }
                // Screens narrower than 350 get size 22 so the three counts fit.
                if (DataModel.getInstance().getScreenWidth() < 350.0) {
                    time.setTextSize(22);
                }
            }
        }

        if (type.equals("filler")) {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
            TextView tv = (TextView)convertView.findViewById(R.id.label);
            tv.setText("FILLER");
        }




        return convertView;
    }

}
