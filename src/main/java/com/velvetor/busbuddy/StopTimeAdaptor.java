/*
 * Fills each row of a list from newstoptimeitem with one StopTimeInfo: its headsign, bus number
 * image, scheduled and GPS arrival times, minutes until arrival, bus size icon, bike and GPS
 * markers. getView keeps the row's child views in a ViewHolder stored in the row's tag, so a
 * recycled row skips the lookups. Because rows are reused, every property set for one row must be
 * set again for every other row, or a reused row keeps the old state. Cancellation and trip
 * headsign lookups go to the DataModel singleton, and the bitmap and time text come from Utility.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Adapter over a list of StopTimeInfo; position n in the list is row n.
 */
public class StopTimeAdaptor extends ArrayAdapter<StopTimeInfo> {

	private final Context context;
	/**
	 * The same list handed to the superclass, so getView reads the item that ArrayAdapter counts
	 * at each position.
	 */
	private final List<StopTimeInfo> arrivalData;
	private LayoutInflater mInflater;
    /**
     * Both fonts are read from assets once per adapter rather than once per row; createFromAsset
     * throws if the asset is missing, so construction fails then.
     */
    private final Typeface typeface;
    private final Typeface typeface2;



	/**
	 * Cached child views of one row, kept as the row's tag.
	 */
	static class ViewHolder {
		TextView busName;
		TextView busType;
		ImageView busNumberImage;
		TextView arrivalTime;
		TextView GPSarrivalTime;
		TextView untilLabelGPS;
		TextView gpsLabel;
		TextView minutesUntil;
		TextView busNumber;
		ImageView busSize;
		ImageView GPSAvailableImage;
		ImageView bike;
		TextView untilLabelSched;

		TextView schedLabel;
		TextView vehicle_id;

	}

