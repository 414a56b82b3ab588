package com.pellavan.mygpsdistance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app in Robolectric as a phone would: `mvn -q test -Dtest=AppStart`. Not a test. The
 * phone has the Play services app and GPS on; this does the host's part that Robolectric leaves
 * out: it opens each activity that the app starts, and hands each result back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		PackageInfo playServices= new PackageInfo();
		playServices.packageName= "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

		Intent launcher= new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Deque<Activity> screens= new ArrayDeque<Activity>();
		screens.push(open(launcher));
		while( !(screens.peek() instanceof MapViewActivity) ){
			Activity top= screens.peek();
			ShadowActivity.IntentForResult started= shadowOf(top).getNextStartedActivityForResult();
			if( started!= null ){
				screens.push(open(started.intent));
			} else if( top.isFinishing() ){
				screens.pop();
				shadowOf(screens.peek()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			} else {
				// let the activity's own time pass, as the splash waits for its duration
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type= Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity= Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + type.getSimpleName());
		print(activity.getWindow().getDecorView());
		return activity;
	}

	private static void print(View view) {
		if( view.getVisibility()!= View.VISIBLE ) return;
		if( view instanceof TextView && ((TextView) view).getText().length()> 0 ){
			System.out.println("   " + ((TextView) view).getText());
		}
		if( view instanceof ViewGroup ){
			for( int i= 0; i< ((ViewGroup) view).getChildCount(); i++ ){
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
