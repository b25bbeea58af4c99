/*
 * Installs this app's DisplayController as the shared sub-controller once the base application has
 * started.
 */
package com.pelsabex.govistare;

import com.wellatix.android.guide.gttg.TTG_App;

public class App extends TTG_App {

	@Override
	public void onCreate() {
		super.onCreate();
		com.wellatix.android.guide.tlc.DisplayController.subController = new DisplayController();
	}
	
}
