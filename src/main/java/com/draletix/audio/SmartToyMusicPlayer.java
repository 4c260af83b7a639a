/*
 * Builds a shuffled playlist of at most 200 music tracks from the external media store and plays
 * them one after another, wrapping to the first after the last. sharedMusicPlayer returns one
 * lazily created instance whose constructor fills the list. With an empty list, playMusic does
 * nothing and returns false. Playback methods are synchronized on the instance, and a finished
 * track is advanced from a separate thread that takes the same lock.
 */
package com.draletix.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.draletix.android.SmartToyApplication;

import java.util.ArrayList;
import java.util.Collections;

public class SmartToyMusicPlayer {

    
    /**
     * Called from the constructor after field initializers, so songs and the static projection
     * already exist. Reads artist, title and file path (projection positions 1, 3 and 4) from rows
     * where IS_MUSIC is non-zero, stops at totalSongsCountLimit rows, shuffles and returns the
     * count; for example, 350 matching tracks yield 200.
     */
    private int init(){
    	songs.clear();
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
        cursor.moveToFirst();
        int songsNumberLimitCounter = 0;
        for(; !cursor.isAfterLast() && songsNumberLimitCounter < totalSongsCountLimit; songsNumberLimitCounter++) {
        	MusicItem item = new MusicItem();
            item.setArtist( cursor.getString( cursor.getColumnIndex(projection[1])));
            item.setTitle(cursor.getString(cursor.getColumnIndex(projection[3])));
            item.setData(cursor.getString(cursor.getColumnIndex(projection[4])));
            songs.add(item);
            cursor.moveToNext();
        }
        cursor.close();
    	shuffleSelectedSongs();
    	return songs.size();
    }
    
	public class MusicItem {
		private String mId;
		private String mArtist;
		private String mTitle;
		private String mData;
		private String mDuration;
		private String mDisplayName;
		public String getId() {
			return mId;
		}
		public void setId(String id) {
			mId = id;
		}
		public String getArtist() {
			return mArtist;
		}
		public void setArtist(String artist) {
			mArtist = artist;
		}
		public String getTitle() {
			return mTitle;
		}
		public void setTitle(String title) {
			mTitle = title;
		}
		public String getData() {
			return mData;
		}
		public void setData(String data) {
			mData = data;
		}
		public String getDuration() {
			return mDuration;
		}
		public void setDuration(String duration) {
			mDuration = duration;
		}
		public String getDisplayName() {
			return mDisplayName;
		}
		public void setDisplayName(String displayName) {
			mDisplayName = displayName;
		}
	}
	
    public final static int totalSongsCountLimit = 200;
    private static String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    private static final String[] projection = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.YEAR};
    
    
    // Singleton object, created lazily in sharedMusicPlayer()
    private static SmartToyMusicPlayer instance = null;
    
    // Member variables
    private Context mContext;
    /**
     * Position in songs of the current track, advanced modulo songs.size() on completion or error.
     */
    private int mCurrentMusicIndex = 0;
    private MediaPlayer mMusicPlayer = null;
    private ArrayList<MusicItem> songs = new ArrayList<MusicItem>();
        
    // Constructor
    public SmartToyMusicPlayer(Context context) {
    	mContext = context;
    	init();
    }
    
	// methods
 
    /**
     * Create a single instance music player object.
     * 
     * @return the shared instance
     */
    public static SmartToyMusicPlayer sharedMusicPlayer() {

    	if (instance == null)
    		instance = new SmartToyMusicPlayer(SmartToyApplication.getInstance().getApplicationContext());

    	return instance;
    }

    
	public void shuffleSelectedSongs(){
		try {
			Collections.shuffle(songs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMusicAvailable(){
		return songs.size() > 0;
	}

	/**
	 * Returns true at once if a track is already playing. Otherwise it replaces the player and
	 * plays songs[mCurrentMusicIndex], returning false for an empty list or when setup throws.
	 */
	public synchronized boolean playMusic(){
		boolean success = false;
		if(songs.size()==0)
			return false;
		if(mMusicPlayer != null && mMusicPlayer.isPlaying()){
			success =true;
		} else {
			stopMusic();
			mMusicPlayer = new MediaPlayer();
			mMusicPlayer.setVolume(3.0f, 3.0f);
			mMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Skips the failing track, wrapping as needed: index 4 of 5 becomes 5 % 5 = 0.
					// Returning false also lets MediaPlayer invoke the completion listener.
					mCurrentMusicIndex++;
					mCurrentMusicIndex = mCurrentMusicIndex % songs.size();
					playMusic();
					return false;
				}
			});
			mMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer mp) {
					try{
						// Advancing runs on a new thread under the instance lock. The identity
						// check ignores completions from a player that stopMusic or a later
						// playMusic has already replaced.
						new Thread(new Runnable() {
							@Override
							public void run() {
								synchronized (SmartToyMusicPlayer.this) {
									if (mp != mMusicPlayer)
										return;
									mCurrentMusicIndex++;
									mCurrentMusicIndex = mCurrentMusicIndex % songs.size();
									playMusic();
								}
							}                  
						}).start();
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			try {
				MusicItem music = songs.get(mCurrentMusicIndex);
				Uri musicUri = Uri.parse(music.getData());
				mMusicPlayer.setDataSource(mContext, musicUri);
				// If the path cannot be read, prepare or start throws; the exception is printed
				// and false is returned, with the new player left in mMusicPlayer.
				mMusicPlayer.prepare();
				mMusicPlayer.start();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;

	}

	/**
	 * A null field afterwards means no player exists, so the next playMusic builds a fresh one.
	 */
	public synchronized void stopMusic() {
		if (mMusicPlayer != null) {
			if (mMusicPlayer.isPlaying()) {
				mMusicPlayer.stop();
			}
			mMusicPlayer.reset();
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}

	public synchronized void pauseMusic() {
		if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
			mMusicPlayer.pause();
		}
	}

	/**
	 * After stopMusic there is no player, so only playMusic restarts playback.
	 */
	public synchronized void resumeMusic() {
		if (mMusicPlayer != null && !mMusicPlayer.isPlaying()) {
			mMusicPlayer.start();
		}
	}

	public synchronized boolean isPlaying() {
		return mMusicPlayer != null ? mMusicPlayer.isPlaying() : false;
	}

}
