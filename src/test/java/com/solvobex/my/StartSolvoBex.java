/*
 * Launches SolvoBex with a launcher intent under Robolectric and prints the loaded URL, requested
 * orientation, full-screen flag and Tracker plugin instance. It asserts nothing, so it passes
 * whenever startup does not throw.
 */
package com.solvobex.my;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric is the host. It starts SolvoBex as Android starts the launcher activity
 * and prints what came up. Run it with: mvn test -Dtest=StartSolvoBex
 */
@RunWith(RobolectricTestRunner.class)
public class StartSolvoBex {
	@Test
	public void start() {
		// The intent carries ACTION_MAIN and CATEGORY_LAUNCHER with an explicit component, as a
		// home-screen launch would.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.solvobex.my", SolvoBex.class.getName());
		SolvoBex activity = Robolectric.buildActivity(SolvoBex.class, launcher).setup().get();
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		int flags = activity.getWindow().getAttributes().flags;
		System.out.println("SolvoBex started");
		System.out.println("  loaded URL:  " + shadowOf((WebView) appView.getView()).getLastLoadedUrl());
		System.out.println("  orientation: " + activity.getRequestedOrientation() + " (portrait is 1)");
		// FLAG_FULLSCREEN is one bit of the window flags, so masking it prints true only when the
		// activity set that bit.
		System.out.println("  full screen: " + ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
		System.out.println("  Tracker:     " + appView.getPluginManager().getPlugin("Tracker"));
	}
}
