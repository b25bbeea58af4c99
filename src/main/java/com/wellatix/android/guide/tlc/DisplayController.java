/*
 * Turns an item into the Intent for its screen. The screen type picks the activity and its extras,
 * and the detail, near-me and guide-chooser cases also get the headline as title. The guide
 * chooser and the map load their content here, so a broken content file makes handle throw.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.Intent;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.TravelDetailDialog;
import com.wellatix.android.guide.gttg.DestinationChangeActivity;
import com.wellatix.android.guide.gttg.TTG_App;

/**
 * Finds the screen of an item: the project's controller first, then by the item's screen type.
 * An item without screen type, or of a type that has no screen here, gives null.
 */
public class DisplayController {

	/**
	 * Static and shared by every caller; while it is null, only the built-in screens are used.
	 */
	public static ProjectDisplayController subController;

	public static Intent handle(Context pContext, TravelItem pTravelItem) throws Exception {
		Intent aIntent = subController == null ? null : subController.handle(pContext, pTravelItem);
		if (aIntent != null || pTravelItem.getScreentype() == null) {
			return aIntent;
		}
		DisplayContext aDisplayContext = new DisplayContext(pTravelItem);
		// valueOf throws for a string that names no constant, so an unknown screen type ends in
		// the caller's catch rather than in default.
		switch (ScreenType.valueOf(pTravelItem.getScreentype())) {
		case detail_screen:
			aIntent = new Intent(pContext, TravelDetailDialog.class);
			aIntent.putExtra("tlc.travelitem", pTravelItem);
			break;
		case menu_screen_nearme:
			aIntent = new Intent(pContext, AroundRadiusActivity.class);
			aIntent.putExtra("tlc.travelitem", pTravelItem);
			break;
		case menu_screen_destination_change:
			aDisplayContext.loadContent(pContext);
			aIntent = new Intent(pContext, DestinationChangeActivity.class);
			aIntent.putExtra("tlc.displaycontext", aDisplayContext);
			aIntent.putExtra("tlc.travelitem", pTravelItem);
			break;
		case menu_screen_map:
			aDisplayContext.loadContent(pContext);
			// Returns early because mapIntent sets its own title.
			return mapIntent(pContext, aDisplayContext);
		case menu_screen_search:
			// A bare ACTION_SEARCH intent with neither a query nor a title.
			return new Intent(Intent.ACTION_SEARCH);
		default:
			return null;
		}
		aIntent.putExtra("tlc.title", pTravelItem.getHeadline());
		return aIntent;
	}

	/**
	 * The map screen of a context's items: the offline map where the app has offline maps.
	 */
	public static Intent mapIntent(Context pContext, DisplayContext pDisplayContext) {
		// The application object must be a TTG_App, or the cast throws.
		boolean aOffmaps = ((TTG_App) pContext.getApplicationContext()).isOffmaps();
		Intent aIntent = new Intent(pContext, aOffmaps ? PoiMapActivityOffline.class : PoiMapActivity.class);
		aIntent.putExtra("tlc.title", pDisplayContext.getmSourceTravelItem().getHeadline());
		aIntent.putExtra("tlc.displaycontext", pDisplayContext);
		return aIntent;
	}
}
