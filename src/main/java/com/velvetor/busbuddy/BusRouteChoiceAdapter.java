package com.velvetor.busbuddy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the route chooser of a stop: the route badge, the route name and direction, and a tick
 * box that is filled when the route is a favourite at the current stop. A tap is handled by the
 * callers, which toggle the flag and the box themselves.
 */
public class BusRouteChoiceAdapter extends ArrayAdapter<BusRoutes> {
    private final Context context;
    private final List<BusRoutes> busRoutes;
    private LayoutInflater mInflater;

    public BusRouteChoiceAdapter(Context context, List<BusRoutes> values) {
        super(context, R.layout.busrouteselection, R.id.routedirection, values);
        this.context = context;
        busRoutes = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder {
        ImageView busNameNumber;
        TextView routeDirection;
        TextView checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The row layout is R.dimen.routeselectionheight tall, the height the callers size the list by.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.busrouteselection, parent, false);
            holder = new ViewHolder();
            holder.busNameNumber = convertView.findViewById(R.id.busnamenumber);
            holder.routeDirection = convertView.findViewById(R.id.routedirection);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BusRoutes route = busRoutes.get(position);

        holder.busNameNumber.setImageBitmap(Utility.busRouteImage(route, context));

        String text = route.getRouteName();
        if (route.getDirectionName() != null) {
            text += " / " + route.getDirectionName();
        }
        holder.routeDirection.setText(text);

        if (route.isFavAtCurrentStop()) {
            holder.checkBox.setBackgroundResource(R.drawable.checkbox_filled);
        } else {
            holder.checkBox.setBackgroundResource(R.drawable.checkbox_empty);
        }

        return convertView;
    }
}
