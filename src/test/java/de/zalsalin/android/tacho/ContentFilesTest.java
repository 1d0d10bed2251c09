/*
 * Checks that content files fetched from the ContentHost, which serves the stubs folder, reach the
 * database, the preferences and the app's SD card folder. It also checks that
 * Tools.unpackAndDeleteZip unpacks an archive holding a folder. Downloads run on
 * ContentFileDownloader and SpeedCamFileDownloader threads. Before triggering them the test notes
 * a thread id, and downloads() joins every such thread made after it. The first test borrows
 * SettingsTest to open the settings tabs and reads the manager from its field m.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import de.zalsalin.android.tacho.data.DbManager;
import de.zalsalin.android.tacho.data.TachoManager;
import de.zalsalin.android.tacho.tools.ContentFileDownloader;
import de.zalsalin.android.tacho.tools.SpeedCamFileDownloader;
import de.zalsalin.android.tacho.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The content files from the stand-in content host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentFilesTest {
	/** Waits, bounded, for the content downloads whose threads were made after thread id t. */
	static void downloads(long t) throws InterruptedException {
		// Thread ids rise in creation order, so an id above t marks a thread made after the
		// marker. A thread that has already ended returns from join at once, and the 20000 ms
		// bound keeps a stuck download from hanging the test.
		for (Thread th : Thread.getAllStackTraces().keySet())
			if (th.getId() > t && (th instanceof ContentFileDownloader || th instanceof SpeedCamFileDownloader))
				th.join(20000);
		// Results that the download threads posted to the main looper are applied here, before the
		// caller asserts.
		Device.idle();
	}

	/**
	 * Returns the first column of the first row as a string, for the count and name queries below.
	 */
	static String one(SQLiteDatabase db, String sql) {
		return android.database.DatabaseUtils.stringForQuery(db, sql, null);
	}

	/** Offline at the first start, so no country is listed yet; the camera warning then loads it all. */
	@Test
	public void contentFilesLandInDatabaseAndPreferences() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The network info is kept in online so it can be restored once the settings screens have
		// started.
		shadowOf(cm).setActiveNetworkInfo(null);
		SettingsTest s = new SettingsTest();
		s.start();
		SpeedWarningsActivity w = s.tab(SpeedWarningsActivity.class, "tab3");
		shadowOf(cm).setActiveNetworkInfo(online);
		// A new, unstarted thread takes the next id, so every downloader created after this line
		// has a larger id than t.
		long t = new Thread().getId();
		// Ticking the speed camera warning box starts the downloads.
		w.findViewById(R.id.settings_cb_scwarning).performClick();
		downloads(t);
		TachoManager m = s.m;
		SQLiteDatabase db = new DbManager(w).getReadableDatabase();
		assertEquals(1, m.getFileVersion());
		assertEquals("5", one(db, "SELECT count(*) FROM ContentFileVersions"));
		assertEquals("3", one(db, "SELECT count(*) FROM SafetyCams WHERE local=1"));
		assertEquals("Berlin (sample)", one(db, "SELECT name FROM MapFiles"));
		assertTrue(m.getPreferences().getBoolean(TachoManager.KEY_INFOFILENEW, false));
		assertEquals("Sample note from the content host.\n",
				new String(Files.readAllBytes(new File(Tools.getSdCardAppDir(w), "info.txt").toPath())));
		assertEquals(1, TachoManager.getIntegerProperty(TachoManager.KEY_ADSID, 0));
		// another country: its cameras replace the others
		s.start();
		downloads(t);
		w = s.tab(SpeedWarningsActivity.class, "tab3");
		Spinner country = w.findViewById(R.id.settings_sp_scwarning);
		assertEquals(2, country.getCount());
		// Idling delivers the spinner's selection, which starts the camera download for that
		// region.
		country.setSelection(1);
		Device.idle();
		downloads(t);
		assertEquals(2, s.m.getScRegionID());
		assertEquals("1", one(db, "SELECT count(*) FROM SafetyCams WHERE local=2"));
		// Equal to the region-2 count, so the cameras of region 1 were removed rather than kept
		// beside the new ones.
		assertEquals("1", one(db, "SELECT count(*) FROM SafetyCams"));
	}

	/** An archive with a folder unpacks into that folder, and is deleted after. */
	@Test
	public void archiveWithFolderUnpacks() throws Exception {
		File dir = Files.createTempDirectory("content").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "c.zip")))) {
			// The folder entry comes before its file, as in archives that hold a folder.
			zip.putNextEntry(new ZipEntry("cams/"));
			zip.putNextEntry(new ZipEntry("cams/cams.csv"));
			zip.write("g50|13.3777|52.5163".getBytes());
		}
		// The directory is passed with a trailing separator and the archive name on its own.
		assertTrue(Tools.unpackAndDeleteZip(dir + "/", "c.zip", null));
		assertEquals("g50|13.3777|52.5163", new String(Files.readAllBytes(new File(dir, "cams/cams.csv").toPath())));
		assertFalse(new File(dir, "c.zip").exists());
	}
}
