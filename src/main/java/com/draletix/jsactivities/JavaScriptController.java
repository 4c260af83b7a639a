/*
 * Runs a toy's scripted activities. For a requested handle it builds a map of content packs to
 * versions, finds matching activity IDs through the content provider, prefers ones this profile
 * has not yet visited, and picks one by average score. The chosen activity's script is read from
 * the provider and started on a new thread through a JSConnector. Audio, speech, animation and
 * movement callbacks are then forwarded to that connector. A tick loop starts the wake activity,
 * loads the next activity once the connector's script has finished, and advances the reaction,
 * volume and proximity timers. Interruptions such as movement reactions, cards and friend bump
 * sessions save the running activity in the paused fields so it can be resumed or restarted later.
 * A history list of played activities backs rewind and skip forward.
 */
package com.draletix.jsactivities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.draletix.ActivityScoringManager;
import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccelerometer;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyCommunicationManager;
import com.draletix.SmartToyController;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyFriends;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToySocketIOManager;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyUserPreferences;
import com.draletix.SmartToyVolumeControl;
import com.draletix.android.SmartToyApplication;
import com.draletix.android.SmartToyNoInteractionManager;
import com.draletix.audio.SmartToyAudio;
import com.draletix.audio.SmartToyAudioPlayer;
import com.draletix.ble.SmartToyBLEManager;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.http.SmartToyServer;
import com.draletix.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the friends manager for bump sessions and uses the inherited _toyViewDelegate for
 * face, brightness and view messages. State is plain fields read and written from ticks, event
 * callbacks and the script thread. Only some paths take the object lock.
 */
public class JavaScriptController extends SmartToyController implements SmartToyFriends.SmartToyFriendsManagerListener  {
	/**
	 * Only released and cleared in finalize here.
	 */
	private Camera _avCaptureSession;

	/**
	 * Set by checkForFriends when an impact is seen while asleep. acceptMessage compares the time
	 * since then with kBumpEventThreshold before accepting a new conversation.
	 */
	private Date _bumpEventTime;
	/**
	 * Pack ID of the running activity. Audio calls pass it with _activePackVersion so sound files
	 * resolve inside that pack, and milestone keys in user defaults are built from it.
	 */
	private String _activeContentPack;

	/**
	 * Set while loadActivity(handle) is searching and loading. It makes further handle loads
	 * return false, makes allowInterruption refuse, and stops checkForWake from advancing to the
	 * next activity.
	 */
	private boolean _loadingActivity;
	/**
	 * Seconds. checkForIdle counts _sleepTimer up to kSleepTime minus 300, which is 3300 with the
	 * default of 3600.
	 */
	public static float kSleepTime = 60 * 60;
	/**
	 * Used as the start value of _bumpTimer. acceptMessage also uses it as the largest value of
	 * SmartToy.timeIntervalSinceDate that still counts as a recent bump.
	 */
	public static float kBumpEventThreshold = 6.0f;

	/**
	 * Delay passed to scheduleOnExecutor before a newly loaded activity is appended to the played
	 * history.
	 */
	public final float kDelayRecordingHistory = 0.3f;

	/**
	 * Screen brightness mode and level saved by installAppSettings before it forces manual full
	 * brightness. restoreCachedSettings writes them back.
	 */
	private static int _cachedScreenMode = 0;
	private static int _cachedScreenBrightness = 0;
	private static ExecutorService threadExecutorService = null;
	/**
	 * Created lazily by program() and returned on every later call.
	 */
	private static JavaScriptController sharedInstance = null;
	/** Time the toy has been idle while asleep **/
	private float _sleepTimer;
	/** time of the last handled toss **/
	private float _lastShakeTimeForToy;
	/** snapshot that is currently set **/
	private String _activePackVersion;
	/** connector running the activity's JS **/
	private JSConnector _jsConnector;
	/**
	 * Static queue of pack entries, each holding a "handle". loadNextActivityInQueue loads the
	 * head entry and logPackCompletion removes it. On embedded toys, a non-empty queue changes the
	 * fallback for an unknown handle to menu.error.
	 */
	private static ArrayList<JSONObject> activitiesQueue = null;
	/**
	 * Set by startActivityAtIndex so a replayed history entry is not appended a second time.
	 * loadActivity resets it after reading the first script row.
	 */
	private boolean _activityAlreadyInHistory;
	/**
	 * Accumulates tick time. updateVolume resets it and reads the stream volume once it reaches
	 * one second.
	 */
	private float _checkVolumeTimer;
	/**
	 * Non-null while an interrupted activity is saved. canResumeInterruptedActivity and
	 * interruptCurrentActivity both branch on it.
	 */
	private String _interruptedActivityID;
	private String _interruptedContentPack;
	private String _interruptedPackVersion;

	/**
	 * Connector of the interrupted activity, kept in its paused state until it is resumed by
	 * resumeAfterInterruption or aborted by one of the clearing methods.
	 */
	private JSConnector _pausedConnector;
	private String _pausedActivityHandle;
	private String _pausedActivityScript;
	private String _pausedTapEvent;

	private String _pausedJson;
	/**
	 * Set from the proximity sensor three seconds after its last change. isPhysicalToy falls back
	 * to it when the stored AppMode is neither 1 nor 2.
	 */
	private boolean _physicalToy;
	/**
	 * Volume percentages computed by checkForVolume, kept separately for the speaker and for a
	 * wired headset.
	 */
	private float _speakerVolume;
	private float _headphoneVolume;
	/** script text **/
	private String _activityScript;
	/**
	 * Raw json column of the activity row. Its "background" entry makes the view slide to a new
	 * background when the activity loads.
	 */
	private String _json;	
	/** question index **/
	private int _questionIndex;
	/** The current activity handle of the toy **/
	private String _currentHandle;
	/** The id of the activity that is running **/
	private String _activityID;
	/**
	 * The row's skipAction handle. skipActivity loads it, and the value "<ignore>" makes
	 * allowInterruption refuse.
	 */
	private String _tapEvent;
	/** true while the toy is waiting for 'tap to continue' **/
	private boolean _waitingForTap;
	/** true while the toy is waiting for the toy to be tossed **/
	private boolean _waitingForToss;
	/** true while the toy is reacting to a movement event **/
	private boolean _reacting;
	/** Timer that determines if the toy can be interrupted based on accelerometer input **/
	private float _reactionTimer;
	/** Timer to determine whether or not a bump event has occured **/
	private float _bumpTimer;
	/** true once the activity has been started **/
	private boolean _activityStarted;
	/**
	 * True while a friends (bump) session controls the toy. Reactions and new conversations are
	 * refused, and sleep or cleanup ends the conversation.
	 */
	private boolean _bumpActivityStarted;
	/**
	 * Set through canInterruptActivity; while true, allowInterruption returns false during a
	 * running activity.
	 */
	private boolean _ignoreInterruption;
	/**
	 * Set through handleAccelerometerInput; while true, movements trigger no reaction activity.
	 */
	private boolean _ignoreAccelerometerInput;
	private boolean _playingMusic;
	/**
	 * Copy of _playingMusic taken at interruption time. resumeAfterInterruption restarts the music
	 * when it is set.
	 */
	private boolean _pausedMusic;
	/**
	 * Marks that installAppSettings has changed the system brightness, so the change is made once
	 * and restoreCachedSettings undoes it once.
	 */
	private boolean _appSettings;
	/** true once audio of the current activity has played **/
	private boolean _audioPlayed;
	/**
	 * True between wakeUp and goToSleep. Loading handles, reactions and interruption saving all
	 * require it.
	 */
	private boolean _running;

	/**
	 * Set on the first wakeUp and never cleared here; isWokeUp reports it.
	 */
	private boolean _wokeUpOnce;
	/** The total amount of time that the toy has been in physical toy mode **/
	private double _toyTime;
	/** Elapsed time since activity was started **/
	private double _elapsedTimeFromStart;
	private SmartToyAudioPlayer _namePlayer;
	/**
	 * Handle chosen for after the current activity. loadNextActivity consumes it under the object
	 * lock and then clears it.
	 */
	private String _nextActivity;
	
	/**
	 * Static, so the last card handle survives instance changes. playCardHandle sets it before
	 * loading card.load.
	 */
	private static String _cardHandle = "";
	
	/** Variable used for keeping track off number of times activity cycled for bad data/activity **/
	private int _retryCount;
	/**
	 * Position in _playedActivitiesArray. addActivityToHistory moves it to the newest entry;
	 * rewind and skip forward move it through the list.
	 */
	private int _playedActivityIndex;
	/**
	 * Chooses the backward slide for the next loaded background. loadActivity resets it after one
	 * use.
	 */
	private boolean _rewinding;
	
	/** Array of played activity to be used for rewind and forward of the activity **/
	private ArrayList<PackActivityModel> _playedActivitiesArray;

	/**
	 * Read once by programRequestedSleep to choose between sleeping only on screen and putting the
	 * device to sleep, then reset to true.
	 */
	private boolean _shouldPutDeviceToSleep = true;
	
