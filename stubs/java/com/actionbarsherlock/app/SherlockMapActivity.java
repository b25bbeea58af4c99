package com.actionbarsherlock.app;

/**
 * Stand-in for ActionBarSherlock's maps plugin activity (an action bar activity on Google Maps v1),
 * which no registry serves: an action bar activity without a map renderer.
 */
public class SherlockMapActivity extends SherlockActivity {
}
