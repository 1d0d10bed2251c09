/*
 * Central, process-wide holder for the speedometer app's settings and shared runtime state,
 * reached through a lazily created singleton. Constructing it opens the private preferences store,
 * loads every cached setting into fields, localises compass and unit labels, builds the number and
 * clock formatters and prepares a wake lock. Each setter writes its value to the preferences and
 * commits at once before updating its cached field, so stored and in-memory values stay in step.
 * The static preferences, editor and accessors only work after one instance has been built, and
 * clearManager finishes the registered activities and resets the static flags.
 */
package de.zalsalin.android.tacho.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import de.zalsalin.android.tacho.R;
import de.zalsalin.android.tacho.maps.MapSettingsActivity;
import de.zalsalin.android.tacho.tools.ContentFileDownloader;

import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class TachoManager {

	public static final String TAG = "AndroidTacho";

	public static final String TAG1 = "YOUR_LICENSE_KEY_PART";

	public static final boolean DEBUG = false;
	public static final boolean DEBUG_DISPLAY = false;
	
	public static final int MINIMALACCURACCY = 50;

	public static final String KEY_WINDOWX = "windowx";
	public static final String KEY_WINDOWY = "windowy";
	public static final String KEY_MAXSPEED = "maxspeed";
	public static final String KEY_COUNT = "count";
	public static final String KEY_SPEEDSUMM = "speedSUMM";
	public static final String KEY_DRCOUNT = "drcount";
	public static final String KEY_DRSPEEDSUMM = "drspeedsumm";
	public static final String KEY_BACKGROUND = "background";
	public static final String KEY_USETTS = "usetts";
	public static final String KEY_USESCWARNING = "scwarning";
	public static final String KEY_SCREGION = "scregion";
	public static final String KEY_USESPEEDWARNING = "speedwarning";
	public static final String KEY_ADFREE = "routing";
	public static final String KEY_COLORDAY = "colorday";
	public static final String KEY_COLORNIGHT = "colornight";
	public static final String KEY_COLORHUD = "colorhud";
	public static final String KEY_GPSINTERVALL = "gpsintervall";
	public static final String KEY_GPSCALIBRATE = "gpscal";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_CYCLOIM = "cycloim";
	public static final String KEY_ADSID = "adsid";
	public static final String KEY_FILEVERSION = "fileversion";
	public static final String KEY_INFOFILE = "infofile";
	public static final String KEY_INFOFILENEW = "infofilenew";
	public static final String KEY_MAPFILE = "mapfile";
	public static final String KEY_MAPFILEPATH = "mapfilepath";
	public static final String KEY_MAPFONTSIZE = "mapfontsize";
	public static final String KEY_MAPSPEEDOSIZE = "mapspeedosize";
	public static final String KEY_DISPLAYLOCK = "displaylock";
	public static final String KEY_TRACKINGID = "trackingid";
	public static final String KEY_TRACKINGDISTANCE = "trackingdistance";
	public static final String KEY_TRACKINGCOUNT = "trackingcount";
	public static final String KEY_SAVEDCYCLO = "savedcyclo";
	public static final String KEY_SAVEDCOUNTCYCLO = "savedcountcyclo";
	public static final String KEY_SAVEDMAXSPEED= "savedmaxspeed";
	public static final String KEY_CURRENTTIMER= "currenttimer";
	public static final String KEY_LASTADVIDEO= "lastadvideo";
	public static final String KEY_WINDOWTEXTSIZE = "windowtextsize";
	/**
	 * Each boolean setting is a triple: the stored preference name, its default as text (read with
	 * Boolean.parseBoolean), and the decimal text of the checkbox view id that edits it, or an
	 * empty string when no checkbox is tied to it.
	 */
	public static final String[] KEY_SHOWALTITUDE = { "showaltitude", "false", Integer.toString(R.id.settings_cb_altitude) };
	public static final String[] KEY_SHOWTIMER = { "showtimer", "true", Integer.toString(R.id.settings_cb_timer) };
	public static final String[] KEY_SHOWCLOCK = { "showclock", "false", Integer.toString(R.id.settings_cb_clock) };
	public static final String[] KEY_SHOWCOMPASS = { "showcompass", "true", Integer.toString(R.id.settings_cb_showcompass) };
	public static final String[] KEY_COMPASSVIEW = { "compassview", "false", Integer.toString(R.id.settings_cb_compassview) };
	public static final String[] KEY_SATVIEW = { "satview", "false", Integer.toString(R.id.mapsettings_cb_satview) };
	public static final String[] KEY_HIDEDECIMAL = { "hidedecimal", "false", Integer.toString(R.id.settings_cb_hidedecimal) };
	public static final String[] KEY_USEDIGITALFONT = { "usedigitalfont", "true", Integer.toString(R.id.settings_cb_usedigitalfont) };
	public static final String[] KEY_USENOACCURACY = { "noaccuracy", "false", Integer.toString(R.id.settings_cb_noaccuracy) };
	public static final String[] KEY_AUTONIGHT = { "autonight", "true", Integer.toString(R.id.settings_cb_autonight) };
	/**
	 * Uses the same stored name "statusbar" as KEY_STATUSBAR, so both triples read and write one
	 * stored value; only the default passed when nothing is stored differs.
	 */
	public static final String[] KEY_HUDSTATUSBAR = { "statusbar", "false", Integer.toString(R.id.layouthud_cb_statusbar) };
	public static final String[] KEY_DECIMALCOORDINATES  = { "decimalcoord", "false", Integer.toString(R.id.settings_cb_decimalcoord) };
	public static final String[] KEY_SHOWEXTHUD  = { "showexthud", "true", Integer.toString(R.id.layouthud_cb_showhudtimer) };
	public static final String[] KEY_ALTERNATETIMER  = { "alttimer", "false", Integer.toString(R.id.layouthud_cb_alternatetimer) };
	public static final String[] KEY_STATUSBAR  = { "statusbar", "true", Integer.toString(R.id.settings_cb_statusbar) };
	public static final String[] KEY_TIMERAUTORESET  = { "timerautoreset", "false", Integer.toString(R.id.settings_cb_timerautoreset) };
	public static final String[] KEY_AUTOCARDOCK  = { "cardock", "true", Integer.toString(R.id.settings_cb_autocardock) };
	public static final String[] KEY_USETRACKINGTIMER  = { "trackingtimer", "true", Integer.toString(R.id.settings_cb_trackingtimer) };
	public static final String[] KEY_USEOSM  = { "useosm", "false", "" };
	public static final String[] KEY_CENTERMAP  = { "centermap", "true", Integer.toString(R.id.mapsettings_cb_centermap) };
	public static final String[] KEY_AUTOMAPZOOM  = { "automapzoom", "true", Integer.toString(R.id.settings_cb_automapzoom) };
	public static final String[] KEY_AUTOCARDOCKOFF  = { "cardockoff", "true", Integer.toString(R.id.settings_cb_autocardockoff) };
	public static final String[] KEY_LOCALIZEDADS  = { "localads", "true", Integer.toString(R.id.settings_cb_localads) };
	public static final String[] KEY_AUTOCALALTITUDE  = { "autocalaltitude", "true", Integer.toString(R.id.settings_cb_autocalaltitude) };
	public static final String[] KEY_INTERNALMAP  = { "internalmap", "true", "" };
	public static final String[] KEY_PERSISTENTTIMER  = { "persistenttimer", "true", Integer.toString(R.id.settings_cb_timerpersistent) };
	public static final String[] KEY_AUTOFONTSIZE  = { "autofontsize", "false", Integer.toString(R.id.settings_cb_autofontsize) };
	public static final String[] KEY_AUTOTRACK  = { "autotrack", "false", Integer.toString(R.id.settings_cb_autotrack) };
	public static final String[] KEY_AUTOEXPORTGPX  = { "autoexportgpx", "false", Integer.toString(R.id.settings_cb_autoexportgpx) };
	public static final String[] KEY_REDUCEODOMETERDECIMAL  = { "reduceodometerdecimal", "false", Integer.toString(R.id.settings_cb_reduceodometerdecimal) };
	public static final String[] KEY_CUTTIMERSECONDS  = { "cuttimerseconds", "false", Integer.toString(R.id.settings_cb_cuttimerseconds) };
	/**
	 * Holds 28 of the boolean triples for code that walks the settings generically;
	 * KEY_AUTOCARDOCK, KEY_USEOSM and KEY_INTERNALMAP are not listed here.
	 */
	public static final String[][] KEYS_BOOLEAN = new String[][] { 
			KEY_SHOWALTITUDE,
			KEY_SHOWTIMER,
			KEY_SHOWCLOCK,
			KEY_SHOWCOMPASS,
			KEY_COMPASSVIEW,
			KEY_SATVIEW,
			KEY_HIDEDECIMAL,
			KEY_USEDIGITALFONT,
			KEY_USENOACCURACY,
			KEY_AUTONIGHT,
			KEY_HUDSTATUSBAR,
			KEY_DECIMALCOORDINATES,
			KEY_SHOWEXTHUD,
			KEY_ALTERNATETIMER,
			KEY_STATUSBAR,
			KEY_TIMERAUTORESET,
			KEY_USETRACKINGTIMER,
			KEY_CENTERMAP,
			KEY_AUTOMAPZOOM,
			KEY_AUTOCARDOCKOFF,
			KEY_LOCALIZEDADS,
			KEY_AUTOCALALTITUDE,
			KEY_PERSISTENTTIMER,
			KEY_AUTOFONTSIZE,
			KEY_AUTOTRACK,
			KEY_AUTOEXPORTGPX,
			KEY_REDUCEODOMETERDECIMAL,
			KEY_CUTTIMERSECONDS };
	
	/**
	 * Stored selector values for the location update interval; setGpsIntervall turns them into
	 * milliseconds (0, 1000, 5000, 10000, 15000).
	 */
	public static final int GPSINTERVALL_MIN = 0;
	public static final int GPSINTERVALL_01 = 1;
	public static final int GPSINTERVALL_05 = 2;
	public static final int GPSINTERVALL_10 = 3;
	public static final int GPSINTERVALL_15 = 4;

	public static final int UNIT_KILOMETER = 0;
	public static final int UNIT_MILES = 1;
	public static final int UNIT_NAUTICMILES = 2;

	/**
	 * Background selector values; getBackgrund maps BG_1 to BG_7 to drawables and BG_NO to 0.
	 */
	public static final int BG_NO = 0;
	public static final int BG_1 = 1;
	public static final int BG_2 = 2;
	public static final int BG_3 = 3;
	public static final int BG_4 = 4;
	public static final int BG_5 = 5;
	public static final int BG_6 = 6;
	public static final int BG_7 = 7;

	public static final int ADS_ADMOB = 1;
	public static final int ADS_MOBFOX = 2;
	public static final int ADS_MOBFOXADMOB = 3;
	public static final int ADS_MOBFOXADMOBANDROIDPIT= 4;
	
	public static final int DIALOG_COLOR_DAY = 1;
	public static final int DIALOG_COLOR_NIGHT = 2;
	public static final int DIALOG_COLOR_HUD = 3;

	/**
	 * Singleton instance, created by getManager(Context) and dropped by clearManager.
	 */
	private static TachoManager manager;

	public static final boolean BILLING = true;

	public static final int DISPLAY_AUTOROTATE = 0;
	public static final int DISPLAY_LOCKPORTRAIT = 1;
	public static final int DISPLAY_LOCKLANDSCAPE = 2;
	
	/**
	 * Static flags live outside the instance, so clearManager must reset them explicitly or they
	 * survive a new manager.
	 */
	public static boolean TACHOSTART = false;
	public static boolean POPUPSTART = false;
	
	/**
	 * Set once an automatic track has begun, so runAutoTrack reports true at most once until
	 * stopped or cleared.
	 */
	private static boolean autoTrackStarted = false;
	
	public static boolean runningApp = false;
	public static boolean quitApp = false;

	/**
	 * Activities to finish when the manager is cleared; filled by registerAvtivity.
	 */
	private ArrayList<Activity> activityList = new ArrayList<Activity>();

	/**
	 * Static, yet assigned in the instance constructor; the static property accessors below throw
	 * a NullPointerException if called before any TachoManager exists.
	 */
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;

	/**
	 * Unit factors set by setUnit: for kilometres corr is 3.6 (metres per second to km/h), corr2
	 * is 1000 (metres per km) and corr3 is 1 (metres to metres).
	 */
	public float corr = 3.6f;
	public float corr2 = 1000;
	public float corr3 = 1;
	/**
	 * Interval in milliseconds derived from gpsintervallKey; 0 is the selector GPSINTERVALL_MIN.
	 */
	public long gpsintervall = 0;
	public int gpscal = 0;
	public int unit;

	public String strNorth;
	public String strSouth;
	public String strWest;
	public String strEast;
	public String strCompN;
	public String strCompNNE;
	public String strCompNE;
	public String strCompENE;
	public String strCompE;
	public String strCompESE;
	public String strCompSE;
	public String strCompSSE;
	public String strCompS;
	public String strCompSSW;
	public String strCompSW;
	public String strCompWSW;
	public String strCompW;
	public String strCompWNW;
	public String strCompNW;
	public String strCompNNW;
	public String str_unit;
	public String str_unit2;
	public String str_unit3;

	public boolean firstRun = true;

	private int background = BG_NO;
	private boolean useTts = false;
	private boolean useScWarning = false;
	/**
	 * Initialised with BG_NO (0), but the constructor overwrites it with the stored region,
	 * defaulting to 1.
	 */
	private int scRegion = BG_NO;
	private boolean useSpeedWarning = false;
	/**
	 * The value -1 marks that no tracking id, distance or count is stored; the reset methods write
	 * -1 back.
	 */
	private long trackingId = -1;
	private float trackingDistance = -1;
	private long trackingCount = -1;
	private long savedCyclometer = 0;
	private long savedCountCyclometer = 0;
	private float savedMaxSpeed = 0;
	
	/**
	 * The suffix gives the fixed number of fraction digits; numberFormat keeps the locale default.
	 * Example: 12.345 through numberFormat1 gives 12.3 in an English locale.
	 */
	public NumberFormat numberFormat;
	public NumberFormat numberFormat0;
	public NumberFormat numberFormat1;
	public NumberFormat numberFormat2;
	public NumberFormat numberFormat3;

	
	public SimpleDateFormat dateFormat;
	public SimpleDateFormat dateFormatShort;
	
	private static final int colorDayDefault = Color.WHITE;
	private static final int colorNightDefault = Color.GRAY;
	private static final int colorHudDefault = Color.WHITE;

	/**
	 * Font colours are static but loaded from preferences on every construction, so a new manager
	 * reapplies the stored colours.
	 */
	private static int colorDay;
	private static int colorNight;
	private static int colorHud;
	

	private boolean adFree = false;
	/**
	 * Kept in memory only, never written to preferences, so it starts false on each new manager.
	 */
	private boolean adFreeChecked = false;
	/**
	 * Stored id of the chosen map file; -1 means none, as written by removeMapFileID.
	 */
	private int mapFile = -1;

	public int gpsintervallKey;

	private PowerManager.WakeLock wakeLock;
	
	/**
	 * The editor is obtained before setUnit and setGpsIntervall because both commit their value
	 * back to preferences; reversing the order would fail on a null editor.
	 */
	public TachoManager(Context context) {
		preferences = context.getSharedPreferences(
				context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// Reading the stored unit and passing it to setUnit fills corr, corr2, corr3 and the unit
		// labels; an unknown value falls back to kilometres.
		unit = preferences.getInt(KEY_UNIT, UNIT_KILOMETER);
		setUnit(context, unit);
		gpsintervallKey = preferences.getInt(KEY_GPSINTERVALL, GPSINTERVALL_MIN);
		setGpsIntervall(gpsintervallKey);
		trackingId = preferences.getLong(KEY_TRACKINGID, -1);
		trackingDistance = preferences.getFloat(KEY_TRACKINGDISTANCE, -1);
		trackingCount = preferences.getLong(KEY_TRACKINGCOUNT, -1);
		savedCyclometer = preferences.getLong(KEY_SAVEDCYCLO, 0);
		savedCountCyclometer = preferences.getLong(KEY_SAVEDCOUNTCYCLO, 0);
		savedMaxSpeed = preferences.getFloat(KEY_SAVEDMAXSPEED, 0);
		scRegion = preferences.getInt(KEY_SCREGION, 1);
		useScWarning = preferences.getBoolean(KEY_USESCWARNING, false);
		mapFile = preferences.getInt(KEY_MAPFILE, -1);
		// Starts the content file downloader while the manager is still being built; a failure
		// there is logged and does not stop construction.
		updateContentFiles(context);
		// With nothing stored the background becomes BG_1, not the field's BG_NO.
		background = preferences.getInt(KEY_BACKGROUND, BG_1);
		useScWarning = preferences.getBoolean(KEY_USESCWARNING, false);
		useSpeedWarning = preferences.getBoolean(KEY_USESPEEDWARNING, false);
		useTts = preferences.getBoolean(KEY_USETTS, false);
		adFree = preferences.getBoolean(KEY_ADFREE, false);
		colorDay = preferences.getInt(KEY_COLORDAY, colorDayDefault);
		colorNight = preferences.getInt(KEY_COLORNIGHT, colorNightDefault);
		colorHud = preferences.getInt(KEY_COLORHUD, colorHudDefault);
		gpscal = preferences.getInt(KEY_GPSCALIBRATE, 0);

		strNorth = context.getString(R.string.la_north);
		strSouth = context.getString(R.string.la_south);
		strWest = context.getString(R.string.la_west);
		strEast = context.getString(R.string.la_east);
		strCompN = context.getString(R.string.str_comp_n);
		strCompNNE = context.getString(R.string.str_comp_nne);
		strCompNE = context.getString(R.string.str_comp_ne);
		strCompENE = context.getString(R.string.str_comp_ene);
		strCompE = context.getString(R.string.str_comp_e);
		strCompESE = context.getString(R.string.str_comp_ese);
		strCompSE = context.getString(R.string.str_comp_se);
		strCompSSE = context.getString(R.string.str_comp_sse);
		strCompS = context.getString(R.string.str_comp_s);
		strCompSSW = context.getString(R.string.str_comp_ssw);
		strCompSW = context.getString(R.string.str_comp_sw);
		strCompWSW = context.getString(R.string.str_comp_wsw);
		strCompW = context.getString(R.string.str_comp_w);
		strCompWNW = context.getString(R.string.str_comp_wnw);
		strCompNW = context.getString(R.string.str_comp_nw);
		strCompNNW = context.getString(R.string.str_comp_nnw);

		numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setGroupingUsed(true);
		numberFormat0 = NumberFormat.getNumberInstance();
		numberFormat0.setGroupingUsed(true);
		numberFormat0.setMaximumFractionDigits(0);
		numberFormat0.setMinimumFractionDigits(0);
		numberFormat1 = NumberFormat.getNumberInstance();
		numberFormat1.setGroupingUsed(true);
		numberFormat1.setMaximumFractionDigits(1);
		numberFormat1.setMinimumFractionDigits(1);
		numberFormat2 = NumberFormat.getNumberInstance();
		numberFormat2.setGroupingUsed(true);
		numberFormat2.setMaximumFractionDigits(2);
		numberFormat2.setMinimumFractionDigits(2);
		numberFormat3 = NumberFormat.getNumberInstance();
		numberFormat3.setGroupingUsed(true);
		numberFormat3.setMaximumFractionDigits(3);
		numberFormat3.setMinimumFractionDigits(3);

		// English locales get a 12-hour clock with an AM/PM marker, all others a 24-hour clock;
		// getClockString chooses between the long and short form.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
			dateFormat = new SimpleDateFormat("hh:mm:ss a");
			dateFormatShort = new SimpleDateFormat("hh:mm a");
		} else {
			dateFormat = new SimpleDateFormat("HH:mm:ss");
			dateFormatShort = new SimpleDateFormat("HH:mm");
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; acquireWakeLock and releaseWakeLock control it.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "de.zalsalin.android.tacho.AndroidTacho");
	}
	
	
	public SharedPreferences getPreferences() {
		return preferences;
	}
	public SharedPreferences.Editor getPreferencesEditor() {
		return preferencesEditor;
	}

	public int getDisplayLock() {
		// Read straight from preferences each call, not cached; defaults to DISPLAY_AUTOROTATE.
		return preferences.getInt(TachoManager.KEY_DISPLAYLOCK, DISPLAY_AUTOROTATE);
	}

	public void setDisplayLock(int displayLock) {
		preferencesEditor.putInt(TachoManager.KEY_DISPLAYLOCK, displayLock);
		preferencesEditor.commit();
	}

	public int getMapFontSize() {
		return preferences.getInt(TachoManager.KEY_MAPFONTSIZE, 1);
	}

	public void setMapFontSize(int mapFontSize) {
		preferencesEditor.putInt(TachoManager.KEY_MAPFONTSIZE, mapFontSize);
		preferencesEditor.commit();
	}

	public int getMapSpeedoSize() {
		return preferences.getInt(TachoManager.KEY_MAPSPEEDOSIZE, 60);
	}

	public void setMapSpeedoSize(int mapSpeedoSize) {
		preferencesEditor.putInt(TachoManager.KEY_MAPSPEEDOSIZE, mapSpeedoSize);
		preferencesEditor.commit();
	}

	public void setFileVersion(int version) {
		preferencesEditor.putInt(TachoManager.KEY_FILEVERSION, version);
		preferencesEditor.commit();
	}
	
	public int getFileVersion() {
		return preferences.getInt(TachoManager.KEY_FILEVERSION, 0);
	}
	
	public double getRawAltitude() {
		return rawAltitude;
	}

	public void setRawAltitude(double rawAltitude) {
		this.rawAltitude = rawAltitude;
	}

	/**
	 * Returns a drawable resource id for the cached background selector; BG_NO or any value
	 * outside BG_1 to BG_7 yields 0, which callers must treat as no background.
	 */
	public int getBackgrund() {
		int res = 0;
		switch (background) {
		case BG_1:
			res = R.drawable.bg_gewebe;
			break;
		case BG_2:
			res = R.drawable.bg_leder;
			break;
		case BG_3:
			res = R.drawable.bg_gewebe2;
			break;
		case BG_4:
			res = R.drawable.bg_waben;
			break;
		case BG_5:
			res = R.drawable.bg_holz;
			break;
		case BG_6:
			res = R.drawable.bg_alu;
			break;
		case BG_7:
			res = R.drawable.bg_alu2;
			break;
		}
		return res;
	}

	public void setBackgrundID(int background) {
		preferencesEditor.putInt(KEY_BACKGROUND, background);
		preferencesEditor.commit();
		this.background = background;
	}

	public int getBackgrundID() {
		return background;
	}

	public boolean isUseTts() {
		return useTts;
	}

	public void setUseTts(boolean useTts) {
		preferencesEditor.putBoolean(KEY_USETTS, useTts);
		preferencesEditor.commit();
		this.useTts = useTts;
	}

	public boolean isUseScWarning() {
		return useScWarning;
	}

	public void setUseScWarning(boolean useScWarning) {
		preferencesEditor.putBoolean(KEY_USESCWARNING, useScWarning);
		preferencesEditor.commit();
		this.useScWarning = useScWarning;
	}

	/**
	 * Persists the region and returns true only when it differs from the cached one, so callers
	 * can reload region data only on a real change.
	 */
	public boolean setScRegionID(int scRegion) {
		preferencesEditor.putInt(KEY_SCREGION, scRegion);
		preferencesEditor.commit();
		boolean result = this.scRegion != scRegion;
		this.scRegion = scRegion;
		return result;
	}

	public int getScRegionID() {
		return scRegion;
	}

	public boolean isUseSpeedWarning() {
		return useSpeedWarning;
	}

	public void setUseSpeedWarning(boolean useSpeedWarning) {
		preferencesEditor.putBoolean(KEY_USESPEEDWARNING, useSpeedWarning);
		preferencesEditor.commit();
		this.useSpeedWarning = useSpeedWarning;
	}

	public long getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(long trackingId) {
		preferencesEditor.putLong(KEY_TRACKINGID, trackingId);
		preferencesEditor.commit();
		this.trackingId = trackingId;
	}

	public void resetTrackingId() {
		setTrackingId(-1);
	}
	
	public float getTrackingDistance() {
		return trackingDistance;
	}

	public void setTrackingDistance(float trackingDistance) {
		preferencesEditor.putFloat(KEY_TRACKINGDISTANCE, trackingDistance);
		preferencesEditor.commit();
		this.trackingDistance = trackingDistance;
	}

	public void resetTrackingDistance() {
		setTrackingDistance(-1);
	}
	
	public long getTrackingCount() {
		return trackingCount;
	}

	public void setTrackingCount(long trackingCount) {
		preferencesEditor.putLong(KEY_TRACKINGCOUNT, trackingCount);
		preferencesEditor.commit();
		this.trackingCount = trackingCount;
	}

	public void resetTrackingCount() {
		setTrackingCount(-1);
	}
	
	public long getSavedCyclometer() {
		return savedCyclometer;
	}

	public void setSavedCyclometer(long savedCyclometer) {
		preferencesEditor.putLong(KEY_SAVEDCYCLO, savedCyclometer);
		preferencesEditor.commit();
		this.savedCyclometer = savedCyclometer;
	}

	public void resetSavedCyclometer() {
		setSavedCyclometer(0);
	}
	
	public long getSavedCountCyclometer() {
		return savedCountCyclometer;
	}

	public void setSavedCountCyclometer(long savedCountCyclometer) {
		preferencesEditor.putLong(KEY_SAVEDCOUNTCYCLO, savedCountCyclometer);
		preferencesEditor.commit();
		this.savedCountCyclometer = savedCountCyclometer;
	}

	public void resetSavedCountCyclometer() {
		setSavedCountCyclometer(0);
	}

	public float getSavedMaxSpeed() {
		return savedMaxSpeed;
	}

	public void setSavedMaxSpeed(float savedMaxSpeed) {
		preferencesEditor.putFloat(KEY_SAVEDMAXSPEED, savedMaxSpeed);
		preferencesEditor.commit();
		this.savedMaxSpeed = savedMaxSpeed;
	}

	public void resetSavedMaxSpeed() {
		setSavedMaxSpeed(0);
	}
	
	public boolean isAdFree() {
		return adFree;
	}

	/**
	 * Stores the ad-free flag and sets the localized-ads checkbox setting to its opposite; the try
	 * block exists because doCheckBoxChanged declares Exception, and a failure there still lets
	 * the commit and the cached flag update happen.
	 */
	public void setAdFree(boolean adFree) {
		preferencesEditor.putBoolean(KEY_ADFREE, adFree);
		try {
			preferencesEditor.putBoolean(KEY_LOCALIZEDADS[0], !adFree);
			doCheckBoxChanged(R.id.settings_cb_localads, !adFree); 
		} catch (Exception e) {
			Log.e(TachoManager.TAG, e.getMessage(), e);
		}
		preferencesEditor.commit();
		this.adFree = adFree;
	}

	public boolean isAdFreeChecked() {
		return adFreeChecked;
	}

	public void setAdFreeChecked(boolean adFreeChecked) {
		this.adFreeChecked = adFreeChecked;
	}

	/**
	 * True when more than 29,000,000 ms have passed since the last stored ad video time. With
	 * nothing stored the default is now minus 30,000,000, giving a difference of 30,000,000, so
	 * the first call returns true.
	 */
	public boolean showAdVideo() {
		long act = System.currentTimeMillis();
		return (act - preferences.getLong(KEY_LASTADVIDEO, act - 30000000)) > 29000000;
	}

	public void setLastAdVideoTime() {
		preferencesEditor.putLong(KEY_LASTADVIDEO, System.currentTimeMillis());
		preferencesEditor.commit();
	}
	
	/**
	 * Returns true only if the id differs from the cached one; the new id is persisted either way.
	 */
	public boolean setMapFileID(int fileID) {
		preferencesEditor.putInt(KEY_MAPFILE, fileID);
		preferencesEditor.commit();
		boolean result = mapFile!=fileID;
		mapFile = fileID;
		return result;
	}

	public int getMapFileID() {
		return mapFile;
	}

	/**
	 * Clears the selection only if the removed file is the one currently chosen, leaving other
	 * selections untouched.
	 */
	public void removeMapFileID(int fileID) {
		if (mapFile==fileID){
			setMapFileID(-1);
		}
	}

	/**
	 * Only stores the absolute path of an existing file; a missing file throws before anything is
	 * written.
	 */
	public void setMapFile(File file) throws Exception {
		if (!file.exists()){
			throw new Exception("Not a File: "+file.getAbsolutePath());
		} 
		preferencesEditor.putString(KEY_MAPFILEPATH, file.getAbsolutePath());
		preferencesEditor.commit();
	}

	/**
	 * The text "none" is the stored marker for no map and yields null; a stored path whose file
	 * has since vanished throws instead of returning null.
	 */
	public File getMapFile() throws Exception {
		String path = preferences.getString(KEY_MAPFILEPATH, "none");
		File file = null;
		if (path.equalsIgnoreCase("none"))
			return null;
		file = new File(path);
		if (!file.exists()){
			throw new Exception("File not found: "+path);
		}
		return file;
	}

	/**
	 * Non-null while a map download is in progress; isDownloadingFile reports exactly that.
	 */
	private MapSettingsActivity.FileDownloader fileDownloader;
	
	public MapSettingsActivity.FileDownloader getFileDownloader() {
		return fileDownloader;
	}

	public void setFileDownloader(MapSettingsActivity.FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}
	
	public void removeFileDownloader() {
		this.fileDownloader = null;
	}
	
	public boolean isDownloadingFile() {
		return this.fileDownloader!=null;
	}
	
	/**
	 * Lazily builds the singleton from the given context and marks the app running; later calls
	 * ignore the context and return the same instance.
	 */
	public static TachoManager getManager(Context context) {
		if (manager == null) {
			manager = new TachoManager(context);
			runningApp = true;
		}
		return manager;
	}

	/**
	 * For callers without a context; throws if getManager(Context) has not yet built the instance.
	 */
	public static TachoManager getManager() throws Exception {
		if (manager == null) {
			throw new Exception("Tachomanager is not initialized!");
		}
		return manager;
	}

	/**
	 * Finishes every registered activity before dropping the instance, then resets all static run
	 * flags so the next getManager(Context) starts fresh.
	 */
	public static void clearManager() {
		if (manager!=null) {
			manager.unregisterAllActivities();
		}
		manager = null;
		quitApp = false;
		runningApp = false;
		autoTrackStarted = false;
		TACHOSTART = false;
		POPUPSTART = false;
	}
	
	public void updateContentFiles(Context context) {
		try {
			ContentFileDownloader versionUpdater = new ContentFileDownloader(context);
			versionUpdater.start();
		} catch (Exception e) {
			Log.e(TachoManager.TAG, e.getMessage(), e);
		}
	}

	/**
	 * The key is one of the triples: element 0 is the name, element 1 the textual default.
	 * Example: KEY_SHOWTIMER with nothing stored returns true.
	 */
	public boolean getBooleanProperty(String[] key) {
		return preferences.getBoolean(key[0], Boolean.parseBoolean(key[1]));
	}

	public void setBooleanProperty(String[] key, boolean value) {
		preferencesEditor.putBoolean(key[0], value);
		preferencesEditor.commit();
	}

	/**
	 * Static accessors use the static preferences and editor, so they rely on a manager having
	 * been constructed.
	 */
	public static int getIntegerProperty(String key, int defaultvalue) {
		return preferences.getInt(key, defaultvalue);
	}

	public static void setIntegerProperty(String key, int value) {
		preferencesEditor.putInt(key, value);
		preferencesEditor.commit();
	}

	public static long getLongProperty(String key, long defaultvalue) {
		return preferences.getLong(key, defaultvalue);
	}

	public static void setLongProperty(String key, long value) {
		preferencesEditor.putLong(key, value);
		preferencesEditor.commit();
	}

	/**
	 * Sets the factors and labels for the chosen unit and persists it. Example: UNIT_MILES gives
	 * corr 2.2369, corr2 1609.344 and corr3 3.28084 with mph, mi and ft labels; any unknown value
	 * gets the kilometre settings but the unknown value itself is still stored.
	 */
	public void setUnit(Context context, int lUnit) {
		unit = lUnit;
		switch (unit) {
		case UNIT_KILOMETER:
			corr = 3.6f;
			corr2 = 1000;
			corr3 = 1;
			str_unit = context.getString(R.string.str_kmh);
			str_unit2 = context.getString(R.string.str_km);
			str_unit3 = context.getString(R.string.str_m);
			break;
		case UNIT_MILES:
			corr = 2.2369f;
			corr2 = 1609.344f;
			corr3 = 3.28084f;
			str_unit = context.getString(R.string.str_mph);
			str_unit2 = context.getString(R.string.str_mi);
			str_unit3 = context.getString(R.string.str_ft);
			break;
		case UNIT_NAUTICMILES:
			corr = 1.9438f;
			corr2 = 1852.216f;
			corr3 = 1.0f;
			str_unit = context.getString(R.string.str_kn);
			str_unit2 = context.getString(R.string.str_nm);
			str_unit3 = context.getString(R.string.str_m);
			break;
		default:
			corr = 3.6f;
			corr2 = 1000;
			corr3 = 1;
			str_unit = context.getString(R.string.str_kmh);
			str_unit2 = context.getString(R.string.str_km);
			str_unit3 = context.getString(R.string.str_m);
			break;
		}

		preferencesEditor.putInt(KEY_UNIT, unit);
		preferencesEditor.commit();
	}

	/**
	 * The selector itself is stored, not the milliseconds; an unknown selector gives an interval
	 * of 0 yet is saved as given.
	 */
	public void setGpsIntervall(int lGpsIntervall) {
		gpsintervallKey = lGpsIntervall;
		switch (gpsintervallKey) {
		case GPSINTERVALL_MIN:
			gpsintervall = 0;
			break;
		case GPSINTERVALL_01:
			gpsintervall = 1000;
			break;
		case GPSINTERVALL_05:
			gpsintervall = 5000;
			break;
		case GPSINTERVALL_10:
			gpsintervall = 10000;
			break;
		case GPSINTERVALL_15:
			gpsintervall = 15000;
			break;
		default:
			gpsintervall = 0;
			break;
		}
		preferencesEditor.putInt(KEY_GPSINTERVALL, gpsintervallKey);
		preferencesEditor.commit();
	}

	/**
	 * Divides the circle into 16 sectors of 22.5 degrees, each centred on its compass point; north
	 * wraps around both ends. Example: 100 falls in 78.75 to 101.25 and gives strCompE, 350 gives
	 * strCompN. Negative bearings return an empty string, values of 360 or more fall into the
	 * north branch, and NaN fails every comparison and also yields an empty string.
	 */
	public String getBearingString(float bearing) {
		return bearing < 0 ? ""
				: ((bearing >= 0 && bearing < 11.25) || bearing >= 348.75) ? strCompN
						: (bearing >= 11.25 && bearing < 33.75) ? strCompNNE
								: (bearing >= 33.75 && bearing < 56.25) ? strCompNE
										: (bearing >= 56.25 && bearing < 78.75) ? strCompENE
												: (bearing >= 78.75 && bearing < 101.25) ? strCompE
														: (bearing >= 101.25 && bearing < 123.75) ? strCompESE
																: (bearing >= 123.75 && bearing < 146.25) ? strCompSE
																		: (bearing >= 146.25 && bearing < 168.75) ? strCompSSE
																				: (bearing >= 168.75 && bearing < 191.25) ? strCompS
																						: (bearing >= 191.25 && bearing < 213.75) ? strCompSSW
																								: (bearing >= 213.75 && bearing < 236.25) ? strCompSW
																										: (bearing >= 236.25 && bearing < 258.75) ? strCompWSW
																												: (bearing >= 258.75 && bearing < 281.25) ? strCompW
																														: (bearing >= 281.25 && bearing < 303.75) ? strCompWNW
																																: (bearing >= 303.75 && bearing < 326.25) ? strCompNW
																																		: (bearing >= 326.25 && bearing < 348.75) ? strCompNNW
																																				: "";
	}

	public String getMapApiKey() {
		return "YOUR_MAPS_API_KEY";
	}

	/**
	 * Each acquire needs a matching releaseWakeLock call, which checks isHeld first so an extra
	 * release does not throw.
	 */
	public void acquireWakeLock() {
		wakeLock.acquire();
	}
	
	public void releaseWakeLock() {
		try {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Log.e(TachoManager.TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Reports a connection only when the system returns active network info that is both available
	 * and connected; no active network counts as offline.
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwi = conMgr.getActiveNetworkInfo();
	    // check network connection
	    if (nwi == null || !nwi.isAvailable() || !nwi.isConnected()) {
	        Log.v(TachoManager.TAG, "Internet Connection Not Present");
	        return false;
	    } else {
	        return true;
	    }
	  }

	public int getFontColor(boolean isDayLight) {
		return isDayLight ? colorDay : colorNight;
	}

	/**
	 * In daylight a white font colour is shown as light grey for labels, any other day colour
	 * unchanged; at night the night colour is used as is.
	 */
	public int getLabelColor(boolean isDayLight) {
		return isDayLight ? colorDay==Color.WHITE ? Color.LTGRAY : colorDay : colorNight;
	}

	public void resetFontColorToDefault() {
		setFontColor(true, colorDayDefault);
		setFontColor(false, colorNightDefault);
	}

	public boolean isDefaultColorScheme() {
		return colorDay == colorDayDefault && colorNight == colorNightDefault;
	}

	/**
	 * Updates the cached static colour and persists it under the day or night key chosen by the
	 * flag.
	 */
	public void setFontColor(boolean isDayLight, int color) {
		if (isDayLight) {
			colorDay=color;
			preferencesEditor.putInt(KEY_COLORDAY, color);
			preferencesEditor.commit();
		} else {
			colorNight=color;
			preferencesEditor.putInt(KEY_COLORNIGHT, color);
			preferencesEditor.commit();
		}
	}

	public int getHudFontColor() {
		return colorHud;
	}

	public void resetHudFontColorToDefault() {
		setHudFontColor(colorHudDefault);
	}

	public void setHudFontColor(int color) {
		colorHud=color;
		preferencesEditor.putInt(KEY_COLORHUD, color);
		preferencesEditor.commit();
	}
	
	/**
	 * Night mode uses darker fixed shades so status colours are less glaring than the full green
	 * or red used by day.
	 */
	public int getGreenColor(boolean isDayLight) {
		return isDayLight ? Color.GREEN : Color.rgb(0, 132, 0);
	}

	public int getRedColor(boolean isDayLight) {
		return isDayLight ? Color.RED : Color.rgb(180, 0, 0);
	}

	/**
	 * One shared Date is reused on each call instead of allocating a new one.
	 */
	private static Date date = new Date();
	/**
	 * Formats the current time with the short pattern (no seconds) when the cut-seconds setting is
	 * on, else with the long one.
	 */
	public String getClockString() {
		date.setTime(System.currentTimeMillis());
		return getBooleanProperty(KEY_CUTTIMERSECONDS) ? dateFormatShort.format(date) : dateFormat.format(date);
	}
	
	/**
	 * Stores the difference between the raw reading and the given true altitude, truncated toward
	 * zero. Example: raw 523.7 and true 500 give 23; raw 496.1 and true 500 give -3.
	 */
	public void setGpsCal(double altitude) {
		int cal = (int) (rawAltitude-altitude);
		preferencesEditor.putInt(KEY_GPSCALIBRATE, cal);
		preferencesEditor.commit();
		gpscal=cal;
	}

	public void resetGpsCal() {
		preferencesEditor.putInt(KEY_GPSCALIBRATE, 0);
		preferencesEditor.commit();
		gpscal=0;
	}


	// Formats a millisecond timestamp passed as a Number with the given date pattern.

	public class MyDateFormat extends Format {
		/**
		 * Instances of this inner class carry their own pattern, independent of the manager's
		 * clock formats.
		 */
		private static final long serialVersionUID = -73496466425358267L;
		private SimpleDateFormat dateFormat;

		public MyDateFormat(String pattern) {
			dateFormat = new SimpleDateFormat(pattern);
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo,
				FieldPosition pos) {
			// The argument must be a Number holding milliseconds since the epoch; any other type
			// throws a ClassCastException. Example: 0 formats the epoch instant in the default
			// time zone.
			long ms = ((Number) obj).longValue();
			Date date = new Date(ms);
			return dateFormat.format(date, toAppendTo, pos);
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}
	}
	
	
	/**
	 * True only while auto tracking is enabled and no automatic track has started since the last
	 * stop or clear.
	 */
	public boolean runAutoTrack() {
		return getBooleanProperty(KEY_AUTOTRACK) && !autoTrackStarted;
	}

	public void runAutoTrackStarted() {
		autoTrackStarted=true;
	}

	public void runAutoTrackStoped() {
		autoTrackStarted=false;
	}

	
	public boolean doCheckBoxChanged(int keyId, boolean check) throws Exception {
		return true;
	}

	/**
	 * Skips duplicates and the activity whose local class name is "AndroidTacho", so that one is
	 * never finished by clearManager.
	 */
	public void registerAvtivity(Activity activity){
		String cl = activity.getLocalClassName();
		if (!activityList.contains(activity)){
			if (!cl.equals("AndroidTacho")){
				activityList.add(activity);
			}
		}
	}
	
	public void unregisterAvtivity(Activity activity){
		if (activityList.contains(activity)){
			activityList.remove(activity);
		}
	}

	/**
	 * Finishes each listed activity but leaves the list as is; clearManager drops the whole
	 * instance right after, so the list is not reused.
	 */
	private void unregisterAllActivities(){
		try {
			for(Activity activity : activityList){
				activity.finish();
			}			
		} catch (Exception e) {
			Log.e(TachoManager.TAG, e.getMessage(), e);
		}
	}

	/**
	 * Latest uncorrected altitude, set through setRawAltitude; setGpsCal takes its offset from
	 * this value.
	 */
	public double rawAltitude;

	private SpeedCamTypes speedcamTypes;

    /**
     * Created on first request and then reused for the life of this manager.
     */
    public SpeedCamTypes getSpeedcamTypes() {
    	if (speedcamTypes==null)
    		speedcamTypes=new SpeedCamTypes();
    	
		return speedcamTypes;
	}

	
}
