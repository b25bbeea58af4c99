/*
 * Lists every travel guide destination read from a bundled resource and marks those already
 * downloaded into the app's files directory. From the list the user can open a downloaded guide,
 * enter an access code, buy a guide through in-app billing, or filter the list by name. A code or
 * purchase goes to getData, which asks the content server for a zip URL and content code on a
 * worker thread. Dismissing that wait dialog runs onDismiss, a state machine over shared flags
 * (noValidCode, noValidZip, startLoadingZip, finishZip, finishOffmaps) that starts getContent,
 * offers offline maps or shows errors. Worker threads write these flags and mProgressStatus and
 * then dismiss a dialog, so each next step runs on the UI thread. The static billing helper must
 * be set up by getInventory before purchases or activity results reach it.
 */
package com.pelsabex.govistare;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.wellatix.android.guide.ImageActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.billing.util.IabHelper;
import com.wellatix.billing.util.IabResult;
import com.wellatix.billing.util.Inventory;
import com.wellatix.billing.util.Purchase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as its own listener for list clicks, the intro header click, dialog dismissals, dialog
 * buttons and search queries. The same onDismiss and onClick(DialogInterface, int) handlers
 * therefore serve every progress and alert dialog created here, and only the flag fields at that
 * moment decide which branch runs.
 */
public class OtherTravelGuidesActivity extends ImageActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener, SearchView.OnQueryTextListener {
	
	private boolean mSearchEnabled;

    /**
     * Connect and read timeout in milliseconds for the server calls in callUrl and
     * confirmDownloadCall.
     */
    private static final int TIMEOUT = 8000;

    private boolean mFastScrollEnabled;

    /**
	 * helper to create maps from travel items to their context-start-intents
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	
	/**
	 * Title restored by onResume and used as the label for the footer and the intro context
	 * screen.
	 */
	protected String mTitle;

	/**
	 * Stays true until initAdapter finds at least one guide whose main.tlc exists; while it is
	 * true, setSectionItems inserts no section headers.
	 */
	private boolean noGuideAvailabe = true;

	/**
	 * Built on the loader thread by initAdapter and attached to the list in initList; it stays
	 * null if initAdapter failed, which onPause, onResume and initLocation check before using it.
	 */
	private AbstractLocationAwareAdapter mListAdapter;

	private DisplayContext mDisplayContext;

	/**
	 * Read from the display context in onCreate and again after initAdapter has set the items,
	 * since setItems may change which item is the intro.
	 */
	private TravelItem mIntroItem;

	private boolean mLocationEnabled;

	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOCATION_CONFIG = 2;
	private String mLastQuery = "";
	/**
	 * Created on the UI thread, so worker threads post progress updates through it whenever they
	 * need to touch a dialog.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialog waitDialog;

	ProgressDialog progressDialog;
	/**
	 * Progress value written by the download and unzip threads and read by the runnables posted to
	 * mHandler; it holds a percentage during getContent and whole megabytes during offline-map
	 * downloads.
	 */
	int mProgressStatus = 0;
	/**
	 * Text that onDismiss shows when noValidCode is set; getData fills it from the server response
	 * or from a custom message.
	 */
	String errorMessage = null;
	AlertDialog alert;
	/**
	 * Set by getData when the server answers with a status. Only a later response carrying a URL
	 * and a code clears it, and while it is set onDismiss shows errorMessage before checking any
	 * other flag.
	 */
	boolean noValidCode=false;
	boolean noValidZip = false;
	/**
	 * Set once getContent has unpacked the guide zip and never cleared afterwards, so later
	 * dismissals, including that of the offline-map progress dialog, go through the finishZip
	 * branch of onDismiss.
	 */
	boolean finishZip = false;
	/**
	 * Set by getData on a usable response; onDismiss clears it and calls getContent.
	 */
	boolean startLoadingZip = false;
	/**
	 * First and second "&"-separated fields of a successful server response; contentCode also
	 * names the folder under the files directory that the zip is unpacked into.
	 */
	String contentURL=null;
	String contentCode = null;
	/**
	 * Set by the cancel button of the offline-map progress dialog; the download loop polls it
	 * after every buffer it writes.
	 */
	boolean userCancel=false;
	boolean noValidFile=false;
	/**
	 * Set when the offline-map download and unpack finished without throwing; it switches
	 * onDismiss and onClick(DialogInterface, int) to their offline-map branches.
	 */
	boolean finishOffmaps=false;
	/**
	 * Last whole-megabyte value posted to the progress dialog, so a post happens only when the
	 * count grows and not once per 1024-byte buffer.
	 */
	int mProgressStatusBevor = 0;
	int mFullFileSize = 0;
	/**
	 * Offline-map content loaded by loadOffmapsTlc before the download and written back in onClick
	 * once the maps are in place.
	 */
	TravelContent mOffmapsTravelContent;
	
	private TravelContent mDestinationList;

	/**
	 * Wait dialog of the current getData request; this activity is its dismiss listener, which is
	 * how the request result is acted on.
	 */
	private ProgressDialog dialog;


	public static final String URL_DATA =" https://guides.example/provider_v2.php?request_id=get_content_per_code&mode=tlc";

	/**
	 * Static so that the static onResult and closeBillingHelper can reach it. Each onCreate
	 * replaces it through getInventory, and the billing callbacks treat null as "disposed" and
	 * stop.
	 */
	private static IabHelper mHelper;
    AlertDialog mDialog;
	/**
	 * Category value that marks a synthetic section-header item; onItemClick ignores items that
	 * carry it.
	 */
	public static String SECTION_ITEM = "section_item";
	/**
	 * Full list built by initAdapter, including section headers; doSearch refills the adapter from
	 * it before filtering, so every query starts from all items.
	 */
	private List<TravelItem> mInitialTravelItems;

    @Override
	public void onCreate(Bundle icicle) {
		// Resets the shared search index to this screen's guides, then reads the display context
		// and flags from the intent extras. The extras must carry "tlc.displaycontext", or the
		// following lines throw. init starts loading the list on a background thread, and
		// getInventory starts billing setup in parallel.
		super.onCreate(icicle);

        // Clearing the map and the loaded flag forces ensureLoadedOtherTravelGuides to rebuild the
        // search items for this screen instead of keeping an earlier set.
        SearchItems.getInstance().delmTravelItemMap();
        SearchItems.getInstance().setmLoaded(false);
        SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(),getPackageName(),this);
        SearchItems.hasToBeUpdated = true;

		Bundle aBundle = getIntent().getExtras();

		mTitle = getString(R.string.all_travel_destinations);
		mDisplayContext = (DisplayContext)aBundle.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = aBundle.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = aBundle.getBoolean("search.enabled", true);
		
		// Must run before setContentView in init, because window features can only be requested
		// before content is added; init toggles this spinner while the list loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);

