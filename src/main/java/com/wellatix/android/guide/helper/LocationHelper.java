/*
 * Formats distances for display with English number formatting, so the decimal mark is always a
 * point.
 */
package com.wellatix.android.guide.helper;

import java.util.Locale;

public class LocationHelper {

	/**
	 * Metres under a kilometre as "850 m", else kilometres with one decimal, "1.2 km".
	 */
	public static String formatMeters(float pMeters) {
		if (pMeters < 1000) {
			return Math.round(pMeters) + " m";
		}
		return String.format(Locale.ENGLISH, "%.1f km", pMeters / 1000);
	}
}
