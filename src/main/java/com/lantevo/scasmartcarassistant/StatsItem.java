/*
 * Holds one trip's statistics in a value object that only setId can change, and orders trips by
 * their date. Dates and times stay strings; only the date is parsed, anew on each getDateTime
 * call, with the day-month-year dash pattern.
 */
package com.lantevo.scasmartcarassistant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsItem implements Comparable<StatsItem>{
	private long id;
	private String date;
	private double distance;
	private int maxSpeed;
	private int avgSpeed;
	private String wholetimeOfDriving;
	private String drivingTime;
	private String idleTime;
	private String startTime;	
	private String endTime;
	
    public StatsItem(long idd, String ddate, double dist, int max, int avg, String wholeTime, String drvTime, String idlTime, String start, String end ){
    	id=idd;
		this.date=ddate;
		this.distance=dist;
		this.maxSpeed=max;
		this.avgSpeed=avg;
		this.wholetimeOfDriving=wholeTime;
		this.drivingTime=drvTime;
		this.idleTime=idlTime;
		this.startTime=start;
		this.endTime=end;
		
		
		
		}
    
    public String getDate() {
		return date;
	}
    
    /**
     * Returns null when the date string does not match dd-MM-yyyy, since the ParseException is
     * swallowed.
     */
    public Date getDateTime(){ //returns date (string) as a Date()
    	DateFormat formatter= new SimpleDateFormat("dd-MM-yyyy");
    	Date dateTime = null;
	    try {
			dateTime = formatter.parse(date);
		} catch (ParseException e) {}
	    return dateTime;
    }
    public double getDistance() {
		return distance;
	}
    
    public int getMaxSpeed() {
		return maxSpeed;
	}
    
    public int getAvgSpeed() {
		return avgSpeed;
	}
    
    public String getWholeTimeOfDriving() {
		return wholetimeOfDriving;
	}
    
    public String getDrivingTime() { //amount of time of driving 
		return drivingTime;
	}
    
    public String getIdleTime() {
		return idleTime;
	}
    
    public String getStartTime() {
		return startTime;
	}
    
    public String getEndTime() {
		return endTime;
	}
    
    public long getId() {
    	return id;
    }
    
    public void setId(long id) {
    	this.id=id;
    }

	@Override
	public int compareTo(StatsItem o) {
		if(this.getDateTime()==null || o.getDateTime()==null){
			throw new IllegalArgumentException();
		}
		else{
			return this.getDateTime().compareTo(o.getDateTime());
		}
	}

}
