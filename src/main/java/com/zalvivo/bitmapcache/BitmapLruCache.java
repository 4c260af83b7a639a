package com.zalvivo.bitmapcache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bitmaps by path: kept in memory (up to a byte size) and, as copies of the source data, in a
 * disk folder. Either part can be off.
 */
public class BitmapLruCache {

	private final Resources mResources;
	/** null when the disk cache is off */
	private final File mDiskCacheLocation;
	/** null when the memory cache is off */
	private final LruCache<String, CacheableBitmapDrawable> mMemoryCache;

	private BitmapLruCache(Builder builder) {
		mResources = builder.mContext.getResources();
		mDiskCacheLocation = builder.mDiskCacheEnabled ? builder.mDiskCacheLocation : null;
		if (builder.mMemoryCacheEnabled && builder.mMemoryCacheMaxSize > 0) {
			mMemoryCache = new LruCache<String, CacheableBitmapDrawable>(builder.mMemoryCacheMaxSize) {
				@Override
				protected int sizeOf(String key, CacheableBitmapDrawable value) {
					return value.getBitmap().getByteCount();
				}
			};
		} else {
			mMemoryCache = null;
		}
	}

	/**
	 * The cached bitmap for url, from memory or else from the disk copy; null when neither has it.
	 */
	public synchronized CacheableBitmapDrawable get(String url, BitmapFactory.Options decodeOpts) {
		CacheableBitmapDrawable result = mMemoryCache != null ? mMemoryCache.get(url) : null;
		if (result == null && mDiskCacheLocation != null) {
			File file = diskFile(url);
			if (file.exists())
				result = keep(url, BitmapFactory.decodeFile(file.getPath(), decodeOpts));
		}
		return result;
	}

	/**
	 * Reads and closes the stream, stores the data and returns the decoded bitmap (null if the
	 * data is no image).
	 */
	public synchronized CacheableBitmapDrawable put(String url, InputStream in, BitmapFactory.Options decodeOpts) throws IOException {
		try {
			if (mDiskCacheLocation == null)
				return keep(url, BitmapFactory.decodeStream(in, null, decodeOpts));
			File file = diskFile(url);
			OutputStream out = new FileOutputStream(file);
			boolean copied = false;
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
				copied = true;
			} finally {
				try {
					out.close();
				} finally {
					if (!copied)
						file.delete();
				}
			}
			return keep(url, BitmapFactory.decodeFile(file.getPath(), decodeOpts));
		} finally {
			in.close();
		}
	}

	private CacheableBitmapDrawable keep(String url, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(mResources, bitmap);
		if (mMemoryCache != null)
			mMemoryCache.put(url, drawable);
		return drawable;
	}

	private File diskFile(String url) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(mDiskCacheLocation, new BigInteger(1, hash).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static class Builder {
		private final Context mContext;
		private boolean mDiskCacheEnabled;
		private File mDiskCacheLocation;
		private boolean mMemoryCacheEnabled;
		private int mMemoryCacheMaxSize;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setDiskCacheEnabled(boolean enabled) {
			mDiskCacheEnabled = enabled;
			return this;
		}

		public Builder setDiskCacheLocation(File location) {
			mDiskCacheLocation = location;
			return this;
		}

		public Builder setMemoryCacheEnabled(boolean enabled) {
			mMemoryCacheEnabled = enabled;
			return this;
		}

		public Builder setMemoryCacheMaxSize(int size) {
			mMemoryCacheMaxSize = size;
			return this;
		}

		/** An eighth of the heap. */
		public Builder setMemoryCacheMaxSizeUsingHeapSize() {
			mMemoryCacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
			return this;
		}

		public BitmapLruCache build() {
			return new BitmapLruCache(this);
		}
	}
}
