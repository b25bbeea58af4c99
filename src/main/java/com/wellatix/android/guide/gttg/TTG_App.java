/*
 * Holds app-wide settings in two ways. Static helpers store and read string properties in the
 * private "APP_SETTINGS" shared preferences file, keyed by the PROP_ constants. The Application
 * instance also keeps three flags in memory. The stored properties survive restarts, while the
 * flags go back to their defaults each time the process starts.
 */
package com.wellatix.android.guide.gttg;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class TTG_App extends Application {

	public static String ZIP_DIR_TMP = "tmp_zip_dir";

	/**
	 * These are the keys passed as pPropName to saveProp and loadProp. Other classes read the
	 * current content code through PROP_CONTENTCODE.
	 */
	public static String PROP_CONTENTCODE = "contentcode";
	public static String PROP_DEST_NAME = "destinationname";
	public static String PROP_ISTablet = "isTablet";
	public static String PROP_TimeUsed = "timeUsed";
	public static String PROP_USEADMOB = "useAdMob";

	public static String PROP_AR_INFO = "arInfo";

	public static String PROP_DE_ONLY = "de_only";
	public static String PROP_DEVICE_CODE = "devicecode";

	public static String PROP_HDPI_AND_MORE = "hdpi.more";
	public static String PROP_MENU_IMAGE_PREFIX = "image.prefix";

	public static String PROP_COMMENTS_IS_USER_LOGGED_IN = "commentsIsUserLoggedIn";
	public static String PROP_COMMENTS_USER_URL_PARA = "commentsUserUrlPara";

	// latest app version number
	public static String PROP_LATEST_APP_VERSION = "latest.appversion";
	
	public static String PROP_CUSTOM_INFO = "custom.info";
	
	public static String PROP_OFFMAP_TEXTSIZE = "offmap.textsize";
	
	
	/**
	 * These flags live only on the Application object and nothing writes them to preferences.
	 * premium and offmaps start true, and content availability starts false.
	 */
	boolean premium = true;
	
	boolean offmaps = true;
	
	boolean isContentAvilable = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Writes one string value with commit(), which writes synchronously on the calling thread. Its
	 * boolean result is not checked.
	 */
	public static void saveProp(Context c, String pPropName, String pPropValue) {
		Log.d("HC", "HC saveProp " + pPropName + "=" + pPropValue);
		SharedPreferences appProps = c.getApplicationContext()
				.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = appProps.edit();
		edit.putString(pPropName, pPropValue);
		edit.commit();
	}

	/**
	 * Returns "0" when the key was never saved, so callers get a non-null string even on first
	 * launch.
	 */
	public static String loadProp(Context c, String pPropName) {
		String tmpProp = c.getApplicationContext()
				.getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE)
				.getString(pPropName, "0");
		return tmpProp;
	}

	
	
	/**
	 * @return the isContentAvilable
	 */
	public boolean isContentAvilable() {
		return isContentAvilable;
	}

	/**
	 * @param isContentAvilable the isContentAvilable to set
	 */
	public void setContentAvilable(boolean isContentAvilable) {
		this.isContentAvilable = isContentAvilable;
	}
	
	
	
	/**
	 * @return the offmaps
	 */
	public boolean isOffmaps() {
		return offmaps;
	}

	/**
	 * @param offmaps the offmaps to set
	 */
	public void setOffmaps(boolean offmaps) {
		this.offmaps = offmaps;
	}

	public boolean isPremium() {
		return premium;
	}
	
	/**
	 * @param premium the premium to set
	 */
	public void setPremium(boolean premium) {
		this.premium = premium;
	}


	
}
