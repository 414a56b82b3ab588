/*
 * Shows a Google Map with the device's GPS position and measures straight-line distance, either
 * from that position to a target point or between two chosen points, drawing markers, a red line
 * and a midpoint label in yards, metres or feet. onCreate and onResume read the mode, map type,
 * help, unit and ad-timing values from the default SharedPreferences. initialize checks Play
 * Services and then wires up the layout, the GPS listener and the banner ad. Each GPS fix reaches
 * onLocationChanged, which updates the shared Location fields and calls showMarkers to clear and
 * redraw the map; a latitude of exactly 0.0 marks any of those Locations as not yet set.
 * Long-presses move points, settings dialogs rewrite preferences and redraw, and because onPause
 * and some redraws remove GPS updates, several paths call requestLocationUpdates again.
 */
package com.pellavan.mygpsdistance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is its own GPS LocationListener, so registering and removing updates always passes
 * this, and onLocationChanged runs on the main thread alongside the UI code.
 */
public class MapViewActivity extends FragmentActivity implements LocationListener {
	
	/**
	 * Log tag prefix; the inner adListener declares its own CLASSNAME that hides this one.
	 */
	private static final String CLASSNAME = MapViewActivity.class.getSimpleName();
	
	/**
	 * Ad container whose visibility adjustLayout sets; it is null until initializeAd runs, and
	 * onConfigurationChanged checks for that.
	 */
	private RelativeLayout m_pageAd = null;
	/**
	 * Held only between building the request and handing it to loadAd, then set back to null.
	 */
	private AdRequest m_adRequest = null;
    private AdView m_adView = null;
    
	/**
	 * Stays null until setUpMapIfNeeded obtains it; showMarkers and onLocationChanged use it
	 * without a null check, so they run only after a setup path has called setUpMapIfNeeded.
	 */
	private GoogleMap m_map;
    /**
     * Visible or gone according to m_helpMode; its text follows the current mode.
     */
    private TextView m_helpText;
    /**
     * Only one of these rows is shown, chosen by m_mode.
     */
    private TableRow m_rowMyLocationToTarget, m_rowOneToAnother;
    private Button m_refreshButton, m_oneButton, m_anotherButton;
    
	/**
	 * Set in initializeLayout; stays null if Play Services is missing, which is why
	 * removeLocationUpdates checks it.
	 */
	private LocationManager m_locationManager;
	
	/**
	 * Created empty in initialize, so each starts at latitude 0.0; every "is it set" test in this
	 * class compares latitude with 0.0, and a real point on the equator would be read as unset.
	 */
	private Location m_myLocation, m_oneLocation, m_anotherLocation, m_targetLocation;
	
	/**
	 * Default SharedPreferences, holding the keys mode, mapType, helpMode, unit, adDate and
	 * returnFromAd.
	 */
	private SharedPreferences m_pref; 
	/**
	 * m_adShow is 1 to allow the ad and 0 to hide it; m_adDate is a count of whole hours since the
	 * epoch; m_setOneorAnother holds the view id of the One or Another button, whichever point a
	 * long-press moves.
	 */
	private int m_adDate, m_adShow, m_unit, m_mapType, m_mode, m_helpMode, m_setOneorAnother;
	/**
	 * One-shot flag set by Refresh; the next fix after the first recentres the camera and clears
	 * it.
	 */
	private boolean m_refresh;
	/**
	 * State of the open radio dialog, kept in fields so its anonymous listeners can read and
	 * change it: which setting it edits, the index first shown, and the index now picked.
	 */
	int m_id, m_choice, m_new_choice;

		
	/**
	 * Reads the stored settings before initialize, because initializeLayout picks the visible row
	 * and help text from m_mode and m_helpMode.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_map_view);
	
		// Shared with DialogRadio and adListener, which write settings and the ad hour back
		// through it.
		m_pref = PreferenceManager.getDefaultSharedPreferences(this);
		
    	m_adShow = 1;
		// Milliseconds since the epoch divided by 3600000 gives whole hours since the epoch, the
		// same unit onAdLeftApplication stores in adDate.
		int hrsToday = (int) (Calendar.getInstance().getTimeInMillis() / 3600000L);
		// The default of 25 hours back makes the gap larger than 1 on a first run, so the ad stays
		// allowed.
		m_adDate = m_pref.getInt("adDate", hrsToday - 25);
		Log.i("ad", "m_adDate: " + Integer.toString(m_adDate) + ", today: " + Integer.toString(hrsToday));
		// Worked: adDate 480000 and now 480001 gives a gap of 1, so the ad is hidden; now 480002
		// gives 2 and it shows. abs also hides it when the clock has moved back by one hour or
		// less.
		if (Math.abs(hrsToday - m_adDate) <= 1) {
			// no ad should be shown within 1 hour
			Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": hide ad");
			m_adShow = 0;
		}
		
		// Each default comes from an integer resource; the stored value is later compared with the
		// same resources, so the keys hold resource values, not dialog indexes.
		m_mode = m_pref.getInt("mode", this.getResources().getInteger(R.integer.myLocationToTargetManual));
		m_mapType = m_pref.getInt("mapType", this.getResources().getInteger(R.integer.satellite));
		m_helpMode = m_pref.getInt("helpMode", this.getResources().getInteger(R.integer.show));
		m_unit = m_pref.getInt("unit", this.getResources().getInteger(R.integer.yard));
		
		initialize();		
	}
	
	/**
	 * GPS updates are removed and the ad view is paused and destroyed before the superclass call;
	 * m_adView is nulled so nothing reuses the destroyed view.
	 */
	@Override
	protected void onDestroy() {
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		removeLocationUpdates();
		if (m_adView != null) {
			m_adView.pause();			
			m_adView.destroy();
			m_adView = null; 
		}
		super.onDestroy();
	}
	
