/*
 * ImageReceiver calls both methods on its own thread, not on the UI thread.
 */
package com.wellatix.android.guide.helper;

/**
 * Told by an ImageReceiver when its image has arrived or could not be loaded.
 */
public interface ImageReceivedCallback {
	void onImageReceived(ImageDisplayer pDisplayer);

	void onConnectionError(Exception pException);
}
