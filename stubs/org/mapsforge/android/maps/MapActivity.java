// Stand-in for mapsforge 0.3's MapActivity: a plain activity that hosts a MapView.
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
