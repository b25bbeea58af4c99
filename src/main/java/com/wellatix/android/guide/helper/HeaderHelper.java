/*
 * Builds an optional header view for a list screen from an intro TravelItem and toggles its size
 * when tapped. Each setup method inflates a layout and fills the image and the description text.
 * It adds the header to the activity's ListView only when at least one of them is shown. The image
 * comes from a local file under the current content code, then from a drawable of the same name,
 * and otherwise from a download whose result comes back through onImageReceived. onClick relies on
 * the views that the init methods stored in the fields.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;

public class HeaderHelper implements View.OnClickListener, ImageReceivedCallback {

	/**
	 * mMainImage, mExpandImage and mMainText are set by the init methods and read by onClick. Each
	 * stays null if its part of the header was not set up.
	 */
	ListActivity mActivity;
	ImageView mExpandImage;
	TextView mMainText;
	ImageView mMainImage;

	public HeaderHelper(ListActivity pActivity) {
		this.mActivity = pActivity;
	}

	public static void hideApplicationHeader(Activity pActivity) {
		View aView = pActivity.findViewById(R.id.header);
		if (aView != null) {
			aView.setVisibility(View.GONE);
		}
	}

	public void setupHeader(TravelItem pIntroItem) {
		if (pIntroItem == null)
			return;
		if (pIntroItem.getImage() == null && pIntroItem.getDescription() == null)
			return;
		View aHeaderView = LayoutInflater.from(mActivity).inflate(
				R.layout.content_main_header,
				null);
		// The non-short-circuit |= makes initExpand run even when the image is shown, so the text
		// part is always either filled or hidden.
		boolean aShow = initImage(aHeaderView, pIntroItem);
		aShow |= initExpand(aHeaderView, pIntroItem);
		if (aShow) {
			// Passing false makes the header not selectable in the list.
			this.mActivity.getListView().addHeaderView(aHeaderView, null, false);
		}

	}

	/**
	 * Follows the same flow as setupHeader but uses the GAIA layout. The description is rendered
	 * as HTML and has no expand toggle.
	 */
	public void setupGAIAHeader(TravelItem pIntroItem) {
		if (pIntroItem == null)
			return;
		if (pIntroItem.getImage() == null && pIntroItem.getDescription() == null)
			return;
		View aHeaderView = LayoutInflater.from(mActivity).inflate(
				R.layout.content_main_header_gaia,
				null);
		boolean aShow = initImage(aHeaderView, pIntroItem);
		aShow |= initWithoutExpand(aHeaderView, pIntroItem);
		if (aShow) {
			this.mActivity.getListView().addHeaderView(aHeaderView, null, false);
		}

	}

	public void setupHeaderWithAd(TravelItem pIntroItem) {
		if (pIntroItem == null)
			return;
		if (pIntroItem.getImage() == null && pIntroItem.getDescription() == null)
			return;
		View aHeaderView = LayoutInflater.from(mActivity).inflate(
				R.layout.content_main_header_ad,
				null);
		boolean aShow = initImage(aHeaderView, pIntroItem);
		aShow |= initExpand(aHeaderView, pIntroItem);
		if (aShow) {
			this.mActivity.getListView().addHeaderView(aHeaderView, null, false);
		}

	}

	private boolean initImage(View pHeaderView, TravelItem pIntroItem) {
		ImageView aImageView = (ImageView) pHeaderView
				.findViewById(R.id.contentmainimage);
		boolean aShow = false;
		if (aImageView != null) {
			if (pIntroItem.getImage() != null) {
				try {
					
					// An unset content code reads as "0", which gives a path such as "0/name.jpg"
					// under the app's files directory.
					String currentContentCode = TTG_App.loadProp(mActivity.getApplicationContext(), TTG_App.PROP_CONTENTCODE);
					String aFileNameNew = currentContentCode + "/" + pIntroItem.getImage() + ".jpg";
					
					// decodeFile returns null when the file is missing or cannot be decoded.
					// setDensity then throws, and the catch falls back to a drawable or a
					// download.
					Bitmap bMap = BitmapFactory.decodeFile(new File(mActivity.getApplicationContext().getFilesDir(),aFileNameNew).getAbsolutePath());
					bMap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					Log.e("density ", mActivity
							.getApplicationContext().getResources().getDisplayMetrics().densityDpi +"");
					aImageView.setImageBitmap(bMap);
					this.mMainImage = aImageView;
					aShow = true;
				} catch (Exception e) {
					// getIdentifier returns 0 when no drawable has the image's name.
					int aIdentifier = mActivity.getResources().getIdentifier(
							pIntroItem.getImage(), "drawable",
							mActivity.getPackageName());
					if (aIdentifier != 0) {
						aImageView.setImageResource(aIdentifier);
						this.mMainImage = aImageView;
						aShow = true;
					}else{
						String currentContentCode = TTG_App
								.loadProp(
										mActivity.getApplicationContext(),
										TTG_App.PROP_CONTENTCODE);
						String imageLink = "http://install.example/content/"
								+ currentContentCode + "/all/"
								+ pIntroItem.getImage() + ".jpg";
						// The download completes outside this method, so aShow stays false and the
						// view is hidden here. The result arrives through onImageReceived.
						new ImageReceiver(imageLink, this, aImageView, mActivity);
					}
				}
			}
			if (aShow) {
				aImageView.setVisibility(View.VISIBLE);
				aImageView.setOnClickListener(this);
			} else {
				aImageView.setVisibility(View.GONE);
			}
		}
		return aShow;
	}

	private boolean initExpand(View pHeaderView, TravelItem pIntroItem) {
		boolean aShow = false;
		View aView = pHeaderView
				.findViewById(R.id.contentmainheader);
		if (pIntroItem.getDescription() != null) {
			ImageView aImageView = (ImageView) pHeaderView
					.findViewById(R.id.contentmainexpand);
			// The "min" tag marks the collapsed state, which onClick checks first.
			aImageView.setTag("min");
			aImageView.setImageResource(R.drawable.expander_ic_minimized);
			this.mExpandImage = aImageView;
			this.mExpandImage.setOnClickListener(this);

			TextView aTextView = (TextView) pHeaderView
					.findViewById(R.id.contentmaintext);

			aTextView.setText(pIntroItem.getDescription());
			this.mMainText = aTextView;
			this.mMainText.setOnClickListener(this);
			aShow = true;
			aView.setVisibility(View.VISIBLE);
		} else {
			aView.setVisibility(View.GONE);
		}

		return aShow;
	}

	private boolean initWithoutExpand(View pHeaderView, TravelItem pIntroItem) {
		boolean aShow = false;
		View aView = pHeaderView
				.findViewById(R.id.contentmainheader);
		if (pIntroItem.getDescription() != null) {

			TextView aTextView = (TextView) pHeaderView
					.findViewById(R.id.contentmaintext);

			String rawHtml = pIntroItem.getDescription();

			aTextView.setText(Html.fromHtml(rawHtml));
			this.mMainText = aTextView;
			aShow = true;
			aView.setVisibility(View.VISIBLE);
		} else {
			aView.setVisibility(View.GONE);
		}

		return aShow;
	}

	@Override
	public void onClick(View pView) {
		// The image starts with no tag, so the first tap takes the else branch. On a display 1920
		// pixels high, that caps the height at 480. The next tap sets "max" and allows the full
		// 1920.
		if (pView.equals(this.mMainImage)) {
			Display aDisplay = mActivity.getWindowManager().getDefaultDisplay();
			int aHeight = aDisplay.getHeight();

			if ("min".equals(this.mMainImage.getTag())) {
				this.mMainImage.setTag("max");
				this.mMainImage.setMaxHeight(aHeight);
			} else {
				this.mMainImage.setTag("min");
				this.mMainImage.setMaxHeight(aHeight / 4);
			}
			this.mMainImage.requestLayout();
		} else {
			// Clicks on the expand icon and on the text both land here. "min" expands the text to
			// 100 lines, and any other tag collapses it to 3.
			if ("min".equals(mExpandImage.getTag())) {
				mExpandImage.setTag("max");
				mExpandImage.setImageResource(R.drawable.expander_ic_maximized);
				mMainText.setMaxLines(100);
			} else {
				mExpandImage.setTag("min");
				mExpandImage.setImageResource(R.drawable.expander_ic_minimized);
				mMainText.setMaxLines(3);
			}
		}

	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// Runs the displayer on the UI thread so that its view changes happen there.
		mActivity.runOnUiThread(displayer);
	}

	@Override
	public void onConnectionError(Exception e) {
	}

}
