package com.pellavan.mygpsdistance;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About screen: the app's name and how to use it. Back closes it.
 */
public class HelpActivity extends Activity {

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_help);
	  }
}
