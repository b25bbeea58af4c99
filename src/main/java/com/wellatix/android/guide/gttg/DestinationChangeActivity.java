package com.wellatix.android.guide.gttg;

import com.pelsabex.govistare.OtherTravelGuidesActivity;

/**
 * The guide chooser: the guide list.
 */
public class DestinationChangeActivity extends OtherTravelGuidesActivity {
}
