/*
 * Picks the screen to open from an item's screen type. Detail-list items get their description
 * markers rewritten, are retyped as detail screens and are passed to the shared controller.
 * More-destinations items and the menu_screen_2 and menu_screen_4 types have their content loaded
 * into a DisplayContext and are sent to their own activity. Any other type, or a null type, yields
 * null.
 */
package com.pelsabex.govistare;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.ProjectDisplayController;
import com.wellatix.android.guide.tlc.TravelItem;

public class DisplayController implements ProjectDisplayController {

	@Override
	public Intent handle(Context pContext, TravelItem pTravelItem) throws Exception {
		Intent aDisplayIntent = null;
		
		// ScreenType.valueOf throws for a name outside the enum, and that exception leaves handle
		// in every branch.
		if ( pTravelItem.getScreentype()!=null && ScreenType.valueOf(pTravelItem.getScreentype())==ScreenType.detaillistscreen) {
			// Changes the item itself. The patterns hold no regex metacharacters, so "Open%3A
			// 9#B#Closed" becomes "Open: 9\n\nClosed".
			pTravelItem.setDescription(pTravelItem.getDescription().replaceAll("#B#", "\n\n"));
			pTravelItem.setDescription(pTravelItem.getDescription().replaceAll("%3A", ":"));
			// The item handed on, and kept by the caller, now carries the detail_screen type.
			pTravelItem.setScreentype("detail_screen");
			aDisplayIntent  = com.wellatix.android.guide.tlc.DisplayController.handle(pContext, pTravelItem);
		} else
		if ( pTravelItem.getScreentype()!=null && ScreenType.valueOf(pTravelItem.getScreentype())==ScreenType.menu_screen_more_destinations) {
			DisplayContext aDisplayContext = new DisplayContext(pTravelItem);
			aDisplayContext.loadContent(pContext);
			aDisplayIntent = new Intent(pContext,OtherTravelGuidesActivity.class);
			aDisplayIntent.putExtra("tlc.title", pTravelItem.getHeadline());
			aDisplayIntent.putExtra("tlc.displaycontext", aDisplayContext);
		} else
			if ( pTravelItem.getScreentype()!=null && (ScreenType.valueOf(pTravelItem.getScreentype())==ScreenType.menu_screen_2 ||
													   ScreenType.valueOf(pTravelItem.getScreentype())==ScreenType.menu_screen_4)) {
			try {
			DisplayContext aDisplayContext = new DisplayContext(pTravelItem);
			aDisplayContext.loadContent(pContext);
			aDisplayIntent = new Intent(pContext,TravelMenuActivity.class);
			aDisplayIntent.putExtra("tlc.title", pTravelItem.getHeadline());
			aDisplayIntent.putExtra("tlc.displaycontext", aDisplayContext);
			} catch (Exception e) {
				Log.d("VP", "DisplayController Error " + e);
				aDisplayIntent = null;
			}
		} 
		
		// Null when no branch matched.
		return aDisplayIntent;
	}
}
