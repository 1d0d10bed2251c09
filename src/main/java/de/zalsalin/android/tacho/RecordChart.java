/*
 * Draws a speed or altitude profile of one stored record with androidplot. onCreate reads the
 * record id and chart type from the intent extras. Drawing waits for serviceConnected, which
 * fetches the data from the service, picks the title, unit and range for the chart type, styles
 * the plot and adds the series. The options menu returns either to the main view or to that
 * record's details.
 */
package de.zalsalin.android.tacho;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import de.zalsalin.android.tacho.data.RecordData;

import java.text.DecimalFormat;
import java.util.Arrays;

public class RecordChart extends TachoActivity {
	
	private XYPlot chart;
	
	/**
	 * Stays -1 when the intent carries no "_id"; chartType likewise stays -1 without "_charttype".
	 */
	private long id = -1;
	private short chartType = -1;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordchartnew);
		
		//Liest die Übergebenen Werte aus
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	if(extras.containsKey("_id")){
        		id = extras.getLong("_id");
        	}
        	if(extras.containsKey("_charttype")){
        		chartType = extras.getShort("_charttype");
        	}
        }
        
		chart = (XYPlot) findViewById(R.id.recordchart);
	}
	
	public void serviceConnected(){
		RecordData record;
		try{
			 // Any failure while fetching is logged, and the chart is left empty.
			 record = tachoService.getRecord(id, chartType);
		}
		catch (Exception e) {
			Log.e("AndroidTacho", e.getMessage(), e);
			return;
		}
		XYSeries series1;
		String labelY;
		int min;
		int max;
		int color;
		
		// Only speed and altitude are drawn; any other type returns before styling, which leaves
		// the plot blank.
		switch(chartType){
		case RecordData.CHARTTYPE_SPEED:
			//Befüllen der Speed-Series...
			chart.setTitle(getString(R.string.str_speedprofile));
			// The record's x and y arrays become the series as two lists paired index by index.
			series1 = new SimpleXYSeries(
					Arrays.asList(record.xNumberValues),
					Arrays.asList(record.yNumberValues),
					getString(R.string.str_speed));
			labelY = manager.str_unit;
			// The speed range always starts at zero.
			min = 0;
			// The top bound is yMax plus about a tenth, plus one. For example, yMax 87 gives 87
			// + (87 / 10 + 1) = 96.
			max = (int) record.yMax + (int) (record.yMax / 10 + 1);
			color = Color.GREEN;
			break;
		case RecordData.CHARTTYPE_ALTITUDE:
			//Befüllen der Altitude-Series...
			chart.setTitle(getString(R.string.str_altitudeprofile));
			series1 = new SimpleXYSeries(
					Arrays.asList(record.xNumberValues),
					Arrays.asList(record.yNumberValues),
					getString(R.string.str_altitude));
			labelY = manager.str_unit3;
			// Altitude starts 20 below the lowest value, not at zero. For example, yMin 312
			// gives 292.
			min = (int) record.yMin - 20;
			max = (int) record.yMax + (int) (record.yMax / 10 + 1);
			color = Color.YELLOW;
			break;
		default:
			return;
		}
		
		XYGraphWidget graphWidget = chart.getGraphWidget();
		Paint paint = chart.getBorderPaint();
		
		graphWidget.getGridBackgroundPaint().setColor(Color.WHITE);
		// Both sets of grid lines get the same black dashed style, one pixel on and one pixel off.
		for (Paint gridLinePaint : new Paint[]{graphWidget.getDomainGridLinePaint(), graphWidget.getRangeGridLinePaint()}) {
			gridLinePaint.setColor(Color.BLACK);
			gridLinePaint.setPathEffect(new DashPathEffect(new float[]{1,1}, 1));
		}
		graphWidget.getDomainOriginLinePaint().setColor(Color.BLACK);
		graphWidget.getRangeOriginLinePaint().setColor(Color.BLACK);
		chart.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
		
		paint.setStrokeWidth(1);
	    paint.setAntiAlias(false);
	    paint.setColor(Color.WHITE);
		
	    Paint lineFill = new Paint();
        lineFill.setAlpha(200);
        // The fill fades from white at the top to the series color 250 pixels down, and mirrors
        // beyond that.
        lineFill.setShader(new LinearGradient(0, 0, 0, 250, Color.WHITE, color, Shader.TileMode.MIRROR));
        
        // The line is black, the points are blue and the fill is red, but setFillPaint below
        // replaces that fill with the gradient; no point labels are drawn.
        LineAndPointFormatter formatter  = new LineAndPointFormatter(
                Color.rgb(0, 0, 0), Color.BLUE, Color.RED, null);
        
        formatter.setFillPaint(lineFill);
	    graphWidget.setPaddingRight(2);
        // min and max come from the chart-type switch above.
        chart.setRangeBoundaries(min, max, BoundaryMode.GROW);
        chart.addSeries(series1, formatter);
        // Splits the time axis into 20 steps, whatever the record's length.
        chart.setDomainStep(XYStepMode.SUBDIVIDE, 20);
        chart.setDomainLabel(getString(R.string.str_time));
        chart.setRangeLabel(labelY);
        chart.setRangeValueFormat(new DecimalFormat("0"));
        
        // Domain values are shown as time of day
        chart.setDomainValueFormat(manager.new MyDateFormat("HH:mm"));
        chart.setMarkupEnabled(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
    	getMenuInflater().inflate(R.menu.recordchartoptionmenue, menu);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
    	boolean ret = true;
    	switch (item.getItemId()) {
    		case R.id.mi_mainview:
    			Intent mTachoIntent = new Intent(this, AndroidTacho.class);
        		this.startActivity(mTachoIntent);
        		
        		break;
    		case R.id.mi_recordchart_back:
        		Intent mRecordIntent = new Intent(this, RecordDetails.class);
        		// Passes the same record id back, so the details screen reopens this record.
        		mRecordIntent.putExtra("_id", id);
        		this.startActivity(mRecordIntent);
        		
        		break;
    		default:
    			ret = super.onOptionsItemSelected(item);
    	}
    	return ret;
    }

	/**
	 * This screen does nothing with location, satellite or speech updates.
	 */
	@Override
	public void refreshLocation() {}

	@Override
	public void refreshSatStatus() {}

	@Override
	public void ttsStatusChanged() {}

}
