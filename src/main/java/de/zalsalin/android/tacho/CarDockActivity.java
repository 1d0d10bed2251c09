/*
 * Acts as a pass-through entry for car dock mode: it launches the AndroidTacho activity and
 * finishes itself at once, so only the main screen remains.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CarDockActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
	Log.d("AndroidTacho",
		"CarDockActivity onCreate(Bundle savedInstanceState)");
	super.onCreate(savedInstanceState);

	Intent intent = new Intent(this, AndroidTacho.class);
	startActivity(intent);

	finish();
    }

}
