/*
 * Runs the app once as a launch would. It starts the content host and opens the main screen, then
 * sends nine satellites and 30 fixes at 13.9 m/s. It prints the speed, trip, timer and GPS texts
 * and writes a PNG of the decor view to target/launch.png.
 */
package de.zalsalin.android.tacho;

import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the main screen under Robolectric after a short trip; `mvn -q test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	public void start() throws Exception {
		Device.contentHost(new File("stubs/content"), new File("stubs/elevation.csv"));
		Device device = new Device();
		AndroidTacho main = device.open(AndroidTacho.class);
		device.satellites(9, 7);
		// Thirty fixes one second apart, 13.9 m each, about 403 m over 29 s.
		device.drive(30, 13.9f);
		String shown = "speed " + text(main, R.id.tv_speed) + " " + text(main, R.id.la_unit) + ", trip "
				+ text(main, R.id.tv_counter) + " " + text(main, R.id.tv_unit2) + ", timer " + text(main, R.id.tv_timer)
				+ ", GPS " + text(main, R.id.tv_gps);
		System.out.println("Main screen: " + shown);
		View root = main.getWindow().getDecorView();
		// The size comes from the laid-out decor view; native graphics mode makes the drawing
		// real.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target folder must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The only check is that the speed field shows some text.
		assertNotEquals("", text(main, R.id.tv_speed));
	}

	private static String text(AndroidTacho main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
