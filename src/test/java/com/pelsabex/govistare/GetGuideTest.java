/*
 * Drives the guide list screen under Robolectric against a local stub GuideServer that is started
 * before every test. The helpers turn the list into text, tap a row by its name, wait for an alert
 * with a given message and type a code into the code dialog. Tests cover the list's sections,
 * search filtering, each kind of tap, downloading by code, failed and broken downloads, offline
 * maps and purchase. A test that stops the server starts it again in a finally block, so later
 * steps and tests have a server to reach even when an assertion fails.
 */
package com.pelsabex.govistare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.billing.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubserver.GuideServer;

public class GetGuideTest extends GuideTestBase {

	/**
	 * Handle of the running stub, used to read how many downloads it has confirmed; stop() is
	 * static and needs no handle.
	 */
	private GuideServer server;

	@Before
	public void startServer() throws Exception {
		server = GuideServer.start();
	}

	private static String rows(ListView pList) {
		StringBuilder aRows = new StringBuilder();
		for (int i = 0; i < pList.getAdapter().getCount(); i++) {
			TravelItem aItem = (TravelItem) pList.getAdapter().getItem(i);
			// A section row shows its type in brackets and any other row shows its cat, so a
			// loaded Rom guide gives "[Geladene Reiseführer];Rom;[Weitere Reiseführer];...".
			aRows.append(aItem.getCat().equals(OtherTravelGuidesActivity.SECTION_ITEM) ? "[" + aItem.getType() + "]" : aItem.getCat()).append(';');
		}
		return aRows.toString();
	}

	private static void tap(ListView pList, String pName) {
		for (int i = 0; i < pList.getAdapter().getCount(); i++) {
			if (pName.equals(((TravelItem) pList.getAdapter().getItem(i)).getCat())) {
				// Clicks the first matching row only, with a null view and id 0, as a tap does.
				pList.performItemClick(null, i, 0);
				return;
			}
		}
		// Fails with the looked-up name as the message when no row has that cat.
		fail(pName);
	}

