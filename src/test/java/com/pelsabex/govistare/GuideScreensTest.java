/*
 * Exercises the screens inside a laid guide: the start grid, the menu lists with their distance
 * and sort-file orders, the options menu, the list header, the detail screen, the choice of
 * language files and the distance text. grid lays a guide and starts the grid, cell finds a grid
 * cell by its resource name, color reads one pixel of an image, rows lists headlines without the
 * header, and locate feeds a GPS fix into the shadow LocationManager. Most checks follow the
 * intent that a tap started, using follow from the base class, and then assert on the screen that
 * intent opens.
 */
package com.pelsabex.govistare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.ImpressionOverviewActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailDialog;
import com.wellatix.android.guide.WatchlistActivity;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.GuideServer;

public class GuideScreensTest extends GuideTestBase {

	private StartActivityGrid grid(String pCode) throws Exception {
		layGuide(pCode);
		return start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
	}

	private static View cell(Activity pGrid, int pNumber) {
		// Looks the id up by name, so cell 1 is the view with id start1.
		return pGrid.findViewById(pGrid.getResources().getIdentifier("start" + pNumber, "id", pGrid.getPackageName()));
	}

	private static int color(ImageView pView) {
		// getCurrent picks the drawable for the view's current state, which is how the pressed
		// colour shows up below.
		return ((BitmapDrawable) pView.getDrawable().getCurrent()).getBitmap().getPixel(2, 2);
	}

	/** The list's items in their order, without its header. */
	private static String rows(ListView pList) {
		StringBuilder aRows = new StringBuilder();
		ListAdapter aAdapter = pList.getAdapter();
		// Starts past the header views, since the ListView's adapter counts them as its first
		// items.
		for (int i = pList.getHeaderViewsCount(); i < aAdapter.getCount(); i++) {
			aRows.append(((TravelItem) aAdapter.getItem(i)).getHeadline()).append(';');
		}
		return aRows.toString();
	}

	/**
	 * Cell 1 of the Rom grid opens the sights list.
	 */
	private TravelMenuActivity sights() throws Exception {
		StartActivityGrid aGrid = grid("706_ROM");
		cell(aGrid, 1).performClick();
		return follow(aGrid, TravelMenuActivity.class);
	}

