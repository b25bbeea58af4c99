/*
 * Checks the app's search wiring under Robolectric: the suggestion content provider, the activity
 * that opens a picked or typed item, and the buttons and menu items that start a search.
 * RecordingSearchManager shadows SearchManager, so startSearch only stores the calling component
 * in a static field. The third test sets that field to null before each action, so a value left by
 * an earlier click can't pass the next assertion. The two helpers flatten a provider cursor into
 * one string and assert that a call throws exactly one exception type.
 */
package com.pelsabex.govistare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SearchActivity;
import com.wellatix.android.guide.TravelDetailDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = SearchTest.RecordingSearchManager.class)
public class SearchTest extends GuideTestBase {

	/**
	 * The typed text follows as the last path segment, as in SUGGEST + "/wi".
	 */
	private static final String SUGGEST = "content://wellatix.travelitems.pelsabex/search_suggest_query";

	/** The host has no search service: records which activity started a search. */
	@Implements(SearchManager.class)
	public static class RecordingSearchManager {
		static ComponentName started;

		@Implementation
		protected void startSearch(String pQuery, boolean pSelect, ComponentName pActivity, Bundle pData, boolean pGlobal) {
			started = pActivity;
		}
	}

	/**
	 * Joins every cell of every row into one string, with a comma between cells and a semicolon
	 * after each row. One row of four columns gives "0,Pantheon,Antike,Pantheon;", and an empty
	 * cursor gives "".
	 */
	private String suggestions(String pUri) {
		Cursor aCursor = app.getContentResolver().query(Uri.parse(pUri), null, null, null, null);
		StringBuilder aRows = new StringBuilder();
		while (aCursor.moveToNext()) {
			for (int i = 0; i < aCursor.getColumnCount(); i++) {
				// With four columns, i = 0, 1 and 2 append a comma and i = 3 appends the row's
				// semicolon.
				aRows.append(aCursor.getString(i)).append(i + 1 < aCursor.getColumnCount() ? "," : ";");
			}
		}
		return aRows.toString();
	}

	/**
	 * Passes only if the call throws exactly pType, because a subclass fails the assertEquals. If
	 * the call returns normally, fail() throws an AssertionError, which is an Error and not an
	 * Exception, so it escapes the catch and fails the test.
	 */
	private static void refused(Class<? extends Exception> pType, Runnable pCall) {
		try {
			pCall.run();
			fail();
		} catch (Exception e) {
			assertEquals(pType, e.getClass());
		}
	}

	@Test
	public void suggestionsComeFromTheCurrentGuideOrTheGuideList() throws Exception {
		layGuide("706_ROM");
		start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
		// While the Rome guide's grid is current, suggestions come from that guide: the prefix P
		// yields one row.
		assertEquals("0,Pantheon,Antike,Pantheon;", suggestions(SUGGEST + "/P"));
		// Once the guide list is open, the same provider answers with guide names instead.
		guides();
		assertEquals("0,Wien,Wien,Wien;", suggestions(SUGGEST + "/wi"));

		ContentResolver aResolver = app.getContentResolver();
		Uri aUri = Uri.parse(SUGGEST + "/wi");
		// Selection, selection arguments and sort order are each rejected, and so is any path
		// other than the suggest query.
		refused(IllegalArgumentException.class, () -> aResolver.query(aUri, null, "cat=?", null, null));
		refused(IllegalArgumentException.class, () -> aResolver.query(aUri, null, null, new String[] { "x" }, null));
		refused(IllegalArgumentException.class, () -> aResolver.query(aUri, null, null, null, "cat"));
		refused(IllegalArgumentException.class, () -> aResolver.query(Uri.parse("content://wellatix.travelitems.pelsabex/items"), null, null, null, null));
		// A shortcut refresh gets null rather than an exception.
		assertNull(aResolver.query(Uri.parse("content://wellatix.travelitems.pelsabex/search_suggest_shortcut/1"), null, null, null, null));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, aResolver.getType(aUri));
		assertEquals(SearchManager.SHORTCUT_MIME_TYPE, aResolver.getType(Uri.parse("content://wellatix.travelitems.pelsabex/search_suggest_shortcut")));
		// The provider is read-only: insert, update and delete each throw.
		refused(UnsupportedOperationException.class, () -> aResolver.insert(aUri, new ContentValues()));
		refused(UnsupportedOperationException.class, () -> aResolver.update(aUri, new ContentValues(), null, null));
		refused(UnsupportedOperationException.class, () -> aResolver.delete(aUri, null, null));
	}

	@Test
	public void aPickedSuggestionOrASubmittedQueryOpensItsItem() throws Exception {
		layGuide("706_ROM");
		start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
		// A picked suggestion arrives as ACTION_VIEW with the item's title as its data. A typed
		// query arrives as ACTION_SEARCH with the text in SearchManager.QUERY; "tre" leads to the
		// Trevi-Brunnen item.
		Intent aPicked = new Intent(Intent.ACTION_VIEW, Uri.parse("Kolosseum"));
		// The first activity in this package that resolves ACTION_SEARCH must be SearchActivity.
		assertEquals(SearchActivity.class.getName(), app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
		assertEquals("Kolosseum", follow(start(SearchActivity.class, aPicked), TravelDetailDialog.class).getTitle());
		Intent aTyped = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tre");
		assertEquals("Trevi-Brunnen", follow(start(SearchActivity.class, aTyped), TravelDetailDialog.class).getTitle());
	}

	@Test
	public void theSearchActionsStartTheAppsSearch() throws Exception {
		// Reads the application's default_searchable meta-data and prefixes it with the package
		// name to form a component. It then loads that activity's searchable XML and skips to its
		// first start tag, so its suggest authority can be compared with the provider's.
		ComponentName aSearchable = ComponentName.unflattenFromString(app.getPackageName() + "/" + app.getPackageManager()
				.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
		XmlResourceParser aXml = app.getPackageManager().getActivityInfo(aSearchable, PackageManager.GET_META_DATA)
				.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
		while (aXml.getEventType() != XmlResourceParser.START_TAG) {
			aXml.next();
		}
		assertEquals("wellatix.travelitems.pelsabex", aXml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority"));

		layGuide("706_ROM");
		StartActivityGrid aGrid = start(StartActivityGrid.class, new Intent(app, StartActivityGrid.class));
		RecordingSearchManager.started = null;
		// start6 is the sixth grid cell, labelled Suche in StartTest, looked up by its resource
		// name.
		aGrid.findViewById(aGrid.getResources().getIdentifier("start6", "id", aGrid.getPackageName())).performClick();
		assertEquals(aGrid.getComponentName(), RecordingSearchManager.started);
		RecordingSearchManager.started = null;
		select(aGrid, R.id.action_bar_search);
		assertEquals(aGrid.getComponentName(), RecordingSearchManager.started);
		// The guide list has its own search menu item, and that item must start the search from
		// the list activity.
		OtherTravelGuidesActivity aGuides = guides();
		select(aGuides, R.id.menu_search);
		assertEquals(aGuides.getComponentName(), RecordingSearchManager.started);
	}
}
