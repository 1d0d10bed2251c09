/*
 * Activity with no view of its own. On creation it cancels any file download running in the shared
 * TachoManager. It then opens the main AndroidTacho screen and finishes itself, so it does not
 * remain on the back stack.
 */
package de.zalsalin.android.tacho.maps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.zalsalin.android.tacho.AndroidTacho;
import de.zalsalin.android.tacho.data.TachoManager;

public class CancelDownloadActivity extends Activity {
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        TachoManager manager = TachoManager.getManager(getApplicationContext());
        
        // Cancellation only happens while a download is in progress; otherwise the activity just
        // redirects.
        if(manager.isDownloadingFile()) manager.getFileDownloader().cancel(false);
        
		Intent i = new Intent(getApplicationContext(), AndroidTacho.class);
		startActivity(i);
		this.finish();
    }   

}
