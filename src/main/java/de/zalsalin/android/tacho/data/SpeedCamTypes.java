/*
 * Lookup table from speed-camera type keys to a display text resource, a drawable id and a speed
 * limit. The constructor fills the whole table. Because the class extends Hashtable, lookups are
 * synchronized, and get returns null for an unknown or differently cased key.
 */
package de.zalsalin.android.tacho.data;

import de.zalsalin.android.tacho.R;

import java.util.Hashtable;

public class SpeedCamTypes extends Hashtable <String, SpeedCamTypes.Type> {
	
	/**
	 * Inner, non-static class, so each Type is tied to an enclosing SpeedCamTypes instance. A
	 * value of -1 means none: every entry here has drawableID -1, and speedLimit is -1 where no
	 * fixed limit applies.
	 */
	public class Type {
		public int drawableID;
		public int speedLimit;
		public int textID;
		
		/**
		 * The constructor takes its arguments in the order text, drawable, limit, which differs
		 * from the field declaration order.
		 */
		public Type(int textID, int drawableID, int speedLimit){
			this.textID = textID;
			this.drawableID = drawableID;
			this.speedLimit = speedLimit;
		}
	}
	
	/**
	 * The numeric suffix of each keyed group ("ampel", "g", "sc") equals the stored limit, e.g.
	 * "g50" gives 50 and "ampel30" gives 30. "tunnel", "ampel", "variabel", "variabelsc" and "sce"
	 * carry -1.
	 */
	public SpeedCamTypes(){
		this.put
			("tunnel", new Type(R.string.str_tube, -1, -1));
		this.put
			("ampel", new Type(R.string.str_trafficlights, -1, -1));
		this.put
			("ampel30", new Type(R.string.str_30kmtrafficlights, -1, 30));
		this.put
			("ampel40", new Type(R.string.str_40kmtrafficlights, -1, 40));
		this.put
			("ampel50", new Type(R.string.str_50kmtrafficlights, -1, 50));
		this.put
			("ampel60", new Type(R.string.str_60kmtrafficlights, -1, 60));
		this.put
			("ampel70", new Type(R.string.str_70kmtrafficlights, -1, 70));
		this.put
			("ampel80", new Type(R.string.str_80kmtrafficlights, -1, 80));
		this.put
			("ampel90", new Type(R.string.str_90kmtrafficlights, -1, 90));
		this.put
			("g10", new Type(R.string.str_10kmh, -1, 10));
		this.put
			("g20", new Type(R.string.str_20kmh, -1, 20));
		this.put
			("g30", new Type(R.string.str_30kmh, -1, 30));
		this.put
			("g40", new Type(R.string.str_40kmh, -1, 40));
		this.put
			("g50", new Type(R.string.str_50kmh, -1, 50));
		this.put
			("g60", new Type(R.string.str_60kmh, -1, 60));
		this.put
			("g70", new Type(R.string.str_70kmh, -1, 70));
		this.put
			("g80", new Type(R.string.str_80kmh, -1, 80));
		this.put
			("g90", new Type(R.string.str_90kmh, -1, 90));
		this.put
			("g100", new Type(R.string.str_100kmh, -1, 100));
		this.put
			("g110", new Type(R.string.str_110kmh, -1, 110));
		this.put
			("g120", new Type(R.string.str_120kmh, -1, 120));
		this.put
			("g130", new Type(R.string.str_130kmh, -1, 130));
		this.put
			("variabel", new Type(R.string.str_variablekmh, -1, -1));
		this.put
			("sc20", new Type(R.string.str_sc20, -1, 20));
		this.put
			("sc30", new Type(R.string.str_sc30, -1, 30));
		this.put
			("sc40", new Type(R.string.str_sc40, -1, 40));
		this.put
			("sc50", new Type(R.string.str_sc50, -1, 50));
		this.put
			("sc60", new Type(R.string.str_sc60, -1, 60));
		this.put
			("sc70", new Type(R.string.str_sc70, -1, 70));
		this.put
			("sc80", new Type(R.string.str_sc80, -1, 80));
		this.put
			("sc90", new Type(R.string.str_sc90, -1, 90));
		this.put
			("sc100", new Type(R.string.str_sc100, -1, 100));
		this.put
			("sc110", new Type(R.string.str_sc110, -1, 110));
		this.put
			("sc120", new Type(R.string.str_sc120, -1, 120));
		this.put
			("variabelsc", new Type(R.string.str_scvariable, -1, -1));
		this.put
			("sce", new Type(R.string.str_sce, -1, -1));
	}

}
