/*
 * Shows the splash layout, then closes itself after the "duration" intent extra, 1000 ms by
 * default. A delayed message to the handler does the closing: it puts R.integer.splash in the
 * "result" extra of the starting intent, sets that as an OK result and finishes. The handler holds
 * the activity through a weak reference, so a pending message does not keep it alive. SplashTask
 * loops, sleeping, until it is cancelled, then returns its first parameter.
 */
package com.pellavan.mygpsdistance;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {
	  private SplashScreenHandler m_handler= new SplashScreenHandler(this);

	  private static class SplashScreenHandler extends Handler{
		    private WeakReference<SplashActivity> m_activity;
		    private WeakReference<SplashTask>     m_task;

			public SplashScreenHandler(SplashActivity activity) {
			    m_activity= new WeakReference<SplashActivity>(activity);
			}
		    
			@Override
			public void handleMessage(Message message){
			    SplashActivity activity= m_activity.get(); // should be checked null before referencing
					    
			    if( m_task!= null ) m_task.get().cancel(false);
			    
				// The activity may already be collected when the message arrives, so nothing
				// happens then.
				if( activity!= null){
			        Intent intent= activity.getIntent();
			        intent.putExtra("result", R.integer.splash);
			        activity.setResult(RESULT_OK, intent);
				    activity.finish();
				}
			    
			}
	  }
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    
	    // close the splash screen after the given duration
		m_handler.sendEmptyMessageDelayed(0, getIntent().getIntExtra("duration", 1000));
	  }

	  // Background task that idles until it is cancelled
	  class SplashTask extends AsyncTask<Integer, Integer, Integer> {

	    @Override
	    protected Integer doInBackground(Integer... params) {
		  // At least one parameter is required; an empty call throws here.
		  int taskCount= params[0];
		  
	      // Cancellation is checked once per second, so the loop can run up to a second after the
	      // task is cancelled.
	      while( !isCancelled() ){
	      	  try {
	      	      Thread.sleep(1000);
	      	  } catch (InterruptedException e) {
	      	      e.printStackTrace();
	      	  }
	      }
          return taskCount;
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	  	   Log.v("SplashScreen: SplashTask", "onPostExecute");
		}
	  }
}
