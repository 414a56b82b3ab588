/*
 * Estimates the ground distance to a point from the phone's tilt and draws the result over a
 * preview view. The sensor listener turns each fresh pair of accelerometer and magnetometer
 * readings into pitch and roll in degrees, stores them in static fields and invalidates the
 * DrawOnTop overlay. The overlay's onDraw smooths the pitch over a ten-slot ring buffer, divides
 * the stored eye height by the tangent of that angle, then converts and scales the result. The
 * settings dialogs edit eye height, a percentage correction, the unit and help visibility, writing
 * each to the default shared preferences, which onCreate and onResume read back.
 */
package com.pellavan.mygpsdistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class MeasureActivity extends Activity
{
	/**
	 * Prefixed to every log message from this class so the log lines show where they came from.
	 */
	private final static String CLASSNAME = MeasureActivity.class.getSimpleName();
	private SharedPreferences m_pref;
	private Preview m_preview;
	private DrawOnTop m_drawOnTop;
	private SensorManager m_sensorManager;
	private Sensor m_accelerometer, m_magnetic;
	/**
	 * Latest raw vector from each sensor. Both must be non-null before an orientation is computed,
	 * and both are reset to null afterwards so each result uses a new pair.
	 */
	private float[] m_accData = null, m_magData = null;
	/**
	 * Orientation angles in degrees, written by the sensor listener and read by DrawOnTop. They
	 * are static because the nested view class is static and holds no reference to the activity.
	 * onDraw also overwrites m_y with the smoothed pitch.
	 */
	private static double m_x = 0.0, m_y = 0.0, m_z = 0.0;
	private static int m_unit = 0;
	/**
	 * m_base is the eye height in inches; the calibration dialog shows it as feet and inches, or
	 * as meters via 0.0254. m_factor is a percentage applied to every distance, where 100 means
	 * unchanged.
	 */
	private static double m_base = 0.0, m_factor = 0.0;
	/**
	 * Ring buffer of the last ten pitch readings, in which a slot holding zero counts as empty
	 * when averaging. m_y_index is the slot the next reading goes into.
	 */
	private static double[] m_y_array;
	private static int m_y_index = 0;
	private static int m_helpMode;
	private TextView m_editTextValue, m_editTextValueMinor, m_textViewValue, m_helpText;
	/**
	 * State for the open radio dialog, kept in fields so its anonymous listeners can read and
	 * change it. m_choice is the index shown on opening, m_new_choice is the index last tapped,
	 * and m_id is which setting the dialog edits.
	 */
	int m_choice;
	int m_id;
	int m_new_choice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measure);
	    
		m_pref = PreferenceManager.getDefaultSharedPreferences(this);
	    // Defaults when nothing has been saved: yard units, help shown, an eye height of 60 inches
	    // (5 ft) and a 100% factor.
	    m_unit = m_pref.getInt("unit", this.getResources().getInteger(R.integer.yard));
	    m_helpMode = m_pref.getInt("helpMode", this.getResources().getInteger(R.integer.show));
	    m_base = m_pref.getInt("base", 60);
	    m_factor = m_pref.getInt("factor", 100);
	    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + String.format("%.1f %.2f", m_base, m_factor));
	    
	    // Builds the buffer, registers the sensors and binds the views; m_helpText must exist
	    // before onResume sets its visibility.
	    initialize();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		super.onDestroy();
		
		// Stops sensor callbacks so no more redraws are requested for a view that is going away.
		if (m_sensorManager != null)
	    {
	    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": unregister Sensor Listener");
	    	m_sensorManager.unregisterListener(m_sensorListener);
	    }
		
		if(m_preview != null)
		{
			m_preview.pauseSurface();
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause()
	{
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

		super.onPause();
		
		// Sensors stop while the activity is not in front; onResume registers them again.
		if (m_sensorManager != null)
	    {
	    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": unregister Sensor Listener");
	    	m_sensorManager.unregisterListener(m_sensorListener);
	    }
		
		if(m_preview != null)
		{
			m_preview.pauseSurface();
		}
		
		// The screen may sleep again while paused; onResume sets the flag again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume()
	{
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		super.onResume();
	
		// Preferences are read again on every resume, so values committed while away take effect.
		m_unit = m_pref.getInt("unit", this.getResources().getInteger(R.integer.yard));
		m_helpMode = m_pref.getInt("helpMode", this.getResources().getInteger(R.integer.show));
		m_base = m_pref.getInt("base", 60);
		m_factor = m_pref.getInt("factor", 100);
		if(m_helpMode == this.getResources().getInteger(R.integer.show))
		{
			m_helpText.setVisibility(View.VISIBLE);
		} else {
			m_helpText.setVisibility(View.GONE);
		}
		
		if (m_sensorManager != null)
	    {
	    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +": register Sensor Listener");
			m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    if(!m_sensorManager.registerListener(m_sensorListener, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL))
		    {
		    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +": Cannot register accelerometer sensor");
		    }
		    m_magnetic = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		    if(!m_sensorManager.registerListener(m_sensorListener, m_magnetic, SensorManager.SENSOR_DELAY_NORMAL))
		    {
		    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +": Cannot register magnetic sensor");
		    }
	    }
	    
		// Empties the smoothing buffer so readings from before the pause do not pull the new
		// average; zero is the empty marker.
		for(int i=0;i<10;i++)
		{
			m_y_array[i] = 0;
		}
    	m_y_index = 0;
    	
    	if(m_preview != null)
		{
			m_preview.resumeSurface();
		}
    	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void initialize()
	{
		Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
		
		m_y_array = new double[10];
    	m_y_index = 0;
		m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    // Both sensor types are needed because getRotationMatrix takes one vector of each. If
	    // either is missing, a warning dialog is shown instead of registering.
	    if (m_sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0 && m_sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() != 0)
        {
	    	Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +": register Sensor Listener");
	    	m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    	if(!m_sensorManager.registerListener(m_sensorListener, m_accelerometer, SensorManager.SENSOR_DELAY_NORMAL))
	    	{
	    		Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +"Cannot register accelerometer sensor");
	    	}
	    	m_magnetic = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    	if(!m_sensorManager.registerListener(m_sensorListener, m_magnetic, SensorManager.SENSOR_DELAY_NORMAL))
	    	{
	    		Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +"Cannot register magnetic sensor");
	    	}
	    }
	    else
	    {
	    	Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() +"Sensor not installed");

        	ContextThemeWrapper cw = new ContextThemeWrapper (MeasureActivity.this, R.style.AlertDialogTheme);
    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
    		alertBuilder.setMessage(R.string.sensor_not_supported)
    		.setCancelable(true)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});
    		
    		AlertDialog alert = alertBuilder.create();
    		alert.setTitle(R.string.warning);
    		alert.setIcon(R.drawable.warning);
    		alert.show();
	    }
		
		// Views are bound in both branches, so the buttons still work without sensors.
		initializeLayout();
	}
	
	private void initializeLayout()
	{
		// Both buttons share buttonClickListener, which tells them apart by view id.
		Button btnGoTo = findViewById(R.id.buttonGoto);
	    btnGoTo.setOnClickListener(buttonClickListener);
	    
	    Button btnSetting = findViewById(R.id.buttonSetting);
	    btnSetting.setOnClickListener(buttonClickListener);
	    
	    m_helpText = findViewById(R.id.textHelp);
	    if(m_helpMode == this.getResources().getInteger(R.integer.show))
		{
	    	m_helpText.setVisibility(View.VISIBLE);
		} else {
			m_helpText.setVisibility(View.GONE);
		}

	    // Kept in fields so the lifecycle methods can pause and resume the preview surface and the
	    // sensor listener can invalidate the overlay.
	    m_preview = findViewById(R.id.previewFrame);
	    m_drawOnTop = findViewById(R.id.previewDraw);
	}
	
	private void initializeAd()
	{
		Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());

	}
	
	/**
	 * The order of the items here fixes the case numbers in the click switch: 0 calibration, 1
	 * help, 2 units, 3 about.
	 */
	private void DialogMenu()
	{
		CharSequence[] settings = {getResources().getString(R.string.calibration), getResources().getString(R.string.help_settings), getResources().getString(R.string.unit_settings), getResources().getString(R.string.about)};
	    
		ContextThemeWrapper cw = new ContextThemeWrapper (MeasureActivity.this, R.style.AlertDialogTheme);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
		alertBuilder.setItems(settings, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch(item)
				{
				case 0:
					dialog.dismiss();
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					// The calibration layout is inflated fresh each time it opens. Its fields are
					// stored on the activity so the OK listener and the up and down buttons can
					// reach them.
					View layout = inflater.inflate(R.layout.dialog_calibration, findViewById(R.id.layout));
					m_editTextValue = layout.findViewById(R.id.editHeight);
					m_editTextValueMinor = layout.findViewById(R.id.editHeightMinor);
					TextView textViewUnit = layout.findViewById(R.id.textUnit);
					TextView textHeightDesc = layout.findViewById(R.id.textHeightDesc);
					double base = m_base;
					// Eye height is always stored in inches. In meter mode it is shown with one
					// decimal, e.g. 60 in × 0.0254 = 1.524, shown as "1.5".
					if(m_unit == getResources().getInteger(R.integer.meter))
					{
						base *= 2.54e-2;
						m_editTextValue.setText(String.format(Locale.US, "%.1f", base));
						textViewUnit.setText("meter");
						m_editTextValueMinor.setVisibility(View.GONE);
						TextView textViewUnitMinor = layout.findViewById(R.id.textUnitMinor);
						textViewUnitMinor.setVisibility(View.GONE);
						textHeightDesc.setText(R.string.height_desc_meter);
					} else {
						// Other units show feet and inches, e.g. 66 in gives 5 ft and 6 in.
						int ft = (int)(base / 12);
						int inch = (int)(base % 12);
						m_editTextValue.setText(String.format(Locale.US, "%d", ft));
						textViewUnit.setText("ft");
						TextView textViewUnitMinor = layout.findViewById(R.id.textUnitMinor);
						m_editTextValueMinor.setVisibility(View.VISIBLE);
						m_editTextValueMinor.setText(String.format(Locale.US, "%d", inch));
						textViewUnitMinor.setVisibility(View.VISIBLE);
						textViewUnitMinor.setText("in");
						textHeightDesc.setText(R.string.height_desc_ft);
					}
					m_textViewValue = layout.findViewById(R.id.textValue);
					// The factor is shown as text like "100%". This text is the working copy the
					// up and down buttons edit, and only OK writes it back to m_factor.
					m_textViewValue.setText(String.format(Locale.US, "%d%%", (int)m_factor));

					Button btnUp = layout.findViewById(R.id.buttonUp);
				    // Same listener as the main buttons; it handles buttonUp and buttonDown by id.
				    btnUp.setOnClickListener(buttonClickListener);
				    Button btnDown = layout.findViewById(R.id.buttonDown);
				    btnDown.setOnClickListener(buttonClickListener);
					
					ContextThemeWrapper cw = new ContextThemeWrapper (MeasureActivity.this, R.style.AlertDialogTheme);
					AlertDialog.Builder calibrationBuilder = new AlertDialog.Builder(cw);
					calibrationBuilder.setCancelable(true)
					.setView(layout)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							// Holds the eye height from before editing, so an unreadable feet
							// field can fall back to it.
							double base = m_base;
							if(m_unit == getResources().getInteger(R.integer.meter))
							{
								double height = 0.0;
								try
								{
									height = Double.valueOf(m_editTextValue.getText().toString());
									// Converts meters back to inches, e.g. 1.7 m becomes 66.9 in. A
									// height that fails to parse leaves the eye height as it was.
									m_base = height * 39.3701;
								}
								catch(IllegalArgumentException e)
								{
									
								}
							} else {
								if(m_editTextValueMinor.getText() == null)
								{
									
								} else {
									double ft = 0, inch = 0;
									try
									{
										ft = Double.valueOf(m_editTextValue.getText().toString());
									}
									catch(IllegalArgumentException e)
									{
										// A feet field that fails to parse keeps the feet it showed.
										ft = (int)(base / 12);
									}
									try
									{
										inch = Double.valueOf(m_editTextValueMinor.getText().toString());
										// e.g. 5 ft and 7 in gives 67 inches.
										m_base = ft * 12 + inch;
									}
									catch(IllegalArgumentException e)
									{
										// An inch field that fails to parse counts as zero inches.
										m_base = ft * 12;
									}
									
								}
							}
							
							// Reads the factor back from its "NN%" text by taking everything
							// before the percent sign.
							String str = m_textViewValue.getText().toString();
					        int per = str.indexOf("%");
		
					        String temp = str.substring(0, per);
					        m_factor = Double.valueOf(temp);
					        
							SharedPreferences.Editor editor = m_pref.edit();
							// Both values are stored as ints, so a fractional height is cut down:
							// 66.9 in is saved as 66, while m_base keeps 66.9 until the next
							// reload.
							editor.putInt("base", (int)m_base);
							editor.putInt("factor", (int)m_factor);
							editor.commit();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = calibrationBuilder.create();
					alert.setTitle(R.string.calibration);
					alert.show();
					break;
				case 1:
					dialog.dismiss();
					// Both settings share DialogRadio, which branches on this id.
					DialogRadio(getResources().getInteger(R.integer.helpSettings));
					break;
				case 2:
					dialog.dismiss();
					DialogRadio(getResources().getInteger(R.integer.unitSettings));
					break;
				case 3:
					dialog.dismiss();
					// Opens HelpActivity with the about code, passed both as an extra and as the
					// request code that onActivityResult checks.
					Intent intent = new Intent(MeasureActivity.this, HelpActivity.class);
					intent.putExtra("requestCode", MeasureActivity.this.getResources().getInteger(R.integer.about));
					startActivityForResult(intent, MeasureActivity.this.getResources().getInteger(R.integer.about));
				default:
					break;
				}
			}
		});
		alertBuilder.setTitle(R.string.action_settings)
		.setCancelable(true)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down is handled, so one press acts once. Back closes the screen and menu opens
		// the settings list; other keys go to the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{ 
				case KeyEvent.KEYCODE_BACK:
					finish();
					return true;
				case KeyEvent.KEYCODE_MENU:
					DialogMenu();
					return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Single-choice dialog for either help visibility or unit, picked by id, which is compared
	 * against the helpSettings and unitSettings resource values.
	 */
	private void DialogRadio(final int id)
	{
		CharSequence[] helps = {getResources().getString(R.string.show), getResources().getString(R.string.hide)};
	    CharSequence[] units = {getResources().getString(R.string.yard), getResources().getString(R.string.meter), getResources().getString(R.string.ft)};
		m_id = id;
		
		// Maps the stored value to its list index; the unit order yard, meter, ft matches the
		// units array. If the stored value matches none, m_choice keeps whatever it held before.
		if(m_id == getResources().getInteger(R.integer.helpSettings))
		{
			if(m_helpMode == getResources().getInteger(R.integer.show))
			{
				m_choice = 0;
			} else if(m_helpMode == getResources().getInteger(R.integer.hide)) {
				m_choice = 1;
			}
		} else if(m_id == getResources().getInteger(R.integer.unitSettings)) {
			if(m_unit == getResources().getInteger(R.integer.yard))
			{
				m_choice = 0;
			} else if(m_unit == getResources().getInteger(R.integer.meter)) {
				m_choice = 1;
			} else if(m_unit == getResources().getInteger(R.integer.ft)) {
				m_choice = 2;
			}
		}
		m_new_choice = m_choice;
		
		ContextThemeWrapper cw = new ContextThemeWrapper (MeasureActivity.this, R.style.AlertDialogTheme);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cw);
		
		if(m_id == getResources().getInteger(R.integer.helpSettings))
		{
			alertBuilder.setTitle(R.string.help_settings);
			alertBuilder.setSingleChoiceItems(helps, m_choice, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{	
					// A tap only records the index; nothing is saved until OK.
					m_new_choice = item;
				}
			});
		} else if(m_id == getResources().getInteger(R.integer.unitSettings)) {
			alertBuilder.setTitle(R.string.unit_settings);
			alertBuilder.setSingleChoiceItems(units, m_choice, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{	
					m_new_choice = item;
				}
			});
		}
		
		alertBuilder.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": Dismiss");
				// Saves only when the selection changed, and Cancel leaves everything as it was.
				if(m_new_choice != m_choice)
				{
					if(m_id == getResources().getInteger(R.integer.helpSettings))
					{
						switch(m_new_choice)
						{
						case 0:
							m_helpMode = getResources().getInteger(R.integer.show);
							break;
						case 1:
							m_helpMode = getResources().getInteger(R.integer.hide);
							break;
						default:
							break;
						}
						
					    SharedPreferences.Editor editor = m_pref.edit();
					    editor.putInt("helpMode", m_helpMode);
					    editor.commit();
					    
					    // Help visibility changes at once. A unit change needs no view update
					    // because onDraw reads m_unit on every frame.
					    if(m_helpMode == getResources().getInteger(R.integer.show))
						{
							m_helpText.setVisibility(View.VISIBLE);
						} else {
							m_helpText.setVisibility(View.GONE);
						}
					} else if(m_id == getResources().getInteger(R.integer.unitSettings)) {
						switch(m_new_choice)
						{
						case 0:
							m_unit = getResources().getInteger(R.integer.yard);
							break;
						case 1:
							m_unit = getResources().getInteger(R.integer.meter);
							break;
						case 2:
							m_unit = getResources().getInteger(R.integer.ft);
							break;
						default:
							break;
						}
						
					    SharedPreferences.Editor editor = m_pref.edit();
					    editor.putInt("unit", m_unit);
					    editor.commit();
					}
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only logs the return from the about screen; the result data is not used.
		if(requestCode == getResources().getInteger(R.integer.about))
		{
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": about");
		}
	}

	/**
	 * Draws the tinted mask, level bubble, crosshair and distance text on every invalidate,
	 * reading the activity's static angles and settings.
	 */
	public static class DrawOnTop extends View
	{
		private final String CLASSNAME = DrawOnTop.class.getSimpleName();
		private Context m_context;
		/**
		 * Loop counter shared by both averaging loops in onDraw.
		 */
		private int i = 5;
		
		public DrawOnTop(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName());
			m_context = context;
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Sizes come from the display metrics, not from the view's own bounds, so the drawing
			// is laid out against the whole screen.
			WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics metrics = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(metrics);
		    
		    int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int sx0 = screenWidth / 2;
			// sx0 is half the screen width and sy0 is 30% of its height; together they size the
			// clear window.
			int sy0 = 30 * screenHeight / 100;
			double z = m_z;
			Paint paint = new Paint();
			String distanceStr = null;
			
			// draw shadow
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.saddlebrown_transparent));
			// The clear window spans the middle half horizontally and ends at mid height, sy0
			// tall. For example, on a 1080×1920 screen ax0 = 269, ax1 = 810, ay0 = 384 and ay1 =
			// 960, and the four rectangles cover everything outside the window.
			int ax0 = (screenWidth - sx0) / 2 - 1, ax1 = screenWidth - (screenWidth - sx0) / 2;
			int ay0 = (screenHeight / 2 - sy0), ay1 = screenHeight / 2;
			canvas.drawRect(0, 0, screenWidth - 1, ay0, paint);
			canvas.drawRect(0, ay0, ax0, ay1 , paint);
			canvas.drawRect(ax1, ay0, screenWidth - 1, ay1, paint);
			canvas.drawRect(0, ay1, screenWidth - 1, screenHeight - 1, paint);
								
			// draw topographic level frame
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(R.color.green));
			// Level frame: a bar from 2% to 6% of screen height below the window, with a center
			// tick from 1% to 7%.
			canvas.drawRect(ax0, 2 * screenHeight / 100 + ay1, ax1,
					6 * screenHeight / 100 + ay1, paint);
			canvas.drawLine(screenWidth / 2, 1 * screenHeight / 100 + ay1, screenWidth / 2,
					7 * screenHeight / 100 + ay1, paint);
			
			// draw topographic level movable leveler
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(R.color.green));
			// Roll is clamped to ±90 degrees so the bubble stays inside the frame.
			if(z < -90)
			{
				z = -90;
			}
			else if(z > 90)
			{
				z = 90;
			}
			// The bubble center moves from mid screen by z/90 of the travel, which is half the
			// window width less 2% of screen height; the bubble is 4% of screen height wide. On a
			// 1080×1920 screen with z = 45, travel is 270.5 − 38.4 = 232.1 and the center is 540 +
			// 116 = 656.
			int level_x1 = (int) ((screenWidth / 2.0) + (z / 90.0)
					* (((ax1 - ax0) / 2.0) - 2.0 * screenHeight / 100.0) - 2.0 * screenHeight
					/ 100.0);
			int level_y1 = (int) (ay1 + 2.0 * screenHeight / 100.0);
			int level_x2 = (int) ((screenWidth / 2.0) + (z / 90.0)
					* (((ax1 - ax0) / 2.0) - 2.0 * screenHeight / 100.0) + 2.0 * screenHeight
					/ 100.0);
			int level_y2 = (int) (ay1 + 6.0 * screenHeight / 100.0);
			canvas.drawRect(level_x1, level_y1, level_x2, level_y2, paint);

			// draw topographic level center line
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			paint.setColor(getResources().getColor(R.color.red));
			// The red line marks the bubble center, using the same formula without the half-width
			// offset.
			level_x1 = (int) ((screenWidth / 2.0) + (z / 90.0)
					* (((ax1 - ax0) / 2.0) - 2.0 * screenHeight / 100.0));
			canvas.drawLine(level_x1, level_y1, level_x1, level_y2, paint);
			
			// draw crosser
			int cx0 = ax0, cx1 = ax1, cy0 = ay1 - sy0 / 2, cy1 = ay1;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.white));
			paint.setStrokeWidth(5);
			paint.setAntiAlias(true);
			canvas.drawLine(cx0, screenHeight / 2, cx1, screenHeight / 2, paint);
			canvas.drawLine(screenWidth / 2, cy0, screenWidth / 2, cy1, paint);
			
			// evaluate distance
			double y = m_y;
			// First pass averages the nonzero slots, including the old value in the slot about to
			// be overwritten.
			int num = 0;
			boolean newFlag = true;
			m_y = 0;
			for(i=0; i<10; i++)
			{
				if(m_y_array[i] != 0)
				{
					m_y += m_y_array[i];
					num++;
				}
			}
			if(num != 0)
			{
				m_y /= num;
			}
			// The new reading replaces the oldest slot and is counted in the second average only
			// if it lies within 10% of the first average. For example, slots averaging 10 with a
			// new reading of 12 give a band of 9 to 11, so 12 is left out and the result stays 10.
			// With an empty buffer the first average is 0, so the first reading is left out.
			m_y_array[m_y_index] = y;
			if(y > m_y * 1.1 || y < m_y * 0.9)
			{
				newFlag = false;
			}
			m_y = 0;
			num = 0;
			for(i=0; i<10; i++)
			{
				if(m_y_array[i] != 0 && (i != m_y_index || (i == m_y_index && newFlag == true)))
				{
					m_y += m_y_array[i];
					num++;
				}
			}
			if(num != 0)
			{
				m_y /= num;
			}
			// Advances the write slot, wrapping from 9 back to 0.
			m_y_index++;
			if(m_y_index == 10)
			{
				m_y_index = 0;
			}
			
			// A pitch outside 0 to 90 degrees, or an unclamped roll beyond ±90, gives no distance.
			if(m_y > 90 || m_y < 0 || m_z < -90 || m_z > 90)
			{
				distanceStr = "OUT OF RANGE";
			}
			else
			{
				// The eye height in inches divided by the tangent of the pitch gives the
				// horizontal distance in inches, which is then converted. For example, 60 in at
				// 10° gives 60 / 0.1763 = 340.3 in, × 0.0277778 = 9.45, shown as "9.5 yd" with a
				// 100% factor.
				double distance = m_base / Math.tan(Math.toRadians(m_y));
				if(m_unit == getResources().getInteger(R.integer.yard))
				{
					distance *= 0.0277778;
				} else if(m_unit == getResources().getInteger(R.integer.meter)) {
					distance *= 2.54e-2;
				} else if(m_unit == getResources().getInteger(R.integer.ft)) {
					distance /= 12.0;
				}
				// The factor is a percentage, so 110 lengthens every distance by a tenth.
				distance *= (m_factor / 100.);
				distanceStr = String.format(Locale.US, "%.1f", distance);
				if(m_unit == getResources().getInteger(R.integer.yard))
				{
					distanceStr += " yd";
				} else if(m_unit == getResources().getInteger(R.integer.meter)) {
					distanceStr += " m";
				} else if(m_unit == getResources().getInteger(R.integer.ft)) {
					distanceStr += " ft";
				}
			}
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.white));
			paint.setTextAlign(Paint.Align.CENTER);
			// Text size scales with screen width: 128 px on a 1080 px wide screen.
			paint.setTextSize(128 * screenWidth / 1080);
			canvas.drawText(distanceStr, screenWidth / 2, screenHeight / 6, paint);
		}
	}
	
	/**
	 * Shared click handler for the main screen buttons and the calibration dialog's up and down
	 * buttons.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.buttonGoto:
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonGoto");
				finish();
				break;
			case R.id.buttonSetting:
				DialogMenu();
				break;
			case R.id.buttonUp:
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonUp");
				// Steps the factor text by 5, e.g. "100%" becomes "105%". m_factor itself changes
				// only when the calibration dialog's OK is pressed.
				String str = m_textViewValue.getText().toString();
		        int per = str.indexOf("%"); 
		        
		        String temp = str.substring(0, per);
		        double value = Double.valueOf(temp);
		        value += 5.0;
		        m_textViewValue.setText(String.format(Locale.US, "%d%%", (int)value));
				break;
			case R.id.buttonDown:
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": buttonDown");
				str = m_textViewValue.getText().toString();
		        per = str.indexOf("%"); 

		        temp = str.substring(0, per);
		        value = Double.valueOf(temp);
		        value -= 5.0;
		        // Down stops at 0%.
		        if(value < 0.0)
		        {
		        	value = 0.0;
		        }
		        m_textViewValue.setText(String.format(Locale.US, "%d%%", (int)value));
				break;
			default:
				Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": Others");
				break;
			}
		}
	};
	
	private final SensorEventListener m_sensorListener = new SensorEventListener()
	{
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        
        @Override
        public void onSensorChanged(SensorEvent event)
        {
			// Each event stores its own vector, and the orientation is computed only when the
			// other sensor has also reported since the last computation.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				m_accData = event.values.clone();
				if(m_accData != null && m_magData != null)
				{
					float inR[] = new float[9];
					float outR[] = new float[9];
					float orientation[] = new float[3];
					SensorManager.getRotationMatrix(inR, null, m_accData, m_magData);
					// Axes are remapped with Z taking the place of Y before getOrientation, which
					// yields azimuth, pitch and roll in radians; these are converted to degrees
					// below.
					SensorManager.remapCoordinateSystem(inR, 
					SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
					SensorManager.getOrientation(outR, orientation);
					m_x = orientation[0] * 180.0 / Math.PI;
					m_y = orientation[1] * 180.0 / Math.PI;
					m_z = orientation[2] * 180.0 / Math.PI;
					// A redraw is requested only after a full pair, so onDraw runs at the pair
					// rate.
					m_drawOnTop.invalidate();
					
					// Clearing both forces a fresh pair for the next result.
					m_accData = null;
					m_magData = null;
				}
			}
			else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				// Same steps as the accelerometer branch, taken when the magnetometer completes
				// the pair.
				m_magData = event.values.clone();
				if(m_accData != null && m_magData != null)
				{
					float inR[] = new float[9];
					float outR[] = new float[9];
					float orientation[] = new float[3];
					SensorManager.getRotationMatrix(inR, null, m_accData, m_magData);
					SensorManager.remapCoordinateSystem(inR, 
					SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
					SensorManager.getOrientation(outR, orientation);
					m_x = orientation[0] * 180.0 / Math.PI;
					m_y = orientation[1] * 180.0 / Math.PI;
					m_z = orientation[2] * 180.0 / Math.PI;
					m_drawOnTop.invalidate();
					
					m_accData = null;
					m_magData = null;
				}
			}
        }
	};

}
