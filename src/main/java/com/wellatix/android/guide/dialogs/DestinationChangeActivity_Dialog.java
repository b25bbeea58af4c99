package com.wellatix.android.guide.dialogs;

import com.wellatix.android.guide.gttg.DestinationChangeActivity;

/**
 * The guide chooser as a dialog, for tablets.
 */
public class DestinationChangeActivity_Dialog extends DestinationChangeActivity {
}
