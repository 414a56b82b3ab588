/*
 * Runs a splash, then the map view, then closes. It starts the splash activity for a result, and
 * an OK result from it opens the map view activity, also for a result. When the map view request
 * returns, with any result code, this activity finishes. A launch where the "returnFromAd"
 * preference is 1 shows nothing: it clears the flag and finishes at once. Resource integer IDs
 * serve as request codes, and the result switches match on the same constants.
 */
package com.pellavan.mygpsdistance;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class MainActivity extends TabActivity {

	// ---- logging ---- //
	private static final String CLASSNAME= MainActivity.class.getSimpleName();

	private SharedPreferences m_pref;
  /**
   * Starts true, so the OK result from the splash opens the map view.
   */
  boolean m_initDone= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
		super.onCreate(savedInstanceState);

    m_pref= PreferenceManager.getDefaultSharedPreferences(this);
    // Commit writes the reset synchronously before finish, so the next launch takes the normal
    // path instead of closing again.
    if( m_pref.getInt("returnFromAd", 0)== 1 ){  // while returning from ad
      Log.e(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + ": returnFromAd: 1");
      SharedPreferences.Editor editor= m_pref.edit();
      editor.putInt("returnFromAd", 0);
      editor.commit();
      finish();
    } else {
      setContentView(R.layout.activity_main);

      initialize();
    }
	}

	@Override
	protected void onDestroy() {		
    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
		super.onDestroy();
	}

	@Override
	protected void onPause() {
    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
		super.onPause();
	}

	@Override
	protected void onResume() {
    Log.i(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() );
		super.onResume();
	}

	private void initialize() {
		Intent   intentSplash= new Intent(this, com.pellavan.mygpsdistance.SplashActivity.class);
		// The same constant is matched in onActivityResult, so it must stay identical in both
		// places.
		startActivityForResult(intentSplash, R.integer.splash);
	}
	
	private void initializeLayout() {
		Intent   intentMap= new Intent(this, com.pellavan.mygpsdistance.MapViewActivity.class);
		// The request code is also passed as an extra so the map view can read it.
		intentMap.putExtra("requestCode", R.integer.mapViewActivity);
		startActivityForResult(intentMap, R.integer.mapViewActivity);
	}

	private void adjustLayout(int orientation) {
		// TODO: not implemented yet
	}


	///
	/// override Activity methods
	///
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.v(Constants.LOG_TAG, CLASSNAME + ": " + Constants.getMethodName() + " : " + Integer.toString(requestCode));

    // Only OK results reach this switch, so a cancelled splash leaves the activity waiting with no
    // map view opened.
    if( resultCode== RESULT_OK ){
      switch( requestCode ){
          case R.integer.splash:
            if( m_initDone ){
              initializeLayout();
            }
            // The flag is true after every OK splash result; because it starts true, the first OK
            // result already opens the map.
            m_initDone= true;
            break;

      default:
        break;
      }
    }
    // This switch ignores resultCode, so the map view returning cancelled or OK both close this
    // activity.
    switch( requestCode ){
        case R.integer.mapViewActivity:
          finish();
          break;

        default:
          break;
    }
  }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
		adjustLayout(newConfig.orientation);
	}

}
