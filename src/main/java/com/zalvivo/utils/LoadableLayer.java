/*
 * Layer that loads sprite sheets into the shared frame cache, counts the sheets that yield frames,
 * then runs its setup hook and notifies listeners. Loading is either synchronous through
 * loadSpriteSheet or handed to a background task with this layer as the task's listener; the
 * synchronous path ends in spriteSheetCompletedLoading, which calls loadComplete. A per-instance
 * delegate and a static shared delegate are told in turn, and a static flag records completion
 * only when a shared delegate exists.
 */
package com.zalvivo.utils;

import android.graphics.Bitmap;

import com.zalvivo.asynctask.LoadTextureTask;
import com.zalvivo.managers.UnlockItemAnimationController;

import java.util.ArrayList;
import java.util.Set;

import org.cocos2d.config.ccMacros;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCTexture2D;

public class LoadableLayer extends CCLayer implements LoadTextureTask.onCompeteLoadTextureListener
{
	protected int m_spriteSheetsLoaded;
	protected ArrayList<String> m_spriteSheets;
	protected boolean m_spriteSheetLoading;
	private static LoadableLayer m_sharedInstance = null;
	private static LoadableLayerListener m_sharedDelegate = null;
	private static boolean m_loadingFinished = false;
	protected LoadableLayerListener m_delegate;
	protected boolean m_cancelSetup;

	private boolean m_allStartedLoading = false;

	private LoadTextureTask mLoadTextureTask;
	
	public LoadableLayer()
	{
		super();
	}

	/**
	 * Lazily created singleton; releaseSharedInstance clears it together with the shared delegate.
	 */
	public static LoadableLayer sharedInstance()
	{
		if (m_sharedInstance == null)
			m_sharedInstance = new LoadableLayer();
		return m_sharedInstance;
	}

	public static void releaseSharedInstance()
	{
		m_sharedInstance = null;
		m_sharedDelegate = null;
	}

	public static boolean loadingFinished()
	{
		return m_loadingFinished;
	}

	public void startLoadingWithNotificationDelegate(LoadableLayerListener delegate)
	{
		m_delegate = delegate;
		startLoading();
	}

	/**
	 * Only marks the layer as started; no sheets are loaded here.
	 */
	public void startLoading()
	{	
		m_allStartedLoading = true;
	}
	
	public int getNumberLoaded()
	{
		return m_spriteSheetsLoaded;
	}
	
	public int getTotalToLoad()
	{
		// The sheet list starts null, so this needs a prior load call.
		return m_spriteSheets.size();
	}

	public void loadComplete()
	{
		// After cancelSetup neither setup nor any listener runs.
		if (m_cancelSetup) return;
		this.setup();
		if (m_delegate != null)
			m_delegate.onLoadComplete();
		
		if (m_sharedDelegate != null)
		{
			m_loadingFinished = true;
			m_sharedDelegate.onLoadComplete();
		}
	}

	/**
	 * Empty hook for subclasses, run once loading completes.
	 */
	public void setup()
	{
	}
	
	public void cancelSetup()
	{
		m_cancelSetup = true;
	}

	public void loadSpriteSheet(ArrayList<String> imagePaths) {
		this.m_spriteSheetLoading = true;
		m_spriteSheets = imagePaths;
		
		for (int i = 0; i < m_spriteSheets.size(); i++) {
			String imagePath = m_spriteSheets.get(i);
			
			// The default pixel format is global, so it is reset per sheet before its textures are
			// made: these prefixes get full 8-bit channels, all others the smaller 4-bit format.
			if (imagePath.startsWith("Environment") || imagePath.startsWith("Zalvivo") || imagePath.startsWith("ControlUI") || imagePath.startsWith("Curtains")) {
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_8888);
			} else {
				CCTexture2D.setDefaultAlphaPixelFormat(Bitmap.Config.ARGB_4444);				
			}
			
			Set<String> framesAdded = null;
			try {
				framesAdded = CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A sheet that adds no frames is logged and skipped, and is not counted as loaded.
			if (framesAdded != null && framesAdded.size() > 0) {
				spriteSheetLoaded(imagePath);
			} else {
				ccMacros.CCLOG("WARN", "No frames loaded from sheet: " + imagePath);
			}
		}

		UnlockItemAnimationController.sharedUnlockItemAnimationController().preloadTexture();
		spriteSheetCompletedLoading();
	}

	public void loadSpriteSheetAsync(ArrayList<String> imagePaths){
		m_spriteSheets = imagePaths;

		// A load already in progress keeps running and no second task starts, though the sheet
		// list is still replaced.
		if (!m_spriteSheetLoading) {
			m_spriteSheetLoading = true;
			mLoadTextureTask = new LoadTextureTask(this, m_spriteSheets);
			mLoadTextureTask.execute();
		}
	}

	@Override
	public void spriteSheetLoaded(String imageName) {
		m_spriteSheetsLoaded++;
	}

	@Override
	public void spriteSheetCompletedLoading() {
		m_spriteSheetLoading = false;
		ccMacros.CCLOG("INFO", "Texture count: " + m_spriteSheetsLoaded);
		loadComplete();
	}

	public static LoadableLayerListener getSharedDelegate() {
		return m_sharedDelegate;
	}

	public static void setSharedDelegate(LoadableLayerListener sharedDelegate) {
		LoadableLayer.m_sharedDelegate = sharedDelegate;
	}
}
