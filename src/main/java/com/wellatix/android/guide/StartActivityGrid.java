/*
 * Base start screen: onCreate makes sure the search index holds this guide's items, then calls
 * initGridView, which a project's subclass overrides together with the other empty hooks.
 * lookupContext builds the intents for grid items once through DisplayController and caches them
 * per item. Menu choices go to MenuActionsHelper, and the search listener leaves every query to
 * the view's default handling.
 */
package com.wellatix.android.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The start screen of a guide: a grid of the start menu's items. Projects fill the grid by
 * overriding the init methods.
 */
public class StartActivityGrid extends SherlockActivity implements SearchView.OnQueryTextListener {

	protected String internetMessage;

	/**
	 * helper to create maps from travel items to their context-start-intents
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// a guide chosen in the guide list asks for its own search items
		SearchItems.getInstance().ensureLoaded(getResources(), getPackageName(), this);
		initGridView();
	}

	protected void initGridView() {
	}

	public void initIconsAndActions() {
	}

	public void initIconAndAction(int pCount, TravelItem pTravelItem) {
	}

	protected void initDestinationImage() {
	}

	public void initProjectDisplayController() {
	}

	protected void initPush() {
	}

	protected void unregisterPush() {
	}

	protected void setGridLayoutBackground() {
	}

	/**
	 * Synchronized on the activity, so concurrent lookups share one map. A null intent is stored
	 * too, but get cannot tell it from a missing entry, so such items are resolved again on every
	 * call. When handle throws, nothing is stored, the error is logged and null is returned.
	 */
	protected synchronized Intent lookupContext(TravelItem pTravelItem) {
		Intent aIntent = mContextMap.get(pTravelItem);
		if (aIntent == null) {
			try {
				aIntent = DisplayController.handle(getApplicationContext(), pTravelItem);
				mContextMap.put(pTravelItem, aIntent);
			} catch (Exception ex) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", ex);
			}
		}
		return aIntent;
	}

	/**
	 * Shown instead of an AR screen until the user asks not to see it again.
	 */
	protected void showArInfo(TravelItem pTravelItem) {
		// The first button only closes the dialog; the second stores "no" under
		// TTG_App.PROP_AR_INFO.
		new AlertDialog.Builder(this).setTitle(pTravelItem.getHeadline()).setMessage(pTravelItem.getDescription())
				.setPositiveButton("OK", null)
				.setNegativeButton("Nicht mehr anzeigen", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TTG_App.saveProp(StartActivityGrid.this, TTG_App.PROP_AR_INFO, "no");
					}
				}).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper's answer is returned unchanged and tells the framework whether the choice was
		// handled.
		return MenuActionsHelper.onSelect(this, item);
	}

	/**
	 * False leaves the submitted query to the search view's default action; text changes below are
	 * treated the same way.
	 */
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
