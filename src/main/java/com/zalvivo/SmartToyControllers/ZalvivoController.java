/*
 * Decides which activity the script controller starts at launch, in priority order: helper,
 * lesson, pack, toddler pack, tutorial, then the inherited default. It also keeps a running
 * lesson's position across restarts. The lesson name in _currentLesson links the methods:
 * loadActivity saves each activity ID under a per-profile lesson key, notifyApp overwrites that
 * key with reported progress, and programRequestedSleep either advances to the next part or keeps
 * the saved handle. The interrupt hooks stash and restore _currentLesson around an interruption,
 * and tutorial messages from the script are written to user defaults keyed by the active profile
 * ID.
 */
package com.zalvivo.SmartToyControllers;

import android.text.TextUtils;

import com.draletix.Profile;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.draletix.jsactivities.JavaScriptController;
import com.zalvivo.managers.ZalvivoHelperManager;
import com.zalvivo.managers.ZalvivoLessonManager;
import com.zalvivo.managers.ZalvivoPackLauncher;

/**
 * This is the kind of script controller other than the normal one. This handles all the events that are related to zalvivo.<br>
 *
 * Packs, helpers and lessons activity launching were handled and also make sure to handle if there was an interrupt in between them and
 * then return back to same location where it was before.<br>
 *
 * Few events were handled here:
 * <ul>
 * <li>activityNotFound()</li>
 * <li>loadActivity()</li>
 * <li>loadActivityOnStart()</li>
 * <li>storeActivityStatusOnInterrupt()</li>
 * <li>restoreActivityStatusFromInterrupt()</li>
 * <li>clearInterruptedStatus()</li>
 * <li>notifyApp()</li>
 * <li>programRequestedSleep()</li>
 * <li>stopCurrentActivity()</li>
 * <li>resume()</li>
 * <li>pause()</li>
 * </ul>
 * */
public class ZalvivoController extends JavaScriptController
{
	/**
	 * Lesson started by loadActivityOnStart. While it is null, the lesson bookkeeping in
	 * activityNotFound, loadActivity, notifyApp and programRequestedSleep is switched off.
	 */
	private String _currentLesson;
	/**
	 * Copy of _currentLesson held across an interruption; restoreActivityStatusFromInterrupt moves
	 * it back and then nulls it.
	 */
	private String _pausedLesson;
	/**
	 * Set when a lesson starts and cleared once the script reports lesson progress; it decides
	 * whether sleep advances the lesson to its next part.
	 */
	private boolean _advanceLessonOnSleep;
	
	public ZalvivoController() 
	{
	}
	
	@Override
	public void activityNotFound() 
	{
		// Inside a lesson, a missing activity falls back to the start of the lesson's current
		// part; for example, lesson "abc" at part 2 loads "lesson.abc.p2".
		if (_currentLesson != null) {
			String activity = String.format("lesson.%s.p%d", _currentLesson, 
					ZalvivoLessonManager.currentPartForLesson(_currentLesson));
			loadActivity(activity);
		}
		else {
			super.activityNotFound();
		}
	}
	
	@Override
	public boolean loadActivity(String activityID, String contentPack, String contentName) {
		if (_currentLesson != null) {
			// Each activity loaded through this overload during a lesson becomes the lesson's
			// saved handle under LessonHandle_<profile>_<lesson>, so a later launch resumes there.
			SmartToyUserDefaults.put(String.format("LessonHandle_%s_%s", SmartToyProfiles.activeProfileID(), _currentLesson), activityID);
			SmartToyUserDefaults.synchronize();
		}
		return super.loadActivity(activityID, contentPack, contentName);
	}

