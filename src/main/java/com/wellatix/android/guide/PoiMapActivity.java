/*
 * Lists each item of the passed DisplayContext that has a latitude as a text line of headline and
 * coordinates, under the passed title, using TravelDetailDialog.textScreen.
 */
package com.wellatix.android.guide;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen of "tlc.displaycontext": its title and the places with their coordinates (the map
 * renderer is not part of this build). "show_filter" asks for the category filter.
 */
public class PoiMapActivity extends SherlockMapActivity {

	protected boolean mShowFilter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mShowFilter = getIntent().getBooleanExtra("show_filter", false);
		setTitle(getIntent().getStringExtra("tlc.title"));
		DisplayContext aDisplayContext = (DisplayContext) getIntent().getSerializableExtra("tlc.displaycontext");
		List<String> aLines = new ArrayList<String>();
		// A missing context, or content without items, gives an empty screen.
		if (aDisplayContext != null && aDisplayContext.getItems().getTravelItems() != null) {
			for (TravelItem aTravelItem : aDisplayContext.getItems().getTravelItems()) {
				// Items without a latitude are left out; an item "Dom" at 50.9, 6.9 becomes the
				// line "Dom (50.9, 6.9)".
				if (aTravelItem.getLatitude() != null) {
					aLines.add(aTravelItem.getHeadline() + " (" + aTravelItem.getLatitude() + ", " + aTravelItem.getLongitude() + ")");
				}
			}
		}
		setContentView(TravelDetailDialog.textScreen(this, aLines.toArray(new String[0])));
	}
}
