/*
 * A serializable holder of one file's items; the list is null until set, and readers such as
 * DisplayContext check for that.
 */
package com.wellatix.android.guide.tlc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The items of one .tlc file.
 */
public class TravelContent implements Serializable {

	private List<TravelItem> mTravelItems;

	public List<TravelItem> getTravelItems() {
		return mTravelItems;
	}

	public void setTravelItems(List<TravelItem> pTravelItems) {
		mTravelItems = pTravelItems;
	}

	/**
	 * The items whose code is one of the given codes, in the content's order.
	 */
	public List<TravelItem> getTravelItemsFromCode(String[] pCodes) {
		List<TravelItem> aItems = new ArrayList<TravelItem>();
		// Needs the list to be set; matching uses equals, so an item with a null code matches only
		// a null entry in pCodes.
		for (TravelItem aTravelItem : mTravelItems) {
			if (Arrays.asList(pCodes).contains(aTravelItem.getCode())) {
				aItems.add(aTravelItem);
			}
		}
		return aItems;
	}
}
