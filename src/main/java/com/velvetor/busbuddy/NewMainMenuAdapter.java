/*
 * Builds the main-menu list rows from MainMenuDescriptor items of type "bus", "trip" or "stop",
 * reusing a recycled row only when its ViewHolder tag names the same type. Bus rows show the route
 * image and an out-of-service note, and trip rows show origin and destination text. Stop rows show
 * the stop code, name, an optional description and up to 16 favourite routes, each with one table
 * row of up to three arrival times. The 16 route slots of the stop layout are found by composing
 * ids such as "stoptimes1", resolving them with getResourceId and caching them in the holder, so
 * later binds only update content.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

public class NewMainMenuAdapter extends ArrayAdapter<MainMenuDescriptor> {


    /**
     * The same list handed to ArrayAdapter, so the adapter's item count and
     * menuItems.get(position) index the same descriptors.
     */
    List <MainMenuDescriptor> menuItems;

    LayoutInflater mInflater;
    Context context;

    public NewMainMenuAdapter(Context context, List<MainMenuDescriptor> items)
    {
        super(context, R.layout.list_item, R.id.label, items);

        this.context = context;
        this.menuItems = items;
        this.mInflater = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        BusRoutes route;
        Stops stop;

        String rowType = menuItems.get(position).getTypeOfItem();
        ViewHolder holder;
        View  v = convertView;

        // A recycled view is used only if its holder type matches this row. A "stop" layout handed
        // to a "bus" row is inflated afresh, because the holder lacks the bus views.
        if (( convertView == null) || (!(((ViewHolder) v.getTag()).type.equals(rowType))))
        {
            holder = new ViewHolder();
            holder.type = rowType;
            if (rowType.equals("bus"))
            {
                v = mInflater.inflate(R.layout.bus_entry, parent, false);
                holder.busNameNumber = (ImageView) v.findViewById(R.id.busnamenumber);
                holder.otherInfo = (TextView)v.findViewById(R.id.routedirection);
                holder.favIcon = (ImageView) v.findViewById(R.id.favicon);
            }
            if (rowType.equals("trip"))
            {
                v = mInflater.inflate(R.layout.mainmenutrip, parent, false);
                holder.origin = (TextView)v.findViewById(R.id.origin);
                holder.destination = (TextView)v.findViewById(R.id.destination);
            }
            if (rowType.equals("stop"))
            {
                v = mInflater.inflate(R.layout.mainmenu_stoptimes_table, parent, false);

                holder.stopID = (TextView) v.findViewById(R.id.stopid);
                holder.stopName = (TextView)v.findViewById(R.id.stopname);
                holder.description = (TextView)v.findViewById(R.id.favdescription);
                holder.stopName.setTextColor(Color.parseColor("#ffffff"));
                holder.stopID.setTextColor(Color.parseColor("#ffffff"));

                // The arrays hold 20 entries, but the loop below fills only indexes 0 to 15. Every
                // later access is capped at 16 routes.
                holder.routes = new ImageView[20];
                holder.stopTimes = new TableLayout[20];
                holder.bm = new Bitmap[20];
                holder.busName = new TextView[20];
                holder.gpsindicator = new ImageView[20];
                // Slot n (1 to 16) resolves ids such as "buslistimage3", "stoptimes3", "busname3"
                // and "gpsindicator3" for n = 3, and stores them at index n-1.
                for (int rnum = 1; rnum <= 16; rnum++)
                {
                    int res1 = getResourceId("buslistimage", rnum);
                    int res3 = getResourceId("stoptimes", rnum);

                    int res5 = getResourceId("busname", rnum);
                    int res6= getResourceId("gpsindicator", rnum);


                    ImageView routeImage = (ImageView) v.findViewById(res1);
                    holder.routes[rnum-1] = routeImage;

                    TableLayout theTable = (TableLayout) v.findViewById(res3);
                    holder.stopTimes[rnum-1] = theTable;


                    holder.busName[rnum-1] = (TextView) v.findViewById(res5);

                    holder.gpsindicator[rnum-1] = (ImageView)v.findViewById(res6);



                }
            }



            // The holder is attached once, at inflation. Recycled rows read it back in the else
            // branch and in the type check above.
            v.setTag(holder);
        }
        else
            holder = (ViewHolder) v.getTag();
        if (rowType.equals("bus"))
        {
            // The favourite icon is always hidden on bus rows. otherInfo is reset to empty text
            // for routes in service so that a recycled row does not keep "Not in service".
            holder.favIcon.setVisibility(View.GONE);

            route = menuItems.get(position).getFavBusRoute();
            if (!route.isInService())
                holder.otherInfo.setText("Not in service");
            else
                holder.otherInfo.setText("");

            Bitmap bm1 = route.getBusRouteImage(context);  // view bus for routename
            holder.busNameNumber.setImageBitmap(bm1);



        }
        if (rowType.equals("trip"))
        {

            // Both ends of the trip plan are turned into display text by
            // Utility.getLocationString.
            holder.origin.setText(Utility.getLocationString(menuItems.get(position).getTripPlan().getOrigin()));
            holder.destination.setText(Utility.getLocationString(menuItems.get(position).getTripPlan().getDestination()));


        }
        if (rowType.equals("stop"))
        {

            stop = menuItems.get(position).getFavBusStop();
            // A null stop returns the view without binding, so its widgets keep whatever a
            // previous row left in them.
            if (stop == null)
            {
                System.out.println("BUG: null stop in mainmenuadapater");
                return v;
            }

            holder.stopID.setText(stop.getCode());
            holder.stopID.setBackgroundResource(R.drawable.stopbackgroundn);


            holder.stopID.setGravity(Gravity.CENTER);
            holder.stopID.setTypeface(null, Typeface.BOLD);


            String name = stop.getName();
            holder.stopName.setText(name);
            holder.stopName.setTypeface(null, Typeface.BOLD);

            String description = stop.getFavDescription();
            // The description starts hidden on every bind and is shown in yellow only when
            // non-empty, clearing text left by a recycled row.
            holder.description.setVisibility(View.GONE);
            if (!((description==null) || (description.length() == 0)))
            {
                holder.description.setTextColor(Color.YELLOW);
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            }

            SortedFavBusList busList;

            busList = stop.getSortedFavBusList();

            int rnum = 0;
            for (BusRoutes busroute : busList)
            {
                // Routes past the sixteenth are dropped, because the layout has only 16 slots.
                if (rnum > 15) break;

                ImageView routeImage = holder.routes[rnum];

                // Example: position 2 and the third route (rnum 2) give tag 203. Values stay
                // distinct because rnum never exceeds 15.
                int tagNumber = (position*100) + (rnum)+1;

                routeImage.setTag(tagNumber);

                Bitmap bm = Utility.busRouteImageWithSize(busroute, null, context,  2, true);


                Bitmap bm1 = Utility.busNumImage(busroute, context);

                holder.busName[rnum].setText(busroute.getRouteName());
                holder.busName[rnum].setVisibility(View.VISIBLE);
                // The GPS indicator follows the stop-wide isGPSTimeRequested flag, so every shown
                // route on a stop gets the same setting.
                if (stop.isGPSTimeRequested()) {
                    holder.gpsindicator[rnum].setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.gpsindicator[rnum].setVisibility(View.GONE);
                }
                routeImage.setImageBitmap(bm1);
                routeImage.setVisibility(View.VISIBLE);




                TableLayout tl = holder.stopTimes[rnum];
                // A recycled table still holds rows from its last bind. Clearing it first keeps
                // exactly one row per bind.
                tl.removeAllViews();
                tl.setVisibility(View.VISIBLE);
                tl.setTag(tagNumber);


                SpannableString span = new SpannableString("");
                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(new TableRow.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each route shows three columns. shouldShow[rnum][x] decides whether column x
                // holds an arrival time or a blank placeholder.
                for (int x = 0; x < 3; x++) {
                    if (menuItems.get(position).shouldShow[rnum][x] == true) {

                        int nextBusArrival = 0;
                        try {
                            // Arrival text that is not a number, including null, is shown as 0
                            // rather than failing the row.
                            nextBusArrival = Integer.parseInt(menuItems.get(position).getNextBusArrival(rnum, x));
                        } catch (NumberFormatException ex) {
                            nextBusArrival = 0;
                        }
                        TextView valTextView = new TextView(context );
                        boolean isgps = menuItems.get(position).isGPS(rnum, x);
                        span = Utility.formatTimeArrivalForMainMenu(nextBusArrival, menuItems.get(position).isGPS(rnum, x));
                        valTextView.setText(span);
                        // The time is 60 pixels wide with weight 6, against weight 1 for the GPS
                        // badge beside it, and the whole cell is right-aligned.
                        valTextView.setLayoutParams(new LinearLayout.LayoutParams(
                                60,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 6));
                        LinearLayout ll = new LinearLayout(context);
                        ll.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ll.setOrientation(LinearLayout.HORIZONTAL);

                        ll.setGravity(Gravity.RIGHT);

                        valTextView.setTextSize(15);
                        valTextView.setGravity(Gravity.RIGHT);

                        valTextView.setTextColor(Color.WHITE);
                        ll.addView(valTextView);

                        TextView valTextView2 = new TextView(context);
                        valTextView2.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup .LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        valTextView2.setBackgroundResource(R.drawable.gps_main_menu);
                        valTextView2.setTextColor(Color.WHITE);
                        valTextView2.setGravity(Gravity.CENTER);
                        valTextView2.setText("GPS");
                        valTextView2.setTextSize(8);

                        // INVISIBLE, rather than GONE, keeps the badge's space, so times line up
                        // whether or not they come from GPS.
                        if (!isgps)
                            valTextView2.setVisibility(View.INVISIBLE);
                        ll.addView(valTextView2);


                        tableRow.addView(ll, new TableRow.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                    } else {
                        // A blank 60-pixel cell holds the column width when this time is not
                        // shown, so the later columns do not shift left.
                        TextView valTextView = new TextView(context);
                        valTextView.setText(" ");
                        valTextView.setLayoutParams(new TableRow.LayoutParams(
                                60,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        tableRow.addView(valTextView);
                        valTextView.setTextSize(14);

                    }
                }
                holder.stopTimes[rnum].addView(tableRow, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));


                rnum += 1;


            }
            // Hides the slots left unused. Example: 3 routes leave rnum at 3, so rnum1 runs from 4
            // to 16 and hides indexes 3 to 15 that a recycled row may still show.
            for (int rnum1 = rnum+1; rnum1 <= 16; rnum1++)
            {

                holder.stopTimes[rnum1-1].setVisibility(View.GONE);
                holder.routes[rnum1-1].setVisibility(View.GONE);
                holder.busName[rnum1-1].setVisibility(View.GONE);
                holder.gpsindicator[rnum1-1].setVisibility(View.GONE);


            }

        }
        return v;
    }



    /**
     * Joins the name and number, for example ("stoptimes", 3) gives "stoptimes3", then looks that
     * id up in this app's package. An unknown name yields 0.
     */
    private int getResourceId(String name, int num)
    {
        String idName = name+num;

        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }




    /**
     * Caches the child views of one inflated row. type records which layout was inflated, and only
     * the fields for that type are filled.
     */
    static class ViewHolder {
        TextView stopID;
        TextView stopName;
        TextView description;
        ImageView favIcon;
        ImageView busNameNumber;
        TextView otherInfo;
        TextView origin;
        TextView destination;
        String type;
        TableLayout [] stopTimes;
        ImageView [] routes;
        TextView [] busName;
        ImageView [] gpsindicator;
        Bitmap [] bm;
        ConstraintLayout placeForTimes;
    }

    /**
     * Inflates one stoptime_cell and adds its stoptimecell layout to holder.placeForTimes, which
     * must already be set. The looked-up image and name views are not stored.
     */
    private void addViews(ViewHolder holder)
    {
        View stopTimeCell = mInflater.inflate(R.layout.stoptime_cell, null);
        ConstraintLayout stopTimeConstraint = (ConstraintLayout) stopTimeCell.findViewById(R.id.stoptimecell);
        holder.placeForTimes.addView(stopTimeConstraint);

        ImageView busListImage = (ImageView) stopTimeCell.findViewById(R.id.buslistimage);
        TextView busName = (TextView) stopTimeCell.findViewById(R.id.busname);

    }

}
