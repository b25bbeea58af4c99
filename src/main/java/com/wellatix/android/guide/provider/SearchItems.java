/*
 * Keeps one process-wide index, keyed by lower-cased headline in a TreeMap, so matches come back
 * in alphabetical order and a later item with the same headline replaces an earlier one.
 * ensureLoaded fills it from the start menu's screens and ensureLoadedOtherTravelGuides from the
 * guide list; both mark it loaded, so later calls return at once. All methods synchronize on the
 * single instance.
 */
package com.wellatix.android.guide.provider;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The searchable items, by lower-case headline: the current guide's (the items of every screen of
 * the start menu), or the guide list's while that is open.
 */
public class SearchItems {

	/**
	 * Set when the loaded items are not the current guide's; the next ensureLoaded reads them again.
	 */
	public static boolean hasToBeUpdated;

	private static SearchItems sInstance;

	private final Map<String, TravelItem> mTravelItemMap = new TreeMap<String, TravelItem>();
	/**
	 * True after any load, even a failed one; only setmLoaded(false) or hasToBeUpdated make
	 * ensureLoaded read again.
	 */
	private boolean mLoaded;

	public static synchronized SearchItems getInstance() {
		if (sInstance == null) {
			sInstance = new SearchItems();
		}
		return sInstance;
	}

	public synchronized void ensureLoaded(Resources pResources, String pPackageName, Context pContext) {
		if (mLoaded && !hasToBeUpdated) {
			return;
		}
		// Cleared first, so a reload for another guide keeps none of the old items.
		mTravelItemMap.clear();
		try {
			// The start menu comes from the raw resource and each screen's items from its content
			// file in the current guide's folder; screens without a content name are skipped.
			for (TravelItem aScreen : TravelContentRepository.readContent(pResources, R.raw.main_menu_travel, null).getTravelItems()) {
				if (aScreen.getContent() != null) {
					add(TravelContentRepository.readContent(pContext, aScreen.getContent() + ".tlc"));
				}
			}
		} catch (Exception ex) {
			// A failure ends the loop and keeps the items read so far, and the index still counts
			// as loaded.
			Log.e(SearchItems.class.getName(), "failed to load search items", ex);
		}
		mLoaded = true;
		hasToBeUpdated = false;
	}

	public synchronized void ensureLoadedOtherTravelGuides(Resources pResources, String pPackageName, Context pContext) {
		// Unlike ensureLoaded, this ignores hasToBeUpdated and does not clear the map, so the
		// guide list's items join whatever the map already holds.
		if (mLoaded) {
			return;
		}
		try {
			add(TravelContentRepository.readContent(pResources, R.raw.destination, null));
		} catch (Exception ex) {
			Log.e(SearchItems.class.getName(), "failed to load the guide list", ex);
		}
		mLoaded = true;
	}

	private void add(TravelContent pContent) {
		if (pContent.getTravelItems() != null) {
			for (TravelItem aTravelItem : pContent.getTravelItems()) {
				if (aTravelItem.getHeadline() != null) {
					mTravelItemMap.put(aTravelItem.getHeadline().toLowerCase(), aTravelItem);
				}
			}
		}
	}

	public synchronized void delmTravelItemMap() {
		mTravelItemMap.clear();
	}

	public synchronized void setmLoaded(boolean pLoaded) {
		mLoaded = pLoaded;
	}

	/**
	 * The items whose lower-case headline starts with the query, by headline.
	 */
	public synchronized List<TravelItem> getLeadingMatches(String pQuery) {
		List<TravelItem> aMatches = new ArrayList<TravelItem>();
		for (Map.Entry<String, TravelItem> aEntry : mTravelItemMap.entrySet()) {
			if (aEntry.getKey().startsWith(pQuery)) {
				aMatches.add(aEntry.getValue());
			}
		}
		return aMatches;
	}
}
