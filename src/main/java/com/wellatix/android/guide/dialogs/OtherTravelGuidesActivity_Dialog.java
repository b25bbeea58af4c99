package com.wellatix.android.guide.dialogs;

import com.pelsabex.govistare.OtherTravelGuidesActivity;

/**
 * The guide list as a dialog, for tablets.
 */
public class OtherTravelGuidesActivity_Dialog extends OtherTravelGuidesActivity {
}
