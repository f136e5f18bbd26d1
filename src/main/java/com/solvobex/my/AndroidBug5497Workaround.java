/*
 * Keeps the first child of the activity's content view sized to the window's visible frame. A
 * global layout listener, registered once per assistActivity call, compares the visible height
 * with the last one it handled. Only when that height changes does it set the child's layout
 * height and request a new layout.
 */
package com.solvobex.my;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * adjustResize has no effect in a full-screen window, so the soft keyboard would cover the page.
 * This resizes the content view's child (the Cordova WebView) to the window's visible height
 * while a keyboard takes a large part of the screen, and back to the full height when it is gone.
 */
public class AndroidBug5497Workaround {
	private final View child;
	private final ViewGroup.LayoutParams params;
	private int previousVisibleHeight;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		child = content.getChildAt(0);
		params = child.getLayoutParams();
		child.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChild);
	}

	private void resizeChild() {
		Rect visible = new Rect();
		child.getWindowVisibleDisplayFrame(visible);
		int visibleHeight = visible.bottom - visible.top;
		if (visibleHeight != previousVisibleHeight) {
			int fullHeight = child.getRootView().getHeight();
			// a keyboard that takes more than a quarter of the screen
			params.height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : fullHeight;
			child.requestLayout();
			previousVisibleHeight = visibleHeight;
		}
	}
}
