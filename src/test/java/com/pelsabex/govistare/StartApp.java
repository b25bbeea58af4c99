/*
 * Runs the app's launch path once. The manifest's launcher activity is built and focused, and the
 * main looper is advanced 2 s so the splash's delayed start fires. The intent the splash started
 * is then built into the next activity. After a short settling loop, that activity's view tree is
 * printed and drawn into a bitmap.
 */
package com.pelsabex.govistare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.GuideServer;

/**
 * The start command (README), not a test: starts the server replacement, then the launcher activity
 * of the manifest; after the splash's 2 s prints the screen that opened and saves it as
 * target/screen.png. -Dguide=<code> lays that guide from stubs/data first.
 */
public class StartApp extends GuideTestBase {

	@Test
	public void start() throws Exception {
		GuideServer.start();
		if (System.getProperty("guide") != null) {
			layGuide(System.getProperty("guide"));
		}
		Intent aLaunch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> aSplash = Robolectric.buildActivity(
				Class.forName(aLaunch.getComponent().getClassName()).asSubclass(Activity.class), aLaunch).setup();
		aSplash.windowFocusChanged(true);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// getNextStartedActivity consumes the intent. If the splash started nothing within the 2
		// s, this is null and the next line throws.
		Intent aNext = shadowOf(aSplash.get()).getNextStartedActivity();
		Activity aScreen = Robolectric.buildActivity(Class.forName(aNext.getComponent().getClassName()).asSubclass(Activity.class), aNext).setup().get();
		// Forty rounds of a 25 ms sleep plus a looper idle give work on other threads about 1 s of
		// real time to post back to the main looper.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		View aRoot = aScreen.getWindow().getDecorView();
		System.out.println("Screen: " + aScreen.getClass().getName() + "\nTitle: " + aScreen.getTitle());
		print(aRoot);
		// Uses the decor view's laid-out size; createBitmap throws if either dimension is 0.
		Bitmap aBitmap = Bitmap.createBitmap(aRoot.getWidth(), aRoot.getHeight(), Bitmap.Config.ARGB_8888);
		aRoot.draw(new android.graphics.Canvas(aBitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		FileOutputStream aOut = new FileOutputStream("target/screen.png");
		aBitmap.compress(Bitmap.CompressFormat.PNG, 100, aOut);
		aOut.close();
		System.out.println("Saved: target/screen.png");
	}

	/**
	 * Walks the tree depth first and prints each non-empty TextView. The visibility check returns
	 * before recursing, so an invisible or gone view hides its whole subtree.
	 */
	private static void print(View pView) {
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			System.out.println("  " + ((TextView) pView).getText());
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				print(((ViewGroup) pView).getChildAt(i));
			}
		}
	}
}
