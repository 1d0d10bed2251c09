/*
 * Runs as a foreground service that turns each GPS fix into the app's live values, counters, route
 * points, warnings and measurements. onLocationChanged first decides whether the fix is accurate
 * enough. It then hands the fix, in a fixed order, to the binder's trip meters, speed warning,
 * route recorder, speed camera lookup, anchor guard, measurement and altitude calibration, and
 * finally posts the screen's location runnable. All state sits in the service and its single
 * binder, which screens call directly; screens get posts only after they register a Handler and
 * runnables. Counters are loaded in onCreate and written back in onDestroy.
 */
package de.zalsalin.android.tacho.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import de.zalsalin.android.tacho.AnchorGuard;
import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.data.DailyRecord;
import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.MyLocation;
import de.zalsalin.android.tacho.data.MyStringBuilder;
import de.zalsalin.android.tacho.data.PoiData;
import de.zalsalin.android.tacho.data.RecordData;
import de.zalsalin.android.tacho.data.RecordRouteData;
import de.zalsalin.android.tacho.data.SpeedCamTypes;
import de.zalsalin.android.tacho.data.StatisticData;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.tools.DialogBuilder;
import de.zalsalin.android.tacho.tools.Tools;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * The tracking service. It owns the GPS listener, the database and TTS, and every screen reaches
 * it through TachoManagerBinder. Events reach the last bound screen as its runnables, posted on
 * its handler. Internally distances are in metres and speeds in m/s; the binder returns units.
 */
public class TachoManagerService extends Service implements LocationListener, TextToSpeech.OnInitListener {

	/**
	 * Id of the foreground notification. The anchor alarm uses its own id, so cancelling the alarm
	 * leaves this notification standing.
	 */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * A valid fix faster than this (m/s) counts as moving.
	 */
	private static final float MOVINGSPEED = 0.5f;

	/**
	 * One binder instance also holds all counters and feature state, so every bound screen sees
	 * the same values.
	 */
	private final TachoManagerBinder binder = new TachoManagerBinder();
	private TachoManager manager;
	private DbManager dbManager;
	private SQLiteDatabase db;
	private LocationManager locationManager;
	private TextToSpeech tts;
	/**
	 * Set by the TTS init callback; speak stays silent until it is true.
	 */
	private boolean ttsOk;
	private boolean noGps;
	// The GPS period (ms) the updates were last asked for with.
	private long gpsIntervall;

	private Handler handler;
	private Runnable runnableLocation, runnableGpsStatus, runnableNoGpsStatus, runnableViewStatus,
			runnableTtsStatus, runnableMeasure;

	/**
	 * The newest fix, whatever its accuracy. It is null until the first fix arrives, which is why
	 * the getters check it.
	 */
	private Location location;
	/**
	 * Previous accurate fix, from which the next distance step of the trip meters is measured.
	 */
	private Location lastValid;
	/**
	 * Most features ignore a fix while this is false, and getSpeed then reports 0.
	 */
	private boolean validAccuracy;
	private android.location.GpsStatus gpsStatus;
	private int ttff;

	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onFirstFix(int ttffMillis) {
			// Kept so that later status snapshots carry the time to first fix.
			ttff = ttffMillis;
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Each satellite update replaces the snapshot that getGpsStatus and getSatStatus read.
			gpsStatus = android.location.GpsStatus.create(status, ttff);
			post(runnableGpsStatus);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		manager = TachoManager.getManager(this);
		dbManager = new DbManager(this);
		// The database must be open before loadValues, which builds the daily record and reads the
		// speed warnings from it.
		db = dbManager.getWritableDatabase();
		binder.loadValues();
		tts = new TextToSpeech(this, this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Reported to the first screen that hands over its handler.
		noGps = locationManager.getProvider(LocationManager.GPS_PROVIDER) == null;
		// Without a GPS provider the service still starts and stays in the foreground, but it
		// never requests fixes.
		if (!noGps) {
			requestLocationUpdates();
			locationManager.registerGnssStatusCallback(gnssCallback, null);
		}
		// The notification opens AndroidTacho when tapped.
		startForeground(NOTIFICATION_ID, DialogBuilder.getNotification(this, getString(R.string.str_notification),
				getString(R.string.app_name), getString(R.string.str_notification), R.drawable.ic_launcher,
				AndroidTacho.class, true, false));
	}

	private void requestLocationUpdates() {
		// Remembers the period in use so setActivityCallbackHandler can tell whether the setting
		// has changed. A minimum distance of 0 means fixes are not filtered by movement.
		gpsIntervall = manager.gpsintervall;
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervall, 0, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Updates are removed before the counters are saved and the database is closed below.
		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gnssCallback);
		binder.muteAnchorAlarm();
		binder.saveValues();
		manager.runAutoTrackStoped();
		// saveValues writes through db, so db is closed only after it.
		db.close();
		dbManager.close();
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		// Any status other than SUCCESS keeps speak silent.
		ttsOk = status == TextToSpeech.SUCCESS;
		post(runnableTtsStatus);
	}

