/*
 * Shows a live bar chart of GPS signal quality while waiting for a location fix that is accurate
 * enough to tag, then broadcasts that fix and closes. onCreate registers a location listener and a
 * GPS status listener. Each satellite status event runs updateSats, which counts satellites with
 * SNR above 10, fills the shared labels and values arrays with one to five levels, and calls
 * DrawGraph to rebuild the chart from them. The first fix within the accuracy threshold stored in
 * preferences stops both listeners and shows a dialog whose OK button sends the coordinates. Four
 * or more strong satellites open a progress dialog, which closeHandler closes 50 seconds later.
 */
package com.torbetro.sbm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Arrays;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphActivity extends SherlockFragmentActivity {
	Handler closeHandler;
	AlertDialog.Builder IDialog;
	AlertDialog alert;
	AlertDialog.Builder Dialog;
	TextView text;
	GpsStatus.Listener Gps_Satellite_status;
	LocationListener gpsLocationListener;
	private static Iterable<GpsSatellite> _satellites = null;
	
	int gpsSatsAvailable;
	LinearLayout chartLayout;
	/**
	 * Top of the Y axis, equal to the highest level value (25) that updateSats writes, so a full
	 * 3DFix bar reaches the top of the chart.
	 */
	int MAX_YAXIS =25;
	/**
	 * Counts status reports in a row with fewer than four satellites above SNR 10. It is reset at
	 * four or more, and when it reaches 30 updateSats shows the move-outdoors dialog.
	 */
	int count=0;
	LocationListener npsLocationListener;
	Boolean Net_ON;
	Boolean Gps_ON;
	Handler mhandler;
	private ProgressDialog prodialog;
	/**
	 * One slot per signal level. When a level is reached, updateSats writes its name here and the
	 * value 5*(i+1) into values[i]; otherwise the label is null and the value 0.
	 */
	String[] labels = new String[5];
	int Sat_signal_count;
	double accuracy;
	SharedPreferences service_prefs;
	LocationManager Loc_man;
	String Signals;
	String INView;
	
	float acc_value;
	double[] values = new double[5];
	/**
	 * One colour per level slot, running from red for bad to green for 3DFix; DrawGraph picks a
	 * single one of these for the whole series.
	 */
	int[] color ={Color.rgb(255, 37, 0), Color.rgb(255 , 206 , 0),Color.rgb(255 , 165 ,0), Color.rgb(89 , 179 ,0), Color.rgb(0 , 179 , 0)};
	Boolean gpsFix = false;
	private int gpscount = 0;
	String YTitle = "Signal Strength";
	private GraphicalView mChartView;
	
	double latitude;
	double longitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graph);
		service_prefs = getApplicationContext().getSharedPreferences("ACC_Data", MODE_PRIVATE);
		ActionBar actionBar = getSupportActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#01386a"));
		actionBar.setBackgroundDrawable(colorDrawable);
		String value_acc = service_prefs.getString("acc_value", "");
		Log.i("VALue",value_acc);
		// If the stored string is empty or not a number, parsing throws and acc_value keeps its
		// default 0, so onLocationChanged then accepts only a reported accuracy of 0 or less.
		try
		{
			this.acc_value = Float.parseFloat(value_acc);
	    }catch(NumberFormatException e)
	     {
		e.printStackTrace();
	     }
		
		
		mhandler = new Handler();
		// Runs when the message that openprogressdialogue queues arrives, 50 seconds after the
		// progress dialog was shown, and hides the dialog if it is still up.
		closeHandler = new Handler() 
		{
			
			@Override
			public void handleMessage(Message msg)
			{
				if (prodialog != null)
				{
					if(prodialog.isShowing())
					{
						prodialog.dismiss();
					}					
					runOnUiThread(new Runnable() 
					{	
						@Override
						public void run() 
						{ 				 
						}
					});						
				}
			}	
		};
		
		Loc_man = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
			gpsLocationListener = new gpsLocationListener();
				
			Gps_Satellite_status = new GPSStatusListner();
			// A minimum time and distance of 0 ask for every fix the GPS provider produces, so
			// each one is tested against the accuracy threshold.
			Loc_man.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
			Loc_man.addGpsStatusListener(Gps_Satellite_status);
			prodialog = new ProgressDialog(GraphActivity.this);
			prodialog.setMessage("Searching for location Please Wait...");
			
			text= (TextView)findViewById(R.id.message_view);
			chartLayout = (LinearLayout)findViewById(R.id.chart);
			Button cancel = (Button)findViewById(R.id.cancel);
			INView ="0";
			// Draws an empty chart at once, with every value 0 and a satellite count of "0",
			// before any status report arrives.
			DrawGraph();

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides the progress dialog first so it does not cover the confirmation. YES
				// finishes without broadcasting any location; NO leaves the search running.
				if (prodialog != null && prodialog.isShowing()) {
							prodialog.dismiss();
				}
				AlertDialog.Builder Dialog = new AlertDialog.Builder(GraphActivity.this );
				Dialog.setTitle("Cancel Geotag?");
			
				Dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						dialog.dismiss();
						finish();
					}
				});
				Dialog.setNegativeButton("NO",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which){
					}
				});
				Dialog.show();
				
			}
		});
		
	
	
	}
		
	private void updateSats() {
		int satelliteCount;
		 Sat_signal_count = 0;
			// gs supplies the total satellite count further down. The loop below counts only
			// satellites with SNR above 10, which are the ones that decide the level.
			GpsStatus gs = Loc_man.getGpsStatus(null);	 
			 _satellites = Loc_man.getGpsStatus(null).getSatellites();
	    	for(GpsSatellite sat:_satellites)
			{
				Log.i("Signal",""+ sat.getSnr());
				if(sat.getSnr() > 10)
				{
				    Sat_signal_count++;
				}
			}
			Log.i("SAt_count",""+ Sat_signal_count);
			satelliteCount = 0;
			for(GpsSatellite s : gs.getSatellites())
			{
				satelliteCount++;
			}
				gpsSatsAvailable = satelliteCount;
				Log.i("updateSats",""+gpsSatsAvailable);
				INView = ""+gpsSatsAvailable;
				// each report sets the levels anew, so bars of a higher level reached before go
				Arrays.fill(labels, null);
				Arrays.fill(values, 0);
				// The branches map the strong-satellite count to levels. For example, 3 strong
				// satellites fill bad, poor and good with 5, 10 and 15, and 6 or more fill all
				// five slots up to 3DFix at 25.
				if(Sat_signal_count == 0){
					gpscount = 0;
					labels[0] = "bad";
					values[0] = 5;
				
					// With no strong satellite the search dialog is hidden, so the chart showing
					// only the bad level stays visible.
					if(prodialog.isShowing())
					{
						prodialog.dismiss();
					}
					
				count ++;
				}
				else if (Sat_signal_count == 1 || Sat_signal_count == 2) {
					labels[0] = "bad";
					values[0] = 5;
					labels[1] = "poor";
					values[1] = 10;
					count ++;
					
				}
				// This check starts a new if chain, so the branches for three or more satellites
				// below run only on reports where count is not 30. After 30 weak reports, count
				// goes back to 0 and the advice dialog appears. If an earlier alert is still
				// showing, the method returns here instead, before DrawGraph, and the previous
				// chart stays.
				if(count == 30){
					count = 0;
					if (alert != null) {
						  if (alert.isShowing()) {
							 return;
						    }
					}
					
					  Dialog = new AlertDialog.Builder(GraphActivity.this );
					Dialog.setTitle("Signals are weak under roof.come out of roof to get location");
				
					Dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
						
							dialog.dismiss();
							return;
										
						}
					});
					alert = Dialog.create();
					alert.show();
				}
				else if(Sat_signal_count == 3){
				
					labels[0] = "bad";
					values[0] = 5;
					labels[1] = "poor";
					values[1] = 10;
					labels[2] = "good";
					values[2] = 15;
							
					// Three strong satellites still add to the weak streak, but here the increment
					// comes after the 30 check, so the new count is tested on the next report.
					count++;
					System.out.println("COUNT VALUE " + count);
				
				
				}
			 else if ( Sat_signal_count == 4 || Sat_signal_count == 5 ){
				 	// Four or more strong satellites end the weak streak and show the "Searching
				 	// for location" dialog while a fix accurate enough is awaited.
				 	count = 0;
					labels[0] = "bad";
					values[0] = 5;
					labels[1] = "poor";
					values[1] = 10;
					labels[2] = "good";
					values[2] = 15;
			        labels[3] = "excellent";
			        values[3] = 20;
					Log.i("Excellect","Excellent");
					
					System.out.println("COUNT VALUE " + count);
					if (!prodialog.isShowing())
					{
				openprogressdialogue();
					}
			}
	
			else if ( Sat_signal_count >= 6)
			{
				count = 0;
				labels[0] = "bad";
				values[0] = 5;
				labels[1] = "poor";
				values[1] = 10;
				labels[2] = "good";
				values[2] = 15;
				labels[3] = "excellent";
				values[3] = 20;
				labels[4] = "3DFix";
				values[4] = 25;	
				System.out.println("COUNT VALUE " + count);
				
		        Log.i("3dfix",labels[4]);
		        if(!prodialog.isShowing()){
				openprogressdialogue();			
				}			
			}
			
		DrawGraph();
			
	}
	
	/**
	 * Rebuilds the whole chart on each call from labels, values and INView: one series of five
	 * bars at x 0 to 4, with the level names under them, replacing whatever view chartLayout held.
	 */
	private void DrawGraph() {
		text.setText("Satellite Views"+INView);
		XYSeries xyseries = new XYSeries("Signals");
		XYSeries xyseries1 = new XYSeries("good");
		  for(int i=0;i<labels.length;i++)
		    	xyseries.add(i, values[i]);
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		  dataset.addSeries(xyseries);
		  
		  //Now we create the renderer
		  XYSeriesRenderer Renderer = new XYSeriesRenderer();
		  Renderer.setPointStyle(PointStyle.CIRCLE);
		  Renderer.setFillPoints(true);
		  Renderer.setLineWidth(.2f);
		  Renderer.setDisplayChartValues(true);
		  // colour the bars after the highest signal level reached
		  for(int i=0;i<values.length;i++)
		    {
		    	// Worked example: for values 5,10,15,0,0 the loop sets colours 0 to 2 in turn,
		    	// then at i=3 the zero selects color[2] (orange) and stops. With all five set it
		    	// ends on color[4]; with values[0] at 0 it uses color[0].
		    	double val = values[i];
		    	Log.i("values",""+val);
		    	if (val != 0)
		    	{
		    		
		    		// A single renderer colours every bar, so each setColor overwrites the
		    		// previous one and only the last call counts.
		    		Renderer.setColor(color[i]);
		    	}
		    	else
		    	{
		    		if(i==0)
		    		{
		    			Renderer.setColor(color[i]);
		    		}
		    		else
		    		{
		    			Renderer.setColor(color[i-1]);
		    		}
		    		break;
		    	}
		    }
		  XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
		   // Zero numeric X labels hide the 0 to 4 positions, so only the level names added below
		   // appear.
		   multiRenderer.setXLabels(0);
		   multiRenderer.setYAxisMax(MAX_YAXIS);
		   
		   multiRenderer.setAxisTitleTextSize(15);
		   multiRenderer.setYTitle(YTitle);
		   multiRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		  
		    multiRenderer.setShowGrid(true);
		    multiRenderer.setGridColor(Color.BLACK);
		    multiRenderer.setAxesColor(Color.BLACK);
		    multiRenderer.setMarginsColor(Color.parseColor("#ffffff"));
		    multiRenderer.setLabelsColor(Color.BLACK);
		    multiRenderer.setXLabelsColor(Color.BLACK);
		    multiRenderer.setYLabelsColor(0, Color.BLACK);
		    multiRenderer.setPanEnabled(true, false);
		    multiRenderer.setZoomButtonsVisible(false);
		    multiRenderer.setZoomEnabled(true, false);
		    multiRenderer.setClickEnabled(true);
		    multiRenderer.setBarSpacing(0.5);
		    multiRenderer.setApplyBackgroundColor(true);
		    multiRenderer.setBackgroundColor(Color.parseColor("#E0E0E0"));
		    
		    
		    // Slots above the reached level get a null label and a bar of 0.
		    for(int i=0;i<labels.length;i++)
		    	multiRenderer.addXTextLabel(i, labels[i]);
		   
		    multiRenderer.addSeriesRenderer(Renderer);
		    mChartView = ChartFactory.getBarChartView(this, dataset, multiRenderer, BarChart.Type.DEFAULT);
		    // Clearing the layout first keeps only the newest chart view in it.
		    chartLayout.removeAllViews();
		    chartLayout.addView(mChartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		    
		  
	}



	private class gpsLocationListener implements LocationListener {
	
	@Override
		public void onLocationChanged(Location location) {
		
		Log.i("Location",location.toString());
			
		// A fix is accepted when its accuracy radius in metres is at or below acc_value. Worse
		// fixes are ignored and the search continues.
		if(location.getAccuracy() <= acc_value)
		{
			if (prodialog != null && prodialog.isShowing()) {
				prodialog.dismiss();
			}
			
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			accuracy = location.getAccuracy();
			
			// Removing both listeners stops further status reports from redrawing the chart or
			// reopening the progress dialog behind the success dialog.
			Loc_man.removeGpsStatusListener(Gps_Satellite_status);
			Loc_man.removeUpdates(gpsLocationListener);
			AlertDialogue("Successfully location is Tagged...");
		}
		
	}
	@Override
		public void onProviderDisabled(String provider) { }

	@Override
		public void onProviderEnabled(String provider) {

	}

	@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		
		}
	}
	private class GPSStatusListner implements GpsStatus.Listener {

	@Override
	public void onGpsStatusChanged(int event) {

		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i("GpsStatus", "GPS_EVENT_STARTED");
				labels[0] = "bad";
				values[0] = 5;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				Gps_ON = true;
				gpsFix = true;
				Log.i("GpsStatus", "GPS_EVENT_FIRST_FIX");
				
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Log.i("GpsStatus", "GPS_EVENT_SATELLITE_STATUS");
				
				// Every satellite status report recounts the satellites and redraws the chart.
				updateSats();	
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i("GpsStatus", "GPS_EVENT_STOPPED");	
			
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both listeners so callbacks stop once the activity is gone, including when
		// no fix was accepted.
		Loc_man.removeGpsStatusListener(Gps_Satellite_status);
		 Loc_man.removeUpdates(gpsLocationListener);
		if(prodialog != null && prodialog.isShowing())
		{
			prodialog.dismiss();
		}
		
	}
	
	/**
	 * The result is sent only from the OK button, so a fix is broadcast only after the user
	 * confirms the message.
	 */
	private void AlertDialogue(String msg) {
		
		IDialog = new AlertDialog.Builder(GraphActivity.this);
		IDialog.setTitle("Attention");
		IDialog.setMessage(msg);

		IDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				INView ="0";
				
				// The broadcast is limited to this app's package. Receivers read LAT, LNG and ACC
				// as double extras.
				Intent intent = new Intent("LATLNG");
				intent.setPackage(getPackageName());
				intent.putExtra("LAT", latitude);
				intent.putExtra("LNG", longitude);
				intent.putExtra("ACC", accuracy);
				sendBroadcast(intent);
				finish();
			}
		});
		IDialog.show();

		}

	/**
	 * Each call shows the dialog and queues another close message on closeHandler, due 50000 ms
	 * later.
	 */
	private void openprogressdialogue() {
		
		Log.i("LoginActivity- progress","Displayed progress dialog ");
		prodialog.show();
		closeHandler.sendEmptyMessageDelayed(0, 50000);
	}
}
