/*
 * Starts SolvoBex under Robolectric and checks its orientation, full-screen flag, start page and
 * Tracker plugin. It then changes the display height to make a keyboard appear and go away, and
 * checks that the WebView's layout height follows.
 */
package com.solvobex.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.solvobex.my.plugin.tracker.TrackerPlugin;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SolvoBexTest {
	@Test
	public void startsThePageFullScreenInPortraitAndKeepsItAboveTheKeyboard() {
		SolvoBex activity = Robolectric.buildActivity(SolvoBex.class).setup().get();
		// The activity's appView field is read by reflection to reach the CordovaWebView and its
		// plugin manager.
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		View webView = appView.getView();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView).getLastLoadedUrl());
		assertTrue(appView.getPluginManager().getPlugin("Tracker") instanceof TrackerPlugin);

		// a keyboard takes the lower part of the screen, then goes away
		int fullHeight = webView.getRootView().getHeight();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// Half of the full height hidden is more than a quarter, so the resize listener is
		// expected to set the WebView's height to fullHeight / 2.
		display.setHeight(fullHeight / 2);
		webView.requestLayout();
		// Running the main looper lets the requested layout pass happen, which fires the global
		// layout listener that resizes the WebView.
		ShadowLooper.idleMainLooper();
		assertEquals(fullHeight / 2, webView.getLayoutParams().height);

		// Back at full height nothing is hidden, so the WebView's height returns to fullHeight.
		display.setHeight(fullHeight);
		webView.requestLayout();
		ShadowLooper.idleMainLooper();
		assertEquals(fullHeight, webView.getLayoutParams().height);
	}
}
