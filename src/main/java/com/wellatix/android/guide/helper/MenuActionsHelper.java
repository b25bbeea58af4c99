/*
 * Static helpers that the app's activities share for the options menu. They inflate menu resources
 * for plain and ActionBarSherlock activities, and they map a selected item id to an action. Both
 * onSelect overloads send the same ids to the show methods, which start activities, system
 * settings screens or a detail dialog. getFooterItem reads the tab bar content once into a static
 * cache and looks up the item for a screen type, which showAround passes to the near-me screen.
 * The legal entry goes through the showTravelDialog overloads, which load content, take its first
 * item and open TravelDetailDialog.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.ImageActivity;
import com.wellatix.android.guide.ImpressionOverviewActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.TravelDetailDialog;
import com.wellatix.android.guide.WatchlistActivity;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.pelsabex.govistare.StartActivityGrid;

import java.util.List;

public class MenuActionsHelper {

	/**
	 * Cache of the tab bar items, shared by all callers for the life of the process. It is filled
	 * only by a read that returns at least one item.
	 */
	static List<TravelItem> mFooterItems;

	
	
	public static void createMenu(Activity pActivity, Menu pMenu, int pMenuId) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = pActivity.getMenuInflater();
		inflater.inflate(pMenuId, pMenu);
	}

	/**
	 * The Sherlock overloads use getSupportMenuInflater so that the menu is inflated with the
	 * library's own Menu type.
	 */
	public static void createMenu(SherlockActivity pActivity,
			com.actionbarsherlock.view.Menu pMenu, int pMenuId) {
		// Inflate the menu items for use in the action bar
		com.actionbarsherlock.view.MenuInflater inflater = pActivity
				.getSupportMenuInflater();
		inflater.inflate(pMenuId, pMenu);
	}
	
	public static void createMenu(ImageActivity pActivity,
			com.actionbarsherlock.view.Menu pMenu, int pMenuId) {
		// Inflate the menu items for use in the action bar
		com.actionbarsherlock.view.MenuInflater inflater = pActivity
				.getSupportMenuInflater();
		inflater.inflate(pMenuId, pMenu);
	}
	
	public static void createMenu(SherlockMapActivity pActivity,
			com.actionbarsherlock.view.Menu pMenu, int pMenuId) {
		// Inflate the menu items for use in the action bar
		com.actionbarsherlock.view.MenuInflater inflater = pActivity
				.getSupportMenuInflater();
		inflater.inflate(pMenuId, pMenu);
	}
	
	

	/**
	 * Returns true for each id it handles itself. The home id starts an activity but still returns
	 * false, and so does any unknown id.
	 */
	public static boolean onSelect(Activity pActivity, MenuItem pItem) {
		boolean aSuccess = true;
		if (pItem.getItemId() == R.id.menu_around) {
			showAround(pActivity);
		} else if (pItem.getItemId() == R.id.menu_impressions) {
			showImpressions(pActivity);
		} else if (pItem.getItemId() == R.id.menu_watchlist) {
			showWatchlist(pActivity);
		} else if (pItem.getItemId() == R.id.menu_search) {
			pActivity.onSearchRequested();
		} else if (pItem.getItemId() == R.id.menu_language) {
			showLocaleSettings(pActivity);
		} else if (pItem.getItemId() == R.id.menu_legal) {
			showTravelDialog(pActivity, "impressum.tlc","m_desc_legal");
		} else if (pItem.getItemId() == R.id.menu_location_config) {
			showLocationConfig(pActivity);
		} else {
			if (pItem.getItemId() == android.R.id.home) {
				// Rebuilds the target inside this app's package. The substring from the last "."
				// keeps the dot and the simple name, so a class "a.b.StartActivityGrid" in package
				// "x.y" becomes "x.y.StartActivityGrid". If that start throws, the imported
				// StartActivityGrid class is started instead.
				Intent aIntent = new Intent(pActivity, MenuHelper.getStartActivity(pActivity));
				String classNameforIntent = aIntent.getComponent().getClassName()
						.substring(aIntent.getComponent().getClassName().lastIndexOf("."));
				aIntent.setClassName(pActivity.getPackageName(),
						pActivity.getPackageName() + classNameforIntent);
				// CLEAR_TOP closes the activities above the target when the target is already on
				// the back stack.
				aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					pActivity.startActivity(aIntent);
				} catch (Exception e) {
					aIntent = new Intent(pActivity, StartActivityGrid.class);
					aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pActivity.startActivity(aIntent);
				}
			}
			aSuccess = false;
		}
		return aSuccess;
	}

	/**
	 * Same dispatch and return values as the other overload, but for ActionBarSherlock menu items.
	 */
	public static boolean onSelect(Activity pActivity, com.actionbarsherlock.view.MenuItem pItem) {
		boolean aSuccess = true;
		if (pItem.getItemId() == R.id.menu_around) {
			showAround(pActivity);
		} else if (pItem.getItemId() == R.id.menu_impressions) {
			showImpressions(pActivity);
		} else if (pItem.getItemId() == R.id.menu_watchlist) {
			showWatchlist(pActivity);
		}else if (pItem.getItemId() == R.id.menu_search) {
			pActivity.onSearchRequested();
		} else if (pItem.getItemId() == R.id.menu_language) {
			showLocaleSettings(pActivity);
		} else if (pItem.getItemId() == R.id.menu_legal) {
			showTravelDialog(pActivity,"impressum.tlc","m_desc_legal");
		} else if (pItem.getItemId() == R.id.menu_location_config) {
			showLocationConfig(pActivity);
		} else {
			if (pItem.getItemId() == android.R.id.home) {
				Intent aIntent = new Intent(pActivity, MenuHelper.getStartActivity(pActivity));
				String classNameforIntent = aIntent.getComponent().getClassName()
						.substring(aIntent.getComponent().getClassName().lastIndexOf("."));
				aIntent.setClassName(pActivity.getPackageName(),
						pActivity.getPackageName() + classNameforIntent);
				aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					pActivity.startActivity(aIntent);
				} catch (Exception e) {
					aIntent = new Intent(pActivity, StartActivityGrid.class);
					aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					pActivity.startActivity(aIntent);
				}
			}
			aSuccess = false;
		}
		return aSuccess;
	}

	static void showLocationConfig(Activity pActivity) {
		Intent aIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		pActivity.startActivity(aIntent);
	}

	static void showLocaleSettings(Activity pActivity) {
		Intent aIntent = new Intent(
				android.provider.Settings.ACTION_LOCALE_SETTINGS);
		pActivity.startActivity(aIntent);
	}

	static void showAround(Activity pActivity) {
		// May be null when the tab bar can't be read or no footer item has the near-me screen
		// type. It is passed on as is.
		TravelItem aTravelItem = getFooterItem(pActivity.getResources(),
				ScreenType.menu_screen_nearme);
		Intent aIntent = new Intent(pActivity, AroundRadiusActivity.class);
		aIntent.putExtra("tlc.travelitem", aTravelItem);
		
		// If the first start throws, the class is retried under this app's package name, using the
		// same renaming as onSelect. A second failure is not caught here.
		try {
			pActivity.startActivity(aIntent);
		} catch (Exception e) {
			String classNameforIntent = aIntent.getComponent().getClassName()
					.substring(aIntent.getComponent().getClassName().lastIndexOf("."));
			aIntent.setClassName(pActivity.getPackageName(),
					pActivity.getPackageName() + classNameforIntent);
			pActivity.startActivity(aIntent);
		}
		
	}
	
	private static void showImpressions(Activity pActivity) {
		Intent aIntent = new Intent(pActivity, ImpressionOverviewActivity.class);
		pActivity.startActivity(aIntent);
	}
	
	private static void showWatchlist(Activity pActivity) {
		Intent aIntent = new Intent(pActivity, WatchlistActivity.class);
		pActivity.startActivity(aIntent);
	}

	static TravelItem getFooterItem(Resources pResources,
			ScreenType pScreenType) {

		
		// A failed or empty read leaves the cache null, so the next call reads R.raw.tabbar_menu
		// again.
		if (mFooterItems == null) {
			try {
				TravelContent aTravelContent = TravelContentRepository
						.readContent(pResources, R.raw.tabbar_menu, null);
				if (aTravelContent != null
						&& aTravelContent.getTravelItems().size() > 0) {
					mFooterItems = aTravelContent.getTravelItems();
				}
			} catch (Exception e) {
				// The error is logged and the method goes on to return null.
				Log.e(FooterHelper.class.getName(),
						"failed to read tlc file: " + R.raw.tabbar_menu, e);
			}
		}

		if (mFooterItems == null) {
			return null;
		}
		// Find the item matching the requested screen type
		for (TravelItem aTravelItem : mFooterItems) {
			// valueOf throws IllegalArgumentException when an item's screentype is not the name of
			// a ScreenType constant, and that exception is not caught here.
			ScreenType aScreenType = ScreenType.valueOf(aTravelItem
					.getScreentype());
			if (pScreenType == aScreenType) {

				return aTravelItem;
			}
		}
		return null;
	}


	/**
	 * Reads a raw content resource. If the read fails or the item list is empty, the read or
	 * get(0) throws; the exception is logged and no dialog opens.
	 */
	static void showTravelDialog(Activity pActivity, int pContentResource, String pDescription) {
		try {
			TravelContent aContent = TravelContentRepository.readContent(
					pActivity.getResources(), pContentResource,null);
			TravelItem aTravelItem = aContent.getTravelItems().get(0);
			showTravelDialog(pActivity, aTravelItem, pDescription);

		} catch (Exception ex) {
			Log.e(StartActivityGrid.class.getName(),
					"failed to load detail screen", ex);
		}
	}

	/**
	 * Reads content by file name, as onSelect does for "impressum.tlc", and shows its first item.
	 * Failures are logged the same way.
	 */
	static void showTravelDialog(Activity pActivity, String pFilename, String pDescription) {
		try {
			TravelContent aContent = TravelContentRepository.readContent(
					pActivity, pFilename);
			TravelItem aTravelItem = aContent.getTravelItems().get(0);
			showTravelDialog(pActivity, aTravelItem, pDescription);

		} catch (Exception ex) {
			Log.e(StartActivityGrid.class.getName(),
					"failed to load detail screen", ex);
		}
	}

	static void showTravelDialog(Activity pActivity, TravelItem pTravelItem, String pDescription) {
		try {
			Intent aDialog = new Intent(pActivity, TravelDetailDialog.class);
			// pDescription is sent as the "tlc.title" extra, so the dialog opened by onSelect's
			// legal entry receives "m_desc_legal" there.
			aDialog.putExtra("tlc.title", pDescription);
			aDialog.putExtra("tlc.travelitem", pTravelItem);
			pActivity.startActivity(aDialog);
		} catch (Exception ex) {
			Log.e(StartActivityGrid.class.getName(),
					"failed to load detail screen", ex);
		}
	}

}
