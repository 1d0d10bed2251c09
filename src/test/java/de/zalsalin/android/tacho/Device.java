/*
 * Acts as the Android system around the app under Robolectric. Services are built with
 * ServiceController and kept in a map keyed by class name, so the startService and stopService
 * intents recorded by the application shadow can be replayed onto the same instance. The
 * constructor must run before any activity: it clears the TachoManager, mounts storage, enables
 * GPS and binds the billing services and TachoManagerService. Location and satellite events go
 * through the LocationManager shadow, and the main looper is idled after each so listeners run
 * before the caller asserts. The content host is static, so one host serves later tests until it
 * is replaced.
 */
package de.zalsalin.android.tacho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.MarketBillingService;

import contenthost.ContentHost;
import de.zalsalin.android.tacho.billing.MyBillingService;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.service.TachoManagerService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device for the tests and the start: it runs the services the app starts, stops or
 * binds, mounts the SD card, plays media, switches GPS on and feeds fixes and satellites, and runs
 * the stand-in content host.
 */
public class Device {
	public final Application app = RuntimeEnvironment.getApplication();
	public final LocationManager locationManager = app.getSystemService(LocationManager.class);
	/**
	 * The binder that TachoManagerService returned from onBind in the constructor, so tests can
	 * reach the service directly.
	 */
	public final TachoManagerService.TachoManagerBinder service;
	/**
	 * Keyed by class name, so a recorded intent's component class name finds the same controller.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Static, so the host outlives each Device; contentHost() stops the previous one before
	 * starting another.
	 */
	private static ContentHost host;
	/**
	 * Counts up for each start command delivered, so every onStartCommand gets a new id, as it
	 * would from the system.
	 */
	private int startId;

	public Device() {
		// Clears the manager left over from an earlier test in the same JVM.
		TachoManager.clearManager();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Answers every data source with an empty MediaInfo, so any sound the app plays can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo());
		// Bound under the action intent, so a bindService with that action reaches the created
		// service.
		bind(new Intent("com.android.vending.billing.MarketBillingService.BIND"), MarketBillingService.class);
		bind(new Intent(app, MyBillingService.class), MyBillingService.class);
		service = (TachoManagerService.TachoManagerBinder) bind(new Intent(app, TachoManagerService.class),
				TachoManagerService.class);
	}

	/** Creates a service as the system would and lets bindService calls with this intent reach it. */
	private IBinder bind(Intent intent, Class<? extends Service> cls) {
		// The service is created and onBind is called once; every later bind with an equal intent
		// gets this same binder.
		IBinder binder = create(cls, intent).get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
		return binder;
	}

	private ServiceController<? extends Service> create(Class<? extends Service> cls, Intent intent) {
		// Only onCreate runs here; onStartCommand comes later, through services().
		ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
		running.put(cls.getName(), c);
		return c;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T running(Class<T> cls) {
		ServiceController<? extends Service> c = running.get(cls.getName());
		// Null for a service that was never created, or that was destroyed by a delivered stop.
		return c == null ? null : (T) c.get();
	}

	/** Delivers the app's startService and stopService calls since the last call, then idles. */
	@SuppressWarnings("unchecked")
	public void services() {
		// Idles first, so posted tasks that call startService run before the queue is read.
		idle();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Implicit intents name no class, so they are skipped.
			if (i.getComponent() == null)
				continue;
			ServiceController<? extends Service> c = running.get(i.getComponent().getClassName());
			try {
				// A service that was started but never bound is created on its first start; later
				// starts reuse the same instance.
				if (c == null)
					c = create((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			c.withIntent(i).startCommand(0, ++startId);
			// Idles after each start, so services started in turn by this one join the queue the
			// loop is draining.
			idle();
		}
		// Stops are handled after all starts; a stop for a service that was never created is
		// ignored, and a known one runs onDestroy and leaves the map.
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
			if (c != null)
				c.destroy();
		}
		idle();
	}

	public <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(app, cls));
	}

	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible; services() then
		// delivers whatever those steps started.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		services();
		return activity;
	}

	/** Opens the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T next(Activity from) {
		// Taking the intent removes it from the queue, so a second call gets the one started after
		// it.
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			return open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A GPS fix one second after the last, accurate to 5 m, at 100 m altitude, heading east. */
	public Location fix(double lat, double lon, float speed) {
		// One second of looper time passes first, so consecutive fixes are 1 s apart on
		// SystemClock, and delayed tasks due in that second run.
		idle(Duration.ofSeconds(1));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setAltitude(100);
		l.setBearing(90);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(l);
		idle();
		return l;
	}

	/** A trip east along the equator: each fix one second and speed metres after the one before. */
	public void drive(int fixes, float speed) {
		// A degree of longitude at the equator is about 111320 m. With speed 13.9, fix n lies at
		// n*13.9 m east, or about n*0.000125 degrees.
		for (int n = 0; n < fixes; n++)
			fix(0, n * speed / 111320.0, speed);
	}

	/** Satellite status: seen satellites, the first used of them in the fix. */
	public void satellites(int seen, int used) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int n = 0; n < seen; n++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, n + 1, 20 + n, 45, 90, true, true, n < used, false, 0, false, 0);
		shadowOf(locationManager).simulateGnssStatus(b.build());
		idle();
	}

	/** Starts the stand-in content host and elevation service with the given files, in place of the one before. */
	public static ContentHost contentHost(File content, File elevation) throws Exception {
		if (host != null)
			host.stop();
		// The previous host is stopped first so its ports are free again.
		host = ContentHost.start(80, 443, content, elevation);
		return host;
	}

	public static void idle() {
		// Runs every task already due on the main looper without moving the clock; idle(Duration)
		// moves the clock by d and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}
}
