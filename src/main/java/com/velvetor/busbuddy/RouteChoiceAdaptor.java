/*
 * Shows each planned trip, a list of TransitSteps, as one tripplanchoice row. An "overview" step
 * fills in the start time, the arrival time and the minute totals. Each other step takes the next
 * of up to six numbered columns, whose views are found at runtime from built id names such as
 * "top1" or "image3". Walk steps get the walking image and their duration, and bus steps get the
 * bus image, start and end text, and a route number label.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteChoiceAdaptor extends ArrayAdapter<ArrayList<TransitStep>> {
    Context context;
    ArrayList<ArrayList<TransitStep>> routeChoices;
    LayoutInflater mInflater;

    public RouteChoiceAdaptor(Context context,
                          ArrayList<ArrayList<TransitStep>> tripChoices) {
        super(context, R.layout.tripplanchoice, tripChoices);
        this.context = context;
        this.routeChoices = tripChoices;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and a fresh row is inflated on every call, so columns that this
        // trip leaves unused keep the layout's defaults instead of an earlier trip's steps.
        final View row = mInflater.inflate(R.layout.tripplanchoice, parent, false);
        TextView startTimeView = (TextView) row.findViewById(R.id.starttime);
        TextView arriveTimeView = (TextView) row.findViewById(R.id.arrivetime);
        TextView busTimeView = (TextView) row.findViewById(R.id.bustime);
        TextView walkTimeView = (TextView) row.findViewById(R.id.walktime);
        TextView waitTimeView = (TextView) row.findViewById(R.id.waittime);
        TextView totalTimeView = (TextView) row.findViewById(R.id.totaltime);
        startTimeView.setTextSize(18);
        startTimeView.setGravity(Gravity.CENTER_VERTICAL);
        startTimeView.setTextColor(Color.BLACK);
        arriveTimeView.setTextSize(18);
        arriveTimeView.setGravity(Gravity.CENTER_VERTICAL);
        arriveTimeView.setTextColor(Color.BLACK);

        int column = 1; // column for the next walk or bus step

        // Get next trip choice
        ArrayList<TransitStep> steps = routeChoices.get(position);
        // First step should be the overview
        for (TransitStep thisStep : steps) {
            System.out.println("Column = " + column);
            // Columns run from 1 to 6, so a seventh step and any after it are not shown.
            if (column > 6) {
                break;          // safety valve
            }
            String type = thisStep.stepType;
            // The overview uses no column, because continue skips the increment at the end of the
            // loop.
            if (type.equals("overview")) {  // overview should be first
                startTimeView.setText(thisStep.tripStart);
                arriveTimeView.setText(thisStep.tripEnd);
                // Converts seconds to whole minutes plus one: 600 gives 11 m, 59 gives 1 m and 0
                // gives 1 m.
                busTimeView.setText(String.format(Locale.US,"%d m", (thisStep.busTime.intValue() / 60) + 1));
                walkTimeView.setText(String.format(Locale.US,"%d m", (thisStep.walkingTime.intValue() / 60) + 1));
                // Waiting is the total minus walking and riding. With total 1800, walk 300 and bus
                // 900, the wait is 600 seconds, shown as 11 m.
                waitTimeView.setText(String.format(Locale.US,"%d m", ((thisStep.totalTime.intValue() - thisStep.walkingTime.intValue() - thisStep.busTime.intValue()) / 60) + 1));
                totalTimeView.setText(String.format(Locale.US,"%d m", (thisStep.totalTime.intValue() / 60) + 1));
                continue;
            }
            // Walk or bus step: look up the views of this column by name
            String idName = "top" + Integer.toString(column);
            // Example: in column 3 the names are "top3", "bottom3", "image3", "item3" and
            // "busnumber3".
            String bottomName = "bottom" + Integer.toString(column);
            String imageName = "image" + Integer.toString(column);
            String itemName = "item" + Integer.toString(column);
            String busnumberName = "busnumber" + Integer.toString(column);
            // getIdentifier returns 0 when no id has that name, and findViewById then finds
            // nothing, so the layout has to define every name for columns 1 to 6.
            int topID = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            int bottomID = context.getResources().getIdentifier(bottomName, "id", context.getPackageName());
            int imageID = context.getResources().getIdentifier(imageName, "id", context.getPackageName());
            int itemID = context.getResources().getIdentifier(itemName, "id", context.getPackageName());
            int busnumberID = context.getResources().getIdentifier(busnumberName, "id", context.getPackageName());

            RelativeLayout item = (RelativeLayout) row.findViewById(itemID);
            // Made visible for every non-overview step, whatever its type.
            item.setVisibility(View.VISIBLE);

            if (type.equals("walk")) {
                TextView topText = (TextView) row.findViewById(topID);
                // A walk step leaves the top text empty, shows walkTime under the image, and
                // removes the route number label from the layout.
                topText.setText("");
                setTextStyle(topText);

                ImageView busImage = (ImageView) row.findViewById(imageID);
                busImage.setImageResource(R.drawable.walknew);
                TextView walkLength = (TextView) row.findViewById(bottomID);
                walkLength.setText(thisStep.walkTime);
                setTextStyle(walkLength);

                TextView busNumberText = (TextView) row.findViewById(busnumberID);
                busNumberText.setVisibility(View.GONE);
            }
            if (type.equals("bus")) {
                ImageView busImage = (ImageView) row.findViewById(imageID);
                busImage.setImageResource(R.drawable.busforplanred);
                TextView topText = (TextView) row.findViewById(topID);
                topText.setText(thisStep.startAt);
                setTextStyle(topText);

                TextView bottomText = (TextView) row.findViewById(bottomID);
                bottomText.setText(thisStep.endAt);
                setTextStyle(bottomText);

                // At density 2.0, (int)(4 * 2.0 + 0.5) is 8, which setTextSize takes as scaled
                // pixels, so the label grows with screen density.
                float scale = getContext().getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (4*scale + 0.5f);
                TextView busNumber = (TextView) row.findViewById(busnumberID);
                busNumber.setVisibility(View.VISIBLE);
                busNumber.setText(thisStep.busNumber);
                busNumber.setTextSize(dpAsPixels);
                busNumber.setTextColor(Color.WHITE);
                busNumber.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            // Advances even for a step that is neither a walk nor a bus step, which leaves its
            // column visible but not filled.
            column++;
        }

        // Return the completed view to render on screen
        return row;
    }

    /**
     * Treats spt as a regular expression and gives every match a RelativeSizeSpan of newSize, so
     * 1.5 makes the matched text 50% larger. The Spannable passed in is changed in place and
     * returned.
     */
    public static Spannable increaseFontSize(Spannable original, String spt, float newSize) {
        Pattern pattern = Pattern.compile(spt);
        Matcher matcher = pattern.matcher(original);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            original.setSpan(new RelativeSizeSpan(newSize), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return original;
    }

    /**
     * Shared look for the column texts: 13sp bold black text, centred vertically. A null typeface
     * with BOLD selects the default family in bold.
     */
    private void setTextStyle(TextView tv) {
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(null, Typeface.BOLD);
    }
}
