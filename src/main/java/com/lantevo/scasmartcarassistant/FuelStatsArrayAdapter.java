/*
 * Binds each FuelStatsItem to a row layout, formatting date, distance, amount, consumption and
 * price per km in the units and colours that Data provides. getItem and getView both read the list
 * that was passed in, so changes to that list appear after notifyDataSetChanged.
 */
package com.lantevo.scasmartcarassistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class FuelStatsArrayAdapter extends ArrayAdapter<FuelStatsItem>{
	
	private Context c;
	private int id;
	/**
	 * Holds the caller's own list object rather than a copy.
	 */
	private List<FuelStatsItem>items;
	
	public FuelStatsArrayAdapter(Context context, int textViewResourceId,
			List<FuelStatsItem> objects) {
		super(context, textViewResourceId, objects);
		c = context;
		id = textViewResourceId;
	    items = objects;
	}
	@Override
	public FuelStatsItem getItem(int i)
	{
	    return items.get(i);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    // Inflates a row only when no recycled one is given; otherwise the old row is reused and
	    // every field is overwritten below.
	    if (v == null) {
	        LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(id, null);
	    }
	    
	    FuelStatsItem o = items.get(position);
	        if (o != null) {
	        	TextView tvFuelStatsDate = (TextView) v.findViewById(R.id.tvFuelStatsDate);
	        	tvFuelStatsDate.setTextColor(Data.textColor);
	        	TextView tvFuelStatsDistance = (TextView) v.findViewById(R.id.tvFuelStatsDistance);
	        	tvFuelStatsDistance.setTextColor(Data.textColor);
	        	TextView tvFuelStatsAmount = (TextView) v.findViewById(R.id.tvFuelStatsAmount);
	        	tvFuelStatsAmount.setTextColor(Data.textColor);
	        	TextView tvFuelStatsConsumption = (TextView) v.findViewById(R.id.tvFuelStatsConsumption);
	        	tvFuelStatsConsumption.setTextColor(Data.textColor);
	        	TextView tvFuelStatsPrice = (TextView) v.findViewById(R.id.tvFuelStatsPrice);
	        	tvFuelStatsPrice.setTextColor(Data.textColor);
	        	 
	            if (tvFuelStatsDate != null) {
	            	tvFuelStatsDate.setText(Data.getDateInRightFormat(o.getDate())+":");
	            }
	            if (tvFuelStatsDistance != null) {
	            	
	            	Double distInRightValue = Data.getDistanceInRightUnit(o.getDistance());
	            	// Rounded half up to one decimal after unit conversion, e.g. 300.25 becomes
	            	// 300.3.
	            	Double distance = new BigDecimal(distInRightValue).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
	            	
	            	tvFuelStatsDistance.setText(c.getString(R.string.distance)+distance+" "+Data.DISTANCE_UNIT);
	            }
	            if (tvFuelStatsAmount != null) {
	            	
	            	// Always shows two decimals with no grouping, e.g. 100 becomes "100.00" and
	            	// 1234.5 becomes "1234.50"; the decimal sign follows the default locale.
	            	DecimalFormat df = new DecimalFormat();
	        		df.setMaximumFractionDigits(2);
	        		df.setMinimumFractionDigits(2);
	        		df.setGroupingUsed(false);
	        		
	        		BigDecimal bd = new BigDecimal(o.getAmount());
	        		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
	        		
	        		String amount = df.format(bd);
	        		
	            	tvFuelStatsAmount.setText(""+amount+" " +o.getCurrency());
	            }
	            if (tvFuelStatsConsumption != null) {

	            	Double cons = Data.getFuelInRightUnit(o.getConsumption());
	            	// Shown as a Double, so trailing zeros drop: 8.0 shows as "8.0" and 8.014 as
	            	// "8.01".
	            	Double consumption = new BigDecimal(cons).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	            	
	            	tvFuelStatsConsumption.setText(c.getString(R.string.consumption)+consumption+" "+Data.FUEL_UNIT);
	            }
	            	if(tvFuelStatsPrice!=null){
	            	
	            	DecimalFormat df = new DecimalFormat();
	        		df.setMaximumFractionDigits(2);
	        		df.setMinimumFractionDigits(2);
	        		df.setGroupingUsed(false);
	        		
	        		BigDecimal bd = new BigDecimal(o.getPricePerKm());
	        		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
	        		
	        		String price = df.format(bd);
	        		
	            	tvFuelStatsPrice.setText(c.getString(R.string.pricePerKm)+price+" "+o.getCurrency());
	          }
	        }
	   return v;
	}

}
