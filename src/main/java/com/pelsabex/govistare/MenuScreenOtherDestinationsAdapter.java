/*
 * Builds the rows of the other-guides list. Items whose cat equals SECTION_ITEM show only a header
 * holding their type. Other rows show an icon, cat as the header, the headline as the subline and
 * an optional distance. The icon comes from a downloaded JPEG under the app files directory.
 * Failing that, it comes from a drawable whose name is derived from the item code.
 */
package com.pelsabex.govistare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MenuScreenOtherDestinationsAdapter extends AbstractLocationAwareAdapter {
		
	public MenuScreenOtherDestinationsAdapter(Context pContext, int pTextViewResourceId, List<TravelItem> pObjects) {
	super(pContext, pTextViewResourceId, pObjects);
}
	
@Override
public View getView(final int pPosition, View pConvertView, final ViewGroup pParent) {
	
	// Rows are recycled, so every branch below sets the visibility of both the header and the item
	// part.
	if (pConvertView == null) {
		pConvertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_screen_other_guides, pParent, false);
	}
	final TravelItem aTravelItem = getItem(pPosition);
	if ( aTravelItem.getCat()!=null && aTravelItem.getCat().equals(OtherTravelGuidesActivity.SECTION_ITEM)) {
		((TextView)pConvertView.findViewById(R.id.menu_screen_section_header)).setText(aTravelItem.getType());
		((TextView)pConvertView.findViewById(R.id.menu_screen_section_header)).setVisibility(View.VISIBLE);
		pConvertView.findViewById(R.id.menu_screen_section_item).setVisibility(View.GONE);
	} else {
	pConvertView.findViewById(R.id.menu_screen_section_header).setVisibility(View.GONE);
	pConvertView.findViewById(R.id.menu_screen_section_item).setVisibility(View.VISIBLE);

	final ImageView aImageView = (ImageView) pConvertView.findViewById(R.id.menu_screen_2_icon);
	// A downloaded bitmap takes precedence; the bundled drawable is only looked up when no file
	// was decoded. Without either the row shows no picture, not a recycled row's.
	Bitmap aBitmap = findRZBitMap(aTravelItem);
	if (aBitmap!=null)
		aImageView.setImageBitmap(aBitmap);
	else {
	final int aResourceId = findImageResource(aTravelItem);
	if (aResourceId!=0)
		aImageView.setImageResource(aResourceId);
	else
		aImageView.setImageDrawable(null);
	}

	((TextView)pConvertView.findViewById(R.id.menu_screen_2_header)).setText(aTravelItem.getCat());
	((TextView)pConvertView.findViewById(R.id.menu_screen_2_cat)).setText(aTravelItem.getHeadline()); 
	// The subline is hidden when the headline equals the rz_list_subline string.
	if (aTravelItem.getHeadline().equals(getContext().getString(R.string.rz_list_subline)))
		((TextView)pConvertView.findViewById(R.id.menu_screen_2_cat)).setVisibility(View.GONE);
	else
		((TextView)pConvertView.findViewById(R.id.menu_screen_2_cat)).setVisibility(View.VISIBLE);
	// mShowDistance comes from the base adapter. Without a latitude the distance view is hidden
	// rather than left showing a recycled value.
	if (mShowDistance) {
	TextView aTextView = (TextView)pConvertView.findViewById(R.id.menu_screen_2_distance); 
	if (aTravelItem.getLatitude()!=null) {
		aTextView.setText(aTravelItem.getDistanceFormatted());
		aTextView.setVisibility(View.VISIBLE);
	} else
		aTextView.setVisibility(View.GONE);
	}
	}
	return pConvertView;
}

/**
 * Only delegates to the base class.
 */
@Override
public TravelItem getItem (int pPosition) {
	return super.getItem(pPosition); 
}

   	protected int findImageResource(TravelItem pTravelItem) {
		int aIdentifier = 0;
		// A language code such as "en", used to strip a locale suffix from the code.
		String locale = Locale.getDefault().getLanguage();
		// Items without an image value skip the lookup and return 0, which getView treats as no
		// drawable.
		if (pTravelItem.getImage()!=null) {
			// Logs the fallback name with the locale stripped, not the name looked up first.
			Log.d("Image", "img_" + pTravelItem.getCode().toLowerCase().replace("_"+locale,"")+ "_img_main_menu");
			// For code "X_PARIS_EN" this first tries "img_x_paris_en_img_main_menu".
			aIdentifier = getContext().getResources().getIdentifier("img_" + pTravelItem.getCode().toLowerCase() + "_img_main_menu", "drawable", getContext().getPackageName());
			if (aIdentifier==0) {
				String partnerID = getContext().getResources().getString(R.string.app_partner_id);
				// The fallback removes every "_en" for locale "en", giving
				// "img_x_paris_img_main_menu".
				String imgFile = "img_" + pTravelItem.getCode().toLowerCase().replace("_"+locale,"")+ "_img_main_menu";
				// The replacement is case-sensitive against the lowercased name. With partner id
				// "x" it gives "img_50_paris_img_main_menu".
				imgFile = imgFile.replace(partnerID + "_", "50_");
				aIdentifier = getContext().getResources().getIdentifier(imgFile, "drawable", getContext().getPackageName());
			}
		}
		return aIdentifier;
	}
	
	// Looks for the main menu image under the item's own code first, then under its first content code.
	protected Bitmap findRZBitMap(TravelItem pTravelItem) {
		Bitmap bMap = null;
		// The folder keeps the full code, but the file name drops "_DER_". Code "A_DER_B" gives
		// "A_DER_B/A_B_img_main_menu.jpg".
		String aFileNameNew = pTravelItem.getCode() + "/" + pTravelItem.getCode().replaceAll("_DER_", "_") + "_img_main_menu.jpg";
		if (new File(getContext().getFilesDir(), aFileNameNew).exists()) {
			try {
			bMap = BitmapFactory.decodeFile(new File(getContext().getFilesDir(), aFileNameNew).getAbsolutePath());
			// decodeFile returns null for an unreadable image, so this call throws, the exception
			// is swallowed and null is returned. Otherwise the density is set to the 160 dpi
			// baseline, which sets the scale the bitmap is drawn at.
			bMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			} catch (Exception e) {};
		} else if (pTravelItem.getContentcodes()!=null) {
			// Only the first content code is tried, and only when no file exists under the item's
			// own code.
			aFileNameNew = pTravelItem.getContentcodes()[0] + "/" + pTravelItem.getCode().replaceAll("_DER_", "_") + "_img_main_menu.jpg";
			if (new File(getContext().getFilesDir(), aFileNameNew).exists()) {
				try {
				bMap = BitmapFactory.decodeFile(new File(getContext().getFilesDir(), aFileNameNew).getAbsolutePath());
				bMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				} catch (Exception e) {};
			}
		}
		return bMap;
    }
}
