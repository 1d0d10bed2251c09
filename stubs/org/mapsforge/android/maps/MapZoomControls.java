// Stand-in for mapsforge 0.3's zoom controls: only the highest zoom level.
package org.mapsforge.android.maps;

public class MapZoomControls {
	public int getZoomLevelMax() {
		return 18;
	}
}
