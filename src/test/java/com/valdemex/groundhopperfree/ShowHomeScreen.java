/*
 * Starts the launcher screen, lets queued main-looper work run, then prints every non-empty text
 * of the visible views, walking the window's view tree depth first.
 */
package com.valdemex.groundhopperfree;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's run example: starts the launcher under Robolectric and prints the texts the screen
 * shows. Run with mvn test -Dtest=ShowHomeScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowHomeScreen {

	@Test
	public void show() {
		Activity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Runs tasks posted to the main looper, so texts set after setup are printed too.
		ShadowLooper.idleMainLooper();
		System.out.println("=== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private void print(View v) {
		// A view that is not visible is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print(g.getChildAt(i));
		}
	}
}
