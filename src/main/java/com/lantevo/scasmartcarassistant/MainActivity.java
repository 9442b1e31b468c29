package com.lantevo.scasmartcarassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Cleared when the user cancels the long-idle dialog; nothing in this class sets it back to
	 * true, so after one cancel the idle countdown stays off while this instance lives.
	 */
	private boolean turnOffLongDowntime = true;
	/**
	 * Request code passed when opening SettingsActivity; onActivityResult has no case for it and
	 * hands it to the superclass.
	 */
	private static final int RESULT_SETTINGS=1;
	/**
	 * onActivityResult only logs when this request returns RESULT_OK; no other step waits for the
	 * answer.
	 */
	private static final int ACTIVATION_REQUEST = 47; // identifies our request id
	/**
	 * Target of the screen lock; isAdminActive is checked before each lockNow call.
	 */
	private DevicePolicyManager devicePolicyManager;
    private ComponentName deviceAdmin;
	/**
	 * Set while route tracking runs and nulled by stopGPSTracking; startGPSTracking treats a
	 * non-null value as listeners that must be removed first.
	 */
	private LocationManager locationManager;
	private LocationManager locationManagerForSpeed;
	/**
	 * Countdown counters in one-second ticks, for charger loss and for long idle time.
	 */
	private int chargerCountdown = 5, downtimeCountdown = 35;
	/**
	 * The route listener feeds trip and fuel stats and the location upload; the speed listener
	 * drives the speedometer, the weather refresh and the driving and idle times.
	 */
	private LocationListener locListenerForRoute, locListenerForSpeed;
	/**
	 * isMP3Clicked and isRadioClicked say which source is selected, and the click handlers clear
	 * the other one when one is set; mp3ShouldBePlayed and radioShouldBePlayed say whether that
	 * source should be sounding. All four are saved to preferences so a restart or a charger
	 * resume can restore them. noError holds the last result of Data.playMp3.
	 */
	private boolean noError, firstRun, isRadioClicked, isMP3Clicked, mp3ShouldBePlayed, radioShouldBePlayed;
	/**
	 * Polls the current station's stream metadata every 5 s; it is cancelled, with any pending
	 * fetch, whenever the source or station changes.
	 */
	private Timer radioDataTimer;
	/**
	 * One dialog per countdown, so the charger dialog and the idle dialog can be shown at the same
	 * time.
	 */
	private ProgressDialog progressDialog, progressDialogLongDowntime;
	private FrameLayout mainLayout;
	private LinearLayout volumeControlLayout;
	private TextView tvTitle, tvTitle2, tvSpeed, tvTitleRadio, tvActualDistance, tvActualTime, tvKmh, tvActualDrivingTime, tvWeatherTemp, tvWeatherTempCelcius;
	/**
	 * Re-read from Data.read_radio_playlist before each use, so edits to the station list are
	 * picked up on the next click or resume.
	 */
	private ArrayList<RadioEntry> myRadios;
	private DigitalClock dc;
	/**
	 * songCurrentPosition is the MP3 play offset in milliseconds from
	 * MediaPlayer.getCurrentPosition; mp3Position and radioPosition are playlist indexes; volume
	 * is the raw 0 to 100 slider value.
	 */
	private int songCurrentPosition, mp3Position, volume, radioPosition;
	private VerticalSeekBar sbVolumeControl;
	private SeekBar sb;
	/**
	 * Upper end of the volume slider, also the base of the logarithmic volume curve.
	 */
	private final static int MAX_VOLUME = 100;// max perceived volume
	private Button btPlay,btFF,btFB,btNxt,btPv, btMP3, btRadio,btSettings,btNavi,btStats,btExit,btVolUp,btVolDown;
	private ImageView ivWeatherIcon;
	private String songTitle, mp3PlaylistPath;
	private AudioManager audio;
	/**
	 * updateTimer drives the one-second tick and is cancelled before the app pauses itself or
	 * exits; volumeTimer repeats volume steps while a volume button is held down.
	 */
	private Timer updateTimer, volumeTimer;	
	private TimerTask updateTimerTask, volumeTimerTask;
	private final Handler volumeHandler = new Handler();
	/**
	 * updateHandler is created on the UI thread, so the tick posted through it runs there.
	 */
	private Handler updateHandler, seekbarHandler;
	private Runnable updateRunnable, seekbarRunnable;
	/**
	 * Static references to this instance for the static Dropbox and toast helpers; they are
	 * reassigned on every onCreate.
	 */
	static Context context;
	static MainActivity activity;
	/**
	 * Null between a charger or idle shutdown and the next onResumeApp; every use in this class
	 * checks for null first.
	 */
	private Stats stats;
	/**
	 * Wall-clock time of the last weather request, compared in the speed listener to refresh about
	 * once an hour.
	 */
	private long weatherLastUpdateTime;
	/**
	 * Parsed from the prefStatsLimit string setting, default 500.
	 */
	static int statslimit = 0;
	/**
	 * Set by loadSavedPreferences when the temperature unit changed, forcing a weather request on
	 * the next speed fix.
	 */
	private boolean changeTempUnit;
	/**
	 * Used to build the AppKeyPair and the db-<key> URL scheme that checkAppKeySetup looks for.
	 */
	final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Name of the private preference file that holds only the Dropbox token; clearKeys wipes all
	 * of it.
	 */
	final static private String ACCOUNT_PREFS_NAME = "prefs";
	final static private String ACCESS_KEY_NAME = "ACCESS_KEY";
	final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";
		
	/**
	 * Chooses the authentication flow in logInDropbox; with false, OAuth 2 is started.
	 */
	final static private boolean USE_OAUTH1 = false;
	/**
	 * Built in onCreate around the session from buildSession; the static upload and download
	 * helpers use it from background tasks.
	 */
	static DropboxAPI<AndroidAuthSession> mApi;
	/**
	 * True once a stored or new token links the session; it gates the GPS start in
	 * onCreateAfterPermissionGranted, the location upload and the backup and restore tasks.
	 */
	static boolean mLoggedInDropbox;
	static StatsDbAdapter statsDbAdapter;	
	static FuelStatsDbAdapter fuelStatsDbAdapter;	
	/**
	 * Static, so it survives between instances; every shutdown path saves it with
	 * saveAllFuelPreferences.
	 */
	static FuelStats fuelStats;
	/**
	 * Loaded from prefChargerDetector; the charger countdown only runs when this is true.
	 */
	static boolean chargerDetector;
	/**
	 * Loaded from prefRemoteTracking; with Dropbox linked, each route fix uploads the position.
	 */
	static boolean remoteTracking;
	private static final String TAG = "GPSToDropbox";
	private static final String DEVICE_POLICY_TAG = "DevicePolicy";
	/**
	 * Kept so a new upload starts only once the previous one is null or finished.
	 */
	private AsyncTask sendLocationToDropboxTask;
	/**
	 * Request flags read on every tick: a set backup flag starts one upload task and is cleared at
	 * once; any set restore flag starts a download task when none is running.
	 */
	static boolean backupDataToDropbox, restoreStatsFromDropbox, restoreFuelStatsFromDropbox,
	restorePlaylistFromDropbox, deleteOldStats;
	/**
	 * Held so that at most one backup download and one metadata fetch run at a time.
	 */
	private AsyncTask getBackupFromDropbox, getSongDataTask;
	/**
	 * Request code shared by every runtime permission request in this class.
	 */
	private final int MY_MULTIPLE_PERMISSIONS_REQUEST = 156;
	private boolean turnOffApp;	
	private Uri u;	
	
	/**
	 * Second half of start-up, run once storage permissions are granted: it opens both databases,
	 * binds the views, resumes the last source, shows warnings and schedules the one-second tick.
	 * It is reached from startPermissionsWrapper when nothing is missing or from
	 * onRequestPermissionsResult; stats objects that already exist are kept.
	 */
	private void onCreateAfterPermissionGranted() {
		if(stats == null)
			stats = new Stats();
        // Each call creates and opens new adapters, replacing the static ones.
        statsDbAdapter = new StatsDbAdapter(this.getApplicationContext());
        statsDbAdapter.open();
		fuelStatsDbAdapter = new FuelStatsDbAdapter(this.getApplicationContext());
        fuelStatsDbAdapter.open();
        if(fuelStats == null)
        	fuelStats = new FuelStats(MainActivity.context);		
		
		// GPS only starts here when already linked to Dropbox; onResumeApp starts it again
		// whenever onResume finds the permissions held.
		if(mLoggedInDropbox)
			startGPSTracking();
		// Login state follows whether the session built in onCreate already holds a token.
		setLoggedIn(mApi.getSession().isLinked());
    	initUiElementsAndListeners();
    	initUiColors();
    	// Player controls start hidden; resumePlaying and updateUI show the ones that fit the
    	// selected source.
    	setVisibilityOfMusicElements(View.INVISIBLE);
    	Data.initAndStopMediaPlayerForEqualizer();						
    	resumePlaying();//if some radio or mp3 were played, then try it
		if(!isOnline())
			buildNoInternetAlert();
		LocationManager locationManager2 = (LocationManager) getSystemService( LOCATION_SERVICE );
		if ( !locationManager2.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) 
			buildNoGpsAlert();
		// firstRun is loaded from preferences with default true and saved as false right after the
		// welcome dialog, so it shows once.
		if(firstRun) {
			firstRunAlert();
			firstRun = false;
			savePreferences("firstRun", firstRun);
		}
   	
	    // The tick's Timer thread only posts updateRunnable to updateHandler, so all the work
	    // below runs on the UI thread one second apart.
	    updateTimer = new Timer();
	    updateTimerTask = new UpdateTimerTask();
	    updateHandler = new Handler();
		updateRunnable = new Runnable() {
	    	public void run() {
	    		// Registering a null receiver for the sticky battery broadcast returns its last
	    		// Intent without subscribing; a status of -1 means no status extra and counts as
	    		// not charging.
	    		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    		Intent batteryStatus = registerReceiver(null, ifilter);
	    		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	    		                     status == BatteryManager.BATTERY_STATUS_FULL;
	    		// charger connected: resume the app
	    		if (isCharging)
	    		{						
	    			// A charge dismisses any running charger countdown dialog.
	    			if(progressDialog != null)
	    				progressDialog.dismiss();

	    			// turnOffApp doubles as "armed" state. The app resumes only on the first tick
	    			// after the charger appears, then stays armed so a later unplug starts the
	    			// countdown. Restarting the count at 5 gives the next countdown its full length.
	    			if(! turnOffApp)
		    			onResumeApp();
					turnOffApp = true;
					chargerCountdown = 5;
	    		}
	    		else if(turnOffApp && chargerDetector)
	    		{
		    		
	    			// Charger countdown, armed by an earlier charge and enabled in settings. Each
	    			// tick shows the remaining count and then decrements, so from 5 the dialog
	    			// reads 5, 4, 3, 2, 1 over five ticks and the sixth tick, at 0, shuts down.
	    			// Cancel or the back key disarms it and resets the count to 5.
	    			if (chargerCountdown > 0){	    	    		

		    			// The dialog is rebuilt only when none is showing, so later ticks reuse it
		    			// and only change the message.
		    			if(progressDialog == null || !progressDialog.isShowing())
			    			progressDialog = new ProgressDialog(context);
			    		progressDialog.setTitle(getString(R.string.DisconnectedCharger));
						// The tick already runs on the UI thread, so runOnUiThread sets the
						// message at once, before the decrement below.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
				    			if(progressDialog != null)
				    				progressDialog.setMessage(getString(R.string.AppWillTurnOffAfter) + chargerCountdown + getString(R.string.seconds));								
							}
						});
			        	progressDialog.setCancelable(true);
						progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								turnOffApp = false;
								chargerCountdown = 5;
							}
						});      
			        	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        	    public void onClick(final DialogInterface dialog, int which) {
			        	    	dialog.dismiss();
			        	    	turnOffApp = false;
								chargerCountdown = 5;
			        	   }
			        	});
			        	progressDialog.show();    				
			        	chargerCountdown--;
	    			}
		    		else {	    			    					
		    			// Shutdown at zero: stop the player, persist state, stop the tick and GPS,
		    			// save stats, then lock the screen if device admin is active.
		    			if(progressDialog != null)
		    				progressDialog.dismiss();
		    			if(! isCharging) {
							// stopMediaPlayer saves the MP3 offset when MP3 is selected and clears
							// both play flags.
							if(Data.mp != null) {
								stopMediaPlayer(isMP3Clicked);
								btPlay.setBackgroundResource(android.R.drawable.ic_media_play);
							}
							// An MP3 source stays selected and is marked to play again, so the
							// next resumePlaying restarts it; a radio source is fully deselected,
							// saved as off, and the screen shows music off.
							if(isMP3Clicked)
								mp3ShouldBePlayed = true;
							else if(isRadioClicked) {
								stopMediaPlayer(false);
								radioShouldBePlayed = false;
								isRadioClicked = false;
								btRadio.setBackgroundColor(Data.btUnclickedColor);
								mp3ShouldBePlayed = false;
								savePreferences("playMP3", mp3ShouldBePlayed);
								savePreferences("playRadio", radioShouldBePlayed);
					    		setVisibilityOfMusicElements(View.INVISIBLE);
					    		tvTitleRadio.setText("");
					    		tvTitle.setText(R.string.MusicOff);
					    		songTitle = "";
					    		tvTitle2.setText("");
							}
							savePreferences();
							// Cancelling the Timer ends this tick; onResume schedules a new one.
							if(updateTimer != null) {
								updateTimer.cancel();
								updateTimer = null;
							}
							if(stats != null)
								stats.saveToDatabase();
							// With stats null the trip display and idle check below are skipped;
							// onResumeApp creates a fresh Stats.
							stats = null;
							fuelStats.saveAllFuelPreferences();
							stopGPSTracking();
			    			// Disarms, so the next charge resumes the app once more.
			    			turnOffApp = false;
			    			chargerCountdown = 5;
			    			if (devicePolicyManager.isAdminActive(deviceAdmin)){
			    		           devicePolicyManager.lockNow();  // Lock the screen and the system will ask for a password if the user has set one.
			    		      }
		    			}
		    		}
	    		}
	    		
    	    	// Trip figures refresh every second while stats exist.
    	    	if(stats != null) {	    
    				int distance = stats.getActualDistance();
    	    		// Data.getDistanceInRightUnit converts the stats distance to the chosen unit,
    	    		// and the cast truncates it to a whole number.
    	    		tvActualDistance.setText(getString(R.string.Distance) + (int)(Data.getDistanceInRightUnit(distance)) + " " + Data.DISTANCE_UNIT);
    	    		tvActualTime.setText(getString(R.string.Time) + stats.getActualWholeTime());
    	    		tvActualDrivingTime.setText(getString(R.string.Active) + stats.getActualDrivingTime());
					// Second countdown for idle time over 35 minutes. It uses its own counter
					// and its own dialog, so it can run beside the charger countdown.
					if(stats.getActualIdleTimeInMinutes() > 35 && turnOffLongDowntime) {
						// Idle countdown: from 35 the dialog reads 35 down to 1 over 35 ticks and
						// the 36th tick pauses the app; cancel turns the check off and sets the
						// counter to 30.
						if (downtimeCountdown > 0){	    	    		

			    			if(progressDialogLongDowntime == null || !progressDialogLongDowntime.isShowing())
				    			progressDialogLongDowntime = new ProgressDialog(context);
				    		progressDialogLongDowntime.setTitle(getString(R.string.VeryLongDowntime));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
					    			if(progressDialogLongDowntime != null)
					    				progressDialogLongDowntime.setMessage(getString(R.string.AppWillPauseAfter) + downtimeCountdown + getString(R.string.seconds));								
								}
							});
				        	progressDialogLongDowntime.setCancelable(true);
							progressDialogLongDowntime.setOnCancelListener( new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									turnOffLongDowntime = false;
									downtimeCountdown = 30;
								}
							});      
				        	progressDialogLongDowntime.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				        	    public void onClick(final DialogInterface dialog, int which) {
				        	    	dialog.dismiss();
									turnOffLongDowntime = false;
									downtimeCountdown = 30;
				        	   }
				        	});
				        	progressDialogLongDowntime.show();    				
				        	downtimeCountdown--;
		    			}
			    		else {	    			    					
			    			// Same pause steps as the charger path, except that playback is not
			    			// stopped and all notifications are cleared first.
			    			if(progressDialogLongDowntime != null)
			    				progressDialogLongDowntime.dismiss();
							removeNotifications();
							savePreferences();
							if(updateTimer != null) {
								updateTimer.cancel();
								updateTimer = null;
							}
							if(stats != null)
								stats.saveToDatabase();
							stats = null;
							fuelStats.saveAllFuelPreferences();
							stopGPSTracking();
			    			// Also disarms the charger countdown, so a later charge resumes the
			    			// app.
			    			turnOffApp = false;
			    			downtimeCountdown = 30;
			    			if (devicePolicyManager.isAdminActive(deviceAdmin)){
			    		           devicePolicyManager.lockNow();  // Lock the screen and the system will ask for a password if the user has set one.
			    		      }		                			
			    		}
						
					}
    	    	}
    	    	
    	    	// The flag is cleared as soon as the upload task starts, whatever its result.
    	    	if(mLoggedInDropbox && backupDataToDropbox)
    	    	{
    	    		new SendBackupToDropboxTask(context).execute();
					backupDataToDropbox = false;
    	    	}	    	    	
    	    	// A download task starts for any set restore flag, but only when the previous one
    	    	// is null or finished, so ticks never start overlapping downloads. The flags are
    	    	// not cleared here.
    	    	if(mLoggedInDropbox && (restoreStatsFromDropbox || restoreFuelStatsFromDropbox || restorePlaylistFromDropbox)
    	    			&& ((getBackupFromDropbox == null) || (getBackupFromDropbox.getStatus().equals(Status.FINISHED))))
    	    	{
    	    		getBackupFromDropbox = new GetBackupFromDropbox(context).execute();    	    		    		
    	    	}    	    		
													
	    	}
		};
        // First tick immediately, then every 1000 ms.
        updateTimer.schedule(updateTimerTask, 0, 1000);      
	}
	
	/**
	 * Builds the Dropbox session before the layout, sets the static context, keeps the screen on
	 * in landscape, loads settings, asks for device-admin rights and then starts the permission
	 * flow; the rest of start-up waits for permissions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
         // Starts the mobile ads library with the app id.
         MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        setContentView(R.layout.activity_main);
		context=this;	
		activity=this;
		// checkAppKeySetup may call finish, but onCreate still runs to its end.
		checkAppKeySetup();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // Loaded here so firstRun, colours and play state are set before the UI code reads them.
        loadSavedPreferences();
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        deviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);
 
        // The system device-admin screen opens on every creation of this activity; its answer only
        // reaches onActivityResult as a log line.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.AdminPermission));
        startActivityForResult(intent, ACTIVATION_REQUEST);
        
        startPermissionsWrapper();
	}
	
	
	/**
	 * Collects the storage and fine-location permissions not yet granted. If any of them has no
	 * rationale to show, their names go into one explanatory dialog whose OK starts the request;
	 * otherwise the request goes out at once. With nothing missing, start-up continues directly.
	 * Results arrive in onRequestPermissionsResult.
	 */
	private void startPermissionsWrapper()
	{
		final List<String> permissions = new ArrayList<>();
		final List<String> permissionsNeeded = new ArrayList<>();
		if (!addPermission(permissions, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.WriteExternalStorage));  
		if (!addPermission(permissions, android.Manifest.permission.READ_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.ReadExternalStorage));
		if (!addPermission(permissions, android.Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("GPS");
		if(permissions.size() > 0)
		{
			if (permissionsNeeded.size() > 0)
			{
				// Names are joined with commas: with two names the message is the prefix, the
				// first name, a comma and space, and the second name.
				String message = getString(R.string.YouNeedToGrantAccessTo) + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);
                showAlertDialogMessage(message,
                        new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) {
		                		ActivityCompat.requestPermissions(MainActivity.this, permissions.toArray(new String[permissions.size()]),
		                                MY_MULTIPLE_PERMISSIONS_REQUEST);
                    		}
                        });
                // Cancelling the dialog leaves start-up unfinished until the next onResume asks
                // again.
                return;
			}
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    MY_MULTIPLE_PERMISSIONS_REQUEST);
			return;
        }
		else
		{
			onCreateAfterPermissionGranted();
		}
	}
	
    /**
     * Cancel has no listener, so it only closes the dialog.
     */
    private void showAlertDialogMessage(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton(R.string.cancel2, null)
                .create()
                .show();
    }

    /**
     * Returns false only when the permission is missing and the system says no rationale should be
     * shown. A missing permission is added to the list in both cases; a granted one returns true
     * and is not added.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }
    
    /**
     * Only the storage pair decides: the map starts with both marked granted, so a storage
     * permission not asked in this round counts as granted, and the location result is recorded
     * but not checked. A denial only shows a toast; onResume will ask again.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_MULTIPLE_PERMISSIONS_REQUEST: {

			Map<String, Integer> perms = new HashMap<String,Integer>();
			// Initialize the map with both permissions
			perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PermissionChecker.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionChecker.PERMISSION_GRANTED);

			// Fill with results
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);
			// Check for storage permissions
			if (perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE)
					== PermissionChecker.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PermissionChecker.PERMISSION_GRANTED) {
				// All Permissions Granted

                onCreateAfterPermissionGranted();
			}
			else {
				// Permission Denied
				Toast.makeText(MainActivity.this, R.string.PermissionDenied, Toast.LENGTH_SHORT)
				.show();
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	
	/**
	 * Only the device-admin request is handled, and its result is just logged; lockNow callers
	 * check isAdminActive each time instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  switch (requestCode) {
	  	case ACTIVATION_REQUEST:
	  		if (resultCode == Activity.RESULT_OK) {
	  			Log.i(DEVICE_POLICY_TAG, getString(R.string.AdministrationEnabled));
            } 
	  		break;
	  	default:
	  		super.onActivityResult(requestCode, resultCode, data);
	  }	  	
	} 	
	
	/**
	 * Binds every view, routes clicks to onClick, and sets up the hold-to-repeat volume buttons
	 * and both seek bars. It must run before any method that touches the views, such as
	 * resumePlaying and updateUI.
	 */
	private void initUiElementsAndListeners() {
		mainLayout = (FrameLayout)findViewById(R.id.mainLayout);
		volumeControlLayout = (LinearLayout)findViewById(R.id.volumeControlLayout);
        dc = (DigitalClock) findViewById(R.id.digitalClock);
        audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        sb = (SeekBar) findViewById(R.id.seekBar);
        sbVolumeControl = (VerticalSeekBar) findViewById(R.id.sbVolumeControl);
        
        btPlay = (Button)findViewById(R.id.btPlay);
        btFF = (Button)findViewById(R.id.btFF);
        btFB = (Button)findViewById(R.id.btFB);
        btNxt = (Button)findViewById(R.id.btNxt);
        btPv = (Button)findViewById(R.id.btPv);
        btMP3 = (Button)findViewById(R.id.btMP3);
        btRadio = (Button)findViewById(R.id.btRadio);
        btSettings = (Button)findViewById(R.id.btSetting);
        btNavi = (Button)findViewById(R.id.btNavi);
        btStats = (Button)findViewById(R.id.btStats);
        btExit = (Button)findViewById(R.id.btExit);
        btVolUp = (Button)findViewById(R.id.btVolUp);
        btVolDown = (Button)findViewById(R.id.btVolDown);
        
        
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle2 = (TextView) findViewById(R.id.tvTitle2);
        tvTitleRadio = (TextView) findViewById(R.id.tvTitleRadio);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvActualDistance = (TextView) findViewById(R.id.tvActualDistance);
        tvActualTime = (TextView) findViewById(R.id.tvActualTime);
        tvKmh = (TextView) findViewById(R.id.kmh);
        tvActualDrivingTime = (TextView) findViewById(R.id.tvActualDrivingTime);
        tvWeatherTemp = (TextView) findViewById(R.id.tvWeatherTemp);
        tvWeatherTempCelcius = (TextView) findViewById(R.id.tvWeatherTempCelcius);
        ivWeatherIcon = (ImageView) findViewById(R.id.ivWeatherIcon);
        
        btPlay.setOnClickListener(this);
        btFF.setOnClickListener(this);
        btFB.setOnClickListener(this);
        btNxt.setOnClickListener(this);
        btPv.setOnClickListener(this);
        btMP3.setOnClickListener(this);
        btRadio.setOnClickListener(this);
        btSettings.setOnClickListener(this);
        btNavi.setOnClickListener(this);
        btStats.setOnClickListener(this);
        btExit.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        tvTitle2.setOnClickListener(this);
        tvTitleRadio.setOnClickListener(this);       
        btVolUp.setOnClickListener(this);
        btVolDown.setOnClickListener(this);
        
        //volume control handling
        btVolUp.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
	        	// Holding a volume button raises the music stream one step at once and every 150
	        	// ms until release; the Timer thread posts each step to the UI thread through
	        	// volumeHandler. Flag 1 asks the system to show its volume panel.
	        	if(event.getAction() == MotionEvent.ACTION_DOWN) {
	        		volumeTimer=new Timer();
	        		volumeTimerTask = new TimerTask() {
	        		    public void run() {
	        		    	volumeHandler.post(new Runnable() {
	        		            public void run() {
	        		               audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1);
	        		            }
	        		        });
	        		    }
	        		};	        		
	        		volumeTimer.schedule(volumeTimerTask, 0, 150);
	        	}
	        	else if(event.getAction() == MotionEvent.ACTION_UP) {
	        		if(volumeTimer != null) {
	        			volumeTimer.cancel();
	        			volumeTimer = null;
	        		}
	        	}
				// Returning false lets the button still deliver its click, and onClick adds one
				// more step; a one-second hold gives about seven timer steps plus that one.
				return false;
			}
		});
        
        // Same repeat scheme, lowering the volume.
        btVolDown.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
	        	if(event.getAction() == MotionEvent.ACTION_DOWN) {
	        		volumeTimer=new Timer();
	        		volumeTimerTask = new TimerTask() {
	        		    public void run() {          	
	        		    	volumeHandler.post(new Runnable() {
	        		            public void run() {
	        		               audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 1);
	        		            }
	        		        });
	        		    }
	        		};	        		
	        		volumeTimer.schedule(volumeTimerTask, 0, 150);
	        	}
	        	else if(event.getAction() == MotionEvent.ACTION_UP) {
	        		if (volumeTimer != null) {
	        			volumeTimer.cancel();
	        			volumeTimer = null;
	        		}
	        	}
				return false;
			}
		});
        
       
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			// Seeks once when the drag ends, reading the bar value as milliseconds because its max
			// is set to the track duration.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(Data.mp != null) {
					Data.mp.seekTo(seekBar.getProgress());  // set  position of Audio to right position
				}
			}			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {				
			}
		});
        
        sbVolumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			// Maps the linear slider p to a logarithmic gain, vol = 1 - ln(100 - p) / ln(100): p =
			// 0 gives 0, p = 50 about 0.15, p = 90 gives 0.5 and p = 99 gives 1, so the gain stays
			// low until the top of the slider.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {				
				float vol = (float) (1 - (Math.log(MAX_VOLUME - progress) / Math.log(MAX_VOLUME)));
				if(Data.mp != null) {
					Data.mp.setVolume(vol, vol); //controlling media player volume	
				}
				// The raw slider value, not the gain, is kept and saved; the Data play calls
				// receive it.
				volume = progress;
				savePreferences("volume", volume);
			}
		});
        
        // Restores the saved slider value, then refreshes the vertical bar's thumb through
        // updateThumb.
        sbVolumeControl.setProgress(volume); 
        sbVolumeControl.updateThumb();
	}
	
	/**
	 * Applies the colour scheme that loadSavedPreferences put into Data; updateUI calls it again
	 * so colour changes from settings show on return.
	 */
	private void initUiColors() {
        dc.setTextColor(Data.textColor);
        btMP3.setTextColor(Data.textColor);
        btRadio.setTextColor(Data.textColor);
        btSettings.setTextColor(Data.textColor);
        btNavi.setTextColor(Data.textColor);
        btStats.setTextColor(Data.textColor);
        btExit.setTextColor(Data.textColor);
        btVolUp.setTextColor(Data.textColor);
        btVolDown.setTextColor(Data.textColor);
        tvTitle.setTextColor(Data.textColor);
        tvTitle2.setTextColor(Data.textColor);
        tvTitleRadio.setTextColor(Data.textColor);
        tvSpeed.setTextColor(Data.textColor);
        tvActualDistance.setTextColor(Data.textColor);
        tvActualTime.setTextColor(Data.textColor);
        tvKmh.setTextColor(Data.textColor);
        tvActualDrivingTime.setTextColor(Data.textColor);
        tvWeatherTemp.setTextColor(Data.textColor);
        tvWeatherTempCelcius.setTextColor(Data.textColor);
        
        mainLayout.setBackgroundColor( Data.mainBackgroundColor );
        btSettings.setBackgroundColor(Data.btUnclickedColor);
        btNavi.setBackgroundColor(Data.btUnclickedColor);
        btStats.setBackgroundColor(Data.btUnclickedColor);
        btExit.setBackgroundColor(Data.btUnclickedColor);
        tvTitle.setBackgroundColor(Data.tvTitlesColor);
        tvTitle2.setBackgroundColor(Data.tvTitlesColor);
        tvTitleRadio.setBackgroundColor(Data.tvTitlesColor);
        volumeControlLayout.setBackgroundColor(Data.tvTitlesColor);
        btVolUp.setBackgroundColor(Data.btUnclickedColor);
        btVolDown.setBackgroundColor(Data.btUnclickedColor);
	}
	
	/**
	 * Covers the play controls, the seek bar and the volume bar, not the source buttons.
	 */
	private void setVisibilityOfMusicElements(int visibility) {
		btPlay.setVisibility(visibility);
		btFF.setVisibility(visibility);
		btFB.setVisibility(visibility);
		btNxt.setVisibility(visibility);
		btPv.setVisibility(visibility);
		sb.setVisibility(visibility);
		sbVolumeControl.setVisibility(visibility);
	}
	
	/**
	 * Restores the last source after start-up or resume from the saved flags, and does nothing
	 * while the player is already sounding. MP3: load the track at its saved offset, start the
	 * seek-bar refresh, then toggle it through Data.playOrPauseMediaPlayer when playback was not
	 * wanted. Radio: restart only when it was playing, with a fresh metadata poll. updateUI runs
	 * at the end either way.
	 */
	private void resumePlaying() {//restores playback of the last played radio or mp3
		Data.removeNotifications(this);
		loadSavedPreferences();
		myRadios = Data.read_radio_playlist();
		// An empty station list shows the hint whatever source is selected; updateUI may overwrite
		// it.
		if(myRadios.size() == 0) {
			tvTitleRadio.setText("");
			tvTitle.setText(getString(R.string.noPlaylist));
			tvTitle2.setText(getString(R.string.addRadioServer));
		}
		// Skipped while the shared player is playing, so a resume during playback does not restart
		// it.
		if(Data.mp == null || ! Data.mp.isPlaying()) {
			if(isMP3Clicked) {
				isRadioClicked = false;
				savePreferences();
				Data.setCurrentPlaylist(mp3PlaylistPath);
				// The radio poll must stop before MP3 takes over, or its fetches keep writing
				// station titles into tvTitle.
				if(radioDataTimer != null)
				{
					radioDataTimer.cancel();
					if(getSongDataTask != null)
						getSongDataTask.cancel(true);
					getSongDataTask = null;
					radioDataTimer = null;					
				}				
				noError = Data.playMp3(mp3Position, songCurrentPosition, volume);
				updateSeekbarHandler();
				if(! mp3ShouldBePlayed)
					Data.playOrPauseMediaPlayer(true, volume);
			}
			else if(isRadioClicked) {
				isMP3Clicked = false;
				savePreferences();
				if(radioShouldBePlayed) {
					if(radioDataTimer != null)
					{
						radioDataTimer.cancel();
						if(getSongDataTask != null)
							getSongDataTask.cancel(true);
						getSongDataTask = null;
						radioDataTimer = null;					
					}	
					if(seekbarHandler != null) {
						seekbarHandler.removeCallbacks(seekbarRunnable);
					}	
					myRadios = Data.read_radio_playlist();
					if(myRadios.size() != 0) {
						// A saved index past the end of a shortened list falls back to the first
						// station; index 4 with 3 stations becomes 0.
						if(radioPosition>=myRadios.size() && myRadios.size()!=0){
							radioPosition=0;
						}	
						final RadioEntry radioEntry=myRadios.get(radioPosition);	
						tvTitleRadio.setText(radioEntry.getName());
						// Polls metadata at once and then every 5000 ms; a new fetch starts only
						// when the previous task is null or finished.
						radioDataTimer = new Timer();
						radioDataTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if((getSongDataTask == null) || (getSongDataTask.getStatus().equals(Status.FINISHED)))
								{							
									getSongDataTask = new GetRadioSongDataTask(radioEntry.getUrl()).execute();
								}
							}
						}, 0, 5000);
						Data.playRadio(radioEntry, volume);
					}
					else {
						songTitle = getString(R.string.noPlaylist);	
						tvTitle.setText(songTitle);
					}
				}
			}
		}
		updateUI();
	}

	/**
	 * Redraws the screen from the current flags after reloading settings. MP3 mode shows all
	 * controls and ties the seek bar to the track, radio mode hides seeking, and with no source
	 * the controls hide and the title is cleared and saved. It reads Data.mp, so it must run after
	 * any play or stop call.
	 */
	public void updateUI() {
		loadSavedPreferences();//if something changed in settings
		initUiColors();
		// Pause icon while the player is playing, or whenever radio is flagged to play.
		if(Data.mp != null && Data.mp.isPlaying() || radioShouldBePlayed)
			btPlay.setBackgroundResource(android.R.drawable.ic_media_pause);
		else			
			btPlay.setBackgroundResource(android.R.drawable.ic_media_play);
		if(isMP3Clicked) {
			tvTitle.setText(songTitle);
			setVisibilityOfMusicElements(View.VISIBLE);
			tvTitle2.setText(getString(R.string.showList));
			isRadioClicked = false;
			btMP3.setBackgroundColor(Data.btClickedColor);
			btRadio.setBackgroundColor(Data.btUnclickedColor);
			// No track could be loaded, so the folder hint replaces the title.
			if(! noError && Data.mp == null) {
				tvTitle.setText(getString(R.string.noSongs));
				tvTitle2.setText(R.string.click_to_change_folder);
				tvTitleRadio.setText("");
			}
			else {
				// The previous refresh loop is removed before a new one starts, so a single
				// runnable moves the bar every 500 ms.
				sb.setMax(Data.mp.getDuration());
				if(seekbarHandler != null)
					seekbarHandler.removeCallbacks(seekbarRunnable);
				seekbarHandler = new Handler();
				seekbarRunnable = new Runnable() {
					@Override
					public void run() {
				        if(Data.mp != null && Data.mp.isPlaying()){
				            int mCurrentPosition= Data.mp.getCurrentPosition();
				            sb.setProgress(mCurrentPosition);
				        }
				        seekbarHandler.postDelayed(this, 500);
				    }
				};
				seekbarHandler.post(seekbarRunnable);				
			}
		}
		else if(isRadioClicked) {
			tvTitleRadio.setText(songTitle);
			setVisibilityOfMusicElements(View.VISIBLE);
			btFF.setVisibility(View.INVISIBLE);
			btFB.setVisibility(View.INVISIBLE);
			sb.setVisibility(View.INVISIBLE);
			isMP3Clicked = false;
			btRadio.setBackgroundColor(Data.btClickedColor);
			btMP3.setBackgroundColor(Data.btUnclickedColor);
			myRadios = Data.read_radio_playlist();
			if(myRadios.size() == 0) {
				tvTitleRadio.setText("");
				tvTitle.setText(getString(R.string.noPlaylist));
				tvTitle2.setText(getString(R.string.addRadioServer));
			}
		}
		else {
			setVisibilityOfMusicElements(View.INVISIBLE);
			isRadioClicked = false;
			isMP3Clicked = false;
			btMP3.setBackgroundColor(Data.btUnclickedColor);
			btRadio.setBackgroundColor(Data.btUnclickedColor);
    		tvTitle.setText(R.string.MusicOff);
    		songTitle = "";
    		savePreferences("songTitle", songTitle);
    		tvTitle2.setText(songTitle);
		}
	}
	
	/**
	 * Takes a string resource id, not text.
	 */
	public void setTvTitle2Text(int text) {
		tvTitle2.setText(getString(text));
	}
	
	public void setTvTitleText(String text) {
		tvTitle.setText(text);
	}	

	private void startGPSTracking() {
		// A second start (onResume, then the first charger tick) replaces the listeners, so
		// the ones already registered are removed first.
		if(locationManager != null)
			stopGPSTracking();
		setLocationManagerForRoute();
		setLocationManagerForSpeed();						
	}
	
	/**
	 * Route listener: GPS fixes, requested at 1000 ms and 100 m minimums, update trip and fuel
	 * stats; with Dropbox linked and remote tracking on, each fix is uploaded unless the previous
	 * upload is still running. Without location permission the permission flow restarts instead of
	 * registering.
	 */
	private void setLocationManagerForRoute() {
		locListenerForRoute = new LocationListener() {
			public void onLocationChanged(Location location) {	
				if(stats != null)
					stats.update(location);
				if(fuelStats != null)
					fuelStats.update(location);
				if(mLoggedInDropbox && remoteTracking && (sendLocationToDropboxTask == null || (sendLocationToDropboxTask.getStatus().equals(Status.FINISHED))))
				{
					sendLocationToDropboxTask = new SendLocationToDropboxTask(location).execute();			
				}
			}
			public void onProviderDisabled(String provider){
			}
			public void onProviderEnabled(String provider){
			   }
			public void onStatusChanged(String provider, int status, Bundle extras){
				
			}
		};
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	startPermissionsWrapper();
        } else {
        	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, locListenerForRoute);
        }
	}
	
	/**
	 * Speed listener on both the network and GPS providers at 500 ms with no distance minimum; it
	 * drives the speedometer, the weather refresh and the driving and idle times that feed the
	 * idle countdown.
	 */
	private void setLocationManagerForSpeed() {
		locListenerForSpeed = new LocationListener() {
			public void onLocationChanged(Location location) {
				// An empty temperature view means no weather was fetched yet in this instance, so
				// the first fix requests it.
				if(tvWeatherTemp.getText().toString().equals("")) {
					new WeatherTemperatureTask(location, tvWeatherTemp, tvWeatherTempCelcius, ivWeatherIcon).execute();
					weatherLastUpdateTime = System.currentTimeMillis();
				}					
				else {//every hour
					// Whole hours since the last request, rounded down: 59 minutes gives 0 and no
					// refresh, 61 minutes gives 1. A unit change in settings also forces a
					// request.
					long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - weatherLastUpdateTime);	
					Log.i("HoursSinceLastWeather:", hours + "");
					if(hours >= 1 || changeTempUnit)
					{
						new WeatherTemperatureTask(location, tvWeatherTemp, tvWeatherTempCelcius, ivWeatherIcon).execute();
						weatherLastUpdateTime = System.currentTimeMillis();	
						changeTempUnit = false;
					}
				}					
				// Speed arrives in m/s; times 3600 divided by 1000 gives km/h, so 10 m/s becomes
				// 36 km/h, which Data converts to the chosen unit before truncation.
				if(location.getSpeed() != 0) {
					double speedInKmh = ((location.getSpeed()*3600) / 1000);
					tvSpeed.setText( (int) Data.getSpeedInRightUnit(speedInKmh) + "");	
					tvKmh.setText(Data.SPEED_UNIT);	
				}					
				else {
					tvSpeed.setText(0 + "");
					tvKmh.setText(Data.SPEED_UNIT);
				}
				// Maximum speed and the driving and idle split only update while stats exist.
				if(stats != null) {
					stats.updateMaxSpeed(location);
					stats.updateDrivingIdleTimes(location);
				}
				Log.i("Speed:", (int)((location.getSpeed()*3600) / 1000) + "");				
			}
			public void onProviderDisabled(String provider){
			}
			public void onProviderEnabled(String provider){
			}
			public void onStatusChanged(String provider, int status, Bundle extras){
				
			}
		};
		locationManagerForSpeed = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	startPermissionsWrapper();
        } else {
        	locationManagerForSpeed.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locListenerForSpeed);
        	locationManagerForSpeed.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locListenerForSpeed);	
        }
	}
	
	/**
	 * Writes latitude and longitude, one per line, to location.sca under Data.DATA_PATH, then
	 * uploads it over the previous copy in the SmartCarAssistant folder. It runs on the upload
	 * task's background thread, and any failure is printed and ignored.
	 */
	private void sendLocationToDropbox(Location location) {
		try {		
			String content = location.getLatitude() + "\n" + location.getLongitude();
			String filename = "location.sca";
			generateNoteOnSD(filename,content);	
			File file = new File(Data.DATA_PATH + filename);
	        FileInputStream inputStream = null;
	        try {
	            inputStream = new FileInputStream(file);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }

	        Entry response = null;
	        // A failed upload leaves response null, so reading rev below throws and ends in the
	        // outer catch.
	        try {
	            response = mApi.putFileOverwrite("/SmartCarAssistant/" + filename, inputStream,
	                    file.length(), null);
	        } catch (DropboxException e) {
	            e.printStackTrace();
	        }
	        inputStream.close();
	        Log.i("DbExampleLog", "The uploaded file's rev is: " + response.rev);
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Uploads the three data files in order and returns true only if all three succeed; a failure
	 * does not stop the later uploads.
	 */
	static boolean sendBackupToDropbox() {
		boolean statsSent = sendFileToDropbox("stats.sca");
		boolean fuelStatsSent = sendFileToDropbox("fuelStats.sca");
		boolean playlistSent = sendFileToDropbox("playlist.txt");
		return statsSent && fuelStatsSent && playlistSent;
	}
	
	/**
	 * Returns false when anything in the chain throws: a missing file leaves a null stream that
	 * throws before true is reached, and an upload error leaves response null so reading rev
	 * throws.
	 */
	private static boolean sendFileToDropbox(String filename) {
		try {
			File file = new File(Data.DATA_PATH + filename);
	        FileInputStream inputStream = null;
	        try {
	            inputStream = new FileInputStream(file); 
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }
	        
	        Entry response = null;
	        try {
	            response = mApi.putFileOverwrite("/SmartCarAssistant/" + filename, inputStream,
	                    file.length(), null);
	        } catch (DropboxException e) {
	            e.printStackTrace();
	        }
	        inputStream.close();
	        Log.i("DbExampleLog", "The uploaded file's rev is: " + response.rev);
	        return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The download goes to a side file that replaces the local file only once it is complete, so a
	 * failed download leaves the local file as it was. Returns false if the file cannot be opened
	 * or the download fails.
	 */
	static boolean getFileFromDropbox(String filename) {
		File file = new File(Data.DATA_PATH + filename);
		File download = new File(Data.DATA_PATH + filename + ".part");
        FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(download);
		} catch (FileNotFoundException e) {
			return false;
		}
        DropboxFileInfo info;
		try {
			info = mApi.getFile("/SmartCarAssistant/" + filename, null, outputStream, null);
		} catch (DropboxException e) {
			download.delete();
			return false;
		} finally {
			// The stream is closed on every path, success or failure, before the rename.
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
        Log.i("DbExampleLog", "The file's rev is: " + info.getMetadata().rev);
        // renameTo returns false when the replace fails, and the side file then stays on disk.
        return download.renameTo(file);
	}

	/**
	 * Handles every click. Player controls act only when the selected source has entries; volume,
	 * source, navigation, settings, stats, exit and title clicks act in any case. Each source
	 * switch stops the shared player first, so one source sounds at a time.
	 */
	public void onClick(View v) {
		int id = v.getId();
		ArrayList<MP3FileItem> currentMp3Playlist = Data.getCurrentPlaylist();
		myRadios = Data.read_radio_playlist();
		// player controls only work when the current source has something to play
		if(isMP3Clicked && currentMp3Playlist != null && currentMp3Playlist.size() != 0
				|| isRadioClicked && myRadios != null && myRadios.size() != 0) {
			// Play toggles the player and flips the matching should-play flag; for MP3 the offset
			// is saved before the flag flips.
			if(id == R.id.btPlay && Data.mp != null) {
				Data.playOrPauseMediaPlayer(isMP3Clicked, volume);
				if(isMP3Clicked) {
					songCurrentPosition = Data.mp.getCurrentPosition();
					savePreferences("currentPos", songCurrentPosition);
					mp3ShouldBePlayed = ! mp3ShouldBePlayed;
					savePreferences("playMP3", mp3ShouldBePlayed);
				}
				if(isRadioClicked) {
					radioShouldBePlayed = ! radioShouldBePlayed;
					savePreferences("playRadio", radioShouldBePlayed);
				}
				updateUI();
			}
			else if(id == R.id.btFF && Data.mp != null) {
				Data.seekForwardMediaPlayer();
			}
			else if(id == R.id.btFB && Data.mp != null) {
				Data.seekBackwardMediaPlayer();
			}
			else if(id == R.id.btNxt) {
				// Next and previous release the player first; stopMediaPlayer(false) also clears
				// both play flags and stops radio polling.
				stopMediaPlayer(false);
				if(isMP3Clicked) {
					Data.playNextMp3(mp3Position, volume);
					updateUI();
				}						
				else if(isRadioClicked)	{
					if(radioDataTimer != null)
					{
						radioDataTimer.cancel();
						if(getSongDataTask != null)
							getSongDataTask.cancel(true);
						getSongDataTask = null;
						radioDataTimer = null;					
					}	
					if(seekbarHandler != null) {
						seekbarHandler.removeCallbacks(seekbarRunnable);
					}	
					myRadios = Data.read_radio_playlist();
					if(myRadios.size() != 0) {
						if(radioPosition>=myRadios.size() && myRadios.size()!=0){
							radioPosition=0;
						}
						// The metadata poll targets the following station, wrapping around: with 3
						// stations, index 2 gives 0. Data.playNextRadio receives the current
						// index.
						final int position=((radioPosition + 1) % myRadios.size());
						final RadioEntry radioEntry = myRadios.get(position);	
						radioDataTimer = new Timer();
						radioDataTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if((getSongDataTask == null) || (getSongDataTask.getStatus().equals(Status.FINISHED)))
								{							
									getSongDataTask = new GetRadioSongDataTask(radioEntry.getUrl()).execute();
								}
							}
						}, 0, 5000);
						Data.playNextRadio(radioPosition, volume);
					}
					else {
						songTitle = getString(R.string.noPlaylist);
						tvTitle.setText(songTitle);
					}
					updateUI();
				}
			}
			else if(id == R.id.btPv) {
				stopMediaPlayer(false);
				if(isMP3Clicked) {
					Data.playPreviousMp3(mp3Position, volume);
					updateUI();
				}
				else if(isRadioClicked)	{
					if(radioDataTimer != null)
					{
						radioDataTimer.cancel();
						if(getSongDataTask != null)
							getSongDataTask.cancel(true);
						getSongDataTask = null;
						radioDataTimer = null;					
					}	
					if(seekbarHandler != null) {
						seekbarHandler.removeCallbacks(seekbarRunnable);
					}	
					myRadios = Data.read_radio_playlist();
					if(myRadios.size() != 0) {
						if(radioPosition>=myRadios.size() && myRadios.size()!=0){
							radioPosition=0;
						}	
						// Wraps the other way: index 0 with 3 stations gives 2.
						final int position = ((radioPosition - 1) < 0)?myRadios.size()-1:radioPosition-1;
						final RadioEntry radioEntry = myRadios.get(position);
						radioDataTimer = new Timer();
						radioDataTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if((getSongDataTask == null) || (getSongDataTask.getStatus().equals(Status.FINISHED)))
								{							
									getSongDataTask = new GetRadioSongDataTask(radioEntry.getUrl()).execute();
								}
							}
						}, 0, 5000);
						Data.playPreviousRadio(radioPosition, volume);
					}
					else {
						songTitle = getString(R.string.noPlaylist);
						tvTitle.setText(songTitle);
					}
					updateUI();
				}
			}
		}
		
		// A tap steps the volume once; holding is handled by the touch listeners.
		if(id == R.id.btVolUp) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 1);        	
		}
		else if(id == R.id.btVolDown) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 1);        	
		}
		else if(id == R.id.btMP3) {
			// Second tap on MP3: save its offset, stop it and deselect both sources.
			if(isMP3Clicked) {
				isMP3Clicked = false;
				isRadioClicked = false;
				mp3ShouldBePlayed = false;
				stopMediaPlayer(true);
				savePreferences();
				updateUI();
			}
			else {
				// Switching to MP3: stopMediaPlayer(false) skips saving an offset because the
				// previous source, if any, was radio; then Data gets the saved folder, radio
				// polling stops and the track starts at its saved index and offset.
				isMP3Clicked = true;
				isRadioClicked = false;
				mp3ShouldBePlayed = true;
				stopMediaPlayer(false);

				savePreferences();
				Data.setCurrentPlaylist(mp3PlaylistPath);
				if(radioDataTimer != null)
				{
					radioDataTimer.cancel();
					if(getSongDataTask != null)
						getSongDataTask.cancel(true);
					getSongDataTask = null;
					radioDataTimer = null;					
				}
				noError = Data.playMp3(mp3Position, songCurrentPosition, volume);
				updateSeekbarHandler();
				updateUI();
			}			
		}
		else if(id == R.id.btRadio) {
			// Radio toggle; the switch-on branch saves the MP3 offset through
			// stopMediaPlayer(isMP3Clicked) before clearing the MP3 selection.
			if(isRadioClicked) {
				isRadioClicked = false;
				isMP3Clicked = false;
				radioShouldBePlayed = false;
				stopMediaPlayer(false);	
				savePreferences();
				updateUI();
			}
			else {
				isRadioClicked = true;
				radioShouldBePlayed = true;					
				stopMediaPlayer(isMP3Clicked);	
				isMP3Clicked = false;
				songTitle = "";
				savePreferences();
				if(radioDataTimer != null)
				{
					radioDataTimer.cancel();
					if(getSongDataTask != null)
						getSongDataTask.cancel(true);
					getSongDataTask = null;
					radioDataTimer = null;					
				}
				if(seekbarHandler != null) {
					seekbarHandler.removeCallbacks(seekbarRunnable);
				}
				myRadios = Data.read_radio_playlist();
				if(myRadios.size() != 0) {
					if(radioPosition>=myRadios.size() && myRadios.size()!=0){
						radioPosition=0;
					}
					final RadioEntry radioEntry=myRadios.get(radioPosition);	
					tvTitleRadio.setText(radioEntry.getName());
					radioDataTimer = new Timer();
					radioDataTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if((getSongDataTask == null) || (getSongDataTask.getStatus().equals(Status.FINISHED)))
							{							
								getSongDataTask = new GetRadioSongDataTask(radioEntry.getUrl()).execute();
							}
						}
					}, 0, 5000);							
					Data.playRadio(radioEntry, volume);	
				}
				else {
					songTitle = getString(R.string.noPlaylist);
					tvTitle.setText(songTitle);	
					tvTitleRadio.setText("");
				}
				updateUI();
			}
		}
		else if(id == R.id.btStats) {
            startActivity(new Intent(getApplicationContext(), StatsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		else if(id == R.id.btNavi) {
		    PackageManager manager = getPackageManager();
		    // Opens the maps app by package name; without it only a toast is shown.
		    Intent i = manager.getLaunchIntentForPackage("com.google.android.apps.maps");
		    if (i != null)
		    	startActivity(i);
		    else
		    	Toast.makeText(this, R.string.MapsNotFound, Toast.LENGTH_SHORT).show();
		}
		else if(id == R.id.btSetting) {
			Intent settingsIntent=new Intent(this, SettingsActivity.class);
			// Changed settings are picked up on return by loadSavedPreferences, which onResume and
			// updateUI both call.
			startActivityForResult(settingsIntent, RESULT_SETTINGS);
		}
		else if(id == R.id.btExit) {
			// Exit saves everything, stops the tick and GPS, then ends the process with
			// System.exit after finish.
			if(Data.mp != null && isMP3Clicked)//save current position before stopping playing
				songCurrentPosition = Data.mp.getCurrentPosition();
			savePreferences("currentPos", songCurrentPosition);
			radioShouldBePlayed = false;
			isRadioClicked = false;
			savePreferences();
			if(updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			if(stats != null)
				stats.saveToDatabase();
			stats = null;
			fuelStats.saveAllFuelPreferences();
			stopGPSTracking();
	        finish();
			System.exit(0);
		}
		else if(id == R.id.tvTitle || id == R.id.tvTitle2 || id == R.id.tvTitleRadio) {
	    	// Title taps open the playlist editor for the selected source; with none selected
	    	// nothing opens.
	    	if(isMP3Clicked)
	    		startActivity(new Intent(getApplicationContext(), MP3Playlist.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	    	else if(isRadioClicked)
	    		startActivity(new Intent(getApplicationContext(), RadioPlaylist.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Releases the shared player and sets it null so other code sees it as stopped, optionally
	 * saving the MP3 offset first. Both play flags are then cleared in memory and preferences and
	 * radio polling stops, even when no player existed.
	 */
	private void stopMediaPlayer(boolean saveSongCurrentPosition) {
		if (Data.mp != null){
			if(saveSongCurrentPosition) {
				songCurrentPosition = Data.mp.getCurrentPosition();
				savePreferences("currentPos",  songCurrentPosition);
			}
			Data.mp.release();
			Data.mp = null;
			if(seekbarHandler != null) {
				seekbarHandler.removeCallbacks(seekbarRunnable);
			}
		}
		mp3ShouldBePlayed = false;
		radioShouldBePlayed = false;
		savePreferences("playMP3", mp3ShouldBePlayed);
		savePreferences("playRadio", radioShouldBePlayed);
		if(radioDataTimer != null)
		{
			radioDataTimer.cancel();
			if(getSongDataTask != null)
				getSongDataTask.cancel(true);
			getSongDataTask = null;
			radioDataTimer = null;					
		}
		tvTitleRadio.setText("");
	}	
	
	/**
	 * Sets the bar max to the track duration in ms and starts a self-reposting refresh every 500
	 * ms that stops only through removeCallbacks on seekbarRunnable.
	 */
	private void updateSeekbarHandler() {
		if(Data.mp != null) {
			sb.setMax(Data.mp.getDuration());
			seekbarHandler = new Handler();
			seekbarRunnable = new Runnable() {
				@Override
				public void run() {
			        if(Data.mp != null && Data.mp.isPlaying()){
			            int mCurrentPosition= Data.mp.getCurrentPosition();
			            sb.setProgress(mCurrentPosition);
			        }
			        seekbarHandler.postDelayed(this, 500);
			    }
			};
			runOnUiThread(seekbarRunnable);						
		}			
	}	

	/**
	 * Posts an ongoing notification with id 2 whose tap brings this activity back;
	 * FLAG_UPDATE_CURRENT makes an existing pending intent for request code 0 take the new extras.
	 */
	@SuppressLint("NewApi")
	private void displayBackgroundNotification() {//when application runs in background
		Intent resultIntent = getIntent();
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent pendInt = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		 int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		 int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		 Bitmap largeIcon = Bitmap.createScaledBitmap(bm, width, height, false);		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(pendInt)
		        .setSmallIcon(R.mipmap.ic_launcher)
		        .setLargeIcon(largeIcon)
		        .setOngoing(true)	//no killable
		        .setContentTitle(getString(R.string.app_name))
		        .setContentText(getString(R.string.NotificationRememberToFinish));
		    	   
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(getString(R.string.app_name));
		bigTextStyle.bigText(getString(R.string.NotificationRememberToFinish));
		builder.setStyle(bigTextStyle);
		NotificationManager ntfManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		ntfManager.notify(2, notification);
	}
	
	/**
	 * Cancels every notification of the app, the background reminder and any now-playing
	 * notification from Data.
	 */
	private void removeNotifications() {
	    String ns = Context.NOTIFICATION_SERVICE;
	    Context ctx = getApplicationContext();
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	    nMgr.cancelAll();
	}
	
	/**
	 * Shows the now-playing notification while something plays and persists the play state; the
	 * tick and GPS keep running.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(Data.mp != null && (Data.mp.isPlaying() || radioShouldBePlayed)) {
			Data.displayNotification(this, songTitle);
		}		
		savePreferences();
	}
	
	/**
	 * Removes both listeners and nulls both managers, or restarts the permission flow when
	 * location permission is gone. A call while tracking is off throws on a null manager and is
	 * caught here.
	 */
	private void stopGPSTracking() {
		try {
	        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        	startPermissionsWrapper();
	        } else {
				locationManager.removeUpdates(locListenerForRoute);
				locationManager = null;            
				locationManagerForSpeed.removeUpdates(locListenerForSpeed);
				locationManagerForSpeed = null;	
	        }		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Writes sBody as the whole content of a file under Data.DATA_PATH, creating parent folders
	 * when needed; FileWriter without append truncates first, so old content is replaced. Errors
	 * are printed, not thrown.
	 */
	public static void generateNoteOnSD(String sFileName, String sBody) {
	    try {
	        File file = new File(Data.DATA_PATH + sFileName);
	        if(! file.exists()) {
		        try {
		            new File(file.getParent()).mkdirs();
		        	file.createNewFile();	
		        }
		        catch(IOException e){
		            e.printStackTrace();
		        }	 	        	
	        }
	        FileWriter writer = new FileWriter(file);
	        writer.append(sBody);
	        writer.flush();
	        writer.close();

	    }catch(IOException e){
	        e.printStackTrace();
	    }
	}
	
	
	/**
	 * Completes a Dropbox login after the authentication flow returns: finishAuthentication must
	 * run before the token is read, then the token is saved and the linked flag set. It does
	 * nothing when authentication did not succeed.
	 */
	static void getDropboxSession() {
		AndroidAuthSession session = mApi.getSession();
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store it locally in our app for later use
                storeAuth(session);
                setLoggedIn(true);
            } catch (IllegalStateException e) {
                showToast(context.getString(R.string.ErrorConnectToDropbox) + e.getLocalizedMessage());
                Log.i(TAG, "Error authenticating", e);
            }
        }
	}
	
	/**
	 * Resume steps shared by onResume and the charger tick: reload settings, recreate stats
	 * objects dropped by a shutdown, restart GPS and the last source.
	 */
	private void onResumeApp() {
		removeNotifications();
		loadSavedPreferences();
		if(stats == null)
			stats = new Stats();
		if(fuelStats == null)
			fuelStats = new FuelStats(MainActivity.context);
		startGPSTracking();
		resumePlaying();//if some radio or mp3 were played, then try it
		tvKmh.setText(Data.SPEED_UNIT);
	}
	
	/**
	 * With all three permissions it resumes and replaces the tick Timer, so exactly one tick runs;
	 * otherwise it restarts the permission flow.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			onResumeApp();				
			if(updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			updateTimer = new Timer();
		    updateTimerTask = new UpdateTimerTask();
	        updateTimer.schedule(updateTimerTask, 0, 1000);
        }
        else
        	startPermissionsWrapper();
	}
	
	
	
	/**
	 * Saves state and stops the tick; stats and GPS are only touched when the permissions they
	 * were set up under are held.
	 */
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		savePreferences();
		if(updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if(stats != null)
				stats.saveToDatabase();
			stats = null;
			fuelStats.saveAllFuelPreferences();
			stopGPSTracking();
        }
	}
	
	/**
	 * Back keeps the app running in the background with a reminder notification instead of
	 * finishing it.
	 */
	@Override
	public void onBackPressed() {
		displayBackgroundNotification();
		moveTaskToBack(true);
	}
	
	/**
	 * Reads every saved setting into fields and into the shared Data statics. List preferences are
	 * stored as strings such as "0" and "1" and mapped here to units and date patterns.
	 */
	private void loadSavedPreferences(){
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
		radioPosition = sharedPreferences.getInt("radioPos", 0);
		mp3Position = sharedPreferences.getInt("mp3Pos", 0);	
		songTitle = sharedPreferences.getString("songTitle", "");
		mp3ShouldBePlayed = sharedPreferences.getBoolean("playMP3", false);
		radioShouldBePlayed = sharedPreferences.getBoolean("playRadio", false);
		mp3PlaylistPath = sharedPreferences.getString("mp3PlaylistPath", Environment.getExternalStorageDirectory().toString());
		volume = sharedPreferences.getInt("volume", MAX_VOLUME);
		songCurrentPosition = sharedPreferences.getInt("currentPos", 0);
		isMP3Clicked = sharedPreferences.getBoolean("isMP3Clicked", false);
		isRadioClicked = sharedPreferences.getBoolean("isRadioClicked", false);
		firstRun = sharedPreferences.getBoolean("firstRun",  true);
		EqualizerActivity.eqEnabled = sharedPreferences.getBoolean("eqEnabled",  false);
		chargerDetector = sharedPreferences.getBoolean("prefChargerDetector",  false);
		remoteTracking = sharedPreferences.getBoolean("prefRemoteTracking",  false);
		deleteOldStats = sharedPreferences.getBoolean("prefDeleteOldStatsCheckbox",  false);
		// Colour defaults are ARGB ints.
		Data.btClickedColor = sharedPreferences.getInt("btClickedColor", 0xff005c35);
		Data.btUnclickedColor = sharedPreferences.getInt("btUnclickedColor", 0xff1c262f);
		Data.tvTitlesColor = sharedPreferences.getInt("tvTitlesColor", Color.parseColor("#ff0e1720"));
		Data.mainBackgroundColor = sharedPreferences.getInt("mainBackgroundColor", Color.parseColor("#b4002547"));
		Data.textColor = sharedPreferences.getInt("textColor", Color.WHITE);
		// Throws NumberFormatException if the stored text is not a whole number.
		statslimit = Integer.parseInt(sharedPreferences.getString("prefStatsLimit", "500"));	
		if(sharedPreferences.getString("prefSpeedUnit", "0").equals("0"))
			Data.SPEED_UNIT = "km/h";
		else
			Data.SPEED_UNIT = "mph";
		if(sharedPreferences.getString("prefDistanceUnit", "0").equals("0"))
			Data.DISTANCE_UNIT = "km";
		else
			Data.DISTANCE_UNIT = "mi";
		// changeTempUnit is set only when Data held the other unit, so a reload without a change
		// does not force a weather request.
		if(sharedPreferences.getString("prefTempUnit", "0").equals("0"))
		{
			if(Data.TEMP_UNIT.equals("°F"))
				changeTempUnit = true;
			Data.TEMP_UNIT = "°C";
		}
		else
		{
			if(Data.TEMP_UNIT.equals("°C"))
				changeTempUnit = true;
			Data.TEMP_UNIT = "°F";
		}
		if(sharedPreferences.getString("prefFuelUnit", "0").equals("0"))
			Data.FUEL_UNIT = "l/100km";
		else
			Data.FUEL_UNIT = "mpg";
		String dateFormat = sharedPreferences.getString("prefDateFormat", "0");
		if(dateFormat.equals("0"))
			Data.DATE_FORMAT = "dd-MM-yyyy";
		else if(dateFormat.equals("1"))
			Data.DATE_FORMAT = "MM-dd-yyyy";
		else if(dateFormat.equals("2"))
			Data.DATE_FORMAT = "yyyy-MM-dd";
		else
			Data.DATE_FORMAT = "yyyy-dd-MM";
	}
	
	/**
	 * Each overload writes one key and commits, which writes synchronously on the calling thread.
	 */
	private void savePreferences(String key, String value){
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor=sharedPreferences.edit();		
		editor.putString(key, value);
		editor.commit();
	}	
	private void savePreferences(String key, int value){
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor=sharedPreferences.edit();		
		editor.putInt(key, value);
		editor.commit();
	}
	private void savePreferences(String key, boolean value){
		SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor=sharedPreferences.edit();		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Saves the play state fields; the MP3 offset is read from the live player only while MP3 is
	 * selected, so a radio session keeps the last MP3 offset.
	 */
	private void savePreferences(){
		savePreferences("songTitle", songTitle);
		savePreferences("mp3Pos", mp3Position);
		savePreferences("radioPos", radioPosition);
		savePreferences("playMP3", mp3ShouldBePlayed);
		savePreferences("playRadio", radioShouldBePlayed);
		savePreferences("isMP3Clicked", isMP3Clicked);
		savePreferences("isRadioClicked", isRadioClicked);
		if(Data.mp != null && isMP3Clicked) {
			songCurrentPosition = Data.mp.getCurrentPosition();
			savePreferences("currentPos", songCurrentPosition);
		}
	}
	
	/**
	 * A connecting network counts as online; no active network counts as offline.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	/**
	 * Offers the location settings screen when GPS is off; the dialog closes only through its
	 * buttons.
	 */
	private void buildNoGpsAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.GpsDisabled))
		       .setCancelable(false)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		               startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		               dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Offers the system settings screen when no network is active; the dialog closes only through
	 * its buttons.
	 */
	protected void buildNoInternetAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	       dialog.setMessage(R.string.YouNeedInternet).setTitle(R.string.UnableToConnect).setCancelable(false)
	            .setPositiveButton("Settings",
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    Intent i = new Intent(Settings.ACTION_SETTINGS);
	                    startActivity(i);
	                }
	            })
	            .setNegativeButton("Cancel",
	               new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.dismiss();
	               }
	           });
	       AlertDialog alert = dialog.create();
	       alert.show();
	}
	
	protected void firstRunAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	       dialog.setMessage(R.string.FirstRun).setTitle(R.string.WelcomeToSCA).setCancelable(false)
	            .setPositiveButton("Ok",
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	               		dialog.dismiss();
	                }
	            });
	       AlertDialog alert = dialog.create();
	       alert.show();
	}
	
	/**
	 * Unlinks the session, wipes the token file and marks the app as logged out.
	 */
	static void logOut() {
        // Remove credentials from the session
        mApi.getSession().unlink();

        // Clear our stored keys
        clearKeys();
        // Change UI state to display logged out version
        setLoggedIn(false);
	}
	
    /**
     * Starts the authentication flow from the static activity; getDropboxSession finishes it
     * later.
     */
    static void logInDropbox() {
        // Start the remote authentication
        if (USE_OAUTH1) {
            mApi.getSession().startAuthentication(activity);
        } else {
            mApi.getSession().startOAuth2Authentication(activity);
        }
    }
    
    private static void setLoggedIn(boolean loggedIn) {
        mLoggedInDropbox = loggedIn;
    }
    
    /**
     * Ends the activity with a toast when the app key or secret starts with CHANGE, or when no
     * activity handles the db-<key> URL scheme the auth flow returns through.
     */
    private void checkAppKeySetup() {
        // Check to make sure that we have a valid app key
        if (APP_KEY.startsWith("CHANGE") ||
                APP_SECRET.startsWith("CHANGE")) {
            showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the ap before trying it.");
            finish();
            return;
        }
        
        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-" + APP_KEY;
        String uri = scheme + "://1/test";
        testIntent.setData(Uri.parse(uri));
        PackageManager pm = getPackageManager();
        if (0 == pm.queryIntentActivities(testIntent, 0).size()) {
            showToast("URL scheme in your app's "
                    + "manifest is not set up correctly. You should have a "
                    + "com.dropbox.client2.android.AuthActivity with the "
                    + "scheme: " + scheme);
            finish();
        }
    }
    
    private static void showToast(String msg) {
        Toast error = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        error.show();
    }
    
    /**
     * Shows keeping the access keys returned from Trusted Authenticator in a local
     * store, rather than storing user name & password, and re-authenticating each
     * time (which is not to be done, ever).
     */
    private void loadAuth(AndroidAuthSession session) {
        SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        // Without a stored key and secret the session stays unlinked.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0) return;
        
        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {
            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }
    
    /**
     * Shows keeping the access keys returned from Trusted Authenticator in a local
     * store, rather than storing user name & password, and re-authenticating each
     * time (which is not to be done, ever).
     */
    private static void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, "oauth2:");
            edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
            edit.commit();
            return;
        }
        // Store the OAuth 1 access token, if there is one.
        AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
        if (oauth1AccessToken != null) {
            SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            Editor edit = prefs.edit();
            edit.putString(ACCESS_KEY_NAME, oauth1AccessToken.key);
            edit.putString(ACCESS_SECRET_NAME, oauth1AccessToken.secret);
            edit.commit();
            return;
        }
    }
    
    private static void clearKeys() {
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }
    
    /**
     * Creates the session from the app key pair and installs any stored token, so
     * onCreateAfterPermissionGranted can read the linked state from it.
     */
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

	
	
	/**
	 * Runs on the Timer thread and only hands the tick to the UI thread; updateHandler and
	 * updateRunnable must already be set by onCreateAfterPermissionGranted.
	 */
	private class UpdateTimerTask extends TimerTask {
	       public void run() {
	       		updateHandler.post(updateRunnable);
	       }
	   }
	
	/**
	 * Runs one location upload off the UI thread; the route listener keeps at most one in flight.
	 */
	private class SendLocationToDropboxTask extends AsyncTask<String, Void, String> {
		Location location;
		
		public SendLocationToDropboxTask(Location l) {
			location = l;
		}

		@Override
		protected String doInBackground(String... params) {
			sendLocationToDropbox(location);
			return null;
		}
	}
	
	/**
	 * Reads the stream metadata of one station URL in the background and shows the artist and
	 * title in tvTitle. An empty result, no network or any error leaves the current title
	 * unchanged.
	 */
	private class GetRadioSongDataTask extends AsyncTask<String, Void, String> {
		private String data;
		private String url;
		
		GetRadioSongDataTask(String url) {
			this.url = url;
		}

		@Override
		protected String doInBackground(String... params) {
			try{
				data="";
				if(isOnline()) {					
					IcyStreamMeta icy = new IcyStreamMeta(new URL(url));
					String artist = icy.getArtist();
					String title = icy.getTitle();		
					tvTitle=(TextView)findViewById(R.id.tvTitle);
					// A missing artist gives " - " plus the title; a missing title gives the
					// artist alone.
					if(artist!=null && !artist.equals(""))
						data=data + artist;
					if(title!=null && !title.equals(""))
						data=data + " - " + title;
				}
			}catch(Exception e){
				data="";
			}
			return this.data;
		}

		@Override
		protected void onPostExecute(String result) {
			if(!data.equals("")) {
				try {
					// Reinterprets the text's Latin-1 bytes as UTF-8, so UTF-8 metadata that was
					// read as Latin-1 shows correctly; if the charset is unsupported the text is
					// shown as read.
					tvTitle.setText(new String(data.getBytes("ISO-8859-1"), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					tvTitle.setText(data);
				}
			}

		}
		
	}

}
