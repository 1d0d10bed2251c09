/*
 * Shows a needle wedge in the middle of a white screen, rotated against the orientation sensor's
 * azimuth. The sensor listener stores the latest values and invalidates the view, and onDraw reads
 * them. The listener is registered in onResume and removed in onStop. The service callbacks are
 * left empty because this screen uses no location data.
 */
package de.zalsalin.android.tacho;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

/**
 * this activity shows a compass needle rotated by the orientation sensor.
 */
public class CompassActivity extends TachoActivity {

    private static final String TAG = "Compass";

    private SensorManager mSensorManager;
    private Sensor mSensor;

    private SampleView mView;

    private float[] mValues;
    private final SensorEventListener mListener = new SensorEventListener() {
	public void onSensorChanged(final SensorEvent event) {
	    // Keeps the event's own array; for the orientation sensor, values[0] is the azimuth in
	    // degrees.
	    mValues = event.values;
	    if (mView != null) {
		mView.invalidate();
	    }
	}

	@SuppressWarnings("unused")
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}
    };

    @Override
    public void onCreate(final Bundle icicle) {
	super.onCreate(icicle);
	mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	mSensor = mSensorManager
		.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	mView = new SampleView(this);
	mView.setBackgroundColor(Color.WHITE);
	setContentView(mView);
    }

    @Override
    protected void onResume() {
	super.onResume();
	mSensorManager.registerListener(mListener, mSensor,
		SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
	// Listener registration spans from onResume to onStop.
	mSensorManager.unregisterListener(mListener);
	super.onStop();
    }

    private class SampleView extends View {
	private final Paint mPaint = new Paint();
	private final Paint mPaint2 = new Paint();
	private final Paint mPaint3 = new Paint();
	private final Path mPath = new Path();
	private boolean mAnimate;

	public SampleView(final Context context) {
	    super(context);
	    // Construct a wedge-shaped path
	    mPath.moveTo(0, -100);
	    mPath.lineTo(-40, 120);
	    mPath.lineTo(0, 100);
	    mPath.lineTo(40, 120);
	    mPath.close();
	}

	@Override
	protected void onDraw(final Canvas canvas) {

	    final Paint paint = mPaint;
	    final Paint paint2 = mPaint2;
	    final Paint paint3 = mPaint3;
	    paint.setAntiAlias(true);
	    paint.setColor(Color.BLACK);
	    paint.setStyle(Paint.Style.FILL);
	    paint2.setColor(Color.LTGRAY);
	    paint3.setColor(Color.DKGRAY);

	    final int w = canvas.getWidth();
	    final int h = canvas.getHeight();
	    final int cx = w / 2;
	    final int cy = h / 2;

	    // Translating first makes the rotation pivot on the centre. Rotating by the negative
	    // azimuth turns the tip toward north: at azimuth 90 the canvas turns -90° and the tip
	    // points left.
	    canvas.translate(cx, cy);
	    if (mValues != null) {
		canvas.rotate(-mValues[0]);
	    }
	    canvas.drawPath(mPath, mPaint);
	    canvas.drawPath(mPath, mPaint3);
	    // A light line runs along the needle axis from the notch to the tip.
	    canvas.drawLine(0, 100, 0, -100, paint2);
	}

	@Override
	protected void onAttachedToWindow() {
	    mAnimate = true;
	    super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
	    mAnimate = false;
	    super.onDetachedFromWindow();
	}
    }

    @Override
    public void serviceConnected() {
    }

    @Override
    public void refreshLocation() {
    }

    @Override
    public void refreshSatStatus() {
    }

    @Override
    public void ttsStatusChanged() {
    }
}
