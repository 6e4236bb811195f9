/*
 * Draws one list row per ColourScheme: five bus-number images coloured by that scheme, plus the
 * scheme name. It outlines the row whose id matches the COLOUR_KEY preference. Each row is
 * inflated once, and its image and text views are cached in a ViewHolder stored as the row's tag
 * for reuse.
 */
package com.velvetor.busbuddy.Screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.Utility;
import com.velvetor.busbuddy.model.ColourScheme;

import java.util.List;

public class SchemeAdapter extends ArrayAdapter<ColourScheme> {

    private final Context context;
    private LayoutInflater mInflater;
    private final List<ColourScheme> colours;

    public SchemeAdapter(Context context, List<ColourScheme> colours) {
        super(context, R.layout.colour_scheme_cell,  R.id.d1, colours);
        this.context = context;
        this.colours = colours;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        ViewHolder holder;
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.colour_scheme_cell, parent, false);
            // configure view holder

            holder = new ViewHolder();
            // The five image views are found by name, d1 to d5, through getResourceId rather than
            // by fixed ids.
            holder.busNumber = new ImageView[5];
            holder.schemeName = (TextView)rowView.findViewById(R.id.schemename);
            for (int i=0;i<5;i++) {
                int busNumID = getResourceId("d", i+1);
                holder.busNumber[i] = (ImageView)rowView.findViewById(busNumID);
            }

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }

        // Minimum image size is 22 converted to pixels by Utility.convertToPx.
        int minSize = Utility.convertToPx(22, context);
        String[] dir = new String[]{"E","W","N","S","L"};
        for (int i=0;i<5;i++) {
            // Division binds before concatenation, so i = 0..4 gives the labels "40", "40", "41",
            // "41", "42", drawn in the direction order E, W, N, S, L.
            holder.busNumber[i].setImageBitmap(Utility.busNumImageForColourChooser(colours.get(position), context, minSize, "4" + i / 2, dir[i]));
        }

        // Read on every bind, so after notifyDataSetChanged the outline follows the latest choice.
        String currentTheme =  DataModel.getInstance().getPreferenceString(Constants.COLOUR_KEY);
        String schemeID = colours.get(position).getID();
        if (currentTheme.equals(schemeID)) {
            rowView.setBackgroundResource(R.drawable.rectangleoutline);
        } else {
            // Both branches set the background, so a recycled row does not keep another row's
            // outline.
            rowView.setBackgroundResource(0);
        }

        holder.schemeName.setText(colours.get(position).getName());
        return rowView;
    }

    static class ViewHolder {
        TextView[] direction;
        ImageView[] busNumber;
        TextView schemeName;
    }
    /**
     * Builds a name such as "d3" and resolves it to an id in this package; getIdentifier returns 0
     * when no such id exists.
     */
    private int getResourceId(String baseName, int number) {
        String name = baseName + number;
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
