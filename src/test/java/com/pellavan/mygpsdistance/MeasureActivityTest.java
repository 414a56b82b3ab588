/*
 * Exercises the rangefinder screen. Both sensors are added before each start. reading() feeds
 * accelerometer and magnetic events for a given downward tilt and takes the last text drawn by the
 * preview overlay. The calibration dialog is driven by typing into its fields and pressing its
 * buttons. Preferences hold the unit, the eye height as "base" and a percentage "factor", and the
 * tests check both what is shown and what is saved.
 */
package com.pellavan.mygpsdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.MapProbe;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MeasureActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private SensorManager sensors;
	private Sensor accelerometer, magnetic;
	private ActivityController<MeasureActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The sensors are created here but added to the manager only in start(), so a test can add
		// just one to reach the no-sensor path.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	}

	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		// Locale.setDefault is JVM-wide, so the default saved when the test was constructed is put
		// back after each test.
		Locale.setDefault(locale);
	}

	private MeasureActivity start() {
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		controller = Robolectric.buildActivity(MeasureActivity.class).setup();
		return controller.get();
	}

	/** Holds the phone upright, tilted down by each pitch in turn, and returns the last text drawn. */
	private String reading(MeasureActivity activity, double... pitches) {
		String text = null;
		for (double pitch : pitches) {
			double radians = Math.toRadians(pitch);
			// Gravity for a tilt of pitch degrees: 45° gives about 6.94 on both y and z, and -10°
			// gives a negative z.
			float[] gravity = {0f, (float) (9.81 * Math.cos(radians)), (float) (9.81 * Math.sin(radians))};
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 0f, 40f}).build());
			// A fresh bitmap canvas records each text draw, and the last one is the distance on
			// screen.
			Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
			activity.findViewById(R.id.previewDraw).draw(canvas);
			ShadowCanvas drawn = shadowOf(canvas);
			text = drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
		}
		return text;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void openSettings(MeasureActivity activity, int item) {
		activity.findViewById(R.id.buttonSetting).performClick();
		shadowOf(dialog()).clickOnItem(item);
	}

	private static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private int integer(int id) {
		return app.getResources().getInteger(id);
	}

	@Test
	public void gotoOnTheMapOpensTheRangefinderWhichShowsTheDistanceAndGoesBack() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
		map.findViewById(R.id.buttonGoto1).performClick();
		IntentForResult measure = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MeasureActivity.class.getName(), measure.intent.getComponent().getClassName());
		assertEquals(integer(R.integer.measure), measure.requestCode);

		MeasureActivity activity = start();
		// Once the rangefinder is up, the preview is registered as a callback on its own surface
		// holder.
		assertTrue(shadowOf((Preview) activity.findViewById(R.id.previewFrame)).getFakeSurfaceHolder().getCallbacks()
				.contains(activity.findViewById(R.id.previewFrame)));
		assertEquals("1.7 yd", reading(activity, 45, 45));
		activity.findViewById(R.id.buttonGoto).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theDistanceShowsInMetresAndFeetAndOutOfRangeOutsideZeroToNinety() {
		prefs.edit().putInt("unit", integer(R.integer.meter)).commit();
		// The same 45° pose reads 1.5 m and 5.0 ft, and a tilt below zero shows OUT OF RANGE.
		assertEquals("1.5 m", reading(start(), 45, 45));
		prefs.edit().putInt("unit", integer(R.integer.ft)).commit();
		assertEquals("5.0 ft", reading(start(), 45, 45));
		assertEquals("OUT OF RANGE", reading(start(), -10, -10));
	}

	@Test
	public void aJoltOverTenPercentIsLeftOutOfTheAverage() {
		MeasureActivity activity = start();
		// Three 30° events settle at 2.9 yd. A 34° event then differs by about 13%, which is over
		// the ten percent limit, so it is left out and the reading holds.
		assertEquals("2.9 yd", reading(activity, 30, 30, 30));
		assertEquals("2.9 yd", reading(activity, 34));
	}

	@Test
	public void withoutSensorsAWarningShows() {
		// Only the accelerometer is added, with no magnetic sensor, and that is enough to bring up
		// the warning.
		shadowOf(sensors).addSensor(accelerometer);
		Robolectric.buildActivity(MeasureActivity.class).setup();
		assertEquals(app.getString(R.string.sensor_not_supported), shadowOf(dialog()).getMessage());
	}

	@Test
	public void backAndPauseReleaseTheRangefinder() {
		MeasureActivity activity = start();
		Preview preview = (Preview) activity.findViewById(R.id.previewFrame);
		// Pausing removes the preview's surface callback and unregisters every sensor listener.
		// Resuming restores both.
		controller.pause();
		assertFalse(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(preview));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertTrue(shadowOf(preview).getFakeSurfaceHolder().getCallbacks().contains(preview));
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void calibrationInMetresSavesEyeHeightAndFactor() {
		prefs.edit().putInt("unit", integer(R.integer.meter)).commit();
		MeasureActivity activity = start();
		// The German locale is set after start, yet the height still reads "1.5" with a point. So
		// the dialog's number text does not use the locale's decimal comma.
		Locale.setDefault(Locale.GERMANY);
		openSettings(activity, 0);
		assertEquals("1.5", text(R.id.editHeight));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// base holds the eye height in whole inches with the fraction dropped: 1.5 m is 59.06 in
		// and is saved as 59, and 1.7 m is 66.93 in and is saved as 66.
		assertEquals(59, prefs.getInt("base", 0));

		openSettings(activity, 0);
		assertEquals("meter", text(R.id.textUnit));
		assertEquals(View.GONE, dialog().findViewById(R.id.editHeightMinor).getVisibility());
		assertEquals("100%", text(R.id.textValue));
		type(R.id.editHeight, "1.7");
		// Each Up press adds 5 to the factor, here taking 100% to 105%.
		dialog().findViewById(R.id.buttonUp).performClick();
		assertEquals("105%", text(R.id.textValue));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(66, prefs.getInt("base", 0));
		assertEquals(105, prefs.getInt("factor", 0));

		openSettings(activity, 0);
		// An empty height leaves the saved base at 66.
		type(R.id.editHeight, "");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(66, prefs.getInt("base", 0));
	}

	@Test
	public void calibrationInFeetAndInchesWithTheFactorStoppingAtZeroAndCancel() {
		prefs.edit().putInt("base", 70).putInt("factor", 5).commit();
		MeasureActivity activity = start();
		Locale.setDefault(new Locale("fa"));
		openSettings(activity, 0);
		// base 70 shows as 5 ft 10 in across the two fields, and the "fa" locale does not change
		// their digits.
		assertEquals("5", text(R.id.editHeight));
		assertEquals("10", text(R.id.editHeightMinor));
		type(R.id.editHeight, "6");
		type(R.id.editHeightMinor, "2");
		// Down steps by 5 and stops at zero: 5% goes to 0%, and the second press stays at 0%.
		dialog().findViewById(R.id.buttonDown).performClick();
		dialog().findViewById(R.id.buttonDown).performClick();
		assertEquals("0%", text(R.id.textValue));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// 6 ft 2 in saves as 6 × 12 + 2 = 74.
		assertEquals(74, prefs.getInt("base", 0));
		assertEquals(0, prefs.getInt("factor", -1));

		openSettings(activity, 0);
		type(R.id.editHeight, "4");
		type(R.id.editHeightMinor, "x");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// An unreadable inches field counts as 0, so 4 ft with "x" saves 4 × 12 = 48.
		assertEquals(48, prefs.getInt("base", 0));

		openSettings(activity, 0);
		type(R.id.editHeight, "3");
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(48, prefs.getInt("base", 0));
	}

	@Test
	public void helpUnitAndAboutInTheRangefinderSettings() {
		MeasureActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// In this menu item 1 is help, where choice 1 hides it; item 2 is the unit, where choice 1
		// is metres; and item 3 opens About for a result.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.hide), prefs.getInt("helpMode", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.textHelp).getVisibility());

		openSettings(activity, 2);
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.meter), prefs.getInt("unit", 0));
		// The unit change applies at once, so the 45° pose now reads in metres.
		assertEquals("1.5 m", reading(activity, 45, 45));

		openSettings(activity, 3);
		IntentForResult about = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), about.intent.getComponent().getClassName());
		assertEquals(integer(R.integer.about), about.requestCode);
	}
}