	/**
	 * Mirrors onResume: GPS updates and the ad are paused here, and onResume restarts both and
	 * sets keep-screen-on again.
	 */
	@Override
	protected void onPause() {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		removeLocationUpdates();
		
		if (m_adView != null) {
			m_adView.pause();
		}
		
		super.onPause();
		
		// cancel to keep the screen on
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	@Override
	protected void onResume() {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		super.onResume();	
		
		// Without Play Services nothing is re-initialised or registered; initialize already showed
		// the warning dialog.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": " + getResources().getString(R.string.google_service_not_supported));		
		}
		else {	
			// The ad hour and all settings are read again because onAdLeftApplication and the
			// settings dialogs may have written new values while the activity was in the
			// background.
			m_adShow = 1;
			int hrsToday = (int) (Calendar.getInstance().getTimeInMillis() / 3600000L);
			m_adDate = m_pref.getInt("adDate", hrsToday - 25);
			Log.i("ad", "m_adDate: " + Integer.toString(m_adDate) + ", today: " + Integer.toString(hrsToday));
			
			if (Math.abs(hrsToday - m_adDate) <= 1) {			
				// no ad should be shown within 1 hours
				Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": hide ad");
				m_adShow = 0;
			}
	
			m_mode = m_pref.getInt("mode", this.getResources().getInteger(R.integer.myLocationToTargetManual));
			m_mapType = m_pref.getInt("mapType", this.getResources().getInteger(R.integer.satellite));
			m_helpMode = m_pref.getInt("helpMode", this.getResources().getInteger(R.integer.show));
			m_unit = m_pref.getInt("unit", this.getResources().getInteger(R.integer.yard));
			
			// A null row means initialize stopped at the Play Services check in onCreate, so the
			// full setup is retried now that the check passed.
			if (m_rowMyLocationToTarget == null) {
				// layout has not been initialized yet
				initialize();		
			}			
			
			// Setting GONE then VISIBLE leaves the row visible while requesting a fresh layout
			// pass, so the row settles after the ad area may have changed size.
			if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
					m_mode == this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
				m_rowMyLocationToTarget.setVisibility(View.GONE);
				m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
			}
			else if (m_mode == this.getResources().getInteger(R.integer.oneToAnother)) {
				m_rowOneToAnother.setVisibility(View.GONE);
				m_rowOneToAnother.setVisibility(View.VISIBLE);
			}
			
			if (m_helpMode == this.getResources().getInteger(R.integer.show))
				m_helpText.setVisibility(View.VISIBLE);
			else
				m_helpText.setVisibility(View.GONE);
																	
			// Re-registers GPS, which onPause removed; while GPS stays off this call registers
			// nothing.
			requestLocationUpdates();
			
