package com.wellatix.android.guide;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Plain screen: the impressions, with the title the manifest gives.
 */
public class ImpressionOverviewActivity extends SherlockActivity {
}
