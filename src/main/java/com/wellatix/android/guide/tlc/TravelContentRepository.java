/*
 * Maps between TravelItem objects and .tlc JSON by reflection: each text key names a getter and a
 * String setter on TravelItem, while latitude, longitude and the contentcodes array are handled by
 * hand. Reading and writing both resolve names through contentFile, so both apply the same folder
 * and language rules. parse serves raw resources and files alike.
 */
package com.wellatix.android.guide.tlc;

import android.content.Context;
import android.content.res.Resources;

import com.wellatix.android.guide.gttg.TTG_App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes .tlc files: a JSON array of objects whose keys are TravelItem's property names.
 * A guide's files lie in files/<content code>/; a missing file reads as content without items.
 */
public class TravelContentRepository {

	/**
	 * Each key k maps to getK and setK(String); for example, "screentype" maps to getScreentype
	 * and setScreentype. A key without both methods makes reading and writing throw.
	 */
	private static final String[] TEXT_KEYS = { "headline", "cat", "code", "type", "screentype", "content",
			"description", "image", "icon", "author", "contentAuthor", "eventdate", "phone", "email",
			"contactData", "website", "bookingWebsite" };

	/**
	 * pReserved: callers pass null, which means no option.
	 */
	public static TravelContent readContent(Resources pResources, int pRawId, Object pReserved) throws Exception {
		return parse(pResources.openRawResource(pRawId));
	}

	public static TravelContent readContent(Context pContext, String pFilename) throws Exception {
		return readContent(pContext, pFilename, null);
	}

	public static TravelContent readContent(Context pContext, String pFilename, Object pReserved) throws Exception {
		File aFile = contentFile(pContext, pFilename);
		// The returned content's list is null, not empty, so callers must check getTravelItems for
		// null.
		if (!aFile.exists()) {
			return new TravelContent();
		}
		return parse(new FileInputStream(aFile));
	}

	public static void writeContent(Context pContext, String pFilename, TravelContent pContent) throws Exception {
		JSONArray aArray = new JSONArray();
		for (TravelItem aTravelItem : pContent.getTravelItems()) {
			JSONObject aObject = new JSONObject();
			for (String aKey : TEXT_KEYS) {
				// putOpt skips null values, so unset properties are left out of the object.
				aObject.putOpt(aKey, TravelItem.class.getMethod(accessor("get", aKey)).invoke(aTravelItem));
			}
			aObject.putOpt("latitude", aTravelItem.getLatitude());
			aObject.putOpt("longitude", aTravelItem.getLongitude());
			if (aTravelItem.getContentcodes() != null) {
				// Written as a JSON array of strings, the form that parse reads back.
				aObject.put("contentcodes", new JSONArray(Arrays.asList(aTravelItem.getContentcodes())));
			}
			aArray.put(aObject);
		}
		FileOutputStream aOut = new FileOutputStream(contentFile(pContext, pFilename));
		// Written as UTF-8 with one-space indentation; the file is replaced, not appended to.
		aOut.write(aArray.toString(1).getBytes("UTF-8"));
		aOut.close();
	}

	public static boolean doesFileExist(Context pContext, String pFilename) {
		return contentFile(pContext, pFilename).exists();
	}

	/**
	 * The current content code.
	 */
	public static String getCode(Context pContext) {
		return TTG_App.loadProp(pContext, TTG_App.PROP_CONTENTCODE);
	}

	/**
	 * The file's "_en" variant (main.tlc gives main_en.tlc) where the device language isn't German,
	 * the guide isn't German-only and the variant exists; else the file itself.
	 */
	static File contentFile(Context pContext, String pFilename) {
		File aDir = new File(pContext.getFilesDir(), getCode(pContext));
		if (!Locale.getDefault().getLanguage().equals("de")
				&& TTG_App.loadProp(pContext, TTG_App.PROP_DE_ONLY).equals("false")) {
			int aDot = pFilename.lastIndexOf('.');
			// For "a.b.tlc", lastIndexOf gives 3 and the name becomes "a.b_en.tlc"; a name without
			// a dot just gets "_en" appended.
			String aEnglish = aDot < 0 ? pFilename + "_en" : pFilename.substring(0, aDot) + "_en" + pFilename.substring(aDot);
			// Without the variant, the plain name is returned whether or not that file exists.
			if (new File(aDir, aEnglish).exists()) {
				return new File(aDir, aEnglish);
			}
		}
		return new File(aDir, pFilename);
	}

	static TravelContent parse(InputStream pIn) throws Exception {
		ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[4096];
		// The whole stream is read in 4096-byte chunks first, since JSONArray parses the full
		// text.
		for (int aSize; (aSize = pIn.read(aBuffer)) != -1;) {
			aBytes.write(aBuffer, 0, aSize);
		}
		pIn.close();
		JSONArray aArray = new JSONArray(aBytes.toString("UTF-8"));
		List<TravelItem> aItems = new ArrayList<TravelItem>();
		for (int i = 0; i < aArray.length(); i++) {
			JSONObject aObject = aArray.getJSONObject(i);
			TravelItem aTravelItem = new TravelItem();
			for (String aKey : TEXT_KEYS) {
				if (aObject.has(aKey)) {
					TravelItem.class.getMethod(accessor("set", aKey), String.class).invoke(aTravelItem, aObject.getString(aKey));
				}
			}
			// Longitude is read only together with latitude, and getDouble throws if longitude is
			// then missing, which fails the whole file.
			if (aObject.has("latitude")) {
				aTravelItem.setLatitude(aObject.getDouble("latitude"));
				aTravelItem.setLongitude(aObject.getDouble("longitude"));
			}
			// optJSONArray gives null both for a missing key and for a value that is not an array.
			JSONArray aCodes = aObject.optJSONArray("contentcodes");
			if (aCodes != null) {
				String[] aCodeArray = new String[aCodes.length()];
				for (int j = 0; j < aCodeArray.length; j++) {
					aCodeArray[j] = aCodes.getString(j);
				}
				aTravelItem.setContentcodes(aCodeArray);
			}
			aItems.add(aTravelItem);
		}
		TravelContent aContent = new TravelContent();
		aContent.setTravelItems(aItems);
		return aContent;
	}

	private static String accessor(String pPrefix, String pKey) {
		// Only the first letter is upper-cased, so "contactData" gives "getContactData"; an empty
		// key would throw.
		return pPrefix + Character.toUpperCase(pKey.charAt(0)) + pKey.substring(1);
	}
}
