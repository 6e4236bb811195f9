/*
 * Builds each main-menu list row from a MainMenuDescriptor whose type string, "bus", "trip" or
 * "stop", selects one of three layouts. getView reuses a row view only when the ViewHolder in its
 * tag has the same type; otherwise it inflates that type's layout and caches its child views in a
 * new holder. Stop rows are rebuilt on every call: each favourite route gets a fresh cell from
 * getTimeView. widthOfTimeValue picks a font size, column count and margin so the arrival times
 * fit beside the bus image and the stop code.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

public class TestMainMenuAdapater extends ArrayAdapter<MainMenuDescriptor> {
    Context context;
    LayoutInflater mInflater;

    /**
     * The same list handed to ArrayAdapter; getView reads each row's data by position from this
     * reference.
     */
    List<MainMenuDescriptor> menuItems;
    /**
     * Column layout reused for stop rows when set; while it is null, getView computes one for each
     * route row from that row's free width.
     */
    private Measurements measurements = null;


    public TestMainMenuAdapater(Context context, List<MainMenuDescriptor> objects) {
        super(context, R.layout.list_item, R.id.label, objects);
        this.context = context;
        this.menuItems = objects;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String type = menuItems.get(position).getTypeOfItem();
        ViewHolder holder = null;
        // A recycled view is reused only when its holder's type matches this row's type, because a
        // holder made for another type lacks this type's view fields.
        if (convertView == null || !((ViewHolder) convertView.getTag()).type.equals(type)) {
            holder = new ViewHolder();
            holder.type = type;
            if (type.equals("bus")) {

                convertView = mInflater.inflate(R.layout.bus_entry, parent, false);

                holder.busNameNumber = (ImageView) convertView.findViewById(R.id.busnamenumber);
                holder.otherInfo = (TextView) convertView.findViewById(R.id.routedirection);
                holder.favIcon = (ImageView) convertView.findViewById(R.id.favicon);
            }
            if (type.equals("trip")) {
                convertView = mInflater.inflate(R.layout.mainmenutrip, parent, false);
                holder.origin = (TextView) convertView.findViewById(R.id.origin);
                holder.destination = (TextView) convertView.findViewById(R.id.destination);
            }
            if (type.equals("stop")) {
                convertView = mInflater.inflate(R.layout.test_mainmenu_stoptimes, parent, false);
                holder.stopID = (TextView) convertView.findViewById(R.id.stopid);
                holder.stopName = (TextView) convertView.findViewById(R.id.stopname);
                holder.description = (TextView) convertView.findViewById(R.id.favdescription);
                holder.placeForTimes = convertView.findViewById(R.id.placefortimes);
                holder.stopName.setTextColor(Color.parseColor("#ffffff"));
                holder.stopID.setTextColor(Color.parseColor("#ffffff"));
            }

            // Storing the holder on the view lets a later call with this same view skip the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (type.equals("bus")) {
            holder.favIcon.setVisibility(View.GONE);

            BusRoutes busRoute = menuItems.get(position).getFavBusRoute();
            // A route in service clears the text a recycled row may still show.
            if (!busRoute.isInService()) holder.otherInfo.setText("Not in service");
            else holder.otherInfo.setText("");
            holder.busNameNumber.setImageBitmap(busRoute.getBusRouteImage(context));
        }
        if (type.equals("trip")) {
            holder.origin.setText(Utility.getLocationString(menuItems.get(position).getTripPlan().getOrigin()));
            holder.destination.setText(Utility.getLocationString(menuItems.get(position).getTripPlan().getDestination()));
        }
        if (type.equals("stop")) {
            // A recycled view still holds the previous row's cells, so they are removed first;
            // otherwise the new cells would be appended after them.
            holder.placeForTimes.removeAllViews();
            Stops favBusStop = menuItems.get(position).getFavBusStop();
            // Without a stop the row is returned at once, with its times area already emptied.
            if (favBusStop == null) {
                System.out.println("BUG: null stop in mainmenuadapater");
                return convertView;
            }
            holder.stopID.setText(favBusStop.getCode());
            holder.stopID.setBackgroundResource(R.drawable.stopbackgroundn);
            holder.stopID.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.stopID.setTypeface(null, Typeface.BOLD);
            holder.stopName.setText(favBusStop.getName());
            holder.stopName.setTypeface(null, Typeface.BOLD);
            String favDescription = favBusStop.getFavDescription();
            // The description is hidden first and shown again only for non-empty text, so a
            // recycled row never keeps an earlier stop's description.
            holder.description.setVisibility(View.GONE);
            if (favDescription != null && favDescription.length() != 0) {
                holder.description.setTextColor(Color.YELLOW);
                holder.description.setText(favDescription);
                holder.description.setVisibility(View.VISIBLE);
            }


            // measure(0, 0) passes an unspecified spec, so the measured width is the code's
            // natural width, which is needed before any layout pass has run.
            holder.stopID.measure(0, 0);       //must call measure!
            int measuredWidth = holder.stopID.getMeasuredWidth();

            List<BusRoutes> busList = favBusStop.getSortedFavBusList();

            int rowCount = 0;
            for (BusRoutes busRoute : busList) {
                // At most 16 route rows are built (rowCount 0 to 15); on reaching a 17th route the
                // row is returned with what has been added so far.
                if (rowCount > 15) return convertView;

                // Each route gets a freshly inflated cell, so its texts and visibilities start
                // from the layout's defaults rather than from an earlier row.
                ConstraintLayout timeView = getTimeView(holder);

                holder.placeForTimes.addView(timeView);

                ImageView busImage = timeView.findViewById(R.id.buslistimage);
                // The image and the cell share the tag position * 100 + rowCount + 1; for list
                // position 3 and its third route (rowCount 2) the tag is 303.
                busImage.setTag(position * 100 + rowCount + 1);
                Bitmap bitmap = Utility.busNumImage(busRoute, context);
                int busImageWidth = bitmap.getWidth();

                TextView busName = timeView.findViewById(R.id.busname);
                busName.setText(busRoute.getRouteName());
                busName.setVisibility(View.VISIBLE);

                busImage.setImageBitmap(bitmap);
                busImage.setVisibility(View.VISIBLE);

                //  Set tags
                int tag = position * 100 + rowCount + 1;
                ConstraintLayout stopTimeCell = timeView.findViewById(R.id.stoptimecell);
                stopTimeCell.setVisibility(View.VISIBLE);
                stopTimeCell.setTag(tag);

                int screenPixelsAvailable;
                // The width left for time columns is the screen width minus this route's bus
                // image, the stop code and 7 dp. For example, 1080 - 150 - 120 - 21 (if 7 dp is 21
                // px) leaves 789 px.
                screenPixelsAvailable = (int) DataModel.getInstance().screenPixels - busImageWidth - measuredWidth - (Utility.convertToPx(7, context));

                Measurements measurements = this.measurements;

                if (measurements == null)
                    measurements = widthOfTimeValue(screenPixelsAvailable);

                int width = measurements.textwidth;
                float fontsize = measurements.fontsize;
                int rightMargin = measurements.rightMargin;
                int columnCount = measurements.columns;

                for (int i = 0; i < 3; i++) {
                    int minutes = 0;
                    try {
                        // An arrival that does not parse as an integer leaves minutes at 0, and a
                        // negative value is clamped to 0 before formatting.
                        minutes = Integer.parseInt(menuItems.get(position).getNextBusArrival(rowCount, i));
                    } catch (NumberFormatException ignored) {
                    }

                    //  Remember i indexes the array 0 to 2, but resource names are 1 based
                    int time = getResourceId("time", i + 1);
                    int gpsavailable = getResourceId("gpsavailable", i + 1);

                    TextView timeText;
                    timeText = timeView.findViewById(time);
                    TextView gpsAvailable = timeView.findViewById(gpsavailable);  //  This actually the text "GPS"


                    // A slot shows a time only when the descriptor's shouldShow flag is set for
                    // this route row and slot, and the slot index is below the column count that
                    // fits.
                    if (menuItems.get(position).shouldShow[rowCount][i] && i < columnCount) {

                        boolean isGPS = menuItems.get(position).isGPS(rowCount, i);
                        int minutesText = (minutes < 0 ? 0 : minutes);

                        timeText.setText(Utility.formatTimeArrivalForMainMenu(minutesText, menuItems.get(position).isGPS(rowCount, i)));
                        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
                        timeText.setGravity(Gravity.RIGHT);
                        timeText.setTextColor(Color.WHITE);

                        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) timeText.getLayoutParams();
                        lp.width = width;
                        // Slots after the first get the computed margin on their left, which
                        // spreads the columns across the leftover width.
                        if (i > 0) lp.leftMargin = rightMargin;
                        timeText.setLayoutParams(lp);


                        gpsAvailable.setBackgroundResource(R.drawable.gps_main_menu);
                        gpsAvailable.setTextColor(Color.WHITE);
                        gpsAvailable.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        gpsAvailable.setText("GPS");
                        gpsAvailable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                        gpsAvailable.setPadding(10, 0, 10, 0);
                        // The GPS label is only made invisible, not removed, so the slot keeps its
                        // width either way; because the cell is new, nothing has to make it
                        // visible again.
                        if (!isGPS) {
                            gpsAvailable.setVisibility(View.INVISIBLE);
                        }


                    } else {
                        // Unused slots get blank text and fresh 60 px layout params, which also
                        // carry none of the slot's constraints.
                        timeText.setText(" ");
                        ConstraintLayout.LayoutParams constraintLayoutParams = new ConstraintLayout.LayoutParams(60, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        timeText.setLayoutParams(constraintLayoutParams);
                    }


                }

                rowCount++;
            }
        }
        return convertView;
    }

    /**
     * Maps a base name and a slot number to a view id by name, so ("time", 2) looks up the id
     * named time2; getIdentifier returns 0 when no such id exists.
     */
    private int getResourceId(String name, int i) {
        //  Remember i indexes the array 0 to 2, but resource names are 1 based
        String idName = name + i;
        Resources res = context.getResources();
        return res.getIdentifier(idName, "id", context.getPackageName());
    }

    /**
     * Inflates a stop-time cell with no parent, so the XML root's layout params are not applied;
     * wrap-content params are set in their place before the caller adds the cell.
     */
    private ConstraintLayout getTimeView(ViewHolder holder) {
        View view = mInflater.inflate(R.layout.stoptime_cell, null);
        ConstraintLayout timeView = view.findViewById(R.id.stoptimecell);
        timeView.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        return timeView;
    }

    /**
     * Finds the largest font size at which the formatted time text plus a GPS label fits in as
     * many columns as possible, trying three down to one. The size starts from the max-font-size
     * preference (18 when it is 0, at most 120) and drops by 0.5 until some column count passes
     * the test. The leftover width is then split evenly into a per-column margin.
     */
    private Measurements widthOfTimeValue(int screenPixelsAvailable) {
        TextView text = new TextView(context);

        // The slot width is measured on the text formatted for 119 minutes without GPS.
        String value = Utility.formatTimeArrivalForMainMenu(119, false);
        text.setText(value);

        TextView gpsAvailable = new TextView(context);
        gpsAvailable.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        gpsAvailable.setText("GPS");
        gpsAvailable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        gpsAvailable.setPadding(10, 0, 10, 0);
        gpsAvailable.measure(0, 0);
        int gpsAvailableLength = gpsAvailable.getMeasuredWidth();
        int minimumMargin = Utility.convertToPx(5, context);

        Measurements measurements = new Measurements();

        float maxFontSize = DataModel.getInstance().getPreferenceFloat(Constants.PREFERENCE_MAX_FONT_SIZE);
        if (maxFontSize == 0) maxFontSize = 18;
        if (maxFontSize > 120) maxFontSize = 120;
        boolean foundfontsize = false;
        do {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxFontSize);
            text.measure(0, 0);       //must call measure!
            int width = text.getMeasuredWidth();

            for (int columns = 3; columns > 0; columns--) {
                // A column count fits when the free width minus 10 dp exceeds, per column, the
                // time, the GPS label and the minimum margin together. With 789 px free, 10 dp as
                // 30 px, time 150, GPS 60 and margin 15, three columns need 675 < 759, so 3 is
                // chosen.
                if (screenPixelsAvailable - Utility.convertToPx(10, context) > (width + gpsAvailableLength) * columns + (minimumMargin * columns)) {
                    foundfontsize = true;
                    measurements.columns = columns;
                    break;
                }
            }
            if (foundfontsize == false) maxFontSize = maxFontSize - (float) 0.5;
            else {  //  success
                Utility.dpFromPx(width, context);

                //  How many columns will fit, and what's the margin
                int rightMarginAllColumns = (screenPixelsAvailable - Utility.convertToPx(10, context) - ((width + gpsAvailableLength) * measurements.columns));
                // Continuing the example, (759 - 210 * 3) / 3 gives a 43 px margin per column,
                // with integer division dropping the remainder.
                int rightMargin = rightMarginAllColumns / measurements.columns;

                measurements.fontsize = maxFontSize;
                measurements.textwidth = width;
                measurements.rightMargin = rightMargin;
            }


        } while (foundfontsize == false);

        return measurements;
    }

    /**
     * Child views of one row; only the fields for the holder's type are filled in, and type
     * decides whether a recycled view can be reused.
     */
    static class ViewHolder {
        TextView[] busName;
        TableLayout[] stopTimes;
        ImageView[] routes;
        ImageView[] gpsindicator;
        TextView stopID;
        TextView stopName;
        TextView destination;
        TextView origin;
        ImageView gpsIndicator;
        TextView description;
        TextView otherInfo;
        String type;
        Bitmap[] bm;
        ImageView favIcon;
        ImageView busNameNumber;
        LinearLayout placeForTimes;
    }

}
