/*
 * Plays any number of sound files at once, one MediaPlayer each, keeping the players in a list
 * with a map back to their source URLs. The playing flag turns true when a file starts and false
 * when the list empties, whether through natural completion, stopBackgroundEffects, or
 * finishBackgroundEffects. finishBackgroundEffects fades players out on worker threads instead of
 * stopping them at once. Positions and URLs can be read back in matching order, and a file can
 * start at a given position.
 */
package com.draletix.audio;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class BackgroundEffects {
	private static BackgroundEffects _manager = null;
	private ArrayList<MediaPlayer> _playersArray = new ArrayList<MediaPlayer>();
	private HashMap<MediaPlayer, String> _playerURLs = new HashMap<MediaPlayer, String>();
	private boolean isPlaying;

	public static BackgroundEffects sharedInstance() {
		if (_manager == null) {
			_manager = new BackgroundEffects();
		}
		return _manager;
	}  
	
	public static void releaseSharedInstance() {
		_manager = null;
	}

	public void playBackgroundEffectFromURL(String fileUrl) {
		playBackgroundEffectFromURL(fileUrl, 0);
	}

	public void playBackgroundEffectFromURL(String fileUrl, int position) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(fileUrl);
			mediaPlayer.setVolume(3.0f, 3.0f);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						mp.release();
						// A player already dropped by finishBackgroundEffects is not in the list,
						// so its completion leaves the flag alone.
						if (_playersArray.contains(mp)) {
							_playersArray.remove(mp);
							_playerURLs.remove(mp);
							if (_playersArray.size() == 0) {
								isPlaying = false;
							}
						}
					}catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
			// prepare blocks until the file is ready, and the player is tracked only after it
			// succeeds; an IOException releases the player without tracking it.
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.seekTo(position);
			_playersArray.add(mediaPlayer);
			_playerURLs.put(mediaPlayer, fileUrl);
			isPlaying = true;
		} catch (IOException ie) {
			ie.printStackTrace();
			mediaPlayer.release();
		}
	}

	public boolean backgroundEffectsPlaying() {
		return isPlaying;
	}

	public void stopBackgroundEffects() {
		for (MediaPlayer player : _playersArray) {
			try {
				// Failures are caught per player, so the rest are still stopped before the list is
				// cleared.
				_playerURLs.remove(player);
				player.stop();
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_playersArray.clear();
		isPlaying = false;
	}

	public ArrayList<Integer> getCurrentTimesArray() {
		ArrayList<Integer> currentTimesArray = null;
		// Returns null, not an empty list, when nothing is tracked; index i here matches index i
		// of getURLsArray.
		if (_playersArray != null && _playersArray.size() > 0) {
			currentTimesArray = new ArrayList<Integer>();
			for (int i = 0; i < _playersArray.size(); i++) {
				MediaPlayer mp = _playersArray.get(i);
				currentTimesArray.add(mp.getCurrentPosition());
			}
		}
		return currentTimesArray;
	}

	public ArrayList<String> getURLsArray() {
		ArrayList<String> urls = null;
		if (_playersArray != null && _playersArray.size() > 0) {
			urls = new ArrayList<String>();
			for (int i = 0; i < _playersArray.size(); i++) {
				MediaPlayer mp = _playersArray.get(i);
				urls.add(_playerURLs.get(mp));
			}
		}
		return urls;
	}

	public void finishBackgroundEffects() {
		// The list is copied and cleared before fading, so the tracked state is empty at once
		// while the copies fade.
		ArrayList<MediaPlayer> tempPlayers = new ArrayList<MediaPlayer>(_playersArray);
		_playersArray.clear();
		for (final MediaPlayer player : tempPlayers) {
			fadeOut(player);
		}
		isPlaying = false;
	}
	
	public void fadeOut(final MediaPlayer player) {
		new Thread(new Runnable() {
			public void run() {
				fadeVolumeDown(player);
			}
		}).start();
	}
	
	public void fadeVolumeDown(MediaPlayer player) {
		try {
			float streamVolumeCurrent = 1.0f;
			// Volume drops by 0.1 every 100 ms from 1.0, so the fade lasts about 0.9 s, or less if
			// playback ends first; the player is then stopped and released.
			while (streamVolumeCurrent > 0.1 && player.isPlaying()) {
				streamVolumeCurrent -= 0.1f;
				player.setVolume(streamVolumeCurrent, streamVolumeCurrent);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}		
			player.stop();
			player.release();
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
		}
	}

}
