/*
 * Drives the settings tabs and checks that each setting is stored and applied. start() opens
 * settings from the main screen's menu. tab() opens each tab's activity with the intent its tab
 * spec holds. Spinners, colour pickers, checkboxes and edit fields are changed on those
 * activities. The values are then checked through TachoManager and on screens opened afterwards. A
 * second start() shows what is read back.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.CancelDownloadActivity;
import de.zalsalin.android.tacho.maps.MapSettingsActivity;
import de.zalsalin.android.tacho.tools.Tools;
import de.zalsalin.android.tacho.tools.filechooser.FileChooserActivity;
import de.zalsalin.android.tacho.tools.filechooser.Option;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The settings tabs, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
	Device d;
	TachoManager m;
	PreferencesTabActivity tabs;

	/** Starts the app and opens its settings from the menu. */
	void start() {
		d = new Device();
		AndroidTacho main = d.open(AndroidTacho.class);
		m = TachoManager.getManager(main);
		// Each call builds a new Device and settings screen; the stored values are what carry
		// over.
		shadowOf(main).clickMenuItem(R.id.mi_settings);
		tabs = d.next(main);
	}

	/** Opens the tab's activity as its tab host starts it. */
	<T extends Activity> T tab(Class<T> cls, String tag) {
		Intent i = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// Checks that the tab really starts the class the test expects before opening it.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return d.open(cls, i);
	}

	static void select(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		// Idles so the spinner's selection listener runs and stores the value.
		Device.idle();
	}

	static int color(Activity a, int button) {
		return ((ColorDrawable) a.findViewById(button).getBackground()).getColor();
	}

	/** Taps the colour picker's grey row at the column given: 0 white ... 7 black. */
	static void pickGrey(Activity a, int button, int col) {
		a.findViewById(button).performClick();
		Device.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View palette = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// The palette is a grid of 8 columns by 7 rows; the grey row is the sixth, centred at 5.5
		// / 7 of the height, and a column is centred at (col + 0.5) / 8 of the width.
		float x = palette.getWidth() * (col + 0.5f) / 8, y = palette.getHeight() * 5.5f / 7;
		// An up event alone picks the colour.
		palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertFalse(dialog.isShowing());
	}

	/** The period of the last GPS update request (ms). */
	long lastGpsInterval() {
		List<?> requests = shadowOf(d.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
		// The last request is the one the most recent screen made.
		return ((android.location.LocationRequest) requests.get(requests.size() - 1)).getIntervalMillis();
	}

	@Test
	public void settingsAreStoredAndApplied() {
		start();
		SettingsActivity s = tab(SettingsActivity.class, "tab1");
		// Unit position 1 is mph and interval position 2 is 5000 ms, as read back later.
		select(s, R.id.settings_sp_unit, 1);
		select(s, R.id.settings_sp_gpsintervall, 2);
		// Opening the main screen makes it request GPS updates with the new interval.
		d.open(AndroidTacho.class);
		assertEquals(5000, lastGpsInterval());
		pickGrey(s, R.id.settings_bu_colorday, 7);
		pickGrey(s, R.id.settings_bu_colornight, 3);
		assertEquals(Color.BLACK, color(s, R.id.settings_bu_colorday));
		assertEquals(Color.BLACK, m.getFontColor(true));
		int grey = m.getFontColor(false);
		assertEquals(grey, color(s, R.id.settings_bu_colornight));
		// Column 3 gives a grey other than Color.GRAY, with equal red and blue.
		assertTrue(grey != Color.GRAY && Color.red(grey) == Color.blue(grey));
		CheckBox dock = s.findViewById(R.id.settings_cb_autocardock);
		// The first click turns the car dock flag off and disables CarDockActivity; the second
		// enables it again.
		dock.performClick();
		ComponentName carDock = new ComponentName(s, CarDockActivity.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, s.getPackageManager().getComponentEnabledSetting(carDock));
		assertFalse(m.getBooleanProperty(TachoManager.KEY_AUTOCARDOCK));
		dock.performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, s.getPackageManager().getComponentEnabledSetting(carDock));
		// a new start reads them back: the main screen in mph and black, GPS every 5 s
		start();
		AndroidTacho main = d.open(AndroidTacho.class);
		// At sun-time noon, so the day colour (black) is the one shown.
		d.fix(0, MainScreenTest.longitude(12), 10);
		assertEquals("mph", ((TextView) main.findViewById(R.id.la_unit)).getText().toString());
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.tv_speed)).getCurrentTextColor());
		assertEquals(5000, lastGpsInterval());
		s = tab(SettingsActivity.class, "tab1");
		assertEquals(1, ((Spinner) s.findViewById(R.id.settings_sp_unit)).getSelectedItemPosition());
		s.findViewById(R.id.settings_bu_colordefault).performClick();
		assertEquals(Color.WHITE, color(s, R.id.settings_bu_colorday));
		// The default button restores white for day and GRAY for night.
		assertEquals(Color.GRAY, m.getFontColor(false));
		assertTrue(m.isDefaultColorScheme());
	}

	/** Every flag of KEYS_BOOLEAN has its checkbox on one of the tabs, which stores it and shows it again. */
	Activity[] screens() {
		// Each tab is opened once, so every flag's checkbox can be searched across the four.
		return new Activity[] { tab(SettingsActivity.class, "tab1"), tab(LayoutActivity.class, "tab2"),
				tab(LayoutHudActivity.class, "tab5"), tab(MapSettingsActivity.class, "tab4") };
	}

	@Test
	public void everyCheckboxIsStoredAndReadBack() {
		start();
		Activity[] screens = screens();
		// key[0] is the flag's name and key[2] the id of its checkbox, as a number in a string.
		for (String[] key : TachoManager.KEYS_BOOLEAN) {
			CheckBox cb = null;
			for (Activity a : screens)
				if (cb == null)
					cb = a.findViewById(Integer.parseInt(key[2]));
			assertNotNull(key[0], cb);
			boolean was = cb.isChecked();
			cb.performClick();
			assertEquals(key[0], !was, m.getBooleanProperty(key));
		}
		start();
		Activity[] again = screens();
		for (String[] key : TachoManager.KEYS_BOOLEAN)
			for (Activity a : again) {
				CheckBox cb = a.findViewById(Integer.parseInt(key[2]));
				if (cb != null)
					assertEquals(key[0], m.getBooleanProperty(key), cb.isChecked());
			}
	}

	@Test
	public void layoutAndHudTabs() {
		start();
		LayoutActivity l = tab(LayoutActivity.class, "tab2");
		// Background position 5 is the bg_holz drawable and display lock 1 is portrait, as checked
		// on the main screen below.
		select(l, R.id.settings_sp_bg, 5);
		select(l, R.id.settings_sp_displaylock, 1);
		select(l, R.id.settings_sp_mapfontsize, 2);
		EditText popup = l.findViewById(R.id.settings_ed_ptsize);
		popup.setText("80");
		// The done action is what stores the edited number.
		popup.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText speedo = l.findViewById(R.id.settings_ed_mapspeedosize);
		speedo.setText("90");
		speedo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		LayoutHudActivity hud = tab(LayoutHudActivity.class, "tab5");
		assertEquals(80, TachoManager.getIntegerProperty(TachoManager.KEY_WINDOWTEXTSIZE, 0));
		assertEquals(90, m.getMapSpeedoSize());
		// Font size position 2 stores the value 3.
		assertEquals(3, m.getMapFontSize());
		pickGrey(hud, R.id.layouthud_bu_color, 7);
		assertEquals(Color.BLACK, m.getHudFontColor());
		assertEquals(Color.BLACK, color(hud, R.id.layouthud_bu_color));
		// the next screen: locked to portrait on wood
		AndroidTacho main = d.open(AndroidTacho.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals(R.drawable.bg_holz, shadowOf(main.findViewById(R.id.masterlayout).getBackground()).getCreatedFromResId());
		hud.findViewById(R.id.layouthud_bu_colordefault).performClick();
		assertEquals(Color.WHITE, m.getHudFontColor());
	}

	/** Writes a file on the SD card and picks it through the map settings' file chooser. */
	void pick(MapSettingsActivity ms, String name, String text) throws Exception {
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), text.getBytes());
		ms.findViewById(R.id.mapsettings_bu_selectmapfromsd).performClick();
		FileChooserActivity chooser = d.next(ms);
		ListView files = chooser.getListView();
		for (int i = 0; i < files.getCount(); i++)
			if (name.equals(((Option) files.getItemAtPosition(i)).getName()))
				files.performItemClick(null, i, i);
		shadowOf(ms).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void mapsAreListedDownloadedCancelledPickedAndDeleted() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		// The id a new thread gets at this point, taken before the app starts its own threads, is
		// handed to ContentFilesTest.downloads.
		long t = new Thread().getId();
		start();
		ContentFilesTest.downloads(t);
		MapSettingsActivity ms = tab(MapSettingsActivity.class, "tab4");
		Spinner download = ms.findViewById(R.id.mapsettings_sp_downloadmap), maps = ms.findViewById(R.id.mapsettings_sp_selectmap);
		assertEquals(1, download.getCount());
		assertEquals(0, maps.getCount());
		// Mode 1 cannot be chosen while no map is installed.
		assertFalse(((android.widget.ListAdapter) ((Spinner) ms.findViewById(R.id.mapsettings_sp_mapmode)).getAdapter()).isEnabled(1));
		List<Runnable> jobs = new ArrayList<>();
		// Queues download tasks instead of running them, so the first download can be cancelled
		// while still pending.
		ShadowPausedAsyncTask.overrideExecutor(jobs::add);
		// started, then cancelled from its notification
		ms.findViewById(R.id.mapsettings_bu_downloadmap).performClick();
		NotificationManager nm = ms.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(MapSettingsActivity.FileDownloader.DOWNLOAD_NOTIFICATION_ID);
		assertEquals(R.layout.downloadprogress, n.contentView.getLayoutId());
		CancelDownloadActivity cancel = d.open(CancelDownloadActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		// The cancel activity acts at once and finishes.
		assertTrue(cancel.isFinishing());
		assertEquals(ms.getString(R.string.str_downloadcanceled), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nm).getNotification(MapSettingsActivity.FileDownloader.DOWNLOAD_NOTIFICATION_ID));
		// The cancelled map stays available for download.
		assertEquals(1, download.getCount());
		// downloaded: the map moves to the map list and becomes the map in use
		jobs.clear();
		ms.findViewById(R.id.mapsettings_bu_downloadmap).performClick();
		// Runs the download synchronously; idling then delivers its result to the screen.
		jobs.remove(0).run();
		Device.idle();
		assertEquals(ms.getString(R.string.str_downloadcomplete), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(nm).getNotification(MapSettingsActivity.FileDownloader.DOWNLOAD_NOTIFICATION_ID));
		// The download is stored under the app's SD-card folder as maps/1.map, with the same bytes
		// as the stub map.
		File map = new File(Tools.getSdCardAppDir(ms), "maps/1.map");
		assertEquals(new String(Files.readAllBytes(new File("stubs/content/berlin.map").toPath())),
				new String(Files.readAllBytes(map.toPath())));
		assertEquals(0, download.getCount());
		assertEquals(1, maps.getCount());
		// The finished download becomes the map in use.
		assertEquals(1, m.getMapFileID());
		select(ms, R.id.mapsettings_sp_mapmode, 1);
		// Mode 1 turns on both OSM and the internal map.
		assertTrue(m.getBooleanProperty(TachoManager.KEY_USEOSM) && m.getBooleanProperty(TachoManager.KEY_INTERNALMAP));
		// deleted: back in the download list, OSM off
		ms.findViewById(R.id.mapsettings_bu_deletemap).performClick();
		assertFalse(map.exists());
		assertEquals(1, download.getCount());
		// Deleting the map in use clears its id to -1 and turns OSM off.
		assertEquals(-1, m.getMapFileID());
		assertFalse(m.getBooleanProperty(TachoManager.KEY_USEOSM));
		// a file from the SD card: only a mapsforge one is taken
		pick(ms, "notes.map", "no map here, only a note");
		assertEquals(ms.getString(R.string.str_invalidmapfile), ShadowToast.getTextOfLatestToast());
		// A file whose content is not a mapsforge map is refused with a toast, and no map file is
		// set.
		assertNull(m.getMapFile());
		pick(ms, "city.map", "mapsforge binary OSM and more");
		// A file beginning with the mapsforge header text is accepted and becomes the map file.
		assertEquals("city.map", m.getMapFile().getName());
		select(ms, R.id.mapsettings_sp_mapmode, 2);
		assertTrue(m.getBooleanProperty(TachoManager.KEY_USEOSM));
		// Mode 2 is OSM with the chosen file instead of the internal map.
		assertFalse(m.getBooleanProperty(TachoManager.KEY_INTERNALMAP));
	}
}