	@Override
	public void loadActivityOnStart() {
		// All three pending requests are read first, but only the chosen one is cleared below, so
		// a lower-priority request stays pending for a later start.
		String helper = ZalvivoHelperManager.helperToLaunch();
		String lesson = ZalvivoLessonManager.lessonToLaunch();
		String pack = ZalvivoPackLauncher.packToLaunch();
		
		if (helper != null) {
			String activity = String.format("helper.%s", helper);
			ZalvivoHelperManager.clearHelper();
			loadActivity(activity);
		}
		else if (lesson != null) {
			_currentLesson = lesson;
			ZalvivoLessonManager.clearLesson();
			// Sleep will advance the part unless an UpdateLesson message arrives first.
			_advanceLessonOnSleep = true;
			String handle = SmartToyUserDefaults.getStringValue(String.format("LessonHandle_%s_%s", 
					SmartToyProfiles.activeProfileID(), _currentLesson));
			// A non-empty saved handle resumes where the lesson stopped; otherwise the lesson
			// starts at its current part.
			if (handle != null && handle.length() > 0) {
				loadActivity(handle, lesson);
			}
			else {
				String activity = String.format("lesson.%s.p%d", _currentLesson, 
						ZalvivoLessonManager.currentPartForLesson(lesson));
				loadActivity(activity);
			}
		}
		else if (pack != null) {
			ZalvivoPackLauncher.clearPack();
			String activity = String.format("pack.%s", pack);
			loadActivity(activity);
		}
		else {
			// With no pending request, toddler mode on the active profile always loads the same
			// pack.
			boolean toddlerMode = SmartToyUserDefaults.getBooleanValue(String.format("ToddlerMode-%s", SmartToyProfiles.activeProfileID()));
			if (toddlerMode) {
				loadActivity("pack.123");
			}
			else {
				boolean tutComplete = false;
				Profile activeProfile = SmartToyProfiles.activeProfile();
				// When a profile is active, its own tutorial flag is used instead of the
				// per-profile user default.
				if (activeProfile != null) {
					tutComplete = activeProfile.isTutorialCompleted();
				} else {
					tutComplete = SmartToyUserDefaults.getBooleanValue(String.format("ToyTutorialComplete_%s", SmartToyProfiles.activeProfileID()));
				}
				boolean playTutFlag = SmartToyUserDefaults.getBooleanValue("PlayTutorial");
				// The tutorial runs only while it is incomplete and PlayTutorial is unset; saved
				// progress is loaded directly as an activity ID.
				if (!tutComplete && !playTutFlag) {
					String tutProgress = SmartToyUserDefaults.getStringValue(String.format("ToyTutorialProgress_%s", SmartToyProfiles.activeProfileID()));
					// Empty progress, or progress containing "first", becomes an intro: the
					// first-time intro plays once for a logged-out or guest user and is marked as
					// played before loading; otherwise the wake intro plays.
					if (TextUtils.isEmpty(tutProgress) || tutProgress.indexOf("first") != -1) {
						boolean firstIntroFlag = SmartToyUserDefaults.getBooleanValue("FirstTimeIntroPlayed");
						if (!firstIntroFlag && (!SmartToyAccounts.isLoggedIn() || SmartToyAccounts.isGuestLoggedIn())) {
							SmartToyUserDefaults.setObjectValue("FirstTimeIntroPlayed", true);
							SmartToyUserDefaults.synchronize();
							tutProgress = "intro.firsttime";
						}
						else {
							tutProgress = "intro.wake";
						}
					}
					loadActivity(tutProgress);
				}
				else {
					super.loadActivityOnStart();
				}
			}
			
		}
	}
	
	@Override
	public void storeActivityStatusOnInterrupt() {
		_pausedLesson = _currentLesson;
		super.storeActivityStatusOnInterrupt();
	}
	
	@Override
	public void restoreActivityStatusFromInterrupt() {
		_currentLesson = _pausedLesson;
		_pausedLesson = null;
		super.restoreActivityStatusFromInterrupt();
	}
	
	@Override
	public void clearInterruptedStatus() {
		_pausedLesson = null;
		super.clearInterruptedStatus();
	}
	