	public StopTimeAdaptor(Context context, List<StopTimeInfo> distributed) {
		// Passing the list to the superclass lets ArrayAdapter supply getCount and getItem from
		// it.
		super(context, R.layout.newstoptimeitem, distributed);
		this.context = context;
		arrivalData = distributed;

		typeface = Typeface.createFromAsset(context.getAssets(),
				"Linotype  FrutigerLTProBoldCn.otf");
		typeface2 = Typeface.createFromAsset(context.getAssets(),
				"Linotype  FrutigerLTProBold.otf");
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		StopTimeInfo stopTimeInfo = arrivalData.get(position);

		// A recycled view without a tag did not come from this adapter, so it is inflated anew
		// instead of cast to ViewHolder.
		if ((convertView == null) || (convertView.getTag() == null)) {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false gives the row the parent's layout params
			// while leaving the list to attach it.
			convertView = mInflater.inflate(R.layout.newstoptimeitem, parent,
					false);

			holder = new ViewHolder();


			holder.busName = (TextView) convertView.findViewById(R.id.busName);
			holder.busName.setTypeface(typeface, Typeface.NORMAL);
			holder.busNumberImage = (ImageView) convertView
					.findViewById(R.id.busnumberimage);
			holder.arrivalTime = (TextView) convertView
					.findViewById(R.id.arrivalTime);
			holder.minutesUntil = (TextView) convertView
					.findViewById(R.id.timeUntil);
			holder.GPSarrivalTime = (TextView) convertView
					.findViewById(R.id.GPSarrivalTime);

			holder.gpsLabel = (TextView) convertView.findViewById(R.id.gpslabel);

			holder.untilLabelGPS = (TextView) convertView
					.findViewById(R.id.untillabelGPS);
			holder.untilLabelSched = (TextView) convertView
					.findViewById(R.id.untillabelSched);
			holder.busSize = (ImageView) convertView.findViewById(R.id.bussize);
			holder.bike = (ImageView) convertView.findViewById(R.id.bikeimage);
			holder.GPSAvailableImage = (ImageView) convertView
					.findViewById(R.id.gpsAvailable);

			holder.schedLabel = (TextView)convertView.findViewById(R.id.schedTimeLabel);
			holder.vehicle_id = (TextView)convertView.findViewById(R.id.vehicle_id);
			holder.vehicle_id.setTypeface(typeface, Typeface.BOLD);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset to the plain scheduled label first, so a reused row that last showed an added trip
		// does not keep that text and color.
		holder.schedLabel.setTextColor(Color.parseColor("#000000"));
		holder.schedLabel.setText(R.string.SCHED);
		holder.schedLabel.setBackgroundColor(Color.WHITE);
		if (stopTimeInfo.tripAdded) {
			holder.schedLabel.setText(R.string.trip_added);
			holder.schedLabel.setBackgroundColor(ContextCompat.getColor(context,R.color.addedbus));

		}

		// The same object as stopTimeInfo above, fetched again for the rest of the method.
		StopTimeInfo holderStopTimeInfo = arrivalData.get(position);
		boolean isLastStop = holderStopTimeInfo.lastStop();

		BusRoutes bus = holderStopTimeInfo.getBus();
		Bitmap bmp = Utility.busNumImage(bus, context);


		holder.busNumberImage.setImageBitmap(bmp);
		// Centres the GPS icon over the number image, shifted 5 px left: a bitmap 80 px wide puts
		// it at x = 35.
		int loc = (int) (bmp.getWidth() / 2.0) - 5;

		holder.GPSAvailableImage.setX(loc);

		String type = stopTimeInfo.getBusType();
		String engine = stopTimeInfo.getBusEngine();
		Drawable d = null;

		holder.busSize.setVisibility(View.VISIBLE);
		// A switch on a null String throws, and so would the equals call on a null engine, so both
		// become "".
		if (type == null) {
			type = "";
		}
		if (engine == null) {
			engine = "";}

		// an unknown bus type also hides the vehicle id
		boolean knownType = true;
		// Only the exact strings "S", "L" and "D" choose an icon; a type with any extra letter,
		// such as the bike flag, goes to default and hides the icon.
		switch (type) {

			case "S":

				d = context.getResources().getDrawable(R.drawable.short_bus);
				holder.busSize.setImageDrawable(d);
				break;

			case "L":

				d = context.getResources().getDrawable(R.drawable.long_bus);
				holder.busSize.setImageDrawable(d);
				break;

			case "D":

				d = context.getResources().getDrawable(R.drawable.double_bus);
				holder.busSize.setImageDrawable(d);
				break;
			default:
				 holder.busSize.setVisibility(View.GONE);
				 knownType = false;
		}

		// The vehicle id and the size icon are shown together, and only for a known type with a
		// non-empty id; otherwise both are hidden.
		if (knownType && stopTimeInfo.vehicleID.length() > 0) {
			holder.vehicle_id.setText(stopTimeInfo.vehicleID);
			holder.vehicle_id.setVisibility(View.VISIBLE);
			holder.busSize.setVisibility(View.VISIBLE);
		} else {
			holder.vehicle_id.setVisibility(View.GONE);
			holder.busSize.setVisibility(View.GONE);
		}

		// SRC_ATOP tints only the icon's opaque pixels, so "E" engines draw in the addedbus color
		// and all others in normalbus.
		if (engine.equals("E")) {
			holder.busSize.setColorFilter(ContextCompat.getColor(context, R.color.addedbus), PorterDuff.Mode.SRC_ATOP);
		} else {
			holder.busSize.setColorFilter(ContextCompat.getColor(context, R.color.normalbus), PorterDuff.Mode.SRC_ATOP);
		}


		holder.untilLabelSched.setText(R.string.SCHED);
		holder.untilLabelSched.setBackgroundColor(Color.WHITE);
		// cancelled check
		String tripInfo = bus.getBusRouteNumber() + "-" + bus.getDirection();
		// Two keys for the cancellation lookup: route 95 in direction 1, with a start time of
		// "9:05" and tripLength 40, gives "95-1" and "09:05|40|1", because getRouteStartTime pads
		// the time. A rship value of 3 marks the trip cancelled as well.
		String tripString = holderStopTimeInfo.getRouteStartTime() + "|" + holderStopTimeInfo.tripLength + "|" + bus.getDirection();
		if (DataModel.getInstance().isTripCancelled(tripInfo,
				holderStopTimeInfo.getRouteID(), tripString) || (holderStopTimeInfo.rship == 3)) {
			holder.untilLabelSched.setText(R.string.cancelled);
			holder.untilLabelSched.setTextColor(Color.parseColor("#000000"));
			holder.untilLabelSched.setBackgroundColor(Color.YELLOW);
			holder.untilLabelSched.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			holder.untilLabelSched.setTypeface(Typeface.DEFAULT_BOLD);

		}

		if (holderStopTimeInfo.tripAdded) {
			holder.untilLabelSched.setTextColor(Color.YELLOW);
		} else {
			holder.untilLabelSched.setTextColor(Color.BLACK);
		}

		// Passed to prettyTime with both the scheduled and the GPS time.
		int newDayNum = holderStopTimeInfo.dayNum;



		// For an added trip the title is the end stop if that is non-empty, else the route name; a
		// non-empty trip headsign then replaces either.
		if (holderStopTimeInfo.tripAdded) {
			if (holderStopTimeInfo.getTripEndStop() != null) {
				if (holderStopTimeInfo.getTripEndStop().length() > 0) {
					holder.busName.setText(holderStopTimeInfo.getTripEndStop());

				} else {
					holder.busName.setText(holderStopTimeInfo.getBus().getRouteName());
				}

			} else {
				holder.busName.setText(holderStopTimeInfo.getBus().getRouteName());
			}

			if (holderStopTimeInfo.getTripHeadSign().length() > 0) {
				holder.busName.setText(holderStopTimeInfo.getTripHeadSign());
			}
		} else { // use trip headsign
			// For a scheduled trip the end stop comes first, then the headsign from the trip
			// details for the new route id if found, then a non-empty trip headsign, each later
			// one replacing the earlier.
			holder.busName.setText(holderStopTimeInfo.getTripEndStop());
			TripDetails tdNew = DataModel.getInstance().getTripDetails(holderStopTimeInfo.getNewRouteID());
			if (tdNew != null) {
				holder.busName.setText(tdNew.getHeadSign());
			}
			if (holderStopTimeInfo.getTripHeadSign().length() > 0) {
				holder.busName.setText(holderStopTimeInfo.getTripHeadSign());
			}
		}

		String atime = holderStopTimeInfo.getArrivalTime();
		holder.arrivalTime.setText(Utility.prettyTime(atime, newDayNum));
		holder.arrivalTime.setTextColor(Color.parseColor("#ffffff"));
		holder.arrivalTime.setVisibility(View.VISIBLE);

		// Added trips have no scheduled time, so the text is blanked after being set.
		if (holderStopTimeInfo.tripAdded) {
			holder.arrivalTime.setText("");

		}

		String Gatime = holderStopTimeInfo.getGPSarrivalTime();
		holder.GPSarrivalTime.setText(Utility.prettyTime(Gatime, newDayNum));
		holder.GPSarrivalTime.setTextColor(Color.parseColor("#ffffff"));

		holder.untilLabelSched.setTextColor(Color.BLACK);
		holder.untilLabelGPS.setTextColor(Color.WHITE);

		if (holderStopTimeInfo.hasBike() == true) {

			holder.bike.setVisibility(View.VISIBLE);

		} else {

			holder.bike.setVisibility(View.INVISIBLE);

		}

		// Both flags mean the same thing: the GPS arrival string is non-empty. It must not be
		// null, or length() throws.
		int gpsAvailable = 0;

		int t = holderStopTimeInfo.getTimeUntilArrival();

		if (holderStopTimeInfo.getGPSarrivalTime().length() > 0) {
			gpsAvailable = 1;
		}

		boolean hasGPSTime = false;
		if (holderStopTimeInfo.getGPSarrivalTime().length() > 0) {
			hasGPSTime = true;
		}

		holder.minutesUntil.setText(Utility.formatTimeArrivalNew(t, hasGPSTime));

		// A negative time until arrival marks the bus as departed. The else branch restores the
		// black background and white minutes on reused rows.
		if (t < 0) {
			convertView.setBackgroundColor(Color.parseColor("#A54100")); // brownish

			holder.minutesUntil.setText(R.string.departed);

			holder.minutesUntil.setTextColor(Color.parseColor("#FFFF00"));

		} else {
			convertView.setBackgroundColor(Color.parseColor("#000000"));
			holder.minutesUntil.setTextColor(Color.parseColor("#FFFFFF"));
		}


		if (DataModel.getInstance().getScreenWidth() < 360) {
			holder.minutesUntil.setTextSize(17);
		} else {
			holder.minutesUntil.setTextSize(17);
		}
		holder.busName.setTextColor(Color.parseColor("#ffffff"));

		// The GPS icon follows the GPSfound flag, apart from whether a GPS time string exists.
		if (holderStopTimeInfo.isGPSfound() == true) {
			holder.GPSAvailableImage.setVisibility(View.VISIBLE);
		} else {
			holder.GPSAvailableImage.setVisibility(View.GONE);
		}

		// With a GPS time, the GPS label and time show and the scheduled until-label is hidden;
		// without one, only the scheduled label shows, and at a last stop it reads last_stop in
		// red.
		if (gpsAvailable == 1) {
			holder.gpsLabel.setVisibility(View.VISIBLE);
			holder.GPSarrivalTime.setVisibility(View.VISIBLE);
			holder.gpsLabel.setTextColor(Color.parseColor("#FFFFFF"));
			holder.untilLabelSched.setVisibility(View.INVISIBLE);
			holder.untilLabelGPS.setVisibility(View.VISIBLE);
		} else {
			holder.gpsLabel.setVisibility(View.INVISIBLE);

			holder.GPSarrivalTime.setVisibility(View.INVISIBLE);
			holder.untilLabelGPS.setVisibility(View.INVISIBLE);
			holder.untilLabelSched.setVisibility(View.VISIBLE);
			if (isLastStop) {
				holder.untilLabelSched.setText(R.string.last_stop);
				holder.untilLabelSched.setTextColor(Color.parseColor("#FF0000"));
			}

		}



		return convertView;
	}

}
