package com.draletix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draletix.android.SmartToyApplication;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Scores the activities a child plays, from 0 to 1. An activity starts at 0.5; answers and
 * movements raise its score, time-outs lower it, and a skip sets it to 0. When the next activity
 * starts (or on a sync) the score is kept for the profile in ActivityScores/<profileID>.json and
 * later submitted to the server. The averages of all profiles come from the server and are what
 * the controller uses to choose between activities.
 */
public class ActivityScoringManager {

	public enum InteractionType {
		kInteractionTypeMovement,
		kInteractionTypeTimeout,
		kInteractionTypeAnswer
	}

	private static final float kStartScore = 0.5f;
	private static final float kMovementReward = 0.05f;
	private static final float kAnswerReward = 0.1f;
	private static final float kTimeoutPenalty = 0.1f;
	private static final Type kScoresType = new TypeToken<HashMap<String, String>>() {}.getType();

	private static ActivityScoringManager _sharedInstance = null;

	private HashMap<String, String> _averageScores = new HashMap<String, String>();
	private String _activityID = null;
	private String _profileID = null;
	private float _score = 0.0f;

	public static synchronized ActivityScoringManager sharedInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new ActivityScoringManager();
		}
		return _sharedInstance;
	}

	public synchronized void activityStarted(String activityID) {
		saveActivityScore();
		_activityID = activityID;
		_profileID = SmartToyProfiles.activeProfileID();
		_score = kStartScore;
	}

	public synchronized void rewardScoreForInteraction(InteractionType type) {
		if (_activityID == null) {
			return;
		}
		switch (type) {
			case kInteractionTypeMovement:
				_score += kMovementReward;
				break;
			case kInteractionTypeAnswer:
				_score += kAnswerReward;
				break;
			case kInteractionTypeTimeout:
				_score -= kTimeoutPenalty;
				break;
		}
		_score = Math.max(0.0f, Math.min(1.0f, _score));
	}

	/**
	 * The running activity was skipped.
	 */
	public synchronized void markInterruptedActivity() {
		if (_activityID != null) {
			_score = 0.0f;
			saveActivityScore();
			_activityID = null;
		}
	}

	public synchronized HashMap<String, String> averageActivityScores() {
		return new HashMap<String, String>(_averageScores);
	}

	public synchronized void updateAvergaeActivityScores(HashMap<String, String> scores) {
		_averageScores = new HashMap<String, String>(scores);
	}

	public synchronized void updateActivityScores(HashMap<String, String> scores, String profileID) {
		HashMap<String, String> stored = storedScores(profileID);
		stored.putAll(scores);
		storeScores(profileID, stored);
	}

	public synchronized void updateActivityScoresForActiveUser(HashMap<String, HashMap<String, String>> activityScores) {
		for (String profileID : activityScores.keySet()) {
			updateActivityScores(activityScores.get(profileID), profileID);
		}
	}

	public void syncActivityScoresForActiveProfile() {
		syncActivityScoresForProfileID(SmartToyProfiles.activeProfileID());
	}

	/**
	 * On an executor thread: submits the profile's stored scores, then takes the server's.
	 */
	public void syncActivityScoresForProfileID(final String profileID) {
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> scores;
				synchronized (ActivityScoringManager.this) {
					saveActivityScore();
					scores = storedScores(profileID);
				}
				if (scores.isEmpty() || SmartToyAccounts.submitActivityScores(scores, profileID)) {
					SmartToyAccounts.getActivityScoresForProfile(profileID);
				}
			}
		});
	}

	public synchronized void newUserLoggedIn(String oldUserID) {
		switchUser();
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				SmartToyAccounts.getAverageActivityScores();
			}
		});
		syncActivityScoresForActiveProfile();
	}

	public synchronized void activeUserLoggedOut(String oldUserID) {
		switchUser();
	}

	private void switchUser() {
		saveActivityScore();
		_activityID = null;
		_averageScores = new HashMap<String, String>();
	}

	/**
	 * Keeps the running activity's score for its profile; the activity stays current.
	 */
	private void saveActivityScore() {
		if (_activityID != null) {
			HashMap<String, String> stored = storedScores(_profileID);
			stored.put(_activityID, Float.toString(_score));
			storeScores(_profileID, stored);
		}
	}

	private static String scoresPath(String profileID) {
		return SmartToyFileManager.pathToActivityScoresFolder() + File.separator + profileID + ".json";
	}

	private static HashMap<String, String> storedScores(String profileID) {
		HashMap<String, String> scores = null;
		if (SmartToyFileManager.LOCAL_PATH != null) {
			try {
				scores = new Gson().fromJson(SmartToy.stringWithContentOfFile(scoresPath(profileID)), kScoresType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (scores != null) ? scores : new HashMap<String, String>();
	}

	private static void storeScores(String profileID, HashMap<String, String> scores) {
		if (SmartToyFileManager.LOCAL_PATH != null) {
			SmartToyFileManager.createActivityScoresDirectoryIfNeeded();
			SmartToy.writeToFile(new Gson().toJson(scores, kScoresType), scoresPath(profileID));
		}
	}
}
