/*
 * Carries a decoded bitmap from the loading thread to the UI thread, where run shows it.
 */
package com.wellatix.android.guide.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts a loaded bitmap into its view and shows it; run it on the UI thread.
 */
public class ImageDisplayer implements Runnable {

	private final ImageView mImageView;
	private final Bitmap mBitmap;

	public ImageDisplayer(ImageView pImageView, Bitmap pBitmap) {
		mImageView = pImageView;
		mBitmap = pBitmap;
	}

	@Override
	public void run() {
		mImageView.setImageBitmap(mBitmap);
		// Made visible only after the bitmap is set, so the view never appears empty.
		mImageView.setVisibility(View.VISIBLE);
	}
}
