package com.wellatix.android.guide;

/**
 * The map screen on the offline map files.
 */
public class PoiMapActivityOffline extends PoiMapActivity {
}
