/*
 * Binds each service update to a list row that shows its title and up to three lines of bus-number
 * badges for the routes it affects. getView reuses rows through a ViewHolder stored as the view
 * tag. It sets one fixed badge width from a measured "999" label and uses the model's screenPixels
 * to decide how many badges fit on a line. A badge turns yellow when either direction of its route
 * is a favourite, and badges that would need a fourth line are dropped.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ServiceUpdateAdapater extends ArrayAdapter<ServiceUpdateInfo> {
    private final Context context;
    private final List<ServiceUpdateInfo> updates;
    private  LayoutInflater mInflater;

    public ServiceUpdateAdapater(Context context,  List<ServiceUpdateInfo> updates) {
        // The layout and text view ids passed to ArrayAdapter only matter to its default getView,
        // which this class replaces.
        super(context, R.layout.serviceupdatecell, R.id.title, updates);


        this.context = context;
        this.updates = updates;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if(convertView == null)
        {
            rowView = mInflater.inflate( R.layout.serviceupdatecell, parent, false );
            holder = new ViewHolder();
            holder.title = (TextView) rowView.findViewById( R.id.updatetitle );
            // Four slots let the rows be indexed 1 to 3 to match the busaffected1..3 ids; slot 0
            // stays null.
            holder.busList = new LinearLayout[4];
            for(int i=1; i<=3; i++) {
                // getResourceId turns ("busaffected", 2) into the id named busaffected2.
                int id = getResourceId("busaffected", i);
                holder.busList[i] = (LinearLayout) rowView.findViewById(id);
            }
            rowView.setTag(holder);

        }
        else
            holder = (ViewHolder)rowView.getTag();



        ServiceUpdateInfo update = updates.get(position);
        holder.title.setText(update.title);
        TextView mTextView = new TextView(context);
        mTextView.setText("999");
        mTextView.measure(0,0);
        mTextView.setTextSize(12);
        mTextView.setBackgroundResource(R.drawable.rectangleoutline);
        // Every badge gets this width, so badges of different route names line up in columns.
        int w = mTextView.getMeasuredWidth();
        // Example: screenPixels 1080, w 90 and 5 dp = 15 px at density 3 give 1080 / 105 = 10.28,
        // which truncates to 10, minus 1 gives n = 9.
        int n = (int) ((double)DataModel.getInstance().screenPixels / (double)(w+ convertToPx(5))) - 1;
        // n is the number of items that can fit on the line, less one.
        String busAffects[] = update.busRoutesAffected;

        // A recycled row may still show lines from an earlier update, so all three lines are
        // hidden before any are reopened.
        for(int i=1; i<=3; i++)
            holder.busList[i].setVisibility(View.GONE);
        if(busAffects!=null && busAffects.length>0) {
            int col = 100;
            int row = 0;
            for(String busname: busAffects) {
                busname = busname.trim();
                // A route counts as a favourite if either direction is one; a direction missing
                // from the model is only logged.
                final BusRoutes routeDirection0 = DataModel.getInstance().getBusFromDirection(busname, 0);
                final BusRoutes routeDirection1 = DataModel.getInstance().getBusFromDirection(busname, 1);
                boolean isFavorite = false;
                if(routeDirection0 != null)
                    isFavorite = routeDirection0.isFavorite();
                else
                    System.out.println("no such route");
                if(routeDirection1 != null)
                    isFavorite = isFavorite || routeDirection1.isFavorite();
                else
                    System.out.println("no such route");

                if(col > n) {
                    row++;
                    if(row > 3)
                        return rowView;
                    else {
                        holder.busList[row].setVisibility(View.VISIBLE);
                        // Recycled lines keep their old badges, so they are cleared before new
                        // badges are added.
                        holder.busList[row].removeAllViews();
                    }
                    col = 0;
                }
                TextView textView = new TextView(context);
                textView.setText(busname);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(12);
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.rectangleoutline);

                if(isFavorite)
                    textView.setTextColor(Color.YELLOW);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.width = w;
                int rightMargin = 5;
                params.setMargins(0,0, rightMargin,0);
                textView.setLayoutParams(params);
                holder.busList[row].addView(textView);
                col++;
            }
        }

        return rowView;
    }


    /**
     * Builds the name by appending the index and looks it up among the app package's id resources;
     * getIdentifier returns 0 when no such name exists.
     */
    private int getResourceId(String id, int idx) {
        id += Integer.toString(idx);
        return context.getResources().getIdentifier(id, "id", context.getPackageName());
    }
    /**
     * Converts dp to pixels with the display density and truncates the result, so 5 dp at density
     * 2 gives 10.
     */
    private int convertToPx(int dp)
    {
        Resources r = context.getResources();
        float px = dp;

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                px,
                r.getDisplayMetrics());
    }

    /**
     * Caches the title view and the badge lines of one row, so a recycled row needs no
     * findViewById calls.
     */
    static class ViewHolder
    {
        TextView       title;
        LinearLayout[] busList;
    }
}
