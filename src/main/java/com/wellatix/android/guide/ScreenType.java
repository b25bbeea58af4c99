/*
 * The constant names must match the screentype strings exactly, since DisplayController looks them
 * up with valueOf.
 */
package com.wellatix.android.guide;

/**
 * The screen types a TravelItem's screentype names; DisplayController picks the screen by them.
 */
public enum ScreenType {
	detaillistscreen, detail_screen, menu_screen_2, menu_screen_4, menu_screen_more_destinations,
	menu_screen_nearme, menu_screen_ar, menu_screen_destination_change, menu_screen_map, menu_screen_search
}
