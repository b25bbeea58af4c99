/*
 * init stores a location manager and applies the best enabled provider's last known fix;
 * enableLocationUpdates and disableLocationUpdates then start and stop updates from that provider.
 * Every location goes through onLocationChanged, which writes distances into the TravelItem
 * objects themselves, so anyone holding those items sees the new values.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.wellatix.android.guide.ImageActivity;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.Comparator;
import java.util.List;

/**
 * List adapter that follows the device's location: each new location sets every item's distance,
 * shows the distances, sorts the rows by distance when asked and is handed on to the callback.
 */
public abstract class AbstractLocationAwareAdapter extends ArrayAdapter<TravelItem> implements LocationListener {

	/**
	 * Updates come at most every 30000 ms and only after a move of at least 20 m.
	 */
	private static final long MIN_TIME = 30000;
	private static final float MIN_DISTANCE = 20;

	/**
	 * Protected so subclasses can tell whether a location has set the distances yet.
	 */
	protected boolean mShowDistance;

	private final List<TravelItem> mTravelItems;
	private ImageActivity mCallback;
	private boolean mSortByDistance;
	private LocationManager mLocationManager;
	private String mBestProvider;

	public AbstractLocationAwareAdapter(Context pContext, int pTextViewResourceId, List<TravelItem> pObjects) {
		super(pContext, pTextViewResourceId, pObjects);
		// The same list the ArrayAdapter holds, so sort reorders it and getmTravelItems returns
		// the current order.
		mTravelItems = pObjects;
	}

	public List<TravelItem> getmTravelItems() {
		return mTravelItems;
	}

	public void setCallback(ImageActivity pCallback) {
		mCallback = pCallback;
	}

	public void setSortByDistance(boolean pSortByDistance) {
		mSortByDistance = pSortByDistance;
	}

	public void init(LocationManager pLocationManager) {
		mLocationManager = pLocationManager;
		updateBestProvider();
	}

	/**
	 * Picks the best enabled provider and applies its last known location.
	 */
	public void updateBestProvider() {
		if (mLocationManager == null) {
			return;
		}
		// Only enabled providers count; with none, mBestProvider stays null and
		// enableLocationUpdates does nothing.
		mBestProvider = mLocationManager.getBestProvider(new Criteria(), true);
		if (mBestProvider != null) {
			Location aLocation = mLocationManager.getLastKnownLocation(mBestProvider);
			if (aLocation != null) {
				// Applying the last fix at once fills in the distances before the first update
				// arrives.
				onLocationChanged(aLocation);
			}
		}
	}

	public void enableLocationUpdates() {
		if (mLocationManager != null && mBestProvider != null) {
			// Updates are delivered on the main looper, so onLocationChanged can change the
			// adapter and call notifyDataSetChanged directly.
			mLocationManager.requestLocationUpdates(mBestProvider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
		}
	}

	public void disableLocationUpdates() {
		if (mLocationManager != null) {
			// Does nothing before init; after init, it removes any updates requested for this
			// listener.
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location pLocation) {
		float[] aResult = new float[1];
		for (TravelItem aTravelItem : mTravelItems) {
			if (aTravelItem.getLatitude() != null) {
				// One result array serves every item; distanceBetween writes the metres into its
				// first element.
				Location.distanceBetween(pLocation.getLatitude(), pLocation.getLongitude(),
						aTravelItem.getLatitude(), aTravelItem.getLongitude(), aResult);
				aTravelItem.setDistance(aResult[0]);
			}
		}
		mShowDistance = true;
		if (mSortByDistance) {
			// Items at 850 m, without coordinates and at 1200 m, in that order, come out as 850 m,
			// 1200 m, then the item without coordinates.
			sort(new Comparator<TravelItem>() {
				public int compare(TravelItem pLeft, TravelItem pRight) {
					return Float.compare(distance(pLeft), distance(pRight));
				}
			});
		}
		notifyDataSetChanged();
		if (mCallback != null) {
			mCallback.updateTitle(pLocation);
		}
	}

	/**
	 * Items without coordinates sort last.
	 */
	private static float distance(TravelItem pTravelItem) {
		return pTravelItem.getLatitude() == null ? Float.MAX_VALUE : pTravelItem.getDistance();
	}

	@Override
	public void onStatusChanged(String pProvider, int pStatus, Bundle pExtras) {
	}

	@Override
	public void onProviderEnabled(String pProvider) {
	}

	@Override
	public void onProviderDisabled(String pProvider) {
	}
}
