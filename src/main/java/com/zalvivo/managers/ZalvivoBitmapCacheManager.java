/*
 * Holds one lazily created BitmapLruCache and loads image files through it. The cache uses a disk
 * folder on external storage when it is mounted, otherwise in the app's files directory, and has a
 * heap-sized memory cache only in HD builds. Both getBitmapDrawable methods build decode options
 * first. For thumbnails they read only the image bounds and pick a power-of-two sample size;
 * otherwise they set density 320. The async method passes the options to ImageLoadAsyncTask, which
 * notifies observers. The sync method returns the drawable. A path with no file gives no result
 * from either method.
 */
package com.zalvivo.managers;

import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.draletix.SmartToyFileManager;
import com.zalvivo.bitmapcache.BitmapLruCache;
import com.zalvivo.bitmapcache.CacheableBitmapDrawable;
import com.zalvivo.bitmapcache.SDK11;
import com.zalvivo.common.Macros;
import com.zalvivo.zalvivo.ZalvivoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class ZalvivoBitmapCacheManager {
	
	private BitmapLruCache mCache;
	
	private ZalvivoBitmapCacheManager() {
		
		File cacheLocation;
		if ("mounted".equals(Environment.getExternalStorageState()))
			cacheLocation = new File(Environment.getExternalStorageDirectory() + "/Android-BitmapCache");
		else
			cacheLocation = new File(ZalvivoActivity.getInstance().getFilesDir() + "/Android-BitmapCache");

		// Creates the whole folder chain before the builder points the disk cache at it. The
		// boolean result is ignored.
		cacheLocation.mkdirs();
		
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(ZalvivoActivity.getInstance().getApplicationContext());
		builder
		.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);
		// Non-HD builds turn the memory cache off and set its size to 0.
		if(Macros.isHD)
		{
			builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		}
		else{
			builder.setMemoryCacheEnabled(false).setMemoryCacheMaxSize(0);
		}

		mCache = builder.build();

	}
	
	private static ZalvivoBitmapCacheManager bitmapCache;
	
	public static ZalvivoBitmapCacheManager getInstance()
	{
		if(bitmapCache == null)
		{
			bitmapCache = new ZalvivoBitmapCacheManager();
		}
		return bitmapCache;
	}

	public BitmapLruCache getBitmapCache() {
		return mCache;
	}

	/**
	 * With inJustDecodeBounds set, the decode fills outWidth and outHeight in o. The stream is
	 * closed even when decoding throws, and close errors are dropped.
	 */
	private static void decodeBounds(String path, BitmapFactory.Options o) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(path);
		try {
			BitmapFactory.decodeStream(in, null, o);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void getBitmapDrawableAsync(String path, boolean isHD, int thumbSize){

		if(!SmartToyFileManager.fileExist(path))
		{

		}
		else{
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			if(isHD){
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				try {
					decodeBounds(path, o);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				// Halve the size until it would drop below the thumbnail size
				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				// Example: a 1000x600 image with thumbSize 150 halves to 500x300 (scale 2), then
				// to 250x150 (scale 4). The next step gives 125, which is below 150, so
				// inSampleSize is 4.
				while (true) {
					if (width_tmp / 2 < thumbSize 
							|| height_tmp / 2 < thumbSize)
						break;
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				decodeOpts.inSampleSize = scale;
			}
			else
			{
				// Full-size loads are not subsampled and are decoded as 320 dpi source images.
				decodeOpts.inDensity = 320;
			}
			ImageLoadAsyncTask mCurrentTask = new ImageLoadAsyncTask(path, mCache, decodeOpts);
			try {
				// On API 11 and above the task runs on a thread pool through SDK11; older systems
				// use plain execute. If the executor rejects the task, the exception is swallowed
				// and no notification is sent.
				if (Build.VERSION.SDK_INT >= 11)
					SDK11.executeOnThreadPool(mCurrentTask, path);
				else
					mCurrentTask.execute();

			} catch (RejectedExecutionException e) {
			}
		}
	}

	public CacheableBitmapDrawable getBitmapDrawableSync(String path, boolean isThumb, int thumbSize){
		CacheableBitmapDrawable result = null;
		if(!SmartToyFileManager.fileExist(path))
		{

		}
		else{
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			if(isThumb){
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				try {
					decodeBounds(path, o);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}

				int width_tmp = o.outWidth, height_tmp = o.outHeight;
				int scale = 1;
				while (true) {
					if (width_tmp / 2 < thumbSize 
							|| height_tmp / 2 < thumbSize)
						break;
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				decodeOpts.inSampleSize = scale;
			}
			else
			{
				// This branch sets inSampleSize to 1 explicitly, which the async method does not
				// do.
				decodeOpts.inDensity = 320;
				decodeOpts.inSampleSize = 1;
			}
			try {
				// The same options go to both get and put, so the lookup and the decode use
				// matching settings.
				result = mCache.get(path, decodeOpts);
				if (result == null) {
					result = mCache.put(path, new FileInputStream(path), decodeOpts);
				} else {
					Log.d("ImageUrlAsyncTask", "Got from Cache: " + path);
				}
			} catch (final Exception e) {
				Log.e("ImageUrlAsyncTask", e.toString());
				result = null;
			}
		}
		

		return result;
	}

}
