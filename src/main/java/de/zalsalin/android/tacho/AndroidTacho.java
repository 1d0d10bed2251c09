/*
 * Runs the main speedometer screen. onCreate picks the graphic or text compass layout, looks up
 * the views, sets fonts and starts the ad views and the billing service. onResume applies the
 * row-visibility preferences and registers the orientation sensor, and onPause undoes both. Once
 * serviceConnected is called, a one-second Timer hops to the UI thread to update the clock and
 * timer. If no location refresh came for over two seconds, the same tick also re-runs
 * refreshLocation, which updates speed, altitude, cyclometer, tracking, bearing and the
 * speed-camera row from tachoService. quitApp finishes the screen, stops both services and clears
 * the manager; onDestroy keeps the static video ad manager only if quitApp asked it for an ad.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.banner.AdView;
import com.google.ads.AdSize;

import de.androidpit.appvertising.AppView;
import de.zalsalin.android.tacho.billing.MyBillingService;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.SpeedoMapActivity;
import de.zalsalin.android.tacho.tools.ActivityFlipper;
import de.zalsalin.android.tacho.tools.DialogBuilder;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import wei.mark.standout.StandOutWindow;

public class AndroidTacho extends TachoActivity {

	/**
	 * Dialog id passed to showDialog by altitudeClick and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ALTITUDE = 1;

	private TextView tv_speed;
	private TextView tv_speedcam;
	private ImageButton bu_speed;
	private TextView tv_altitude;
	private TextView tv_altitude_unit;

	private TextView line1;
	private TextView line2;
	private TextView line3;
	private TextView line4;

	private Button bu_quit;
	private Button bu_settings;
	private Button bu_showmap;
	private Button bu_anchorguard;
	private Button bu_hud;
	private Button bu_stats;
	private Button bu_records;

	/**
	 * Written by the worker thread in altitudeClick and read on the UI thread when the altitude
	 * dialog is created or prepared.
	 */
	private double accurateAltitude;

	private TextView tv_bearing;
	private TextView tv_bearing2;

	private TextView tv_gps;
	private ImageButton bu_sat;
	private Button bu_trackRoute;
	private ImageButton bu_record;
	private ImageButton bu_reset;
	private ImageButton bu_map;
	private ImageButton bu_measure;
	private ImageButton bu_speedcam;
	private ImageButton bu_compass;
	private ImageButton bu_altitude;
	private ImageButton bu_timer;
	private ImageButton bu_clock;
	private ImageButton bu_cyclometer;
	private TextView tv_counter;
	private Button bu_resetcyclo;
	private Button bu_resettimer;
	private TextView tv_unit;
	private TextView tv_unit2;
	private TextView tv_timer;
	private TextView tv_clock;
	private TableRow row_timer;
	private TextView tv_tracking_distance;
	private TextView tv_tracking_timer;
	private TextView tv_tracking_unit;
	private TableRow row_tracking;
	private TableRow row_altitude;
	private TableRow row_speedcam;
	private SpeedCamDirectionView view_speedcam;
	private TableRow row_compass;
	private TableRow row_compassLine;
	private TableRow row_clock;
	private TableRow row_trackingLine;

	private ActivityFlipper masterFlipper;
	private Button bu_saveLocation;
	private Button bu_openMeasure;

	/**
	 * False means refreshLocation must fit the speed text again (when auto font size is on).
	 * onResume and changeUnit reset it; the fit methods set it only once the views they measure
	 * have a nonzero size.
	 */
	private boolean setFontSize = false;
	/**
	 * Decided once in onCreate from the display size; a square display counts as portrait.
	 */
	private boolean isLandscape;
	/**
	 * Starts as day; setDayNightMode changes it only when auto night mode is on, and
	 * refreshViewStatus forces it back to day when that mode is off.
	 */
	private boolean isDayLight = true;
	/**
	 * Mirrors whether the speed-camera row is visible, so refreshSpeedCam toggles the row only on
	 * a change.
	 */
	private boolean speedCamShown = false;
	/**
	 * Cleared at the start of each refreshLocation, then set by the speed warning or by
	 * refreshSpeedCam; it decides whether the speed text is drawn red.
	 */
	private boolean colorSpeed = false;
	/**
	 * Last heading in degrees, from GPS or the orientation sensor; refreshSpeedCam turns the
	 * camera's absolute bearing into one relative to it.
	 */
	private float bearing;
	private float speed;
	private float screenDensity;
	private Timer myTimer;
	private boolean useTrackingLine = true;
	private boolean useCompass = true;
	/**
	 * Distance seen on the previous refreshSpeedCam call; -1 means none yet, so the next call
	 * seeds it with the current distance.
	 */
	private float lastOperatedSpeedCamDistance = -1;
	/**
	 * Number of refreshSpeedCam calls since the camera last got closer; the row is hidden once it
	 * passes 5.
	 */
	private int detachSpeedCamCounter = 0;
	
	protected static AdManager adVideoManager;
	/**
	 * Set by quitApp after it requests a video ad, so onDestroy does not release the manager that
	 * has to show it.
	 */
	private boolean adVideoRequested;
	private static boolean firstRun = true;
	
	private Button bu_openhud;
	private Button bu_openwindow;
	
	protected Intent billingServiceIntent;
	protected MyBillingService.BillingServiceBinder billingService;

	private static final int MY_DATA_CHECK_CODE = 1000;
	
	/**
	 * Keeps the last orientation reading and redraws the bearing when the azimuth moves.
	 */
	private final SensorEventListener mListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent event) {
			// Only the first value (azimuth) is compared, and only a change of at least 1 degree
			// passes; the first event always passes because no copy exists yet. Going from 359.5
			// to 0.2 gives a difference of 359.3, so it passes as well.
			if (mSensorValues == null
					|| Math.abs((mSensorValues[0] - event.values[0])) >= 1) {
				// The event's array is reused for the next event, so a copy is kept.
				mSensorValues = event.values.clone();
				refreshBearing();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	private SensorManager mSensorManager;
	/**
	 * Default orientation sensor; registered in onResume and unregistered in onPause.
	 */
	private Sensor mSensor;
	/**
	 * Last accepted sensor values; refreshBearing falls back to element 0 when tachoService has no
	 * current GPS bearing.
	 */
	private float[] mSensorValues;

	/**
	 * Builds the screen. Window features are requested first because they must come before
	 * setContentView. Views are then looked up (those missing from the chosen layout stay null),
	 * fonts are applied, ads and the video ad manager are set up, and the billing service is
	 * started. The GPS prompt comes last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the shared static flags TACHOSTART and POPUPSTART before any layout work.
		TachoManager.TACHOSTART = true;
		TachoManager.POPUPSTART = false;
		// Without the status-bar preference, both the title and the status bar are removed.
		if (!manager.getBooleanProperty(TachoManager.KEY_STATUSBAR)) {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The screen stays on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// For example, 800 by 480 gives landscape, and 480 by 800 or 600 by 600 gives portrait.
		isLandscape = getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
				.getDefaultDisplay().getHeight();

		// Landscape also drops the title, again before setContentView.
		if (isLandscape) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// getTextSize returns pixels, so dividing by the density turns it back into sp before the
		// extra sp are added. For example, 30 px at density 1.5 is 20 sp, which becomes 30 sp with
		// the +10.
		screenDensity = this.getResources().getDisplayMetrics().density;
		// font1 is always used for speed and counter in landscape; font is used in portrait only
		// when the digital-font preference is set.
		Typeface font = Typeface.createFromAsset(getAssets(),
				"xdroid.ttf");
		Typeface font1 = Typeface.createFromAsset(getAssets(),
				"xdroid1.ttf");
		
		// KEY_COMPASSVIEW set means the text compass; unset means the graphic CompassView.
		useCompass = manager.getBooleanProperty(TachoManager.KEY_COMPASSVIEW) ? false : true;
		/**
		 * Wechsel zwischen dem einfachen Text-Kompass und dem Grafik-Kompass
		 */

		if (useCompass) {
			// In this layout tv_bearing and tv_bearing2 stay null, so every later use of them sits
			// behind a check that compassView is null or that useCompass is false.
			setContentView(R.layout.maintacho2);
			compassView = (CompassView) findViewById(R.id.main_compass);
		} else {
			// compassView stays null here, which setFontColors and refreshBearing test to pick the
			// text compass path.
			setContentView(R.layout.maintacho);
			tv_bearing = (TextView) findViewById(R.id.tv_bearing);
			tv_bearing2 = (TextView) findViewById(R.id.tv_bearing2);
			if (null != tv_bearing) {
				if (manager.getBooleanProperty(TachoManager.KEY_USEDIGITALFONT)) {
					tv_bearing.setTypeface(font);					
					tv_bearing.setTextSize(TypedValue.COMPLEX_UNIT_SP,
									(tv_bearing.getTextSize() / screenDensity) + 10);
				}
			}
		}
		
		// These ids may be missing from one of the two layouts; the later null checks on rows and
		// text views rely on findViewById returning null then.
		row_compassLine = (TableRow) findViewById(R.id.main_row_compassline);
		row_compass = (TableRow) findViewById(R.id.main_row_compass);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_unit = (TextView) findViewById(R.id.la_unit);
		row_speedcam = (TableRow) findViewById(R.id.main_row_speedcam);
		tv_speedcam = (TextView) findViewById(R.id.tv_speedcam);
		view_speedcam = (SpeedCamDirectionView) findViewById(R.id.view_speedcam);
		tv_altitude = (TextView) findViewById(R.id.tv_main_altitude);
		tv_altitude_unit = (TextView) findViewById(R.id.tv_main_altitude_unit);
		row_altitude = (TableRow) findViewById(R.id.main_row_altitude);
		tv_counter = (TextView) findViewById(R.id.tv_counter);
		tv_unit2 = (TextView) findViewById(R.id.tv_unit2);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		row_timer = (TableRow) findViewById(R.id.main_row_timer);
		tv_clock = (TextView) findViewById(R.id.tv_clock);
		row_clock = (TableRow) findViewById(R.id.main_row_clock);
		tv_tracking_timer = (TextView) findViewById(R.id.tv_tracking_timer);
		tv_tracking_distance = (TextView) findViewById(R.id.tv_tracking_distance);
		tv_tracking_unit = (TextView) findViewById(R.id.la_tracking_unit);
		row_trackingLine = (TableRow) findViewById(R.id.main_row_trackingline);
		row_tracking = (TableRow) findViewById(R.id.main_row_tracking);
		tv_gps = (TextView) findViewById(R.id.tv_gps);
		// In landscape the font changes but the size is left for setLandscapeFontSize. In portrait
		// with the digital font, speed grows by 14 sp and the other values by 10 sp.
		if (isLandscape) {
			tv_speed.setTypeface(font1);
			tv_counter.setTypeface(font1);
		} else {
			if (manager.getBooleanProperty(TachoManager.KEY_USEDIGITALFONT)) {
				tv_speed.setTypeface(font);
				tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						(tv_speed.getTextSize() / screenDensity) + 14);
				if (null != tv_speedcam) {
					tv_speedcam.setTypeface(font);
					tv_speedcam.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_speedcam.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_altitude) {
					tv_altitude.setTypeface(font);
					tv_altitude.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_altitude.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_counter) {
					tv_counter.setTypeface(font);
					tv_counter.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_counter.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_timer) {
					tv_timer.setTypeface(font);
					tv_timer.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_timer.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_clock) {
					tv_clock.setTypeface(font);
					tv_clock.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_clock.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_tracking_timer) {
					tv_tracking_timer.setTypeface(font);
					tv_tracking_timer.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_tracking_timer.getTextSize() / screenDensity) + 10);
				}
				if (null != tv_tracking_distance) {
					tv_tracking_distance.setTypeface(font);
					tv_tracking_distance.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(tv_tracking_distance.getTextSize() / screenDensity) + 10);
				}
			}
		}
		// Each group of buttons is later null-checked through one of its members in setFontColors,
		// so a layout must hold a group completely or not at all.
		bu_speed = (ImageButton) findViewById(R.id.bu_main_speed);
		bu_speedcam = (ImageButton) findViewById(R.id.bu_main_speedcam);
		bu_altitude = (ImageButton) findViewById(R.id.bu_main_altitude);
		bu_cyclometer = (ImageButton) findViewById(R.id.bu_main_cyclometer);
		bu_timer = (ImageButton) findViewById(R.id.bu_main_timer);
		bu_clock = (ImageButton) findViewById(R.id.bu_main_clock);
		bu_compass = (ImageButton) findViewById(R.id.bu_main_compass);
		bu_sat = (ImageButton) findViewById(R.id.bu_main_sat);
		bu_record = (ImageButton) findViewById(R.id.bu_main_record);
		bu_reset = (ImageButton) findViewById(R.id.bu_main_reset);
		bu_map = (ImageButton) findViewById(R.id.bu_main_map);
		bu_measure = (ImageButton) findViewById(R.id.bu_main_measure);
		bu_trackRoute = (Button) findViewById(R.id.controls_bu_route);
		bu_saveLocation = (Button) findViewById(R.id.controls_bu_location);
		bu_showmap = (Button) findViewById(R.id.controls_bu_showmap);
		bu_openMeasure = (Button) findViewById(R.id.controls_bu_openMeasure);
		bu_resetcyclo = (Button) findViewById(R.id.controls_bu_resetcyclo);
		bu_resettimer = (Button) findViewById(R.id.controls_bu_resettimer);
		bu_openhud = (Button) findViewById(R.id.controls_bu_openhud);
		bu_openwindow = (Button) findViewById(R.id.controls_bu_openwindow);
		bu_stats = (Button) findViewById(R.id.options_bu_stats);
		bu_records = (Button) findViewById(R.id.options_bu_records);
		bu_hud = (Button) findViewById(R.id.options_bu_hud);
		bu_anchorguard = (Button) findViewById(R.id.options_bu_anchorguard);
		bu_settings = (Button) findViewById(R.id.options_bu_settings);
		bu_quit = (Button) findViewById(R.id.options_bu_quit);
		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
		masterFlipper = (ActivityFlipper) findViewById(R.id.masterflipper);
		adView = findViewById(R.id.adView);
		adViewOverlay = (TextView) findViewById(R.id.adViewOverlay);
		adFlipper = (ViewFlipper) findViewById(R.id.adFlipper);
		// KEY_ADSID picks the banner setup, with AdMob as the default, and an unknown id uses the
		// MobFox-with-AdMob rotation. The adFlipper check guards only the switch, so the video ad
		// manager is still created without a flipper. An IllegalArgumentException from any of this
		// is logged, and onCreate continues.
		try {
			if (!manager.isAdFree()) {
				if (adFlipper != null)
				switch (TachoManager.getIntegerProperty(TachoManager.KEY_ADSID, TachoManager.ADS_ADMOB)) {
					case TachoManager.ADS_ADMOB : { AndroidTacho.this.initAdViewAdMob(); break; }
					case TachoManager.ADS_MOBFOX : { AndroidTacho.this.initAdViewMobFox(); break; }
					case TachoManager.ADS_MOBFOXADMOB : { AndroidTacho.this.initAdViewChanger1(); break; }
					case TachoManager.ADS_MOBFOXADMOBANDROIDPIT : { AndroidTacho.this.initAdViewChanger2(); break; }
					default : { AndroidTacho.this.initAdViewChanger1(); break; }
				}
				
				// Static, so the video ad manager that quitApp asked for an ad outlives its
				// instance; onDestroy releases and clears any other. Its listener shows the ad as
				// soon as it loads and records when that happened.
				if (null == adVideoManager) {
					// Created only once while the static field is empty; later instances reuse it
					// until onDestroy releases it.
					adVideoManager = new AdManager(this, "http://my.mobfox.com/vrequest.php", "YOUR_MOBFOX_PUBLISHER_ID", true);
					adVideoManager.setListener(new AdListener() {
						
						@Override
						public void adShown(Ad ad, boolean succeeded) {
						}
						
						@Override
						public void adLoadSucceeded(Ad ad) {
							Log.d("AndroidTacho", "VideoAd loaded");
							// The manager is checked again because onDestroy may have released and
							// cleared the static field before the load finished.
							if (null != adVideoManager && adVideoManager.isAdLoaded()) {
								adVideoManager.showAd();
								manager.setLastAdVideoTime();
								Log.d("AndroidTacho", "VideoAd should shown");
							}
						}
						
						@Override
						public void adClosed(Ad ad, boolean completed) {
						}
						
						@Override
						public void adClicked() {
						}
						
						@Override
						public void noAdFound() {
							// Nothing else happens without an ad; no retry is made here.
							Log.d("AndroidTacho", "No videoAd found!");
						}
					});
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		// Divider lines whose background takes the label color in setFontColors.
		line1 = (TextView) findViewById(R.id.main_line_1);
		line2 = (TextView) findViewById(R.id.main_line_2);
		line3 = (TextView) findViewById(R.id.main_line_3);
		line4 = (TextView) findViewById(R.id.main_line_4);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		/**
		 * Starten des InApp-Billing-Dienstes
		 */
		billingServiceIntent = new Intent(AndroidTacho.this, MyBillingService.class);
		// startService returns null when the service cannot be found; that is only logged and the
		// screen carries on.
		ComponentName cn = startService(billingServiceIntent);
		if (null == cn) Log.e("AndroidTacho", "MyBillingService not started!");
		else Log.d("AndroidTacho", "MyBillingService started!");
        
        // GPS is checked only here. The prompt appears only while manager.firstRun is true:
        // onResume clears it and quitApp sets it again, so a recreated screen (such as after
        // rotation) does not ask again.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsOn) {
        	if (manager.firstRun) {
		    	// The dialog cannot be dismissed by back; Yes opens the system location settings,
		    	// and No just closes it.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage(getString(R.string.str_gpsoffmessage))
		    	       .setCancelable(false)
		    	       .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	    			startActivity(intent);
		    	           }
		    	       })
		    	       .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
        	}
        }
	}
	
	/**
	 * Only the MobFox banner is used: it goes into adLayoutMobFox and the flipper shows child 0.
	 * This activity receives its ad callbacks.
	 */
	private void initAdViewMobFox() {
		Log.i("AndroidTacho", "Init Ads from MobFox");
		useAP = false;
		boolean includeLocation = true;
		boolean useAnimation = true;
		mobfoxView = new AdView(this, "http://my.mobfox.com/request.php", "YOUR_MOBFOX_PUBLISHER_ID", includeLocation, useAnimation);
		mobfoxView.setAdListener(this);
		mobfoxLayout = (LinearLayout)findViewById(R.id.adLayoutMobFox);
		mobfoxLayout.addView(mobfoxView);
		adFlipper.setDisplayedChild(0);
	}

	/**
	 * Only the AdMob banner is used, in flipper child 1, and its first request is built and loaded
	 * at once. refreshLocation keeps rebuilding adMobRequest until adMobRequestLocationSet becomes
	 * true.
	 */
	private void initAdViewAdMob() {
		Log.i("AndroidTacho", "Init Ads from AdMob");
		useAP = false;
		// Initialisierung der AdView aus dem AdMob SDK
		adMobView = new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adMobView.setAdListener(this);
		
		adMobRequest = buildAdMobRequest();
		
		adMobLayout = (LinearLayout)findViewById(R.id.adLayoutAdMob);
		adMobLayout.addView(adMobView);
		adFlipper.setDisplayedChild(1);
		
		adMobView.loadAd(adMobRequest);
	}

	/**
	 * Both banners are created and added, and the flipper starts on the MobFox child 0. A
	 * dedicated looper thread then serves REFRESH_AD messages by loading the next MobFox ad.
	 */
	private void initAdViewChanger1() {
		Log.i("AndroidTacho", "Init Ads from MobFox with AdMob fallback");
		useAP = false;
		boolean includeLocation = true;
		boolean useAnimation = true;
		mobfoxView = new AdView(this, "http://my.mobfox.com/request.php", "YOUR_MOBFOX_PUBLISHER_ID", includeLocation, useAnimation);
		mobfoxView.setAdListener(this);
		
		adMobView = new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adMobView.setAdListener(this);
		
		adMobRequest = buildAdMobRequest();
		
		mobfoxLayout = (LinearLayout)findViewById(R.id.adLayoutMobFox);
		adMobLayout = (LinearLayout)findViewById(R.id.adLayoutAdMob);
		mobfoxLayout.addView(mobfoxView);
		adMobLayout.addView(adMobView);
		
		if (useAnimation) {
	        // Slides in from one parent height below to its place, and out from its place to one
	        // parent height above, over 1000 ms each.
	        Animation fadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
	        													Animation.RELATIVE_TO_PARENT, 0.0f, 
	        													Animation.RELATIVE_TO_PARENT, 1f, 
	        													Animation.RELATIVE_TO_PARENT, 0.0f);
	        fadeInAnimation.setDuration(1000L);	// Millisekunden
	        Animation fadeOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, -1f);
	        fadeOutAnimation.setDuration(1000L);	// Millisekunden
	          
	        adFlipper.setInAnimation(fadeInAnimation);
	        adFlipper.setOutAnimation(fadeOutAnimation);
	        // Lets the first displayed child animate too, not only later flips.
	        adFlipper.setAnimateFirstView(true);
		}
		adFlipper.setDisplayedChild(0);
		
		// Looper.prepare must run before the Handler is created on this thread, and Looper.loop
		// then blocks to keep the thread serving messages. refreshHandler and refreshLooper are
		// published from this thread, so they stay unset until it has started.
		Thread refreshThread = new Thread() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					refreshLooper = Looper.myLooper();
					refreshHandler = new Handler(refreshLooper) {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								case REFRESH_AD : {
									Log.d("AndroidTacho", "Refreshing ads");
							        
									// adCounter is incremented before each MobFox reload; messages
									// with any other code are ignored.
									adCounter++;
									
									mobfoxView.loadNextAd();
									break;
								}
							}
						}
					};
					Looper.loop();
				} catch (Exception e) {
					Log.e("AndroidTacho", e.getMessage(), e);
				}
			}
		};
		
		refreshThread.start();
	}
	
	/**
	 * Same as initAdViewChanger1, plus a third AppView banner in adLayoutAndroidPit whose text
	 * colors follow the current day or night state. useAP is set to true here.
	 */
	private void initAdViewChanger2() {
		Log.i("AndroidTacho", "Init Ads from MobFox with AdMob and AndroidPIT fallback");
		useAP = true;
		boolean includeLocation = true;
		boolean useAnimation = true;
		mobfoxView = new AdView(this, "http://my.mobfox.com/request.php", "YOUR_MOBFOX_PUBLISHER_ID", includeLocation, useAnimation);
		mobfoxView.setAdListener(this);
		
		adMobView = new com.google.ads.AdView(this, AdSize.BANNER, "YOUR_DFP_AD_UNIT_ID");
		adMobView.setAdListener(this);
		
		adMobRequest = buildAdMobRequest();

		apitView = new AppView(this, false, "YOUR_APPVERTISING_ID", 0);
		apitView.setAppNameColor(manager.getFontColor(isDayLight));
		apitView.setAppDescriptionColor(manager.getLabelColor(isDayLight));
		apitView.setAppvertisingListener(this);

		mobfoxLayout = (LinearLayout)findViewById(R.id.adLayoutMobFox);
		adMobLayout = (LinearLayout)findViewById(R.id.adLayoutAdMob);
		apitLayout = (LinearLayout)findViewById(R.id.adLayoutAndroidPit);
		mobfoxLayout.addView(mobfoxView);
		adMobLayout.addView(adMobView);
		apitLayout.addView(apitView);
		
		if (useAnimation) {
	        Animation fadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
	        													Animation.RELATIVE_TO_PARENT, 0.0f, 
	        													Animation.RELATIVE_TO_PARENT, 1f, 
	        													Animation.RELATIVE_TO_PARENT, 0.0f);
	        fadeInAnimation.setDuration(1000L);	// Millisekunden
	        Animation fadeOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, 0.0f, 
					Animation.RELATIVE_TO_PARENT, -1f);
	        fadeOutAnimation.setDuration(1000L);	// Millisekunden
	          
	        adFlipper.setInAnimation(fadeInAnimation);
	        adFlipper.setOutAnimation(fadeOutAnimation);
	        adFlipper.setAnimateFirstView(true);
		}
		adFlipper.setDisplayedChild(0);
		
		// Same looper thread and REFRESH_AD handling as in initAdViewChanger1.
		Thread refreshThread = new Thread() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					refreshLooper = Looper.myLooper();
					refreshHandler = new Handler(refreshLooper) {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								case REFRESH_AD : {
									Log.d("AndroidTacho", "Refreshing ads");
							        
									adCounter++;
									
									mobfoxView.loadNextAd();
									break;
								}
							}
						}
					};
					Looper.loop();
				} catch (Exception e) {
					Log.e("AndroidTacho", e.getMessage(), e);
				}
			}
		};
		
		refreshThread.start();
	}
    
    /**
     * The quit request is honoured only when the car-dock auto-off preference is set and the
     * intent carries extras with app.quit true; any other intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	// wenn das Extra 'app.quit' gesetzt ist, wird die App beendet
    	
		Bundle extras = intent.getExtras();
		if (manager.getBooleanProperty(TachoManager.KEY_AUTOCARDOCKOFF) && extras != null) {
			if (extras.getBoolean("app.quit", false)) this.quitApp(null);
		}
    }

	/**
	 * Applies preferences that may have changed while another screen was open: orientation lock,
	 * row visibility, unit labels and the sensor listener. An unknown display-lock value leaves
	 * the requested orientation unchanged.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Display-Lock setzen (evtl. neu wegen Preference-Änderung)
		switch (manager.getDisplayLock()) {
			case TachoManager.DISPLAY_AUTOROTATE:	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;}
			case TachoManager.DISPLAY_LOCKPORTRAIT:	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;}
			case TachoManager.DISPLAY_LOCKLANDSCAPE:	{setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;}
		}
		
		// Cleared after the first onResume so that later onCreate calls skip the GPS prompt.
		manager.firstRun = false;

		// Closes any TachoWindow overlays, such as one opened by openWindow, when the full screen
		// returns.
		StandOutWindow.closeAll(getApplicationContext(), TachoWindow.class);
		/**
		 * Master-Layout auf die Haupt-/Startseite stellen
		 */
		if (ActivityFlipper.class.isInstance(masterLayout))
			((ActivityFlipper)masterLayout).setToScreen(0);
		refreshUnit();
		
		if (null != row_altitude) {
			if (manager.getBooleanProperty(TachoManager.KEY_SHOWALTITUDE))
				row_altitude.setVisibility(View.VISIBLE);
			else row_altitude.setVisibility(View.GONE);
		}
		if (null != row_timer) {
			if (manager.getBooleanProperty(TachoManager.KEY_SHOWTIMER))
				row_timer.setVisibility(View.VISIBLE);
			else row_timer.setVisibility(View.GONE);
		}
		if (null != row_clock) {
			if (manager.getBooleanProperty(TachoManager.KEY_SHOWCLOCK))
				row_clock.setVisibility(View.VISIBLE);
			else row_clock.setVisibility(View.GONE);
		}
		// Both tracking rows are toggled together; refreshTrackingControls may hide them again
		// while nothing is being recorded.
		useTrackingLine = manager.getBooleanProperty(TachoManager.KEY_USETRACKINGTIMER);
		if (null != row_trackingLine) {
			if (useTrackingLine) {
				row_trackingLine.setVisibility(View.VISIBLE);
				row_tracking.setVisibility(View.VISIBLE);
			}
			else {
				row_trackingLine.setVisibility(View.GONE);
				row_tracking.setVisibility(View.GONE);
			}
		}
		if (null != row_compassLine) {
			if (manager.getBooleanProperty(TachoManager.KEY_SHOWCOMPASS)) {
				row_compassLine.setVisibility(View.VISIBLE);
				row_compass.setVisibility(View.VISIBLE);
			}
			else {
				row_compassLine.setVisibility(View.GONE);
				row_compass.setVisibility(View.GONE);
			}
		}
		// The camera row always starts hidden, so refreshSpeedCam has to see the camera get closer
		// before showing it again.
		if (null != row_speedcam) {
			row_speedcam.setVisibility(View.GONE);
			speedCamShown = false;
		}
		// Paired with the unregister in onPause so the sensor only runs while the screen is in the
		// foreground.
		mSensorManager.registerListener(mListener, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		// Forces a new font fit on the next refreshLocation, since widths may have changed while
		// paused.
		setFontSize = false;
	}

	/**
	 * Starts live updates. A pending quit request wins, and then no timer is started.
	 */
	public void serviceConnected() {
		if (TachoManager.quitApp) {
			this.quitApp(null);
			return;
		}

		// Timer für UI-Aktualisierungen starten
		myTimer = new Timer();
		// The first run is immediate, then every 1000 ms on the Timer's own thread; TimerMethod
		// moves the work onto the UI thread.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}
		}, 0, 1000L);

		// With the check cycleCounter++ > 100, starting at 90 makes the 12th refreshLocation run
		// setDayNightMode. refreshViewStatus below already sets day or night once right away.
		cycleCounter = 90;
		refreshLocation();
		refreshSatStatus();
		refreshTrackingControls();
		refreshViewStatus();

		// This does nothing while tv_speed still has height 0.
		if (isLandscape) setLandscapeFontSize();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be reused, so serviceConnected creates a new one.
		if (null != myTimer) myTimer.cancel();
		speedCamShown = false;
		mSensorManager.unregisterListener(mListener);
	}
	
	/**
	 * Fits the landscape speed text to the view height and the screen width. The view height is
	 * turned into sp, the sample "5,55" is measured, and the size is scaled down by the overflow
	 * ratio until it fits. For example, height 300 px at density 2 gives 150 sp; a sample width of
	 * 1200 px on an 800 px screen gives 150 / 1.5 = 100 sp, and the loop repeats if it still
	 * measures too wide.
	 */
	private void setLandscapeFontSize() {
		String mt = "5,55";
		int h = tv_speed.getHeight();
		if (h != 0) {
			float maxSize = h/screenDensity;
			tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
			float maxWidth = tv_speed.getPaint().measureText(mt);
			float screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			while (maxWidth > screenWidth) {
				float minSize = maxSize / (maxWidth/screenWidth);
				tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
				maxWidth = tv_speed.getPaint().measureText(mt);
				maxSize = minSize;
				Log.d("AndroidTacho", "log: " + maxWidth);
				Log.d("AndroidTacho", "logS: " + maxSize);
			}
			// Marked done only when the height was known; at height 0 the next refreshLocation
			// tries again.
			setFontSize = true;
		}
	}
	
	/**
	 * Fits the portrait speed text into the display width minus the speed button, the unit label
	 * and 20 px. The sample string follows the hide-decimal preference. The timer is then fitted
	 * to "55:55:55", and that size is also used for the counter, clock and speed camera, with the
	 * altitude at 5/4 of it. For example, 480 - 80 - 60 - 20 = 320 px at density 1.5 starts at
	 * 213.3 sp; a 640 px sample gives 213.3 / 2 = 106.7 sp.
	 */
	private void setPortraitFontSize() {
		String mt = manager.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL) ? "555" : "55,55";
		String mt1 = "55:55:55";
		int w1 = bu_speed.getWidth();
		int w2 = tv_unit.getWidth();
		if (w1 != 0 && w2 != 0) {
			int w = getWindowManager().getDefaultDisplay().getWidth() - w1 - w2 - 20;
			if (w != 0) {
				float maxSize = w/screenDensity;
				tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
				float maxWidth = tv_speed.getPaint().measureText(mt);
				while (maxWidth > w) {
					float minSize = maxSize / (maxWidth/w);
					tv_speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
					maxWidth = tv_speed.getPaint().measureText(mt);
					maxSize = minSize;
				}
				if (null != tv_timer) {
					maxSize = w/screenDensity;
					tv_timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
					maxWidth = tv_timer.getPaint().measureText(mt1);
					while (maxWidth > w) {
						float minSize = maxSize / (maxWidth/w);
						tv_timer.setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
						maxWidth = tv_timer.getPaint().measureText(mt1);
						maxSize = minSize;
					}
					tv_counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
					if (null != tv_clock) tv_clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
					if (null != tv_altitude) tv_altitude.setTextSize(TypedValue.COMPLEX_UNIT_SP, (5*maxSize/4));
					if (null != tv_speedcam) tv_speedcam.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxSize);
				}
			}
			// Set once both measured widths are nonzero, even if the remaining width was zero and
			// nothing was resized.
			setFontSize = true;
		}
	}

	/**
	 * Brings buttons in line with tachoService state; it must only be called while tachoService is
	 * set. bu_trackRoute is used without a check, so every layout must provide it.
	 */
	public void setButtonStatus() {
		if (!tachoService.isRecordable()) {
			if (null != bu_record) bu_record.setEnabled(false);
			bu_trackRoute.setEnabled(false);
		} else {
			if (null != bu_record) bu_record.setEnabled(true);
			bu_trackRoute.setEnabled(true);
		}
		if (!tachoService.isRecording()) {
			if (null != bu_record) bu_record.setImageResource(R.drawable.record);
			bu_trackRoute.setText(R.string.str_startroutetrack);
			bu_trackRoute.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.map_track_start, 0, 0);
		} else {	
			if (null != bu_record) bu_record.setImageResource(R.drawable.stoprec);
			bu_trackRoute.setText(R.string.str_stoproutetrack);
			bu_trackRoute.setCompoundDrawablesWithIntrinsicBounds(0, 
					R.drawable.map_track_stop, 0, 0);
		}
		if (null != bu_timer) {
			if (tachoService.isRunTimer()) {
				bu_timer.setImageResource(R.drawable.stopwatch);
			} else {
				bu_timer.setImageResource(R.drawable.stopwatch_inv);			
			}
		}
		if (null != bu_cyclometer) {
			if (tachoService.isRunCyclometer()) {
				bu_cyclometer.setImageResource(R.drawable.rule);
			} else {
				bu_cyclometer.setImageResource(R.drawable.rule_inv);			
			}
		}
		// The speed button is enabled only when TTS works. Its icon is tacho_sl with both speed
		// warning and TTS on, tacho_tts with TTS on but no speed warning, and tacho otherwise.
		if (manager.isUseSpeedWarning()) {
			if (tachoService.isTtsOk()) {
				if (null != bu_speed) bu_speed.setEnabled(true);
				if (manager.isUseTts()) {
					if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho_sl);
				} else {
					if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho);
				}
			} else {
				if (null != bu_speed) bu_speed.setEnabled(false);
				if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho);
			}
		} else {
			if (tachoService.isTtsOk()) {
				if (null != bu_speed) bu_speed.setEnabled(true);
				if (manager.isUseTts()) {
					if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho_tts);
				} else {
					if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho);
				}
			} else {
				if (null != bu_speed) bu_speed.setEnabled(false);
				if (null != bu_speed) bu_speed.setImageResource(R.drawable.tacho);
			}
		}
	}

	/**
	 * Asks the service for daylight only under auto night mode, and recolors only when the state
	 * actually flips.
	 */
	private void setDayNightMode() {
		if (manager.getBooleanProperty(TachoManager.KEY_AUTONIGHT)) {
			boolean actDayLight = tachoService.isDayLight(this);
			if (actDayLight != isDayLight) {
				isDayLight = actDayLight;
				setFontColors();
			}
		}
	}
	
	/**
	 * Alpha applies to button backgrounds: 150 by day and 50 by night with the default scheme, and
	 * 0 (fully transparent) otherwise. ntr is the image alpha: 255 by day and 150 by night, which
	 * dims the icons.
	 */
	private void setFontColors() {
			int fontColor = manager.getFontColor(isDayLight);
			int labelColor = manager.getLabelColor(isDayLight);
			tv_speed.setTextColor(fontColor);
			if (null != tv_altitude) tv_altitude.setTextColor(fontColor);
			if (null != tv_counter) tv_counter.setTextColor(fontColor);
			if (null != tv_timer) tv_timer.setTextColor(fontColor);
			if (null != tv_clock) tv_clock.setTextColor(fontColor);
			// row_tracking stands in for all three tracking views, which are used unchecked.
			if (null != row_tracking) {
				tv_tracking_timer.setTextColor(fontColor);
				tv_tracking_distance.setTextColor(fontColor);
				tv_tracking_unit.setTextColor(labelColor);
			}
			if (null != tv_unit) tv_unit.setTextColor(labelColor);
			if (null != tv_unit2) tv_unit2.setTextColor(labelColor);

			if (compassView != null) compassView.isDayLight = isDayLight;

			int alpha;
			int ntr;
			if (isDayLight) {
				if (manager.isDefaultColorScheme()) alpha = 150;
				else alpha = 0;
				ntr = 255;
				// Overlay über der Werbung an den Tagmodus anpassen
				if (adViewOverlay != null) {
					// The overlay is sized to the ad flipper so that at night it darkens exactly
					// the ad area; adFlipper must exist whenever the overlay does.
					adViewOverlay.setHeight(adFlipper.getHeight());
					adViewOverlay.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				}
			} else {
				if (manager.isDefaultColorScheme()) alpha = 50;
				else alpha = 0;
				ntr = 150;
				// Overlay über der Werbung an den Nachtmodus anpassen
				if (adViewOverlay != null) {
					adViewOverlay.setHeight(adFlipper.getHeight());
					adViewOverlay.setBackgroundColor(getResources().getColor(
							R.color.schwarz_ntr));
				}
			}
			
			// bu_trackRoute guards the whole controls group, bu_quit the options group and
			// bu_speed the icon group plus the labels and lines below.
			if (null != bu_trackRoute) {
				bu_trackRoute.getBackground().setAlpha(alpha);
				bu_trackRoute.setTextColor(fontColor);
				bu_saveLocation.getBackground().setAlpha(alpha);
				bu_saveLocation.setTextColor(fontColor);
				bu_showmap.getBackground().setAlpha(alpha);
				bu_showmap.setTextColor(fontColor);
				bu_openMeasure.getBackground().setAlpha(alpha);
				bu_openMeasure.setTextColor(fontColor);
				bu_resetcyclo.getBackground().setAlpha(alpha);
				bu_resetcyclo.setTextColor(fontColor);
				bu_resettimer.getBackground().setAlpha(alpha);
				bu_resettimer.setTextColor(fontColor);
				bu_openhud.getBackground().setAlpha(alpha);
				bu_openhud.setTextColor(fontColor);
				bu_openwindow.getBackground().setAlpha(alpha);
				bu_openwindow.setTextColor(fontColor);				
			}
			if (null != bu_quit) {
				bu_stats.getBackground().setAlpha(alpha);
				bu_stats.setTextColor(fontColor);
				bu_records.getBackground().setAlpha(alpha);	
				bu_records.setTextColor(fontColor);
				bu_hud.getBackground().setAlpha(alpha);	
				bu_hud.setTextColor(fontColor);
				bu_anchorguard.getBackground().setAlpha(alpha);	
				bu_anchorguard.setTextColor(fontColor);
				bu_settings.getBackground().setAlpha(alpha);	
				bu_settings.setTextColor(fontColor);
				bu_quit.getBackground().setAlpha(alpha);	
				bu_quit.setTextColor(fontColor);	
			}
			if (null != bu_speed) {
				bu_speed.getBackground().setAlpha(alpha);
				bu_speed.setAlpha(ntr);
				bu_speedcam.getBackground().setAlpha(alpha);
				bu_speedcam.setAlpha(ntr);
				bu_altitude.getBackground().setAlpha(alpha);
				bu_altitude.setAlpha(ntr);
				bu_cyclometer.getBackground().setAlpha(alpha);
				bu_cyclometer.setAlpha(ntr);
				bu_timer.getBackground().setAlpha(alpha);
				bu_timer.setAlpha(ntr);
				bu_clock.getBackground().setAlpha(alpha);
				bu_clock.setAlpha(ntr);
				bu_compass.getBackground().setAlpha(alpha);
				bu_compass.setAlpha(ntr);
				bu_sat.getBackground().setAlpha(alpha);
				bu_sat.setAlpha(ntr);
				if (null != bu_record) {
					bu_record.getBackground().setAlpha(alpha);
					bu_record.setAlpha(ntr);
					bu_reset.getBackground().setAlpha(alpha);
					bu_reset.setAlpha(ntr);
					bu_map.getBackground().setAlpha(alpha);
					bu_map.setAlpha(ntr);
					bu_measure.getBackground().setAlpha(alpha);
					bu_measure.setAlpha(ntr);
				}
				tv_altitude_unit.setTextColor(labelColor);
				// The graphic compass repaints with its new day flag. The text compass recolors
				// tv_bearing2 here, while refreshBearing colors tv_bearing.
				if (compassView != null) compassView.refreshPaint();
				else {
					tv_bearing2.setTextColor(fontColor);
				}
				line1.setBackgroundColor(labelColor);
				line2.setBackgroundColor(labelColor);
				line3.setBackgroundColor(labelColor);
				line4.setBackgroundColor(labelColor);
				if (null != masterLayout) masterLayout.invalidate();
			}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionmenue, menu);
		return true;
	}

	/**
	 * Menu items reuse the button handlers. None of them reads its view argument, so tv_speed just
	 * fills that slot.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_stats:
			openStats(tv_speed);
			return true;
		case R.id.mi_record:
			openRecordList(tv_speed);
			return true;
		case R.id.mi_hud:
			openHud(tv_speed);
			return true;
		case R.id.mi_anchorguard:
			openAnchorGuard(tv_speed);
			return true;
		case R.id.mi_settings:
			openSettings(tv_speed);
			return true;
		case R.id.mi_quit:
			quitApp(tv_speed);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The managed dialog is created once with the altitude at that moment; any other id yields
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ALTITUDE:
			dialog = new DialogAltitude(this, accurateAltitude);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Called before every showing of the reused dialog, so each lookup's new value reaches it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_ALTITUDE:
			((DialogAltitude) dialog).setAltitude(accurateAltitude);
			break;
		default:
			break;
		}
	}

	/**
	 * Cycles kilometre, mile, nautical mile and back to kilometre; an unknown unit restarts at
	 * kilometre. Labels are refreshed and the font fit is redone because the unit text width may
	 * change.
	 */
	public void changeUnit(View view) {
		switch (manager.unit) {
		case TachoManager.UNIT_KILOMETER:
			manager.setUnit(this.getApplicationContext(), TachoManager.UNIT_MILES);
			break;
		case TachoManager.UNIT_MILES:
			manager.setUnit(this.getApplicationContext(), TachoManager.UNIT_NAUTICMILES);
			break;
		case TachoManager.UNIT_NAUTICMILES:
			manager.setUnit(this.getApplicationContext(), TachoManager.UNIT_KILOMETER);
			break;
		default:
			manager.setUnit(this.getApplicationContext(), TachoManager.UNIT_KILOMETER);
		}
		refreshUnit();
		masterLayout.invalidate();
		setFontSize = false; // -> für richtige Größe neu berechnen
	}

	/**
	 * Unit label texts come from the manager; views missing from the layout are skipped.
	 */
	public void refreshUnit() {
		if (null != tv_unit) tv_unit.setText(manager.str_unit);
		if (null != tv_unit2) tv_unit2.setText(manager.str_unit2);
		if (null != tv_altitude_unit) tv_altitude_unit.setText(manager.str_unit3);
	}

	/**
	 * The satellite icon depends on whether getGpsStatus is non-null, and the text color on
	 * whether the accuracy is valid. The bar shows 46 minus the accuracy cast to int: 6 m gives
	 * 40, while 46 m or worse gives zero or a negative value. No location, or an accuracy under 1
	 * m (cast to 0), sets 0.
	 */
	@Override
	public void refreshSatStatus() {
		if (tv_gps != null && bu_sat != null) {
			tv_gps.setText(tachoService.getSatStatus());

			if (tachoService.getGpsStatus() != null)
				bu_sat.setImageResource(R.drawable.satellite);
			else
				bu_sat.setImageResource(R.drawable.satellite_inv);
			if (tachoService.isValidAccuracy())
				tv_gps.setTextColor(manager.getGreenColor(isDayLight));
			else
				tv_gps.setTextColor(manager.getRedColor(isDayLight));
		}
		int accuracy = -1;
		if (null != tachoService.getLocation()) accuracy = (int) tachoService.getLocation().getAccuracy();
		
		ProgressBar pgb = (ProgressBar) findViewById(R.id.pgb_gps);
		if (pgb != null) {
			if (accuracy > 0) pgb.setProgress(46 - accuracy);
			else pgb.setProgress(0);
		}
	}

	/**
	 * Main UI refresh, called on location updates, by the timer fallback and after resets.
	 * colorSpeed is cleared first so that the speed warning and the speed-camera check can each
	 * set it before the final color is chosen.
	 */
	@Override
	public void refreshLocation() {
		colorSpeed = false;
		// Font fitting is lazy and runs only until it succeeds once, while auto font size is on.
		if (!setFontSize && manager.getBooleanProperty(TachoManager.KEY_AUTOFONTSIZE)) {
			if (isLandscape) setLandscapeFontSize();
			else setPortraitFontSize();
		}
		speed = tachoService.getSpeed();
		// Landscape always hides the decimals, whatever the preference says.
		tv_speed.setText(tachoService.getSpeedString(manager.getBooleanProperty(TachoManager.KEY_HIDEDECIMAL) || isLandscape));
		if (null != tv_altitude && manager.getBooleanProperty(TachoManager.KEY_SHOWALTITUDE)) tv_altitude.setText(tachoService.getAltitudeString());
		if (null != tv_counter) tv_counter.setText(tachoService.getMainCyclometerString());
		refreshTrackingControls();
		refreshBearing();
		if (row_speedcam != null && tv_speedcam != null && view_speedcam != null) {
			if (manager.isUseScWarning()) refreshSpeedCam();
		}
		// Day or night is rechecked only about every 100 calls, not on every refresh.
		if (cycleCounter++ > 100) {
			cycleCounter = 0;
			setDayNightMode();
		}
		// The ad request is rebuilt until adMobRequestLocationSet reports that it carries a
		// location.
		if (!adMobRequestLocationSet) adMobRequest = buildAdMobRequest();
		// Stamped so that Timer_Tick skips its fallback refresh for the next two seconds.
		lastUpdate = System.currentTimeMillis();
		
		/**
		 * Wenn Geschwindigkeitswarnung aktiv, Schrift-Farbe auf die der Warnfarbe prüfen
		 */
		if (tachoService.isSpeedwarning()) colorSpeed = true;
		
		if (colorSpeed) tv_speed.setTextColor(manager.getRedColor(isDayLight));
		else tv_speed.setTextColor(manager.getFontColor(isDayLight));
	}

	/**
	 * Without auto night the screen is forced to day; colors are reapplied either way, which also
	 * covers preference changes.
	 */
	@Override
	public void refreshViewStatus() {
		setButtonStatus();
		if (!manager.getBooleanProperty(TachoManager.KEY_AUTONIGHT)) {
			isDayLight = true;
		} else {
			setDayNightMode();
		}
		setFontColors();
	}
	
	/**
	 * Shows the camera row only while the nearest camera is within 1100 and getting closer. Equal
	 * distances reset the counter but do not show the row. For example, 800 then 790 shows it;
	 * then 800, 810, 820, 830, 840 and 850 hides it on the sixth call, when the counter reaches 6.
	 * Beyond 1100 the row is hidden at once and the seed is cleared.
	 */
	private void refreshSpeedCam() {
		
		float nearestSpeedCamDistance = tachoService.getNearestSpeedCamDistance();
		if (lastOperatedSpeedCamDistance == -1) lastOperatedSpeedCamDistance = nearestSpeedCamDistance;
		detachSpeedCamCounter++;
		
		if (nearestSpeedCamDistance < 1100) {
			if (nearestSpeedCamDistance <= lastOperatedSpeedCamDistance) {
				if (!speedCamShown && nearestSpeedCamDistance < lastOperatedSpeedCamDistance) {
					row_speedcam.setVisibility(View.VISIBLE);
					speedCamShown = true;
				}
				detachSpeedCamCounter = 0;
			} else if (speedCamShown && detachSpeedCamCounter > 5) {
				row_speedcam.setVisibility(View.GONE);
				speedCamShown = false;
				detachSpeedCamCounter = 0;
			}
			lastOperatedSpeedCamDistance = nearestSpeedCamDistance;
			if (speedCamShown) {
				float nearestSpeedCamBearing = tachoService.getNearestSpeedCamBearing();
				float nearestSpeedCamLimit = tachoService.getNearestSpeedCamLimit();
				float bearcorr;
				// Both branches add the negative of the heading modulo 360. A heading of 90 with a
				// camera at 45 gives -45, normalised to 315; a heading of 270 gives 45 + 90 = 135.
				if (bearing < 180) bearcorr = -1*bearing;
				else bearcorr = 360F - bearing;	
				float speedCamBearing = nearestSpeedCamBearing + bearcorr;
				// Richtung relativ zur eigenen Fahrtrichtung auf 0..360 Grad normieren
				if (speedCamBearing > 360) speedCamBearing = speedCamBearing - 360;
				else if (speedCamBearing < 0) speedCamBearing = 360 + speedCamBearing;
				StringBuffer sb = new StringBuffer();
				sb.append((int)(nearestSpeedCamDistance * manager.corr3)).append(manager.str_unit3);
				// The distance color steps at 200, 500 and 1000; from 1000 up to 1100 it uses the
				// normal font color.
				if (nearestSpeedCamDistance < 200) tv_speedcam.setTextColor(manager.getRedColor(isDayLight));
				else if (nearestSpeedCamDistance < 500) tv_speedcam.setTextColor(Color.YELLOW);
				else if (nearestSpeedCamDistance < 1000) tv_speedcam.setTextColor(manager.getGreenColor(isDayLight));
				else tv_speedcam.setTextColor(manager.getFontColor(isDayLight));
				
				tv_speedcam.setText(sb.toString());
				view_speedcam.setDirection(speedCamBearing);
				// The arrow turns red when the camera lies ahead, at a relative bearing of 61 or
				// less or 300 or more; otherwise it takes the label color.
				if (speedCamBearing > 61 && speedCamBearing < 300) view_speedcam
						.setColor(manager.getLabelColor(isDayLight));
				else view_speedcam.setColor(manager.getRedColor(isDayLight));
				/**
				 * Wenn eine Überschreitung der Geschwindigkeit stattfindet,
				 * Schrift-Farbe auf die der Warnfarbe anpassen
				 */
				if (nearestSpeedCamLimit > 0 && nearestSpeedCamLimit < speed && nearestSpeedCamDistance < 500) colorSpeed = true;
			}
		} else {
			if (speedCamShown) {
				row_speedcam.setVisibility(View.GONE);
				lastOperatedSpeedCamDistance = -1;
				detachSpeedCamCounter = 0;
				speedCamShown = false;				
			}
		}
	}
	
	/**
	 * Only works while the tracking line is enabled and present.
	 */
	private void refreshTrackingControls() {
		/**
		 * Wenn Tracking aktiv: Laufzeit und zurückgelegte Strecke anzeigen
		 */
		if (useTrackingLine && row_trackingLine != null) {
			if (tachoService.isRecording()) {
				row_trackingLine.setVisibility(View.VISIBLE);
				row_tracking.setVisibility(View.VISIBLE);
				tv_tracking_timer.setText(tachoService.getRecordingTimerString());
				float rd = tachoService.getRecordingDistance();
				NumberFormat nf;
				// Distances below 999 use numberFormat3, larger ones numberFormat2.
				if (rd < 999) nf = manager.numberFormat3;
				else nf = manager.numberFormat2;
				tv_tracking_distance.setText(nf.format(rd));
				tv_tracking_unit.setText(manager.str_unit2);
			} else {
				row_trackingLine.setVisibility(View.GONE);
				row_tracking.setVisibility(View.GONE);
			}
		}
			
	}
	
	/**
	 * Set only for the graphic compass layout; null selects the text compass.
	 */
	private CompassView compassView;
	
	/**
	 * Behandlung des Kompass, wenn Sensor-Daten benötigt werden
	 */
	private void refreshBearing() {
		boolean fix = false;
		boolean hasResult = false;

		if (tachoService != null && tachoService.isBearingActual()) {
			fix = true;
			bearing = tachoService.getBearing();
			hasResult = true;
		} else if (mSensorValues != null) {
			bearing = mSensorValues[0];
			hasResult = true;
		}

		if (row_compass != null && manager.getBooleanProperty(TachoManager.KEY_SHOWCOMPASS) && hasResult) {
			/**
			 * Festlegen der Formatierung für die Richtungsangabe
			 * abhängig davon, ob die digitale Schriftart verwendet wird
			 * oder nicht!
			 */
			NumberFormat nf;
			// The digital font uses numberFormat0, otherwise numberFormat1.
			if (manager.getBooleanProperty(TachoManager.KEY_USEDIGITALFONT)) nf = manager.numberFormat0;
			else nf = manager.numberFormat1;
			
			if (useCompass && compassView != null) {
				compassView.bearing = bearing;
				compassView.fix = fix;
				compassView.invalidate();
			} else {
				tv_bearing.setText(nf.format(bearing) + "°");
				tv_bearing2.setText(manager.getBearingString(bearing));

				tv_bearing.setTextColor(manager.getFontColor(isDayLight));
			}
			// The text compass shows a sensor-only heading in red, overriding the font color set
			// just before.
			if (!useCompass && !fix) {
				tv_bearing.setTextColor(manager.getRedColor(isDayLight));
			}
		}
	}
	
	/**
	 * GPS Status Sheet darstellen
	 * 
	 * @param view
	 */
	public void showGpsStatus(View view) {
		// An enabled GPS opens the GPS status screen, otherwise the system location settings;
		// nothing happens without the service.
		if (tachoService != null) {
			if (tachoService.isGpsEnabled()) {
				Intent intent = new Intent(this, GpsStatus.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		}
	}

	/**
	 * Methode zum öffnen der entsprechenden Activity
	 * Entweder Maps oder Open Street Map
	 */
	public void showLocation(View view) {
		// KEY_USEOSM picks SpeedoMapActivity, otherwise MapTachoActivity. Like most handlers, it
		// then turns masterFlipper to its screen at index 1.
		Intent intent;
		// Wahl zwischen verschiedenen SpeedoMap-Implementierungen treffen 
		if (manager.getBooleanProperty(TachoManager.KEY_USEOSM))
			intent = new Intent(getApplicationContext(), SpeedoMapActivity.class);
		else intent = new Intent(getApplicationContext(), MapTachoActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	public void resetMainValues(View view) {
		if (tachoService != null) {
			tachoService.resetMainvalues();
			refreshLocation();
		}
	}

	/**
	 * Starting a recording goes through the record dialog; stopping is immediate and refreshes the
	 * buttons. startRouteTracking, by contrast, starts directly.
	 */
	public void changeRecordStatus(View view) {
		if (tachoService != null) {
			if (!tachoService.isRecording()) {
				DialogBuilder.getRecordDialog(this, tachoService).show();
			} else {
				tachoService.stopRecording();
				setButtonStatus();
				Toast.makeText(this, R.string.str_stoptracking, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Toggles the stopwatch in the service, then refreshes the icon through setButtonStatus.
	 */
	public void timerClick(View view) { //startStopTimer
		if (tachoService != null) {
			tachoService.startStopTimer();
			setButtonStatus();//Text/Drawable-> start/stop status anpassen
		}
	}

	private void TimerMethod() {
		// This method is called directly by the timer
		// and runs in the same thread as the timer.

		// We call the method that will work with the UI
		// through the runOnUiThread method.
		this.runOnUiThread(Timer_Tick);
	}

	/**
	 * Time of the last refreshLocation, used by Timer_Tick's two-second fallback.
	 */
	private long lastUpdate = System.currentTimeMillis();
	/**
	 * serviceConnected overwrites this with 90.
	 */
	private int cycleCounter = 80;
	/**
	 * Runs on the UI thread every second. When more than 2000 ms pass without a refreshLocation,
	 * location and satellite status are refreshed here instead. Timer and clock texts update on
	 * every tick while their rows are enabled.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			long actualTime = System.currentTimeMillis();
			if(actualTime - lastUpdate > 2000 && null != tachoService){
				refreshLocation();
				refreshSatStatus();
				lastUpdate = actualTime;
			}
			if (null != tachoService) {
				if (null != tv_timer && manager.getBooleanProperty(TachoManager.KEY_SHOWTIMER))
					tv_timer.setText(tachoService.getTimerString());
				if (null != tv_clock && manager.getBooleanProperty(TachoManager.KEY_SHOWCLOCK)) 
					tv_clock.setText(manager.getClockString());
			}
		}
	};

	/**
	 * Toggles the cyclometer in the service, then refreshes its icon.
	 */
	public void cyclometerClick(View view) {
		if (tachoService != null) {
			tachoService.startStopCyclometer();
			setButtonStatus();
		}
	}

	public void openMeasure(View view) {
		Intent intent = new Intent(this, MeasureTabActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}
	
    public void openCompass(View view) {    	
    	Intent intent = new Intent(this, CompassActivity.class);
    	startActivity(intent);
    }
	
	/**
	 * Toggles spoken output. Only switching it on is confirmed by speech as well as a toast, and
	 * that call needs tachoService to be set.
	 */
	public void changeTtsStatus(View view) {
		if (manager.isUseTts()) {
			manager.setUseTts(false);

			Toast.makeText(this, R.string.str_tts_off,
					Toast.LENGTH_SHORT).show();
		} else {
			manager.setUseTts(true);

			Toast.makeText(this, R.string.str_tts_on, Toast.LENGTH_SHORT)
					.show();
			tachoService.speak(getString(R.string.str_tts_on));
		}
		setButtonStatus();
	}
	
	/**
	 * Lets the install prompt appear at most once per activity instance.
	 */
	private boolean firstTtsChange = true;

	/**
	 * Refreshes the speed button for the new TTS state, and offers installing TTS data the first
	 * time TTS is found unusable.
	 */
	public void ttsStatusChanged() {
		setButtonStatus();
		/**
		 * Ist TTS nicht erreichbar, dann Dialog anzeigen, mit dem entsprechende Systembibliotheken
		 * nachinstalliert werden können
		 */
		if (!tachoService.isTtsOk() && firstTtsChange) {
			installTTS();
			firstTtsChange = false;
		}
	}
	
	/**
	 * Yes opens the system screen for installing TTS data. Any exception while building or showing
	 * the dialog is logged instead of being thrown.
	 */
	private void installTTS() {
		try {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.str_misstts))
	    	       .setCancelable(false)
	    	       .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        	    Intent installIntent = new Intent();
	    	        	    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	    	        	    startActivity(installIntent);
	    	           }
	    	       })
	    	       .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
	}

	/**
	 * A network connection is required first. The lookup then runs on a new thread so the UI
	 * thread is not blocked. A NaN result shows nothing after the first toast; otherwise the raw
	 * altitude is stored and the dialog is shown on the UI thread.
	 */
	public void altitudeClick(View view) {
		if (!TachoManager.checkInternetConnection(this)) {
			Toast.makeText(this, R.string.str_nonetworkconnection,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.str_readaccaltitude,
					Toast.LENGTH_SHORT).show();

			final Activity tacho = this;
			final Thread t = new Thread() {
				public void run() {
					accurateAltitude = tachoService.getAccurateAltitudeInMeter();

					if (!Double.isNaN(accurateAltitude)) {
						tacho.runOnUiThread(new Runnable() {

							public void run() {
								manager.setRawAltitude(tachoService.getRawAltitudeInMeter());
								showDialog(DIALOG_ALTITUDE);
							}
						});
					}
				}
			};

			t.start();
		}
	}
	
	public void clockClick(View view) {
		
	}

	/**
	 * Button zum Start / Stop der Routenaufzeichnung
	 */
	public void startRouteTracking(View view) {

		try {
			// Returning here also skips the flipper switch at the end of the method.
			if (tachoService == null) return;

			// Toggles recording directly. Any exception is logged and shown in an error dialog,
			// after which the flipper still switches.
			if (!tachoService.isRecording()) {
				tachoService.startRecording();
				setButtonStatus();
				Toast.makeText(this, R.string.str_starttracking, Toast.LENGTH_SHORT).show();
			} else {
				tachoService.stopRecording();
				setButtonStatus();
				Toast.makeText(this, R.string.str_stoptracking, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			DialogBuilder.getErrorDialog(this, e).show();
		}
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	public void saveLocation(View view) {

		try {
			// Any exception from saving is logged and shown in an error dialog; the flipper switch
			// runs either way.
			tachoService.saveLocation();
			Toast.makeText(this, R.string.str_savecurrentlocation,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			DialogBuilder.getErrorDialog(this, e).show();
		}
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	/**
	 * Resets only the temporary cyclometer, then redraws the values at once.
	 */
	public void resetCyclometer(View view) {
		if (tachoService != null) {
			tachoService.resetTempCyclometer();
			if (null != masterFlipper) masterFlipper.setToScreen(1);
			refreshLocation();
		}
	}
	
	/**
	 * Resets the stopwatch and redraws the values at once.
	 */
	public void resetTimer(View view) {
		if (tachoService != null) {
			tachoService.resetTimer();
			if (null != masterFlipper) masterFlipper.setToScreen(1);
			refreshLocation();
		}
	}

	public void openHud(View view) {
		Intent intent = new Intent(this, HudActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}
	
	/**
	 * Öffnet das Tacho-Fenster als Overlay
	 * 
	 * @param view
	 */
	public void openWindow(View view) {
		// The overlay is shown with the application context so it outlives this activity, which
		// finishes right away; onResume closes it when the full screen comes back.
		StandOutWindow.show(this.getApplicationContext(), TachoWindow.class, TachoWindow.WINDOW_ID);
		this.finish();
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	/**
	 * Opens the statistics screen and turns masterFlipper to screen index 1, like the other open
	 * handlers below.
	 */
	public void openStats(View view) {
		Intent intent = new Intent(this, StatisticTabActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}
	
	public void openAnchorGuard(View view) {
		Intent intent = new Intent(this, AnchorGuard.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	public void openRecordList(View view) {
		Intent intent = new Intent(this, RecordTabActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}

	public void openSettings(View view) {
		Intent intent = new Intent(this, PreferencesTabActivity.class);
		startActivity(intent);
		if (null != masterFlipper) masterFlipper.setToScreen(1);
	}
	
	/**
	 * Beenden der App
	 */
	public void quitApp(View view) {
		manager.firstRun = true;

		try {
			if (!manager.isAdFree() && null != adVideoManager && manager.showAdVideo()) {
				Log.d("AndroidTacho", "Try to load videoAd");
				adVideoManager.requestAd();
				adVideoRequested = true;
			}
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		this.finish();
		try {
			stopService(serviceIntent);
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		try {
			stopService(billingServiceIntent);
		} catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
		}
		TachoManager.clearManager();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A released manager is cleared, so the next instance makes a new one; the one whose ad
		// quitApp requested is kept to show that ad.
		if (null != adVideoManager && !adVideoRequested) {
			adVideoManager.release();
			adVideoManager = null;
		}
	}

}
