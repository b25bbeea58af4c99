/*
 * Runs without a layout: it picks one item from the search index, opens it through
 * DisplayController and always finishes, whether or not anything was found or opened.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

/**
 * The searchable activity: opens the item that a user picked (a suggestion's data is its headline)
 * or typed: the one of that headline, else the first that starts with it.
 */
public class SearchActivity extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// An ACTION_VIEW intent carries the picked suggestion as its data; any other intent
		// carries the typed text as the QUERY extra.
		String aQuery = Intent.ACTION_VIEW.equals(getIntent().getAction()) ? getIntent().getDataString()
				: getIntent().getStringExtra(SearchManager.QUERY);
		List<TravelItem> aMatches = SearchItems.getInstance().getLeadingMatches(aQuery == null ? "" : aQuery.toLowerCase());
		if (!aMatches.isEmpty()) {
			TravelItem aTravelItem = aMatches.get(0);
			// The last match whose headline equals the query, ignoring case, wins; with no such
			// match, the first match in headline order stays.
			for (TravelItem aMatch : aMatches) {
				if (aMatch.getHeadline().equalsIgnoreCase(aQuery)) {
					aTravelItem = aMatch;
				}
			}
			try {
				Intent aIntent = DisplayController.handle(this, aTravelItem);
				if (aIntent != null) {
					startActivity(aIntent);
				}
			} catch (Exception ex) {
				Log.e(SearchActivity.class.getName(), "failed to open " + aQuery, ex);
			}
		}
		finish();
	}
}
