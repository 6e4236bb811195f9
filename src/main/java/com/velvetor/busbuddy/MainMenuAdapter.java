/*
 * Renders main menu rows for three kinds of MainMenuDescriptor, chosen by its type string: "bus",
 * "trip" and "stop". getView reuses a recycled row only when its ViewHolder was built for the same
 * type. Otherwise it inflates that type's layout and caches the child views in a new holder. It
 * then fills the views from the descriptor. Stop rows show up to 16 favourite routes that are also
 * served at the stop, each with a route image and up to three arrival times read from the
 * descriptor's tables by slot number.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainMenuAdapter extends ArrayAdapter<MainMenuDescriptor> {
    Context context;
    LayoutInflater mInflater;
    List<MainMenuDescriptor> menuItems;

    /**
     * getView below inflates its own layouts for each row type instead of using list_item.
     */
    public MainMenuAdapter(Context context, List<MainMenuDescriptor> menuItems) {
        super(context, R.layout.list_item, R.id.label, menuItems);
        this.context = context;
        this.menuItems = menuItems;

        //get an inflator for performance
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    //inner class for efficiency
    static class ViewHolder {
        ImageView busNameNumber;
        ImageView favIcon;
        TextView otherInfo;

        TextView stopID;
        TextView stopName;
        /**
         * These arrays are sized 20, but getView fills only slots 0 to 15, one for each route
         * image and time view in the stop layout.
         */
        ImageView[] routes;
        TextView[] stopTimes;
        Bitmap[] bm;
        TextView description;

        //Trip menu items
        TextView origin;
        TextView destination;

        /**
         * This is the layout kind the holder was built for, and getView compares it before reusing
         * a recycled row.
         */
        String type; //what item is this?
    }

      public View getView(int position, View convertView, ViewGroup parent) {
          //what type of item are we dealing with?
          String typeOfItem = menuItems.get(position).getTypeOfItem();
          View rowView;

          ViewHolder holder;
          // A recycled row is reused only if it was built for the same type, because each type
          // inflates a different layout and the holder fields for the other types stay null.
          if ((convertView != null) && (((ViewHolder) convertView.getTag()).type.equals(typeOfItem))) {
              holder = (ViewHolder) convertView.getTag();
              rowView = convertView;
          } else {

                holder = new ViewHolder();
                holder.type = typeOfItem;

                //based on item, we create the layout
                //------------------------------------
                rowView = convertView;
                if (typeOfItem.equals("bus")) {
                    rowView = mInflater.inflate(R.layout.bus_entry, parent, false);

                    holder.busNameNumber = (ImageView) rowView.findViewById(R.id.busnamenumber);
                    holder.otherInfo = (TextView) rowView.findViewById(R.id.routedirection);
                    holder.favIcon = (ImageView) rowView.findViewById(R.id.favicon);
                }

                if (typeOfItem.equals("trip")) {
                    rowView = mInflater.inflate(R.layout.mainmenutrip, parent, false);
                    holder.origin=(TextView)rowView.findViewById(R.id.origin);
                    holder.destination=(TextView)rowView.findViewById(R.id.destination);
                }


                if (typeOfItem.equals("stop")) {
                    rowView = mInflater.inflate(R.layout.menumenunewstop, parent, false);

                    holder.stopID = (TextView) rowView.findViewById(R.id.stopid);
                    holder.stopName = (TextView) rowView.findViewById(R.id.stopname);
                    holder.description = (TextView) rowView.findViewById(R.id.favdescription);

                    // Colours and, below, text sizes are set only when the row is created, so they
                    // carry over whenever the row is reused.
                    holder.stopName.setTextColor(Color.parseColor("#ffffff"));
                    holder.stopID.setTextColor(Color.parseColor("#ffffff"));

                    holder.routes = new ImageView[20];
                    holder.stopTimes = new TextView[20];
                    holder.bm = new Bitmap[20];

                    // Each pass resolves ids by name, so i = 3 looks up buslistimage3 and
                    // stoptimes3 and stores them in slot 2.
                    for (int i = 1; i <= 16; i++) {
                        int routeImage = getResourceId("buslistimage", i);
                        int resourceID = getResourceId("stoptimes", i);

                        //must create and set a reference to each image/text view to save rendering time
                        holder.routes[i - 1] = (ImageView) rowView.findViewById(routeImage);

                        holder.stopTimes[i - 1] = (TextView) rowView.findViewById(resourceID);
                        holder.stopTimes[i - 1].setTextSize(14);
                    }
                }

            rowView.setTag(holder);
        }

        if  (typeOfItem.equals("bus")) {
            //indicate this is the bus section
            holder.favIcon.setVisibility(View.GONE);

            BusRoutes bus = menuItems.get(position).getFavBusRoute();

            // A recycled row keeps its old text, so the empty-string branch is needed to clear an
            // earlier "Not in service".
            if (bus.isInService() == false) {
                holder.otherInfo.setText("Not in service");
            } else {
                holder.otherInfo.setText("");
            }

            Bitmap logo = bus.getBusRouteImage(context);
            holder.busNameNumber.setImageBitmap(logo);

        }

        if  (typeOfItem.equals("trip")) {
           holder.origin.setText( Utility.getLocationString(menuItems.get(position).getTripPlan().getOrigin()));
           holder.destination.setText(Utility.getLocationString(menuItems.get(position).getTripPlan().getDestination()));
        }


        if (typeOfItem.equals("stop")) {
            int index;
            Stops stop = menuItems.get(position).getFavBusStop();

            if (stop == null) { //BUG
                System.out.println("BUG: null stop in mainmenuadapater");
                return rowView;
            }
            //get the stop number
            holder.stopID.setText(stop.getCode());
            holder.stopID.setBackgroundResource(R.drawable.stopbackgroundn);
            holder.stopID.setGravity(Gravity.CENTER);
            holder.stopID.setTypeface(null, Typeface.BOLD);

            holder.stopName.setText(stop.getName());
            holder.stopName.setTypeface(null, Typeface.BOLD);

            String desc = stop.getFavDescription();
            // The description is hidden first so that a recycled row which showed one loses it
            // when this stop has none; a null or empty description keeps it hidden.
            holder.description.setVisibility(View.GONE);
            if (desc != null && desc.length() !=0) {
                holder.description.setTextColor(Color.YELLOW);
                holder.description.setText(desc);
                holder.description.setVisibility(View.VISIBLE);
            }

            List<BusRoutes> favRoutes = new ArrayList<BusRoutes>();
            favRoutes.addAll(stop.getFavBusList());

            //we only want to test valid routes
            index = 0;
            // index counts only the routes that pass the at-stop check, so the descriptor's
            // arrival tables must be filled under the same filtered slot numbers that are read
            // below.
            for (BusRoutes route : favRoutes) {
                //is this route allowed?
                if (!stop.getBusAtStop().contains(route)) {
                    continue;
                }

                // At most 16 routes fit, matching slots 0 to 15 that were looked up when the row
                // was created.
                if (index > 15) { //we've had enough!
                    break;
                }

                //show the image and default text
                holder.routes[index].setTag(position*100 + index + 1);


                Bitmap bmt = Utility.busRouteImageWithSize(route, null, context, 2, true);

                holder.routes[index].setImageBitmap(bmt);
                holder.routes[index].setVisibility(View.VISIBLE);

                //now set the times
                holder.stopTimes[index].setVisibility(View.VISIBLE);
                // The image and time tags encode the row and a 1-based slot as position*100 +
                // index + 1. For example, position 3 with index 4 gives 305, and the values stay
                // distinct because index never passes 15.
                holder.stopTimes[index].setTag(position*100+index+1);
                SpannableString displayTimes = new SpannableString("");
                Spanned st;
                // Up to three arrivals per route are appended in order, and entries whose
                // shouldShow flag is false are skipped, so the text can end up empty.
                for(int ii=0;ii<3;ii++) {

                    if (menuItems.get(position).shouldShow[index][ii]) {
                        int time;
                        //check for an exception
                        try {
                            // A null or non-numeric arrival string throws NumberFormatException
                            // and is formatted as 0.
                            time = Integer.parseInt(menuItems.get(position).getNextBusArrival(index,ii));
                        } catch (NumberFormatException nfe){ time = 0;}

                        st = Utility.formatTimeArrivalForMainMenu(time, menuItems.get(position).isGPS(index,ii));
                        // TextUtils.concat keeps the spans of each piece, so styling from
                        // formatTimeArrivalForMainMenu survives the join.
                        displayTimes = new SpannableString(TextUtils.concat(displayTimes, st));
                    }
                }
                holder.stopTimes[index].setText(displayTimes, TextView.BufferType.SPANNABLE);;

                index++;
            }

            //lets hide the rest
            for (int h=index+1;h<=16;h++) {
                holder.stopTimes[h-1].setVisibility(View.GONE);
                holder.routes[h-1].setVisibility(View.GONE);
            }

            return rowView;

        } //end of stop header

        return rowView;
    }

    /**
     * Builds a name such as stoptimes5 and resolves it to a view id in this app's package;
     * getIdentifier returns 0 when no such id exists.
     */
    private int getResourceId(String baseName, int index) {
        String resourceName;
        resourceName = (baseName + index);
        return context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
    }

}
