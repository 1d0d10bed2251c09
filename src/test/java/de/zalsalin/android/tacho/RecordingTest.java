/*
 * Records routes on the main screen and follows them into the record list, details, chart, route
 * maps, exports and imports. Before each test, AsyncTasks run inline and the clock row is on. A
 * first standing fix enables the route button. A route is started and stopped around a drive, then
 * the list activity is opened directly. Details, menus and dialogs are driven through
 * Robolectric's shadows. Exported files are read back from the dialog that names them.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.maps.RouteMapActivity;
import de.zalsalin.android.tacho.service.TachoManagerService;
import de.zalsalin.android.tacho.tools.filechooser.FileChooserActivity;
import de.zalsalin.android.tacho.tools.filechooser.Option;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A route recorded on the main screen, its list, analysis, maps and files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
	Device d;
	AndroidTacho main;

	@Before
	public void start() {
		d = new Device();
		// Runs every AsyncTask on the calling thread, so database and file work is done when the
		// click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TachoManager.getManager(d.app).setBooleanProperty(TachoManager.KEY_SHOWCLOCK, true);
		main = d.open(AndroidTacho.class);
		// A fix at 0, 0, the start the routes drive east from.
		d.fix(0, 0, 0);
	}

	/** Starts and stops a route with the controls' button, enabled by the good fix, around the given drive. */
	void route(Runnable drive) {
		View button = main.findViewById(R.id.controls_bu_route);
		assertTrue(button.isEnabled());
		button.performClick();
		drive.run();
		button.performClick();
	}

	/** The records tab (RecordTabActivity's embedded activities don't start under Robolectric). */
	RecordList records() {
		return d.open(RecordList.class);
	}

	RecordDetails details(RecordList list) {
		// Clicks the first row with its own adapter id, as a tap on it would.
		list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
		return d.next(list);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MenuItem item(int id, long row) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// Carries the list row id as the context menu info, as a long-press on that row
				// would.
				return new AdapterContextMenuInfo(null, 0, row);
			}
		};
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The file a "file saved" dialog names. */
	static File saved(Activity a) {
		// The message starts with the str_exportgpxfile text; the path is what follows it.
		return new File(shadowOf(dialog()).getMessage().toString().substring(a.getString(R.string.str_exportgpxfile).length()));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a match at the very end still adds one piece;
		// matches = pieces - 1.
		return text.split(part, -1).length - 1;
	}

	static void rename(String name) {
		((EditText) shadowOf(dialog()).getView()).setText(name);
		// Idles after the positive button so the list's cursor picks up the new name.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	/** The mapsforge stand-in with a map file (it draws none). */
	static void useOsm(Device d) throws Exception {
		TachoManager m = TachoManager.getManager(d.app);
		m.setBooleanProperty(TachoManager.KEY_USEOSM, true);
		m.setBooleanProperty(TachoManager.KEY_INTERNALMAP, false);
		// The map file is set to the external storage directory itself.
		m.setMapFile(Environment.getExternalStorageDirectory());
	}

	/** Whether the screen draws purple: the route overlays' line and legend. */
	static boolean purple(Activity a) {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == a.getColor(R.color.lila)) return true;
		return false;
	}

	/** Whether the view lies wholly inside the screen's width. */
	static boolean onScreen(Activity a, int id) {
		View v = a.findViewById(id);
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Only the horizontal extent is checked against the decor view's width.
		return at[0] >= 0 && at[0] + v.getWidth() <= a.getWindow().getDecorView().getWidth();
	}

	/** While recording with the clock row on, the unit labels stay on the screen; without a good fix nothing can be recorded. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void mainScreenRecordsRoute() {
		route(() -> {
			d.drive(30, 13.9f);
			// 30 fixes are 29 steps of 13.9 m, 403.1 m.
			assertEquals("0.403", text(main, R.id.tv_tracking_distance));
			for (int id : new int[] { R.id.la_unit, R.id.tv_unit2, R.id.la_tracking_unit })
				assertTrue(onScreen(main, id));
		});
		assertEquals(main.getString(R.string.str_startroutetrack), text(main, R.id.controls_bu_route));
		assertEquals(1, records().getListAdapter().getCount());
		// A fix accurate to 100 m only, after which the route button is disabled.
		MainScreenTest.poorFix(d, 0);
		assertFalse(main.findViewById(R.id.controls_bu_route).isEnabled());
	}

	@Test
	public void detailsChartAndMapsShowRoute() throws Exception {
		route(() -> d.drive(30, 13.9f));
		RecordDetails details = details(records());
		assertEquals("0.403 km", text(details, R.id.recorddetail_tv_distance));
		// 13.9 m/s is 50.04 km/h, shown without decimals.
		assertEquals("50 km/h", text(details, R.id.recorddetail_tv_maxspeed));
		shadowOf(details).clickMenuItem(R.id.mi_recordetail_showchart);
		// The chart's choice dialog; item 0 gives the series checked below.
		shadowOf(dialog()).clickOnItem(0);
		XYSeries speed = ((XYPlot) ((RecordChart) d.next(details)).findViewById(R.id.recordchart)).getSeriesSet().iterator().next();
		assertEquals(30, speed.size());
		// One point per fix; the last is the 50.04 km/h drive speed.
		assertEquals(50.0, speed.getY(29).doubleValue(), 0.1);
		shadowOf(details).clickMenuItem(R.id.mi_recordetail_showroute);
		// First with the app's own map, then, after useOsm, with the OSM route map; both must draw
		// the purple route.
		assertTrue(purple(d.<MapRouteActivity>next(details)));
		useOsm(d);
		shadowOf(details).clickMenuItem(R.id.mi_recordetail_showroute);
		assertTrue(purple(d.<RouteMapActivity>next(details)));
	}

	/** The app's own chart view draws its curve for values larger than its height in pixels. */
	@Test
	public void chartViewScalesLargeValues() {
		ChartView chart = new ChartView(main);
		chart.setxValues(new long[] { 0, 300000, 600000 });
		chart.setyValues(new long[] { 100, 500, 300 });
		// y values go up to 500 while the view is 100 px high.
		chart.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 200, 100);
		Bitmap shot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(shot));
		int curve = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 100; y++)
				curve += Color.blue(shot.getPixel(x, y)) > Color.red(shot.getPixel(x, y)) ? 1 : 0;
		// Counts pixels where blue outweighs red as curve pixels; more than 50 means a curve was
		// drawn rather than clipped away.
		assertTrue(curve > 50);
	}

	@Test
	public void exportsImportAgain() throws Exception {
		route(() -> d.drive(30, 13.9f));
		RecordList list = records();
		long id = list.getListAdapter().getItemId(0);
		String[] files = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each pass exports the same record; dialog item i picks the file format.
			list.onContextItemSelected(item(R.id.mi_recordlist_exportgpx, id));
			shadowOf(dialog()).clickOnItem(i);
			files[i] = read(saved(list));
		}
		// Every format has one entry for each of the 30 fixes; the second holds the speed in m/s
		// as speed elements.
		assertEquals(30, count(files[0], ",0.0,"));
		assertEquals(30, count(files[1], "<speed>13.9</speed>"));
		assertEquals(30, count(files[2], ",50.0,"));
		File gpx = new File(Environment.getExternalStorageDirectory(), "trip.gpx");
		// The second format is written back as trip.gpx and imported.
		Files.write(gpx.toPath(), files[1].getBytes());
		pick(list, gpx);
		assertEquals(2, list.getListAdapter().getCount());
		// The import gets the same 0.403 km as the recorded route.
		assertEquals("0.403 km", text(details(list), R.id.recorddetail_tv_distance));
	}

	/** Imports a file through the list's menu and the file chooser. */
	void pick(RecordList list, File file) {
		shadowOf(list).clickMenuItem(R.id.mi_importgpx);
		FileChooserActivity chooser = d.next(list);
		ListView files = chooser.getListView();
		for (int i = 0; i < files.getCount(); i++)
			if (file.getName().equals(((Option) files.getItemAtPosition(i)).getName()))
				files.performItemClick(null, i, i);
		shadowOf(list).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Device.idle();
	}

	@Test
	public void renameAndDelete() {
		route(() -> d.drive(5, 13.9f));
		RecordList list = records();
		long id = list.getListAdapter().getItemId(0);
		list.onContextItemSelected(item(R.id.mi_recordlist_rename, id));
		rename("Commute");
		// Column 1 of the list's cursor holds the record's name.
		assertEquals("Commute", ((Cursor) list.getListAdapter().getItem(0)).getString(1));
		list.onContextItemSelected(item(R.id.mi_recordlist_delete, id));
		assertEquals(0, list.getListAdapter().getCount());
	}

	@Test
	public void detailsCountStops() {
		// One-element arrays so the lambda can move the position and time on.
		double[] lon = { 0 };
		long[] time = { 0 };
		route(() -> {
			// Each leg is {fixes, m/s}: moving, standing 3 s, moving, standing 62 s, moving. A fix
			// moves leg[1] metres east and advances 1000 ms.
			for (int[] leg : new int[][] { { 5, 10 }, { 3, 0 }, { 5, 10 }, { 62, 0 }, { 5, 10 } })
				for (int n = 0; n < leg[0]; n++) {
					// Device's fixes carry the host's clock, which idling doesn't move.
					Device.idle(Duration.ofSeconds(1));
					Location l = new Location(LocationManager.GPS_PROVIDER);
					l.setLongitude(lon[0] += leg[1] / 111320.0);
					l.setSpeed(leg[1]);
					l.setTime(time[0] += 1000);
					l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					shadowOf(d.locationManager).simulateLocation(l);
					Device.idle();
				}
		});
		RecordDetails details = details(records());
		// Both standing legs count as stops.
		assertEquals("2x", text(details, R.id.recorddetail_tv_breakscount));
		assertEquals("1.05 min", text(details, R.id.recorddetail_tv_breaks));
		assertEquals("1.02 min", text(details, R.id.recorddetail_tv_breakslong));
	}

	@Test
	public void autoTrackGoesOnAfterServiceRestart() {
		TachoManager.getManager(d.app).setBooleanProperty(TachoManager.KEY_AUTOTRACK, true);
		d.drive(10, 13.9f);
		// With auto-track, 10 fixes start a track without a click: 9 steps of 13.9 m, 125.1 m.
		assertEquals("0.125", text(main, R.id.tv_tracking_distance));
		d.app.stopService(new Intent(d.app, TachoManagerService.class));
		d.services();
		// A fresh Device stands for a restart after the service has stopped.
		d = new Device();
		main = d.open(AndroidTacho.class);
		d.drive(10, 13.9f);
		// 0.250 is 18 steps: the second run's nine add to the same track instead of starting a new
		// one.
		assertEquals("0.250", text(main, R.id.tv_tracking_distance));
	}

	@Test
	public void importRejectsOtherFiles() throws Exception {
		RecordList list = records();
		File txt = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(txt.toPath(), "no track".getBytes());
		pick(list, txt);
		assertEquals(main.getString(R.string.str_trackingerror), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getListAdapter().getCount());
	}
}