	private static void locate(Context pContext, double pLatitude, double pLongitude) {
		Location aLocation = new Location(LocationManager.GPS_PROVIDER);
		aLocation.setLatitude(pLatitude);
		aLocation.setLongitude(pLongitude);
		aLocation.setAccuracy(5);
		aLocation.setTime(System.currentTimeMillis());
		// The shadow delivers the fix to the listeners registered for the GPS provider.
		shadowOf((LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aLocation);
	}

	@Test
	public void startGridShowsItsCellsAndOpensTheirScreens() throws Exception {
		StartActivityGrid aGrid = grid("706_ROM");
		assertEquals("Rom – Die Ewige Stadt", ((TextView) aGrid.findViewById(R.id.start_header_text_view)).getText().toString());
		assertNotNull(((ImageView) aGrid.findViewById(R.id.destinationimage)).getDrawable());
		ImageView aIcon = (ImageView) cell(aGrid, 1).findViewById(R.id.start_icon);
		assertEquals(0xFF1E5A8C, color(aIcon));
		cell(aGrid, 1).setPressed(true);
		// Pressing the cell switches its icon to the pressed colour.
		assertEquals(0xFFF28C28, color(aIcon));

		Menu aMenu = menu(aGrid);
		assertTrue(aMenu.findItem(R.id.action_bar_more).isVisible() && aMenu.findItem(R.id.action_bar_myguide).isVisible()
				&& aMenu.findItem(R.id.action_bar_search).isVisible() && !aMenu.findItem(R.id.action_bar_map).isVisible());
		select(aGrid, aMenu, R.id.action_bar_more);
		assertEquals("Mehr", follow(aGrid, TravelMenuActivity.class).getTitle());
		select(aGrid, aMenu, R.id.action_bar_myguide);
		assertEquals("Mein Reiseführer", follow(aGrid, TravelMenuActivity.class).getTitle());

		cell(aGrid, 1).performClick();
		assertEquals("Sehenswürdigkeiten", follow(aGrid, TravelMenuActivity.class).getTitle());
		cell(aGrid, 2).performClick();
		assertEquals("Essen & Trinken", follow(aGrid, TravelMenuActivity.class).getTitle());
		cell(aGrid, 3).performClick();
		// The text cell passes its item to the detail screen as a serializable extra.
		TravelItem aText = (TravelItem) follow(aGrid, TravelDetailDialog.class).getIntent().getSerializableExtra("tlc.travelitem");
		assertEquals("Anreise\n\nFlughafen: 30 Minuten mit der Bahn ins Zentrum.", aText.getDescription());
		cell(aGrid, 4).performClick();
		follow(aGrid, OtherTravelGuidesActivity.class);
		cell(aGrid, 5).performClick();
		// The map cell opens the map with its filter shown.
		assertTrue(follow(aGrid, PoiMapActivityOffline.class).getIntent().getBooleanExtra("show_filter", false));
	}

	@Test
	public void menuListSortsByDistanceAndByTheSortFile() throws Exception {
		TravelMenuActivity aList = sights();
		ListView aListView = aList.getListView();
		// Before any fix, the list keeps the order it was loaded in.
		assertEquals("Kolosseum;Pantheon;Trevi-Brunnen;", rows(aListView));
		locate(aList, 41.9009, 12.4833);
		// The reorder follows the fix asynchronously, so the test waits for it; the fix lies near
		// the Trevi fountain, which puts it first.
		waitFor(() -> rows(aListView).equals("Trevi-Brunnen;Pantheon;Kolosseum;"));
		View aRow = aListView.getAdapter().getView(2, null, aListView);
		// Distances under a kilometre show in whole metres.
		assertEquals("589 m", ((TextView) aRow.findViewById(R.id.menu_screen_2_distance)).getText().toString());

		Menu aMenu = menu(aList);
		assertTrue(aMenu.findItem(R.id.action_bar_map).isVisible() && aMenu.findItem(R.id.action_bar_sort).isVisible());
		select(aList, aMenu, R.id.action_bar_sort);
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The sort dialog offers distance first and then the order from the sort file.
		assertArrayEquals(new CharSequence[] { "Nach Entfernung", "Unsere Empfehlung" }, shadowOf(aDialog).getItems());
		shadowOf(aDialog).clickOnItem(1);
		// The file's order lists only the items it names, so Pantheon drops out.
		assertEquals("Trevi-Brunnen;Kolosseum;", rows(aListView));
		select(aList, aMenu, R.id.action_bar_sort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing distance again brings back the distance order.
		waitFor(() -> rows(aListView).startsWith("Trevi-Brunnen;"));

		select(aList, aMenu, R.id.action_bar_map);
		assertEquals("Sehenswürdigkeiten", follow(aList, PoiMapActivityOffline.class).getTitle());
		aListView.performItemClick(null, 2, 0);
		assertEquals("Kolosseum", follow(aList, TravelDetailDialog.class).getTitle());

		StartActivityGrid aGrid = start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
		select(aGrid, R.id.action_bar_more);
		Menu aMoreMenu = menu(follow(aGrid, TravelMenuActivity.class));
		// The More list has neither sort nor map.
		assertFalse(aMoreMenu.findItem(R.id.action_bar_sort).isVisible() || aMoreMenu.findItem(R.id.action_bar_map).isVisible());
	}

	@Test
	public void aSortFileWithOneUntypedOrderOffersAndAppliesIt() throws Exception {
		StartActivityGrid aGrid = grid("706_ROM");
		// The replacement sort file has a single order with no type key, naming rom_p3 and then
		// rom_p1.
		java.nio.file.Files.write(new File(app.getFilesDir(), "706_ROM/sights.plist").toPath(), ("<plist><array>\n <dict>\n"
				+ "  <key>title</key>\n  <string>Unsere Empfehlung</string>\n  <key>items</key>\n  <string>rom_p3,rom_p1</string>\n"
				+ " </dict>\n</array></plist>").getBytes("UTF-8"));
		cell(aGrid, 1).performClick();
		TravelMenuActivity aList = follow(aGrid, TravelMenuActivity.class);
		select(aList, R.id.action_bar_sort);
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		// With only that order in the file, the distance option is not offered.
		assertArrayEquals(new CharSequence[] { "Unsere Empfehlung" }, shadowOf(aDialog).getItems());
		shadowOf(aDialog).clickOnItem(0);
		assertEquals("Trevi-Brunnen;Kolosseum;", rows(aList.getListView()));
	}

	@Test
	public void optionsMenuOpensItsScreens() throws Exception {
		layGuide("706_ROM");
		OtherTravelGuidesActivity aGuides = guides();
		Menu aMenu = menu(aGuides);
		select(aGuides, aMenu, R.id.menu_around);
		AroundRadiusActivity aAround = follow(aGuides, AroundRadiusActivity.class);
		assertEquals("In der Nähe", aAround.getTitle());
		locate(aAround, 41.8902, 12.4922);
		// Around the Colosseum's coordinates the nearby list sorts Kolosseum first.
		waitFor(() -> rows(aAround.getListView()).equals("Kolosseum;Trevi-Brunnen;Pantheon;"));
		select(aGuides, aMenu, R.id.menu_impressions);
		follow(aGuides, ImpressionOverviewActivity.class);
		select(aGuides, aMenu, R.id.menu_watchlist);
		follow(aGuides, WatchlistActivity.class);
		// Off so that the settings intents below need no activity that resolves them.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		select(aGuides, aMenu, R.id.menu_language);
		assertEquals(Settings.ACTION_LOCALE_SETTINGS, shadowOf(aGuides).getNextStartedActivity().getAction());
		select(aGuides, aMenu, R.id.menu_location_config);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(aGuides).getNextStartedActivity().getAction());
		select(aGuides, aMenu, R.id.menu_legal);
		TravelDetailDialog aLegal = follow(aGuides, TravelDetailDialog.class);
		assertEquals("Impressum", aLegal.getTitle());
		assertEquals("Pelsabex Reiseführer Rom", ((TravelItem) aLegal.getIntent().getSerializableExtra("tlc.travelitem")).getHeadline());

		// On again, so that the home intents below must name a real screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		select(aLegal, android.R.id.home);
		select(aAround, android.R.id.home);
		Intent aHome = shadowOf(aAround).getNextStartedActivity();
		assertEquals(StartActivityGrid.class.getName(), aHome.getComponent().getClassName());
		// Home from a screen opens the grid with CLEAR_TOP as its only flag.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, aHome.getFlags());
	}

	@Test
	public void headerShowsTheIntroItemAndToggles() throws Exception {
		TravelMenuActivity aList = sights();
		ImageView aImage = (ImageView) aList.findViewById(R.id.contentmainimage);
		TextView aText = (TextView) aList.findViewById(R.id.contentmaintext);
		assertEquals(View.VISIBLE, aImage.getVisibility());
		assertEquals(0xFFAD1457, ((BitmapDrawable) aImage.getDrawable()).getBitmap().getPixel(2, 2));
		// The text starts fully open at 100 lines; tapping it or the expand view switches between
		// 3 and 100.
		assertEquals(100, aText.getMaxLines());
		aText.performClick();
		assertEquals(3, aText.getMaxLines());
		aList.findViewById(R.id.contentmainexpand).performClick();
		assertEquals(100, aText.getMaxLines());
		int aHeight = aList.getWindowManager().getDefaultDisplay().getHeight();
		aImage.performClick();
		// Tapping the image switches its maximum height between a quarter of the display height
		// and the full height.
		assertEquals(aHeight / 4, aImage.getMaxHeight());
		aImage.performClick();
		assertEquals(aHeight, aImage.getMaxHeight());

		// With the intro image deleted, the header fetches it from the server and shows it once it
		// arrives.
		GuideServer.start();
		new File(app.getFilesDir(), "706_ROM/rom_intro.jpg").delete();
		StartActivityGrid aGrid = start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
		cell(aGrid, 1).performClick();
		ImageView aLoaded = (ImageView) follow(aGrid, TravelMenuActivity.class).findViewById(R.id.contentmainimage);
		waitFor(() -> aLoaded.getVisibility() == View.VISIBLE);
		assertEquals(0xFFAD1457, ((BitmapDrawable) aLoaded.getDrawable()).getBitmap().getPixel(2, 2));
	}

	@Test
	public void headerImageFallsBackToADrawable() throws Exception {
		StartActivityGrid aGrid = grid("706_WIEN");
		cell(aGrid, 1).performClick();
		ImageView aImage = (ImageView) follow(aGrid, TravelMenuActivity.class).findViewById(R.id.contentmainimage);
		// Wien's header shows a drawable of this colour.
		assertEquals(0xFF00897B, ((BitmapDrawable) aImage.getDrawable()).getBitmap().getPixel(2, 2));
	}

	@Test
	public void detailShowsTitleHeadlineAndDescription() throws Exception {
		TravelMenuActivity aList = sights();
		aList.getListView().performItemClick(null, 1, 0);
		TravelDetailDialog aDetail = follow(aList, TravelDetailDialog.class);
		assertEquals("Kolosseum", aDetail.getTitle());
		StringBuilder aTexts = new StringBuilder();
		// Walks two levels into the content view to reach the column of text views.
		android.view.ViewGroup aColumn = (android.view.ViewGroup) ((android.view.ViewGroup) aDetail.findViewById(android.R.id.content)).getChildAt(0);
		aColumn = (android.view.ViewGroup) aColumn.getChildAt(0);
		for (int i = 0; i < aColumn.getChildCount(); i++) {
			aTexts.append(((TextView) aColumn.getChildAt(i)).getText()).append('|');
		}
		// Only the headline and the description show as text.
		assertEquals("Kolosseum|Das größte Amphitheater der Antike.|", aTexts.toString());
	}

	@Test
	@Config(qualifiers = "de")
	public void aGermanDeviceReadsTheGermanFiles() throws Exception {
		layGuide("706_WIEN");
		// With the de qualifier and this property set to "false", reading author.tlc gives the
		// German header.
		com.wellatix.android.guide.gttg.TTG_App.saveProp(app, com.wellatix.android.guide.gttg.TTG_App.PROP_DE_ONLY, "false");
		assertEquals("Wien – Walzer und Melange", TravelContentRepository.readContent(app, "author.tlc").getTravelItems().get(0).getCat());
	}

	@Test
	public void distancesReadAsMetresOrKilometres() {
		// 850.4 is shown as whole metres and 1234 as kilometres with one decimal.
		assertEquals("850 m", LocationHelper.formatMeters(850.4f));
		assertEquals("1.2 km", LocationHelper.formatMeters(1234f));
	}
}
