/*
 * Holds one fuel record as copied from a database row, including its id. Records sort
 * chronologically by their date text.
 */
package com.lantevo.scasmartcarassistant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FuelStatsItem  implements Comparable<FuelStatsItem>{
	
	private long id;
	private String date;
	private double amount;
	private double distance;	
	private double consumption;	
	private double pricePerKm;	
	private double pricePerLiter;
	private String currency;	

	public FuelStatsItem(long idd, String ddate, double amnt, double dist, double cons, double pricekm, String curr, double priceLiter) {
		this.id = idd;		
		this.date = ddate;
		this.amount = amnt;
		this.distance = dist;
		this.consumption = cons;		
		this.pricePerKm = pricekm;	
		this.currency = curr;
		this.pricePerLiter = priceLiter;				
	}	

	public String getDate(){
		return date;
	}
	
	public double getAmount(){
		return amount;
	}
	
	public double getDistance(){
		return distance;
	}
	
	public double getConsumption(){
		return consumption;
	}	
	
	public  double getPricePerKm(){
		return pricePerKm;
	}	

	public String getCurrency(){
		return currency;
	}
	
	public double getPricePerLiter(){
		return pricePerLiter;
	}	

	public long getId(){
		return id;
	}	

	public void setId(long nid){
		id = nid;
	}
	
	/**
	 * Parses the date with the pattern day-month-year, so "05-03-2021" becomes 5 March 2021. A
	 * ParseException is swallowed, and null is returned instead.
	 */
	public Date getDateTime(){
		DateFormat formatter;
		Date statDate = null;
		formatter = new SimpleDateFormat("dd-MM-yyyy");
		try {
			statDate = formatter.parse(date);
		} catch (ParseException e) {}
		return statDate;
	}	
	
    /**
     * Orders records by parsed date. If either date fails to parse it throws
     * IllegalArgumentException, so sorting a list holding such a record stops with that exception.
     */
    @Override
    public int compareTo(FuelStatsItem o) {
      if(getDateTime() != null && o.getDateTime() != null)
        return getDateTime().compareTo(o.getDateTime());
      else 
        throw new IllegalArgumentException();
	}
}
