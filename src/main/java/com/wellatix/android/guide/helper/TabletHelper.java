/*
 * Any stored value other than the exact string "true", or no value at all, means not a tablet.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;

import com.wellatix.android.guide.gttg.TTG_App;

public class TabletHelper {

	/**
	 * What the splash stored as PROP_ISTablet.
	 */
	public static boolean isTablet(Context pContext) {
		return "true".equals(TTG_App.loadProp(pContext, TTG_App.PROP_ISTablet));
	}
}
