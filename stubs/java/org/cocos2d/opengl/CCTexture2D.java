// Stand-in for cocos2d-android: an image (no OpenGL texture), decoded with BitmapFactory from the assets when first used.
package org.cocos2d.opengl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2d.nodes.CCDirector;

public class CCTexture2D {
	private static final Map<String, CCTexture2D> byAsset_ = new ConcurrentHashMap<String, CCTexture2D>();
	private static volatile Bitmap.Config defaultConfig_ = Bitmap.Config.ARGB_8888;

	private final String asset_;
	private final Bitmap.Config config_;
	private Bitmap bitmap_;
	private boolean tried_;

	public CCTexture2D(Bitmap bitmap) {
		asset_ = null;
		config_ = bitmap.getConfig();
		bitmap_ = bitmap;
		tried_ = true;
	}

	private CCTexture2D(String asset, Bitmap.Config config) {
		asset_ = asset;
		config_ = config;
	}

	/** Pixel format for images decoded from now on. */
	public static void setDefaultAlphaPixelFormat(Bitmap.Config config) {
		defaultConfig_ = config;
	}

	/** One texture per asset path. */
	public static CCTexture2D fromAsset(String path) {
		CCTexture2D t = byAsset_.get(path);
		if (t == null) {
			t = new CCTexture2D(path, defaultConfig_);
			CCTexture2D old = ((ConcurrentHashMap<String, CCTexture2D>) byAsset_).putIfAbsent(path, t);
			if (old != null)
				t = old;
		}
		return t;
	}

	/** Opens a file of the assets of the director's activity. */
	public static InputStream openAsset(String path) throws IOException {
		Activity a = CCDirector.sharedDirector().getActivity();
		if (a == null)
			throw new IOException("CCDirector has no activity (attachInView first): " + path);
		return a.getAssets().open(path);
	}

	/** The image, or null when it cannot be read. */
	public synchronized Bitmap getBitmap() {
		if (!tried_) {
			tried_ = true;
			InputStream in = null;
			try {
				in = openAsset(asset_);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = config_;
				bitmap_ = BitmapFactory.decodeStream(in, null, o);
			} catch (IOException e) {
				bitmap_ = null;
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap_;
	}

	public int getPixelsWide() {
		Bitmap b = getBitmap();
		return b == null ? 0 : b.getWidth();
	}

	public int getPixelsHigh() {
		Bitmap b = getBitmap();
		return b == null ? 0 : b.getHeight();
	}
}
