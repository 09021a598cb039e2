/*
 * Initializes the shared image loader singleton once with a default configuration;
 * initImageLoaderL is only an alias.
 */
package io.dcloud.common.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片加载器只配置一次
 */
public class ImageLoaderUtil {
	/**
	 * Synchronized so two threads cannot both pass the isInited check; the application context is
	 * passed so no activity is retained.
	 */
	public static synchronized void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static void initImageLoaderL(Context context) {
		initImageLoader(context);
	}
}
