/*
 * Each instance is one download: the constructor starts it, and run reports to the callback
 * exactly once, with either a displayer or the error.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from a URL on its own thread and hands the callback an ImageDisplayer for the view,
 * or the error.
 */
public class ImageReceiver extends Thread {

	private final String mUrl;
	private final ImageReceivedCallback mCallback;
	private final ImageView mImageView;

	public ImageReceiver(String pUrl, ImageReceivedCallback pCallback, ImageView pImageView, Activity pActivity) {
		mUrl = pUrl;
		mCallback = pCallback;
		mImageView = pImageView;
		// Called last, after the final fields are set, so run sees them.
		start();
	}

	@Override
	public void run() {
		try {
			InputStream aIn = new URL(mUrl).openStream();
			Bitmap aBitmap = BitmapFactory.decodeStream(aIn);
			aIn.close();
			// decodeStream gives null for data it cannot decode; throwing here sends that case
			// down the error path too.
			if (aBitmap == null) {
				throw new Exception("no image at " + mUrl);
			}
			mCallback.onImageReceived(new ImageDisplayer(mImageView, aBitmap));
		} catch (Exception e) {
			mCallback.onConnectionError(e);
		}
	}
}
