/*
 * Drives SplashActivity through Robolectric. The tests check the device code built from
 * ANDROID_ID, the delayed move to the guide list or to a laid guide's start grid, and the de-only
 * property. They also check the reload toast. splash() builds, sets up and focuses a splash; the
 * tests then advance the main looper to fire its timer or click past it.
 */
package com.pelsabex.govistare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.wellatix.android.guide.gttg.TTG_App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class StartTest extends GuideTestBase {

	private SplashActivity splash(Intent pIntent) {
		ActivityController<SplashActivity> aController = Robolectric.buildActivity(SplashActivity.class, pIntent).setup();
		aController.windowFocusChanged(true);
		return aController.get();
	}

	@Test
	public void firstStartListsTheGuidesAndKeepsTheDeviceCode() throws Exception {
		// Before any screen starts, the library's static subController must already hold an
		// instance of this package's DisplayController.
		assertTrue(com.wellatix.android.guide.tlc.DisplayController.subController instanceof DisplayController);
		// A fixed ANDROID_ID makes the device code predictable: the pattern expects a1b2, an
		// underscore and exactly 13 digits.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		SplashActivity aSplash = splash(null);
		String aDeviceCode = TTG_App.loadProp(app, TTG_App.PROP_DEVICE_CODE);
		assertTrue(aDeviceCode, aDeviceCode.matches("a1b2_\\d{13}"));

		// 1900 ms and then 200 more: nothing may start before 1.9 s, and the list must have
		// started by 2.1 s.
		ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(aSplash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		OtherTravelGuidesActivity aList = follow(aSplash, OtherTravelGuidesActivity.class);
		// The adapter is set after the activity starts, so the test polls until it is present
		// before reading the items.
		waitFor(() -> aList.getListView().getAdapter() != null);
		StringBuilder aNames = new StringBuilder();
		for (int i = 0; i < aList.getListView().getAdapter().getCount(); i++) {
			aNames.append(((com.wellatix.android.guide.tlc.TravelItem) aList.getListView().getAdapter().getItem(i)).getCat()).append(' ');
		}
		// Compares each item's getCat() in adapter order, each followed by a space.
		assertEquals("Berlin Rom Lissabon Prag Wien ", aNames.toString());

		// A second start must reuse the stored code rather than build a new one; a new suffix
		// would break this equality.
		splash(null);
		assertEquals(aDeviceCode, TTG_App.loadProp(app, TTG_App.PROP_DEVICE_CODE));
	}

	@Test
	public void leavingTheSplashBeforeItsTimeStartsItOnReturn() throws Exception {
		ActivityController<SplashActivity> aController = Robolectric.buildActivity(SplashActivity.class).setup();
		aController.windowFocusChanged(true);
		// Stopped before its 2 s ran out, the splash starts nothing even after 2 s. After restart,
		// resume and fresh focus, a new 2 s leads to the list.
		aController.pause().stop();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(aController.get()).peekNextStartedActivity());
		aController.restart().resume().windowFocusChanged(true);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		follow(aController.get(), OtherTravelGuidesActivity.class);
	}

	@Test
	public void startWithAGuideOpensItsStartGrid() throws Exception {
		layGuide("706_WIEN");
		SplashActivity aSplash = splash(null);
		// The Wien guide has English files, so de-only is "false"; the Rome guide in the next test
		// has none and gives "true".
		assertEquals("false", TTG_App.loadProp(app, TTG_App.PROP_DE_ONLY));
		// Here a click on the splash view moves on instead of advancing the clock.
		aSplash.findViewById(com.wellatix.android.guide.R.id.splash).performClick();
		StartActivityGrid aGrid = follow(aSplash, StartActivityGrid.class);
		assertEquals("Vienna – Waltz and Melange", ((TextView) aGrid.findViewById(com.wellatix.android.guide.R.id.start_header_text_view)).getText().toString());
		String[] aLabels = { "Sehenswürdigkeiten", "Essen & Trinken", "Reiseinfos", "Reiseführer", "Karte", "Suche" };
		for (int i = 0; i < 6; i++) {
			// Cells start1 to start6 are looked up by resource name, and each cell's start_label
			// is compared with the label at the same index.
			int aCell = aGrid.getResources().getIdentifier("start" + (i + 1), "id", aGrid.getPackageName());
			assertEquals(aLabels[i], ((TextView) aGrid.findViewById(aCell).findViewById(com.wellatix.android.guide.R.id.start_label)).getText().toString());
		}
	}

	@Test
	public void aGuideWithoutEnglishFilesIsGermanOnly() throws Exception {
		layGuide("706_ROM");
		splash(null);
		assertEquals("true", TTG_App.loadProp(app, TTG_App.PROP_DE_ONLY));
	}

	@Test
	public void reloadShowsItsText() {
		// The Reload extra's text is shown as a toast.
		splash(new Intent(app, SplashActivity.class).putExtra("Reload", "Inhalte werden eingebunden"));
		assertEquals("Inhalte werden eingebunden", ShadowToast.getTextOfLatestToast());
	}
}