	@Override
	public void onLocationChanged(Location loc) {
		// The previous validity is kept so the status runnables are posted only when validity
		// flips, not on every fix.
		boolean wasValid = validAccuracy;
		location = loc;
		// A fix counts as accurate when its accuracy radius is at most MINIMALACCURACCY or the
		// user has switched the check off. Only accurate fixes move the meters and averages.
		validAccuracy = loc.getAccuracy() <= TachoManager.MINIMALACCURACCY
				|| manager.getBooleanProperty(TachoManager.KEY_USENOACCURACY);
		if (validAccuracy) binder.addFix(loc);
		// The handlers below run on every fix, but each returns at once for an inaccurate fix,
		// except the speed camera lookup, which keeps its last result.
		binder.checkSpeedWarning();
		// per-fix work of the sections below
		binder.trackLocation(loc);
		binder.checkSpeedCams(loc);
		binder.checkAnchor(loc);
		binder.checkMeasure(loc);
		binder.checkAltitude(loc);
		if (wasValid != validAccuracy) {
			post(runnableGpsStatus);
			post(runnableViewStatus);
		}
		// Posted on every fix, so the screen refreshes even while fixes are inaccurate.
		post(runnableLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Dropping the snapshot makes getSatStatus show the searching text.
		gpsStatus = null;
		validAccuracy = false;
		post(runnableGpsStatus);
		post(runnableViewStatus);
	}

	private void post(Runnable runnable) {
		// Posts are dropped until a screen has handed over its handler and the matching runnable;
		// nothing is queued for later.
		if (handler != null && runnable != null) handler.post(runnable);
	}

	/**
	 * Values are kept in metres and m/s and converted only in getters. corr turns m/s into the
	 * speed unit, corr2 turns metres into the distance unit, and corr3 turns metres into unit3,
	 * which is used for accuracy, altitude and camera distance.
	 */
	public class TachoManagerBinder extends Binder {

		// ---- callbacks ----

		public void setActivityCallbackHandler(Handler h) {
			// The last caller wins: a new screen's handler replaces the earlier one.
			handler = h;
			// A period changed in the settings is followed once a screen hands its handler over.
			if (gpsIntervall != manager.gpsintervall && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
				requestLocationUpdates();
			// The missing GPS is reported once, to the first screen that registers, and the flag
			// is then cleared. The screen must set its no-GPS runnable before its handler, or the
			// report is lost.
			if (noGps) {
				noGps = false;
				post(runnableNoGpsStatus);
			}
		}

		public void setRunnableLocation(Runnable r) {
			runnableLocation = r;
		}

		public void setRunnableGpsStatus(Runnable r) {
			runnableGpsStatus = r;
		}

		public void setRunnableNoGpsStatus(Runnable r) {
			runnableNoGpsStatus = r;
		}

		public void setRunnableViewStatus(Runnable r) {
			runnableViewStatus = r;
		}

		public void setRunnableTtsStatus(Runnable r) {
			runnableTtsStatus = r;
		}

		public void setRunnableMeasure(Runnable r) {
			runnableMeasure = r;
		}

		// ---- position, speed, GPS ----

		public Location getLocation() {
			return location;
		}

		public float getSpeed() {
			// location cannot be null here, because validAccuracy only becomes true after a fix
			// has been stored.
			return validAccuracy ? location.getSpeed() * manager.corr : 0;
		}

		public String getSpeedString(boolean hideDecimal) {
			if (!validAccuracy) return MyStringBuilder.NOGPSSPEED;
			return (hideDecimal ? manager.numberFormat0 : manager.numberFormat1).format(getSpeed());
		}

		public boolean isValidAccuracy() {
			return validAccuracy;
		}

		public int getGpsAccuracy() {
			// -1 means no fix; for example, an accuracy of 12.4 m with corr3 at 1 gives 12.
			return location == null ? -1 : (int) (location.getAccuracy() * manager.corr3);
		}

		public boolean isGpsEnabled() {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		public android.location.GpsStatus getGpsStatus() {
			return gpsStatus;
		}

		public String getSatStatus() {
			if (gpsStatus == null) return getString(R.string.str_searching);
			int used = 0, seen = 0;
			// Counts every satellite in the snapshot and those used in the fix. For example, 5
			// used of 9 seen gives 5, SLASH, 9 and the plural text.
			for (GpsSatellite sat : gpsStatus.getSatellites()) {
				seen++;
				if (sat.usedInFix()) used++;
			}
			return used + MyStringBuilder.SLASH + seen + getString(seen == 1 ? R.string.str__sat : R.string.str__sats);
		}

		public float getBearing() {
			return location == null ? 0 : location.getBearing();
		}

		public boolean isBearingActual() {
			// Below MOVINGSPEED the bearing is not reported as current, even if the fix carries
			// one.
			return validAccuracy && location.hasBearing() && location.getSpeed() > MOVINGSPEED;
		}

		/**
		 * NaN without a fix.
		 */
		public double getRawAltitudeInMeter() {
			return location == null ? Double.NaN : location.getAltitude();
		}

		public double getRawAltitude() {
			return getRawAltitudeInMeter() * manager.corr3;
		}

		public double getAltitude() {
			// gpscal is subtracted in metres before converting; for example, 350 m raw with gpscal
			// 20 gives 330 m before corr3.
			return (getRawAltitudeInMeter() - manager.gpscal) * manager.corr3;
		}

		public String getAltitudeString() {
			return location == null ? MyStringBuilder.NOGPSALTITUDE : manager.numberFormat0.format(getAltitude());
		}

		/**
		 * {latitude, N/S, longitude, E/W}, or null without a fix.
		 */
		public String[] getCoordinates() {
			if (location == null) return null;
			double lat = location.getLatitude(), lon = location.getLongitude();
			return new String[] { coordinate(lat), lat < 0 ? manager.strSouth : manager.strNorth,
					coordinate(lon), lon < 0 ? manager.strWest : manager.strEast };
		}

		private String coordinate(double v) {
			// The sign is dropped because getCoordinates adds the hemisphere letter.
			v = Math.abs(v);
			if (manager.getBooleanProperty(TachoManager.KEY_DECIMALCOORDINATES))
				return Location.convert(v, Location.FORMAT_DEGREES) + MyStringBuilder.DEGREE;
			// Degrees, minutes and seconds: 52.5204 gives 52 degrees, 31 minutes and (0.5204 -
			// 31/60) * 3600 = 13.4 seconds.
			int d = (int) v, m = (int) ((v - d) * 60);
			return d + MyStringBuilder.DEGREE + m + MyStringBuilder.MINUTE
					+ manager.numberFormat1.format((v - d - m / 60d) * 3600) + MyStringBuilder.SECOND;
		}

		/**
		 * Whether the sun is above the horizon (-0.833 degrees, for refraction and its radius) at
		 * the last fix now; day without a fix. Low-precision solar position from days since J2000.
		 */
		public boolean isDayLight(Context context) {
			if (location == null) return true;
			// n is days since the J2000 reference instant, which falls 10957.5 days after the Unix
			// epoch.
			double n = System.currentTimeMillis() / 86400000d - 10957.5;
			// g is the sun's mean anomaly, and l is its ecliptic longitude with the two
			// equation-of-centre terms added.
			double g = Math.toRadians(357.529 + 0.98560028 * n);
			double l = Math.toRadians(280.459 + 0.98564736 * n + 1.915 * Math.sin(g) + 0.02 * Math.sin(2 * g));
			// e is the obliquity of the ecliptic, which decreases slowly with n.
			double e = Math.toRadians(23.439 - 0.00000036 * n);
			// Declination and right ascension follow from the ecliptic longitude and the
			// obliquity.
			double dec = Math.asin(Math.sin(e) * Math.sin(l));
			double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
			// Local hour angle: Greenwich sidereal time plus the east longitude, minus the right
			// ascension.
			double ha = Math.toRadians(280.46061837 + 360.98564736629 * n + location.getLongitude()) - ra;
			double lat = Math.toRadians(location.getLatitude());
			// The sine of the sun's altitude, sin(lat) sin(dec) + cos(lat) cos(dec) cos(ha), is
			// compared with the sine of -0.833 degrees.
			return Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(ha) > Math.sin(Math.toRadians(-0.833));
		}

		// ---- trip meter, timer, statistics, daily odometer ----
		// Distances in m, speeds in m/s, speed sums in mm/s; the p-values and the trip meter
		// persist via TachoManager.

		private float mainCyclometer, cyclometer, maxSpeed, pCyclometer, pMaxSpeed;
		/**
		 * Plain fields are session statistics that the screen resets. p fields persist across
		 * service restarts. dr sums count only moving fixes. mainCyclometer is the trip meter, the
		 * only one that startStopCyclometer pauses.
		 */
		private long speedSum, count, drSpeedSum, drCount, pSpeedSum, pCount, pDrSpeedSum, pDrCount;
		/**
		 * The shown time is timer plus, while running, the time elapsed since timerStart.
		 */
		private boolean runCyclometer = true, runTimer = true;
		private long timer, timerStart;
		private DailyRecord dailyRecord;

		private void loadValues() {
			dailyRecord = new DailyRecord(TachoManagerService.this, db);
			mainCyclometer = manager.getSavedCountCyclometer();
			pCyclometer = manager.getSavedCyclometer();
			pMaxSpeed = manager.getSavedMaxSpeed();
			pSpeedSum = TachoManager.getLongProperty(TachoManager.KEY_SPEEDSUMM, 0);
			pCount = TachoManager.getLongProperty(TachoManager.KEY_COUNT, 0);
			pDrSpeedSum = TachoManager.getLongProperty(TachoManager.KEY_DRSPEEDSUMM, 0);
			pDrCount = TachoManager.getLongProperty(TachoManager.KEY_DRCOUNT, 0);
			// The timer is restored only when it is persistent and not set to reset; otherwise it
			// starts at 0 whenever the service starts.
			if (manager.getBooleanProperty(TachoManager.KEY_PERSISTENTTIMER)
					&& !manager.getBooleanProperty(TachoManager.KEY_TIMERAUTORESET))
				timer = TachoManager.getLongProperty(TachoManager.KEY_CURRENTTIMER, 0);
			// timerStart is set to now in both cases, so the time the service was down is never
			// counted.
			timerStart = System.currentTimeMillis();
			speedWarning = manager.isUseSpeedWarning();
			loadSpeedWarnings();
		}

		private void saveValues() {
			// Distances are truncated to whole metres when saved; for example, 1234.9 is stored as
			// 1234.
			manager.setSavedCountCyclometer((long) mainCyclometer);
			manager.setSavedCyclometer((long) pCyclometer);
			manager.setSavedMaxSpeed(pMaxSpeed);
			TachoManager.setLongProperty(TachoManager.KEY_SPEEDSUMM, pSpeedSum);
			TachoManager.setLongProperty(TachoManager.KEY_COUNT, pCount);
			TachoManager.setLongProperty(TachoManager.KEY_DRSPEEDSUMM, pDrSpeedSum);
			TachoManager.setLongProperty(TachoManager.KEY_DRCOUNT, pDrCount);
			// Saved even when the timer is not persistent; loadValues decides whether to use it.
			TachoManager.setLongProperty(TachoManager.KEY_CURRENTTIMER, getTimer());
			try {
				dailyRecord.save();
			} catch (Exception e) {
				Log.e(TachoManager.TAG, e.getMessage(), e);
			}
		}

		/**
		 * A fix with valid accuracy: distance since the last one while moving, and the speeds.
		 */
		private void addFix(Location loc) {
			float speed = loc.getSpeed();
			// Speeds are summed as whole mm/s in longs: 13.889 m/s adds 13889, and average divides
			// by 1000 again.
			long mm = (long) (speed * 1000);
			boolean moving = speed > MOVINGSPEED;
			// Distance is added only while moving, so standing still adds nothing to the meters.
			// lastValid still advances, so the next step starts from this fix. The first accurate
			// fix after start adds no distance.
			if (moving && lastValid != null) {
				float d = lastValid.distanceTo(loc);
				if (runCyclometer) mainCyclometer += d;
				cyclometer += d;
				pCyclometer += d;
				dailyRecord.incrementOdometer(d);
			}
			lastValid = loc;
			speedSum += mm;
			count++;
			pSpeedSum += mm;
			pCount++;
			if (moving) {
				drSpeedSum += mm;
				drCount++;
				pDrSpeedSum += mm;
				pDrCount++;
			}
			// Maximum speeds are kept in m/s and converted only when read.
			maxSpeed = Math.max(maxSpeed, speed);
			pMaxSpeed = Math.max(pMaxSpeed, speed);
		}

		private long getTimer() {
			// A stopped timer returns timer unchanged. A timer of 90000 ms that has run for 30 s
			// since timerStart returns 120000.
			return runTimer ? timer + System.currentTimeMillis() - timerStart : timer;
		}

		private float average(long sum, long n) {
			// Turns a mm/s sum back into m/s and then into the speed unit; for example, 30000 over
			// 3 fixes is 10 m/s, then multiplied by corr. A count of 0 gives 0 rather than a
			// division by zero.
			return n == 0 ? 0 : sum / 1000f / n * manager.corr;
		}

		public float getMainCyclometer() {
			return mainCyclometer / manager.corr2;
		}

		public String getMainCyclometerString() {
			return (manager.getBooleanProperty(TachoManager.KEY_REDUCEODOMETERDECIMAL) ? manager.numberFormat1
					: manager.numberFormat3).format(getMainCyclometer());
		}

		public String getMainCyclometerStringPopup() {
			return manager.numberFormat1.format(getMainCyclometer());
		}

		public void startStopCyclometer() {
			// Only mainCyclometer pauses; the session, persistent and daily meters keep counting.
			runCyclometer = !runCyclometer;
			post(runnableViewStatus);
		}

		public boolean isRunCyclometer() {
			return runCyclometer;
		}

		public void resetTempCyclometer() {
			mainCyclometer = 0;
		}

		public void startStopTimer() {
			// The elapsed time is folded into timer before the flip, so stopping freezes the shown
			// value and starting again continues from it.
			timer = getTimer();
			timerStart = System.currentTimeMillis();
			runTimer = !runTimer;
			post(runnableViewStatus);
		}

		public boolean isRunTimer() {
			return runTimer;
		}

		public void resetTimer() {
			timer = 0;
			// timerStart is reset as well, so a running timer counts up from 0 from now on.
			timerStart = System.currentTimeMillis();
		}

		public String getTimerString() {
			return MyStringBuilder.getTimerString(getTimer(), manager);
		}

		public void resetMainvalues() {
			resetTempCyclometer();
			resetTimer();
		}

		public StatisticData getStatisticData() {
			StatisticData data = new StatisticData();
			data.cyclometer = cyclometer / manager.corr2;
			data.maxSpeed = maxSpeed * manager.corr;
			data.averageSpeed = average(speedSum, count);
			data.averageDriveSpeed = average(drSpeedSum, drCount);
			data.persistentCyclometer = pCyclometer / manager.corr2;
			data.persistentMaxspeed = pMaxSpeed * manager.corr;
			data.persistentAverageSpeed = average(pSpeedSum, pCount);
			data.persistentAverageDriveSpeed = average(pDrSpeedSum, pDrCount);
			return data;
		}

		public void resetCyclometer() {
			cyclometer = 0;
		}

		public void resetMaxSpeed() {
			maxSpeed = 0;
		}

		public void resetAverageSpeed() {
			speedSum = count = 0;
		}

		public void resetAverageDriveSpeed() {
			drSpeedSum = drCount = 0;
		}

		public void resetPersistentCyclometer() {
			pCyclometer = 0;
		}

		public void resetPersitentMaxSpeed() {
			pMaxSpeed = 0;
		}

		public void resetPersitentAverageSpeed() {
			pSpeedSum = pCount = 0;
		}

		public void resetPersitentAverageDriveSpeed() {
			pDrSpeedSum = pDrCount = 0;
		}

		public void saveDailyRecord() throws Exception {
			dailyRecord.save();
		}

		/**
		 * Newest day first, for the daily list adapter; the caller closes the cursor.
		 */
		public Cursor getDailyRecords() {
			return db.query(DbManager.SQLTABLE_DAIYLYSTATS, new String[] { "_id", "date", "odometer" }, null, null,
					null, null, "date DESC");
		}

		public void deleteAllDailyRecords() {
			db.delete(DbManager.SQLTABLE_DAIYLYSTATS, null, null);
			// The old DailyRecord is dropped, and a new one is built on the emptied table.
			dailyRecord = new DailyRecord(TachoManagerService.this, db);
		}

		// ---- TTS and speed warnings (warning speeds in the user's unit) ----

		private boolean speedWarning;
		/**
		 * Reloaded from the table after every insert and delete, in the order the query returns.
		 */
		private float[] speedWarnings;
		/**
		 * Speed of the previous accurate fix in the user's unit; it starts at 0.
		 */
		private float lastSpeed;

		public boolean isTtsOk() {
			return ttsOk;
		}

		public void speak(String text) {
			// QUEUE_ADD plays announcements one after another instead of cutting off the one that
			// is speaking.
			if (ttsOk && manager.isUseTts()) tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
		}

		private void loadSpeedWarnings() {
			Cursor c = db.query(DbManager.SQLTABLE_SPEEDWARNINGS, new String[] { "value" }, null, null, null, null, null);
			// The array is sized from the row count and filled by cursor position.
			speedWarnings = new float[c.getCount()];
			while (c.moveToNext()) speedWarnings[c.getPosition()] = c.getFloat(0);
			c.close();
		}

		/**
		 * Speaks each warning speed the current speed has crossed since the last valid fix.
		 */
		private void checkSpeedWarning() {
			if (!validAccuracy) return;
			float speed = getSpeed();
			if (speedWarning) for (float w : speedWarnings) {
				// A warning is spoken only on a crossing. With a warning at 50, going from 48 to
				// 52 says over 50, going from 52 to 49 says under 50, and staying above says
				// nothing. Every warning crossed in one fix is spoken.
				if ((lastSpeed > w) != (speed > w))
					speak(getString(speed > w ? R.string.str_over_ : R.string.str_under_)
							+ manager.numberFormat0.format(w) + MyStringBuilder.SPACE + manager.str_unit);
			}
			// Updated even while warnings are off, so switching them on does not announce the
			// current side at once.
			lastSpeed = speed;
		}

		public void addSpeedWarning(float speed) {
			ContentValues values = new ContentValues(1);
			values.put("value", speed);
			db.insert(DbManager.SQLTABLE_SPEEDWARNINGS, null, values);
			loadSpeedWarnings();
		}

		public void deleteSpeedWarning(long id) {
			db.delete(DbManager.SQLTABLE_SPEEDWARNINGS, "_id=?", idArgs(id));
			loadSpeedWarnings();
		}

		public Cursor getSpeedWarnings() {
			// The value column is aliased as val and sorted ascending for the settings list.
			return db.rawQuery("SELECT _id, value AS val FROM " + DbManager.SQLTABLE_SPEEDWARNINGS + " ORDER BY value", null);
		}

		public void setSpeedWarning(boolean on) {
			speedWarning = on;
		}

		public boolean isSpeedwarning() {
			// True while the current speed is above any warning. Without an accurate fix getSpeed
			// is 0, so this is false for positive warnings.
			if (speedWarning) for (float w : speedWarnings) if (getSpeed() > w) return true;
			return false;
		}

		// ---- route recording ----
		// The running record lives in the manager's tracking id/distance (m)/count, so a restarted
		// service goes on with it. Its points are lines of a file per record in the SD app
		// directory: time;latitude;longitude;speed (m/s, 0 unless moving);altitude (m).

		private static final String GPXHEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx version=\"1.0\" creator=\"tacho\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n";
		/**
		 * The previous recorded point; a moving point adds its distance from this one to the
		 * record.
		 */
		private Location lastTrack;
		/**
		 * Start time in ms of the running record, or 0 when not yet known. After a service
		 * restart, getRecordingTimerString reads it back from the record's row.
		 */
		private long recordStart;

		private void trackLocation(Location loc) {
			if (!validAccuracy) return;
			boolean moving = loc.getSpeed() > MOVINGSPEED;
			try {
				// When manager.runAutoTrack() is true, a record starts on the first accurate fix
				// that is moving.
				if (!isRecording() && moving && manager.runAutoTrack()) startRecording();
				if (!isRecording()) return;
				// Every accurate fix is appended, moving or not, with its altitude corrected by
				// gpscal. A point at rest gets speed 0, which getRecord uses to find stops.
				writeSdFile(pointsFile(manager.getTrackingId()), point(loc, loc.getAltitude() - manager.gpscal), true);
				// As with the trip meter, only moving steps add distance.
				if (moving && lastTrack != null)
					manager.setTrackingDistance(manager.getTrackingDistance() + lastTrack.distanceTo(loc));
				manager.setTrackingCount(manager.getTrackingCount() + 1);
				lastTrack = loc;
			} catch (Exception e) {
				// When the write fails, the point is missing from the file and the count and
				// lastTrack stay unchanged.
				Log.e(TachoManager.TAG, e.getMessage(), e);
			}
		}

		private String point(Location loc, double altitude) {
			// One line per point, for example T;52.52;13.4;13.9;34.0, where T is the fix time in
			// ms.
			return loc.getTime() + ";" + loc.getLatitude() + ";" + loc.getLongitude() + ";"
					+ (loc.getSpeed() > MOVINGSPEED ? loc.getSpeed() : 0) + ";" + altitude + "\n";
		}

		private String[] idArgs(long id) {
			return new String[] { Long.toString(id) };
		}

		private void updateDescription(String table, long id, String description) {
			ContentValues v = new ContentValues(1);
			v.put("description", description);
			db.update(table, v, "_id=?", idArgs(id));
		}

		/**
		 * Positioned on the first matching row; callers read columns directly and close the
		 * cursor.
		 */
		private Cursor row(String table, long id, String... columns) {
			Cursor c = db.query(table, columns, "_id=?", idArgs(id), null, null, null);
			c.moveToFirst();
			return c;
		}

		private File sdFile(String name) throws Exception {
			return new File(Tools.getSdCardAppDir(TachoManagerService.this), name);
		}

		private File pointsFile(long id) throws Exception {
			return sdFile("route" + id + ".txt");
		}

		/**
		 * The file is opened and closed for every append. An IOException is rethrown with the
		 * localized SD write error text.
		 */
		private File writeSdFile(File file, CharSequence text, boolean append) throws Exception {
			try {
				Writer w = new FileWriter(file, append);
				w.append(text);
				w.close();
			} catch (IOException e) {
				throw new Exception(getString(R.string.str_sdwriteerror), e);
			}
			return file;
		}

		private ContentValues recordValues(long stop, float distance, long count) {
			ContentValues v = new ContentValues();
			v.put("stopdate", stop);
			// Distance is stored in whole metres.
			v.put("distance", (long) distance);
			v.put("valuecount", count);
			return v;
		}

		/**
		 * Inserts a record with its points file; without the file the row goes again.
		 */
		private long createRecord(String description, long start, ContentValues v, CharSequence points) throws Exception {
			v.put("description", description);
			v.put("startdate", start);
			// insert returns -1 on failure, which stops here before any file is written.
			long id = db.insert(DbManager.SQLTABLE_RECORDEDVALUES, null, v);
			if (id < 0) throw new Exception(getString(R.string.str_trackingerror));
			try {
				writeSdFile(pointsFile(id), points, false);
			} catch (Exception e) {
				// Deleting the row keeps the table free of records without a points file.
				db.delete(DbManager.SQLTABLE_RECORDEDVALUES, "_id=?", idArgs(id));
				throw e;
			}
			return id;
		}

		public void startRecording() throws Exception {
			// Needs an accurate fix; isRecordable tells screens whether this call can succeed.
			if (!validAccuracy) throw new Exception(getString(R.string.str_trackstartproblem));
			long now = System.currentTimeMillis();
			// The row gets its start as a provisional stop time. Writing an empty points file
			// truncates any file left over under the same id.
			long id = createRecord(new Date(now).toLocaleString(), now, recordValues(now, 0, 0), "");
			manager.setTrackingDistance(0);
			manager.setTrackingCount(0);
			manager.setTrackingId(id);
			manager.runAutoTrackStarted();
			recordStart = now;
			// Cleared so the first point of the new record adds no distance from an earlier one.
			lastTrack = null;
			post(runnableViewStatus);
		}

		public void stopRecording() {
			long id = manager.getTrackingId();
			// The running distance and point count, with now as the stop time, are written into
			// the row before the manager's values are reset. Description and start date stay as
			// they are.
			db.update(DbManager.SQLTABLE_RECORDEDVALUES, recordValues(System.currentTimeMillis(),
					manager.getTrackingDistance(), manager.getTrackingCount()), "_id=?", idArgs(id));
			manager.resetTrackingId();
			manager.resetTrackingDistance();
			manager.resetTrackingCount();
			recordStart = 0;
			post(runnableViewStatus);
			// A failed GPX export is only logged; the record is already closed.
			if (manager.getBooleanProperty(TachoManager.KEY_AUTOEXPORTGPX)) try {
				exportRouteAsGpx(id);
			} catch (Exception e) {
				Log.e(TachoManager.TAG, e.getMessage(), e);
			}
		}

		public boolean isRecording() {
			// Any negative tracking id means no record is running.
			return manager.getTrackingId() >= 0;
		}

		public boolean isRecordable() {
			return validAccuracy || isRecording();
		}

		public String getRecordingTimerString() {
			// After a service restart recordStart is 0, so it is read once from the record's start
			// date.
			if (recordStart == 0) recordStart = readRecord(manager.getTrackingId()).start.getTime();
			return MyStringBuilder.getTimerString(System.currentTimeMillis() - recordStart, manager);
		}

		public float getRecordingDistance() {
			return isRecording() ? manager.getTrackingDistance() / manager.corr2 : 0;
		}

		public Cursor getRecordings() {
			return db.query(DbManager.SQLTABLE_RECORDEDVALUES, new String[] { "_id", "description" }, null, null, null,
					null, "startdate DESC");
		}

		public void renameRecord(long id, String description) throws Exception {
			updateDescription(DbManager.SQLTABLE_RECORDEDVALUES, id, description);
		}

		public void deleteRecord(long id) {
			// A running record is closed first, so its final values are written and the tracking
			// id is cleared before the row is deleted.
			if (id == manager.getTrackingId()) stopRecording();
			db.delete(DbManager.SQLTABLE_RECORDEDVALUES, "_id=?", idArgs(id));
			try {
				pointsFile(id).delete();
			} catch (Exception e) {
				Log.e(TachoManager.TAG, e.getMessage(), e);
			}
		}

		/**
		 * Start, stop (now while it runs) and distance (unit2) of a record.
		 */
		private RecordRouteData readRecord(long id) {
			Cursor c = row(DbManager.SQLTABLE_RECORDEDVALUES, id, "startdate", "stopdate", "distance");
			boolean running = id == manager.getTrackingId();
			RecordRouteData r = new RecordRouteData();
			r.start = new Date(c.getLong(0));
			// A running record's row still holds provisional values, so its stop time is now and
			// its distance comes from the manager.
			r.stop = new Date(running ? System.currentTimeMillis() : c.getLong(1));
			r.distance = (running ? manager.getTrackingDistance() : c.getFloat(2)) / manager.corr2;
			c.close();
			return r;
		}

		private double[][] readPoints(long id) throws Exception {
			ArrayList<double[]> points = new ArrayList<>();
			BufferedReader r = new BufferedReader(new FileReader(pointsFile(id)));
			for (String line; (line = r.readLine()) != null;) {
				String[] v = line.split(";");
				double[] p = new double[5];
				// Each line needs five semicolon-separated numbers; a short or non-numeric line
				// throws and aborts the read.
				for (int i = 0; i < 5; i++) p[i] = Double.parseDouble(v[i]);
				points.add(p);
			}
			r.close();
			return points.toArray(new double[0][]);
		}

		public RecordRouteData getRoute(long id) throws Exception {
			RecordRouteData r = readRecord(id);
			double[][] p = readPoints(id);
			int n = p.length;
			r.times = new long[n];
			r.latitudes = new float[n];
			r.longitudes = new float[n];
			r.speed = new float[n];
			for (int i = 0; i < n; i++) {
				r.times[i] = (long) p[i][0];
				r.latitudes[i] = (float) p[i][1];
				r.longitudes[i] = (float) p[i][2];
				r.speed[i] = (float) p[i][3];
			}
			return r;
		}

		/**
		 * The analysis and the chart series of a record. A stop is two or more consecutive
		 * zero-speed points, timed from the first to the last of them, and counts once the speed
		 * rises again (as the route overlays draw them).
		 */
		public RecordData getRecord(long id, short chartType) throws Exception {
			RecordRouteData r = readRecord(id);
			double[][] p = readPoints(id);
			int n = p.length, drives = 0, breakStart = -1;
			double sum = 0, drSum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			RecordData d = new RecordData();
			d.start = r.start;
			d.stop = r.stop;
			d.distance = r.distance;
			d.xNumberValues = new Number[n];
			d.yNumberValues = new Number[n];
			for (int i = 0; i < n; i++) {
				double s = p[i][3];
				// The chart series shows altitude in unit3 or speed in the speed unit; the
				// statistics always use the speed column.
				double y = chartType == RecordData.CHARTTYPE_ALTITUDE ? p[i][4] * manager.corr3 : s * manager.corr;
				d.xNumberValues[i] = (long) p[i][0];
				d.yNumberValues[i] = y;
				min = Math.min(min, y);
				max = Math.max(max, y);
				sum += s;
				if (s > 0) {
					drSum += s;
					drives++;
				}
				// Example: speeds 5, 0, 0, 0, 4 at 0, 10, 20, 30, 40 s. The point at 20 s opens a
				// stop at the point at 10 s, and the point at 40 s closes it with 30 - 10 = 20 s.
				// That adds 20000 ms to breaks and one to breaksCount. A single 0 never opens a
				// stop.
				if (i > 0 && s == 0 && p[i - 1][3] == 0) {
					if (breakStart < 0) breakStart = i - 1;
				} else if (breakStart >= 0) {
					long ms = (long) (p[i - 1][0] - p[breakStart][0]);
					d.breaks += ms;
					// Stops of one minute or longer also add to breaksLong.
					if (ms >= 60000) d.breaksLong += ms;
					d.breaksCount++;
					breakStart = -1;
				}
			}
			// A stop still open at the last point is never closed, so it is not counted.
			if (n > 0) {
				d.xMin = (long) p[0][0];
				d.xMax = (long) p[n - 1][0];
				// yMin rounds down and yMax rounds to the nearest whole number; for example, 12.7
				// and 98.6 give 12 and 99.
				d.yMin = (long) Math.floor(min);
				d.yMax = Math.round(max);
				// The average includes rest points and is given in the speed unit.
				d.averageSpeed = (float) (sum / n * manager.corr);
			}
			if (drives > 0) d.averageDriveSpeed = (float) (drSum / drives * manager.corr);
			return d;
		}

		/**
		 * Writes route<id><ext>: head (%s the description), a line per point from the format
		 * point (1 GPX time, 2 latitude, 3 longitude, 4 m/s, 5 m, 6 CSV time, 7 unit, 8 unit3),
		 * then tail.
		 */
		private File exportRoute(long id, String ext, String head, String point, String tail) throws Exception {
			Cursor c = row(DbManager.SQLTABLE_RECORDEDVALUES, id, "description");
			// The description is escaped for XML before it fills %s.
			StringBuilder s = new StringBuilder(String.format(head, TextUtils.htmlEncode(c.getString(0))));
			c.close();
			// Locale.US keeps a dot as the decimal separator in every format.
			for (double[] p : readPoints(id))
				s.append(String.format(Locale.US, point, MyStringBuilder.getGpxDate((long) p[0]), p[1], p[2], p[3],
						p[4], MyStringBuilder.getCsvDate((long) p[0]), p[3] * manager.corr, p[4] * manager.corr3));
			return writeSdFile(sdFile("route" + id + ext), s.append(tail), false);
		}

		public File exportRouteAsKml(long id) throws Exception {
			// KML coordinates are longitude, latitude, altitude, hence the argument order 3, 2, 5.
			return exportRoute(id, ".kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>%s</name>"
					+ "<LineString><coordinates>\n", "%3$s,%2$s,%5$s\n",
					"</coordinates></LineString></Placemark></Document></kml>\n");
		}

		public File exportRouteAsGpx(long id) throws Exception {
			return exportRoute(id, ".gpx", GPXHEAD + "<trk><name>%s</name><trkseg>\n",
					"<trkpt lat=\"%2$s\" lon=\"%3$s\"><ele>%5$s</ele><time>%1$s</time><speed>%4$s</speed></trkpt>\n",
					"</trkseg></trk>\n</gpx>\n");
		}

		public File exportRouteAsCsv(long id) throws Exception {
			// Speed and altitude are converted to the user's units, with one decimal and with
			// none; the header names those units.
			return exportRoute(id, ".csv", "time,latitude,longitude,speed (" + manager.str_unit + "),altitude ("
					+ manager.str_unit3 + ")\n", "%6$s,%2$s,%3$s,%7$.1f,%8$.0f\n", "");
		}

		/**
		 * The track points of a GPX file become a new record named as its track (or the file).
		 * Points without a speed get the one from the previous point.
		 */
		public void importRouteFromGpx(File file) throws Exception {
			ArrayList<Location> points = new ArrayList<>();
			String name = file.getName();
			// Times are read as UTC to the second. Parsing stops there, so fractions and zone
			// suffixes are ignored. A time that does not parse throws and ends in the tracking
			// error.
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			InputStream in = new FileInputStream(file);
			try {
				XmlPullParser x = Xml.newPullParser();
				x.setInput(in, null);
				Location l = null;
				for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
					// Only start tags have a name here; every other event gets an empty tag and is
					// skipped.
					String tag = e == XmlPullParser.START_TAG ? x.getName() : "";
					// A name before the first trkpt names the record. Other tags before the first
					// point are skipped, and ele, time and speed set the latest point.
					if (tag.equals("trkpt")) {
						points.add(l = new Location(tag));
						l.setLatitude(Double.parseDouble(x.getAttributeValue(null, "lat")));
						l.setLongitude(Double.parseDouble(x.getAttributeValue(null, "lon")));
					} else if (tag.equals("name") && l == null) name = x.nextText();
					else if (l == null || tag.isEmpty()) continue;
					else if (tag.equals("ele")) l.setAltitude(Double.parseDouble(x.nextText()));
					else if (tag.equals("time")) l.setTime(iso.parse(x.nextText(), new ParsePosition(0)).getTime());
					else if (tag.equals("speed")) l.setSpeed(Float.parseFloat(x.nextText()));
				}
				// A file without track points is an error and gets the tracking error text.
				if (points.isEmpty()) throw new IOException();
			} catch (Exception e) {
				throw new Exception(getString(R.string.str_trackingerror), e);
			} finally {
				in.close();
			}
			StringBuilder s = new StringBuilder();
			float distance = 0;
			Location prev = null;
			for (Location l : points) {
				// A missing speed is derived from the step: 50 m in 5000 ms gives 50 * 1000 / 5000
				// = 10 m/s. The first point, and a point whose time does not increase, keep speed
				// 0.
				if (prev != null && !l.hasSpeed() && l.getTime() > prev.getTime())
					l.setSpeed(prev.distanceTo(l) * 1000 / (l.getTime() - prev.getTime()));
				// As while recording, only steps into a moving point add distance.
				if (prev != null && l.getSpeed() > MOVINGSPEED) distance += prev.distanceTo(l);
				// Altitude is written as read, without the gpscal correction.
				s.append(point(l, l.getAltitude()));
				prev = l;
			}
			// The record runs from the first point's time to the last, stores the point count and
			// receives its points file in one call.
			createRecord(name, points.get(0).getTime(), recordValues(prev.getTime(), distance, points.size()), s);
		}

		// ---- saved locations ----
		// RecordedLocations keeps latitude and longitude in millionths of a degree.

		public void saveLocation() throws Exception {
			if (!validAccuracy) throw new Exception(getString(R.string.str_trackstartproblem));
			long now = System.currentTimeMillis();
			ContentValues v = new ContentValues();
			v.put("description", new Date(now).toLocaleString());
			v.put("valuedate", now);
			// Stored in millionths: 52.520008 becomes 52520008.
			v.put("latitude", Math.round(location.getLatitude() * 1E6));
			v.put("longitude", Math.round(location.getLongitude() * 1E6));
			db.insert(DbManager.SQLTABLE_RECORDEDLOCATIONS, null, v);
		}

		public Cursor getSaveLocations() {
			return db.query(DbManager.SQLTABLE_RECORDEDLOCATIONS, new String[] { "_id", "description" }, null, null, null,
					null, "valuedate DESC");
		}

		public MyLocation getSavedLocation(long id) throws Exception {
			Cursor c = row(DbManager.SQLTABLE_RECORDEDLOCATIONS, id, "description", "latitude", "longitude");
			MyLocation l = new MyLocation();
			l.description = c.getString(0);
			// Divided back by a million, so 52520008 gives 52.520008 as far as float precision
			// holds.
			l.latitude = c.getInt(1) / 1E6f;
			l.longitude = c.getInt(2) / 1E6f;
			c.close();
			return l;
		}

		public void renameSavedLocation(long id, String description) throws Exception {
			updateDescription(DbManager.SQLTABLE_RECORDEDLOCATIONS, id, description);
		}

		public void deleteSavedLocation(long id) {
			db.delete(DbManager.SQLTABLE_RECORDEDLOCATIONS, "_id=?", idArgs(id));
		}

		public File exportLocation(long id) throws Exception {
			MyLocation l = getSavedLocation(id);
			// A GPX file with a single waypoint, with the description escaped for XML.
			return writeSdFile(sdFile("location" + id + ".gpx"), GPXHEAD + "<wpt lat=\"" + l.latitude + "\" lon=\""
					+ l.longitude + "\"><name>" + TextUtils.htmlEncode(l.description) + "</name></wpt>\n</gpx>\n", false);
		}

		// ---- speed cameras ----
		// The cameras within 2 km, looked up on each valid fix; distances in m.

		private final ArrayList<PoiData> nearCams = new ArrayList<PoiData>();
		/**
		 * A distance of MAX_VALUE and a limit of -1 mean no camera is near. Both are reset on
		 * every accurate fix.
		 */
		private float camDistance = Float.MAX_VALUE, camBearing, camLimit = -1;
		/**
		 * The last camera warned about. The same camera is announced again only after a different
		 * one has been.
		 */
		private long warnedCam = -1;

		/**
		 * Also warns once per camera, by toast and speech, when it comes nearer than 500 m.
		 */
		private void checkSpeedCams(Location loc) {
			if (!validAccuracy) return;
			nearCams.clear();
			camDistance = Float.MAX_VALUE;
			camLimit = -1;
			// With warnings off the list stays empty, so the getters report no camera.
			if (!manager.isUseScWarning()) return;
			// A box of 2000 m either side in latitude and longitude narrows the query; a camera in
			// a corner of the box can be about 2.8 km away.
			double lat = loc.getLatitude(), lon = loc.getLongitude(), dLat = Tools.getDecimalLatitudeForDistance(2000),
					dLon = Tools.getDecimalLongitudeForDistance(lat, 2000);
			Cursor c = db.rawQuery("SELECT _id, type, latitude, longitude FROM " + DbManager.SQLTABLE_SAFETYCAMS
					+ " WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?", new String[] {
					Double.toString(lat - dLat), Double.toString(lat + dLat), Double.toString(lon - dLon),
					Double.toString(lon + dLon) });
			float[] r = new float[2];
			long nearest = -1;
			String text = null;
			while (c.moveToNext()) {
				// A camera of unknown type keeps its raw type text as its description and has no
				// limit.
				SpeedCamTypes.Type type = manager.getSpeedcamTypes().get(c.getString(1));
				PoiData poi = new PoiData(PoiData.TYP_SAFETYCAM, c.getString(1), type == null ? c.getString(1)
						: getString(type.textID), c.getFloat(2), c.getFloat(3));
				nearCams.add(poi);
				Location.distanceBetween(lat, lon, c.getDouble(2), c.getDouble(3), r);
				if (r[0] < camDistance) {
					camDistance = r[0];
					// The initial bearing lies in -180..180; adding 360 and taking the remainder
					// maps it to 0..360, so -90 becomes 270.
					camBearing = (r[1] + 360) % 360;
					// The type's limit is in km/h: dividing by 3.6 gives m/s, and corr then
					// converts to the user's unit. For example, 50 km/h is 13.89 m/s before corr.
					camLimit = type == null || type.speedLimit < 0 ? -1 : type.speedLimit / 3.6f * manager.corr;
					nearest = c.getLong(0);
					text = poi.getDescription();
				}
			}
			c.close();
			// The cast below truncates the shown distance; 480.7 m with corr3 at 1 reads 480.
			if (camDistance < 500 && nearest != warnedCam) {
				warnedCam = nearest;
				String warning = getString(R.string.str_speedcamin) + MyStringBuilder.SPACE
						+ (int) (camDistance * manager.corr3) + manager.str_unit3;
				DialogBuilder.showSpeedCamWarningToast(TachoManagerService.this, warning, text);
				speak(warning);
			}
		}

		public ArrayList<PoiData> getNearSpeedCams() {
			return nearCams;
		}

		public float getNearestSpeedCamDistance() {
			return camDistance;
		}

		public float getNearestSpeedCamBearing() {
			return camBearing;
		}

		/**
		 * In the user's unit; -1 when there is no camera or it has no fixed limit.
		 */
		public float getNearestSpeedCamLimit() {
			return camLimit;
		}

		public Cursor getScCountries() {
			return db.rawQuery("SELECT _id, name, subtype FROM " + DbManager.SQLTABLE_VERSIONS
					+ " WHERE type=? ORDER BY name", new String[] { "1" });
		}

		/**
		 * subtype holds the country id; an unknown row throws instead of returning a default.
		 */
		public int getScCountryId(long rowId) throws Exception {
			Cursor c = db.rawQuery("SELECT subtype FROM " + DbManager.SQLTABLE_VERSIONS + " WHERE _id=?", idArgs(rowId));
			try {
				if (!c.moveToFirst()) throw new Exception("Unknown country " + rowId);
				return c.getInt(0);
			} finally {
				c.close();
			}
		}

		// ---- anchor guard (drift in unit3) ----

		private static final int ANCHOR_NOTIFICATION_ID = 2;
		private Location anchor;
		private int anchorDrift;
		private boolean runAnchorGuard;
		private MediaPlayer alarm;

		private void checkAnchor(Location loc) {
			// The alarm sounds only when none is playing, so repeated fixes away from the anchor
			// do not start more players. Setting alarm back to null re-arms it.
			if (runAnchorGuard && anchor != null && validAccuracy && alarm == null
					&& anchor.distanceTo(loc) * manager.corr3 > anchorDrift) {
				alarm = MediaPlayer.create(TachoManagerService.this, R.raw.alarmbell);
				alarm.setLooping(true);
				alarm.start();
				String text = getString(R.string.str_notification_anchor);
				notificationManager().notify(ANCHOR_NOTIFICATION_ID, DialogBuilder.getNotification(TachoManagerService.this,
						text, getString(R.string.app_name), text, R.drawable.ic_launcher, AnchorGuard.class, false, false));
			}
		}

		private NotificationManager notificationManager() {
			return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}

		public void setAnchorLocation(Location loc) {
			anchor = loc;
		}

		public Location getAnchorLocation() {
			return anchor;
		}

		public void setAnchorDrift(int drift) {
			anchorDrift = drift;
		}

		public int getAnchorDrift() {
			return anchorDrift;
		}

		public void setRunAnchorGuard(boolean run) {
			runAnchorGuard = run;
		}

		public boolean isRunAnchorGuard() {
			return runAnchorGuard;
		}

		/**
		 * Silences the alarm; a later fix still off the anchor sounds it again.
		 */
		public void muteAnchorAlarm() {
			// onDestroy calls this too, so a ringing alarm stops with the service.
			if (alarm != null) alarm.release();
			alarm = null;
			notificationManager().cancel(ANCHOR_NOTIFICATION_ID);
		}

		// ---- measurements ----
		// Speeds in m/s, distances in m; the times (ms) come from the valid fixes' elapsed
		// realtime, interpolated between the two fixes around each threshold.

		private Location measureLast;
		/**
		 * 0 off, 1 waiting for the start speed, 2 waiting for the stop speed.
		 */
		private int measureState;
		private float measureStart, measureStop, measureResult, measureTarget, measureCovered, measureDistanceResult;
		private boolean measureDistance;
		private double measureT0, measureDistanceT0;

		private double time(Location loc) {
			// Elapsed realtime in ms, which does not jump when the wall clock changes.
			return loc.getElapsedRealtimeNanos() / 1e6;
		}

		/**
		 * The time at which a value, a at the last fix and b at loc, reached v.
		 */
		private double timeAt(Location loc, float a, float b, float v) {
			// Linear interpolation: speed 8 at t = 1000 and 12 at t = 2000 reaches 10 at 1000 +
			// (10 - 8) / (12 - 8) * 1000 = 1500 ms.
			return time(measureLast) + (v - a) / (b - a) * (time(loc) - time(measureLast));
		}

		/**
		 * The speed run counts the other way round when the stop speed is below the start speed.
		 */
		private void checkMeasure(Location loc) {
			if (!validAccuracy) return;
			if (measureLast != null) {
				// dir is +1 for a run that speeds up and -1 for one that slows down; multiplying
				// by it lets one test serve both directions.
				float a = measureLast.getSpeed(), b = loc.getSpeed(), dir = Math.signum(measureStop - measureStart);
				// The run starts on a crossing: the last fix at or below the start speed and this
				// one above it, mirrored when dir is -1. A run from 0 starts when the speed first
				// rises above 0.
				if (measureState == 1 && (a - measureStart) * dir <= 0 && (b - measureStart) * dir > 0) {
					measureT0 = timeAt(loc, a, b, measureStart);
					measureState = 2;
					post(runnableMeasure);
				}
				// Can fire on the same fix as the start, so both interpolations then use the same
				// pair of fixes.
				if (measureState == 2 && (b - measureStop) * dir >= 0) {
					// The result is in seconds.
					measureResult = (float) (timeAt(loc, a, b, measureStop) - measureT0) / 1000;
					measureState = 0;
					post(runnableMeasure);
				}
				// Only moving fixes count toward the distance; the clock starts at the fix before
				// the first moving one.
				if (measureDistance && b > MOVINGSPEED) {
					if (measureDistanceT0 == 0) measureDistanceT0 = time(measureLast);
					float d = measureLast.distanceTo(loc);
					// The finish is interpolated within the last step: with 90 m covered, a 20 m
					// step and a 100 m target, it falls halfway through the step.
					if (measureCovered + d >= measureTarget) {
						measureDistanceResult = (float) (timeAt(loc, measureCovered, measureCovered + d, measureTarget)
								- measureDistanceT0) / 1000;
						measureDistance = false;
						post(runnableMeasure);
					}
					measureCovered += d;
				}
			}
			// Every accurate fix becomes the reference for the next one, so after a start call
			// cleared it, the first fix serves only as a reference.
			measureLast = loc;
		}

		public void startMeasure(float startSpeed, float stopSpeed) {
			measureStart = startSpeed;
			measureStop = stopSpeed;
			measureState = 1;
			measureLast = null;
		}

		public void stopMeasure() {
			measureState = 0;
		}

		public float getMeasureResult() {
			return measureResult;
		}

		public void startMeasureDistance(int distance) {
			// The target arrives in unit3 and is stored in metres; for example, 100 with corr3 at
			// 1 is 100 m.
			measureTarget = distance / manager.corr3;
			measureCovered = 0;
			measureDistanceT0 = 0;
			measureDistance = true;
			measureLast = null;
		}

		public void stopMeasureDistance() {
			measureDistance = false;
		}

		public boolean isMeasureDistance() {
			return measureDistance;
		}

		public float getMeasureDistance() {
			return measureCovered * manager.corr3;
		}

		public float getMeasureDistanceResult() {
			return measureDistanceResult;
		}

		// ---- maps ----

		public File getActualMapFile() throws Exception {
			File file = null;
			// With the internal map, the path comes from the downloads row of the chosen file
			// number; otherwise the manager's file is used. If neither yields a file, the invalid
			// map error is thrown.
			if (manager.getBooleanProperty(TachoManager.KEY_INTERNALMAP)) {
				Cursor c = db.rawQuery("SELECT path FROM " + DbManager.SQLTABLE_MAPDOWNLOADS + " WHERE filenr=?",
						new String[] { Integer.toString(manager.getMapFileID()) });
				if (c.moveToFirst()) file = new File(c.getString(0));
				c.close();
			} else file = manager.getMapFile();
			if (file == null) throw new Exception(getString(R.string.str_invalidmapfile));
			return file;
		}

		// ---- elevation ----

		private boolean altitudeCalibrated;

		/**
		 * KEY_AUTOCALALTITUDE: once, on the first valid fix, sets the calibration from the ground
		 * elevation.
		 */
		private void checkAltitude(final Location loc) {
			if (altitudeCalibrated || !validAccuracy || !manager.getBooleanProperty(TachoManager.KEY_AUTOCALALTITUDE)) return;
			// Set before the request, so later fixes start no more threads even when the request
			// fails and no calibration is set.
			altitudeCalibrated = true;
			// The network request runs on its own thread, and loc is the fix that triggered it.
			new Thread(() -> {
				double accurate = getAccurateAltitudeInMeter();
				if (Double.isNaN(accurate)) return;
				// Both the fix's raw altitude and the ground elevation from the service are handed
				// to the manager.
				manager.setRawAltitude(loc.getAltitude());
				manager.setGpsCal(accurate);
			}).start();
		}

		/**
		 * The ground elevation (m) of the last fix from the elevation web service; NaN without a
		 * fix or an answer.
		 */
		public double getAccurateAltitudeInMeter() {
			if (location == null) return Double.NaN;
			// The delimiter \A matches only at the start of the input, so next() returns the whole
			// answer; the try closes the stream.
			try (Scanner in = new Scanner(new URL("http://maps.googleapis.com/maps/api/elevation/json?locations="
					+ location.getLatitude() + MyStringBuilder.COMMA + location.getLongitude() + "&sensor=true")
					.openStream(), "UTF-8").useDelimiter("\\A")) {
				// The first result's elevation is used; a missing result throws and becomes NaN.
				return new JSONObject(in.next()).getJSONArray("results").getJSONObject(0).getDouble("elevation");
			} catch (Exception e) {
				Log.e(TachoManager.TAG, e.getMessage(), e);
				return Double.NaN;
			}
		}
	}
}
