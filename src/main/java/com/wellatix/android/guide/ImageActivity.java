/*
 * Gives list screens a hook that AbstractLocationAwareAdapter calls with each new location; the
 * base version does nothing.
 */
package com.wellatix.android.guide;

import android.location.Location;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * List screen base; the location adapter hands it each new location.
 */
public class ImageActivity extends SherlockListActivity {

	public void updateTitle(Location pLocation) {
	}
}
