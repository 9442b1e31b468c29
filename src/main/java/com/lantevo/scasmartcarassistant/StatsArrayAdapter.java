/*
 * Fills the stats_view row layout from a StatsItem. Distance and speeds go through Data's unit
 * converters and the date through Data's date formatter, and every text view gets Data.textColor.
 */
package com.lantevo.scasmartcarassistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

/**
 * Renders one StatsItem per row, with distance and speeds converted to the user's units via Data.
 */
public class StatsArrayAdapter extends ArrayAdapter<StatsItem> {

	private Context c;
	private int id;
	private List<StatsItem> items;

	public StatsArrayAdapter(Context context, int textViewResourceId, List<StatsItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
		items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
		}
		StatsItem o = items.get(position);

		// The converted distance is rounded half up to one decimal, so 12.47 shows as 12.5.
		double distance = new BigDecimal(Data.getDistanceInRightUnit(o.getDistance()))
				.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		setRowText(v, R.id.tvStatsDate, Data.getDateInRightFormat(o.getDate()) + ":");
		setRowText(v, R.id.tvStatsDistance,
				c.getString(R.string.distance) + distance + " " + Data.DISTANCE_UNIT);
		// Speeds are cast to int, which drops the fraction, so 59.9 shows as 59.
		setRowText(v, R.id.tvStatsSpeed, c.getString(R.string.maxSpeed)
				+ (int) Data.getSpeedInRightUnit(o.getMaxSpeed()) + " " + Data.SPEED_UNIT + ", "
				+ c.getString(R.string.avgSpeed) + (int) Data.getSpeedInRightUnit(o.getAvgSpeed())
				+ " " + Data.SPEED_UNIT);
		setRowText(v, R.id.tvStatsTime, c.getString(R.string.Time) + o.getWholeTimeOfDriving()
				+ ", " + c.getString(R.string.Active) + o.getDrivingTime() + ", "
				+ c.getString(R.string.idle) + o.getIdleTime());
		setRowText(v, R.id.tvStatsStartEnd, o.getStartTime() + " - " + o.getEndTime());
		return v;
	}

	/**
	 * The colour is set on every bind, so recycled rows also pick up the current Data.textColor.
	 */
	private void setRowText(View row, int viewId, String text) {
		TextView tv = (TextView) row.findViewById(viewId);
		tv.setTextColor(Data.textColor);
		tv.setText(text);
	}
}
