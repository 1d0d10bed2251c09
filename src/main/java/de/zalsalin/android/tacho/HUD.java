/*
 * Minimal head-up display that keeps the screen on and shows the service's current speed as a
 * whole number in a TachoHudView. Satellite status and speech changes are ignored.
 */
package de.zalsalin.android.tacho;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import de.zalsalin.android.tacho.data.TachoManager;

public class HUD extends TachoActivity {

    private TachoHudView        view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!manager.getBooleanProperty(TachoManager.KEY_HUDSTATUSBAR)){
            // Window features must be requested before setContentView, so this runs first. With
            // the status bar preference off, the window goes full screen with no title.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.hud);

        view = (TachoHudView) findViewById(R.id.v_hud);
    }

    @Override
    public void serviceConnected() {
        refreshLocation();
        refreshSatStatus();
    }

    @Override
    public void refreshSatStatus() {

    }

    @Override
    public void refreshLocation() {
        // The speed is truncated, not rounded: 47.9 displays as 47.
        view.setValue((int) tachoService.getSpeed());
    }

    @Override
    public void ttsStatusChanged() {

    }
}