			// initializeAd is needed when initialize ran here for the first time or left no ad
			// view; otherwise the existing view is resumed.
			if (m_adView != null) {
				Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": resuming Ad");
				m_adView.resume();
			}
			else
				initializeAd();
			
			// to keep the screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Every place that needs fixes again calls this: onResume, the settings dialog, the return
	 * from location settings and a map long-press. It also sets up the map the first time GPS is
	 * found on.
	 */
	void requestLocationUpdates() {
    	
    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
    	
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedRequired(false);
		
		// Only the GPS provider is used. With GPS off nothing is registered and the map is not set
		// up, so m_map stays null until a later call finds GPS on or Refresh is pressed. A minTime
		// and minDistance of 0 deliver every fix. m_locationManager must already be set by initializeLayout.
		if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": GPS enabled");
			m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			setUpMapIfNeeded();
		}
	}
	
	/**
	 * Called from onPause, onDestroy, showMarkers and onLocationChanged; removing a listener that
	 * is not registered is harmless.
	 */
	void removeLocationUpdates() {
    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		if (m_locationManager != null) {
			m_locationManager.removeUpdates(this);
		}
	}
		
	/**
	 * The screen turns without a restart here, so only the ad visibility is recomputed for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
	    super.onConfigurationChanged(newConfig);

		// m_pageAd is still null when initialize stopped at the Play Services check.
		if (m_pageAd != null)
			adjustLayout(newConfig.orientation);	        
	}
	
	/**
	 * On failure it shows a warning dialog and leaves every view, Location and manager field null;
	 * onResume checks m_rowMyLocationToTarget and calls this again.
	 */
	private void initialize() {

		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": " + getResources().getString(R.string.google_service_not_supported));			
							
			ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );		
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
	
			alertBuilder
				.setMessage(R.string.google_service_not_supported)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
					}
				});
			AlertDialog alert = alertBuilder.create();
			
			alert.setTitle(R.string.warning);
			alert.setIcon(R.drawable.warning);			
			alert.show();
		}
		else {
			// New Locations start at latitude and longitude 0.0, the unset marker that
			// onLocationChanged and showMarkers test; the provider strings are only labels.
			m_myLocation = new Location("My Location");
			m_oneLocation = new Location("One Location");
			m_anotherLocation = new Location("Another Location");
	    	m_targetLocation = new Location("Target Location");
			
			// Layout comes first because initializeAd, through the ad listener, toggles the row
			// fields set here.
			initializeLayout(); 

			initializeAd();
		}
	}

	/**
	 * Binds every button to buttonClickListener, shows the row and help text for the current mode,
	 * then gets the LocationManager and either registers GPS or asks the user to enable location.
	 */
	private void initializeLayout() {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		Button button = findViewById(R.id.buttonGoto1);
		button.setOnClickListener(buttonClickListener);
		button = findViewById(R.id.buttonGoto2);
		button.setOnClickListener(buttonClickListener);
				
		button = findViewById(R.id.buttonSetting1);
		button.setOnClickListener(buttonClickListener);
		button = findViewById(R.id.buttonSetting2);
		button.setOnClickListener(buttonClickListener);
		
		// These rows start hidden in the layout as far as this code shows, since only the one for
		// the current mode is made visible below.
		m_rowOneToAnother = findViewById(R.id.rowOneToAnother);
		m_rowMyLocationToTarget = findViewById(R.id.rowMyLocationToTarget);
		
		m_refreshButton = findViewById(R.id.buttonRefresh);
		m_refreshButton.setOnClickListener(buttonClickListener);
		
		m_oneButton = findViewById(R.id.buttonOne);
		m_oneButton.setOnClickListener(buttonClickListener);
		
		m_anotherButton = findViewById(R.id.buttonAnother);
		m_anotherButton.setOnClickListener(buttonClickListener);
		
		m_helpText = findViewById(R.id.textHelp);
		
	    if (m_helpMode == this.getResources().getInteger(R.integer.show))
	    		m_helpText.setVisibility(View.VISIBLE);
	    else
	    		m_helpText.setVisibility(View.GONE);		 	    	
	    
		// In two-point mode the One button starts selected and highlighted, so the first
		// long-press moves the One point.
		if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
				m_mode == this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
			m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
        	m_helpText.setText(R.string.help_my_location_to_target);
		}
		else if (m_mode == this.getResources().getInteger(R.integer.oneToAnother)) {
	    		m_rowOneToAnother.setVisibility(View.VISIBLE);
	        	m_helpText.setText(R.string.help_one_to_another);
	        	m_setOneorAnother = R.id.buttonOne;
	        	
	        	m_oneButton.setBackgroundColor(getResources().getColor(R.color.orange_transparent));
	        	m_anotherButton.setBackgroundColor(getResources().getColor(R.color.lightgray_transparent));
		}

		// The manager must be assigned before requestLocationUpdates, which uses it without a null
		// check.
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			
			ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );		
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);

			alertBuilder
				.setMessage(R.string.location_service_setting)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.dismiss();
		    				// The request code brings control back to onActivityResult, which
		    				// tries requestLocationUpdates again once the user leaves the settings
		    				// screen.
		    				startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), MapViewActivity.this.getResources().getInteger(R.integer.locationSourceSetting));
		    			}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
		    				dialog.dismiss();
					}
			 	});
			AlertDialog alert = alertBuilder.create();
				
			alert.setTitle(getResources().getString(R.string.location_service_disabled));
			alert.setIcon(R.drawable.warning);			
			alert.show();
		}
		else {
			// With GPS already on, updates are registered and the map is set up at once.
			Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": GPS enabled");
			requestLocationUpdates();				
		}
	}
	
	/**
	 * Looks up the ad container and banner, starts a load, attaches the listener that hides the
	 * banner until a load succeeds, then sets container visibility for the current orientation.
	 */
	private void initializeAd() {
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		m_pageAd = findViewById(R.id.pageAd);

		m_adRequest = new AdRequest.Builder().build();

		// Load Ad for Ad Requests
		m_adView = findViewById(R.id.adView);
		m_adView.loadAd(m_adRequest);
		m_adRequest = null;

		// The listener's constructor hides the banner right away, and onAdLoaded decides whether
		// it shows.
		m_adView.setAdListener(new adListener(this, m_adView));
		
		adjustLayout(this.getResources().getConfiguration().orientation);		
	}
	
	/**
	 * Portrait shows the container only while m_adShow is 1; landscape always hides it, whatever
	 * m_adShow holds.
	 */
	private void adjustLayout(int orientation) {
		
		Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (m_adShow == 1) 
		    		m_pageAd.setVisibility(View.VISIBLE);
			else
		    		m_pageAd.setVisibility(View.GONE);
	    }
	    else {
    		m_pageAd.setVisibility(View.GONE);
	    }		
	}
		
	/**
	 * Item positions in settings are the case numbers below, so reordering the array means
	 * renumbering the cases.
	 */
	private void DialogMenu() {

		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		final CharSequence[] settings = {
				getResources().getString(R.string.mode_settings), 
				getResources().getString(R.string.map_type_settings), 
				getResources().getString(R.string.help_settings),
				getResources().getString(R.string.unit_settings),
				getResources().getString(R.string.about)};
				
		ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
		
		// Cases 0 to 3 open DialogRadio for one setting; case 4 starts HelpActivity with the about
		// code in both the extra and the request code.
		alertBuilder.setItems(settings, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	Intent intent;
		    		
		        switch (item) {
		        	case 0:
			    		dialog.dismiss();		        		
		                DialogRadio(MapViewActivity.this.getResources().getInteger(R.integer.modeSettings));
		                break;
		            case 1:
			    		dialog.dismiss();		        		
		                DialogRadio(MapViewActivity.this.getResources().getInteger(R.integer.mapTypeSettings));
		                break;
		            case 2:
			    		dialog.dismiss();		        		
		                DialogRadio(MapViewActivity.this.getResources().getInteger(R.integer.helpSettings));
		                break;
		            case 3:
			    		dialog.dismiss();		        		
		                DialogRadio(MapViewActivity.this.getResources().getInteger(R.integer.unitSettings));
		                break;
		            case 4:
			    		dialog.dismiss();		        		
		            		intent = new Intent(MapViewActivity.this, HelpActivity.class);
		            		intent.putExtra("requestCode", MapViewActivity.this.getResources().getInteger(R.integer.about));
					startActivityForResult(intent, MapViewActivity.this.getResources().getInteger(R.integer.about));                
					break;
		        }
		    }
		});
		alertBuilder			
			.setTitle(R.string.action_settings)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
		    			dialog.dismiss();
				}
		 	});
		AlertDialog alert = alertBuilder.create();		
		alert.show();
	}
	
	/**
	 * Only key-down events are handled, so Menu opens the settings list once per press, not again
	 * on key-up.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU:
					DialogMenu();
					return true;
				case KeyEvent.KEYCODE_BACK:
					// Back finishes the activity directly and returns true so the superclass never
					// sees the key.
					finish();
					return true;
			}
		}
		// Every other key, and every key-up, goes through normal dispatch.
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Opens a single-choice dialog for the setting named by id, pre-selecting the stored value and
	 * applying the new one only when OK is pressed with a different pick.
	 */
	private void DialogRadio(int id) {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		// Array positions are the indexes the OK handler switches on: modes run manual, auto,
		// two-point; types roadmap, satellite; helps show, hide.
		final CharSequence[] modes = {
				getResources().getString(R.string.my_location_to_target_manual), 
				getResources().getString(R.string.my_location_to_target_auto), 
				getResources().getString(R.string.one_to_another)};
		
		final CharSequence[] types = {
				getResources().getString(R.string.roadmap), 
				getResources().getString(R.string.satellite)};

		final CharSequence[] helps = {
				getResources().getString(R.string.show), 
				getResources().getString(R.string.hide)};				

		// Index 0 is yards, 1 metres, 2 feet, matching the unit cases in the OK handler.
		final CharSequence[] units = {
				getResources().getString(R.string.yard), 
				getResources().getString(R.string.meter),
				getResources().getString(R.string.ft)};

		// The id is stored in a field so the OK listener, which runs later, knows which setting it
		// is applying.
		m_id = id;
		
		// If the stored value matches none of the branches, m_choice keeps the value from the last
		// dialog.
		if (m_id == this.getResources().getInteger(R.integer.modeSettings)) {
			if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetManual))
				m_choice = 0;
			else if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetAuto))
				m_choice = 1;
			else if (m_mode == this.getResources().getInteger(R.integer.oneToAnother))
				m_choice = 2;
		}
		else if (m_id == this.getResources().getInteger(R.integer.mapTypeSettings)) {
			if (m_mapType == this.getResources().getInteger(R.integer.roadmap))
				m_choice = 0;
			else if (m_mapType == this.getResources().getInteger(R.integer.satellite))
				m_choice = 1;
		}
		else if (m_id == this.getResources().getInteger(R.integer.helpSettings)) {
			if (m_helpMode == this.getResources().getInteger(R.integer.show))
				m_choice = 0;
			else if (m_helpMode == this.getResources().getInteger(R.integer.hide))
				m_choice = 1;
		}
		else if (m_id == this.getResources().getInteger(R.integer.unitSettings)) {
			if (m_unit == this.getResources().getInteger(R.integer.yard))
				m_choice = 0;
			else if (m_unit == this.getResources().getInteger(R.integer.meter))
				m_choice = 1;
			else if (m_unit == this.getResources().getInteger(R.integer.ft))
				m_choice = 2;
		}

		// Starting equal to m_choice means OK without a new pick changes nothing.
		m_new_choice = m_choice;
		
		ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.AlertDialogTheme );		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
		
		if (m_id == this.getResources().getInteger(R.integer.modeSettings)) {
			alertBuilder.setTitle(R.string.mode_settings);
			// Tapping a radio item only records the index; nothing is applied until OK.
			alertBuilder.setSingleChoiceItems(modes, m_choice, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int item) {
			    		m_new_choice = item;
			    	}
			});
		}		
		else if (m_id == this.getResources().getInteger(R.integer.mapTypeSettings)) {
			alertBuilder.setTitle(R.string.map_type_settings);
			alertBuilder.setSingleChoiceItems(types, m_choice, new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int item) {
			    		m_new_choice = item;
			   	}
			});
		}		
		else if (m_id == this.getResources().getInteger(R.integer.helpSettings)) {
			alertBuilder.setTitle(R.string.help_settings);
			alertBuilder.setSingleChoiceItems(helps, m_choice, new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int item) {
			    		m_new_choice = item;
			   	}
			});
		}		
		else if (m_id == this.getResources().getInteger(R.integer.unitSettings)) {
			alertBuilder.setTitle(R.string.unit_settings);
			alertBuilder.setSingleChoiceItems(units, m_choice, new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int item) {
			    		m_new_choice = item;
			   	}
			});
		}		
		// Cancel, Back or a tap outside just dismisses, so the picks in m_new_choice are dropped.
		alertBuilder
			.setCancelable(true)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": Dismiss");
		    						
					// Each branch maps the picked index to the stored resource value, commits it,
					// and updates the matching UI right away.
					if (m_new_choice != m_choice) {
						if (m_id == MapViewActivity.this.getResources().getInteger(R.integer.modeSettings)) {
							switch (m_new_choice) {
								case 0:
									m_mode = MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetManual);
									
									m_helpText.setText(R.string.help_my_location_to_target);
									
									m_rowOneToAnother.setVisibility(View.GONE);
									m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
									
									if (m_targetLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
										// place a default Target Location slightly offset from myLocation
										m_targetLocation.setLatitude(m_myLocation.getLatitude() + 0.0005);
										m_targetLocation.setLongitude(m_myLocation.getLongitude() + 0.0005);
									}
									break;
									
								case 1:
									m_mode = MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetAuto);
									
									m_helpText.setText(R.string.help_my_location_to_target);
									
									m_rowOneToAnother.setVisibility(View.GONE);
									m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
									
									if (m_targetLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
										// place a default Target Location slightly offset from myLocation
										m_targetLocation.setLatitude(m_myLocation.getLatitude() + 0.0005);
										m_targetLocation.setLongitude(m_myLocation.getLongitude() + 0.0005);
									}
									break;
									
								case 2:
									m_mode = MapViewActivity.this.getResources().getInteger(R.integer.oneToAnother);

									m_helpText.setText(R.string.help_one_to_another);

									m_rowMyLocationToTarget.setVisibility(View.GONE);
							    		m_rowOneToAnother.setVisibility(View.VISIBLE);
							    		
							    		// Changing to two-point mode always resets the selection
							    		// to the One point.
							    		m_setOneorAnother = R.id.buttonOne;
							    		
							    		m_oneButton.setBackgroundColor(getResources().getColor(R.color.orange_transparent));
							    		m_anotherButton.setBackgroundColor(getResources().getColor(R.color.lightgray_transparent));
							    		
							    		// Unlike showMarkers, the One point is copied here only
							    		// when myLocation is already known, so both stay unset
							    		// before the first fix.
							    		if (m_oneLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
												// default One Location is myLocation
												m_oneLocation.set(m_myLocation);								    		
							    		}
							    		if (m_anotherLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
							    			// place a default Another Location slightly offset from myLocation
											m_anotherLocation.setLatitude(m_myLocation.getLatitude() + 0.0005);
											m_anotherLocation.setLongitude(m_myLocation.getLongitude() + 0.0005);
							    		}
										break;
									
								default:
									break;
							}
							
							// commit writes synchronously, so onResume will read the new mode even
							// when it follows at once.
							SharedPreferences.Editor editor = m_pref.edit();
							editor.putInt("mode", m_mode);		    				
							editor.commit();
	    				
						}						
						else if (m_id == MapViewActivity.this.getResources().getInteger(R.integer.mapTypeSettings)) {					
							// Index 0 is roadmap and 1 satellite, matching the types array.
							switch (m_new_choice) {
								case 0:
									m_mapType = MapViewActivity.this.getResources().getInteger(R.integer.roadmap);
									break;
									
								case 1:
									m_mapType = MapViewActivity.this.getResources().getInteger(R.integer.satellite);
									break;
									
								default:
									break;
							}

							SharedPreferences.Editor editor = m_pref.edit();
							editor.putInt("mapType", m_mapType);		    				
							editor.commit();
	    				
							// Applies to the live map at once, if there is one; setUpMap applies the
							// same mapping when the map is first created.
							if (m_map != null && m_mapType == MapViewActivity.this.getResources().getInteger(R.integer.roadmap)) {
								m_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							}
							else if (m_map != null && m_mapType == MapViewActivity.this.getResources().getInteger(R.integer.satellite)) {
								m_map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							}							
						}							
						else if (m_id == MapViewActivity.this.getResources().getInteger(R.integer.helpSettings)) {					
							switch (m_new_choice) {
								case 0:
									m_helpMode = MapViewActivity.this.getResources().getInteger(R.integer.show);				
									break;
									
								case 1:
									m_helpMode = MapViewActivity.this.getResources().getInteger(R.integer.hide);				
									break;
									
								default:
									break;
							}

							SharedPreferences.Editor editor = m_pref.edit();
							editor.putInt("helpMode", m_helpMode);		    				
							editor.commit();
	    				
							// The help text is shown or hidden at once, besides being stored for
							// the next start.
							if (m_helpMode == MapViewActivity.this.getResources().getInteger(R.integer.show))
				    				m_helpText.setVisibility(View.VISIBLE);
							else
				    				m_helpText.setVisibility(View.GONE);
						}							
						else if (m_id == MapViewActivity.this.getResources().getInteger(R.integer.unitSettings)) {					
							switch (m_new_choice) {
								case 0:
									m_unit = MapViewActivity.this.getResources().getInteger(R.integer.yard);				
									break;
									
								case 1:
									m_unit = MapViewActivity.this.getResources().getInteger(R.integer.meter);				
									break;
									
								case 2:
									m_unit = MapViewActivity.this.getResources().getInteger(R.integer.ft);				
									break;
									
								default:
									break;
							}

							// Only the stored unit changes here; the distance label picks it up in
							// the showMarkers call below.
							SharedPreferences.Editor editor = m_pref.edit();
							editor.putInt("unit", m_unit);		    				
							editor.commit();
							Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + "unit: " + Integer.toString(m_unit));				
						}
						
						// Redraw first, then re-register GPS, because showMarkers stops updates in
						// manual and one-to-another modes. With GPS off at start there is no map yet
						// to redraw.
						if (m_map != null)
							showMarkers();				
						// Called even without a visible change, so updates come back if the redraw
						// removed them.
						requestLocationUpdates();				
					}	    					
					// OK always closes the dialog, whether or not anything changed.
					dialog.dismiss();
				}
		 	})
		 	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
		    			dialog.dismiss();
				}
			});
		AlertDialog alert = alertBuilder.create();
			
		alert.show();
	}
	
	/**
	 * Only the return from location settings acts; the measure and about codes are just logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the user has turned GPS on, this registers updates and sets up the map; if not,
		// nothing happens until the next onResume.
		if (requestCode == this.getResources().getInteger(R.integer.locationSourceSetting)) {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": locationSourceSetting");
			
			requestLocationUpdates();		
		}
		else if (requestCode == this.getResources().getInteger(R.integer.measure)) {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": measure");						
		}
		else if (requestCode == this.getResources().getInteger(R.integer.about)) {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": about");						
			
		}
	}
	
	/**
	 * Obtains the map from the {@link SupportMapFragment} and calls {@link #setUpMap()} once,
	 * as long as {@link #m_map} has not been instantiated yet.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (m_map == null) {
			// Try to obtain the map from the SupportMapFragment. 
			m_map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (m_map != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Clears the map and redraws every marker, the line and the distance label from the current
	 * Location fields; it needs m_map to be non-null.
	 */
	private void showMarkers() {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		// Both my-location modes draw the same way; they differ only in whether GPS updates stop
		// after the redraw.
		if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
				m_mode == this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
			// Manual mode freezes the position after each redraw; the next requestLocationUpdates
			// call starts fixes again.
			if (m_mode == this.getResources().getInteger(R.integer.myLocationToTargetManual))
				removeLocationUpdates();
			
			// clear also removes the "Finding" placeholder added in setUpMap.
			m_map.clear();
			
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon( BitmapDescriptorFactory.fromResource(R.drawable.persons));
			markerOptions.position(new LatLng(m_myLocation.getLatitude(), m_myLocation.getLongitude()));
			m_map.addMarker(markerOptions).showInfoWindow();
			
			// Fills in a default target when none is set. Worked: 0.0005 degrees of latitude is
			// about 56 m (1 degree is about 111.2 km). The longitude part shrinks with
			// cos(latitude), so at 45 degrees the point lands about 56 m north and 39 m east.
			// Before the first fix the target stays empty, as in the mode settings, so the check
			// below skips it.
			if (m_targetLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
				// place a default Target Location slightly offset from myLocation
				m_targetLocation.setLatitude(m_myLocation.getLatitude() + 0.0005);
				m_targetLocation.setLongitude(m_myLocation.getLongitude() + 0.0005);
			}
						
			// The target is drawn only once it is set, so before the first fix only the position
			// marker appears.
			if (m_targetLocation.getLatitude() != 0.0) {			
				MarkerOptions markerOptionsOne = new MarkerOptions();
				markerOptionsOne.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_orange_plus));
				markerOptionsOne.position(new LatLng(m_targetLocation.getLatitude(), m_targetLocation.getLongitude()));
				m_map.addMarker(markerOptionsOne).showInfoWindow();
					
				// distanceTo returns metres; metres need no factor. Worked: 100 m becomes 109.36
				// yd with 1.0936133, or 328.08 ft with 3.2808399.
				double distance = m_targetLocation.distanceTo(m_myLocation);
				if (m_unit == this.getResources().getInteger(R.integer.yard)) {
					distance *= 1.0936133;
				}
				else if (m_unit == this.getResources().getInteger(R.integer.ft)) {
					distance *= 3.2808399;
				}

				LatLng latLngStart = new LatLng(m_myLocation.getLatitude(), m_myLocation.getLongitude());
				LatLng latLngEnd = new LatLng(m_targetLocation.getLatitude(), m_targetLocation.getLongitude());				
				// A 5-pixel red straight segment between the two points.
				PolylineOptions line = new PolylineOptions().add(latLngStart, latLngEnd).width(5).color(getResources().getColor(R.color.red));
				m_map.addPolyline(line);
			
				MarkerOptions markerOptions3 = new MarkerOptions();

				// Locale.US keeps the decimal point a dot on any device; for example 109.3613 with
				// yards gives "109.36 yd".
				String strDistance = String.format(Locale.US, "%.2f", distance);
				if (m_unit == this.getResources().getInteger(R.integer.yard))
					strDistance += " yd";
				else if (m_unit == this.getResources().getInteger(R.integer.meter))
					strDistance += " m";
				else if (m_unit == this.getResources().getInteger(R.integer.ft))
					strDistance += " ft";
				
				markerOptions3.title(strDistance);					
							
				// Midpoint by plain averaging of coordinates. Worked: (10.0, 20.0) and (10.001,
				// 20.001) give (10.0005, 20.0005). It is not the great-circle midpoint, but over
				// short spans the gap is tiny.
				double midlat = (latLngStart.latitude + latLngEnd.latitude) / 2.0;
				double midlng = (latLngStart.longitude + latLngEnd.longitude) / 2.0;
				markerOptions3.icon(BitmapDescriptorFactory.fromResource(R.drawable.tr_dot));
				markerOptions3.position(new LatLng(midlat, midlng));
				// The map shows only one info window at a time, so opening this one last leaves
				// the distance label showing rather than the point markers' windows.
				m_map.addMarker(markerOptions3).showInfoWindow();

				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": " + "Latitude  : " + m_targetLocation.getLatitude() + " Longitude: " + m_targetLocation.getLongitude() + " distance: " + distance);
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": " + "Latitude  : " + m_myLocation.getLatitude() + " Longitude: " + m_myLocation.getLongitude() + " distance: " + distance);				
			}
			else
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": " + "Latitude" + m_myLocation.getLatitude() + " Longitude: " + m_myLocation.getLongitude());			
		}
		else if (m_mode == this.getResources().getInteger(R.integer.oneToAnother)) {	

			// Two-point mode always stops GPS after a redraw, so both points and the position
			// marker stay fixed until something calls requestLocationUpdates.
			removeLocationUpdates();
			m_map.clear();
			
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.icon( BitmapDescriptorFactory.fromResource(R.drawable.persons));
			markerOptions.position(new LatLng(m_myLocation.getLatitude(), m_myLocation.getLongitude()));
			m_map.addMarker(markerOptions).showInfoWindow();
									
			// With no fix yet this copies an unset myLocation, so the One point stays at latitude
			// 0.0 and is not drawn.
			if (m_oneLocation.getLatitude() == 0.0) {
				// set default One Location to myLocation
				// in case One Location is not available
				m_oneLocation.set(m_myLocation);
			}
			if (m_anotherLocation.getLatitude() == 0.0 && m_myLocation.getLatitude() != 0.0) {
				// place a default Another Location slightly offset from myLocation
				// in case Another Location is not available
				m_anotherLocation.setLatitude(m_myLocation.getLatitude() + 0.0005);
				m_anotherLocation.setLongitude(m_myLocation.getLongitude() + 0.0005);
			}
			
			// Each point gets its own marker when set: blue for One, green for Another.
			if (m_oneLocation.getLatitude() != 0.0) {
				MarkerOptions markerOptionsTwo = new MarkerOptions();
				markerOptionsTwo.icon( BitmapDescriptorFactory.fromResource(R.drawable.marker_blue_plus));
				markerOptionsTwo.position(new LatLng(m_oneLocation.getLatitude(), m_oneLocation.getLongitude()));
				m_map.addMarker(markerOptionsTwo).showInfoWindow();
			}
			
			if (m_anotherLocation.getLatitude() != 0.0) {
				MarkerOptions markerOptionsThree = new MarkerOptions();
				markerOptionsThree.icon( BitmapDescriptorFactory.fromResource(R.drawable.marker_green_plus));
				markerOptionsThree.position(new LatLng(m_anotherLocation.getLatitude(), m_anotherLocation.getLongitude()));
				m_map.addMarker(markerOptionsThree).showInfoWindow();
			}
			
			// The line and label appear only when both points are set; the units work as in the
			// my-location branch.
			if (m_oneLocation.getLatitude() != 0.0 && m_anotherLocation.getLatitude() != 0.0) {
				double distance = m_anotherLocation.distanceTo(m_oneLocation);
				if (m_unit == this.getResources().getInteger(R.integer.yard)) {
					distance *= 1.0936133;
				}
				else if (m_unit == this.getResources().getInteger(R.integer.ft)) {
					distance *= 3.2808399;
				}

				LatLng latLngStart = new LatLng(m_oneLocation.getLatitude(), m_oneLocation.getLongitude());
				LatLng latLngEnd = new LatLng(m_anotherLocation.getLatitude(), m_anotherLocation.getLongitude());
								
				PolylineOptions line = new PolylineOptions().add(latLngStart, latLngEnd).width(5).color(getResources().getColor(R.color.red));
				m_map.addPolyline(line);
				
				MarkerOptions markerOptions4 = new MarkerOptions();
				
				String strDistance = String.format(Locale.US, "%.2f", distance);
				if (m_unit == this.getResources().getInteger(R.integer.meter))
					strDistance += " m";
				else if (m_unit == this.getResources().getInteger(R.integer.yard))
					strDistance += " yd";
				else if (m_unit == this.getResources().getInteger(R.integer.ft))
					strDistance += " ft";
									
				markerOptions4.title(strDistance);				
				double midlat = (latLngStart.latitude + latLngEnd.latitude) / 2.0;
				double midlng = (latLngStart.longitude + latLngEnd.longitude) / 2.0;
				markerOptions4.icon(BitmapDescriptorFactory.fromResource(R.drawable.tr_dot));
				markerOptions4.position(new LatLng(midlat, midlng));
				m_map.addMarker(markerOptions4).showInfoWindow();

				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + "Latitude  : " + m_oneLocation.getLatitude() + " Longitude: " + m_oneLocation.getLongitude() + " distance: " + distance);
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + "Latitude  : " + m_anotherLocation.getLatitude() + " Longitude: " + m_anotherLocation.getLongitude() + " distance: " + distance);				
			}
		}
	}
	
	/**
	 * Applies the stored map type, turns on the map's own location layer and controls, and
	 * installs the long-press and marker-click handlers; it runs once, when setUpMapIfNeeded first
	 * gets the map.
	 */
	private void setUpMap() {
		
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		// Only these two stored values change the type; any other leaves the map's default.
		if (m_mapType == this.getResources().getInteger(R.integer.roadmap)) {
			m_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		else if (m_mapType == this.getResources().getInteger(R.integer.satellite)) {
			m_map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
		// The map's own blue location dot runs on its own, separately from the GPS listener this
		// activity registers.
		m_map.setMyLocationEnabled(true);
		
		m_map.getUiSettings().setMyLocationButtonEnabled(true);
		m_map.getUiSettings().setCompassEnabled(true);		
		m_map.getUiSettings().setRotateGesturesEnabled(true);
		m_map.getUiSettings().setZoomControlsEnabled(false);
													
		// Long-press moves the target, or the selected two-point point, but only after the first
		// fix.
		m_map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			
			public void onMapLongClick (LatLng latLng) {
				
				// Worked: in manual mode after a fix, pressing a spot sets the target there and
				// redraws the line and label to it at once.
				if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
						m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
					if (m_myLocation.getLatitude() != 0.0) {  
						// move Target Location to the pressed point once myLocation is known
						// otherwise do nothing
						m_targetLocation.setLatitude(latLng.latitude);
						m_targetLocation.setLongitude(latLng.longitude);
						showMarkers();
					}
				}
				else if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.oneToAnother)) {
					
					if (m_myLocation.getLatitude() != 0.0) {
						// move the selected location to the pressed point once myLocation is known
						// otherwise do nothing
						if (m_setOneorAnother == R.id.buttonOne) {
							m_oneLocation.setLatitude(latLng.latitude);
							m_oneLocation.setLongitude(latLng.longitude);
						}
						else {
							m_anotherLocation.setLatitude(latLng.latitude);
							m_anotherLocation.setLongitude(latLng.longitude);
						}
						showMarkers();
					}						
				}
				// Runs on every long-press because the redraw above may have removed GPS updates;
				// it also retries setup when GPS had been off.
				requestLocationUpdates();				
			}
		});
		
		
		// Clicking any marker only redraws, which reopens the distance label's info window.
		m_map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
		    
			public boolean onMarkerClick(Marker marker) {
			    		
				// Redraw the markers and their info windows.
				showMarkers();
			    		
				// We return true to indicate that we have consumed the event and that we do not
				// want the default behavior to occur.
				return true;
			}
		});
		
		// Placeholder at 0,0 with a "Finding your location..." snippet; the first fix's
		// showMarkers clears it.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.icon( BitmapDescriptorFactory.fromResource(R.drawable.finding));
		markerOptions.title("");	
		markerOptions.snippet("Finding your location...");	
		markerOptions.position(new LatLng(0.0, 0.0));
		m_map.addMarker(markerOptions).showInfoWindow();	
	}

	/**
	 * One shared handler for every button on the page, chosen by view id.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent;
			
			// Each case matches an id bound in initializeLayout; anything else is only logged.
			switch(v.getId()) {
				// Sets m_refresh for the recentering in onLocationChanged. It registers GPS
				// directly, without the provider check in requestLocationUpdates, and sets up
				// the map that the first fix draws on.
				case R.id.buttonRefresh:
					
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonRefresh");						
		        		m_refresh = true;
		        		
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					criteria.setAltitudeRequired(false);
					criteria.setSpeedRequired(false);
					m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, MapViewActivity.this);	
					setUpMapIfNeeded();
					break;

				// Both Goto buttons open MeasureActivity with the same request code, which
				// onActivityResult only logs.
				case R.id.buttonGoto1:
				case R.id.buttonGoto2:	
					
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonGoto");				
		        		intent = new Intent(MapViewActivity.this, MeasureActivity.class);
		        		intent.putExtra("requestCode", MapViewActivity.this.getResources().getInteger(R.integer.measure));
					startActivityForResult(intent, MapViewActivity.this.getResources().getInteger(R.integer.measure));
	
					break;
	
				case R.id.buttonSetting1:
				case R.id.buttonSetting2:	
					
		        		DialogMenu();
					break;
	
				// One and Another only change which point a long-press moves and which button is
				// highlighted; no point moves and nothing redraws.
				case R.id.buttonOne:	
					
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonOne");				
		        		m_oneButton.setBackgroundColor(getResources().getColor(R.color.orange_transparent));
		        		m_anotherButton.setBackgroundColor(getResources().getColor(R.color.lightgray_transparent));
		        		m_setOneorAnother = R.id.buttonOne;
					break;
				
				case R.id.buttonAnother:	
					
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonAnother");				
		        		m_oneButton.setBackgroundColor(getResources().getColor(R.color.lightgray_transparent));
		        		m_anotherButton.setBackgroundColor(getResources().getColor(R.color.orange_transparent));
		        		m_setOneorAnother = R.id.buttonAnother;
					break;
	
				default:		
					
					Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": Others");				
					break;
			}
		}
	};
		
	/**
	 * An inner class, so it reads and writes the activity's m_adShow, m_mode, m_pref and row
	 * fields directly.
	 */
	public class adListener extends AdListener { 
		private final String CLASSNAME = com.google.android.gms.ads.AdListener.class.getSimpleName();  	  
		/**
		 * Stored from the constructor; the methods shown use the outer activity instead.
		 */
		private Context m_context;
		private AdView m_adView;

		/**
		 * Hides the banner as soon as it is attached, so nothing shows before a load succeeds.
		 */
		public adListener (Context context, AdView adView) {
			m_context = context;
			m_adView = adView;            
			m_adView.setVisibility(View.GONE);
		}
  
		@Override
		public void onAdLoaded() {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
			// A loaded ad is shown only while the hour rule in onCreate and onResume allows it,
			// and never after onAdLeftApplication set m_adShow to 0.
			if (m_adShow == 1) {
				m_adView.setVisibility(View.VISIBLE);            
			}
			else
				m_adView.setVisibility(View.GONE);
						
			// The GONE then VISIBLE toggle leaves the row visible and asks for a new layout pass
			// after the banner changes height.
			if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
					m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
				m_rowMyLocationToTarget.setVisibility(View.GONE);
				m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
			}
			else if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.oneToAnother)) {
				m_rowOneToAnother.setVisibility(View.GONE);
				m_rowOneToAnother.setVisibility(View.VISIBLE);
			}				
		}	  
	
		@Override
		public void onAdClosed() {			
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		}	  
		
		/**
		 * Runs when a tap on the ad leaves the app; it hides the banner and records the current
		 * hour so onCreate and onResume hide ads for about the next hour.
		 */
		@Override
		public void onAdLeftApplication() {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
			
			// Hides further loads for the rest of this activity's life, whatever the hour.
			m_adShow = 0;
			
			m_adView.setVisibility(View.GONE);
			
			if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
					m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
				m_rowMyLocationToTarget.setVisibility(View.GONE);
				m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
			}
			else if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.oneToAnother)) {
				m_rowOneToAnother.setVisibility(View.GONE);
				m_rowOneToAnother.setVisibility(View.VISIBLE);	
			}				
			
			// Same whole-hours-since-epoch unit that onCreate and onResume compare against.
			int hrsToday = (int) (Calendar.getInstance().getTimeInMillis() / 3600000L);

			SharedPreferences.Editor editor = m_pref.edit();  
			// Stored as adDate; within one hour of this value the hour check sets m_adShow to 0.
			editor.putInt("adDate", hrsToday);
			Log.i("ad", "m_adDate: " + Integer.toString(m_adDate) + ", today: " + Integer.toString(hrsToday)); 
			
			editor.putInt("returnFromAd", 1);			
			editor.commit();                          
		}
		
		/**
		 * A failed load only keeps the banner hidden and re-lays out the row; no retry is made.
		 */
		@Override
		public void onAdFailedToLoad (int errorCode) {
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
			
			m_adView.setVisibility(View.GONE);
			
			if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetManual) ||  
					m_mode == MapViewActivity.this.getResources().getInteger(R.integer.myLocationToTargetAuto)) {
				m_rowMyLocationToTarget.setVisibility(View.GONE);
				m_rowMyLocationToTarget.setVisibility(View.VISIBLE);
			}
			else if (m_mode == MapViewActivity.this.getResources().getInteger(R.integer.oneToAnother)) {
				m_rowOneToAnother.setVisibility(View.GONE);
				m_rowOneToAnother.setVisibility(View.VISIBLE);
			}				
		}			
	}

	/**
	 * Updates the shared Location fields from a GPS fix, sets defaults for unset points, moves the
	 * camera when needed and always ends with a redraw.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
						
		// Worked out before the first-fix test; when myLocation is still unset this value is not
		// used.
		double distance = location.distanceTo(m_myLocation);

		// First fix: copy it, default One to it and Another to 0.0005 degrees north-east, then
		// zoom to street level (18) centred on it.
		if (m_myLocation.getLatitude() == 0.0) {
			m_myLocation.set(location);
			
			if (m_oneLocation.getLatitude() == 0.0)
				m_oneLocation.set(location);
			
			if (m_anotherLocation.getLatitude() == 0.0) {
				m_anotherLocation.setLatitude(location.getLatitude() + 0.0005);
				m_anotherLocation.setLongitude(location.getLongitude() + 0.0005);
			}
				        	
			// Relies on m_map being set, since every registration path calls setUpMapIfNeeded.
			m_map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m_myLocation.getLatitude(), m_myLocation.getLongitude()), 18));								      
		}
		else {
			// Moves of more than 1 metre replace the position. Worked: a fix 0.6 m away is ignored
			// and, outside auto mode, stops updates; a fix 3 m away is taken.
			if (distance > 1) {
				m_myLocation.set(location);				
								
				if (m_oneLocation.getLatitude() == 0.0)
					m_oneLocation.set(location);
				
				if (m_anotherLocation.getLatitude() == 0.0) {
					m_anotherLocation.setLatitude(location.getLatitude() + 0.0005);
					m_anotherLocation.setLongitude(location.getLongitude() + 0.0005);
				}
			}
			else {
				// Auto mode keeps listening, so the position follows the user; the other modes
				// stop once the fix settles within 1 metre.
				if (m_mode != this.getResources().getInteger(R.integer.myLocationToTargetAuto))
					removeLocationUpdates();
			}
			
			// Set by Refresh; recentres without changing zoom, unlike the first-fix zoom to 18.
			if (m_refresh == true) {
				m_refresh = false;
	        		
	        		m_map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(m_myLocation.getLatitude(), m_myLocation.getLongitude())));
			}
		}
		// Redraws even for ignored small moves, so the label always reflects the current unit and
		// points.
		showMarkers();
	}

	/**
	 * Provider and status changes are only logged, so turning GPS on later needs onResume, Refresh
	 * or a long-press to register again.
	 */
	@Override
	public void onProviderDisabled(String provider) {
    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
	}

	@Override
	public void onProviderEnabled(String provider) {    	
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());		
	}
}
