/*
 * Each test gets the application context, starting an activity that nothing resolves throws, and
 * the static search flag is set to true again. layGuide copies a guide's files from the folder in
 * the stub.data property, guides opens the guide list, and follow starts whatever screen the last
 * tap asked for. waitFor lets background work finish, and menu reads the window's own options menu
 * through reflection so that action bar items can be found and selected.
 */
package com.pelsabex.govistare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric: lays guides from the server replacement's data folder and
 * follows the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GuideTestBase {

	protected Context app;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		// Starting an intent that no activity resolves throws; single tests turn this off.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// A static field outlives a single test, so each test sets it to true again.
		SearchItems.hasToBeUpdated = true;
	}

	/** Lays the guide as a download leaves it in files/<code>/ and makes it the current one. */
	protected void layGuide(String pCode) throws Exception {
		File aDir = new File(app.getFilesDir(), pCode);
		aDir.mkdirs();
		// Copies only top-level files, so subfolders such as map are not laid; existing copies are
		// replaced.
		for (File aFile : new File(System.getProperty("stub.data"), pCode).listFiles()) {
			if (aFile.isFile()) {
				Files.copy(aFile.toPath(), new File(aDir, aFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Saving the code makes this guide the current one.
		TTG_App.saveProp(app, TTG_App.PROP_CONTENTCODE, pCode);
	}

	/** The guide list, as the splash opens it on a first start. */
	protected OtherTravelGuidesActivity guides() throws Exception {
		TravelItem aChooser = new TravelItem();
		aChooser.setContent("destination_change");
		OtherTravelGuidesActivity aGuides = start(OtherTravelGuidesActivity.class, new Intent(app, OtherTravelGuidesActivity.class)
				.putExtra("tlc.displaycontext", new DisplayContext(aChooser)).putExtra("DISABLE_HOME", true));
		// The adapter is set off the main thread, so this waits for it.
		waitFor(() -> aGuides.getListView().getAdapter() != null);
		return aGuides;
	}

	/** Lets the main looper and the app's threads run until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier pCondition) throws InterruptedException {
		// At most 400 rounds of 25 ms, so about 10 seconds.
		for (int i = 0; i < 400 && !pCondition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		ShadowLooper.idleMainLooper();
		// A final idle and a hard assertion, so a condition that never holds fails the test.
		assertTrue(pCondition.getAsBoolean());
	}

	protected static <T extends Activity> T start(Class<T> pClass, Intent pIntent) {
		// setup takes the activity through create, start and resume, so its views exist on return.
		return Robolectric.buildActivity(pClass, pIntent).setup().get();
	}

	/** The screen the activity started last, which must be of the given class, started. */
	protected static <T extends Activity> T follow(Activity pFrom, Class<T> pClass) {
		Intent aIntent = shadowOf(pFrom).getNextStartedActivity();
		// The started screen must be of the expected class.
		assertEquals(pClass.getName(), aIntent.getComponent().getClassName());
		return start(pClass, aIntent);
	}

	/** The options menu and action bar items that the activity's window made. */
	protected static Menu menu(Activity pActivity) throws Exception {
		// Calls the window class's non-public getPanelState; false asks for the existing panel
		// rather than a new one.
		Method aPanel = pActivity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		aPanel.setAccessible(true);
		Object aState = aPanel.invoke(pActivity.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
		// The panel's menu field holds the menu the activity filled.
		Field aMenu = aState.getClass().getDeclaredField("menu");
		aMenu.setAccessible(true);
		return (Menu) aMenu.get(aState);
	}

	/** Selects an item of the activity's options menu or action bar, as a tap does. */
	protected static boolean select(Activity pActivity, int pId) throws Exception {
		return select(pActivity, menu(pActivity), pId);
	}

	protected static boolean select(Activity pActivity, Menu pMenu, int pId) {
		// android.R.id.home is not an item of the menu, so a RoboMenuItem with that id is passed
		// instead.
		MenuItem aItem = pId == android.R.id.home ? new RoboMenuItem(pId) : pMenu.findItem(pId);
		return pActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, aItem);
	}
}
