/*
 * JUnit makes a new instance for each test, so the fields give every test its own Device and a
 * freshly opened main screen. dialog(), item(), read(), saved(), rename() and useOsm() come from
 * RecordingTest. The first test saves the position through the main screen's buttons. The second
 * runs every context menu action of the location list on the one saved row.
 */
package de.zalsalin.android.tacho;

import static de.zalsalin.android.tacho.RecordingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.ViewGroup;

import de.zalsalin.android.tacho.maps.LocationMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.robolectric.RobolectricTestRunner;

/** The position saved on the main screen, then the saved locations' list and map. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
	final Device d = new Device();
	final AndroidTacho main = d.open(AndroidTacho.class);

	@Test
	public void recordDialogSavesPosition() {
		main.findViewById(R.id.controls_bu_location).performClick();
		// No fix has arrived yet, so saving the location only shows this message.
		assertEquals(main.getString(R.string.str_trackstartproblem), shadowOf(dialog()).getMessage());
		d.fix(52.5, 13.4, 0);
		main.findViewById(R.id.bu_main_record).performClick();
		// The record dialog's second item saves the current position.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(1, d.open(LocationListActivity.class).getListAdapter().getCount());
	}

	@Test
	public void listNavigatesExportsRenamesShowsDeletes() throws Exception {
		d.fix(52.5, 13.4, 0);
		main.findViewById(R.id.controls_bu_location).performClick();
		LocationListActivity list = d.open(LocationListActivity.class);
		// The single row's id is passed to every context action below.
		long id = list.getListAdapter().getItemId(0);
		list.onContextItemSelected(item(R.id.mi_locationlist_navigateto, id));
		// The navigation URI carries the saved coordinates and mode w.
		assertEquals("google.navigation:ll=52.5,13.4&mode=w", shadowOf(list).getNextStartedActivity().getDataString());
		list.onContextItemSelected(item(R.id.mi_locationlist_exportgpx, id));
		assertTrue(read(saved(list)).contains("<wpt lat=\"52.5\" lon=\"13.4\">"));
		list.onContextItemSelected(item(R.id.mi_locationlist_rename, id));
		rename("Harbour");
		// Column 1 of the list cursor holds the name.
		assertEquals("Harbour", ((Cursor) list.getListAdapter().getItem(0)).getString(1));
		list.onContextItemSelected(item(R.id.mi_locationlist_showonmap, id));
		assertEquals("geo:0,0?q=52.5,13.4(Harbour)", shadowOf(list).getNextStartedActivity().getDataString());
		// After this switch, "show on map" opens the in-app LocationMapActivity instead of
		// starting a geo intent.
		useOsm(d);
		list.onContextItemSelected(item(R.id.mi_locationlist_showonmap, id));
		LocationMapActivity map = d.next(list);
		ViewGroup content = map.findViewById(android.R.id.content);
		// The map shows one overlay for the saved location.
		assertEquals(1, ((MapView) content.getChildAt(0)).getOverlays().size());
		list.onContextItemSelected(item(R.id.mi_locationlist_delete, id));
		// After deletion the list is empty again.
		assertEquals(0, list.getListAdapter().getCount());
	}
}
