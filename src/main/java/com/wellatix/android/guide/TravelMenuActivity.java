/*
 * Base list screen: onCreate reads the DisplayContext and title from its intent, sets up the
 * header, builds the adapter through initAdapter, which subclasses override, and starts location
 * tracking when any item has coordinates. Location updates run only between onResume and onPause.
 * A tapped row opens through DisplayController, and the map action opens the map of the whole
 * context.
 */
package com.wellatix.android.guide;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.pelsabex.govistare.MenuScreenOtherDestinationsAdapter;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen of the DisplayContext "tlc.displaycontext", titled "tlc.title", headed by the content's
 * intro item. Follows the location while shown when the items have coordinates.
 */
public class TravelMenuActivity extends ImageActivity implements AdapterView.OnItemClickListener {

	/**
	 * Must be in the intent, because onCreate uses it without a null check.
	 */
	protected DisplayContext mDisplayContext;
	protected AbstractLocationAwareAdapter mListAdapter;
	/**
	 * Set from isLocationEnabled; it gates adapter init and the location updates started in
	 * onResume.
	 */
	protected boolean mMapItem;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mDisplayContext = (DisplayContext) getIntent().getSerializableExtra("tlc.displaycontext");
		setTitle(getIntent().getStringExtra("tlc.title"));
		setContentView(R.layout.main);
		mMapItem = mDisplayContext.isLocationEnabled();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		TravelItem aIntroItem = mDisplayContext.getIntroItem();
		HeaderHelper aHeaderHelper = new HeaderHelper(this);
		aHeaderHelper.setupHeader(aIntroItem);
		if (aIntroItem != null && aIntroItem.getDescription() != null
				&& getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")) {
			// the partner's headers start expanded
			aHeaderHelper.onClick(getListView());
		}

		// Runs before setListAdapter and init, because both use the adapter that this call
		// creates.
		initAdapter();
		setListAdapter(mListAdapter);
		getListView().setOnItemClickListener(this);
		// Without this call the adapter has no location manager, and its location methods return
		// at once.
		if (mMapItem) {
			mListAdapter.init((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		}
	}

	/**
	 * The rows: the content's items but its intro item.
	 */
	public void initAdapter() {
		// A fresh list, so removing the intro item and sorting by distance leave the
		// DisplayContext's own list untouched.
		List<TravelItem> aItems = new ArrayList<TravelItem>();
		if (mDisplayContext.getItems() != null && mDisplayContext.getItems().getTravelItems() != null) {
			aItems.addAll(mDisplayContext.getItems().getTravelItems());
		}
		aItems.remove(mDisplayContext.getIntroItem());
		mListAdapter = new MenuScreenOtherDestinationsAdapter(this, R.layout.menu_screen_other_guides, aItems);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapItem) {
			mListAdapter.enableLocationUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs whatever mMapItem is; an adapter that never got a location manager ignores the
		// call.
		mListAdapter.disableLocationUpdates();
	}

	@Override
	public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
		// Read from the adapter at the tapped position, so it follows any distance sort rather
		// than the file order.
		TravelItem aTravelItem = (TravelItem) pAdapterView.getItemAtPosition(pPosition);
		try {
			Intent aIntent = DisplayController.handle(this, aTravelItem);
			if (aIntent != null) {
				startActivity(aIntent);
			}
		} catch (Exception ex) {
			Log.e(TravelMenuActivity.class.getName(), "failed to open " + aTravelItem.getCode(), ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper is asked first; the map opens only when the helper leaves the choice
		// unhandled and the choice is the map button. True is returned either way.
		if (!MenuActionsHelper.onSelect(this, item) && item.getItemId() == R.id.action_bar_map) {
			startActivity(DisplayController.mapIntent(this, mDisplayContext));
		}
		return true;
	}
}
