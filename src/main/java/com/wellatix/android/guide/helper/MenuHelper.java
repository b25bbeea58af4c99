/*
 * Returns a fixed class whatever context is passed; the context is not read.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;

import com.wellatix.android.guide.StartActivityGrid;

public class MenuHelper {

	/**
	 * The framework's start screen; callers re-root its simple name into the app's package.
	 */
	public static Class<?> getStartActivity(Context pContext) {
		return StartActivityGrid.class;
	}
}
