/*
 * Renders each Stops entry as a row with its code, bold name, a grid of route numbers and a
 * favourite marker. The grid is a fixed set of 56 text views, looked up once when a row is
 * inflated and cached in the ViewHolder. On every getView the grid is refilled with one cell per
 * route served at the stop, blank cells to finish the last row of eight, and the remaining cells
 * hidden.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyArrayAdapter extends ArrayAdapter<Stops> {
    private final List<Stops> stopList;
    private final Context context;
    LayoutInflater mInflater;

    public MyArrayAdapter(Context context, List<Stops> stopList) {
        super(context, R.layout.stoplist_item, R.id.stopid, stopList);
        this.context = context;
        this.stopList = stopList;

        //get an inflator for performance
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    //inner class for efficiency
    static class ViewHolder {
        TextView stopID;
        TextView stopName;
        TextView favStop;
        List <TextView> busList = new ArrayList<TextView>();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;
        ViewHolder holder;
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.stoplist_item, parent, false);
            holder = new ViewHolder();

            holder.stopID = (TextView)rowView.findViewById(R.id.stopid);
            holder.stopName = (TextView)rowView.findViewById(R.id.stopName);
            holder.favStop = (TextView)rowView.findViewById(R.id.fav);

            //iterate thru 56 TextViews for performance
            for (int i=0;i<56;i++) {
                String resourceName = String.format(Locale.US, "bus%d", i+1);
                int id = context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
                TextView tv = (TextView) rowView.findViewById(id);
                tv.setBackgroundColor(Color.parseColor("#151515"));

                holder.busList.add(tv);
            }

            rowView.setTag(holder);
        } else {
            // Every row uses the same layout, so any recycled row can be reused as it is.
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        //we actually have to update the view

        int idx=0;
        TextView tv;
        Stops stop = stopList.get(position);

        holder.stopID.setText((stop.getCode()));
        String sName = stop.getName();
        holder.stopName.setText(HtmlCompat.fromHtml("<b>" + sName +"</b>" +
                "<br /><small>small</small>"+
                "<br /><font color=red><small>other</small></font>"
                , HtmlCompat.FROM_HTML_MODE_LEGACY));

        //now the bus information
        for (BusRoutes b: stop.getBusAtStop()) {
           tv = holder.busList.get(idx);
           // Right-aligns the route number in three characters, so "7" becomes "  7".
           tv.setText(String.format(Locale.US, "%3s", b.getRouteNumber()));
           tv.setVisibility(View.VISIBLE);

           //at most 56 buses can be shown
           if (++idx > 55) {break;}
        }

        //blank out the rest of the last row, then hide the remaining rows
        if ( idx<56) {
            int count=0;
            // Fills blanks up to the next multiple of 8. For example, idx = 10 blanks cells 10 to
            // 15 (count 6) and hides 16 to 55, while idx = 0 or 8 adds no blanks.
            for (int i=idx; i % 8 != 0; i++) {
                tv = holder.busList.get(i);
                tv.setVisibility(View.VISIBLE);
                tv.setText("");
                ++count;
            }

            for(int i=idx+count;i<56;i++) {
                holder.busList.get(i).setVisibility(View.GONE);
            }
        }

        // Favourite stops show a green F, and the others get a space so that a recycled row loses
        // its marker.
        if (stop.isFavorite()) {
            holder.favStop.setText("F");
            holder.favStop.setTextColor(Color.parseColor("#00FF00")); //Green
        } else {
            holder.favStop.setText(" ");
        }

        return rowView;
    }
}
