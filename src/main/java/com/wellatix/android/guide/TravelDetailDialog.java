/*
 * Shows one item as text: onCreate reads the item and title from its intent, and the static
 * textScreen builds the scrolling column that this screen and the map screen share.
 */
package com.wellatix.android.guide;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.wellatix.android.guide.tlc.TravelItem;

/**
 * Dialog-themed screen: the title "tlc.title" (the string it names, where there is one), then the
 * headline and description of "tlc.travelitem".
 */
public class TravelDetailDialog extends SherlockActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		TravelItem aTravelItem = (TravelItem) getIntent().getSerializableExtra("tlc.travelitem");
		String aTitle = getIntent().getStringExtra("tlc.title");
		// getIdentifier gives 0 when no string resource has that name, so a title that names a
		// resource shows that resource's text and any other title is shown as it stands.
		int aTitleId = getResources().getIdentifier(aTitle, "string", getPackageName());
		setTitle(aTitleId == 0 ? aTitle : getString(aTitleId));
		setContentView(textScreen(this, aTravelItem.getHeadline(), aTravelItem.getDescription()));
	}

	/**
	 * A scrolling column with one text view a line.
	 */
	static ScrollView textScreen(Context pContext, String... pLines) {
		LinearLayout aColumn = new LinearLayout(pContext);
		aColumn.setOrientation(LinearLayout.VERTICAL);
		// Padding is 16 pixels on each side and is not scaled for screen density.
		aColumn.setPadding(16, 16, 16, 16);
		for (String aLine : pLines) {
			TextView aTextView = new TextView(pContext);
			aTextView.setText(aLine);
			aColumn.addView(aTextView);
		}
		// The ScrollView holds the column as its single child, so long descriptions can scroll.
		ScrollView aScrollView = new ScrollView(pContext);
		aScrollView.addView(aColumn);
		return aScrollView;
	}
}
