/*
 * Shows each string of the given list as a centered label, white text on a black background, in
 * the yellowsearchitem row layout.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class YellowPageSearchAdapter extends ArrayAdapter<String> {
	Context context;
	LayoutInflater mInflater;
	List<String> menuItems;

	public YellowPageSearchAdapter(Context context, List<String> menuItems) {
		super(context, R.layout.yellowsearchitem, R.id.headerlabel,
				menuItems);
		// The inflater is fetched once here and reused by getView for every row.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.menuItems = menuItems;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and labelled with the string at this position in
		// menuItems, the same list the superclass holds.
		View rowView = mInflater.inflate(R.layout.yellowsearchitem, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.headerlabel);
		textView.setGravity(Gravity.CENTER);
		textView.setText(menuItems.get(position));
		textView.setTextColor(Color.parseColor("#FFFFFF"));
		textView.setBackgroundColor(Color.parseColor("#000000"));
		return rowView;
	}
}