	/** Waits for an alert with this message and returns it. */
	private static AlertDialog alert(String pMessage) throws InterruptedException {
		// String.valueOf turns a missing message into the text "null", so the comparison never
		// throws while the alert is still being built.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& pMessage.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void enterCode(String pCode) {
		// Assumes that the latest alert is the code dialog and that its first child view is the
		// EditText.
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(aDialog).getView()).getChildAt(0)).setText(pCode);
		press(aDialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a button of the dialog. */
	private static void press(Dialog pDialog, int pWhich) {
		((AlertDialog) pDialog).getButton(pWhich).performClick();
		// Runs what the click posted to the main thread, so its effects are visible when the
		// helper returns.
		ShadowLooper.idleMainLooper();
	}

	/** The search box of the guide list's action bar (ActionBarSherlock wraps it). */
	private static SearchView searchBox(OtherTravelGuidesActivity pGuides) throws Exception {
		// The cast depends on the action view being a ViewGroup whose first child is the
		// SearchView.
		return (SearchView) ((ViewGroup) menu(pGuides).findItem(R.id.action_bar_search).getActionView()).getChildAt(0);
	}

	private AlertDialog downloadWien(OtherTravelGuidesActivity pGuides) throws Exception {
		tap(pGuides.getListView(), "Wien");
		enterCode("706_WIEN");
		// Returns the question shown after loading, so the caller decides which button answers it.
		return alert(app.getString(R.string.travel_content_loaded));
	}

	@Test
	public void guideListShowsSectionsAndFiltersByName() throws Exception {
		// Laying Rom first makes it a loaded guide, which puts it under the first section.
		layGuide("706_ROM");
		OtherTravelGuidesActivity aGuides = guides();
		ListView aList = aGuides.getListView();
		assertEquals("[Geladene Reiseführer];Rom;[Weitere Reiseführer];Berlin;Lissabon;Prag;Wien;", rows(aList));
		ViewGroup aRom = (ViewGroup) aList.getAdapter().getView(1, null, aList);
		// A loaded guide's row shows when it was loaded, as dd.MM.yyyy HH:mm.
		assertTrue(((TextView) aRom.findViewById(R.id.menu_screen_2_cat)).getText().toString().matches("Geladen am \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		assertEquals(96, ((android.graphics.drawable.BitmapDrawable) ((ImageView) aRom.findViewById(R.id.menu_screen_2_icon)).getDrawable()).getBitmap().getWidth());
		ViewGroup aPrag = (ViewGroup) aList.getAdapter().getView(5, null, aList);
		// A guide that is not loaded hides that line altogether.
		assertEquals(android.view.View.GONE, aPrag.findViewById(R.id.menu_screen_2_cat).getVisibility());
		assertEquals(0xFFC0CA33, ((android.graphics.drawable.BitmapDrawable) ((ImageView) aPrag.findViewById(R.id.menu_screen_2_icon)).getDrawable()).getBitmap().getPixel(2, 2));

		SearchView aSearch = searchBox(aGuides);
		// Without submitting, the query only filters; "lis" keeps Lissabon, so the match ignores
		// case.
		aSearch.setQuery("lis", false);
		assertEquals("Lissabon;", rows(aList));
		aSearch.setQuery("xyz", false);
		// A query that matches nothing shows every guide again, but without the section rows.
		assertEquals("Rom;Berlin;Lissabon;Prag;Wien;", rows(aList));

		// a recycled row of a guide without a picture shows none
		TravelItem aNoImage = new TravelItem();
		aNoImage.setCode("706_OSLO");
		aNoImage.setCat("Oslo");
		aNoImage.setHeadline("Oslo");
		MenuScreenOtherDestinationsAdapter aAdapter = (MenuScreenOtherDestinationsAdapter) aList.getAdapter();
		aAdapter.add(aNoImage);
		// The Prag row, which already shows a picture, is passed as convertView, so the adapter
		// has to clear the old drawable.
		View aRecycled = aAdapter.getView(aAdapter.getCount() - 1, aPrag, aList);
		assertNull(((ImageView) aRecycled.findViewById(R.id.menu_screen_2_icon)).getDrawable());
	}

	@Test
	public void tappedGuidesOpenWhatTheyOffer() throws Exception {
		layGuide("706_ROM");
		OtherTravelGuidesActivity aGuides = guides();
		ListView aList = aGuides.getListView();
		// A different current code beforehand makes the change made by the tap visible.
		TTG_App.saveProp(app, TTG_App.PROP_CONTENTCODE, "0");
		tap(aList, "Rom");
		assertEquals("706_ROM", TTG_App.loadProp(app, TTG_App.PROP_CONTENTCODE));
		// Tapping a loaded guide makes it the current one and restarts through the splash screen
		// with the reload text.
		assertEquals(app.getString(R.string.reload_app), follow(aGuides, SplashActivity.class).getIntent().getStringExtra("Reload"));

		tap(aList, "Prag");
		// A guide that is not loaded opens a detail dialog instead.
		Dialog aDetail = ShadowDialog.getLatestDialog();
		assertEquals("Prag|deutsch|Jana Novak|April 2024|Brücken, Burg und Altstadt.", text(aDetail, R.id.destination_header) + "|"
				+ text(aDetail, R.id.destination_language) + "|" + text(aDetail, R.id.destination_author) + "|"
				+ text(aDetail, R.id.destination_apperance) + "|" + text(aDetail, R.id.menu_screen_detail_text));
		assertNotNull(((ImageView) aDetail.findViewById(R.id.img_cover)).getDrawable());
		// The code image on the detail dialog opens the code input.
		aDetail.findViewById(R.id.img_code).performClick();
		assertEquals(app.getString(R.string.code_input_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		tap(aList, "Wien");
		// Wien goes straight to the code dialog, titled with the guide's name.
		assertEquals("Wien", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap(aList, "Berlin");
		// Tapping Berlin tries the code BERLIN-2025 at once, and the server rejects it.
		alert("Der Code BERLIN-2025 ist nicht gültig.");
		// Without an activity check, starting an intent that nothing resolves under Robolectric
		// does not throw.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		tap(aList, "Lissabon");
		Intent aMarket = shadowOf(aGuides).getNextStartedActivity();
		// Lissabon opens its store listing instead of downloading anything.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.pelsabex.lissabon", aMarket.getAction() + " " + aMarket.getDataString());
	}

	private static String text(Dialog pDialog, int pId) {
		return ((TextView) pDialog.findViewById(pId)).getText().toString();
	}

	@Test
	public void codeDownloadUnpacksTheGuideAndOpensIt() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		tap(aGuides.getListView(), "Wien");
		enterCode("");
		// An empty code never reaches the server; it only gives a toast.
		assertEquals(app.getString(R.string.code_input_error_msg), ShadowToast.getTextOfLatestToast());
		enterCode("ABC");
		alert("Der Code ABC ist nicht gültig.");
		// The count before the download, so that the assertion below checks for exactly one more
		// confirmation.
		int aConfirmed = server.storeDownloads();
		tap(aGuides.getListView(), "Wien");
		enterCode("706_WIEN");
		AlertDialog aQuestion = alert(app.getString(R.string.travel_content_loaded));
		// The download is unpacked into files/<code>/.
		assertTrue(new File(app.getFilesDir(), "706_WIEN/author_en.tlc").isFile());
		assertEquals(aConfirmed + 1, server.storeDownloads());

		// The negative answer skips offline maps and opens the guide through the splash screen.
		press(aQuestion, DialogInterface.BUTTON_NEGATIVE);
		SplashActivity aSplash = follow(aGuides, SplashActivity.class);
		aSplash.showStart();
		// The header comes from the English files, since the test runs under the default locale.
		assertEquals("Vienna – Waltz and Melange", ((TextView) follow(aSplash, StartActivityGrid.class).findViewById(R.id.start_header_text_view)).getText().toString());
	}

	@Test
	public void aDownloadThatBreaksIsNeitherConfirmedNorTakenAndCanBeRetried() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		tap(aGuides.getListView(), "Wien");
		AlertDialog aCode = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(aCode).getView()).getChildAt(0)).setText("706_WIEN");
		aCode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-thread tasks one by one until the activity has taken the code, and no further.
		while (!aGuides.mDownLoadCode.equals("706_WIEN")) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// the connection drops after the code is looked up, before the guide is loaded
		while (aGuides.contentURL == null) {
			Thread.sleep(10);
		}
		// Stopping the server here makes the lookup succeed and the guide's own download fail.
		GuideServer.stop();
		try {
			press(alert("Technischer Fehler F0Z"), DialogInterface.BUTTON_POSITIVE);
			// The broken download must not make the guide the current one.
			assertNotEquals("706_WIEN", TTG_App.loadProp(app, TTG_App.PROP_CONTENTCODE));
		} finally {
			// Reassigned so that the retry and its count use the new server.
			server = GuideServer.start();
		}
		downloadWien(aGuides);
		// Only the retry was confirmed.
		assertEquals(1, server.storeDownloads());
	}

	@Test
	public void aSubmittedSearchWithoutRowsIsTriedAsCode() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		// Submitting a query that matches no row tries it as a code and downloads that guide.
		searchBox(aGuides).setQuery("706_ROM", true);
		alert(app.getString(R.string.travel_content_loaded));
		assertTrue(new File(app.getFilesDir(), "706_ROM/main.tlc").isFile());
	}

	@Test
	public void aServerThatIsDownGivesAnErrorDialog() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		GuideServer.stop();
		try {
			tap(aGuides.getListView(), "Wien");
			enterCode("706_WIEN");
			// An unreachable server gives this general message instead of the technical error
			// shown when a download breaks midway.
			alert("Allgemeiner Fehler");
		} finally {
			// Restarted even when the assertion fails.
			GuideServer.start();
		}
	}

	@Test
	public void offlineMapsLoadIntoExternalStorage() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		// The positive answer to the loaded question goes on to download the offline map.
		press(downloadWien(aGuides), DialogInterface.BUTTON_POSITIVE);
		press(alert(app.getString(R.string.offlinemaps_loaded)), DialogInterface.BUTTON_POSITIVE);
		File aMaps = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.map_dir));
		assertTrue(new File(aMaps, "android_map_706_WIEN.map").isFile());
		// The map is unpacked and its zip removed.
		assertFalse(new File(aMaps, "android_map_706_WIEN.zip").exists());
		// After the map loads, the item with code "1" in the offlinemap content has type "1".
		assertEquals("1", TravelContentRepository.readContent(app, "offlinemap").getTravelItemsFromCode(new String[] { "1" }).get(0).getType());
		assertEquals("Inhalte werden eingebunden", follow(aGuides, SplashActivity.class).getIntent().getStringExtra("Reload"));
	}

	@Test
	public void cancellingOfflineMapsDeletesThePartialFile() throws Exception {
		// a map large enough that a tap lands while it downloads, served from a copy of the data folder
		String aData = System.getProperty("stub.data");
		File aCopy = Files.createTempDirectory("stubdata").toFile();
		new File(aCopy, "706_WIEN/map").mkdirs();
		for (File aFile : new File(aData, "706_WIEN").listFiles(File::isFile)) {
			Files.copy(aFile.toPath(), new File(aCopy, "706_WIEN/" + aFile.getName()).toPath());
		}
		// 4 << 20 is 4,194,304 bytes; a fixed seed gives the same bytes in every run.
		byte[] aMap = new byte[4 << 20];
		new Random(1).nextBytes(aMap);
		Files.write(new File(aCopy, "706_WIEN/map/android_map_706_WIEN.map").toPath(), aMap);
		GuideServer.stop();
		System.setProperty("stub.data", aCopy.getPath());
		// Restarted so that the stub serves from the copy named by the changed property.
		GuideServer.start();
		try {
			OtherTravelGuidesActivity aGuides = guides();
			((AlertDialog) downloadWien(aGuides)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// the cancel button of the download's progress dialog, tapped as soon as it shows
			new Handler(Looper.getMainLooper()).post(() -> press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE));
			// Idling runs the posted tap after what the positive click queued.
			ShadowLooper.idleMainLooper();
			assertEquals("Inhalte werden eingebunden", follow(aGuides, SplashActivity.class).getIntent().getStringExtra("Reload"));
			File aMaps = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.map_dir));
			File aPartial = new File(aMaps, "android_map_706_WIEN.tmp");
			// The partial file is removed off the main thread, so this polls until the map folder
			// exists and the .tmp file is gone.
			waitFor(() -> aPartial.getParentFile().exists() && !aPartial.exists());
			// Cancelling leaves nothing at all in the map folder.
			assertArrayEquals(new String[0], aMaps.list());
		} finally {
			// Restores the original data folder and restarts the server on it, whatever the
			// outcome.
			GuideServer.stop();
			System.setProperty("stub.data", aData);
			GuideServer.start();
		}
	}

	@Test
	public void purchaseAnswersUnpaidUntilTheGuideIsOwned() throws Exception {
		OtherTravelGuidesActivity aGuides = guides();
		tap(aGuides.getListView(), "Rom");
		Dialog aDetail = ShadowDialog.getLatestDialog();
		aDetail.findViewById(R.id.img_buy).performClick();
		// Without ownership, buying leaves the detail dialog on top and downloads nothing.
		assertSame(aDetail, ShadowDialog.getLatestDialog());
		assertFalse(new File(app.getFilesDir(), "706_ROM").exists());

		// The owned product is the package name followed by ".premium.ROM".
		IabHelper.markOwned(app.getPackageName() + ".premium.ROM");
		// A new list screen reads the ownership again.
		aGuides = guides();
		tap(aGuides.getListView(), "Rom");
		aDetail = ShadowDialog.getLatestDialog();
		// Once the guide is owned, the buy button's two labels offer loading instead.
		assertEquals("Reiseführer jetzt laden", text(aDetail, R.id.lbl_btn_buy) + " " + text(aDetail, R.id.lbl_btn_buy2));
		aDetail.findViewById(R.id.img_buy).performClick();
		alert(app.getString(R.string.travel_content_loaded));
		assertTrue(new File(app.getFilesDir(), "706_ROM/main.tlc").isFile());
	}
}
