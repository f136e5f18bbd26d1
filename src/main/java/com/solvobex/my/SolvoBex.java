/*
 * Starts the Cordova app in a portrait-locked, full-screen window, loads the configured launch
 * page, then hands the activity to AndroidBug5497Workaround.
 */
package com.solvobex.my;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class SolvoBex extends CordovaActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is requested before the page loads, so the content starts in portrait.
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setFullScreen();
        loadUrl(launchUrl);
        AndroidBug5497Workaround.assistActivity(this);
	}
	
	private void setFullScreen(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
