/*
 * Builds the start screen: initGridView installs the project display controller, sets the start
 * layout, then fills the destination image, the header title and the icon tiles, in that order.
 * Start links come from a travel content list; the first six become tiles start1 to start6, and
 * the next three are kept in fields for later use, with the more and my guide action bar entries
 * opening theirs through lookupContext. A tile click either shows AR info, opens search, or starts
 * the link's activity, adding a filter flag when that activity is one of the two map screens.
 */
package com.pelsabex.govistare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

public class StartActivityGrid extends com.wellatix.android.guide.StartActivityGrid implements SearchView.OnQueryTextListener,MenuItem.OnMenuItemClickListener {

	/**
	 * Holds the start link list. If every read fails it stays null, and the getTravelItems call
	 * after the branches then throws; the outer catch only logs it and no tiles are set up.
	 */
	TravelContent aStartContent = null;

	/**
	 * Set from the seventh, eighth and ninth start links by initIconsAndActions, so they stay null
	 * until that method has run; the action bar handlers pass the first two to lookupContext.
	 */
	TravelItem moreTravelItem;
	TravelItem myguideTravelItem;
	TravelItem searchTravelItem;
	TravelItem rzTravelItem;
	
	@Override
	public void initIconsAndActions() {
		Log.d("PELSABEX","PELSABEX StartActivityGrid");
		try {
			// Tablets first try the main_menu_travel.tlc held in the app's files; a failed read is
			// only logged so the raw resource fallback below still runs.
			if (TabletHelper.isTablet(this.getApplicationContext())) {
				try {
					aStartContent = TravelContentRepository.readContent(this.getApplicationContext(),"main_menu_travel.tlc", null);

				} catch (Exception e) {
					Log.d("StartActivityGrid", "main_menu_travel.tlc not found in destination files. Take the raw one");

				}

				// Both branches read the same raw resource; whether a top_tours file exists under
				// the content code folder only changes the log message.
				if ((aStartContent==null) ||  (aStartContent.getTravelItems() == null)) {
					String from = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE)+"/"+ "top_tours.tlc";
					String from_de = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE)+"/"+ "top_tours_de.tlc";
					if ((!new File(this.getFilesDir(), from).exists()) && (!new File(this.getFilesDir(), from_de).exists())) {
						Log.d("StartActivityGrid", "take gttg2_tablet_start_menu_travel without tours");
						aStartContent = TravelContentRepository.readContent(this.getResources(), R.raw.main_menu_travel, null);

					} else {
						Log.e("StartActivityGrid", "take gttg2_tablet_start_menu_travel_tour");
						aStartContent = TravelContentRepository.readContent(this.getResources(), R.raw.main_menu_travel, null);

					}
				}
			} else {
				// Phones skip the downloaded file and always use the raw resource, again only
				// logging whether a top_tours file is present.
				String from = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE)+"/"+ "top_tours.tlc";
				String from_de = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE)+"/"+ "top_tours_de.tlc";
				if ((!new File(this.getFilesDir(), from).exists()) && (!new File(this.getFilesDir(), from_de).exists())) {
					Log.d("StartActivityGrid", "take main_menu_travel without tours");
					aStartContent = TravelContentRepository.readContent(this.getResources(), R.raw.main_menu_travel, null);

				} else {
					Log.e("StartActivityGrid", "take main_menu_travel");
					aStartContent = TravelContentRepository.readContent(this.getResources(), R.raw.main_menu_travel, null);

				}
			}

			List<TravelItem> aStartLinks = aStartContent.getTravelItems();
			// count numbers the tiles from 1 and only grows in the branches below, so from the
			// tenth link on it stays at 10 and the link only gets its posted lookup.
			int count = 1;
			for ( final TravelItem aTravelItem : aStartLinks) {
				if (count > 12) {
					break;
				}
				// The Handler is bound to the current thread's looper, so lookupContext runs after
				// this method returns; its intent is discarded here, and the click listener calls
				// lookupContext again on each tap.
				final Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						lookupContext(aTravelItem);
					}
				});
				
				// For a list of ten links: links 1 to 6 become tiles start1 to start6, link 7 is
				// more, 8 is my guide, 9 is search, and link 10 gets no field or tile.
				if (count < 7) {
					initIconAndAction(count++, aTravelItem);
				} else if (count == 7) {
					moreTravelItem = aTravelItem;
					count++;
				} else if (count == 8) {
					myguideTravelItem = aTravelItem;
					count++;
				} else if (count == 9) {
					searchTravelItem = aTravelItem;
					count++;
				}
			}
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "failed to load start links", ex);
		}
	}

	@Override
	public void initIconAndAction(int count, final TravelItem pTravelItem) {
		// The tile view is found by name, so count 3 needs a view with id start3 in the start
		// layout.
		int identifier = getResources().getIdentifier("start"+count, "id", getPackageName());
		View aView = findViewById(identifier);
		aView.setClickable(true);
		aView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ImageView iconView = (ImageView) v.findViewById(R.id.start_icon);

				// AR info is shown only for links with screentype menu_screen_ar while the stored
				// AR info property is anything other than "no"; any other link goes through
				// lookupContext.
				if ((pTravelItem.getScreentype() != null ) && (pTravelItem.getScreentype().equals("menu_screen_ar")) && (!TTG_App.loadProp(getApplicationContext(),TTG_App.PROP_AR_INFO).equals("no")) ) {
					showArInfo(pTravelItem);
				} else {
					Intent aIntent = lookupContext(pTravelItem);
					// The action is checked for null first because most intents from lookupContext
					// carry only a component.
					if (aIntent.getAction() != null && aIntent.getAction().equals(Intent.ACTION_SEARCH)) {
						onSearchRequested();
					} else {
						// Any intent that is not a search must name a component, since
						// getComponent is dereferenced here; only the online and offline map
						// screens receive the show_filter extra.
						if (aIntent.getComponent().getClassName().equals(PoiMapActivity.class.getName()) || aIntent.getComponent().getClassName().equals(PoiMapActivityOffline.class.getName())) {
							aIntent.putExtra("show_filter", true);
						}
						startActivity(aIntent);
					}
				}
			}
		});

		ImageView aImageView = (ImageView) aView.findViewById(R.id.start_icon);
		int aIconResourceId = 0;
		int aFocusIconResourceId = 0;

		// With no icon name both ids stay 0, so no state drawable is set below and the tile keeps
		// the image from the layout.
		if (pTravelItem.getIcon() != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			Log.e("DENSITY", "DesnsityDPI: "+metrics.densityDpi + " Desnsity:"+metrics.density+" DensityScaled:"+metrics.scaledDensity);
			if (TabletHelper.isTablet(this.getApplicationContext())) {
				// Tablets use the 2x variants: icon "poi" looks up drawables poi2x and
				// focus_poi2x, while phones look up poi and focus_poi.
				aIconResourceId = getResources().getIdentifier(pTravelItem.getIcon()+"2x", "drawable", getPackageName());
				aFocusIconResourceId = getResources().getIdentifier("focus_"+pTravelItem.getIcon()+"2x", "drawable", getPackageName());

			}else{
				aIconResourceId = getResources().getIdentifier(pTravelItem.getIcon(), "drawable", getPackageName());
				aFocusIconResourceId = getResources().getIdentifier("focus_"+pTravelItem.getIcon(), "drawable", getPackageName());

			}

		}

		Log.d("GTTG","GTTG start "+pTravelItem.getIcon()+"  aIconResourceId "+aIconResourceId +" aFocusIconResourceId "+aFocusIconResourceId);

		TextView aTextView = (TextView) aView.findViewById(R.id.start_label);

		StateListDrawable states = new StateListDrawable();

		// Both the normal and the focus drawable must exist; if either lookup returned 0 the tile
		// image is left untouched.
		if (aFocusIconResourceId != 0 && aIconResourceId != 0) {
			states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(aFocusIconResourceId));	// touch
			states.addState(new int[] { android.R.attr.state_selected }, this.getResources().getDrawable(aFocusIconResourceId));
			states.addState(new int[] { android.R.attr.state_focused }, this.getResources().getDrawable(aFocusIconResourceId));
			// A state list matches entries in insertion order, and the empty state set matches any
			// state, so it comes last.
			states.addState(new int[] {}, getResources().getDrawable(aIconResourceId));
			aImageView.setImageDrawable(states);
		}
		int pL = aTextView.getPaddingLeft();
		int pT = aTextView.getPaddingTop();
		int pR = aTextView.getPaddingRight();
		int pB = aTextView.getPaddingBottom();

		if (TabletHelper.isTablet(this.getApplicationContext())) {
			aTextView.setPadding(pL, pT , pR, pB);				
		}

		aTextView.setText(pTravelItem.getHeadline());
	}



	@Override
	protected void initGridView() {
		// The display controller is installed before any content is read, and the layout is set
		// before the three init calls, because each of them looks up views in it.
		initProjectDisplayController();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			internetMessage = extras.getString("Internet");
		}
		setContentView(R.layout.start);
		setGridLayoutBackground();
		initDestinationImage();
		initHeaderImage();
		initIconsAndActions();

		if (internetMessage != null) {
			// internetMessage comes from the Internet extra of the starting intent and is shown
			// once the grid is built.
			Toast.makeText(this, internetMessage, 5).show();

		}
	}



	private void initHeaderImage() {

		try{
			// The header text is the cat value of the first item in author.tlc; a missing file or
			// empty list throws, and the catch logs it, leaving the header text as the layout sets
			// it.
			TravelContent travelContent = TravelContentRepository.readContent(this, "author.tlc");
			String headerTitle = travelContent.getTravelItems().get(0).getCat();
			TextView headertext = (TextView)findViewById(R.id.start_header_text_view);
			headertext.setText(headerTitle);

		} catch (Exception e) {
			Log.e("Wellatix", "Error loading author.tlc", e);
		}
	}

	@Override
	protected void initDestinationImage() {


		ImageView aImageView = (ImageView) findViewById(R.id.destinationimage);
		try {
			String currentContentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
			String menuImagePrefix = getMenuImagePrefix() ;

			String aFileNameNew = currentContentCode+"/main_menu_image"+menuImagePrefix+".jpg";
			Log.d("VP", "VP Destrination Image "+aFileNameNew);
			// For content code X the image is read from X/main_menu_image_640x315.jpg in the files
			// folder; decodeFile returns null when it can't read the file, and the exception from
			// setDensity is then caught and printed, leaving the view's image unchanged.
			Bitmap bMap = BitmapFactory.decodeFile(new File(getFilesDir(), aFileNameNew).getAbsolutePath());
			// Marking the bitmap as 160 dpi makes the view scale it as a medium density image on
			// every screen.
			bMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			aImageView.setImageBitmap(bMap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (getSupportActionBar()!=null){
			getSupportActionBar().setHomeButtonEnabled(false); // disable the button
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.actionbar_govista, menu);

		// Get references to the menu items
		MenuItem itemMore = menu.findItem(R.id.action_bar_more);
		itemMore.setVisible(true);

		MenuItem searchItem = menu.findItem(R.id.action_bar_search);
		searchItem.setVisible(true);

		MenuItem listItem = menu.findItem(R.id.action_bar_myguide);
		listItem.setVisible(true);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Search returns at once; the more, my guide and rz items start their activity and then
		// still fall through to the parent handler, and the map item is passed straight to it.
		if (item.getItemId() == R.id.action_bar_search) {
			onSearchRequested();
			return true;
		} else if (item.getItemId() == R.id.action_bar_map) {



		} else if (item.getItemId() == R.id.action_bar_more) {

			Intent aIntent = lookupContext(moreTravelItem);
			startActivity(aIntent);



		} else if (item.getItemId() == R.id.action_bar_myguide) {

			Intent aIntent = lookupContext(myguideTravelItem);
			startActivity(aIntent);

		} else if (item.getItemId() == R.id.action_bar_rz) {

			Intent aIntent = lookupContext(rzTravelItem);
			startActivity(aIntent);
		}


		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false leaves menu item clicks to the normal options menu handling above.
		return false;
	}

	@Override
	public void initProjectDisplayController() {
		// The controller is stored in a static field of the shared DisplayController class, so it
		// applies to every screen that reads that field, not only this activity.
		com.wellatix.android.guide.tlc.DisplayController.subController = new DisplayController();
	}
	/**
	 * Empty overrides replace the parent's push registration and unregistration with nothing.
	 */
	@Override protected void initPush() {

	}

	@Override protected void unregisterPush() {

	}

	private String getMenuImagePrefix() {
		String menuImagePrefix = "_640x315";
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// A 720 by 1280 screen gives ratio 1280/720 = 1.78 and takes the third branch; every
		// branch and the default yield the same suffix _640x315.
		float ratio = (float)height/width;

		if ( (ratio>1.5) && (ratio<1.7) ){
			menuImagePrefix = "_640x315";
		} else if ((ratio>1.7) && (width<720) ) {
			menuImagePrefix = "_640x315";
		}else if ((ratio>1.7) && (width>=720) ) {
			menuImagePrefix = "_640x315";
		}
		Log.d("VP", "Pelsabex menu image "+menuImagePrefix+" ratio "+ratio);
		return menuImagePrefix;
	}


}