	/**
	 * Instantiates the class named by SmartToy.controllerType() by reflection, so the shared
	 * controller may be a subclass. If that fails the error is printed, null is returned, and the
	 * next call tries again.
	 */
	public static JavaScriptController program() {
		if (sharedInstance == null) {
			try {
				Class<?> programClass = Class.forName(SmartToy.controllerType());
				sharedInstance = (JavaScriptController) programClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sharedInstance;
	}

	@Override
	public void setup() {
		super.setup();
		_running = false;
		_playedActivitiesArray = new ArrayList<PackActivityModel>();
		_elapsedTimeFromStart = 0;
		if (_toyViewDelegate != null) {
			_toyViewDelegate.setBrightness(0.3f);
			_toyViewDelegate.animate("face.eyes.close");
		}

		_sleepTimer = 0.0f;

		// Same animation interval that wakeUp sets.
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().setAnimationInterval(0.05f);
		SmartToyAccelerometer.sharedInstance().setDelegate(this);
		_bumpEventTime = null;

		com.draletix.SmartToyFriends.sharedInstance().setListener(this);

		installAppSettings();
		SmartToyAudio.sharedAudioManager().registerForEvents(this);
		if (_toyViewDelegate != null) {
			if (!_toyViewDelegate.silentMode() && isPhysicalToy()) {
				SmartToyFriends.sharedInstance().startDetectingMovements();
			}
			else {
				SmartToyFriends.sharedInstance().stopDetectingMovements();
			}
		}
		if (SmartToyApplication.getInstance().isEmbeddedToy()) {
			SmartToyApplication.getInstance().runOnMainThread(new Runnable() {

				@Override
				public void run() {
					SmartToyBLEManager.sharedInstance().init();
				}
			});

			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {

				@Override
				public void run() {
					SmartToySocketIOManager.sharedInstance().connectToSocketIOServer();
				}
			});
		}
	}

	/**
	 * Reload the toy
	 */

	public void reload() {
		// Without a view delegate nothing happens. Otherwise it restores the app brightness
		// settings unless silent, switches accelerometer detection on non-embedded devices, and
		// then only logs each pack's status; no activity state is changed.
		if (_toyViewDelegate != null) {
			_sleepTimer = 0.0f;
			if (!_toyViewDelegate.silentMode()) {
				installAppSettings();
			}
			if (!SmartToyApplication.getInstance().isEmbeddedToy()) {
				if (!_toyViewDelegate.silentMode()) {
					SmartToyAccelerometer.sharedInstance().startDetectingMovements();
				}
				else {
					SmartToyAccelerometer.sharedInstance().stopDetectingMovements();
				}
			}
			// Log the state of each pack of the active profile
			Log.d("List of packs for active profile:");
			ArrayList<Pack> allPacksForProfile = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
			JSONObject jsObject = null;
			try {
				// The "ContentPacks" preference maps pack IDs to version strings. An empty or
				// unreadable value throws in org.json's parser, so it becomes an empty map.
				jsObject = new JSONObject(SmartToyUserPreferences.getString("ContentPacks", ""));
			} catch (JSONException e) {
				jsObject = new JSONObject();
				e.printStackTrace();
			}
			if (allPacksForProfile != null && allPacksForProfile.size() > 0) {
				for (int i=0;i<allPacksForProfile.size();i++) {
					Pack currentPack = allPacksForProfile.get(i);
					String contentPackId = currentPack.getPackID();
					if (!currentPack.isActivated()) {
						Log.d(contentPackId + " (" + currentPack.getName() + ") - Not activated");
					} else if (jsObject != null) {
						try {
							// Status per activated pack: the file manager's list lacks it but the
							// preference has it means downloaded but not listed yet; both lack it
							// means not downloaded; listed with a database file means ready;
							// listed without the file reports the preference version. getString
							// throws when the key is absent, which is caught and logs nothing for
							// that pack.
							if (TextUtils.isEmpty(SmartToyFileManager.contentPacks().optString(contentPackId))) {
								if (!TextUtils.isEmpty(jsObject.optString(contentPackId))) {
									Log.d(contentPackId + " (" + currentPack.getName() + ") - Pack downloaded but pack list hasn't updated yet");
								} else {
									Log.d(contentPackId + " (" + currentPack.getName() + ") - Not downloaded");
								}
							} else {
								String path = SmartToyFileManager.databasePathForPack(currentPack.getPackID(), currentPack.getVersionID());
								if (SmartToyFileManager.fileExist(path)) {
									Log.d(contentPackId + " (" + currentPack.getName() + ") - Ready!");
								} else {
									if (!TextUtils.isEmpty(jsObject.getString(contentPackId))) {
										Log.d(contentPackId + " (" + currentPack.getName() + ") - Earlier version available");
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				Log.d("No packs published for active profile.");
			}
		}
	}

	@Override
	public boolean isWaitingForTap() {
		return _waitingForTap;
	}

	/**
	 * On embedded toys, and only when interruption is allowed, the no-interaction sleep handler is
	 * refreshed before the flag is set. notifyApp also marks the connector's notification as
	 * complete.
	 */
	public void waitingForTap() {
		if (SmartToyApplication.getInstance().isEmbeddedToy() && allowInterruption()) {
			SmartToyNoInteractionManager.getInstance().updateSleepHandler();
		}
		_waitingForTap = true;
		notifyApp("WaitingForTap");
	}

	public void noWaitingForTap() {
		_waitingForTap = false;
		notifyApp("NotWaitingForTap");
	}

	public boolean isWaitingForToss() {
		return _waitingForToss;
	}

	public void waitingForToss() {
		_waitingForToss = true;
	}

	public void noWaitingForToss() {
		_waitingForToss = false;
	}

	/**
	 * A sleeping toy always allows interruption. A running one refuses while the script has
	 * disabled it, while the skip action is "<ignore>", while no activity ID is set, or while a
	 * load is in progress.
	 */
	public boolean allowInterruption() {
		if (!_running) {
			return true;
		}
		if (_ignoreInterruption || (_tapEvent != null && _tapEvent.compareTo("<ignore>") == 0) || _activityID == null || _loadingActivity) {
			return false;
		}
		return true;
	}

	/**
	 * Jumps to the activity's own skipAction handle, or to menu when it has none. Listening is
	 * aborted first so recognition does not outlive the activity.
	 */
	public void skipActivity() {
		if (allowInterruption() == true) {
			// stop any audio recognition that is running.
			SmartToyAudio.sharedAudioManager().abortListening();

			if (_tapEvent != null) {
				loadActivity(_tapEvent);
			}
			else {
				loadActivity("menu");
			}
		}
	}

	/**
	 * Locked so it cannot interleave with loadNextActivity, which holds the same lock and calls
	 * back here to clear the value.
	 */
	public void setNextActivity(String nextActivity) {
		synchronized (this) {
			_nextActivity = nextActivity;
		}
	}

	/**
	 * Records completion once per activity and profile. The server call runs only the first time,
	 * on the executor, with the IDs captured before queuing. The question index is saved on every
	 * call so milestones can continue from it.
	 */
	public void logActivityCompletion() {
		if (_activityID != null) {
			// log the state of the question index to fill in the milestones
			SmartToyUserDefaults.put(String.format("PlaythroughQuestionIndex_ForPack%s", _activeContentPack), Integer.toString(_questionIndex));
			// With a null _activityID nothing is written at all; the pack part of the index key
			// above comes from _activeContentPack as formatted.
			String key = String.format("ActivityCompleted_%s_%s", _activityID, SmartToyProfiles.activeProfileID());
			boolean completed = SmartToyUserDefaults.getBooleanValue(key);
			if (!completed) {
				SmartToyUserDefaults.put(key, Boolean.toString(true));
				SmartToyUserDefaults.synchronize();
				// Taken now: by the time the executor runs, the next load or a sleep may have changed them.
				final String activityID = _activityID;
				final String profileID = SmartToyProfiles.activeProfileID();
				SmartToyApplication.getInstance().runOnExecutor(new Runnable() {

					@Override
					public void run() {
						SmartToyServer.completeActivity(activityID, profileID);			
					}
				});
			}
		}
	}

	/**
	 * Called from checkForWake when the connector reports its script finished. Without a next
	 * handle it returns to menu.
	 */
	public void loadNextActivity() {
		synchronized (this) {
			if (_nextActivity == null) {
				loadActivity("menu");
			}
			else {
				logActivityCompletion();
				// Drops history entries after the current index so the new activity follows it.
				// Example: size 5 and index 2 removes entries 4 and 3, leaving 0 to 2.
				int maxIndex = _playedActivitiesArray.size() - 1;
				if (_playedActivityIndex < maxIndex) {
					for (int i = maxIndex; i >= _playedActivityIndex + 1; i--) {
						_playedActivitiesArray.remove(i);
					}
				}
				// The next handle is cleared even when this load is refused and returns false.
				loadActivity(_nextActivity);
				setNextActivity(null);
			}
		}
	}

	/**
	 * Returns false for an empty or "null" handle, for any handle but wake in silent mode, while
	 * asleep, or during another load; otherwise true, even when nothing was found. Builds a
	 * pack-to-version map, finds matching IDs, keeps unvisited ones and loads the highest scored
	 * by ID.
	 */
	public boolean loadActivity(String nextActivity) {
		if (TextUtils.isEmpty(nextActivity) || nextActivity.equals("null")) {
			return false;
		}
		// wake is the only handle that silent mode still loads.
		if (nextActivity.compareTo("wake") != 0 && _toyViewDelegate.silentMode()) {
			return false;
		}
		if (!_running) {
			return false;
		}
		if (_loadingActivity) {
			return false;
		}

		// Stored before the search so say() can retry the same handle and history code can test
		// it.
		_currentHandle = nextActivity;
		if (_currentHandle.compareTo("menu.checkForSkip") == 0) {
			// This handle tells the scoring manager that the running activity was cut short.
			ActivityScoringManager.sharedInstance().markInterruptedActivity();
		}
		// guard against loading two activities at once.  The changeover from one activity to another should be seamless
		_loadingActivity = true;

		// Version chosen per activated profile pack: listed with its database file uses the
		// profile's version; listed without the file uses the preference version if it is not
		// empty; not listed but in the preference uses that version; otherwise the pack is
		// skipped.
		JSONObject jsObject = new JSONObject();
		ArrayList<Pack> allPacksForProfile = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
		JSONObject contentPacksObj = null;
		try {
			contentPacksObj = new JSONObject(SmartToyUserPreferences.getString("ContentPacks", ""));
		} catch (JSONException e1) {
			contentPacksObj = new JSONObject();
			e1.printStackTrace();
		}
		if (allPacksForProfile != null && allPacksForProfile.size() > 0) {
			for (int i=0;i<allPacksForProfile.size();i++) {
				Pack currentPack = allPacksForProfile.get(i);
				String contentPackId = currentPack.getPackID();
				if (currentPack.isActivated()) {
					try {
						if (TextUtils.isEmpty(SmartToyFileManager.contentPacks().optString(contentPackId))) {
							if (!TextUtils.isEmpty(contentPacksObj.optString(contentPackId))) {
								jsObject.put(contentPackId, contentPacksObj.getString(contentPackId));
							} else {
								Log.d("Pack not downloaded: " + contentPackId);
							}
						} else {
							String path = SmartToyFileManager.databasePathForPack(currentPack.getPackID(), currentPack.getVersionID());
							if (SmartToyFileManager.fileExist(path)) {
								jsObject.put(currentPack.getPackID(), currentPack.getVersionID());
							} else {
								// getString throws for a key the preference lacks; the exception
								// is caught and the pack is skipped.
								if (!TextUtils.isEmpty(contentPacksObj.getString(contentPackId))) {
									jsObject.put(contentPackId, contentPacksObj.optString(contentPackId));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The bundled default packs hold the handles the engine itself loads (wake, menu, the
			// reactions): they are searched whether or not the profile's list names them.
			for (Pack defaultPack : SmartToyFileManager.getDefaultPacks()) {
				String defaultVersion = SmartToyFileManager.contentPacks().optString(defaultPack.getPackID());
				try {
					if (!jsObject.has(defaultPack.getPackID()) && !TextUtils.isEmpty(defaultVersion)) {
						jsObject.put(defaultPack.getPackID(), defaultVersion);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// With no packs for the profile, every pack named in the preference is searched.
			jsObject = contentPacksObj;
		}
		
		HashMap<String, String> activityIDsDictionary = this.searchForActivityIds(nextActivity, jsObject);
		// When nothing matches, a running bump session is ended with an error message before
		// falling back.
		if (activityIDsDictionary.size() == 0) {
			Log.d("Activity not found: " + nextActivity);
			if (_bumpActivityStarted) {
				// Disconnect
				handleBumpScriptError();
			}
			// Cleared before the fallback load below, which would otherwise be refused as a second
			// concurrent load.
			_loadingActivity = false;

			if (SmartToyApplication.getInstance().isEmbeddedToy()) {

				// On embedded toys a pending queue falls back to menu.error. Otherwise the
				// fallback is menu, except when menu itself was missing, which stops the
				// recursion.
				if (activitiesQueue != null && !activitiesQueue.isEmpty()) {
					loadActivity("menu.error");
				}
				else if (!nextActivity.equals("menu")) {
					loadActivity("menu");
				}					
			}
			else {
				if (!nextActivity.equals("menu")) {
					loadActivity("menu");
				}
			}

			return true;
		}
		// Keeps IDs not yet visited by this profile. Example: candidates A, B and C with A and B
		// visited leaves only C.
		HashMap<String, String> idsToRun = new HashMap<String, String>();
		for (String tempID : activityIDsDictionary.keySet()) {
			if (SmartToyUserDefaults.getBooleanValue(String.format("ActivityVisited_%s_%s", tempID, SmartToyProfiles.activeProfileID())) == false) {
				idsToRun.put(tempID, activityIDsDictionary.get(tempID));
			}
		}
		// if they've all been visited, reset the list
		if (idsToRun.size() == 0) {
			// When every candidate has been visited, their flags are reset to false and all of
			// them become candidates again, so the cycle restarts.
			for (String tempID : activityIDsDictionary.keySet()) {
				SmartToyUserDefaults.put(String.format("ActivityVisited_%s_%s", tempID, SmartToyProfiles.activeProfileID()), Boolean.toString(false));
				idsToRun.put(tempID, activityIDsDictionary.get(tempID));
			}
		}
		SmartToyUserDefaults.synchronize();
		// Starts from the first ID's average score, or 0 without one. It then takes any strictly
		// higher score and stops once the best reaches 1.0. Example: 0.4 then 1.0 then 2.0 picks
		// the second and never looks at the third. Order follows HashMap iteration.
		if (idsToRun.size() > 0) {
			// grab the 'average score' for each activity and pick the one that has the highest score
			HashMap<String, String> scoresDict = ActivityScoringManager.sharedInstance().averageActivityScores();

			// Without any scores the first ID in iteration order is used.
			String[] activityIDBuffer = new String[idsToRun.keySet().size()];
			String[] activityIDs = idsToRun.keySet().toArray(activityIDBuffer);
			int activityToRunIndex = 0;
			float activityMinScore = 0.0f;
			if (scoresDict != null && scoresDict.size() > 0) {
				String tempObject = scoresDict.get(activityIDs[activityToRunIndex]);
				if (tempObject != null) {
					activityMinScore = Float.parseFloat(tempObject);
				}
				for (int i=1;i<activityIDs.length;i++) {
					if (activityMinScore >= 1.0f) {
						break;
					}
					else if (activityIDs[i] != null) {
						tempObject = scoresDict.get(activityIDs[i]);
						float scoreForActivity = 0.0f;
						if (tempObject != null) {
							scoreForActivity = Float.parseFloat(tempObject);
						}
						if (scoreForActivity > activityMinScore) {
							activityMinScore = scoreForActivity;
							activityToRunIndex = i;
						}
					}
				}
			}
			String activityToLoad = activityIDs[activityToRunIndex];
			String activeContentPack = idsToRun.get(activityToLoad);
			// The version comes from the same map built above, keyed by the chosen activity's
			// pack.
			loadActivity(activityToLoad, activeContentPack, jsObject.optString(activeContentPack));
		}
		// The script thread started by the load may still be running after this flag clears.
		_loadingActivity = false;

		return true;
	}

	/**
	 * Queries each pack in the map for rows whose handle equals the given handle, mapping activity
	 * ID to pack. An ID found in a later pack overwrites the earlier pack. Failures in one pack
	 * are printed and the others are still searched.
	 */
	private HashMap<String, String> searchForActivityIds(String handle, JSONObject jsObject) {
		String[] currActivityHandles = null;
		HashMap<String, String> activityIDsDictionary = new HashMap<String, String>();
		try {
			Context context = SmartToyApplication.getInstance().getApplicationContext();
			ContentResolver resolver = context.getContentResolver();
			String[] projections = new String[] { "id", "handle" };
			for (int i =0 ;i<jsObject.length(); i++) {
				String activeContentPack = jsObject.names().optString(i);
				String activePackVersion = jsObject.optString(activeContentPack);
				Cursor cursor = resolver.query(buildUriForActivities(activeContentPack, activePackVersion), projections, "handle = ?", new String[]{handle}, null);
				if (cursor != null) {
					try {										
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {

							String activityHandlesPack = cursor.getString(cursor.getColumnIndex("handle"));
							currActivityHandles = null;
							// The split result is only tested for null, so any row with a non-null
							// handle and ID is kept.
							if (activityHandlesPack != null) {
								currActivityHandles = activityHandlesPack.split(",");
							}				

							if (currActivityHandles != null) {
								String activityId = cursor.getString(cursor.getColumnIndex("id"));
								if (activityId != null) {
									activityIDsDictionary.put(activityId, activeContentPack);
								}
							}
							cursor.moveToNext();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						cursor.close();
					}
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();

		}
		return activityIDsDictionary ;
	}


	/**
	 * Uses the version the file manager currently lists for the pack; the friends session calls
	 * this with pack "5".
	 */
	public boolean loadActivity(String activityID, String activeContentPack) {
		return loadActivity(activityID, activeContentPack, SmartToyFileManager.contentPacks().optString(activeContentPack));
	}

	/**
	 * Records the scoring start, stops the current activity, marks this ID visited, reads the
	 * first script row and starts its script on a new thread. Always returns true; when no row is
	 * read, activityNotFound falls back to menu.
	 */
	public boolean loadActivity(String activityID, String activeContentPack, String activePackVersion) {
		ActivityScoringManager.sharedInstance().activityStarted(activityID);
		// clear out the current script
		stopCurrentActivity();

		Context context = SmartToyApplication.getInstance().getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		// Set only after stopCurrentActivity, which nulls the ID, pack and version when a script
		// was running.
		_activityID = activityID;
		_activeContentPack = activeContentPack;
		_activePackVersion = activePackVersion;

		// store which activity has been visited.  This way we can cycle through all the activities before we repeat one.
		SmartToyUserDefaults.put(String.format("ActivityVisited_%s_%s", _activityID, SmartToyProfiles.activeProfileID()), Boolean.toString(true));
		// The visited flag makes later handle loads cycle through sibling activities before
		// repeating one.
		SmartToyUserDefaults.synchronize();
		boolean activityFound = false;
		try {
			String[] projections = new String[] {"script", "skipAction", "json"};
			// A non-numeric ID throws in Long.valueOf. That exception is caught below, and the
			// load ends as not found.
			Cursor cursor = resolver.query(buildUriForScripts(Long.valueOf(_activityID), _activeContentPack, _activePackVersion), projections, null, null, null);
			try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Replays and handles listed by shouldIgnoreCurrentHandle are not recorded. Others
				// are appended on the executor after kDelayRecordingHistory, with the model
				// capturing the fields now.
				if (!_activityAlreadyInHistory && !shouldIgnoreCurrentHandle()) {
					final PackActivityModel model = new PackActivityModel();
					model._activityID = _activityID;
					model._activeContentPack = _activeContentPack;
					model._activePackVersion = _activePackVersion;
					SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {

						@Override
						public void run() {
							addActivityToHistory(model);			
						}
					}, kDelayRecordingHistory);
				}
				activityFound = true;
				_activityScript = cursor.getString(cursor.getColumnIndex("script"));
				try {
					// Without a readable skipAction value the activity becomes uninterruptible
					// through the "<ignore>" marker.
					_tapEvent = cursor.getString(cursor.getColumnIndex("skipAction"));
				} catch (Exception ex) {
					ex.printStackTrace();
					_tapEvent = "<ignore>";
				}
				// Reset so the next fresh load records history again, and so rewind's five-second
				// test starts from zero.
				_activityAlreadyInHistory = false;
				_elapsedTimeFromStart = 0;
				// Now we must load the json for the activity
				int jsonColumnIndex = cursor.getColumnIndex("json");
				// A JSON column is optional; when present, a non-empty background makes the view
				// slide in a direction chosen by _rewinding.
				if (jsonColumnIndex > -1) {
					_json = cursor.getString(jsonColumnIndex);
					// NOTE: checking that JSON string isn't null.
					if (_json != null && _json.length() > 0) {
						JSONObject jsonDictionary = new JSONObject(_json);
						if (jsonDictionary != null) {
							String bg = jsonDictionary.optString("background");
							if (bg != null && bg.length() > 0) {
								if (_rewinding) {
									_toyViewDelegate.notifyView("SlideBGBackward:" + bg);
								}
								else {
									_toyViewDelegate.notifyView("SlideBGForward:" + bg);
								}
							}
						}
					}
				}
				// _rewinding applies to this one load only.
				_rewinding = false;
				SmartToyAudio.sharedAudioManager().initSpeechRecogniser();
				// Runs the script off the calling thread. evaluateActivityScript checks that the
				// text is still current, so a newer load that replaced _activityScript first makes
				// this thread return without running.
				if (!TextUtils.isEmpty(_activityScript)) {
					Thread th = new Thread() {

						@Override
						public void run() {
							try {
								Log.e("Eval Thread => " + Thread.currentThread().getName());
								evaluateActivityScript(_activityScript);								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};
					th.start();
				}
				// Only the first row is used.
				break;
			}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!activityFound) {
			activityNotFound();
		}
		return true;
	}

	public void activityNotFound() {
		// The menu load is still subject to every guard of the handle loader, so it may be
		// refused.
		loadActivity("menu");
	}

	public void runOnExecutor(Runnable r) {
		try {
			SmartToyApplication.getInstance().runOnExecutor(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Under the lock it refuses to run when asleep, before the activity phase has started, or when
	 * the text is no longer the current script. It then destroys the old connector and installs a
	 * new one. The rest runs outside the lock.
	 */
	public void evaluateActivityScript(String activityScript) {
		JSConnector connector;
		synchronized (this) {
			if (!_running || !_activityStarted || _activityScript == null) {
				return;
			}
			if (activityScript == null || !activityScript.equals(_activityScript)) {
				return;
			}
			clearConnector();
			connector = new JSConnector();
			_jsConnector = connector;
		}
		String script = activityScript;
		// The script is embedded in a single-quoted run argument, so quotes become double quotes
		// and line breaks become spaces. Example: say('hi') followed by a newline becomes
		// say("hi") followed by a space.
		script = script.replace("'", "\"");
		script = script.replace("\r", " ");
		script = script.replace("\n", " ");

		Log.d(script);
		try {
			// The library text comes first and the run call is appended to it; a null library runs
			// nothing.
			String finalScript = connector.loadJSLibrary();

			if(finalScript!=null){
				StringBuffer fScript = new StringBuffer(finalScript);
				fScript.append(" run('"+script+"');");

				connector.runJS(fScript.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public JSConnector getPausedJSConnector() {
		return _pausedConnector;
	}

	/**
	 * Per-frame driver. It counts down the bump and reaction timers, tracks time in physical mode,
	 * checks volume, handles wake and next-activity transitions, counts sleep time and applies a
	 * pending proximity switch.
	 */
	@Override
	public void tick(float dt)
	{
		if (_bumpTimer > 0.0f) {
			_bumpTimer -= dt;
		}
		// _toyTime resets to zero whenever the toy leaves physical mode; allowScreenRotation reads
		// it.
		if (_physicalToy) {
			_toyTime += dt;
		}
		else {
			_toyTime = 0;
		}			
		_elapsedTimeFromStart += dt;
		updateVolume(dt);
		updateMovementHandler(dt);
		checkForWake(dt);
		checkForIdle(dt);

		// switch the physical toy mode 3 seconds after the last proximity change
		if (_proximityModeSwitchTimer > 0 && (System.nanoTime() - _proximityModeSwitchTimer) > 3000000000L) {
			// 3,000,000,000 ns is three seconds since the last sensor change; zeroing the timer
			// makes the switch happen once.
			_proximityModeSwitchTimer = 0;
			setPhysicalToy(_proximityModeNear);
		}
	}

	/**
	 * Starts the activity phase once per wake, or loads the next activity when the connector's
	 * script has ended. On non-parent devices each call schedules another tick(1) on the executor
	 * after 1.0, so ticks keep coming with a step of 1.
	 */
	public void checkForWake(float dt) {
		// NOTE: 
		// For the parent, the wake activity only starts once the brightness
		// of the face has reached brightness level 0.72f
		if (_toyViewDelegate != null) {
			if (_running && !_activityStarted) {
				// A parent device with adjustable brightness waits until the face reaches 0.72;
				// others start at once. Silent mode only shows the normal face instead of loading
				// wake.
				if (!SmartToyApplication.getInstance().isParent() || !_toyViewDelegate.canSetBrightness() || _toyViewDelegate.getBrightness() >= 0.72f) {
					_activityStarted = true;
					if (_toyViewDelegate.silentMode()) {
						_toyViewDelegate.animate("face.normal");
					} else {
						loadActivityOnStart();
					}
				}
			} else if (_running && _activityStarted && !_loadingActivity) {
				// A finished script alone is not enough: the connector must also report that it is
				// no longer running.
				if ((_jsConnector != null && _jsConnector.scriptFinished() && !_jsConnector.isRunning())) {
					Log.e("_running = %b, _activityStarted = %b, !_loadingActivity = %b, _jsConnector == null = %b, _jsConnector.scriptFinished() = %b, !_jsConnector.isRunning() = %b", _running, _activityStarted, !_loadingActivity, _jsConnector == null, _jsConnector.scriptFinished(), !_jsConnector.isRunning());
					loadNextActivity();
				}
			}

			if (!SmartToyApplication.getInstance().isParent()) {
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {

					@Override
					public void run() {
						tick(1);
					}
				}, 1.0f);
			}
		}			
	}

	public void loadActivityOnStart() {
		loadActivity("wake");
	}

	/**
	 * Checks volume about once per second. Example: ticks of 0.05 check on every twentieth tick.
	 */
	private void updateVolume(float dt) {
		_checkVolumeTimer += dt;
		if (_checkVolumeTimer != -1 && _checkVolumeTimer >= 1) {
			_checkVolumeTimer = 0.0f;
			checkForVolume();
		}
	}

	private void updateMovementHandler(float dt) {
		if (_reactionTimer > 0.0f) {
			_reactionTimer -= dt;
		}
	}

	/**
	 * Counts sleep time only while asleep, and stops counting once it reaches kSleepTime minus
	 * 300.
	 */
	private void checkForIdle(float dt) {
		if (!_running) {
			if (_sleepTimer < kSleepTime - 300.0f) {
				_sleepTimer += dt;
				if (_sleepTimer >= kSleepTime - 300.0f) {

				}
			}
		}
	}

	/**
	 * The listening indicator is shown only on non-parent devices, and never while the handle is
	 * newActivity.
	 */
	@Override
	public void recognitionStarted() {
		if (!SmartToyApplication.getInstance().isParent()) {
			if (_toyViewDelegate != null && _currentHandle != null && !_currentHandle.equalsIgnoreCase("newActivity")) {
				_toyViewDelegate.showListeningIndicator();
			}
		}
	}

	@Override
	public void recognitionStopped() {
		if (!SmartToyApplication.getInstance().isParent()) {
			if (_toyViewDelegate != null && _currentHandle != null && !_currentHandle.equalsIgnoreCase("newActivity")) {
				_toyViewDelegate.hideListeningIndicator();
			}
		}
	}

	public void startListening(ArrayList<String> replies) {
		SmartToyAudio.sharedAudioManager().startListening(replies);
	}

	public void stopListening() {
		recognitionStopped();
		SmartToyAudio.sharedAudioManager().abortListening();
	}

	/**
	 * Completion is logged before the handle is sent to the friend device, while this activity's
	 * ID is still set.
	 */
	public void friendGoesNext(String nextActivity) {
		// Take of the record the fact that the player has moved on.
		logActivityCompletion();
		SmartToyFriends friendsObject = com.draletix.SmartToyFriends.sharedInstance();
		friendsObject.sendActivityScriptName(nextActivity);
	}

	/**
	 * The first interruption saves and pauses the running activity. While one is already saved,
	 * the current activity is stopped instead, so the saved one stays the one to resume.
	 */
	public void interruptCurrentActivity() {
		if (_running) {
			// With no saved ID, clearing first aborts any leftover paused connector whose handle
			// differs, then the new snapshot is taken.
			if (_interruptedActivityID == null) {
				clearInterruptedStatus();
				storeActivityStatusOnInterrupt();
				pauseCurrentActivity();
			} else {
				stopCurrentActivity();
			}
		}
	}

	/**
	 * Resumes the paused connector and then aborts it before dropping all interruption data;
	 * goToSleep calls this.
	 */
	public void abortAndClearInterruptedStatus() {
		if (_pausedConnector != null) {
			_pausedConnector.resume();
			_pausedConnector.abort();
		}
		clearInterruptedStatus();
	}

	public void setRunning(boolean running) {
		_running = running;
	}

	public void setActivityStarted(boolean started) {
		_activityStarted = started;
	}

	/**
	 * Must run before pauseCurrentActivity, which nulls every field copied here.
	 */
	public void storeActivityStatusOnInterrupt() {
		_interruptedContentPack = _activeContentPack;
		_interruptedActivityID = _activityID;
		_interruptedPackVersion = _activePackVersion;
		_pausedConnector = _jsConnector;
		_pausedMusic = _playingMusic;
		_pausedActivityHandle = _currentHandle;
		_pausedActivityScript = _activityScript;
		_pausedTapEvent = _tapEvent;
		_pausedJson = _json;
	}

	/**
	 * Only the saved activity ID decides whether a resume is possible.
	 */
	public boolean canResumeInterruptedActivity() {
		if (_interruptedActivityID == null) {
			return false;
		}
		return true;
	}

	/**
	 * Ends any bump session and logs completion of the interrupting activity while its fields are
	 * still current. It then restores and resumes the saved activity, or sleeps when none is
	 * saved.
	 */
	public void resumeAfterInterruption() {
		if (_bumpActivityStarted) {
			_bumpActivityStarted = false;
			SmartToyFriends.sharedInstance().endActivitySession();
		}
		logActivityCompletion();		
		if (!TextUtils.isEmpty(_interruptedActivityID)) {
			restoreActivityStatusFromInterrupt();
			if (_pausedMusic) {
				playMusic();
			}
			// Audio paused at interruption continues from where it stopped.
			SmartToyAudio.sharedAudioManager().resumePausedAudio();
			if (_jsConnector != null) {
				_jsConnector.resume();
			}
			// After the restore, _currentHandle is the same string object as
			// _pausedActivityHandle, so clearing does not abort the connector just resumed.
			clearInterruptedStatus();
		}
		else {
			goToSleep(true, false);
		}
	}

	/**
	 * Moves the saved snapshot, connector included, back into the live fields and clears the
	 * paused flag; the saved fields themselves are left for clearInterruptedStatus.
	 */
	public void restoreActivityStatusFromInterrupt(){
		_activityID = _interruptedActivityID;
		_activeContentPack = _interruptedContentPack;
		_activePackVersion = _interruptedPackVersion;
		_currentHandle = _pausedActivityHandle;
		_activityScript = _pausedActivityScript;
		_tapEvent = _pausedTapEvent;
		_jsConnector = _pausedConnector;
		_json = _pausedJson;
		_pausedJson = null;
		_paused = false;
	}

	public void checkForInterruption() {
		if (!SmartToyApplication.getInstance().isParent()) {
			if (_toyViewDelegate!=null){
				_toyViewDelegate.checkForInterruption();
			}
		}
	}

	/**
	 * Acts only when a script is loaded.
	 */
	private void pauseCurrentActivity() {		
		_paused = true;
		SmartToyAudio.sharedAudioManager().abortListening();
		// make sure any JS script that is running has been stopped.  This will be resumed when appropriate through the JSConnector
		if (!TextUtils.isEmpty(_activityScript)) {
			// The connector reference stays only in _pausedConnector. Audio, speech and animation
			// callbacks go to _jsConnector, so they stop reaching the script until it is restored.
			synchronized (this) {
				stopMusicIfPlaying();				
				if (_jsConnector != null) {
					_jsConnector.pause();
				}
				clearConnector();
				if (_running) {
					if (_playingMusic) {
						_playingMusic = false;
					}
					_toyViewDelegate.animate("face.normal");
					// Audio is paused rather than stopped so resumePausedAudio can continue it
					// later.
					SmartToyAudio.sharedAudioManager().pauseAllAudio();
					SmartToyAudio.sharedAudioManager().abortListening();
					recognitionStopped();
				}
				_ignoreInterruption = false;
				_reacting = false;
				_waitingForTap = false;
				_audioPlayed = false;
				_waitingForToss = false;
				_questionIndex = 0;
				clearActivityScript();
				clearJson();
				clearTapEvent();
				clearActivityID();
			}
		}
	}

	public boolean isPaused() {
		return _paused;
	}

	/**
	 * Same reset as pausing, but audio is stopped and the connector aborted, so nothing can
	 * resume. With no script loaded only listening is aborted and the activity fields stay.
	 */
	public void stopCurrentActivity() {		
		SmartToyAudio.sharedAudioManager().abortListening();
		// make sure any JS script that is running has been stopped.
		if (!TextUtils.isEmpty(_activityScript)) {
			synchronized (this) {
				stopMusicIfPlaying();

				if (_running) {
					if (_playingMusic) {
						_playingMusic = false;
					}
					_toyViewDelegate.animate("face.normal");
					SmartToyAudio.sharedAudioManager().stopAudio();
					SmartToyAudio.sharedAudioManager().abortListening();
					recognitionStopped();
				}
				_ignoreInterruption = false;
				_reacting = false;
				_waitingForTap = false;
				_audioPlayed = false;
				_waitingForToss = false;
				_questionIndex = 0;
				// Aborted before the fields are cleared and before clearConnector destroys its
				// context.
				if (_jsConnector != null) {
					_jsConnector.abort();
				}
				clearActivityScript();
				clearJson();
				clearTapEvent();
				clearActivityID();
				clearConnector();
			}
		}
	}

	public void canInterruptActivity(boolean canInterrupt) {
		_ignoreInterruption = !canInterrupt;
	}

	public void handleAccelerometerInput(boolean handleAccelerometer) {
		_ignoreAccelerometerInput = !handleAccelerometer;
	}

	/**
	 * Clearing _activityStarted is left to others. checkForWake loads wake on a later tick because
	 * sleep cleared that flag.
	 */
	public void wakeUp() {
		SmartToyAudio.sharedAudioManager().stopAudio();
		if (!_running) {
			if (_toyViewDelegate != null) {
				_toyViewDelegate.hideInsertText();
			}
		}
		_running = true;
		_wokeUpOnce = true;
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().setAnimationInterval(0.05f);
		animate("face.normal");
	}

	/**
	 * Plays a line from the active pack. A missing file before any audio has played, in an
	 * interruptible activity, reloads the same handle to find a sibling activity with its audio.
	 */
	public void say(String audioFile, int audioOffset) {
		if (!SmartToyAudio.sharedAudioManager().playAudio(audioFile, _activeContentPack, _activePackVersion, audioOffset)) {
			if (!_audioPlayed && allowInterruption()) {
				// Allows 31 retries: a count of 30 still retries and becomes 31, and the next
				// failure resets the count and skips.
				if (_retryCount <= 30) {
					Log.d("Try to reload the handle to find an activity of the same type that isn't missing audio");
					_retryCount++;
					loadActivity(_currentHandle);
				}
				else {
					Log.d("Tried several times and couldn't find an activity with this handle, skipping activity.");
					_retryCount = 0;
					skipActivity();
				}
			}
			else {
				// Once audio has played, or when interruption is refused, the script is told the
				// file was missing instead.
				if (_jsConnector != null) {
					_jsConnector.audioWasMissing();
				}
			}
		}
		else {
			// A successful play resets the retry count.
			_retryCount = 0;
			_audioPlayed = true;
		}
	}

	public void playEffect(String audioFile) {
		SmartToyAudio.sharedAudioManager().playEffect(audioFile, _activeContentPack, _activePackVersion);
	}

	public void playBackgroundEffect(String audioFile) {
		SmartToyAudio.sharedAudioManager().playBackgroundEffect(audioFile, _activeContentPack, _activePackVersion);
	}

	/**
	 * Embedded toys use the toy's profile name and other devices the active profile's name.
	 * Without a player the script is told the audio is complete so it does not wait.
	 */
	public void sayName() {
		if (isNameAvailable()) {
			_namePlayer = null;

			if (SmartToyApplication.getInstance().isEmbeddedToy()) {
				_namePlayer = SmartToyAudio.sharedAudioManager().createPlayerFromFile(SmartToyFileManager.pathForNameAudio(Profile.getProfileNameForToy()));
			}
			else {
				Profile profile = SmartToyProfiles.activeProfile();
				if (profile != null) {
					_namePlayer = SmartToyAudio.sharedAudioManager().createPlayerFromFile(SmartToyFileManager.pathForNameAudio(profile.getName()));
				}
			}
		}
		if (_namePlayer != null) {
			SmartToyAudio.sharedAudioManager().playAudioFromPlayer(_namePlayer);
		}
		else {
			if (_jsConnector != null) {
				_jsConnector.setAudioComplete(true);
			}
		}
	}

	/**
	 * True only when the file manager returns a non-empty name audio path for the relevant name.
	 */
	public boolean isNameAvailable() {
		boolean isNameAvailable = false;
		if (SmartToyApplication.getInstance().isEmbeddedToy()) {
			if (!TextUtils.isEmpty(SmartToyFileManager.pathForNameAudio(Profile.getProfileNameForToy()))) {
				isNameAvailable = true;
			}
		} else {
			Profile profile = SmartToyProfiles.activeProfile();
			if (profile != null) {
				if (!TextUtils.isEmpty(SmartToyFileManager.pathForNameAudio(profile.getName()))) {
					isNameAvailable = true;
				}
			}
		}
		return isNameAvailable;
	}

	public boolean isWokeUp() {
		return _wokeUpOnce;
	}

	public void animate(String animationType) {
		if (_toyViewDelegate != null) {
			_toyViewDelegate.animate(animationType);
		}
	}

	public void stopAnimation() {
		if (_toyViewDelegate != null) {
			_toyViewDelegate.stopAnimation();
		}
	}

	/**
	 * Called from the animation class to tell the JSConnector that the animation has finished
	 */
	@Override
	public void animationComplete() {
		if (_jsConnector != null) {
			_jsConnector.setAnimationComplete(true);
		}
	}

	private void stopMusicIfPlaying() {
		SmartToyAudio.sharedAudioManager().stopMusic();		
		_playingMusic = false;
	}

	/**
	 * Adds delta, which may be negative, to the profile's coins. In physical mode it also
	 * accumulates a per-profile CoinsEarnedInToy count; a null delta throws on unboxing.
	 */
	public void awardCoins(Integer delta) {
		SmartToyProfiles.modifyCoinsOfActiveProfile(delta);
		if (isPhysicalToy()) {
			if (SmartToyProfiles.activeProfile() != null) {
				String key = String.format("%s_%s", "CoinsEarnedInToy", SmartToyProfiles.activeProfileID());
				int coinsEarnedInToy = SmartToyUserPreferences.getInt(key, 0);
				coinsEarnedInToy += delta;
				SmartToyUserPreferences.putInt(key, coinsEarnedInToy);
			}
		}
	}

	/**
	 * Parent devices, and a missing view delegate, neither forward the message nor mark the
	 * connector's notification complete.
	 */
	public void notifyApp(String message) {
		if (!SmartToyApplication.getInstance().isParent()) {
			if (_toyViewDelegate != null) {
				_toyViewDelegate.notifyView(message);
				if (_jsConnector != null) {
					_jsConnector.setNotifyAppComplete();
				}
			}
		}
	}

	/**
	 * The question index is loaded from the stored index of the pack on first use and then
	 * incremented. Example: a stored 4 makes the first answer key "5". Responses persist locally
	 * until a playthrough exists; an unreadable stored JSON throws.
	 */
	public void logMilestone(int answer) throws JSONException {
		if (_questionIndex == 0) {
			_questionIndex = SmartToyUserDefaults.getIntValue(String.format("PlaythroughQuestionIndex_ForPack%s", _activeContentPack));
		}
		_questionIndex++;
		String playthroughResponsesKey = String.format("PlayThroughResponses_ForPack%s", _activeContentPack);
		// Retrieve existing Playthroughs
		String storedResponses = SmartToyUserDefaults.getStringValue(playthroughResponsesKey);
		// Stored responses map question number strings to answer strings.
		JSONObject playthroughResponses = TextUtils.isEmpty(storedResponses) ? new JSONObject() : new JSONObject(storedResponses);
		playthroughResponses.put(Integer.toString(_questionIndex), Integer.toString(answer));
		// Save new playthrough responses to persist milestone
		SmartToyUserDefaults.put(playthroughResponsesKey, playthroughResponses.toString());

		// Start Playthroughs
		String activePlaythroughID = SmartToyUserDefaults.getStringValue(String.format("PlayThroughID_ForPack%s", _activeContentPack));
		// Without a playthrough ID one is started on the server on the calling thread. Each stored
		// response is then uploaded and removed after success, and the first failed upload stops
		// the loop, keeping the rest.
		if (TextUtils.isEmpty(activePlaythroughID)) {
			String responseForKey;
			activePlaythroughID = SmartToyServer.startPlaythrough(_activeContentPack, SmartToyProfiles.activeProfileID());
			if (!TextUtils.isEmpty(activePlaythroughID)) {
				SmartToyUserDefaults.put(String.format("PlayThroughID_ForPack%s", _activeContentPack), activePlaythroughID);
				for (int i=0; i<playthroughResponses.length(); i++) {
					responseForKey = playthroughResponses.names().optString(i);
					// make a call out to save the responses
					if (!SmartToyServer.updatePlaythrough(activePlaythroughID, playthroughResponses.optInt(responseForKey), Integer.valueOf(responseForKey))) {
						break;
					}
					// Re-read from storage on each pass so removals from earlier passes are kept.
					JSONObject updatedPlaythroughResponses = new JSONObject(SmartToyUserDefaults.getStringValue(String.format("PlayThroughResponses_ForPack%s", _activeContentPack)));
					updatedPlaythroughResponses.remove(responseForKey);
					SmartToyUserDefaults.put(String.format("PlayThroughResponses_ForPack%s", _activeContentPack), updatedPlaythroughResponses.toString());
				}
			}
		}
	}

	public void setShouldPutDeviceToSleep(boolean shouldPutDeviceToSleep) {
		this._shouldPutDeviceToSleep = shouldPutDeviceToSleep;
	}

	/**
	 * Embedded toys with the flag cleared sleep only on screen; otherwise the activity is stopped
	 * and the device sleeps. Other devices log completion and sleep animated.
	 */
	public void programRequestedSleep() {
		if (SmartToyApplication.getInstance().isEmbeddedToy()) {
			if (!_shouldPutDeviceToSleep) {
				goToSleep(true, true);
			} else {
				logActivityCompletion();
				stopCurrentActivity();
				SmartToyNoInteractionManager.getInstance().sleepNow();
			}
		} else {
			logActivityCompletion();
			goToSleep(true, false);
		}
		// The flag affects one request only.
		this._shouldPutDeviceToSleep = true;
	}

	/**
	 * Always stops the activity, ends any bump conversation, clears the start and loading flags,
	 * drops interruption data and dims the face to 0.3. Running state and sleep face change only
	 * when running or when forced.
	 */
	public void goToSleep(boolean bAnimated, boolean ignoreCheckForSleep) {
		stopCurrentActivity();

		if (!_toyViewDelegate.silentMode() && _bumpActivityStarted) {
			SmartToyFriends friendsManager = com.draletix.SmartToyFriends.sharedInstance();
			friendsManager.endConversation();
			_bumpActivityStarted = false;
		}
		_activityStarted = false;
		_loadingActivity = false;
		abortAndClearInterruptedStatus();

		// ignoreCheckForSleep lets the sleep face and reset happen even when already asleep.
		if (_running || ignoreCheckForSleep) {
			_running = false;
			_toyViewDelegate.showInsertText();
			_sleepTimer = 0.0f;
			if (bAnimated) {
				SmartToyAudio.sharedAudioManager().playBackgroundEffect("SleepYawn");
				_toyViewDelegate.animate("face.yawnSleep");
			}
			else {
				_toyViewDelegate.animate("face.eyes.close");
			}
		}
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().setSmarttoyFaceBrightness(0.3f, bAnimated);
	}

	/**
	 * Only non-parent devices with a view delegate are torn down; the history list is nulled here.
	 */
	@Override
	public void cleanUp() {
		if (!SmartToyApplication.getInstance().isParent()) {
			if (_toyViewDelegate != null) {
				if (!_toyViewDelegate.silentMode()) {
					SmartToyAccelerometer.sharedInstance().stopDetectingMovements();
				}
				// quit the activities
				stopCurrentActivity();
				SmartToyAudio.sharedAudioManager().unregisterForEvents(this);
				if (!_toyViewDelegate.silentMode() && _bumpActivityStarted) {
					SmartToyFriends friendsManager = com.draletix.SmartToyFriends.sharedInstance();
					friendsManager.endConversation();
					_bumpActivityStarted = false;
				}
				_activityStarted = false;
				_playedActivitiesArray = null;
				super.cleanUp();
			}
		}
	}

	// Audio manager delegate callback methods
	@Override
	public void speechDetected() {
		if (_jsConnector != null) {
			_jsConnector.setSpeechHeard(true);
		}
	}

	/**
	 * Partial results are passed with false and the final result with true.
	 */
	@Override
	public void processLiveHypothesis(String text, int duration) {
		if (_jsConnector != null) {
			_jsConnector.setVoiceResponse(text, false, duration);
		}
	}
	@Override
	public void processFinalHypothesis(String text, int duration) {
		if (_jsConnector != null) {
			_jsConnector.setVoiceResponse(text, true, duration);
		}

	}
	/**
	 * Clearing _reacting lets movements trigger reactions again once the reaction's audio ends.
	 */
	@Override
	public void audioComplete() {
		if (_jsConnector != null) {
			_jsConnector.setAudioComplete(true);
		}
		_reacting = false;
	}

	/**
	 * A failure to start music falls back to the menu activity.
	 */
	public boolean playMusic() {
		boolean result = SmartToyAudio.sharedAudioManager().playMusic();
		if (result == false) {
			_playingMusic = false;
			loadActivity("menu");
		}
		else {
			_playingMusic = true;
			_toyViewDelegate.animate("face.music");
		}
		return result;
	}

	public boolean isPlayingMusic() {
		return _playingMusic;
	}

	public void setIsPlayingMusic(boolean value) {
		_playingMusic = value;
	}

	public void stopMusic() {
		_toyViewDelegate.animate("face.normal");
		SmartToyAudio.sharedAudioManager().stopMusic();
	}

	// interrupted activity information

	/**
	 * Abort the paused connector from the dead activity.
	 * Clear all interruption data once the connector has been aborted.
	 */
	public void clearInterruptedStatus() {
		// Compares references, not text. The paused connector is aborted unless the live handle is
		// the very string object saved, which is the case right after a restore.
		if (_pausedConnector != null && _currentHandle != _pausedActivityHandle) {
			_pausedConnector.abort();
		}
		_interruptedActivityID = null;
		_interruptedContentPack = null;
		_interruptedPackVersion = null;
		_pausedActivityHandle = null;
		_pausedActivityScript = null;
		_pausedTapEvent = null;
		_pausedJson = null;
		_paused = false;
		_pausedConnector = null;
		SmartToyAudio.sharedAudioManager().clearPausedAudio();
	}

	public void clearTapEvent() {
		if (_tapEvent != null) {
			_tapEvent = null;
		}
	}

	private void clearActivityScript() {
		_activityScript = null;
	}

	private void clearJson() {
		_json = null;
	}

	private void clearActivityID() {
		_activityID = null;
		_activeContentPack = null;
		_activePackVersion = null;
	}

	/**
	 * Destroys the script context before dropping the reference.
	 */
	private void clearConnector() {
		if (_jsConnector != null) {
			_jsConnector.destroyContext();
			_jsConnector = null;
		}
	}

	/**
	 * Non-embedded devices only, and only once until restoreCachedSettings. It saves the
	 * brightness mode, and the level when the mode is manual, then forces manual brightness 255
	 * and refreshes to 1.0.
	 */
	public void installAppSettings() {
		if (!(SmartToyApplication.getInstance()).isEmbeddedToy()) {
			if (!_appSettings) {
				_appSettings = true;
				// Writing system settings needs the app to be allowed to modify them; a refusal
				// throws and is caught here.
				try {
					SmartToyVolumeControl.sharedVolumeControl().startVolumeMonitor();
					_cachedScreenMode = Settings.System.getInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
					if (_cachedScreenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
						_cachedScreenBrightness = Settings.System.getInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					}
					Settings.System.putInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
					refreshBrightness(1.0f);
					SmartToyUserPreferences.synchronize();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}			
		}		
	}

	public void restoreCachedSettings() {
		if (!(SmartToyApplication.getInstance()).isEmbeddedToy()) {
			try {
				if (_appSettings) {
					_appSettings = false;
					Settings.System.putInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, _cachedScreenMode);
					// Example: a cached level of 128 refreshes to about 0.502; a level of 0
					// refreshes to 0 and is not written back.
					refreshBrightness(_cachedScreenBrightness/255.f);
					if (_cachedScreenBrightness > 0) {
						Settings.System.putInt(SmartToyApplication.getInstance().getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, _cachedScreenBrightness);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}			
		}
	}

	public boolean isHeadsetPluggedIn() {
		AudioManager am = (AudioManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		boolean result = am.isWiredHeadsetOn();
		return result;
	}

	/**
	 * Saves the running activity first, then loads the skip-check handle, which marks it
	 * interrupted in scoring.
	 */
	public void tryToSkipActivity() {
		if (allowInterruption()){
			interruptCurrentActivity();
			loadActivity("menu.checkForSkip");
		}
	}

	/**
	 * (eventType) Handles accelerometer events on the toy and decides what response the toy should give.
	 */

	@Override
	public void movementDetected(SmartToyAccelerometer.EventType eventType) {

		// Locked so reactions, toss handling and flag changes do not interleave with other locked
		// paths.
		synchronized(this) {
			// On embedded toys a toss or shake while awake also counts as interaction for the
			// sleep manager.
			if (_running && (eventType == SmartToyAccelerometer.EventType.kEventTypeToss || eventType == SmartToyAccelerometer.EventType.kEventTypeShake)) {
				if (SmartToyApplication.getInstance().isEmbeddedToy()) {
					SmartToyNoInteractionManager.getInstance().shakeDetected();
				}
			}
			// Every movement rewards the scoring manager, whatever the state.
			ActivityScoringManager.sharedInstance().rewardScoreForInteraction(ActivityScoringManager.InteractionType.kInteractionTypeMovement);
			// Reactions need an awake, interruptible, physical toy that is not waiting for tap or
			// toss, not playing music and not already reacting. The two-second reaction timer is
			// counted down by tick.
			if (_running && !_waitingForTap && !_playingMusic && !_waitingForToss && !_reacting && _reactionTimer <= 0.0f && allowInterruption() && !_ignoreAccelerometerInput) {

				if (eventType == SmartToyAccelerometer.EventType.kEventTypeShake && isPhysicalToy()) {
					_reactionTimer = 2.0f;
					interruptCurrentActivity();
					_reacting = true;
					loadActivity("accel.shake");
				}
				else if (eventType == SmartToyAccelerometer.EventType.kEventTypeUpsideDown && isPhysicalToy()) {
					_reactionTimer = 2.0f;
					interruptCurrentActivity();
					_reacting = true;
					loadActivity("accel.upsidedown");
				}
				else if (eventType == SmartToyAccelerometer.EventType.kEventTypeToss && isPhysicalToy()) {
					_reactionTimer = 2.0f;
					interruptCurrentActivity();
					_reacting = true;
					loadActivity("accel.tossed");
				}
			}

			// wait for toss or shake event from SmartToyAccelerometer
			if (_waitingForToss) {
				// A toss or shake the script is waiting for goes to the connector and starts the
				// same two-second reaction guard.
				if (eventType == SmartToyAccelerometer.EventType.kEventTypeToss || eventType == SmartToyAccelerometer.EventType.kEventTypeShake) {
					if (_jsConnector != null) {
						_reacting = true;
						_reactionTimer = 2.0f;
						_lastShakeTimeForToy = System.nanoTime();
						_jsConnector.handleToss();
					}
				}
			}
			// An impact while asleep starts a friends conversation and records the bump time.
			if (!_running) {
				if (eventType == SmartToyAccelerometer.EventType.kEventTypeImpact) {
					checkForFriends();
					_bumpTimer = kBumpEventThreshold;
				}
			}
		}
	}

	/**
	 * The percentage uses integer division first. Example: a maximum of 15 gives 100 / 15 = 6, so
	 * volume 10 gives 60; a maximum of 7 gives 14, so full volume gives 98.
	 */
	private void checkForVolume() {
		AudioManager am = (AudioManager) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maximumVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int newPercentageVolume = (currentVolume * (100 / maximumVolume));
		// A plugged-in wired headset stores into the headphone value; otherwise the speaker value
		// is stored.
		if (isHeadsetPluggedIn() && newPercentageVolume != _headphoneVolume) {
			_headphoneVolume = newPercentageVolume;
		}
		else if (newPercentageVolume != _speakerVolume) {
			_speakerVolume = newPercentageVolume;
		}
	}

	@Override
	public void vibrate() {
		Vibrator v = (Vibrator) SmartToyApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 500 milliseconds
		v.vibrate(500);
	}

	public boolean canVibrate() {
		return true;
	}

	/** The device switched to physical mode **/
	public void setPhysicalToy(boolean isPhysicalToy) {
		// Called from tick three seconds after the last proximity change, with the near state.
		_physicalToy = isPhysicalToy;
	}

	/** Return true if the camera is blocked **/
	public boolean isCameraBlocked() {
		// Reports the physical mode flag.
		return _physicalToy;
	}

	/**
	 * Returns false once the device has been in physical toy mode for 5 seconds or more, else returns true
	 * @return
	 */
	public boolean allowScreenRotation() {
		// Example: after 4.9 seconds in physical mode rotation is allowed, and at 5.0 it is not.
		if (!_physicalToy || (_toyTime < 5.0f)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isPhysicalToy() {
		boolean physicalToy = false;
		// The per-user AppMode forces the result: 1 means off, 2 means on. Any other value uses
		// the proximity-derived flag.
		switch (SmartToyUserDefaults.getIntValue(String.format("AppMode-%s",SmartToyAccounts.getUserID()))) {
		case 1:
			physicalToy = false;
			break;
		case 2:
			physicalToy = true;
			break;
		default:
			physicalToy = _physicalToy;		
		}
		return physicalToy;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Detaches from the friends manager, stops detection and music, restores screen brightness
		// and clears all activity and interruption state.
		SmartToyFriends friendsManager = com.draletix.SmartToyFriends.sharedInstance();
		friendsManager.setListener(null);
		friendsManager.closeSession();
		SmartToyAccelerometer.sharedInstance().stopDetectingMovements();
		stopMusicIfPlaying();
		restoreCachedSettings();
		clearActivityScript();
		clearJson();
		clearTapEvent();
		clearConnector();
		clearActivityID();
		clearInterruptedStatus();					
		_currentHandle = null;
		_namePlayer = null;
		_bumpEventTime = null;
		_nextActivity = null;
		if (_avCaptureSession != null) {
			_avCaptureSession.release();
			_avCaptureSession = null;
		}
	}

	// SmartToyFriends manager delegate

	public ArrayList<String> getActivityIDsWithHandle(String handle) {

		// Like the handle search, but only over activated profile packs at the versions the file
		// manager lists. Unvisited IDs are returned, or all of them when every one was visited,
		// without resetting any flags.
		Context context = SmartToyApplication.getInstance().getApplicationContext();
		ContentResolver resolver = context.getContentResolver();
		String[] projections = new String[] { "id" };
		HashMap<String, String> activityIDsDictionary = new HashMap<String, String>();


		ArrayList<Pack> allPacksForProfile = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
		for (int i=0; i < allPacksForProfile.size();i++) {
			Pack currentPack = allPacksForProfile.get(i);
			String activeContentPack = currentPack.getPackID();
			if (currentPack.isActivated()) {
				String activePackVersion = SmartToyFileManager.contentPacks().optString(activeContentPack);
				Cursor cursor = resolver.query(buildUriForActivities(activeContentPack, activePackVersion), projections, "handle = ?", new String[]{handle}, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String activityID = cursor.getString(cursor.getColumnIndex("id"));
						activityIDsDictionary.put(activityID, activeContentPack);
						cursor.moveToNext();
					}
					cursor.close();
				}
			}
		}

		ArrayList<String> idsToRun = new ArrayList<String>();
		for (String tempID : activityIDsDictionary.keySet()) {
			if (SmartToyUserDefaults.getBooleanValue(String.format("ActivityVisited_%s_%s", tempID, SmartToyProfiles.activeProfileID())) == false) {
				idsToRun.add(tempID);
			}
		}
		// if they've all been visited, use the whole list
		if (idsToRun.size() == 0) {
			for (String tempID : activityIDsDictionary.keySet()) {
				idsToRun.add(tempID);
			}
		}
		return idsToRun;
	}

	/**
	 * Reads the "id" of the pack's snapshot JSON. A missing id gives 0 through optInt, and
	 * unreadable JSON throws.
	 */
	public int getContentVersionID(String activeContentPack) throws JSONException {
		int version_id = -1;
		String jsonSnapshot = SmartToyFileManager.snapshotForPack(activeContentPack);

		JSONObject snapshotDictionary = new JSONObject(jsonSnapshot);
		version_id = snapshotDictionary.optInt("id");
		return version_id ;
	}

	/**
	 * Records the bump time on every call; a conversation is started only when no bump session is
	 * running.
	 */
	public void checkForFriends() {
		_bumpEventTime = new Date();
		if (!_bumpActivityStarted) {
			SmartToyFriends friendsManager = com.draletix.SmartToyFriends.sharedInstance();			
			friendsManager.setListener(this);
			friendsManager.startConversation(true);			
		}
	}


	/**
	 * Tells the peer the script failed, ends the conversation, and resumes the saved activity or
	 * sleeps.
	 */
	private void handleBumpScriptError() {			
		SmartToyFriends friendsManager = com.draletix.SmartToyFriends.sharedInstance();
		friendsManager.sendScriptErrorMessage();
		friendsManager.endConversation();
		_bumpActivityStarted = false;
		resumeAfterInterruption();
	}

	// SmartToyFriendsManagerDelegate
	public void bumpActivityStarted() {				
		// Marking the activity phase started keeps checkForWake from loading wake after wakeUp.
		// The running activity is then saved by interruptCurrentActivity.
		_bumpActivityStarted = true;
		_activityStarted = true;
		wakeUp();
		_toyViewDelegate.animate("face.normal");
		interruptCurrentActivity();
	}

	public void startActivity(SmartToyFriends friendsManager) {
		bumpActivityStarted();			
		loadActivity("bump");
	}

	public void startActivity(SmartToyFriends friendsManager, String activityID) {
		bumpActivityStarted();			
		// Friend-chosen activities are always loaded from pack "5".
		loadActivity(activityID, "5");
	}

	public void waitForBackgroundEffectsToComplete() {
		SmartToyAudio.sharedAudioManager().waitForBackgroundEffectsToComplete();
	}

	public void stopBackgroundEffects() {
		SmartToyAudio.sharedAudioManager().finishBackgroundEffects();		
	}

	/**
	 * Only an active bump session is ended, and the saved activity is resumed.
	 */
	public void connectionLost(SmartToyFriends friendsManager) {
		if (_bumpActivityStarted) {
			_bumpActivityStarted = false;
			resumeAfterInterruption();
		}
	}

	public void endActivitySession(SmartToyFriends friendsManager) {
		if (_bumpActivityStarted) {
			_bumpActivityStarted = false;
			resumeAfterInterruption();
		}
	}

	/**
	 * A handle from the peer starts the session here if needed, then loads like any local handle.
	 */
	public void processActivityHandle(String activityHandle, SmartToyFriends friendsManager) {
		if (!_bumpActivityStarted) {
			bumpActivityStarted();						
		}
		loadActivity(activityHandle);
	}

	/** Checks if toy is ready to accept connection from other SmartToy.
	 * 
	 */

	public boolean acceptMessage(SmartToyFriends friendsManager, SmartToyFriends.MessageTypes messageType) {
		// Accepts when no session is running, the toy is interruptible or reacting, and it is not
		// silent. A start request also needs a recorded bump no older than kBumpEventThreshold.
		boolean accept = false;
		if (!_bumpActivityStarted && (allowInterruption() || _reacting) && !_toyViewDelegate.silentMode()) {
			accept = true;
			if (messageType == SmartToyFriends.MessageTypes.kMessageStartConversation) {
				if (_bumpEventTime == null) {
					accept = false;
				}
				else {
					Date currentTime = new Date();
					long t = SmartToy.timeIntervalSinceDate(currentTime, _bumpEventTime);
					if (t > kBumpEventThreshold) {
						accept = false;
					}
				}
			}
		}
		return accept;
	}


	public HashMap<String, Object> customDataForMessage(SmartToyFriends friendsManager, SmartToyFriends.MessageTypes messageType) throws JSONException {
		HashMap<String, Object> dict = null;
		// Only a start request carries data: this device's bump activity IDs and the snapshot
		// version of pack "5".
		if (messageType == SmartToyFriends.MessageTypes.kMessageStartConversation) {
			// Fetch a list of the IDs
			ArrayList<String> activityIDs = getActivityIDsWithHandle("bump");
			int versionID = getContentVersionID("5");
			dict = new HashMap<String, Object>();					
			dict.put("IDs", activityIDs);
			dict.put("SnapshotVersionID", versionID);
		}
		return dict;
	}				


	/**
	 * Returns the first of this device's bump IDs that the peer also listed, in this device's
	 * order, or null when none is shared.
	 */
	public String selectActivity(SmartToyFriends friendsManager, ArrayList<String> activityIDs) {				
		ArrayList<String> thisDevicesActivityIDs = getActivityIDsWithHandle("bump");
		for (String thisDeviceActivityID : thisDevicesActivityIDs) {
			for (String otherActivityID : activityIDs) {
				if (otherActivityID.equals(thisDeviceActivityID)) {
					return thisDeviceActivityID;
				}
			}
		}
		return null;
	}

	/**
	 * A snapshot that cannot be parsed gives -1.
	 */
	public int getSnapshotVersionID(SmartToyFriends friendsManager, String contentPackID) {
		int snapshotVersionID = -1;
		try {
			snapshotVersionID = getContentVersionID(contentPackID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return snapshotVersionID;			
	}

	public void friendActivityHasStartedInterruptCurrentActivity(SmartToyFileManager Friends) {
		if (!_bumpActivityStarted) {
			bumpActivityStarted();
		}			
	}
	// end delegate functions

	// PlayedActivity Data Model

	public class PackActivityModel {
		/**
		 * One history entry: the activity ID, pack and version needed to load it again.
		 */
		public String _activityID;
		public String _activeContentPack;
		public String _activePackVersion;
	}

	/**
	 * Query parameters select the pack and version; the caller adds the handle filter.
	 */
	private Uri buildUriForActivities(String activeContentPack, String activePackVersion) {
		Uri uri = SmartToyContentProvider.ACTIVITIES_URI;
		uri = uri.buildUpon().appendQueryParameter("content_pack_id", activeContentPack).build();
		uri = uri.buildUpon().appendQueryParameter("content_pack_version_id", activePackVersion).build();
		
		return uri;
	}
	
	/**
	 * Adds the activity ID to the pack and version parameters so the provider returns that
	 * activity's row.
	 */
	private Uri buildUriForScripts(long activityId, String activeContentPack, String activePackVersion) {
		Uri uri = SmartToyContentProvider.ACTIVITIES_URI;
		uri = uri.buildUpon().appendQueryParameter("activity_id", Long.toString(activityId)).build();
		uri = uri.buildUpon().appendQueryParameter("content_pack_id", activeContentPack).build();
		uri = uri.buildUpon().appendQueryParameter("content_pack_version_id", activePackVersion).build();
		
		return uri;
	}
	
	/**
	 * Replaces the reference without destroying the previous connector's context.
	 */
	public void setConnnector(JSConnector connector) {
		_jsConnector = connector;		
	}
	
	private void refreshBrightness(float value) {
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().refreshBrightness(value);
	}

	public boolean isRunning() {
		return _running;
	}

	public boolean isSleeping() {
		return !_running;
	}

	public boolean isActivityStarted() {
		return _activityStarted;
	}

	/**
	 * While running, a pending tap goes to the script; otherwise a saved activity is resumed and
	 * pack status is logged again.
	 */
	@Override
	public void resume() {
		if (_running) {
			if (_jsConnector != null && isWaitingForTap()) {
				_jsConnector.handleSingleTap();
			} else if (canResumeInterruptedActivity()) {
				resumeAfterInterruption();
				reload();				
			}
		} else if (!isSleeping()) {
			_toyViewDelegate.silentWake();
			reload();
		}
	}

	/**
	 * A running activity is saved and paused; the same snapshot is resumed by resume().
	 */
	@Override
	public void pause() {
		if (_running) {
			interruptCurrentActivity();
			reload();
		}
	}

	/**
	 * After five seconds of an activity it restarts the current history entry. Earlier it steps
	 * back one entry; example: index 3 at 2 seconds loads entry 2. At index 0 within five seconds
	 * nothing loads, but true is still returned.
	 */
	@Override
	public boolean rewind() {
		try {
			if (canRewindAndForward()) {
				int locationToStart = -1;
				if (_elapsedTimeFromStart >= 5.0f) {
					locationToStart = _playedActivityIndex;
				}
				else if (_playedActivityIndex > 0) {
					// Ignored handles such as menu are never in history, so the current index
					// already holds the previous real activity; the handle is cleared so the check
					// does not repeat.
					if (shouldIgnoreCurrentHandle()) {
						_currentHandle = null;
						locationToStart = _playedActivityIndex;						
					}
					else {
						_playedActivityIndex--;
						locationToStart = _playedActivityIndex;
					}						
				}
				if (locationToStart >= 0) {
					_rewinding = true;
					startActivityAtIndex(locationToStart);
				}
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Inside history it moves to the next entry. At the end it restores any saved activity and
	 * asks the connector to skip. Returns false only when an exception was caught.
	 */
	@Override
	public boolean skipForward() {
		try {
			if (_playedActivityIndex < _playedActivitiesArray.size() - 1) {
				moveToNextActivityInHistory();
			} else {
				if (_jsConnector != null) {
					if (canResumeInterruptedActivity()) {
						restoreActivityStatusFromInterrupt();
						clearInterruptedStatus();
					}				
					_jsConnector.skipActivity();
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Handles never recorded in history: menu, wake, hello and bump in any case, anything
	 * containing "accel." or "menu", and anything ending in ".a". Example: "menu.error" and
	 * "story.a" are both ignored.
	 */
	public boolean shouldIgnoreCurrentHandle() {
		if (_currentHandle != null && (_currentHandle.equalsIgnoreCase("menu") || _currentHandle.equalsIgnoreCase("wake") || _currentHandle.equalsIgnoreCase("hello") || (_currentHandle.indexOf("accel.") != -1) ||
				_currentHandle.equalsIgnoreCase("bump") || _currentHandle.indexOf("menu") != -1 || _currentHandle.endsWith(".a"))){
			return true;
		}
		return false;
	}

	/**
	 * Returns false only for an empty history.
	 */
	public boolean canRewindAndForward() {
		if (_playedActivitiesArray.size() == 0 || (_playedActivityIndex < 0 && _playedActivityIndex > _playedActivitiesArray.size() - 1)) {
			return false;
		}
		return true;
	}

	public void moveToNextActivityInHistory() {
		_playedActivityIndex++;
		if (_playedActivityIndex < _playedActivitiesArray.size()) {	
			startActivityAtIndex(_playedActivityIndex);
		}
		else {
			// Past the end the index is clamped back to the last entry and nothing loads.
			_playedActivityIndex = _playedActivitiesArray.size() - 1;
		}
	}

	public void startActivityAtIndex(int index) {
		try {
			PackActivityModel model = _playedActivitiesArray.get(index);
			if (model != null) {
				stopCurrentActivity();
				// Marks the load as a replay so it is not appended to history again; an
				// out-of-range index throws and is caught.
				_activityAlreadyInHistory = true;
				loadActivity(model._activityID, model._activeContentPack, model._activePackVersion);	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the executor after the load delay and moves the index to the newest entry.
	 */
	public void addActivityToHistory(PackActivityModel currentActivityModel) {						
		if (currentActivityModel != null) {
			_playedActivitiesArray.add(currentActivityModel);
			_playedActivityIndex = _playedActivitiesArray.size() - 1;
		}			
	}

	public void unlockItem(String item) {
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().unlockItem(item);
	}

	public void activateItem(String item) {
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().activateItem(item);
	}

	public void deactivateItem(String item) {
		SmartToyApplication.getInstance().getSmartToyApplicationDelegate().deactivateItem(item);
	}

	public boolean isItemUnlocked(String item) {
		return SmartToyApplication.getInstance().getSmartToyApplicationDelegate().isItemUnlocked(item);
	}

	/**
	 * nanoTime of the last proximity change, with zero meaning no switch is pending; tick applies
	 * _proximityModeNear three seconds later.
	 */
	public float _proximityModeSwitchTimer = 0;
	public boolean _proximityModeNear = false;
	public boolean _paused = false;

	public void proximitySensorDetection(boolean proximityModeNear) {
		_proximityModeNear = proximityModeNear;
		_proximityModeSwitchTimer = System.nanoTime();
	}

	/**
	 * On embedded toys the head of the queue is posted as complete, removed and the next entry
	 * loaded. The pack's completion is then logged on the executor for the active profile, using
	 * the pack captured before queuing.
	 */
	public void logPackCompletion() {
		if (SmartToyApplication.getInstance().isEmbeddedToy()) {
			synchronized (this) {
				if (activitiesQueue != null && activitiesQueue.size() > 0) {
					try {
						JSONObject requestParamsDictionary = activitiesQueue.get(0);					
						SmartToyCommunicationManager.getInstance().postPackCompletion(requestParamsDictionary);

						if (activitiesQueue != null && activitiesQueue.size() > 0) {
							activitiesQueue.remove(0);
						}
						loadNextActivityInQueue();
					} catch (Exception ex) {
						ex.printStackTrace();
					}				
				}
			}
		}

		final String playedPack = _activeContentPack;
		if (SmartToyProfiles.activeProfile() != null) {
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {

				@Override
				public void run() {
					SmartToyProfiles.activeProfile().logPackCompletionInJSON(playedPack);					
					SmartToyServer.logPackCompletion(playedPack, SmartToyProfiles.activeProfile().getProfileID());
					SmartToyServer.updateEditProfileJsonOnServer(SmartToyProfiles.activeProfile());
				}
			});
		}			
	}

	/**
	 * clears the interrupted status, and restarts the interrupted activity from its beginning.
	 */
	public void resumeInterruptedActivityFromBeginning() {			
		// Copied before clearing, because clearing nulls every saved field.
		String activityID = _interruptedActivityID;
		String activeContentPack = _interruptedContentPack;
		String activePackVersion = _interruptedPackVersion;
		if (_pausedConnector != null) {
			_pausedConnector.abort();
		}

		// Setting the handle first makes clearing skip a second abort of the connector aborted
		// above.
		_currentHandle = _pausedActivityHandle;
		clearInterruptedStatus();						
		loadActivity(activityID, activeContentPack, activePackVersion);	
	}

	/**
	 * The arguments are read before loadActivity stops the current activity and nulls these
	 * fields.
	 */
	public void restartCurrentActivity() {
		loadActivity(_activityID,  _activeContentPack,  _activePackVersion);
	}

	/**
	 * Scores a timeout or an answer. On embedded toys a timeout counts toward sleep when
	 * interruptible, and otherwise counts as speech.
	 */
	public void listeningTimedOut(boolean isTimedOut) {
		ActivityScoringManager.sharedInstance().rewardScoreForInteraction(isTimedOut ? ActivityScoringManager.InteractionType.kInteractionTypeTimeout : ActivityScoringManager.InteractionType.kInteractionTypeAnswer);

		if (SmartToyApplication.getInstance().isEmbeddedToy()) {
			if (isTimedOut) {
				if (allowInterruption() == true) {
					SmartToyNoInteractionManager.getInstance().updateSleepCounter();
				} else {
					SmartToyNoInteractionManager.getInstance().speechDetected();
				}			
			}
		}	
	}

	public String getCurrentActivityID() {
		return  _activityID;
	}

	/**
	 * A null list is ignored. An empty list clears the queue and loads the skip check; a non-empty
	 * list becomes the queue itself and its head is loaded.
	 */
	public void updateActivitiesQueue(ArrayList<JSONObject> quData) {
		if (quData != null) {

			if (quData.size() == 0) {
				synchronized(this) {
					if (activitiesQueue != null) {
						activitiesQueue.clear();
					}
				}
				loadActivity("menu.checkForSkip");
			}
			else {
				synchronized(this) {
					activitiesQueue = quData;
				}
				try {
					loadNextActivityInQueue();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
		}
	}

	/**
	 * The head is only loaded here, not removed; logPackCompletion removes it. The load runs on
	 * the main thread through program().
	 */
	public void loadNextActivityInQueue() throws JSONException {
		synchronized(this) {
			if (activitiesQueue.size() > 0) {					
				final JSONObject firstPack = activitiesQueue.get(0);
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {

					@Override
					public void run() {
						Log.e("Playing - " + firstPack.optString("handle"));
						program().loadActivity(firstPack.optString("handle"));
					}
				});
			}
		}			
	}
	
	public void playCardHandle(String cardHandle) {
		// Static, so getCardHandle returns it after the interrupt and the card.load activity
		// start.
		_cardHandle = cardHandle;
		interruptCurrentActivity();
		loadActivity("card.load");
	}
	
	public String getCardHandle() {
		return _cardHandle;
	}
}
