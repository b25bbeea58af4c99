/*
 * Loads the near-me item's content into a DisplayContext and passes it to the list screen it
 * extends through its own intent; the adapter then sorts rows by distance and reports each
 * location back to this screen.
 */
package com.wellatix.android.guide;

import android.os.Bundle;
import android.util.Log;

import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

/**
 * Near me: the content of the near-me item "tlc.travelitem", sorted by distance; empty without one.
 */
public class AroundRadiusActivity extends TravelMenuActivity {

	@Override
	public void onCreate(Bundle icicle) {
		TravelItem aTravelItem = (TravelItem) getIntent().getSerializableExtra("tlc.travelitem");
		DisplayContext aDisplayContext = new DisplayContext(aTravelItem);
		try {
			aDisplayContext.loadContent(this);
		} catch (Exception ex) {
			Log.e(AroundRadiusActivity.class.getName(), "failed to load the near-me content", ex);
		}
		getIntent().putExtra("tlc.displaycontext", aDisplayContext);
		getIntent().putExtra("tlc.title", aTravelItem == null ? null : aTravelItem.getHeadline());
		// Called last, because TravelMenuActivity.onCreate reads both extras back from this
		// intent.
		super.onCreate(icicle);
	}

	@Override
	public void initAdapter() {
		super.initAdapter();
		mListAdapter.setCallback(this);
		mListAdapter.setSortByDistance(true);
	}
}
