/*
 * Makes a footer view a way back to the start screen.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelsabex.govistare.StartActivityGrid;

public class FooterHelper {

	/**
	 * A tap on the footer leads to the start screen.
	 */
	public static void adaptHome(final Activity pActivity, View pFooter) {
		pFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent aIntent = new Intent(pActivity, StartActivityGrid.class);
				// CLEAR_TOP closes the screens above an existing start screen in the task instead
				// of stacking a new one on top.
				aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pActivity.startActivity(aIntent);
			}
		});
	}
}
