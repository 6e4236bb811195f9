/*
 * List adapter for bus stops, with two modes set by the constructor flag. The all-stops mode uses
 * the allstopdetailbitmap row and copies the list it is given. The other mode uses
 * stopdetailwithbitmap, shares the caller's list and also shows bus arrival times. Rows draw the
 * stop code, name, favourite marker and a bitmap of the buses serving the stop. Filtering reads
 * from allStops and rewrites stopList in place, and the count, items and rows all come from
 * stopList, so the visible rows are whatever the last filter left there.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StopDetailAdapter extends ArrayAdapter<Stops> implements Filterable {
    LayoutInflater mInflater;
    /**
     * stopList holds what the rows show; allStops is the source the filter searches.
     */
    private List<Stops> stopList,allStops;
    private final Context context;
    private Filter stopFilter;

    private boolean showAllStops;

    public StopDetailAdapter(Context context, List<Stops> values, boolean flag) {
        super(context, R.layout.newstopdetail,R.id.stopid,values);
        showAllStops=flag;
        this.context=context;
            // In all-stops mode the copy means that clearing and refilling stopList leaves the
            // caller's list untouched; in the other mode stopList and allStops are the same
            // object, so a change made through either is seen through both.
            if (showAllStops) {
                stopList = new ArrayList<>();
                stopList.addAll(values);
            } else {
                stopList =values;
            }

        allStops = values;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Swaps in new data under the same copy-or-share rule as the constructor; it does not notify,
     * so the list redraws only after notifyDataSetChanged is called.
     */
    public void initData(List<Stops> newlist){
        if (showAllStops) {
            stopList = new ArrayList<>();
             stopList.addAll(newlist);
        } else {
            stopList =newlist;
        }

        allStops=newlist;

    }
    @Override
    public int getCount() {

        return stopList.size();
    }

    @Override
    public Stops getItem(int position) {
        return stopList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return stopList.get(position).hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Each row's view lookups run once, when the row is inflated, and are cached in its tag
        // for reuse. The flag never changes after construction, so one adapter only recycles rows
        // of its own layout.
        if (convertView == null) {
            holder = new ViewHolder();

            if (showAllStops==false) {
                convertView=mInflater.inflate(R.layout.stopdetailwithbitmap, viewGroup, false);
            } else {
                convertView=mInflater.inflate(R.layout.allstopdetailbitmap, viewGroup, false);
            }

            holder.favouriteIcon = (ImageView) convertView
                    .findViewById(R.id.favicon);
            holder.stopID = (TextView) convertView.findViewById(R.id.stopid);
            holder.stopID.setBackgroundResource(R.drawable.stopbackgroundn);
                holder.stopID.setBackgroundResource(R.drawable.bus_stop_background);
                holder.stopID.setTextColor(Color.parseColor("#ffffff"));
            holder.stopName = (TextView) convertView.findViewById(R.id.stopName);
            holder.stopName.setLines(1);
            holder.stopName.setTextColor(Color.parseColor("#ffffff"));
            if (showAllStops==false) {
                holder.busTimeArrival = (TextView) convertView.findViewById(R.id.busarrivaltime);
                holder.busTimeArrival.setTextColor(Color.parseColor("#DDDDDD"));
                holder.busView = (ImageView) convertView.findViewById(R.id.busview);
            } else {

                holder.busView = (ImageView) convertView.findViewById(R.id.busnameimage);
            }


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final Stops p = getItem(i);

            // Transitway stops get their own background and a second line reading "Transit" under
            // the code, e.g. code 3010 shows as "3010" above "Transit".
            if(!p.isTransitway) {
                holder.stopID.setBackgroundResource(R.drawable.bus_stop_background);
                holder.stopID.setText(p.getCode());
            } else {
                holder.stopID.setBackgroundResource(R.drawable.bus_stop_transitway_backgroup);
                holder.stopID.setText(p.getCode()+ "\nTransit");
            }

        holder.stopName.setText(p.getName());
        //Show arrivaltime if it exists
        if (showAllStops == false) {
            if (p.isBusArrivalTimeValid()) {
                holder.busTimeArrival.setText(p.getBusArrivalTime());
                p.GPSarrivalTime.length();
                holder.busTimeArrival.setVisibility(View.VISIBLE);
            } else {
                holder.busTimeArrival.setText("");
                holder.busTimeArrival.setVisibility(View.GONE);
            }
        }
        // INVISIBLE keeps the icon's space in the row, so the layout does not shift between
        // favourite and other stops.
        if (p.isFavorite()) {
            holder.favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favouriteIcon.setVisibility(View.INVISIBLE);
        }
        // Highlight the favorite buses

        holder.busView.setVisibility(View.GONE);
        // busView was hidden just above and is shown again only when the stop has buses, because a
        // recycled row may still carry the previous stop's image.
        List<BusRoutes> busList = p.getBusAtStop();
        if (busList.size() > 0) {
            holder.busView.setVisibility(View.VISIBLE);
            if (showAllStops==false || showAllStops==true){
                // The row's earlier bitmap is passed to Utility.busStopDetail and the returned one
                // is kept in the holder, so each recycled row keeps its own bitmap.
                holder.bitmap = Utility.busStopDetail(busList, holder.bitmap, 0.6f, context);
                holder.busView.setImageBitmap(holder.bitmap);
                // In arrival mode each selected bus resets the favourite icon by whether the
                // stop's favourite bus list contains it. When several buses are selected, the last
                // one in busList decides, overriding the isFavorite result above.
                for (BusRoutes b: busList) {

                   if (b.isSelectedBus() && showAllStops==false) {
                       if (p.getFavBusList().contains(b)) {

                           holder.favouriteIcon.setVisibility(View.VISIBLE);
                       } else {
                           holder.favouriteIcon.setVisibility(View.INVISIBLE);
                       }
                   }
                }

            }


        }

        return convertView;
    }



    @Override
    public Filter getFilter() {
        if (stopFilter == null) {
            stopFilter = new StopFilter();
        }
        return stopFilter;
    }

    static class ViewHolder {
        ImageView favouriteIcon,busView;
        TextView stopName,stopID,
                busTimeArrival,
                GPSbusTimeArrival,
                favStop;
        Bitmap bitmap;
    }

    private class StopFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty or null query restores every stop in allStops.
            if (constraint == null || constraint.length() == 0) {
                results.values = allStops;
                results.count = allStops.size();
            } else {
                List<Stops> valueList = new ArrayList<Stops>();
                for (Stops p : allStops) {
                    String s = p.getName().toUpperCase();

                    // Removes each run of whitespace directly followed by '/' or '-', along with
                    // that sign, from both name and query, e.g. "BANK - SOMERSET" becomes "BANK
                    // SOMERSET" and the query "bank - som" becomes "BANK SOM", which it contains.
                    s = s.replaceAll("\\s+[/-]", "");
                    String t = constraint.toString().toUpperCase();
                    t = t.replaceAll("\\s+[/-]", "");

                    // A stop matches if its code contains the upper-cased query, its unchanged
                    // name contains it (so the name's case must match), or the normalized name
                    // contains the normalized query.
                    if (p.getCode().contains(constraint.toString().toUpperCase()) || p.getName().contains(constraint.toString().toUpperCase()) || s.contains(t)) {
                        valueList.add(p);
                    }
                }
                results.values = valueList;
                results.count = valueList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches clear stopList before any refill, so an empty result leaves no rows;
            // notifyDataSetChanged makes the ListView redraw from the new contents.
            if (results.count == 0) {

                stopList.clear();
                notifyDataSetChanged();
            } else {
               stopList.clear();
                stopList.addAll ((List<Stops>) results.values);
                notifyDataSetChanged();
            }
        }
    }
}
