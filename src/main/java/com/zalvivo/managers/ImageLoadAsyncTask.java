/*
 * Loads one image file through the bitmap cache on a background thread, then posts the result to
 * observers. doInBackground returns the cached drawable for the path, or reads the file into the
 * cache when there is none. onPostExecute sends that result, which may be null, under two
 * notification names made from the path. The path comes from the constructor, and the execute
 * arguments are ignored.
 */
package com.zalvivo.managers;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.draletix.SmartToyObservationCenter;
import com.zalvivo.bitmapcache.BitmapLruCache;
import com.zalvivo.bitmapcache.CacheableBitmapDrawable;

import java.io.FileInputStream;

class ImageLoadAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
	private final BitmapLruCache mCache;
	private final BitmapFactory.Options mDecodeOpts;
	private final String path;

	ImageLoadAsyncTask(String imgUrl, BitmapLruCache cache, BitmapFactory.Options decodeOpts) {
		mCache = cache;
		mDecodeOpts = decodeOpts;
		path = imgUrl;
	}

	@Override
	protected CacheableBitmapDrawable doInBackground(String... params) {
		CacheableBitmapDrawable result;
		try {
			result = mCache.get(path, mDecodeOpts);
			if (result == null) {
				Log.d("ImageUrlAsyncTask", "Downloading: " + path);
				result = mCache.put(path, new FileInputStream(path), mDecodeOpts);
			} else {
				Log.d("ImageUrlAsyncTask", "Got from Cache: " + path);
			}
		} catch (final Exception e) {
			Log.e("ImageUrlAsyncTask", e.toString());
			// Any failure, such as a missing file or a decode error, yields null, and observers
			// are still notified with it.
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(CacheableBitmapDrawable result) {
		super.onPostExecute(result);
		SmartToyObservationCenter.getInstance().notifyObservers("ThumbLoaded-pack-" + path, result);
		SmartToyObservationCenter.getInstance().notifyObservers("ThumbLoaded-interest-" + path, result);
	}
}
