/*
 * Abstract base activity for the tacho screens. On create it registers with the shared
 * TachoManager, starts TachoManagerService only from the main AndroidTacho screen and applies the
 * preferred orientation. Each resume binds to that service, shows one-time notice dialogs, hides
 * or drops the ad view for ad-free users and restarts the ad refresh; each pause unbinds and stops
 * ad loading. Once bound, the service receives Runnables that forward location, GPS, speech and
 * view status to listener methods, plus the Handler created with this activity. Ads rotate in a
 * ViewFlipper whose children 0, 1 and 2 hold the MobFox, AdMob and AndroidPIT views, and each ad
 * outcome queues REFRESH_AD on refreshHandler two minutes later. The ad views, layouts and
 * refreshHandler are not assigned here, so steps guarded by a null check are skipped while those
 * fields stay null.
 */
package de.zalsalin.android.tacho;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adsdk.sdk.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.androidpit.appvertising.AppView;
import de.androidpit.appvertising.AppvertisingListener;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.service.TachoManagerServiceListener;
import de.zalsalin.android.tacho.tools.DialogBuilder;
import de.zalsalin.android.tacho.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@SuppressLint("InlinedApi")
public abstract class TachoActivity extends Activity implements
		TachoManagerServiceListener, AdListener, com.google.ads.AdListener,
		AppvertisingListener {

	/**
	 * Log tag for every Log call in this class.
	 */
	static final String TAG = "AndroidTacho";

	/**
	 * Same object as this, set in onCreate; the inner runnableNoGpsStatus uses it to build its
	 * dialog.
	 */
	protected Context context;
	protected TachoManager manager;
	protected ViewGroup masterLayout;
	protected View adView;
	protected Resources resources;
	protected Intent serviceIntent;
	/**
	 * Null until onServiceConnected runs; buildAdMobRequest checks for null before asking it for a
	 * location.
	 */
	protected TachoManagerService.TachoManagerBinder tachoService;
	protected AdView adMobView;
	protected AdRequest adMobRequest;
	protected com.adsdk.sdk.banner.AdView mobfoxView;
	protected AppView apitView;
	protected LinearLayout mobfoxLayout;
	protected LinearLayout adMobLayout;
	protected LinearLayout apitLayout;
	/**
	 * Child order matters: the ad callbacks select index 0 for MobFox, 1 for AdMob and 2 for
	 * AndroidPIT.
	 */
	protected ViewFlipper adFlipper;
	/**
	 * Its height only grows, following the tallest flipper height that setAdSize has seen.
	 */
	protected TextView adViewOverlay;
	/**
	 * Every use checks for null, because onDestroy quits refreshLooper and clears both fields.
	 */
	protected Handler refreshHandler;
	protected Looper refreshLooper;

	/**
	 * Compared with the code stored per screen, so raising this value makes the RecordDetails
	 * notice appear once more: a stored 1 against 2 shows it and stores 2.
	 */
	public static final int INFOCODE = 2;

	public static final String KEY_ADSET = "adset";
	/**
	 * Used as a prefix: infoRecordDetails reads and writes "infocodeRecordDetails".
	 */
	public static final String KEY_INFOCODE = "infocode";
	public static final String KEY_VERSIONCODE = "versioncode";
	/**
	 * 60000 ms times 2 gives 120000 ms, so a new ad is requested two minutes after each outcome.
	 */
	protected static final long REFRESH_INTERVAL = 60000 * 2;
	protected static final int REFRESH_AD = 101;
	protected static final String BESTMF_ID = "YOUR_MOBFOX_PUBLISHER_ID";
	protected static final String BESTAM_ID = "YOUR_ADMOB_AD_UNIT_ID";
	protected static final String BESTAP_ID = "YOUR_DFP_AD_UNIT_ID";

	/**
	 * While false, noAdFound never chooses AndroidPIT and always falls back to AdMob.
	 */
	public boolean useAP = false;
	
	/**
	 * Wird bei jedem Anlegen einer Activity gerufen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Database and Selections are only be captured once at startup
		manager = TachoManager.getManager(this);
		manager.registerAvtivity(this);
		resources = getResources();
		// Und dann gleich mal den Service starten
		serviceIntent = new Intent(this, TachoManagerService.class);
		// getLocalClassName gives the name relative to the package, so this matches only the main
		// AndroidTacho screen; other screens only bind, and without BIND_AUTO_CREATE their binding
		// connects only once the service is running.
		if(this.getLocalClassName().equals("AndroidTacho"))
			this.startService(serviceIntent);
		
		/*
		 * Only if this activity is not the HudActivity 
		 * or the AnchorGuard, then the program will be
		 * switched in the lockmode defined in the preferences.
		 */
		String cl = this.getLocalClassName();
		// Both branches compare against the same local names; for these two screens nothing is
		// requested here and their orientation stays as it is.
		if (cl.equals("HudActivity") || cl.equals("AnchorGuard")) {
			/*
			 * Otherwise in case of 
			 * 
			 * manager.getDisplayLock()
			 * 0 = switched by autorotate
			 * 1 = locked at portrait
			 * 2 = locked at landscape 
			 */
		} else {
			// A value other than the three constants leaves the requested orientation unchanged.
			switch(manager.getDisplayLock()) {
				case TachoManager.DISPLAY_AUTOROTATE:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case TachoManager.DISPLAY_LOCKPORTRAIT:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case TachoManager.DISPLAY_LOCKLANDSCAPE:
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		}
	}

	/**
	 * Ist die Activity im Vordergrund
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void onResume() {
		super.onResume();		
		// Connection to Service
		String cl = this.getLocalClassName();
		// These screens bind through the application context, so the binding is not tied to this
		// activity and onPause must unbind through that same context.
		if (cl.equals("MeasureSpeedActivity") ||
			cl.equals("MeasureDistanceActivity") ||
			cl.equals("StatisticActivity")) {
			this.getApplicationContext().bindService(serviceIntent, mServiceConnection,
					Context.BIND_NOT_FOREGROUND);
		} else {
			bindService(serviceIntent, mServiceConnection,
					Context.BIND_NOT_FOREGROUND);
		}
		
		// Hinweise ausgeben wenn noetig
		checkInfos();

		//set the ads visible or invisible based on the adfree state
		if (adView != null) {
			// Applied on every resume so that a change to the ad-free setting takes effect when
			// the user returns.
			if (manager.isAdFree())
				adView.setVisibility(View.INVISIBLE);
			else
				adView.setVisibility(View.VISIBLE);
		}

		// Hintergrund setzen und Werbung entfernen, wenn werbefrei
		if (masterLayout != null) {
			// Read again on each resume so a background chosen in the preferences shows without
			// recreating the screen.
			masterLayout.setBackgroundResource(manager.getBackgrund());			
			// Once ad free, the view is removed and nulled, so later resumes skip the whole ad
			// block.
			if(adView != null && manager.isAdFree()) {
				masterLayout.removeView(adView);
				adView = null;
			}
		}
		
		if (refreshHandler != null) {
			// Removing pending messages before sending keeps a single refresh cycle queued instead
			// of one more per resume.
			refreshHandler.removeMessages(REFRESH_AD);
			refreshHandler.sendEmptyMessage(REFRESH_AD);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// unbindService throws IllegalArgumentException when no binding exists; it is caught and
		// logged so the rest of onPause still runs.
		try {
			// Verbindung zum Service wird getrennt wenn die Activity
			// nicht im Vordergrund ist
			String cl = this.getLocalClassName();
			if (cl.equals("MeasureSpeedActivity") ||
				cl.equals("MeasureDistanceActivity") ||
				cl.equals("MeasureTimeActivity") ||
				cl.equals("StatisticActivity")) {
				this.getApplicationContext().unbindService(mServiceConnection);
			} else {
				unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		/*
		 * Handler for Ad Update Stop
		 */
		if (refreshHandler != null)
			refreshHandler.removeMessages(REFRESH_AD);
		// Ad loading is halted while the screen is not visible.
		if(adMobView != null)
			adMobView.stopLoading();
		
		if(mobfoxView != null)
			mobfoxView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(manager != null)
			manager.unregisterAvtivity(this);
		// Quitting the looper ends its message loop; clearing both fields makes the null checks in
		// the ad callbacks stop queuing refreshes.
		if (refreshLooper != null) {
			refreshLooper.quit();
			refreshLooper = null;
			refreshHandler = null;
		}
	}

	/*
	 * Auf Aktualisierungen von infos achten
	 */
	/**
	 * ueberprueft die infocodes und gibt bei aktualisierenden neuen infocodes
	 * einen entsprechenenden hinweis aus.
	 * 
	 */

	protected void checkInfos() {
		// Exceptions, such as a failed package lookup, are logged and swallowed so onResume always
		// finishes; on the main screen up to three dialogs can open on a single resume.
		try {
			// ist dies die Hauptseite, dann wird die infoseite fuer den ersten
			// Programmaufruf ausgegeben
			String cl = this.getLocalClassName();
			if (cl.equals("AndroidTacho")) {
				infoLocalAds();
				infoAndroidTacho();
				infoFile();
			} else if (cl.equals("RecordDetails")) {
				infoRecordDetails();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void infoLocalAds() {
		// With a default of 0, the ad note appears on first start; 1 is then stored and committed
		// whichever button the user presses.
		int storeAdSet = TachoManager.preferences.getInt(KEY_ADSET, 0);
		if (storeAdSet == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.str_importantnote))
					.setMessage(getString(R.string.str_adnote))
					.setCancelable(false)
					.setPositiveButton(R.string.str_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setNeutralButton(getString(R.string.str_settings),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startSettingsActivity();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			TachoManager.preferencesEditor.putInt(KEY_ADSET, 1);
			TachoManager.preferencesEditor.commit();
		}
	}

	private void infoAndroidTacho() throws Exception {
		// The flag is cleared before the lookup, so the version check runs at most once per
		// manager lifetime rather than on each resume.
		if (manager.firstRun) {
			manager.firstRun = false;
			// test ob erster prgstart mit neuer version
			PackageInfo pi = getPackageManager().getPackageInfo(
					"de.zalsalin.android.tacho", 0);
			int actVc = pi.versionCode;
			
			Log.d(this.getLocalClassName(), "VersionCode: " + actVc);
			// The default -1 never equals a real version code, so a fresh install also shows the
			// dialog; a stored 5 against an installed 6 stores 6 and shows it.
			int storeVc = TachoManager.preferences.getInt(KEY_VERSIONCODE, -1);
			if (!(actVc == storeVc)) {
				TachoManager.preferencesEditor.putInt(KEY_VERSIONCODE, actVc);
				TachoManager.preferencesEditor.commit();
				showMessageDialog(getString(R.string.str_newversion)
						+ pi.versionName,
					getString(R.string.str_versioninfo)
						+ getString(R.string.str_infofooter));
			}
		}
	}

	private void infoRecordDetails() {
		String key = KEY_INFOCODE + "RecordDetails";
		int storeIc = TachoManager.preferences.getInt(key, -1);
		if (!(storeIc == INFOCODE)) {
			TachoManager.preferencesEditor.putInt(key, INFOCODE);
			TachoManager.preferencesEditor.commit();
			showMessageDialog(getString(R.string.str_note), R.string.info_recorddetails);
		}
	}

	private void infoFile() {
		File file;
		// The flag is cleared only after the file has been read and shown; if reading throws, the
		// exception is logged and the flag stays set, so the next resume tries again.
		boolean infoFileNew = TachoManager.preferences.getBoolean(TachoManager.KEY_INFOFILENEW, false);
		try {
			if (infoFileNew) {
				String sdAppPath = Tools.getSdCardAppDir(getApplicationContext())
						.getAbsolutePath() + "/";
				file = new File(sdAppPath + "info.txt");
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String s;
				StringBuilder sb = new StringBuilder();
				// readLine strips line terminators, so a "\n" is appended after each line to keep
				// the text's line breaks in the dialog.
				while ((s = reader.readLine()) != null) {
					sb.append(s);
					sb.append("\n");
				}
				reader.close();
				showMessageDialog(getString(R.string.str_actualnote), sb.toString());
				TachoManager.preferencesEditor.putBoolean(TachoManager.KEY_INFOFILENEW, false);
				TachoManager.preferencesEditor.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Variant that takes a string resource id; it builds the same dialog as the String overload
	 * below, with OK and an ad-free button that opens the settings.
	 */
	private void showMessageDialog(String title, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNeutralButton(getString(R.string.str_adfree),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startSettingsActivity();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showMessageDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNeutralButton(getString(R.string.str_adfree),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startSettingsActivity();
						}
					});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Android Tacho special for the options menu in every activity
	 */

	/*
	 * This method creates the menu elements
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.defaultoptionmenue, menu);
		return true;
	}

	/*
	 * This method defines the menu behavior.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items this menu does not handle go to the framework's default handling.
		boolean itemDone = true;
		switch (item.getItemId()) {
		case R.id.mi_mainview:
			Intent intent = new Intent(this, AndroidTacho.class);
			startActivity(intent);
			itemDone = true;
			break;
		case R.id.mi_help:
			intent = new Intent(this, de.zalsalin.android.tacho.HelpActivity.class);
			startActivity(intent);
			itemDone = true;
			break;
		default:
			itemDone = super.onOptionsItemSelected(item);
			break;
		}
		return itemDone;
	}

	protected void startSettingsActivity() {
		Intent i = new Intent(this, PreferencesTabActivity.class);
		startActivity(i);
	}
	
	/**
	 * A location is attached only when the service is bound and already has a fix; otherwise a
	 * plain request is returned.
	 */
	protected AdRequest buildAdMobRequest() {
		AdRequest adMobRequest = new AdRequest();
		if(tachoService != null) {
			Location location = tachoService.getLocation();
			if(location != null) {
				adMobRequest.setLocation(location);
				adMobRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
				adMobRequestLocationSet = true;
			}
		}
		return adMobRequest;
	}
	
	protected boolean adMobRequestLocationSet = true;
	protected int adCounter = 0;

	protected void setAdSize() {
		// Keeps the overlay at the largest flipper height seen so far: heights 50, 75, then 50
		// give overlay heights 50, 75 and 75. adFlipper and adViewOverlay must be set before any
		// ad callback arrives.
		int size = adFlipper.getHeight();
		if(overlaySize < size) {
			overlaySize = size;
			adViewOverlay.setHeight(size);
		}
	}
	
	protected int overlaySize = 0;
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper; the
	 * service receives it in onServiceConnected.
	 */
	protected final Handler messageHandler = new Handler();

	@Override
	public void adLoadSucceeded(com.adsdk.sdk.Ad ad) {
		Log.d(TAG, "MobFox ad loaded");
		// runOnUiThread performs the flipper and overlay changes on the UI thread, whatever thread
		// delivers the ad callback.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The child is changed only when a different ad is showing, so a repeated MobFox
				// load does not switch the view again.
				if (adFlipper.getCurrentView() != mobfoxLayout) {
					adFlipper.setDisplayedChild(0);
					Log.d(TAG, "MobFox displayed");
				}
				setAdSize();				
			}
		});
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}
	
	@Override
	public void adShown(com.adsdk.sdk.Ad ad, boolean succeeded) {		
	}

	@Override
	public void noAdFound() {
		try {
			Log.d(TAG, "No MobFox Ad");
			// Fallback after a MobFox miss: AndroidPIT once adCounter has reached 3 with useAP
			// set, otherwise AdMob with the stored request. If adMobView or apitView is null, the
			// exception is caught and a retry is queued.
			if(adCounter >= 3 && useAP) {
				adCounter = 0;
				//AndroidPIT
				apitView.loadApp();
			} else {
				adMobView.loadAd(adMobRequest);
			}
		} catch (Exception ex) {
			if (refreshHandler != null)
				refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
		}
	}
	
	@Override
	public void adClosed(com.adsdk.sdk.Ad ad, boolean completed) {	
	}

	@Override
	public void adClicked() {		
	}
	
	@Override
	public void onReceiveAd(com.google.ads.Ad ad) {
		Log.d(TAG, "AdMob ad loaded");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (adFlipper.getCurrentView() != adMobLayout) {
					adFlipper.setDisplayedChild(1);
					Log.d(TAG, "AdMob ad displayed");
				}
				setAdSize();				
			}
		});
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}

	@Override
	public void onDismissScreen(com.google.ads.Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode error) {
		// No further fallback after an AdMob failure; the next attempt waits for the two-minute
		// refresh.
		Log.d(TAG, "No AdMob Ad");
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}

	@Override
	public void onLeaveApplication(com.google.ads.Ad ad) {		
	}

	@Override
	public void onPresentScreen(com.google.ads.Ad ad) {		
	}
	
	@Override
	public void onClick(String name, String data) {
	}

	@Override
	public void onFailedToReceiveApp(AppView.ErrorCode exc) {
		Log.d(TAG, "No AndroidPIT Ad");
		try {
			// An AndroidPIT failure resets the counter and falls back to AdMob.
			adCounter = 0;
			adMobView.loadAd(adMobRequest);
		} catch (Exception e) {
			if (refreshHandler != null)
				refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
		}
	}

	@Override
	public void onReceiveApp(String id, String type) {
		Log.d(TAG, "AndroidPIT ad loaded");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (adFlipper.getCurrentView() != apitLayout) {
					adFlipper.setDisplayedChild(2);
					Log.d(TAG, "AndroidPIT ad displayed");
				}
				setAdSize();				
			}
		});
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}
	
	/**
	 * Shows AndroidPIT regardless of useAP, switching to child 2 right after starting the load
	 * instead of waiting for onReceiveApp.
	 */
	protected void openAndroidPitAd() {
		//AndroidPIT
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				adCounter = 0;
				apitView.loadApp();				
				adFlipper.setDisplayedChild(2);
				Log.d(TAG, "AndroidPit ad displayed");
				setAdSize();				
			}
		});
		if (refreshHandler != null)
			refreshHandler.sendEmptyMessageDelayed(REFRESH_AD, REFRESH_INTERVAL);
	}

	/*
	 * Service Connection 
	 */
	/**
	 * Releases a sound's player once it has played.
	 */
	protected MediaPlayer.OnCompletionListener releasePlayer = new MediaPlayer.OnCompletionListener() {
		// Each MediaPlayer given this listener is released when playback completes, so that player
		// cannot be used again afterwards.
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * One shared connection object is used for both binding and unbinding, since unbindService has
	 * to receive the instance that was bound.
	 */
	protected ServiceConnection mServiceConnection = new ServiceConnection() { 
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice) {
			// Callbacks beim Service registrieren
			tachoService = (TachoManagerService.TachoManagerBinder) iservice;
			tachoService.setRunnableLocation(new runnableLocation());
			tachoService.setRunnableGpsStatus(new runnableGpsStatus());
			tachoService.setRunnableNoGpsStatus(new runnableNoGpsStatus());
			tachoService.setRunnableViewStatus(new runnableViewStatus());
			tachoService.setRunnableTtsStatus(new runnableTtsStatus());
			tachoService.setActivityCallbackHandler(messageHandler);
			serviceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/*
	 * Empty default; activities override it when they need view status updates.
	 */
	@Override
	public void refreshViewStatus() {
	}

	/**
	 * Each of these Runnables is handed to the service in onServiceConnected and forwards to the
	 * matching listener method when run.
	 */
	public class runnableLocation implements Runnable {

		@Override
		public void run() {
			refreshLocation();
		}

	}

	public class runnableGpsStatus implements Runnable {

		@Override
		public void run() {
			refreshSatStatus();
		}
	}

	public class runnableNoGpsStatus implements Runnable {

		@Override
		public void run() {
            // Reports in an error dialog that GPS is not supported.
            AlertDialog alert = DialogBuilder.getErrorDialog(context, 
            		getString(R.string.str_nogpssupport), 
            		getString(R.string.str_nogpserror));
            alert.show();
		}
	}
	public class runnableTtsStatus implements Runnable {

		@Override
		public void run() {
			ttsStatusChanged();
		}
	}
	
	public class runnableViewStatus implements Runnable {

		@Override
		public void run() {
			refreshViewStatus();
		}
	}
	
	public void quitApp(View view) {
	}
}