		boolean disableHome = getIntent().getExtras().getBoolean("DISABLE_HOME");
		if (getSupportActionBar() != null && !disableHome) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		init();
		getInventory();
	}

	/**
	 * Shows the search action from the shared start menu and routes its query events to
	 * onQueryTextSubmit and onQueryTextChange. It returns true even when there is no action view,
	 * so the menu is still shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuActionsHelper.createMenu(this, menu, R.menu.start);
		MenuItem item = menu.findItem(R.id.action_bar_search);
		if (item != null) {
			item.setVisible(true);
			SearchView searchView = (SearchView)item.getActionView();
			if (searchView == null) {
				return true;
			}
			searchView.setOnQueryTextListener(this);
		}
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		// The shared menu helper gets each item first; only items it does not handle reach the
		// search and home cases, and true is returned in every case.
		if (!MenuActionsHelper.onSelect(this, item)) {
			if (item.getItemId() == R.id.action_bar_search) {
				onSearchRequested();
			} else if (item.getItemId() == android.R.id.home) {
				Intent aIntent = new Intent(this,MenuHelper.getStartActivity(this));
				
				
				// Keeps only the simple class name with its leading dot, so "x.y.StartActivity"
				// gives ".StartActivity" and the start screen is looked up in this app's own
				// package. If that class cannot be started, the grid start screen is used instead.
				String classNameforIntent = aIntent.getComponent()
						.getClassName().substring(
								aIntent.getComponent().getClassName()
										.lastIndexOf("."));
				aIntent.setClassName(getPackageName(), getPackageName()
						+ classNameforIntent);
				// CLEAR_TOP returns to an existing start screen and removes the screens above it,
				// instead of stacking a new start screen.
				aIntent.setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
				startActivity(aIntent);
				} catch(Exception e){
					 aIntent = new Intent(this,StartActivityGrid.class);
					aIntent.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(aIntent);
				}
			}
		}
		return true;
	}

	/**
	 * Static entry point that lets activity results from other screens reach the purchase flow;
	 * getInventory must already have created mHelper.
	 */
	public static void onResult(int requestCode, int resultCode, Intent data) {
		Log.e("mHelper", "IAP onResult wurde aufgerufen");
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Disposes the shared helper and clears the field, which makes any pending billing callback
	 * return early at its null check.
	 */
	public static void closeBillingHelper() {
		Log.e("mHelper", "IAP Helper wird geschlossen");
		if (mHelper != null) mHelper.dispose();
			
		mHelper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationEnabled && mListAdapter != null) {
			// The location switch is posted to a fresh Handler so it runs after the lifecycle
			// callback returns; onResume turns updates back on the same way.
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.disableLocationUpdates();
				}
			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLocationEnabled && mListAdapter != null) {
			setTitle(mTitle);

			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.enableLocationUpdates();
				}
			});
		}

        // Rebuilds the shared search index every time the screen returns, because another screen
        // may have loaded a different set into the same singleton.
        SearchItems.getInstance().delmTravelItemMap();
        SearchItems.getInstance().setmLoaded(false);
        SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(),getPackageName(),this);
        SearchItems.hasToBeUpdated = true;

	}

	/**
	 * Appends the fix accuracy, formatted by LocationHelper, to the base title; a location without
	 * accuracy leaves the title unchanged.
	 */
	public void updateTitle(final Location pLocation) {
		Log.i(getClass().getName(), "location accuracy: " + pLocation.hasAccuracy());
		if (pLocation != null && pLocation.hasAccuracy()) {
			setTitle(mTitle + " / " + getString(R.string.location_accuracy) + " " + LocationHelper.formatMeters(pLocation.getAccuracy()));
		}
	}

	/**
	 * Reading and sorting the destinations runs off the UI thread, and only initList, which
	 * touches views, is posted back. initLocation runs on the loader thread right after that post,
	 * so it may run before initList has executed.
	 */
	void init() {
		setContentView(R.layout.main);
		setProgressBarIndeterminateVisibility(true);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				initAdapter();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initList();
						setProgressBarIndeterminateVisibility(false);
					}
				});
				if (mLocationEnabled) {
					initLocation();
				}
			}
		}, "Loading and calculate");

		thread.start();
	}

	/**
	 * Treats a network that is still connecting as online; returns false when the service or the
	 * active network is missing.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null && cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo ().isConnectedOrConnecting();
		else return false;
	}


	/**
	 * Inflates the footer stub only when the application reports content as available, and labels
	 * it with the screen title.
	 */
	protected void initFooter() {
		// add application-context footer
		TTG_App appState = ((TTG_App) getApplicationContext());
		if (appState.isContentAvilable()) {
			ViewStub aViewStub = (ViewStub) findViewById(R.id.footer_stub);
			aViewStub.setLayoutResource(R.layout.footer_text);
			View aView = aViewStub.inflate();
			TextView aTextView = (TextView) aView.findViewById(R.id.footer_text);
			aTextView.setText(mTitle);
			FooterHelper.adaptHome( this, aView);
		}
	}


	/**
	 * Builds the sorted destination list. Each item is checked for a downloaded main.tlc under its
	 * code, or else under its first content code, and keyed into a TreeMap so that downloaded
	 * guides sort before the others. Any exception is only logged and leaves mListAdapter null.
	 */
	void initAdapter() {
		try {
			TravelContent tc = TravelContentRepository.readContent(getResources(), R.raw.destination, null);

			mDestinationList= tc;
			if (mDestinationList == null) {
				finish();
			}

			List<TravelItem> tempElements = new ArrayList<TravelItem>(tc.getTravelItems());

			// Reversed so that, among items that share a TreeMap key, the one listed first in the
			// resource is put last and therefore kept.
			Collections.reverse(tempElements);
			// The keys decide order and uniqueness: downloaded items use "1"+cat+code, others
			// "2"+type+cat. A downloaded item with cat "Rome" and code "X" gets "1RomeX" and sorts
			// ahead of every "2..." key. Two non-downloaded items with the same type and cat
			// collapse into one entry.
			TreeMap tm = new TreeMap();
			for (TravelItem travelItem : tempElements) {
				Log.d("VP","Otherdestionation: "+travelItem.getCode());
				if (new File(getFilesDir(), travelItem.getCode()+"/main.tlc").exists()) {
					Log.d("VP","Otherdestionation: exists - "+travelItem.getCode());
					// The author later serves as the section label. The headline shows when
					// main.tlc was last modified, using pattern dd.MM.yyyy kk:mm, where kk counts
					// hours from 1 to 24.
					travelItem.setAuthor(getString(R.string.other_guides_downloaded));
					Date lastModDate = new Date(new File(getFilesDir(), travelItem.getCode()+"/main.tlc").lastModified());


					SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy kk:mm");

                    String subline = getString(R.string.rz_list_subline_loaded)+" " + df1.format(lastModDate);
					travelItem.setHeadline(subline);
					tm.put("1"+travelItem.getCat()+travelItem.getCode(), travelItem);
					noGuideAvailabe = false;

				} else if(travelItem.getContentcodes()!=null && new File(getFilesDir(), travelItem.getContentcodes()[0]+"/main.tlc").exists()) {
					Log.d("VP","Otherdestionation: exists - "+travelItem.getContentcodes()[0]);
					travelItem.setAuthor(getString(R.string.other_guides_downloaded));
					Date lastModDate = new Date(new File(getFilesDir(), travelItem.getContentcodes()[0]+"/main.tlc").lastModified());


					SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy kk:mm");
					String subline = getString(R.string.rz_list_subline_loaded)+" " + df1.format(lastModDate);
					travelItem.setHeadline(subline);
					tm.put("1"+travelItem.getCat()+travelItem.getCode(), travelItem);
					noGuideAvailabe = false;


				} else {


					// A non-downloaded item is listed only if its type is not "invisible" and its
					// code contains neither of two marker substrings; a null code passes both
					// marker checks.
					if(!travelItem.getType().equals("invisible") && (travelItem.getCode()==null||travelItem.getCode().indexOf("_DER_")==-1)
                            && (travelItem.getCode()==null||travelItem.getCode().indexOf("_PELSABEX_")==-1)
                            ) {
						travelItem.setAuthor(getString(R.string.other_guides_other));
						travelItem.setHeadline(getString(R.string.rz_list_subline));
						tm.put("2"+travelItem.getType()+travelItem.getCat(), travelItem);
					}
				}
			}

			List<TravelItem> tempElements1 = new ArrayList<TravelItem>();
			tempElements1.addAll(tm.values());
			tempElements = tempElements1;
			mInitialTravelItems = tempElements1;
			// Set twice: first to the sorted items, then to the same items with headers
			// interleaved by setSectionItems, which reads the noGuideAvailabe value computed
			// above.
			tc.setTravelItems(tempElements);
			tc.setTravelItems(setSectionItems(tc.getTravelItems()));
			mDisplayContext.setItems(tc);
			mIntroItem = mDisplayContext.getIntroItem();

			mListAdapter = new MenuScreenOtherDestinationsAdapter(getApplicationContext(), R.layout.menu_screen_other_guides, tc.getTravelItems());
			mListAdapter.setCallback(this);
		} catch (Exception ex) {
			Log.e(OtherTravelGuidesActivity.class.getName(), "failed to init tlc list adapter", ex);
		}
	}

	/**
	 * Inserts a header item before each run of items that share an author, but only when some
	 * guide is downloaded. For example, authors D, D, O become header D, D, D, header O, O. With
	 * nothing downloaded, the items are returned unchanged in a new list. Headers carry
	 * SECTION_ITEM as cat and the author as type and headline.
	 */
	private List<TravelItem> setSectionItems(List<TravelItem> aTravelItems) {
		System.gc();
		List<TravelItem> aTravelItemsWithIndex = new ArrayList<TravelItem>();
		TravelItem aParentItem = null;

		for (int i = 0; i < aTravelItems.size(); i++) {
			TravelItem aCurrentItem = aTravelItems.get(i);
			if (aParentItem == null||
					(aParentItem != null && !aParentItem.getAuthor().equals(aCurrentItem.getAuthor()))) {

				String aSectionHeader = aCurrentItem.getAuthor();

				if (!noGuideAvailabe) {
					TravelItem aIndexTravelItem = new TravelItem();
					aIndexTravelItem.setCat(SECTION_ITEM);
					aIndexTravelItem.setType(aSectionHeader);
					aIndexTravelItem.setHeadline(aSectionHeader);
					aTravelItemsWithIndex.add(aIndexTravelItem);
				}
			}

			aTravelItemsWithIndex.add(aCurrentItem);
			aParentItem = aCurrentItem;
		}

		return aTravelItemsWithIndex;
	}

	/**
	 * Hands the location service to the adapter; does nothing if the adapter failed to build.
	 */
	void initLocation() {
		LocationManager aLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (mListAdapter != null) {
			mListAdapter.init(aLocationManager);
		}
	}

	/**
	 * Runs on the UI thread after initAdapter. It sets up the intro header according to the
	 * partner id, and attaches the adapter only when it holds items, leaving the list view empty
	 * otherwise.
	 */
	void initList() {
		if (mIntroItem != null) {
			if (!getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")) {
				HeaderHelper aHeaderhelper = new HeaderHelper(this);
				aHeaderhelper.setupGAIAHeader(mIntroItem);
			} else {
				HeaderHelper aHeaderhelper = new HeaderHelper(this);
				aHeaderhelper.setupHeader(mIntroItem);
			}

			final TextView mMainText = (TextView) findViewById(R.id.contentmaintext);
			final ImageView mExpandImage = (ImageView) findViewById(R.id.contentmainexpand);

            // The header becomes clickable only when the intro item has contact or location data
            // to show in the context screen that onClick opens.
            if (mIntroItem.getPhone() != null || mIntroItem.getEmail() != null
                    || mIntroItem.getContactData() != null
                    || mIntroItem.getWebsite() != null
                    || mIntroItem.getLatitude() != null
                    || mIntroItem.getLongitude() != null)

			{
				mMainText.setOnClickListener(this);
				mExpandImage.setOnClickListener(this);
			}

			// For one partner id the intro text starts expanded, showing up to 100 lines, with the
			// expander tagged "max".
			if (getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")) {
				mExpandImage.setTag("max");
				mExpandImage.setImageResource(R.drawable.expander_ic_maximized);
				mMainText.setMaxLines(100);
			}
		}

		// Fast scrolling is always switched on here, whatever the fastscroll extra said.
		if (mListAdapter.getmTravelItems() != null && mListAdapter.getmTravelItems().size() > 0) {
			ListView aListView = getListView();
			aListView.setAdapter(mListAdapter);
			aListView.setOnItemClickListener(this);
			aListView.setFastScrollEnabled(true);
		}

	}


	/**
	 * Caches one context intent per travel item so repeated clicks reuse it; synchronized because
	 * the map is shared. If DisplayController.handle throws, null is returned and nothing is
	 * cached, so the next call tries again.
	 */
	synchronized Intent lookupContext(TravelItem pTravelItem) {
		Intent aIntent = mContextMap.get(pTravelItem);
		if (aIntent == null) {
			try {
				aIntent = DisplayController.handle(getApplicationContext(), pTravelItem);
				mContextMap.put(pTravelItem, aIntent);
			} catch (Exception ex) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", ex);
			}
		}
		return aIntent;
	}
	 @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {


			// Section headers are skipped. Store links in the website field open through
			// ACTION_VIEW. Downloaded guides open by saving their code as the current content and
			// restarting SplashActivity. Everything else goes to showDestinationDetail.
			final TravelItem aTravelItem = (TravelItem) adapterView.getItemAtPosition(position);
            if(aTravelItem.getCat()==null || (!aTravelItem.getCat().equals(SECTION_ITEM))){
						if(aTravelItem.getWebsite().startsWith("market")){
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(aTravelItem.getWebsite()));
							startActivity(intent);
						} else 	if (new File(getFilesDir(), aTravelItem.getCode()+"/main.tlc").exists()) {

					// The saved content code is what the splash screen loads, and CLEAR_TOP
					// removes this screen from the stack.
					TTG_App.saveProp(this,TTG_App.PROP_CONTENTCODE,aTravelItem.getCode());
					Intent aIntent = new Intent(getApplicationContext(),SplashActivity.class);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					aIntent.putExtra("Reload",getString(R.string.reload_app));
					startActivity(aIntent);

				}else  if(aTravelItem.getContentcodes()!=null &&new File(getFilesDir(), aTravelItem.getContentcodes()[0]+"/main.tlc").exists()) {

					TTG_App.saveProp(this,TTG_App.PROP_CONTENTCODE,aTravelItem.getContentcodes()[0]);
					Intent aIntent = new Intent(getApplicationContext(),SplashActivity.class);
					aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					aIntent.putExtra("Reload",getString(R.string.reload_app));
					startActivity(aIntent);

				}else {
						showDestinationDetail(aTravelItem);
					}
			}

	    }

	/**
	 * Chooses how a guide that is not downloaded is obtained. A booking website value is sent to
	 * the server directly as the code; codes listed in the iap_excludes resource go straight to
	 * the code dialog; all others get the detail dialog with code and buy options.
	 */
	private void showDestinationDetail(final TravelItem pTravelItem) {
	      
		Log.d(OtherTravelGuidesActivity.class.getName(),"VP showDestinationDetail");
               	
               	if(pTravelItem.getBookingWebsite()!=null){
               		getData(pTravelItem.getBookingWebsite(),null,null);	
               	
               	}else{
               		CharSequence[] categoryArray = getResources().getTextArray(R.array.iap_excludes);
           			if(Arrays.asList(categoryArray).contains(pTravelItem.getCode())){
           				getCode(pTravelItem);
           			}else{
           				showDestinationDetailDialog(pTravelItem);
            		    
           			}
               	}
	}

	/**
	 * Builds the guide detail dialog. It is shown before its fields are filled because the
	 * dialog's findViewById finds the inflated views only after show has created them. mDialog
	 * keeps the dialog so switchBuyButton can relabel it later.
	 */
	private void showDestinationDetailDialog(final TravelItem pTravelItem) {

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        mDialog = builder.create();

	        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	       
	        LayoutInflater inflater = getLayoutInflater();
	        mDialog.setView(inflater.inflate(R.layout.destination_detail, null));
	        mDialog.show();
		
		((TextView)mDialog.findViewById(R.id.destination_header)).setText(pTravelItem.getCat());
		((TextView)mDialog.findViewById(R.id.destination_language)).setText("deutsch");
		((TextView)mDialog.findViewById(R.id.destination_author)).setText(pTravelItem.getContentAuthor());
		((TextView)mDialog.findViewById(R.id.destination_apperance)).setText(pTravelItem.getEventdate());
		((TextView)mDialog.findViewById(R.id.menu_screen_detail_header)).setText(pTravelItem.getCat());
		((TextView)mDialog.findViewById(R.id.menu_screen_detail_text)).setText(pTravelItem.getDescription());


        String locale = Locale.getDefault().getLanguage();
		if (pTravelItem.getImage() != null)
		{
            //here the picture is set automatically based on the travelguidecode
            Log.d("Image","img_"+pTravelItem.getCode().toLowerCase().replace("_"+locale, "")+"_img_main_menu");
		// First tries the lowercased code as it is. If no drawable matches (identifier 0), it
		// removes "_" plus the device language from the code and swaps the partner id prefix. For
		// language "de", code "a_b_de" becomes "img_a_b_img_main_menu" before that swap.
		int aIdentifier = getApplicationContext().getResources().getIdentifier(
                "img_"+pTravelItem.getCode().toLowerCase()+"_img_main_menu", "drawable", getApplicationContext().getPackageName());
            if(aIdentifier==0){

                String partnerID = getApplicationContext().getResources().getString(R.string.app_partner_id);
                String imgFile = "img_"+pTravelItem.getCode().toLowerCase().replace("_"+locale, "")+"_img_main_menu";
                // fall back to the image indexed with the "50_" prefix instead of the partner id
                imgFile = imgFile.replace(partnerID+"_", "50_");
                aIdentifier = getApplicationContext().getResources().getIdentifier(
                        imgFile, "drawable", getApplicationContext().getPackageName());
            }
            ((ImageView) mDialog.findViewById(R.id.img_cover)).setImageResource(aIdentifier);
		}

		// The code button always opens the code dialog, whether or not a buy button is offered.
		ImageView codeInput=  (ImageView)mDialog.findViewById(R.id.img_code);
		codeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode(pTravelItem);
			}
		});
		
		// For two partner ids the buy button is hidden, leaving only code entry; otherwise it
		// starts the purchase flow.
		ImageView buyDestination=  (ImageView)mDialog.findViewById(R.id.img_buy);
		if(getString(R.string.app_partner_id).equalsIgnoreCase("706_GAIA")||getString(R.string.app_partner_id).equalsIgnoreCase("706_ALDIRELOADED")){
			buyDestination.setVisibility(View.INVISIBLE);
		}else{
			buyDestination.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseDestination(pTravelItem);
				}
			});
		}
		// If the inventory already lists this guide's SKU, the buy button is replaced at once by a
		// load action.
		switchBuyButton(pTravelItem);
	}

	/**
	 * Relabels the buy button of the open detail dialog into a load action when mOwnedSkus
	 * contains the guide's SKU. Does nothing while the inventory is unknown (null) or when no
	 * dialog has been built.
	 */
	public void switchBuyButton(final TravelItem pTravelItem) {
		if(mOwnedSkus!=null&&mOwnedSkus.contains(getSKUName(pTravelItem))){
            if(mDialog!=null){
                TextView aTextView=  (TextView)mDialog.findViewById(R.id.lbl_btn_buy);
                aTextView.setText("Reiseführer");
                aTextView=  (TextView)mDialog.findViewById(R.id.lbl_btn_buy2);
                aTextView.setText("jetzt laden");
                ImageView buyDestination=  (ImageView)mDialog.findViewById(R.id.img_buy);
                buyDestination.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadRZPackage(pTravelItem);
                    }
                });
            }
		}
	}

	/**
	 * Requests the guide by its first content code, with "&premium=true" appended so it travels as
	 * an extra parameter inside getData's query string; getContentcodes must not be null.
	 */
	public void loadRZPackage(TravelItem pTravelItem) {
		getData(pTravelItem.getContentcodes()[0]+"&premium=true",null,pTravelItem);
	}


	/**
	 * The SKU is the package name, then ".premium.", then the part of the code after the last
	 * underscore: code "a_b_c" in package "p" gives "p.premium.c". A code without an underscore is
	 * used whole, because lastIndexOf returns -1 and the substring starts at 0.
	 */
	private String getSKUName(TravelItem pTravelItem) {

		int sub = (pTravelItem.getCode().lastIndexOf("_") + 1);
		String skuname = getPackageName() + ".premium."
				+ pTravelItem.getCode().substring(sub);
		return skuname;

	}
	
	

	public void purchaseDestination(TravelItem pTravelItem) {
		Log.e("inapp-kauf", "IAP Der Kaufen Button wurde betaetigt fuer folgenden SKUCode: "+getSKUName(pTravelItem));
		requestSkuPurchase(pTravelItem);
	}
	

	
	/**
	 * Starts the billing purchase flow for the guide's SKU with a fixed request code and payload.
	 * The result comes back through onActivityResult or onResult, which hand it to mHelper, and
	 * then the listener runs.
	 */
	private void requestSkuPurchase(final TravelItem pTravelItem) {

		String product = getSKUName(pTravelItem);
		try {
			mHelper.launchPurchaseFlow(this, product, 10101,
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result,
								Purchase purchase) {
							Log.d("Echt-kauf", "IAP Purchase finished: " + result + ", purchase: "
									+ purchase);

							// if we were disposed of in the meantime, quit.
							if (mHelper == null)
								return;

							if (result.isFailure()) {
								Log.d("Echt-kauf", "IAP Fehler beim kauf purchasing: " + result);
								return;
							}
							if (!verifyDeveloperPayload(purchase)) {
								Log.d("Echt-kauf", "IAP Error purchasing. Authenticity verification failed.");
								return;
							}

							Log.d("Echt-kauf", "IAP Purchase successful.");

							 // On success the guide is fetched with the premium flag, the open
							 // dialog's button is switched, and the inventory is queried again.
							 loadRZPackage(pTravelItem);
                             /**
                             * switch the button
                             */
                             switchBuyButton(pTravelItem);
                            // Re-querying creates a new helper and refreshes mOwnedSkus, so later
                            // detail dialogs see the new purchase.
                            getInventory();
						}
					}, "12121");
		} catch (Exception ex) {
			// An IllegalStateException here means the helper is still busy with an earlier async
			// operation; flagEndAsync clears that state so a later purchase attempt can start.
			if(ex instanceof IllegalStateException){
				Log.e("IllegalStateException", "IAP " + ex.getMessage());
				
				mHelper.flagEndAsync();
			}
			Log.e("Echt-kauf", "IAP " + ex.getMessage());
		}

		Log.d("Echt-kauf", "IAP ** requestSkuPurchase abgeschlossen **");

	}
	
	List<String> mOwnedSkus;

	/**
	 * Creates a new static billing helper from the public key resource and, once setup succeeds,
	 * queries owned items asynchronously. mOwnedSkus stays null until that query succeeds, so no
	 * buy button is switched before then.
	 */
	private void getInventory() {

		Log.i("Inventory", getString(R.string.base64EncodedPublicKey));
		mHelper = new IabHelper(this, getString(R.string.base64EncodedPublicKey));

		try {
		
		
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("Inventory", "IAP Setup Helper finished.");

					if (!result.isSuccess()) {
						Log.d("Inventory", "IAP onIabSetupFinished error " + result.getMessage());
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;

					Log.d("Inventory", "IAP Setup successful. Querying inventory. Bestandsabfrage Start **");
					mHelper.queryInventoryAsync(false,
							new IabHelper.QueryInventoryFinishedListener() {
								public void onQueryInventoryFinished(
										IabResult result, Inventory inventory) {
									Log.d("Inventory", "IAP Query inventory finished.");

									// Have we been disposed of in the meantime? If so, quit.
									if (mHelper == null) return;

									if (result.isFailure()) {
										Log.d("Inventory", "IAP Failed to query inventory: "+ result);
										
										return;
									}

									Log.d("Inventory", "IAP Query inventory was successful.");

									// Replaces the whole owned list at once; switchBuyButton reads
									// it later on the UI thread.
									mOwnedSkus = inventory.getAllOwnedSkus();
									for (String aString:mOwnedSkus){
                                        Log.d("Inventory", "IAP SKUs die wir besitzen: "+ aString);
                                    }

									Log.d("Inventory", "IAP Initial inventory query finished; enabling main UI.");
								}
							});
					Log.d("Inventory", "IAP ** Bestandsabfrage abgeschlossen **");

				}
			});

		}
		
		catch (Exception e1) {

			Log.e("Inventory", e1.getMessage());
		}

	}
	
	private static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		return true;
	}
	
	/**
	 * Shows a dialog with a text field for an access code. A non-empty code goes to getData; an
	 * empty one shows an error toast and opens the dialog again, until the user enters something
	 * or cancels.
	 */
	public void getCode(final TravelItem pTravelItem) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(pTravelItem.getCat());
		alert.setMessage(R.string.code_input_msg);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// 20 dp of padding and a 10 dp margin, converted by dpToPx.
		final int padding = dpToPx(20);
		container.setPadding(padding, 0, padding, padding);

		final EditText input = new EditText(this);
		input.setHint(R.string.code_input_hint);
		
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		inputParams.bottomMargin = dpToPx(10);
		
		input.setLayoutParams(inputParams);
		container.addView(input);
		if(!getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")){
			View tip = LayoutInflater.from(this).inflate(R.layout.buy_destination_subtext, null);
			container.addView(tip);
		}
		
		alert.setView(container);

		alert.setPositiveButton(R.string.my_guide_send_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						if (checkCode(value))
							getData(value, null, pTravelItem);
						else
							getCode(pTravelItem);
					}
				});
		alert.setNegativeButton(R.string.my_guide_send_cancel_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				});
		AlertDialog dialog = alert.show();

		// Keeps the keyboard open while the dialog is up, so the code can be typed at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Scales by the horizontal physical density against the 160 dpi baseline: at an xdpi of 320,
	 * 20 dp becomes 40 px.
	 */
	public  int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	/**
	 * Rejects only null or empty input; any other text is sent to the server unchanged.
	 */
	boolean checkCode(String inputCode) {
		if (inputCode == null || inputCode.length() == 0) {
			Toast.makeText(this, R.string.code_input_error_msg,Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}
	
	/**
	 * Looks up the app's own package; a missing package becomes a RuntimeException.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	/**
	 * Code of the most recent getData request, reused by confirmDownloadCall after the zip has
	 * been unpacked.
	 */
	String mDownLoadCode = "";
	/**
	 * Sends a code to the content server on a background thread and records the outcome in the
	 * flag fields; dismissing the wait dialog then lets onDismiss choose the next step.
	 */
	private void getData(final String pCode, final String pCustomMessage, TravelItem pTravelItem) {
		
		mDownLoadCode = pCode;
		
		// The did parameter comes from the travel item code split on "_". Three parts give the
		// third ("a_b_c" gives "c"); any other count with an underscore gives the second ("a_b"
		// gives "b"). A code with no underscore is used whole, and no item gives an empty value.
		String did = "";
		if(pTravelItem!=null&&pTravelItem.getCode()!=null){
			if(pTravelItem.getCode().indexOf("_")!=-1){
				String[] did_array = pTravelItem.getCode().split("_");
				if(did_array.length==3){
					did = pTravelItem.getCode().split("_")[2];
				} else{
					did=pTravelItem.getCode().split("_")[1];
				}
			} else{
				did = pTravelItem.getCode();	
			}
		} 
		
		final String partnerId = getString(R.string.app_partner_id);

		dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		dialog.setOnDismissListener(this);
		final String didCopy = did;
		new Thread() {
		    public void run() {
    			try {

                    // The request carries the code, app version, did, partner id and saved device
                    // code as query parameters on the base URL.
                    String urlToCall=URL_DATA+
                            "&code="+pCode+"&app_version="+getAppVersion()+"&did="+didCopy+"&pid="+partnerId+
                            "&device_id="+TTG_App.loadProp(getApplicationContext(),TTG_App.PROP_DEVICE_CODE);
                        Log.e("Wellatix", "URL: "+ urlToCall);
                        String aResponse = callUrl(urlToCall);

    				

    				// A response containing "status=" is an error, and the text shown is its
    				// second "&" field without "message=". For status 4000 the server text is
    				// kept; otherwise pCustomMessage replaces it when given.
    				// "status=4000&message=Invalid" shows "Invalid". The value that callUrl
    				// returns on failure sets no flag at all.
    				if (!aResponse.equals("status=7000")) {
    					if (aResponse.indexOf("status=") != -1) {
    						String serverMessage = aResponse.split("&")[1];
    						
    						errorMessage	=	serverMessage.replaceAll("message=", "");
    						if(aResponse.indexOf("status=4000")!=-1){
    							
    						}else{
    							if(pCustomMessage!=null)
    								errorMessage	=	pCustomMessage;
    						}
    						noValidCode = true;// show dialog
    					} else {
    						// A response without "status=" is read as zip URL, content code and an
    						// optional third field; a third field that contains a marker substring
    						// is saved as custom info. A response with no "&" sets no flag, so
    						// onDismiss falls through to its general error.
    						if (aResponse.indexOf("&") != -1) {
    							contentURL = aResponse.split("&")[0];
    							contentCode = aResponse.split("&")[1];
    							if (contentURL != null && contentCode != null) {
    								noValidCode = false;
    								errorMessage = null;
    								startLoadingZip = true;
									if(aResponse.split("&").length>2 &&	aResponse.split("&")[2]!=null  && aResponse.split("&")[2].indexOf("ALDI")!=-1)
									{
										TTG_App.saveProp(getApplicationContext(),TTG_App.PROP_CUSTOM_INFO,aResponse.split("&")[2]);
									}
    							}
    						}
    					}
    				}
                    
    			} catch (Exception e) {
    				// When the request itself throws, only errorMessage is set and no flag
    				// changes, so onDismiss acts on whatever the current flags select.
    				errorMessage	=	getString(R.string.error_occurred); 
    				Log.e("tag","VP "+ e.getMessage());
    			}
    			// Dismissing from this worker thread triggers onDismiss, which is where the result
    			// is acted on.
    			dialog.dismiss();
		    }
		}.start();
	}

	@Override
	public void onClick(View v) {
        // Opens the intro item's context screen when the header text or expander is tapped. The
        // intent is tried first with its class as given, then with the same simple name in this
        // app's package, then in a sibling "ttg" package. For package "a.b.c" and class "x.y.Foo"
        // the attempts are "x.y.Foo", "a.b.c.Foo" and "a.b.ttg.Foo". A null intent from
        // lookupContext is caught by the outer handler and ignored.
        Toast.makeText(this,"onClick",Toast.LENGTH_SHORT).show();
		try {
        	Intent aIntent = lookupContext(mIntroItem); 
			// Intents that carry a travel item get the screen title; the others get the intro
			// item's category as their title.
			if(aIntent.getExtras()!=null&&aIntent.getExtras().getSerializable("tlc.travelitem")!=null)
				aIntent.putExtra("tlc.title", mTitle);
			else
				aIntent.putExtra("tlc.title",mIntroItem.getCat());
			 try{
		        	startActivity(aIntent);
		            return;
		        } catch(Exception ex) {
					
				}
		        
		        try{
		            String classNameforIntent = aIntent.getComponent().getClassName().substring(aIntent.getComponent().getClassName().lastIndexOf("."));
		            aIntent.setClassName(getPackageName(), getPackageName()+classNameforIntent);
		            startActivity(aIntent);
		            return;
		        } catch(Exception ex) {
		            
		        }
		        
		        try{
		            String classNameforIntent = aIntent.getComponent().getClassName().substring(aIntent.getComponent().getClassName().lastIndexOf("."));
					
		            aIntent.setClassName(getPackageName(), getPackageName().substring(0,(getPackageName().lastIndexOf('.')+1))+"ttg"+classNameforIntent);
		            
		            startActivity(aIntent);
		            return;
		        } catch(Exception ex) {
					  Log.e(getClass().getName(), "failed", ex);
				}
			
		} catch (Exception ex) {
			return;
		}
	}


	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Runs on every dismissal of the wait dialog, the zip progress dialog and the offline-map
		// progress dialog. It checks the flags in a fixed order: code error, zip error, finished
		// zip, pending zip download, and otherwise a general error. Because finishZip stays set,
		// the offline-map dialog also lands in the finishZip branch, where userCancel and
		// finishOffmaps choose between reloading, announcing the maps and asking whether to load
		// them.
		if (noValidCode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorMessage).setCancelable(false).setPositiveButton("Ok",this);
			alert = builder.create();
			alert.show();
		} else if (noValidZip) {
			noValidZip = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Technischer Fehler F0Z").setCancelable(false).setPositiveButton("Ok",this);
			alert = builder.create();
			alert.show();
		} else if (finishZip) {
			startLoadingZip = false;
			// Saving the content code makes it the current guide before any splash reload below.
			TTG_App.saveProp(this, TTG_App.PROP_CONTENTCODE, contentCode);
			if (userCancel) {
				
				Intent aIntent = new Intent(this,SplashActivity.class);
				aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				aIntent.putExtra("Reload","Inhalte werden eingebunden");
				startActivity(aIntent);
				
			} else {
				if (finishOffmaps) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.offlinemaps_loaded).setCancelable(false).setPositiveButton("Ok",this);
					alert = builder.create();
					alert.show();
				} else {
					
					// If offline tiles already exist for the current guide, the app reloads
					// directly; otherwise a yes/no dialog asks, and its buttons reach
					// onClick(DialogInterface, int).
					String filename1 = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/" + "offmaps_tiles.tlc";
					if (new File(getFilesDir(), filename1).exists()) {
						Intent aIntent = new Intent(this,SplashActivity.class);
						aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						aIntent.putExtra("Reload","Inhalte werden eingebunden");
						startActivity(aIntent);
						}else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.travel_content_loaded).setCancelable(false)
							.setPositiveButton("Ja",this).setNegativeButton("Nein",this);
					alert = builder.create();
					alert.show();
				}}
			}
		} else if(startLoadingZip) {
			startLoadingZip = false;
			getContent();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Allgemeiner Fehler").setCancelable(false).setPositiveButton("Yes",this);
			alert = builder.create();
			alert.show();
		}
	}

    /**
     * Reads the whole response into one string, joining lines without separators. On any failure
     * it shows a toast on the UI thread and returns "status=7000", which getData treats as no
     * answer, leaving every flag as it was.
     */
    private String callUrl(String pUrl) {
		Log.d("URL wird aufgerufen","VP "+pUrl);


		try {
			URL url = new URL(pUrl);
			URLConnection conn = url.openConnection();

			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String linegesamt = "";
			String line = null;
			while ((line = rd.readLine()) != null) {
				linegesamt += line; 
			}
			rd.close();
			Log.d("Response: ", linegesamt);
			return linegesamt;

		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString()
					+ e.getMessage());
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(OtherTravelGuidesActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG).show();
				}
			});
			
			return "status=7000";
		}
	}
    
    
    
    @Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Handles the buttons of the dialogs shown by onDismiss. Once maps are finished, any
		// button updates the map entry and reloads. After a finished zip, "no" reloads without
		// maps and "yes" starts getOffmaps. Buttons of the error dialogs reach neither branch.
		if (finishOffmaps) {
			// The item with code "1" in the offline-map content gets type "1" before the content
			// is written back as "offlinemap"; a write failure is only printed, and the reload
			// still happens.
			List<TravelItem> aList = mOffmapsTravelContent.getTravelItemsFromCode(new String[]{"1"});
			aList.get(0).setType("1");
			try {
				TravelContentRepository.writeContent(this, "offlinemap", mOffmapsTravelContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Intent aIntent = new Intent(this,SplashActivity.class);
			aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			aIntent.putExtra("Reload","Inhalte werden eingebunden");
			startActivity(aIntent);
			
		} else if (finishZip) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				Intent aIntent = new Intent(this,SplashActivity.class);
				aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				aIntent.putExtra("Reload","Inhalte werden eingebunden");
				startActivity(aIntent);
				
			} else {
				getOffmaps();
			}
		}
	}
	

    
	/**
	 * Downloads the guide zip from contentURL and unpacks it into a folder named contentCode; both
	 * fields must have been set by getData. When offline, it shows a toast and closes the screen
	 * instead.
	 */
	public void getContent() {
		if (isOnline()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(this);
			progressDialog.show();
			Log.d("getContent", "delete hotel.tlc");
			File filesDir = getFilesDir();
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".tlc");
				}
			};
			// Before downloading, it deletes hotel.tlc and every .jpg in the files directory root
			// whose name does not contain "img_myguide".
			File rootFile[] = filesDir.listFiles(filter);
			for (int i = 0; i < rootFile.length; i++) {
				if (rootFile[i] != null && rootFile[i].getName() != null
						&& rootFile[i].getName().equals("hotel.tlc"))
					rootFile[i].delete();
				Log.d("rootFile ", rootFile[i].getName());
			}
			filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jpg");
				}
			};

			rootFile = filesDir.listFiles(filter);
			for (int i = 0; i < rootFile.length; i++) {

				if (rootFile[i] != null && rootFile[i].getName() != null
						&& rootFile[i].getName().indexOf("img_myguide") == -1) {
						rootFile[i].delete();
						Log.d("rootFile ", rootFile[i].getName());	
				}
			}

			// The worker streams the zip straight from the connection into the content folder. On
			// success it sets finishZip and reports the download to the server before dismissing;
			// on any error it sets noValidZip. Either way the dismissal reaches onDismiss.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL(contentURL);	
						Log.d("url aufrufen", " " + url);
						URLConnection conn = url.openConnection();
						ZipInputStream in = new ZipInputStream(conn
								.getInputStream());
						int fileLength = conn.getContentLength();

						int lines = 0;

						// The target folder must exist before any entry is written, because
						// writeFile opens files directly inside it.
						new File(getFilesDir(), contentCode).mkdirs();
						if (!new File(getFilesDir(), contentCode).exists()) {
							throw new Exception("can't rename tmp_zip_dir");
						}
						ZipEntry entry;
						while ((entry = in.getNextEntry()) != null) {
							int readed = writeFile(entry, in);
							lines = lines + readed;
							mProgressStatus = countProgress(conn
									.getContentLength(), lines);
							// Progress goes through mHandler because the dialog may only be
							// changed on the UI thread.
							mHandler.post(new Runnable() {
								public void run() {
									progressDialog.setProgress(mProgressStatus);
								}
							});
						}
						in.close();
						noValidZip = false;
						finishZip = true;
						confirmDownloadCall();
					} catch (Exception e) {
						e.printStackTrace();
						noValidZip = true;
					}
					
					Log.i("Wellatix", "confirm abgeschlossen, jetzt wird der Dialog geschlossen");
					progressDialog.dismiss();

				}
			}).start();
		}
		else {
			Toast.makeText(this, "Es ist ein Fehler bei der Verbindung aufgetreten.", 3).show();
					this.finish();
		}
	}

	/**
	 * Copies the current zip entry into the content folder and returns the number of bytes
	 * written. An entry whose canonical path leaves that folder is skipped and returns 0; a write
	 * error is logged and returns the bytes counted so far.
	 */
	public int writeFile(ZipEntry entry, ZipInputStream zis) {
		int sizetotal = 0;
		byte[] buffer = new byte[2048];
		try {
			String path = getApplicationContext().getFilesDir() + "/"
					+ contentCode + "/";
			path += entry.getName();
			File outFile = new File(path);
			// skip entries that would be written outside the content directory
			String baseDir = new File(getApplicationContext().getFilesDir(), contentCode).getCanonicalPath() + File.separator;
			if (!outFile.getCanonicalPath().startsWith(baseDir)) {
				Log.e("TOC", "Error unzip ");
				return sizetotal;
			}
			FileOutputStream fos = new FileOutputStream(outFile, false);
			Log.d("TOC", "unzip start: " + path);
			for (int size = 0; (size = zis.read(buffer, 0, buffer.length)) != -1;) {
				sizetotal = sizetotal + size;
				fos.write(buffer, 0, size);
			}

			Log.d("TOC", "unzip end: " + path);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("TOC", "Error unzip ");
			e.printStackTrace();
		}
		return sizetotal;
	}

	/**
	 * Rounds to the nearest whole percent: 512,000 of 2,048,000 gives 25.
	 */
	public int countProgress(int gesamt, int lines) {
		return Math.round(((float) lines / (float) gesamt) * 100);
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		// Runs the filter after a short delay behind a wait dialog. If nothing matches, the query
		// is sent to getData as an access code, with a "no result" text used for errors other than
		// status 4000.
		waitDialog = ProgressDialog.show(this, "", "Bitte warten...", true,
				false);
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
					runOnUiThread(new Runnable() {
						public void run() {
							if (!doSearch(query)) {
								getData(query, "Kein Suchergebnis", null);
							}
							waitDialog.dismiss();
						}
					});
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}

		}).start();

		return true;
	}

	
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters on every keystroke; the returned match flag is ignored here.
		doSearch(newText);
		return true;
	}
	
	/**
	 * Refills the adapter from mInitialTravelItems, then removes every item whose category does
	 * not contain the query, ignoring case. Index re advances only on a kept item, because
	 * removing an item shifts the next one into the same position. If nothing is left, the full
	 * list is restored, so the list never ends up empty; the return value still reports whether
	 * anything matched. Query "rom" keeps "Rome" and "Romania" and returns true.
	 */
	private boolean doSearch(String query) {
		boolean foundOne = false;
		if(mInitialTravelItems==null)
				mInitialTravelItems = mListAdapter.getmTravelItems();
		mListAdapter.clear();
		int i=0;
		for(i=0; i<mInitialTravelItems.size(); i++){
			mListAdapter.add(mInitialTravelItems.get(i));
		}
		
		mListAdapter.notifyDataSetChanged();
		
		Log.d("Marcel", "start mListAdapter.getCount() " + mListAdapter.getCount() + " mInitialTravelItems.size() " + mInitialTravelItems.size());
		
        for (int re = 0; mListAdapter.getCount()>re;) {
        	TravelItem travelitem = mListAdapter.getItem(re);
        	if(!travelitem.getCat().toLowerCase().contains(query.toLowerCase())){
				  Log.d("VP", "remove "+re + " Name: "+travelitem.getCat());
				  mListAdapter.remove(travelitem);
        	}else{
    			foundOne=true;
    			Log.d("VP", "keep "+re + " Name: "+travelitem.getCat());
    			re++;
        		
    		  }
        	Log.d("VP", "mListAdapter.getCount() "+mListAdapter.getCount());	
    	}
        
        if(mListAdapter.getCount()==0){
        	Log.d("VP", "search VP refill");	
        	mListAdapter.clear();
        	   for(i=0; i<mInitialTravelItems.size(); i++){
       			mListAdapter.add(mInitialTravelItems.get(i));
       		}
        }
        
        mLastQuery = query;
        
		mListAdapter.notifyDataSetChanged();

		return foundOne;
	}
	
	/**
	 * Builds the map zip URL from the current guide code and hands it to the mapsforge download.
	 */
	public void getOffmaps()
	{
		String serverUrl ="http://offmaps.example/";
		String destinationCode = TravelContentRepository.getCode(this);
		serverUrl += (destinationCode +"/");
		String fileUrl = serverUrl + "android_map_" + TravelContentRepository.getCode(this)+ ".zip";
		getOffmapsContentMapsforge(fileUrl,destinationCode);
	}
	
	/**
	 * Downloads to the osmdroid folder on external storage under a .tmp name, renames the file to
	 * .zip once it is complete, unpacks it into tiles/ and deletes the zip; finishOffmaps is set
	 * even when a step throws.
	 */
	private void getOffmapsContentTiles(final String fileUrl, final String destinationCode)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.p_data_load));
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		userCancel = false;
		progressDialog.setButton(getString(R.string.offlinemaps_download_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						userCancel = true;
					}
				});
		progressDialog.show();
		Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL aUrl = new URL(fileUrl);
					File sdCard = Environment.getExternalStorageDirectory();
					File dir = new File(sdCard.getAbsolutePath() + "/osmdroid/");
					Log.d("OffmapsSetting", "Path " + dir.getPath());
					dir.mkdirs();

					HttpURLConnection c = (HttpURLConnection) aUrl.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(true);
					c.connect();

					FileOutputStream f = new FileOutputStream(new File(dir, "android_offmaps_"+ destinationCode+".tmp"));
					InputStream in = c.getInputStream();
					int fullsize = c.getContentLength();
					mFullFileSize = fullsize;
					// Max and progress count whole megabytes: 45,300,000 bytes give a max of 45.
					progressDialog.setMax(fullsize/1000000);
					if (fullsize < 1000) {
						noValidFile = true;
					}
					Log.d("OfflineSettingsActivity", "Offmaps fullsize "+ fullsize);
					byte[] buffer = new byte[1024];
					int len1 = 0;
					int loaded = 0;
					while ((len1 = in.read(buffer)) > 0)
					{
						f.write(buffer, 0, len1);
						loaded += len1;
						if (userCancel) {
							f.close();
							in.close();
							c.disconnect();
							mProgressStatus = 0;
							File file = new File(dir, "android_offmaps_"+destinationCode+".tmp");
							file.delete();
							return;
						}
						mProgressStatus = loaded/1000000;
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});
					}
					f.close();
					Log.d("OfflineSettingsActivity", "Offmaps loaded "+ loaded);

					File from = new File(dir, "android_offmaps_" + destinationCode +".tmp");
					File to = new File(dir, "android_offmaps_"+ destinationCode +".zip");
					from.renameTo(to);
					mHandler.post(new Runnable() {
						public void run() {
							progressDialog.setMessage(getString(R.string.p_data_extract));
						}
					});
					unpackZip(progressDialog, dir.getPath() + "/", "android_offmaps_" + destinationCode + ".zip", dir.getPath() + "/"+ "tiles/");
					to.delete();
				} catch (Exception e) {
					e.printStackTrace();
					noValidFile = true;
				}
				finishOffmaps = true;
				progressDialog.dismiss();
			}
		}).start();
	}
	
	/**
	 * Downloads the offline map zip into the map folder on external storage and unpacks it. The
	 * download is skipped if the zip or the unpacked .map file already exists, and the unpack is
	 * skipped if the .map exists. The offline-map content is loaded first so onClick can update it
	 * afterwards. Success sets finishOffmaps, any error sets noValidFile, and dismissing the
	 * dialog continues in onDismiss.
	 */
	public void getOffmapsContentMapsforge(final String fileUrl, final String destinationCode)
	{
		if (!isOnline()) {
			Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG).show();
		} else {
			progressDialog = new ProgressDialog(this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getString(R.string.p_data_load));
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(this);
			userCancel = false;
			progressDialog.setButton(
					getString(R.string.offlinemaps_download_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							userCancel = true;
						}
					});
			progressDialog.show();

			Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						loadOffmapsTlc();
						URL aUrl = new URL(fileUrl);
						File sdCard = Environment.getExternalStorageDirectory();
						File dir = new File(sdCard.getAbsolutePath() + "/" + getString(R.string.map_dir));
						File to = new File(dir, "android_map_" + destinationCode + ".zip");
						File mapFile = new File(dir, "android_map_"+ destinationCode + ".map");
						
						// An existing zip counts as complete, because a download gets the .zip
						// name only by renaming the finished .tmp file.
						if (to.exists() || mapFile.exists()) {
							
						} else {
							Log.d("OffmapsSetting", "Path " + dir.getPath());
							boolean dirCreated = dir.mkdirs();
							if(!dirCreated)
								Log.d("OffmapsSetting", "Offmaps DirCreated: "+dirCreated);

							HttpURLConnection c = (HttpURLConnection) aUrl.openConnection();
							c.setRequestMethod("GET");
							c.setDoOutput(true);
							c.connect();

							FileOutputStream f = new FileOutputStream(new File(dir,"/android_map_"+destinationCode+".tmp"));
							InputStream in = c.getInputStream();
							int fullsize = c.getContentLength();
							mFullFileSize = fullsize;
							progressDialog.setMax(fullsize/1000000);
							// A reported size under 1000 bytes marks the file as invalid, but the
							// download still goes on.
							if (fullsize < 1000) {
								noValidFile = true;
							}
							Log.d("OfflineSettingsActivity", "Offmaps fullsize "+ fullsize);
							byte[] buffer = new byte[1024];
							int len1 = 0;
							int loaded = 0;

							while ((len1 = in.read(buffer)) > 0) {
								f.write(buffer, 0, len1);
								loaded += len1;
								// On cancel the partial .tmp file is deleted and the thread
								// returns without dismissing. The cancel button closes the dialog
								// itself, so onDismiss still runs and, with userCancel set,
								// reloads the app.
								if (userCancel) {
									f.close();
									in.close();
									c.disconnect();
									mProgressStatus = 0;
									mProgressStatusBevor = 0;
									File file = new File(dir, "android_map_"+ destinationCode + ".tmp");
									file.delete();
									return;
								}
								mProgressStatus = loaded/1000000;
								// Posts only when the megabyte count grows, so the UI gets at most
								// one update per megabyte.
								if (mProgressStatus > mProgressStatusBevor) {
								mProgressStatusBevor=mProgressStatus;
								mHandler.post(new Runnable() {
									public void run() {
										progressDialog.setProgress(mProgressStatus);
									}
								});
								}
							}
							f.close();
							Log.d("OfflineSettingsActivity", "Offmaps loaded "+loaded);

							File from = new File(dir, "android_map_"+ destinationCode + ".tmp");
							from.renameTo(to);
							mHandler.post(new Runnable() {
								public void run() {
									progressDialog.setMessage(getString(R.string.p_data_extract));
								}
							});
						}

						// Unpacking is skipped when the .map file already exists; the zip is
						// deleted in either case.
						if (!mapFile.exists()) {
							unpackZip(progressDialog, dir.getPath() + "/","android_map_" + destinationCode + ".zip",dir.getPath() + "/");
						}
						to.delete();
						finishOffmaps = true;
					} catch (Exception e) {
						e.printStackTrace();
						noValidFile = true;
					}
					progressDialog.dismiss();
				}
			}).start();
		}
	}
	
	/**
	 * Unpacks every entry of path+zipname into outPath, creating folders for directory entries and
	 * skipping entries whose canonical path leaves outPath. For each file the dialog max is reset
	 * to the entry size in whole megabytes, and progress advances in whole megabytes as buffers
	 * are copied. I/O errors are thrown to the caller.
	 */
	private void unpackZip(final ProgressDialog pProgressDialog, String path, String zipname, String outPath) throws Exception {
		new File(path).mkdirs();
		InputStream is = new FileInputStream(path + zipname);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry ze;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		mProgressStatus = 0;
		mProgressStatusBevor = 0;
		while ((ze = zis.getNextEntry()) != null) {
			final int zeSize = (int)ze.getSize()/1000000;
			mHandler.post(new Runnable() {
				public void run() {
					progressDialog.setMessage(getString(R.string.p_data_extract));
					progressDialog.setMax(zeSize);
					progressDialog.setProgress(1);
				}
			});
			String filename = ze.getName();
			// skip entries that would be written outside the target directory
			if (!new File(outPath + filename).getCanonicalPath().startsWith(new File(outPath).getCanonicalPath() + File.separator)) {
				zis.closeEntry();
				continue;
			}
			if (!ze.isDirectory()) {
				FileOutputStream fout = new FileOutputStream(outPath + filename);
				// reading and writing
				int loaded = 0;
				while ((count = zis.read(buffer)) != -1) {
					loaded+=buffer.length;
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
					mProgressStatus = loaded/1000000;
					if (mProgressStatus > mProgressStatusBevor) {
						mProgressStatusBevor = mProgressStatus;
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});
					}
				}
				fout.close();
			} else {
				new File(outPath + filename).mkdirs();
			}
			zis.closeEntry();
		}
		zis.close();
		baos.close();
	}
	
	/**
	 * Loads the saved offline-map content and falls back to the bundled resource when nothing is
	 * stored or the stored list is empty. Every item's headline is then set to "hl". Errors are
	 * printed and leave mOffmapsTravelContent as last assigned.
	 */
	private void loadOffmapsTlc() {
		try {
			mOffmapsTravelContent = TravelContentRepository.readContent(this,"offlinemap");
			if(mOffmapsTravelContent.getTravelItems()==null||(mOffmapsTravelContent.getTravelItems()!=null&&mOffmapsTravelContent.getTravelItems().size()==0)) {
				Log.d("OfflineSettingsActivity", "OfflineMaps loadTlc generic");
				
				mOffmapsTravelContent = TravelContentRepository.readContent(getResources(), R.raw.offlinemap, null);
				
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.maps_exists).setVisibility(View.GONE);
					}
				});
			}
				List<TravelItem> aList = mOffmapsTravelContent.getTravelItems();
				for (int i=0; i<aList.size(); i++) { 
					aList.get(i).setHeadline("hl");
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Pass on the activity result to the helper for handling
		Log.d("IAP", "IAP onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Billing results go to mHelper first, and only results it does not recognize get the
		// default handling; getInventory must have run before this.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("IAP", "IAP onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Reports the finished download of mDownLoadCode to the server. It runs on the zip worker
	 * thread before the progress dialog is dismissed; the response is only logged, and failures
	 * are ignored, so they never change finishZip.
	 */
	private void confirmDownloadCall(){
		String partnerId = getString(R.string.app_partner_id);
    	String confirmUrl = " https://guides.example/provider_v2.php?request_id=store_download&code="+mDownLoadCode+"&app_version="+getAppVersion()+"&pid="+partnerId+
				"&device_id="+TTG_App.loadProp(getApplicationContext(),TTG_App.PROP_DEVICE_CODE);
		Log.i("Wellatix", "confirmDownload mit: "+confirmUrl);

		try{
			URL url = new URL(confirmUrl);
	        URLConnection conn = url.openConnection();
	    
	        conn.setReadTimeout(TIMEOUT);
	        conn.setConnectTimeout(TIMEOUT);
	         
	        BufferedReader rd = new BufferedReader(
	                                new InputStreamReader(conn.getInputStream()));
	         
	    	        String linegesamt="";
	        String line=null;

	        while ((line = rd.readLine()) != null) {
	        	linegesamt+= line; 
	        }
	        rd.close();
	        Log.i("Wellatix", "Response confirmDownload: "+linegesamt);

		}
		catch (Exception e) {
			Log.d("Error", "Internet Connection"+e.getClass().toString()+e.getMessage());
		}
		
	}
}