	@Override
	public void notifyApp(String message) {
		// Branches match with indexOf, so a keyword can appear anywhere in the message, and only
		// the first matching branch runs; the stored value is the text after the first colon, e.g.
		// "UpdateToyTutorial:intro.wake" stores "intro.wake".
		if (message.indexOf("UpdateToyTutorial:") != -1) {
			SmartToyUserDefaults.put(String.format("ToyTutorialProgress_%s", SmartToyProfiles.activeProfileID()),
					message.split(":")[1]);
			SmartToyUserDefaults.synchronize();
		}
		else if (message.indexOf("ToyTutorialComplete") != -1) {
			SmartToyUserDefaults.put(String.format("ToyTutorialComplete_%s", SmartToyProfiles.activeProfileID()), Boolean.toString(true));
			SmartToyUserDefaults.synchronize();
				
			// mark the tutorial as completed on the active profile
			final Profile profile = SmartToyProfiles.activeProfile();
			if (profile != null)
				profile.setTutorialCompletedInJSON(true);
			
			// run the server update on the executor, off the UI thread
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				
				@Override
				public void run() {
					//synchronize with server
					SmartToyServer.updateEditProfileJsonOnServer(SmartToyProfiles.activeProfile());
				}
			});
		}
		else if (message.indexOf("UpdateBoxTutorial:") != -1) {
			// Box tutorial progress goes to the same ToyTutorialProgress key as the toy tutorial.
			SmartToyUserDefaults.put(String.format("ToyTutorialProgress_%s", SmartToyProfiles.activeProfileID()),
					message.split(":")[1]);
			SmartToyUserDefaults.synchronize();
		}
		else if (message.indexOf("BoxTutorialComplete") != -1) {
			SmartToyUserDefaults.put(String.format("BoxTutorialComplete_%s", SmartToyProfiles.activeProfileID()), Boolean.toString(true));
			SmartToyUserDefaults.synchronize();
		}
		else if (message.indexOf("UpdateLesson:") != -1 && _currentLesson != null) {
			SmartToyUserDefaults.put(String.format("LessonHandle_%s_%s", SmartToyProfiles.activeProfileID(), _currentLesson),
					message.split(":")[1]);
			SmartToyUserDefaults.synchronize();
			_advanceLessonOnSleep = false;
		}
		else if (message.equals("clearInterruptedStatus")) {
			// Clears every pending launch request as well as the interrupt state.
			ZalvivoLessonManager.clearLesson();
			ZalvivoHelperManager.clearHelper();
			ZalvivoPackLauncher.clearPack();
			clearInterruptedStatus();
		}
		// Every message, whether handled above or not, also goes to the base class.
		super.notifyApp(message);
	}
	
	@Override
	public void programRequestedSleep() {
		// Sleep ends the lesson. It advances only if no progress was reported: removing the handle
		// makes the next launch start the new part. If progress was reported, the saved handle
		// stays, so the next launch resumes there.
		if (_currentLesson != null && _advanceLessonOnSleep) {
			ZalvivoLessonManager.advanceToNextPartForLesson(_currentLesson);
			SmartToyUserDefaults.remove(String.format("LessonHandle_%s_%s", SmartToyProfiles.activeProfileID(), _currentLesson));
			SmartToyUserDefaults.synchronize();
		}
		// Sleep ends lesson tracking whether or not the part advanced.
		_currentLesson = null;
		_advanceLessonOnSleep = false;
		super.programRequestedSleep();
	}
	
	@Override
	public void stopCurrentActivity() {
		// These go to super.notifyApp directly, so they bypass this class's message parsing.
		super.notifyApp("StopSwipeAnimation");
		super.notifyApp("NotWaitingForTap");
		super.stopCurrentActivity();
	}
	
	@Override
	public void resume() {
		super.resume();
		// The face is only animated if the controller is running after the base class has resumed.
		if (isRunning())
		{
			_toyViewDelegate.animate("face.eyes.normal");
		}
		
	}
	
	@Override
	public void pause() {
		super.pause();
		if (isRunning())
		{
			_toyViewDelegate.animate("face.eyes.laugh");
		}
	}
}
