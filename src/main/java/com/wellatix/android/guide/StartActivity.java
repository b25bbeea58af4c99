package com.wellatix.android.guide;

/**
 * Its name is the log tag of the start screens' content lookups.
 */
public class StartActivity {
}
