/*
 * Serves Android search suggestions from an in-memory travel item index. onCreate makes sure the
 * shared SearchItems data is loaded before any query runs. query rejects any selection, selection
 * arguments or sort order, then routes the URI through the matcher. Suggestion URIs become a
 * MatrixCursor of leading matches. Shortcut-refresh URIs get null, and every write operation
 * throws.
 */
package com.pelsabex.govista.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class SearchItemsProvider extends ContentProvider {
	/**
	 * Read once while sURIMatcher is built during class initialisation, so assigning a new value
	 * later does not change which URIs match.
	 */
	public static String AUTHORITY = "wellatix.travelitems.pelsabex";
	
	 // UriMatcher stuff
    protected static final int SEARCH_SUGGEST = 0;
    protected static final int SHORTCUT_REFRESH = 1;
    
    /**
     * Declared after AUTHORITY so the authority is already set when the matcher is built.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    
    protected static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The wildcard form carries the typed text as the last path segment, for example
        // "search_suggest_query/par".
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        return matcher;
    }
    
    /**
     * The order must stay in step with the array built in columnValuesOfItem, since rows are
     * matched to columns by position.
     */
    private static final String[] COLUMNS = {
        "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

	 @Override
    public boolean onCreate() {
        Resources resources = getContext().getResources();
        // Loads the index here so every later query can read it without loading it first.
        SearchItems.getInstance().ensureLoaded(resources, getContext().getPackageName(), getContext());
        return true;
    }

	 @Override
   public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		 // Only the URI path carries input, so any filtering or sort request is refused rather
		 // than silently ignored.
		 if (!TextUtils.isEmpty(selection)) {
           throw new IllegalArgumentException("selection not allowed for " + uri);
       }
       if (selectionArgs != null && selectionArgs.length != 0) {
           throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
       }
       if (!TextUtils.isEmpty(sortOrder)) {
           throw new IllegalArgumentException("sortOrder not allowed for " + uri);
       }
       
       switch (sURIMatcher.match(uri)) {
       case SEARCH_SUGGEST:
           String query = null;
           // A bare "search_suggest_query" path has one segment and leaves query null, which
           // getSuggestions turns into an empty string.
           if (uri.getPathSegments().size() > 1) {
               query = uri.getLastPathSegment().toLowerCase();
           }
           // The projection is passed on, but the cursor is always built with all COLUMNS.
           return getSuggestions(query, projection);
       case SHORTCUT_REFRESH:
           String shortcutId = null;
           if (uri.getPathSegments().size() > 1) {
               shortcutId = uri.getLastPathSegment();
           }
           return refreshShortcut(shortcutId, projection);
       default:
           throw new IllegalArgumentException("Unknown URL " + uri);
   }
	 }
	 
	 private Cursor getSuggestions(String query, String[] projection) {
       // A null query becomes "", and the lowercasing repeats what query already did.
       query = query == null ? "" : query.toLowerCase();
       
       List<TravelItem> aItems = SearchItems.getInstance().getLeadingMatches(query);
       
       MatrixCursor cursor = new MatrixCursor(COLUMNS);
       // Row ids are the positions in the match list, starting at 0, not ids taken from the items.
       long id = 0;
       for (TravelItem aTravelItem : aItems) {
           cursor.addRow(columnValuesOfItem(id++, aTravelItem));
       }
       return cursor;
   }
	 
	 /**
	  * The headline fills both the display text and the intent data, so picking a suggestion hands
	  * back the headline.
	  */
	 private Object[] columnValuesOfItem(long id, final TravelItem pTravelItem) {
       return new Object[] {
           id,                      // _id
           pTravelItem.getHeadline(),         // text1
           pTravelItem.getCat(), // text2
           pTravelItem.getHeadline(), // suggest_intent_data
       };
	 }
	 /**
	  * Returns null for every shortcut id, including a missing one.
	  */
	 private Cursor refreshShortcut(String shortcutId, String[] projection) {
       return null;
   }
	 
	 /**
	  * Uses the same matcher as query, so any URI that query rejects as unknown also throws here.
	  */
	 @Override
   public String getType(Uri uri) {
       switch (sURIMatcher.match(uri)) {
           case SEARCH_SUGGEST:
               return SearchManager.SUGGEST_MIME_TYPE;
           case SHORTCUT_REFRESH:
               return SearchManager.SHORTCUT_MIME_TYPE;
           default:
               throw new IllegalArgumentException("Unknown URL " + uri);
       }
	 }
	 
	 @Override
   public Uri insert(Uri uri, ContentValues values) {
       throw new UnsupportedOperationException();
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
       throw new UnsupportedOperationException();
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection,
           String[] selectionArgs) {
       throw new UnsupportedOperationException();
   }
}
