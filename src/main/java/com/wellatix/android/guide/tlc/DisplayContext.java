/*
 * Pairs an item with the content that its content name points to. Until loadContent runs, the
 * content is null and every lookup sees no items, because items() turns a null content or list
 * into an empty array. It is Serializable so it can travel between screens as an intent extra.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;

import java.io.Serializable;

/**
 * A screen's source item and the items of its content file "<content>.tlc".
 */
public class DisplayContext implements Serializable {

	private final TravelItem mSourceTravelItem;
	private TravelContent mItems;

	public DisplayContext(TravelItem pSourceTravelItem) {
		mSourceTravelItem = pSourceTravelItem;
	}

	public void loadContent(Context pContext) throws Exception {
		// Replaces any earlier content; a missing file gives content whose item list is null,
		// which items() treats as empty.
		mItems = TravelContentRepository.readContent(pContext, mSourceTravelItem.getContent() + ".tlc");
	}

	public TravelItem getmSourceTravelItem() {
		return mSourceTravelItem;
	}

	public TravelContent getItems() {
		return mItems;
	}

	public void setItems(TravelContent pItems) {
		mItems = pItems;
	}

	/**
	 * The content's item of type "intro", which heads its list; null when there is none.
	 */
	public TravelItem getIntroItem() {
		for (TravelItem aTravelItem : items()) {
			if ("intro".equals(aTravelItem.getType())) {
				return aTravelItem;
			}
		}
		return null;
	}

	public TravelItem getOneItem() {
		return items().length == 0 ? null : items()[0];
	}

	public TravelItem getItemFromCode(String pCode) {
		for (TravelItem aTravelItem : items()) {
			// pCode is the receiver, so items without a code never match.
			if (pCode.equals(aTravelItem.getCode())) {
				return aTravelItem;
			}
		}
		return null;
	}

	/**
	 * True when an item has coordinates.
	 */
	public boolean isLocationEnabled() {
		for (TravelItem aTravelItem : items()) {
			if (aTravelItem.getLatitude() != null) {
				return true;
			}
		}
		return false;
	}

	private TravelItem[] items() {
		if (mItems == null || mItems.getTravelItems() == null) {
			return new TravelItem[0];
		}
		// A fresh array on each call, so callers cannot change the content through it.
		return mItems.getTravelItems().toArray(new TravelItem[0]);
	}
}
