/*
 * Tracks one fuel fill-up: the money spent, the price per litre and the distance driven since,
 * summed from successive location fixes. The constructor restores these from default
 * SharedPreferences, update adds distance and saves it, and saveToDatabase turns the totals into
 * consumption and cost per km once at least 1 km has been driven. Doubles are stored as their long
 * bit patterns and decoded with longBitsToDouble, which restores them exactly.
 */
package com.lantevo.scasmartcarassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FuelStats {
	private String date;
	private double amount;
	private double distance;
	private String currency;
	private double consumption;
	private double pricePerKm;
	private double pricePerLiter;
	private Location startLocation;
	private boolean firstRun;
	private Context context;
	
	
	public FuelStats (Context context) {
		this.context = context;
		firstRun = true;
		
		loadFuelSharedPreferences();
	}

	/**
	 * The first fix only records a starting point; each later one adds the straight-line distance
	 * from the previous fix in km, so a 1500 m hop adds 1.5.
	 */
	public void update(Location location) {
		double distanceSinceLastUpdate = 0;
		if (firstRun) {
			firstRun = false;
			startLocation = location;
		}
		else {
			distanceSinceLastUpdate = location.distanceTo(startLocation) / 1000.0F;
		}
		
		distance += distanceSinceLastUpdate;
    	savePreferences("FuelDistance", distance);
    	
    	Log.i("StartLocationBefore:", "" + startLocation.getLatitude() + "  " + startLocation.getLongitude() );
		// Moving the reference to the newest fix makes each update measure only the latest leg.
		startLocation = location;
		Log.i("StartLocationAfter:", "" + startLocation.getLatitude() + "  " + startLocation.getLongitude() );
	}
	
	public void saveToDatabase() {
		//Note 1 km == 0.621371192 miles
		if (distance >= 1) {
			// Trips under 1 km are not saved. amount / pricePerLiter is litres bought: 86.2 at
			// 4.31 is 20 l, which over 250 km gives 8 l/100km and 0.3448 per km.
			consumption = ((100 * amount) / pricePerLiter) / distance;
			pricePerKm = amount / distance;
			MainActivity.fuelStatsDbAdapter
					.insertFuelStat(date, amount, distance, 
					consumption, pricePerKm, currency, pricePerLiter);
		}
	}

	private void loadFuelSharedPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SimpleDateFormat format = new SimpleDateFormat(
									"dd-MM-yyyy");
		date = format.format(new Date());
		date = sharedPreferences.getString("FuelDate", date);
		// Defaults are 0 for amount and distance, 4.31 per litre, and today's date in dd-MM-yyyy
		// if none was saved.
		amount = Double.longBitsToDouble(sharedPreferences.getLong("FuelAmount",
									Double.doubleToLongBits(0)));
		distance = Double.longBitsToDouble(sharedPreferences.getLong("FuelDistance",
									Double.doubleToLongBits(0)));
		currency = sharedPreferences.getString("FuelCurrency", "PLN");
		pricePerLiter = Double.longBitsToDouble(sharedPreferences.getLong("FuelPricePerLiter",
									Double.doubleToLongBits(4.31)));
	}

	private void clearFuelSharedPreferences() {
		SimpleDateFormat format = new SimpleDateFormat(
									"dd-MM-yyyy");
		String currentDate = format.format(new Date());
		savePreferences("FuelDate", 			currentDate);
		// There is no int overload here, so 0 widens to double and is stored as the bits of 0.0,
		// matching how loading decodes it.
		savePreferences("FuelAmount", 			0);
		savePreferences("FuelDistance", 		0);
		savePreferences("FuelCurrency", 		"");
		savePreferences("FuelPricePerLiter", 	0);
	}

	public void saveAllFuelPreferences() {
		savePreferences("FuelDate", 			date);
		savePreferences("FuelAmount", 			amount);
		savePreferences("FuelDistance", 		distance);
		savePreferences("FuelCurrency", 		currency);
		savePreferences("FuelPricePerLiter", 	pricePerLiter);
	}
	
	private void savePreferences(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private void savePreferences(String key, double value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Raw bits round-trip exactly through longBitsToDouble in loadFuelSharedPreferences.
		editor.putLong(key, Double.doubleToRawLongBits(value));
		editor.commit();
	}
	
}
