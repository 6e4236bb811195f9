/*
 * Renders each Stops in the given list as a businesslistitem row that shows only the stop's name.
 * getView inflates a fresh row on every call, so recycled convertView rows are never reused, and
 * position indexes the list the adapter itself holds.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ShowBusinessAdapter extends ArrayAdapter<Stops> {
	Context context;
	List<Stops> stopList;
	LayoutInflater mInflater;
	public ShowBusinessAdapter(Context c, List<Stops> stopList) {
		super(c, R.layout.showbusiness, R.id.list, stopList);
		this.context=c;
		this.stopList=stopList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		convertView=mInflater.inflate(R.layout.businesslistitem, parent, false);

		Stops theStop=stopList.get(position);
		TextView stopName = (TextView)convertView.findViewById(R.id.stop_name);

		stopName.setText(theStop.getName());
		return convertView;

	}

}
