package com.lantevo.scasmartcarassistant;

import android.location.Location;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Statistics of the current trip, fed with GPS fixes. Distances are in km, speeds in km/h, and
 * durations are measured on the elapsed-time clock.
 */
public class Stats {
	private String date;
	private String startTime;
	private long startMillis;
	private long lastFixMillis;
	private long stopStartMillis = -1;
	private long drivingMillis;
	private long idleMillis;
	private double distance;
	private int maxSpeed;
	private Location lastLocation;

	/**
	 * The trip starts now. The date is stored as dd-MM-yyyy, the form StatsItem parses.
	 */
	public Stats() {
		Date now = new Date();
		date = new SimpleDateFormat("dd-MM-yyyy").format(now);
		startTime = new SimpleDateFormat("HH:mm").format(now);
		startMillis = SystemClock.elapsedRealtime();
		lastFixMillis = startMillis;
	}

	/**
	 * The first fix only sets the reference point. Each later fix adds the straight-line distance
	 * from the previous fix in km.
	 */
	public void update(Location location) {
		if (lastLocation != null)
			distance += location.distanceTo(lastLocation) / 1000.0;
		lastLocation = location;
	}

	public void updateMaxSpeed(Location location) {
		// Location speed is in m/s: 10 m/s gives 36 km/h.
		int speed = (int) ((location.getSpeed() * 3600) / 1000);
		if (speed > maxSpeed)
			maxSpeed = speed;
	}

	/**
	 * The time since the previous fix counts as driving when this fix moves, else as idle. A fix
	 * at standstill starts the current stop, a moving one ends it.
	 */
	public void updateDrivingIdleTimes(Location location) {
		long now = SystemClock.elapsedRealtime();
		if (location.getSpeed() > 0) {
			drivingMillis += now - lastFixMillis;
			stopStartMillis = -1;
		}
		else {
			idleMillis += now - lastFixMillis;
			if (stopStartMillis < 0)
				stopStartMillis = now;
		}
		lastFixMillis = now;
	}

	public int getActualDistance() {
		return (int) distance;
	}

	public String getActualWholeTime() {
		return formatTime(SystemClock.elapsedRealtime() - startMillis);
	}

	public String getActualDrivingTime() {
		return formatTime(drivingMillis);
	}

	/**
	 * The length of the current stop, 0 while driving.
	 */
	public long getActualIdleTimeInMinutes() {
		if (stopStartMillis < 0)
			return 0;
		return (SystemClock.elapsedRealtime() - stopStartMillis) / 60000;
	}

	/**
	 * A trip under 1 km is not saved. The average speed is taken over the driving time.
	 */
	public void saveToDatabase() {
		if (distance >= 1) {
			long wholeMillis = SystemClock.elapsedRealtime() - startMillis;
			int avgSpeed = drivingMillis > 0 ? (int) (distance * 3600000 / drivingMillis) : 0;
			String endTime = new SimpleDateFormat("HH:mm").format(new Date());
			MainActivity.statsDbAdapter.insertStat(date, distance, maxSpeed, avgSpeed,
					formatTime(wholeMillis), formatTime(drivingMillis), formatTime(idleMillis),
					startTime, endTime);
		}
	}

	/**
	 * Hours, minutes and seconds: 3725000 ms gives "1:02:05".
	 */
	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
