/*
 * Stand-in for a vendor fork of Universal Image Loader: thin forwarding to the served original,
 * com.nostra13.universalimageloader:universal-image-loader:1.8.6 (configured by ImageLoaderUtil).
 */
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageLoader {
	private static ImageLoader sInstance;

	private com.nostra13.universalimageloader.core.ImageLoader loader() {
		return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	}

	public static synchronized ImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ImageLoader();
		}
		return sInstance;
	}

	public DiscCacheAware getDiscCache() {
		return loader().getDiscCache();
	}

	public MemoryCacheAware<String, Bitmap> getMemoryCache() {
		return loader().getMemoryCache();
	}

	public void clearMemoryCache() {
		loader().clearMemoryCache();
	}

	public void loadImage(String uri, final ImageLoadingListener listener) {
		loader().loadImage(uri, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		});
	}

	/**
	 * Loads on the calling thread into the original's disc and memory caches; null on failure.
	 */
	public Bitmap loadImageSync(String uri) {
		Bitmap bitmap = getMemoryCache().get(uri);
		if (bitmap != null) {
			return bitmap;
		}
		File file = getDiscCache().get(uri);
		try {
			if (!file.exists()) {
				InputStream in = new URL(uri).openStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
				getDiscCache().put(uri, file);
			}
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				getMemoryCache().put(uri, bitmap);
			}
		} catch (Exception e) {
			file.delete();
			return null;
		}
		return bitmap;
	}
}
