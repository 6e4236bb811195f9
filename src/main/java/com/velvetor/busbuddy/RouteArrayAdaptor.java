/*
 * Turns a list of BusRoutes into rows of the routeinfocell layout, and a ViewHolder stored in each
 * row's tag lets recycled rows reuse their views. Each row shows the route name and its direction,
 * translated when the device language was French at construction. It also shows a coloured badge
 * for the route type, or a no-service badge, plus a favourite icon and a route number image from
 * Utility.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class RouteArrayAdaptor extends ArrayAdapter<BusRoutes> {
    private final Context context;
    private final List<BusRoutes> busRoutes;
    private LayoutInflater mInflater;
    private boolean isFrench;

    public RouteArrayAdaptor(Context context, List<BusRoutes> values) {
        // The layout and busname id serve only ArrayAdapter's own views, such as its drop-down
        // view, because getView is overridden below.
        super(context, R.layout.routeinfocell, R.id.busname, values);
        this.context = context;
        busRoutes = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String language = Locale.getDefault().getLanguage();
        // Read only once, so a later language change reaches the rows only through a new adapter.
        isFrench = language.equals("fr");
    }

    /**
     * Caches a row's views after the first lookup, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView favBusImage;
        TextView busname;
        TextView routeDirection;
        TextView routeType;
        Bitmap busRouteImage;
        ImageView busNameNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create the view
        ViewHolder holder;
        // Text size and the grey direction colour are set only when a row is inflated, because a
        // recycled row keeps them.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.routeinfocell, parent, false);
            holder = new ViewHolder();
            holder.favBusImage= convertView.findViewById(R.id.favicon);
            holder.routeDirection = convertView.findViewById(R.id.routedirection);
            holder.routeType = convertView.findViewById(R.id.routetype);
            holder.routeType.setTextSize(13);
            holder.busNameNumber = convertView.findViewById(R.id.busnamenumber);
            holder.busRouteImage = null;
            holder.busname = convertView.findViewById(R.id.busname);
            holder.routeDirection.setTextColor(Color.parseColor("#AAAAAA"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get next bus route
        BusRoutes route = busRoutes.get(position);

        String directionName = route.getDirectionName();
        // Only these exact English names are replaced; any other direction text is shown as given.
        if (isFrench) {
            if (directionName.equals("Northbound")) { directionName = "En direction du nord"; }
            if (directionName.equals("Southbound")) { directionName = "En direction du sud"; }
            if (directionName.equals("Eastbound")) { directionName = "En direction de l'est"; }
            if (directionName.equals("Westbound")) { directionName = "En direction de l'ouest"; }
            if (directionName.equals("Loop")) { directionName = "Boucle"; }
        }

        holder.routeDirection.setText(directionName);
        holder.routeType.setTextColor(Color.parseColor(route.extraTextColor()));
        Drawable backDraw = context.getResources().getDrawable(R.drawable.rounded_corner_black);
        backDraw.setColorFilter(Color.parseColor(route.extraBackgroundColor()), PorterDuff.Mode.SRC_ATOP);
        holder.routeType.setBackground(backDraw);
        holder.routeType.setText(route.extraType());
        // Routes not in service today get a "no service" label instead
        if (!route.isInServiceToday()) {
            // Replaces the type text and colours set just above, and reuses the same drawable with
            // a new filter.
            holder.routeType.setText(R.string.no_service);
            holder.routeType.setTextColor(Color.parseColor("#000000"));
            backDraw.setColorFilter(Color.parseColor("#DFCD4D"), PorterDuff.Mode.SRC_ATOP);
            holder.routeType.setBackground(backDraw);
        }
        // Both branches set visibility, because a recycled row keeps whatever the previous route
        // left. INVISIBLE still takes up space, so the names stay aligned.
        if (route.isFavorite()) {
            holder.favBusImage.setVisibility(View.VISIBLE);
        } else {
            holder.favBusImage.setVisibility(View.INVISIBLE);
        }

        // A new bitmap is made on every bind; the holder keeps only the latest one.
        holder.busRouteImage = Utility.busNumImage(route, context);
        holder.busNameNumber.setImageBitmap(holder.busRouteImage);

        holder.busname.setText(route.getRouteName());

        // Return the completed view to render on screen
        return convertView;
    }
}
