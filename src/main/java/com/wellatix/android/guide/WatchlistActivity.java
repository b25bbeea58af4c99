package com.wellatix.android.guide;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Plain screen: the watchlist, with the title the manifest gives.
 */
public class WatchlistActivity extends SherlockActivity {
}
