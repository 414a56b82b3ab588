/*
 * Drives the app's start-up chain by hand. MainActivity starts the splash for a result, the
 * splash's result is handed back to it, MainActivity then starts the map, and a cancel from the
 * map closes MainActivity. Other cases check the splash timing and the early exit after an ad
 * click.
 */
package com.pellavan.mygpsdistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsTheSplashThenTheMapAndLeavingTheMapClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult splashStart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), splashStart.intent.getComponent().getClassName());
		// A second null start shows that MainActivity opens only the splash at first, and not the
		// map as well.
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashStart.intent).setup().get();
		// The splash closes itself on a timer, so 1000 ms of main-looper time must pass before its
		// result code and intent can be handed back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(main).receiveResult(splashStart.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		IntentForResult mapStart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MapViewActivity.class.getName(), mapStart.intent.getComponent().getClassName());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertFalse(main.isFinishing());

		// A RESULT_CANCELED from the map is what makes leaving the map close the whole app.
		shadowOf(main).receiveResult(mapStart.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void splashClosesItselfWithOkAfterItsDefaultDuration() {
		// the duration counts from onCreate
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		// 999 ms leaves the splash open and 1 more ms closes it, which pins the default duration
		// at exactly 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
	}

	@Test
	public void theLaunchAfterAnAdClickClosesAtOnceAndResetsTheFlag() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("returnFromAd", 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// The read uses a default of -1, so getting 0 proves the flag was written back as 0 and
		// not just removed.
		assertEquals(0, prefs.getInt("returnFromAd", -1));
	}
}
