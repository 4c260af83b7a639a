/*
 * Loads each listed sprite sheet into the shared cocos2d sprite frame cache on a background
 * thread. The listener is told after each sheet and once more when all are done.
 */
package com.zalvivo.asynctask;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.cocos2d.nodes.CCSpriteFrameCache;

@SuppressLint("NewApi")
public class LoadTextureTask extends AsyncTask<Void, Void, Boolean>{
	public interface onCompeteLoadTextureListener {
		public void spriteSheetLoaded(String fileName);
		public void spriteSheetCompletedLoading();
	}
	
	private ArrayList<String> mImagePaths;
	private onCompeteLoadTextureListener mListener;
	
	public LoadTextureTask(onCompeteLoadTextureListener listener, ArrayList<String> images) {
		mImagePaths = images;
		mListener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		for (int i=0; i<mImagePaths.size(); i++) {
			String image = mImagePaths.get(i);
			CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrames(image);
			// Per-sheet callbacks run on the background thread, while spriteSheetCompletedLoading
			// runs on the UI thread after the loop.
			mListener.spriteSheetLoaded(image);
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mListener.spriteSheetCompletedLoading();
	}

}
