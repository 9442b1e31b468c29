/*
 * Holds the app's shared media and display state in static fields and drives one MediaPlayer for
 * both local MP3 playback and radio streams. Local tracks come from findMp3Files into the current
 * playlist, and stations come from a name=url text file that is read again on each call. Every
 * play path releases the old player, builds a new one, attaches a fresh Equalizer and BassBoost to
 * its audio session and reloads the saved band levels. Play state, track title and positions are
 * written to default SharedPreferences after each change, and an ongoing notification, once shown,
 * is refreshed by the next/previous methods.
 */
package com.lantevo.scasmartcarassistant;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Data {
    /**
     * Base folder on external storage; read_radio_playlist appends playlist.txt directly to it, so
     * the trailing slash is part of the path.
     */
    final static String DATA_PATH = Environment .getExternalStorageDirectory()
            + File.separator + "SmartCarAssistant/";

	static int btClickedColor = 0xFF005C35; 
	static int btUnclickedColor = 0xFF1C262F; 
	static int tvTitlesColor = Color.parseColor("#ff0e1720"); 	
	static int mainBackgroundColor = Color.parseColor("#b4002547");
	static int textColor = Color.YELLOW;
	/**
	 * The four unit strings and DATE_FORMAT are compared against these metric defaults by the
	 * getXInRightUnit helpers; any other value selects the converted unit.
	 */
	static String SPEED_UNIT = "km/h";
	static String DISTANCE_UNIT = "km";
	static String TEMP_UNIT = "°C";
	static String DATE_FORMAT = "dd-MM-yyyy";
	static String FUEL_UNIT = "l/100km";
	
	//MP3
	static MediaPlayer mp;
	/**
	 * Index i of this list holds the item whose getPosition() is i, because findMp3Files numbers
	 * only the files it adds; next/previous rely on that.
	 */
	private static ArrayList<MP3FileItem> myCurrentPlaylist = new ArrayList<MP3FileItem>();
	/**
	 * Set by displayNotification and cleared by removeNotifications; next/previous track or
	 * station refresh the notification only while it is set.
	 */
	private static boolean isNotificationDisplayed;
	
	//Equalizer
	static BassBoost bb;
	/**
	 * Recreated for each new player, since an effect is bound to the audio session id it was built
	 * with.
	 */
	static Equalizer eq;
	/**
	 * Upper end of the logarithmic volume scale used wherever a player volume is set.
	 */
	private static final int MAX_VOLUME = 100;
	

	private static double kmToMiles(double km) {
		return km * 0.621371192;
	}

	private static int kmhToMph(double kmh) {
		// Truncates toward zero: 100 km/h gives 62.137 and returns 62.
		return (int) (kmh * 0.621371192);
	}
	
	private static int celciusToFarenheit(long celcius) {
		// Integer arithmetic: 25 gives 9*25/5 = 45, plus 32 is 77; for -3, 9*-3 = -27, /5
		// truncates to -5, giving 27.
		return (int)(9 * celcius/5 + 32);
	}
	
	private static double lPer100kmToMpg(double lPer100km) {
		// Converts to miles per imperial gallon (4.54609 litres): 454.609/1.609344 is about 282.5,
		// so 8 l/100km gives about 35.3 mpg; an input of 0 divides to infinity.
		return 454.609d / (1.609344d * lPer100km);
	}
	
	static double getDistanceInRightUnit(double distance) {
		return DISTANCE_UNIT.equals("km") ? distance
				: kmToMiles(distance);
	}
	
	static double getSpeedInRightUnit(double speed) {
		return SPEED_UNIT.equals("km/h") ? speed 
				: kmhToMph(speed);
	}
	
	static int getTempInRightUnit(long temp) {
		// With the metric unit the value passes through, only narrowed to int; any other TEMP_UNIT
		// converts from Celsius.
		return TEMP_UNIT.equals("°C") ? (int)temp
				: celciusToFarenheit(temp);
	}
	
	static double getFuelInRightUnit(double fuelConsumption) {
		return FUEL_UNIT.equals("l/100km") ? fuelConsumption
				: lPer100kmToMpg(fuelConsumption);
	}
	
	/**
	 * Input is expected in dd-MM-yyyy and is re-rendered in DATE_FORMAT. parse reads only the
	 * leading date and ignores trailing text, so a string ending in "(Sample)" still parses and
	 * gets the localized sample label appended; a string whose start cannot be parsed is returned
	 * unchanged.
	 */
	static String getDateInRightFormat(String start_dt) {
		String inputPattern = "dd-MM-yyyy";
		Date date;
		
		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		try {
			date = inputFormat.parse(start_dt);
		} catch (ParseException e) {
			return start_dt;
		}
		SimpleDateFormat outputFormat = new SimpleDateFormat(DATE_FORMAT);
		String str = outputFormat.format(date);
		
		if (start_dt.endsWith("(Sample)"))
			str += MainActivity.activity.getString(R.string.sample);
		
		return str;
	}
	
	public static ArrayList<MP3FileItem> getCurrentPlaylist() {
		return myCurrentPlaylist;
	}
	
	public static void setCurrentPlaylist(String currentPath) {
		myCurrentPlaylist = findMp3Files(currentPath);
	}
	
	public static ArrayList<MP3FileItem> findMp3Files(String currentPath){
		File currentDir = new File(currentPath); 
		// listFiles returns null when the path is not a readable directory; the loop then throws
		// and the catch returns the empty list.
		File[] dirs = currentDir.listFiles();
		ArrayList<MP3FileItem> fls = new ArrayList<MP3FileItem>();
		int currentPosition = 0;
		try{
			for(File f : dirs){
				if(!f.isDirectory()){
					// The suffix test is case-sensitive, and subfolders are not searched.
					if(f.getName().endsWith(".mp3")){
						String name = f.getName();
						String absolutePath = f.getAbsolutePath();
						fls.add(new MP3FileItem(name, absolutePath, 
									"file_icon", currentPosition++));
					}
				}
			}	
		}
		catch(Exception e){
		}
		return fls;
	}
	
	public static boolean playMp3(int position, 
							   final int songCurrentPosition,
							   final int volume) { 
		boolean result = false;
		// A position past the end of a non-empty playlist restarts at track 0 from its beginning;
		// on an empty playlist or a negative position get throws and the method returns false.
		if (position >= myCurrentPlaylist.size() && 
			myCurrentPlaylist.size() != 0) {
			result = playMp3(0, 0, volume);
		}
		else {
			try {
				final MP3FileItem item = myCurrentPlaylist.get(position);
				playMp3(item, songCurrentPosition, volume);
				result = true;
			}
			catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	public static void playMp3(final MP3FileItem item, final int songCurrentPosition,
			final int volume) {
        // Only one player exists at a time; the previous one is released before a new one is
        // created.
        if (mp != null) {
        	mp.release();
			mp = null;
        }
		
    	Uri u = Uri.parse(item.getAbsolutePath());
        if (mp == null) {
        	try {
        		// create returns null if the file cannot be prepared, so start then throws and the
        		// bundled crashed_audio clip plays instead.
        		mp = MediaPlayer.create(MainActivity.context, u);
        		mp.start();
        	}
        	catch(Exception e) {
        		mp = MediaPlayer.create(MainActivity.context, 
        				R.raw.crashed_audio);
        		mp.start();
        	}
        	// Maps the 0-100 volume logarithmically: 0 gives 0, 50 gives 1 - ln50/ln100, about
        	// 0.15, and 99 gives 1.0.
        	float vol = (float) (1 - (Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME)));
        	if (mp != null) {
        		mp.setVolume(vol, vol);
        	}
        	
            /*Equalizer*/
            if (bb != null) {
            	bb.release();
            	bb=null;
            }
            if (eq != null) {
            	eq.release();
            	eq=null;
            }
            // The effects are rebuilt after the player, on its new session id, and before
            // setEqualizerSavedConfig applies the saved band levels.
            eq = new Equalizer(0, mp.getAudioSessionId());
            bb = new BassBoost(0, mp.getAudioSessionId());
            eq.setEnabled(EqualizerActivity.eqEnabled);
            bb.setEnabled(EqualizerActivity.eqEnabled);
            setEqualizerSavedConfig();
            
            // Resumes at the given offset in milliseconds; 0 starts the track from the top.
            mp.seekTo(songCurrentPosition);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      			@Override
      			public void onCompletion(MediaPlayer mp) {
      				// Advances from this item's own position, so completion moves to the next file
      				// in list order, wrapping after the last.
      				playNextMp3(item.getPosition(), volume);
      				MainActivity.activity.updateUI();
      			}
      	  	}); 
            
            // The stored title is the file name with ".mp3" removed.
            savePreferences("songTitle", item.getName().replace(".mp3", ""));
            savePreferences("playMP3", true);
            savePreferences("playRadio", false);
		}
	}
	
	/**
	 * Creates a throwaway player on the bundled clip only to obtain an audio session for new
	 * Equalizer and BassBoost objects, then releases it; saved band levels are not applied here
	 * and mp is left null.
	 */
	public static void initAndStopMediaPlayerForEqualizer() {
		//Initialize media player in order to see changes in Equalizer 
        //even if user didn't play mp3 before
        if (mp != null) {
        	mp.release();
			mp = null;
        }
        
		if (mp == null) {
			//Don't touch mp3 files already present!
    		mp= MediaPlayer.create(MainActivity.context, R.raw.crashed_audio);
    		mp.start();
        	//Equalizer
            if (bb != null) {
            	bb.release();
            	bb=null;
            }
            if (eq != null) {
            	eq.release();
            	eq=null;
            }
            eq = new Equalizer(0, mp.getAudioSessionId());
            bb = new BassBoost(0, mp.getAudioSessionId());
            eq.setEnabled(EqualizerActivity.eqEnabled);
            bb.setEnabled(EqualizerActivity.eqEnabled);
            
            mp.release();
			mp = null;
		}
	}
	
	/**
	 * Toggles only an existing player; with mp null nothing happens.
	 */
	public static void playOrPauseMediaPlayer(boolean isMp3, int volume) {
		if (mp != null) {
			if (mp.isPlaying())
				pauseMedia();
			else {
				playMedia(isMp3, volume);
			}
		}
	}
	
	private static void playMedia(boolean isMp3, int volume) { 
        mp.start();
        // Seeks to the offset pauseMedia stored under currentPos, so pause followed by play
        // continues where it stopped.
        mp.seekTo(loadSongCurrentPosition());
        
    	float vol = (float) (1 - (Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME)));
    	
        if (mp != null) {
        	mp.setVolume(vol, vol);
        }

        //Equalizer
        if (bb != null) {
        	bb.release();
        	bb=null;
        }
        if (eq != null) {
        	eq.release();
        	eq=null;
        }
        eq = new Equalizer(0, mp.getAudioSessionId());
        bb = new BassBoost(0, mp.getAudioSessionId());
        eq.setEnabled(EqualizerActivity.eqEnabled);
        bb.setEnabled(EqualizerActivity.eqEnabled);
        setEqualizerSavedConfig();
        
        // Exactly one of playMP3 and playRadio is stored as true, matching the source just
        // resumed.
        if(isMp3) {
        	savePreferences("playMP3", true);
        	savePreferences("playRadio", false);
        }
        else {
        	savePreferences("playMP3", false);
        	savePreferences("playRadio", true);
        }
	}
	
	/**
	 * Requires an existing player. Both play flags are cleared and the pause offset is saved for
	 * playMedia to seek back to.
	 */
	public static void pauseMedia() {
		mp.pause();
		savePreferences("playMP3", false);
		savePreferences("playRadio", false);
		savePreferences("currentPos", mp.getCurrentPosition());
	}
	
	public static void seekForwardMediaPlayer() {
		// Jumps 30 000 ms (30 s) forward; seekBackwardMediaPlayer below mirrors it.
		mp.seekTo(mp.getCurrentPosition() + 30000);
	}

	public static void seekBackwardMediaPlayer() {
		mp.seekTo(mp.getCurrentPosition() - 30000);
	}

	public static void playNextMp3(int currentposition, int volume) {
		// Wraps after the last track: with 5 items, position 4 gives 0. The playlist must be
		// non-empty, as its size is the divisor.
		int position = (currentposition + 1) % myCurrentPlaylist.size();
		savePreferences("mp3Pos", position);
    	MP3FileItem item = myCurrentPlaylist.get(position);
        playMp3(item, 0, volume);
    	if (isNotificationDisplayed)
    		displayNotification(MainActivity.activity, item.getName());
	}

	public static void playPreviousMp3(int currentposition, int volume) {
		// Position 0 wraps to the last index, e.g. 4 in a 5-item list; any other value steps back
		// by one.
		int position = (currentposition - 1 < 0) ? 
				myCurrentPlaylist.size() - 1
	    		: currentposition - 1;
	    savePreferences("mp3Pos", position);
	    MP3FileItem item = myCurrentPlaylist.get(position);
	    playMp3(item, 0, volume);
		if (isNotificationDisplayed)
			displayNotification(MainActivity.activity, item.getName());
	}

	public static void playNextRadio(int currentposition, int volume) {
		// The station list is re-read from disk on each call, so edits to the file apply on the
		// next skip; an empty or missing file does nothing.
		ArrayList<RadioEntry> radios = Data.read_radio_playlist();
		if (radios.size() > 0) {
			int position = (currentposition + 1) % radios.size();
			savePreferences("radioPos", position);
			RadioEntry entry = radios.get(position);
			playRadio(entry, volume);
			if (isNotificationDisplayed)
				displayNotification(MainActivity.activity, entry.getName());
		}
	}

	public static void playPreviousRadio(int currentposition, int volume) {
		ArrayList<RadioEntry> radios = Data.read_radio_playlist();
		if (radios.size() > 0) {
			int position = (currentposition - 1 < 0) ? 
					radios.size() - 1
		    		: currentposition - 1;
			savePreferences("radioPos", position);
		    RadioEntry entry = radios.get(position);
		    playRadio(entry, volume);
			if (isNotificationDisplayed)
				displayNotification(MainActivity.activity, entry.getName());
		}
	}
	
	public static void playRadio(int position, int volume) {
		ArrayList<RadioEntry> radios = Data.read_radio_playlist();
		// With no stations only the title is set to the no-playlist text and nothing plays.
		if (radios.size() == 0)
	        savePreferences("songTitle", 
	        			MainActivity.activity.getString(R.string.noPlaylist));
		// An index past the end of a non-empty list wraps to station 0.
		if (position >= radios.size() && radios.size() != 0) {
			playRadio(0, volume);
		}
		else if (position < radios.size()){
			RadioEntry entry = radios.get(position);
			if (entry != null){
				playRadio(entry, volume);
			}
		}
	}
	
	public static void playRadio(RadioEntry radio, final int volume) {
        if (mp != null) {
        	mp.release();
			mp = null;
        }
        // Stream players are built empty and prepared asynchronously, unlike file players made
        // with create.
        mp = new MediaPlayer();
        try {
			// A bad address is only logged here; the prepareAsync check below turns it into the
			// error shown.
			mp.setDataSource(radio.getUrl());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}       	
        });
        
        // When the address could not be set as data source, the player is still idle and
        // prepareAsync throws, so the error is shown instead.
        boolean badUrl = false;
        try {
        	mp.prepareAsync();
        } catch (IllegalStateException e) {
        	badUrl = true;
        }
        // Runs once buffering completes; the listener's mp parameter is the stream player, and the
        // catch reassigns both it and Data.mp to the clip.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try{
                	mp.start();
                } catch(Exception e){
            		// The clip replaces the stream player in Data.mp, so the next station releases it.
            		mp.release();
            		mp = Data.mp = MediaPlayer.create(MainActivity.context, R.raw.crashed_audio);
            		mp.start();
            		MainActivity.activity.setTvTitleText("Error - bad URL!");
                }
            	
            	// Same logarithmic volume mapping as the file path, applied only once the stream
            	// is ready.
            	float vol = (float) (1 - (Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME)));
            	if (mp != null) {
            		mp.setVolume(vol, vol);
            	}
            	MainActivity.activity.setTvTitle2Text(R.string.showList);
            }
        });

        //Equalizer
        if (bb != null) {
        	bb.release();
        	bb=null;
        }
        if (eq != null) {
        	eq.release();
        	eq=null;
        }
        // The session id exists as soon as the player is constructed, so the effects are attached
        // before preparation finishes.
        eq = new Equalizer(0, mp.getAudioSessionId());
        bb = new BassBoost(0, mp.getAudioSessionId());
        eq.setEnabled(EqualizerActivity.eqEnabled);
        bb.setEnabled(EqualizerActivity.eqEnabled);
        setEqualizerSavedConfig();
        
        // Until onPrepared runs the second title reads buffering; a bad address shows the list
        // prompt and an error title at once.
        MainActivity.activity.setTvTitle2Text(badUrl ? R.string.showList : R.string.buffering);
        MainActivity.activity.setTvTitleText(badUrl ? "Error - bad URL!" : "");
        savePreferences("songTitle", radio.getName());
        savePreferences("playMP3", false);
        savePreferences("playRadio", true);
	}
	
	public static void displayNotification(Activity activity, String songTitle) {
		//Add Notification
    	Intent resultIntent = activity.getIntent();
    	// Reuses the activity's own intent with MAIN and LAUNCHER so tapping the notification
    	// opens the activity; FLAG_UPDATE_CURRENT replaces the extras of any existing pending
    	// intent with request code 0.
    	resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	resultIntent.setAction(Intent.ACTION_MAIN);
    	PendingIntent pendInt = PendingIntent.getActivity(activity, 0, 
    			resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Bitmap bm = BitmapFactory .decodeResource(activity.getResources(),
    			R.mipmap.ic_launcher);
    	
    	// The launcher icon is scaled to the platform's large-icon dimensions in pixels.
    	int height = (int) activity.getResources()
    			.getDimension(android.R.dimen.notification_large_icon_height);
    	int width = (int) activity.getResources()
    			.getDimension(android.R.dimen.notification_large_icon_width);
    	
    	Bitmap largeIcon = Bitmap .createScaledBitmap(bm, width, height, false);

		Notification.Builder builder = new Notification.Builder(activity);
		// Ongoing, so the user cannot swipe it away; removeNotifications clears it.
		builder.setContentIntent(pendInt)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(largeIcon)
				.setTicker(songTitle)
				.setOngoing(true)
				.setContentTitle(activity.getString(R.string.PlayingMusic))
				.setContentText(songTitle);
		
		NotificationManager mNotifyMgr = 
		        (NotificationManager) activity.getSystemService(
		        							Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotifyMgr.notify(1, builder.build());
		
		isNotificationDisplayed = true;
	}
	
	public static void removeNotifications(Activity activity) {
		String ns = Context.NOTIFICATION_SERVICE;
		Context ctx = activity.getApplicationContext();
		NotificationManager nMgr = (NotificationManager)
													ctx.getSystemService(ns);
		// Cancels every notification this app has posted, not only id 1.
		nMgr.cancelAll();
		isNotificationDisplayed = false;
	}
	 
	/**
	 * Band levels come from keys equalizer_user_band0, equalizer_user_band1 and so on, one per
	 * band the effect reports, and bass from bass_boost; missing keys default to 0. Values are
	 * cast to short, as the effect setters take shorts.
	 */
	private static void setEqualizerSavedConfig() {
  		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
		if (eq != null) {
	  		int num_sliders = eq.getNumberOfBands();
	  		for (int i=0; i< num_sliders; i++) {
	  			int level = sp.getInt("equalizer_user_band"+i,0);
	  			eq.setBandLevel((short)i, (short)level);
	  		}
	  	}
	  	if ( bb != null ) {
	  		int strength = sp.getInt("bass_boost", 0);
	  		bb.setStrength((short)strength);
	  	}
  	}
	
	private static int loadSongCurrentPosition() {
		SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
		// Falls back to 0, the start of the track, when no pause offset has been saved.
		return sp.getInt("currentPos", 0);
	}
	
	private static void savePreferences(String key, int value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously, so the value is stored before the next call reads it.
		editor.commit();
	}
	
	private static void savePreferences(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static void savePreferences(String key, boolean value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Each line of playlist.txt is name=url. A missing file gives an empty list; a line without
	 * '=' makes parts[1] throw, and the generic catch stops reading while keeping the stations
	 * already read. The stream is closed in finally either way.
	 */
	public static ArrayList<RadioEntry> read_radio_playlist() {
		ArrayList<RadioEntry> al = new ArrayList<RadioEntry>();
		FileInputStream fis = null;
		try {
		    String filename = Data.DATA_PATH + "playlist.txt";
		    fis = new FileInputStream(new File(filename));
		    InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		   
		    BufferedReader bufferedReader = new BufferedReader(isr);
		    String line;
		    
		    while((line = bufferedReader.readLine()) != null) {
		        // Split only at the first '=' so URLs with query parameters stay intact
		        String[] parts = line.split("=", 2);        
		        RadioEntry entry = new RadioEntry(parts[0], parts[1]);   	
		        al.add(entry);
		    }		    
		} catch(FileNotFoundException | UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
		return al;
	}
	
}
