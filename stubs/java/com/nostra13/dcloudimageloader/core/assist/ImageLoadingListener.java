/*
 * Stand-in for a vendor fork of Universal Image Loader: the listener of the served original,
 * com.nostra13.universalimageloader:universal-image-loader:1.8.6, with this fork's FailReason.
 */
package com.nostra13.dcloudimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
