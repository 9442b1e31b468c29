/*
 * Fetches the current temperature for a location from the OpenWeatherMap API on a background
 * thread and shows it in the given views. doInBackground downloads the JSON, then onPostExecute on
 * the UI thread parses the temperature and icon name, fills the text views and starts a nested
 * task that downloads the icon image into the ImageView. Any failure leaves the temperature text
 * empty.
 */
package com.lantevo.scasmartcarassistant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTemperatureTask extends AsyncTask<Void, Void, String> {
	private static String urlMain = "http://api.openweathermap.org/data/2.5/weather?";
	private static String appID = "&APPID=YOUR_API_KEY";
	private static String urlImg = "http://openweathermap.org/img/w/";
	private TextView tvTemperature;
	private TextView tvCelcius;
	private ImageView icon;
	private Location location;

	public WeatherTemperatureTask(Location l, TextView tvTemp, TextView tvCel,
			ImageView iv) {

		tvTemperature = tvTemp;
		tvCelcius = tvCel;
		icon = iv;
		location = l;
	}

	@Override
	protected void onPreExecute() {
		tvTemperature.setText("");
	}

	@Override
	protected String doInBackground(Void... params) {
		String url = urlMain + "lat=" + location.getLatitude() + "&lon="
				+ location.getLongitude() + appID;
		// On a failed request "err" is passed on, which JSONObject cannot parse, so onPostExecute
		// lands in its catch and clears the text.
		String result = "err";
		try {
			result = get(url);
		} catch (WeatherFailedException e) {

		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {

			JSONObject jsonObject = new JSONObject(result);
			Double temp = jsonObject.getJSONObject("main").getDouble("temp");
			String iconName = jsonObject.getJSONArray("weather")
					.getJSONObject(0).getString("icon");
			// The API value is in kelvin; for example 280.0 becomes 6.85 and rounds to 7 before
			// the unit conversion.
			long tempInCelcius = Math.round(temp - 273.15);
			tvTemperature.setText("" + Data.getTempInRightUnit(tempInCelcius));
			tvCelcius.setVisibility(View.VISIBLE);
			tvCelcius.setText(Data.TEMP_UNIT);
			new DownloadPhotoTask().execute(iconName);

		} catch (JSONException e) {

			tvTemperature.setText("");
		}
	}

	/**
	 * Returns the body only for status 200 or 201; other statuses throw with that code, and any IO
	 * error, including the one getInputStream raises for error statuses, is reported as 404.
	 */
	public static String get(String url) throws WeatherFailedException {
		URL obj;
		HttpURLConnection con = null;
		try {
			obj = new URL(url);

			con = (HttpURLConnection) obj.openConnection();

			con.setRequestMethod("GET");

			con.setRequestProperty("Accept-Language", "pl-PL,en;q=0.5");
			con.setConnectTimeout(7000);
			int responseCode = con.getResponseCode();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_CREATED) {
				return response.toString();
			} else {
				throw new WeatherFailedException(responseCode);
			}
		} catch (IOException e) {
			throw new WeatherFailedException(HttpURLConnection.HTTP_NOT_FOUND);
		} finally {
			if (con != null)
				con.disconnect();
		}

	}

	private class DownloadPhotoTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// An icon name such as 01d yields 01d.png under the image base URL.
			String urldisplay = urlImg + urls[0] + ".png";
			Log.e("DOWNLOAD-WEATHER-URL", urldisplay);
			Bitmap ico = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				ico = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("DOWNLOAD-PHOTO", e.getMessage());
			}
			return ico;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap means the download or decode failed, so the previous image is kept.
			if (result != null)
				icon.setImageBitmap(result);

		}
	}
}
