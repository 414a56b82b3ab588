/*
 * Exercises the map screen through its real views and dialogs and through Robolectric's location
 * manager. Each test sets preferences, starts the activity with start() and feeds GPS fixes with
 * fix(). It then checks markers, labels, camera and map type through MapProbe and MarkerProbe.
 * Settings change through the same list dialogs a user taps. gpsOn reports whether the activity is
 * currently registered for location updates. The controller field holds the last started activity
 * so that tests can rotate, pause, resume or destroy it.
 */
package com.pellavan.mygpsdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerProbe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {
	/** 0.00090409 degrees north of 10.0, 20.0 lies 100 m away. */
	private static final double NORTH_100M = 10.00090409;

	private Application app;
	private SharedPreferences prefs;
	private LocationManager locations;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Play services is installed before every test so that the activity's availability check
		// passes. The first test removes it again to reach the warning path.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	private ActivityController<MapViewActivity> controller;

	private MapViewActivity start() {
		controller = Robolectric.buildActivity(MapViewActivity.class).setup();
		// Idling runs anything the activity posted during setup before the test inspects it.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Robolectric hands the fix to the registered location listeners, and the idle then lets
		// the activity finish handling it before the assertions run.
		shadowOf(locations).simulateLocation(location);
		idle();
	}

	private boolean gpsOn(MapViewActivity activity) {
		// GPS counts as on only while the activity itself is a registered update listener, so this
		// turns false once it unregisters.
		return shadowOf(locations).getLocationUpdateListeners().contains(activity);
	}

	private static String label(GoogleMap map) {
		return MarkerProbe.title(MapProbe.openInfoWindow(map));
	}

	/**
	 * Tests know each marker's role only by its drawable: persons is my position and the plus
	 * markers are points. This returns the first marker with that icon, or null if there is none.
	 */
	private static Marker markerWithIcon(GoogleMap map, int icon) {
		for (Marker marker : MapProbe.markers(map)) {
			if (MarkerProbe.icon(marker) == icon) return marker;
		}
		return null;
	}

	private static void assertAt(double latitude, double longitude, Marker marker) {
		LatLng position = MarkerProbe.position(marker);
		assertEquals(latitude, position.latitude, 1e-9);
		assertEquals(longitude, position.longitude, 1e-9);
	}

	private static AlertDialog dialog() {
		// Each click that opens a new dialog makes that dialog the latest one, which is why choose
		// looks the dialog up again after every step.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Opens the settings menu with the Setting button and picks item, then choice in its list. */
	private static void choose(MapViewActivity activity, int item, int choice, int button) {
		// Menu item indices, as the tests below confirm: 0 is mode, 1 is map type, 2 is help, 3 is
		// unit and 4 is About.
		activity.findViewById(R.id.buttonSetting1).performClick();
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(dialog()).clickOnItem(choice);
		press(dialog(), button);
	}

	private int integer(int id) {
		return app.getResources().getInteger(id);
	}

	@Test
	public void withoutPlayServicesOnlyAWarningShows() {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		MapViewActivity activity = start();
		// Without Play services only the warning shows and GPS is never requested. The rotation
		// afterwards has no assertion, so it only has to run without throwing.
		assertEquals(app.getString(R.string.google_service_not_supported), shadowOf(dialog()).getMessage());
		assertFalse(gpsOn(activity));
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
	}

	@Test
	public void withGpsOffTheDialogOpensLocationSettingsAndComingBackRetries() {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapViewActivity activity = start();
		assertEquals(app.getString(R.string.location_service_disabled), shadowOf(dialog()).getTitle());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Positive opens the system location settings for a result, using the
		// R.integer.locationSourceSetting request code, and does not start GPS yet.
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(integer(R.integer.locationSourceSetting), settings.requestCode);
		assertFalse(gpsOn(activity));

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled before the result comes back, so the retry succeeds: the activity
		// registers for updates and the info window shows the finding message.
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertTrue(gpsOn(activity));
		assertEquals("Finding your location...", MarkerProbe.snippet(MapProbe.openInfoWindow(MapProbe.of(activity))));
	}

	@Test
	public void cancelOnTheGpsDialogLeavesGpsOffAndSettingsAndRefreshStillWork() {
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MapViewActivity activity = start();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Cancel starts nothing. The screen stays usable afterwards: the settings menu still saves
		// the map type, and Refresh followed by a fix still places my marker.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(gpsOn(activity));

		choose(activity, 1, 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.roadmap), prefs.getInt("mapType", 0));
		activity.findViewById(R.id.buttonRefresh).performClick();
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(10.0, 20.0);
		GoogleMap map = MapProbe.of(activity);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapProbe.mapType(map));
		assertAt(10.0, 20.0, markerWithIcon(map, R.drawable.persons));
	}

	@Test
	public void withGpsOnTheMapIsSetUpFromTheSettings() {
		// A stored roadmap type becomes GoogleMap.MAP_TYPE_NORMAL when the map is set up, before
		// any fix arrives.
		prefs.edit().putInt("mapType", integer(R.integer.roadmap)).commit();
		MapViewActivity activity = start();
		GoogleMap map = MapProbe.of(activity);
		assertTrue(gpsOn(activity));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapProbe.mapType(map));
		assertEquals("Finding your location...", MarkerProbe.snippet(MapProbe.openInfoWindow(map)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rowMyLocationToTarget).getVisibility());
	}

	@Test
	public void distanceFromMyPositionToTheTarget() {
		MapViewActivity activity = start();
		GoogleMap map = MapProbe.of(activity);
		// The first fix puts me at 10.0, 20.0 and centres the camera there at zoom 18. It also
		// places the orange target 0.0005 degrees north and east, joined to me by one line and
		// labelled 85.16 yd in the default unit. GPS then stops.
		fix(10.0, 20.0);
		assertAt(10.0, 20.0, markerWithIcon(map, R.drawable.persons));
		assertEquals(18f, MapProbe.cameraZoom(map), 0f);
		assertEquals(10.0, MapProbe.cameraTarget(map).latitude, 0);
		assertAt(10.0005, 20.0005, markerWithIcon(map, R.drawable.marker_orange_plus));
		assertEquals("85.16 yd", label(map));
		assertEquals(1, MapProbe.lineCount(map));
		assertFalse(gpsOn(activity));

		// A long press moves the target 100 m north. That gives 100 / 0.9144 = 109.36 yd and turns
		// GPS back on.
		MapProbe.longPress(map, NORTH_100M, 20.0);
		assertAt(NORTH_100M, 20.0, markerWithIcon(map, R.drawable.marker_orange_plus));
		assertEquals("109.36 yd", label(map));
		assertTrue(gpsOn(activity));

		// Tapping my own marker is consumed (the listener returns true) and leaves the label
		// unchanged.
		assertTrue(MapProbe.click(map, markerWithIcon(map, R.drawable.persons)));
		assertEquals("109.36 yd", label(map));

		// Refresh keeps GPS on. The next fix, 0.0001 degrees north, moves both my marker and the
		// camera centre there at the same zoom.
		activity.findViewById(R.id.buttonRefresh).performClick();
		assertTrue(gpsOn(activity));
		fix(10.0001, 20.0);
		assertAt(10.0001, 20.0, markerWithIcon(map, R.drawable.persons));
		assertEquals(10.0001, MapProbe.cameraTarget(map).latitude, 0);
		assertEquals(18f, MapProbe.cameraZoom(map), 0f);
	}

	@Test
	public void theLabelShowsMetresAndFeet() {
		prefs.edit().putInt("unit", integer(R.integer.meter)).commit();
		MapViewActivity activity = start();
		fix(10.0, 20.0);
		MapProbe.longPress(MapProbe.of(activity), NORTH_100M, 20.0);
		// The same 100 m shows as "100.00 m" here and, after a restart with feet selected, as 100
		// / 0.3048 = "328.08 ft".
		assertEquals("100.00 m", label(MapProbe.of(activity)));
		controller.destroy();

		prefs.edit().putInt("unit", integer(R.integer.ft)).commit();
		activity = start();
		fix(10.0, 20.0);
		MapProbe.longPress(MapProbe.of(activity), NORTH_100M, 20.0);
		assertEquals("328.08 ft", label(MapProbe.of(activity)));
	}

	@Test
	public void autoModeKeepsGpsAndMovesMeOnlyOverOneMetre() {
		prefs.edit().putInt("mode", integer(R.integer.myLocationToTargetAuto)).commit();
		MapViewActivity activity = start();
		GoogleMap map = MapProbe.of(activity);
		fix(10.0, 20.0);
		// NORTH_100M puts 100 m at 0.00090409 degrees, so 0.000005 degrees is about 0.55 m. In
		// auto mode GPS stays on, but my marker does not move for so small a step.
		fix(10.000005, 20.0);
		assertTrue(gpsOn(activity));
		assertAt(10.0, 20.0, markerWithIcon(map, R.drawable.persons));
		// 0.0001 degrees is about 11 m, which is over the one-metre threshold, so the marker
		// follows.
		fix(10.0001, 20.0);
		assertAt(10.0001, 20.0, markerWithIcon(map, R.drawable.persons));
		assertTrue(gpsOn(activity));
	}

	@Test
	public void manualModeStopsGpsOnAFixUnderOneMetre() {
		MapViewActivity activity = start();
		fix(10.0, 20.0);
		activity.findViewById(R.id.buttonRefresh).performClick();
		// In manual mode a refreshed fix under one metre from the last one stops GPS and leaves
		// the marker at the earlier point.
		fix(10.000005, 20.0);
		assertFalse(gpsOn(activity));
		assertAt(10.0, 20.0, markerWithIcon(MapProbe.of(activity), R.drawable.persons));
	}

	@Test
	public void distanceBetweenTwoChosenPoints() {
		prefs.edit().putInt("mode", integer(R.integer.oneToAnother)).commit();
		MapViewActivity activity = start();
		GoogleMap map = MapProbe.of(activity);
		View one = activity.findViewById(R.id.buttonOne), another = activity.findViewById(R.id.buttonAnother);
		// Button backgrounds mark the active point. The button whose point a long press moves is
		// orange and the other is light grey.
		int orange = app.getColor(R.color.orange_transparent), grey = app.getColor(R.color.lightgray_transparent);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rowOneToAnother).getVisibility());
		assertEquals(orange, ((ColorDrawable) one.getBackground()).getColor());
		choose(activity, 2, 1, AlertDialog.BUTTON_POSITIVE);
		fix(10.0, 20.0);
		// In this mode the fix becomes the blue point. The green point starts 0.0005 degrees north
		// and east, which is the same 85.16 yd as in my-location mode.
		assertAt(10.0, 20.0, markerWithIcon(map, R.drawable.marker_blue_plus));
		assertAt(10.0005, 20.0005, markerWithIcon(map, R.drawable.marker_green_plus));
		assertEquals("85.16 yd", label(map));

		another.performClick();
		assertEquals(grey, ((ColorDrawable) one.getBackground()).getColor());
		assertEquals(orange, ((ColorDrawable) another.getBackground()).getColor());
		MapProbe.longPress(map, NORTH_100M, 20.0);
		assertAt(NORTH_100M, 20.0, markerWithIcon(map, R.drawable.marker_green_plus));
		assertEquals("109.36 yd", label(map));

		one.performClick();
		assertEquals(orange, ((ColorDrawable) one.getBackground()).getColor());
		// 10.00180818 lies two NORTH_100M offsets north of 10.0. Moving blue there leaves it 100 m
		// north of green, so the label stays at 109.36 yd.
		MapProbe.longPress(map, 10.00180818, 20.0);
		assertAt(10.00180818, 20.0, markerWithIcon(map, R.drawable.marker_blue_plus));
		assertEquals("109.36 yd", label(map));
	}

	@Test
	public void aChangedSettingIsSavedAndAppliedAtOnce() {
		MapViewActivity activity = start();
		GoogleMap map = MapProbe.of(activity);
		choose(activity, 3, 2, AlertDialog.BUTTON_POSITIVE);
		fix(10.0, 20.0);
		assertAt(10.0005, 20.0005, markerWithIcon(map, R.drawable.marker_orange_plus));
		choose(activity, 3, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.meter), prefs.getInt("unit", 0));
		// 85.16 yd × 0.9144 = 77.87 m. It appears without a new fix, so a unit change relabels the
		// existing distance at once.
		assertEquals("77.87 m", label(map));

		choose(activity, 1, 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.roadmap), prefs.getInt("mapType", 0));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapProbe.mapType(map));

		choose(activity, 2, 1, AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.hide), prefs.getInt("helpMode", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.textHelp).getVisibility());

		// Switching the mode to one-to-another swaps which row is visible and turns the existing
		// target into the green point at the same place.
		choose(activity, 0, 2, AlertDialog.BUTTON_POSITIVE);
		assertEquals(integer(R.integer.oneToAnother), prefs.getInt("mode", 0));
		assertEquals(View.GONE, activity.findViewById(R.id.rowMyLocationToTarget).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rowOneToAnother).getVisibility());
		assertAt(10.0005, 20.0005, markerWithIcon(map, R.drawable.marker_green_plus));
	}

	@Test
	public void cancelKeepsTheOldChoiceAndResumeReadsTheSettingsAgain() {
		MapViewActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The Menu key opens the same five-item settings list as the Setting button.
		assertEquals(5, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(3);
		shadowOf(dialog()).clickOnItem(2);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.contains("unit"));

		controller.pause();
		// The help setting is written while the activity is paused, and resuming applies it by
		// hiding textHelp.
		prefs.edit().putInt("helpMode", integer(R.integer.hide)).commit();
		controller.resume();
		assertEquals(View.GONE, activity.findViewById(R.id.textHelp).getVisibility());
	}

	@Test
	public void aboutOpensTheHelpScreen() {
		MapViewActivity activity = start();
		activity.findViewById(R.id.buttonSetting1).performClick();
		shadowOf(dialog()).clickOnItem(4);
		IntentForResult about = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(HelpActivity.class.getName(), about.intent.getComponent().getClassName());
		assertEquals(integer(R.integer.about), about.requestCode);

		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, about.intent).setup().get();
		ViewGroup page = (ViewGroup) help.findViewById(android.R.id.content);
		// The test relies on the help layout's first child group holding the app name first and
		// the help text second.
		assertEquals(app.getString(R.string.app_name), ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(app.getString(R.string.help_my_location_to_target), ((TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(1)).getText().toString());
		help.onBackPressed();
		assertTrue(help.isFinishing());
	}

	@Test
	public void theAdShowsInPortraitOnlyAndHidesForAnHourAfterAClick() {
		MapViewActivity activity = start();
		View page = activity.findViewById(R.id.pageAd), ad = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.VISIBLE, ad.getVisibility());
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(View.GONE, page.getVisibility());
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		assertEquals(View.VISIBLE, page.getVisibility());

		ad.performClick();
		// adDate counts whole hours since the epoch. The tolerance of 1 covers a click that falls
		// across an hour boundary.
		int hour = (int) (System.currentTimeMillis() / 3600000L);
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(hour, prefs.getInt("adDate", 0), 1);
		// MainActivity reads returnFromAd on its next launch and closes at once, as LaunchTest
		// checks.
		assertEquals(1, prefs.getInt("returnFromAd", 0));

		// A click one hour ago still hides the ad page on a fresh start, while a click two hours
		// ago shows it again.
		prefs.edit().putInt("adDate", hour - 1).commit();
		assertEquals(View.GONE, start().findViewById(R.id.pageAd).getVisibility());
		prefs.edit().putInt("adDate", hour - 2).commit();
		assertEquals(View.VISIBLE, start().findViewById(R.id.pageAd).getVisibility());
	}
}
