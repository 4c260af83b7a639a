/*
 * Bridges Rhino-run activity scripts to the app. runJS builds a fresh top-level scope and binds a
 * list of global JS names to public methods of this object by reflection. It then compiles the
 * script in interpreted mode and runs it on the calling thread. Each bound method first blocks
 * while the connector is paused, then mostly forwards to the JavaScriptController held in
 * _program, and does nothing once abort() has cleared it. Blocking calls such as say, listenFor,
 * waitForTap and notifyApp poll volatile flags in short sleeps, and other threads end those waits
 * through setters like setAudioComplete, setVoiceResponse, handleSingleTap or
 * setNotifyAppComplete.
 */
package com.draletix.jsactivities;

import android.text.TextUtils;

import com.draletix.Pack;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.R;
import com.draletix.android.SmartToyApplication;
import com.draletix.android.SmartToyNoInteractionManager;
import com.draletix.audio.SmartToyAudio;
import com.draletix.audio.SmartToyMusicPlayer;
import com.draletix.http.SmartToyServer;
import com.draletix.util.Log;

import java.io.InputStream;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Extends ScriptableObject so the connector can sit in Rhino's scope chain and serve as the
 * receiver of every bound function.
 */
public class JSConnector extends ScriptableObject {
	/**
	 * Each construction overwrites the static _jsConnector, so jsConnector() returns the most
	 * recently built instance, whichever instance it is called on.
	 */
	public JSConnector() {
		_jsConnector = this;
	}
	
	// ----------------------------------------------------------------------
	// JS Connector methods
	// ----------------------------------------------------------------------
	public JSConnector jsConnector() {
		return _jsConnector;
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}
	
	// ----------------------------------------------------------------------
	// Common JS operations
	// ----------------------------------------------------------------------
	public void runJS(String scriptToRun) {
		// Called before anything else, so a connector paused before the script starts holds the
		// script back until resume().
		validateConnector();
		// Binds a Rhino Context to this thread; every Context.getCurrentContext() below depends on
		// it, and the finally block's Context.exit() releases it even when the script throws.
		Context.enter();
		// Reset so scriptFinished() reports false until the script calls cEnd, which calls end()
		// and markComplete().
		_scriptFinished = false;

		// Initialize Rhino runtime
		try {
			// ImporterTopLevel gives scripts importPackage/importClass; a new scope object per run
			// means names bound by an earlier script are not present.
			_scriptExecutionScope = new ImporterTopLevel(Context.getCurrentContext());
			// Rhino walks a scope's parent chain to find the top-level scope when each
			// FunctionObject is created with the connector as its scope, so this link must exist
			// before the registrations below.
			setParentScope(_scriptExecutionScope);

			// Register JS functions
			registerJSFunction("cListenFor", "listenFor", String.class, String.class);
			registerJSFunction("cNext", "next", String.class);
			registerJSFunction("cSay", "say", String.class);
			registerJSFunction("cIsNameAvailable", "isNameAvailable");
			registerJSFunction("cSayName", "sayName");
			registerJSFunction("cWait", "wait", String.class);
			registerJSFunction("cWaitForTap", "waitForTap");
			// cWaitForUser is an alias that runs the same waitForTap as cWaitForTap.
			registerJSFunction("cWaitForUser", "waitForTap");
			registerJSFunction("cWaitForToss", "waitForToss");
			registerJSFunction("cLogMilestone", "logMilestone", String.class);
			registerJSFunction("cLogPackCompletion", "logPackCompletion");
			registerJSFunction("cIsMusicAvailable", "isMusicAvailable");
			registerJSFunction("cPlayMusic", "playMusic");
			registerJSFunction("cStopMusic", "stopMusic");
			registerJSFunction("cSleep", "sleep");
			registerJSFunction("cCheckForInterruption", "checkForInterruption");
			registerJSFunction("cResumeAfterInterruption", "resumeAfterInterruption");
			registerJSFunction("cFriendGoesNext", "friendGoesNext", String.class);
			registerJSFunction("cAnimate", "animate", String.class);
			registerJSFunction("cStopAnimation", "stopAnimation");
			registerJSFunction("cWaitForAnimationToComplete", "waitForAnimationToComplete");
			registerJSFunction("cCanInterruptActivity", "canInterruptActivity", String.class);
			registerJSFunction("cHandleAccelerometerInput", "handleAccelerometerInput", String.class);

			registerJSFunction("cOnTap", "onTap", String.class);
			registerJSFunction("cNewSkipAction", "newSkipAction", String.class);
			registerJSFunction("cConsoleLog", "consoleLog", String.class);

			registerJSFunction("cVibrate", "vibrate");
			registerJSFunction("cStopVibrate", "stopVibrate");
			registerJSFunction("cCanVibrate", "canVibrate");
			registerJSFunction("cIsPhysicalToy", "isPhysicalToy");

			registerJSFunction("cEnd", "end");

			registerJSFunction("cGetInt", "getInt", String.class);
			// All four typed store names go to storeValue(String, String), so every value is kept
			// as a string; the type is applied only on read, by getInt, getFloat, getBoolean or
			// getValue.
			registerJSFunction("cStoreInt", "storeValue", String.class, String.class);
			registerJSFunction("cGetFloat", "getFloat", String.class);
			registerJSFunction("cStoreFloat", "storeValue", String.class, String.class);
			registerJSFunction("cGetString", "getValue", String.class);
			registerJSFunction("cStoreString", "storeValue", String.class, String.class);
			registerJSFunction("cGetBool", "getBoolean", String.class);
			registerJSFunction("cStoreBool", "storeValue", String.class, String.class);

			registerJSFunction("cPlayEffect", "playEffect", String.class);
			registerJSFunction("cAwardCoins", "awardCoins", String.class);
			registerJSFunction("cNotifyApp", "notifyApp", String.class);
			registerJSFunction("cPlayBackgroundEffect", "playBackgroundEffect", String.class);
			registerJSFunction("cWaitForBackgroundEffectsToComplete", "waitForBackgroundEffectsToComplete");
			registerJSFunction("cStopBackgroundEffects", "stopBackgroundEffects");
			registerJSFunction("cUnlockItem", "unlockItem", String.class);
			registerJSFunction("cIsItemUnlocked", "isItemUnlocked", String.class);
			registerJSFunction("cMakeGetRequest", "makeGetRequest", String.class, String.class);
			registerJSFunction("cMakePutRequest", "makePutRequest", String.class, String.class, String.class);

			registerJSFunction("cGetBirthday", "getBirthday");
			registerJSFunction("cGetName", "getName");
			registerJSFunction("cGetGender", "getGender");
			registerJSFunction("cGetLanguage", "getLanguage");

			registerJSFunction("cScheduleNotificationAfterTime", "scheduleNotificationAfterTime", String.class, String.class);

			registerJSFunction("cActivateItem", "activateItem", String.class);
			registerJSFunction("cDeactivateItem", "deactivateItem", String.class);
			registerJSFunction("cActivatePack", "activatePack", String.class);
			registerJSFunction("cDeactivatePack", "deactivatePack", String.class);

			registerJSFunction("cRestartActivity", "restartCurrentActivity");
			registerJSFunction("cResumeActivityAtBeginning", "resumeInterruptedActivityFromBeginning");
			registerJSFunction("cGetActiveCustomizations", "getActiveCustomizations");

			registerJSFunction("cAddHappiness", "addHappiness");
			registerJSFunction("cSubtractHappiness", "subtractHappiness");
			registerJSFunction("cGetHappinessScore", "getHappinessScore");
			registerJSFunction("cGetRelationshipScore", "getRelationshipScore");
			registerJSFunction("cGetCurrentActivityID", "getCurrentActivityID");
			registerJSFunction("cGetCardHandle", "getCardHandle");
			registerJSFunction("cListenForSomething", "listenForSomething", String.class);

			// Compile script
			Context.getCurrentContext().setOptimizationLevel(-1);
			Script compiledScript = Context.getCurrentContext().compileString(scriptToRun, "Activity", 1, null);
			// Set before exec so handleDoubleTap's isRunning() check sees true while the script
			// runs; end() clears it.
			setRunning(true);

			// Execute script
			_program = JavaScriptController.program();
			// The controller is fetched and attached before exec because the bound methods forward
			// to _program as soon as the script starts calling them.
			_program.setConnnector(this);
			// Runs synchronously on this thread; blocking calls such as say or waitForTap sleep
			// this same thread, so runJS returns only when the script ends or throws.
			compiledScript.exec(Context.getCurrentContext(), _scriptExecutionScope);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether a script error or a missing method, sets _aborted and clears
			// _program, so later calls become no-ops and every wait loop exits.
			abort();
		} finally {
			Context.exit();
		}
	}

	/**
	 * Must run after _scriptExecutionScope is assigned. An empty parameterTypes array selects the
	 * no-argument overload, and the resulting function is stored in the script scope under the JS
	 * name.
	 */
	private void registerJSFunction(String jsFuncName, String javaFuncName, Class<?>... parameterTypes) throws Exception {
		try {
			Method method;
			if (parameterTypes.length > 0) {
				method = JSConnector.class.getMethod(javaFuncName, parameterTypes);
			} else {
				method = JSConnector.class.getMethod(javaFuncName);
			}

			// Passing this connector as the function's scope makes it the parent scope that
			// ConnectorBoundFunction.call uses as the receiver.
			FunctionObject function = new ConnectorBoundFunction(jsFuncName, method, this);
			_scriptExecutionScope.put(jsFuncName, _scriptExecutionScope, function);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void destroyContext() {
	}
	
	// ----------------------------------------------------------------------
	// Miscellaneous JS functions
	// ----------------------------------------------------------------------

	public void restartCurrentActivity() {
		// Skipped once aborted or after handleDoubleTap has detached the controller.
		validateConnector();
		if (!_aborted && _program != null)
			_program.restartCurrentActivity();
	}

	public void resumeInterruptedActivityFromBeginning() {
		validateConnector();
		if (!_aborted && _program != null)
			_program.resumeInterruptedActivityFromBeginning();
	}

	public void scheduleNotificationAfterTime(String message, String afterSecondsStr) {
		validateConnector();
		if (message != null && afterSecondsStr != null) {
			// afterSecondsStr must be a whole number: Integer.parseInt throws on input such as
			// "1.5", and the exception propagates into the script.
			SmartToyApplication.getInstance().getSmartToyApplicationDelegate().scheduleNotificationAfterTime(message, Integer.parseInt(afterSecondsStr));
		}
	}

	private String[] getParams(String param) {
		// Turns a JS array literal in string form into trimmed words; for example ["yes", "no"]
		// loses its brackets and quotes, splits into "yes" and " no", and is trimmed to "yes" and
		// "no". A comma inside a phrase splits that phrase too.
		String[] params = param.replace("[", "").replace("]", "").replace("\"", "").split(",");

		for (int i = 0; i < params.length; i++) {
			params[i] = params[i].trim();
		}

		return params;
	}

	/**
	 * Falls back to 5 seconds when strTimeout is null or not a number, and passes null keywords,
	 * which listenFor treats as "accept any speech".
	 */
	public String listenForSomething(String strTimeout) {
		float timeOut = 5f;
		try { timeOut = Float.parseFloat(strTimeout); } catch (Exception e) {}
		return listenFor(null, timeOut);
	}

	public String listenFor(String value, String strTimeout) {
		String result;
		validateConnector();

		// A null or empty keyword string returns "<timeout>" at once without starting the
		// recognizer.
		if (TextUtils.isEmpty(value)) {
			result = "<timeout>";
		} else {
			String[] cleanedWords = getParams(value);
			float timeOut = 5;
			try { timeOut = Float.parseFloat(strTimeout); } catch (Exception e) {}
			// A single keyword "something", in any case, switches to any-speech listening instead
			// of keyword matching.
			if (cleanedWords.length == 1 && cleanedWords[0].equalsIgnoreCase("something")) {
				result = listenForSomething(strTimeout);
			} else {
				result = listenFor(cleanedWords, timeOut);
			}
		}
		return result;
	}

	/**
	 * Returns the matched keyword lowercased, "<unrecognized>" or "<timeout>". Every path that
	 * returns while _program is set first reports the outcome through listeningTimedOut(true for
	 * timeout, false for recognition).
	 */
	public String listenFor(String[] keywords, float timeout) {
		Log.e("JS Listen Called");
		String result;

		// After an abort or a missing audio clip, the call reports a timeout without listening.
		if (_aborted || _audioWasMissing) {
			if (_program != null) {
				_program.listeningTimedOut(true); // true = timeout; false= reco
			}
			return "<timeout>";
		}

		boolean isSomething = (keywords == null);
		// Reset before listening; the recognizer side can set it through setSpeechHeard, which
		// shortens the wait below.
		_speechHeard = false;
		
		// Clears any earlier response so a stale result cannot satisfy the wait loop immediately.
		clearVoiceResponse();
		ArrayList<String> cleanedKeywords = new ArrayList<String>();
		
		if (!isSomething) {
			for (int i = 0; i < keywords.length; ++i)
				cleanedKeywords.add(keywords[i].toLowerCase(Locale.getDefault()));
		}

		ArrayList<String> expandedPhrases = new ArrayList<String>(); 
		HashMap<String, HashMap<String, String>> expandedPhrasesDict = new HashMap<String, HashMap<String, String>>();
		
		// Each keyword expands through the speech dictionary. If "yes" maps to two phrases, both
		// go into the flat list sent to the recognizer and into a map under "yes" for mapping a
		// heard phrase back to its keyword. A keyword with no dictionary entry is left out of both
		// and can never match.
		for (String phrase : cleanedKeywords) {
			phrase = phrase.trim();
			String[] matchedPhrases = SmartToyAudio.sharedAudioManager().speechDictionaryLookup(phrase);
			if (matchedPhrases != null) {
				HashMap<String, String> oneKeywordExpandedDict = new HashMap<String, String>();
				for (int k = 0; k < matchedPhrases.length; ++k) {
					expandedPhrases.add(matchedPhrases[k]);
					oneKeywordExpandedDict.put(matchedPhrases[k], matchedPhrases[k]);
				}
				expandedPhrasesDict.put(phrase,  oneKeywordExpandedDict);
			}
		}

		if (!_aborted) {
			// Start listening for speech
			if (_program != null) {
				// In any-speech mode null is passed instead of a phrase list.
				_program.startListening(isSomething ? null : expandedPhrases);
			}

			// Wait...
			float timer = 0.0f;
			final float timerIncrement = .05f;
			// Keeps waiting while time remains, the controller is attached and not aborted, and
			// there is either no response yet or one that is neither final nor at confidence 100.
			while (_program != null && timer < timeout && (_voiceResponse == null || (!_finalHypothesis && _confidenceScore < 100)) && !_aborted) {
				// If we just heard something, allow at most 2 more seconds
				if (_speechHeard && ((timeout-timer) > 2.0f)) {
					timer = 0.0f;
					timeout = 2.0f;
				}
				
				// The timer freezes while paused, so pausing does not use up listening time; each
				// pass sleeps 50 ms, making a 5-second timeout about 100 passes.
				if (!_paused)
					timer += timerIncrement;

				final long msToSleep = (long)(timerIncrement * 1000);
				try {
					Thread.sleep(msToSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("timer = " + timer);

			// Check if we had a timeout or valid speech
			if (!_aborted && _program != null) {
				_program.stopListening();

				if (_voiceResponse != null) {
					// Check for valid speech
					Log.e("Speech Result Detected");
					// Any response counts as heard, so a non-matching response ends as
					// "<unrecognized>" rather than "<timeout>".
					_speechHeard = true;
					
					if (!isSomething) {
						// The lowercased hypothesis must equal a whole expanded phrase; a
						// hypothesis that only contains a phrase does not match.
						String hypothesis = _voiceResponse.toLowerCase();
				
						// The keyword, not the expanded phrase, is returned; if a phrase belongs
						// to several keywords, HashMap order decides which one wins.
						for (String foundPhrase: expandedPhrasesDict.keySet()) {
							HashMap<String, String> langDict = expandedPhrasesDict.get(foundPhrase);
							
							if (langDict.get(hypothesis) != null) {
								if (_program != null) {
									_program.listeningTimedOut(false);
								}
							    return foundPhrase;
							}
						}
					}
				} else {
					Log.e("Listen: No Speech -> Timeout");
				}
				
				// In any-speech mode a heard response also ends here, so the script gets
				// "<unrecognized>" and learns only that something was said.
				if (_speechHeard) {
					if (_program != null) {
						_program.listeningTimedOut(false); // true = timeout; false= reco
					}
					result = "<unrecognized>";
				} else {
					if (_program != null) {
						_program.listeningTimedOut(true); // true = timeout; false= reco
					}
					result = "<timeout>";
				}
			} else {
				// Reached when the loop ended through abort or when handleDoubleTap detached the
				// controller, so a timeout is reported if a controller remains.
				if (_program != null) {
					_program.listeningTimedOut(true); // true = timeout; false= reco
				}
				result = "<timeout>";
			}

		} else {
			if (_program != null) {
				_program.listeningTimedOut(true); // true = timeout; false= reco
			}
			result = "<timeout>";
		}

		return result;
	}

	/**
	 * Compares each space-separated word exactly with AFFIRMATIVES; only the list entries are
	 * lowercased, so the hypothesis must already be lower case. A yes is then cancelled by
	 * checkForNo, so "no ok" yields false.
	 */
	public boolean checkForYes(String hypothesis) {
		boolean saidYes = false;
		String[] hypothesisWords = hypothesis.split(" ");
		for (int i = 0; i < AFFIRMATIVES.size(); ++i) {
			for (int k = 0; k < hypothesisWords.length; ++k) {
				if (AFFIRMATIVES.get(i).toLowerCase().compareTo(hypothesisWords[k]) == 0) {
					saidYes = true;
					break;
				}
			}
		}
		
		if (saidYes)
			saidYes = !checkForNo(hypothesis);

		return saidYes;
	}
	
	public boolean checkForNo(String hypothesis) {
		boolean saidNo = false;
		// True when the text starts with "no" and is exactly "no", the last confidence score is
		// above 50, or it starts with "no ". For example "nope" counts as no only when
		// _confidenceScore exceeds 50.
		if (hypothesis.length() >= 2 && hypothesis.substring(0, 2).compareTo("no") == 0) {
			if (hypothesis.length() == 2 || _confidenceScore > 50 || hypothesis.substring(0, 3).compareTo("no ") == 0)
				saidNo = true;
		}
		return saidNo;
	}
	
	/**
	 * Set by every constructor call and read by jsConnector().
	 */
	static private JSConnector _jsConnector = null;
	public static final ArrayList<String> AFFIRMATIVES = new ArrayList<String>();
	public static final ArrayList<String> NEGATIVES = new ArrayList<String>();
	static { // Note: These must be all lower case
		AFFIRMATIVES.add("sure");
		AFFIRMATIVES.add("ok");
		AFFIRMATIVES.add("yes");
		AFFIRMATIVES.add("please");
		
		NEGATIVES.add("no");
	}

	/**
	 * Only records the next activity; the current script keeps running.
	 */
	public void next(String nextActivity) {
		validateConnector();
		if (_program != null && nextActivity != null && !_aborted) {
			_program.setNextActivity(nextActivity);
		}
	}

	/**
	 * Non-blocking: forwards the effect to the controller and returns at once.
	 */
	public void playBackgroundEffect(final String effectFileName) {
		validateConnector();
		if (_program != null && effectFileName != null && !_aborted) {
			_program.playBackgroundEffect(effectFileName);
		}
	}

	/**
	 * Blocks the script thread: playback starts on a worker thread and the loop waits for
	 * setAudioComplete(true) or abort. The flag is cleared before the thread starts so an earlier
	 * completion cannot end this wait, and a missing clip does not end it.
	 */
	public void playEffect(final String effectFileName) {
		validateConnector();
		if (_program != null && effectFileName != null && !_aborted) {
			_audioComplete = false;
			new Thread(new Runnable() {
				public void run() {
					try {
						_program.playEffect(effectFileName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			while (!_aborted && !_audioComplete) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Say should be blocking
	public void say(final String audioFileName) {
		// Like playEffect, but also stops waiting when audioWasMissing() is called. Resetting
		// _audioWasMissing here lets a later clip play after an earlier one was missing; while it
		// stays set, wait, waitForTap, waitForToss and listenFor return early.
		validateConnector();
		if (_program != null && audioFileName != null && !_aborted) {
			_audioComplete = false;
			_audioWasMissing = false;
			
			java.lang.Thread t = new java.lang.Thread(new java.lang.Runnable() {
				public void run() {
					try {
						_program.say(audioFileName,0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
			
			while (!_aborted && !_audioComplete && !_audioWasMissing) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			Log.e("say complete");
		}
	}

	public void sayName() {
		validateConnector();
		if (!_aborted && _program != null) {
			_audioComplete = false;
			new Thread(new Runnable() {
				public void run() {
					try {
						_program.sayName();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			// Caps the wait at 4000 ms of sleep, which is 80 passes of 50 ms, so a name clip that
			// never reports completion cannot block the script forever.
			float timeout = 4000;
			float time = 0;
			while (!_aborted && !_audioComplete && time < timeout) {
				try {
					Thread.sleep(50);
					time += 50;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the active profile's JSON first; if that gives nothing, it reads user defaults under
	 * the key suffixed with the profile ID, so "score" with profile ID 7 becomes "score_7".
	 * storeValue writes only the profile JSON.
	 */
	public String getValue(String key) {
		validateConnector();

		String value = null;
		if (SmartToyProfiles.activeProfile() != null) {
			value = SmartToyProfiles.activeProfile().getValueFromJson(key);
		}
		if (TextUtils.isEmpty(value)) {
			key = String.format("%s_%s", key, SmartToyProfiles.activeProfileID());
			value = SmartToyUserDefaults.getStringValue(key);
		}

		return value;
	}

	/**
	 * A null key or an empty value gives 0, but Integer.valueOf needs a whole-number string, so a
	 * value stored as "2.5" throws NumberFormatException.
	 */
	public Integer getInt(String key) {
		String numStr = "0";
		if (key != null) {
			numStr = getValue(key);

			if (TextUtils.isEmpty(numStr)) {
				numStr = "0";
			}
		}

		return Integer.valueOf(numStr);
	}

	public Float getFloat(String key) {
		String floatStr = "0.0";
		if (key != null) {
			floatStr = getValue(key);

			if (TextUtils.isEmpty(floatStr)) {
				floatStr = "0.0";
			}

		}
		return Float.valueOf(floatStr);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case; every other stored string reads as
	 * false.
	 */
	public Boolean getBoolean(String key) {
		String boolStr = "false";
		if (key != null) {
			boolStr = getValue(key);

			if (TextUtils.isEmpty(boolStr)) {
				boolStr = "false";
			}

		}
		return Boolean.valueOf(boolStr);
	}

	/**
	 * Without an active profile nothing is written. Each write also starts an asynchronous server
	 * update of the profile JSON.
	 */
	public void storeValue(String key, String value) {
		validateConnector();
		if (key != null && value != null && !_aborted) {
			if (SmartToyProfiles.activeProfile() != null) {
				SmartToyProfiles.activeProfile().setValueInJson(key, value);
				SmartToyProfiles.updateEditProfileJsonOnServerAsync();
			}
		}
	}

	/**
	 * The argument is in seconds; each 10 ms sleep adds 0.01, so "1.5" takes about 150 passes.
	 * Unlike listenFor and waitForToss, the count keeps running while paused, and an unparsable
	 * string throws.
	 */
	public void wait(String timeToWaitStr) {
		validateConnector();
		if (timeToWaitStr != null) {
			float timeToWait = Float.parseFloat(timeToWaitStr);
			float waitTime = 0.0f;
			float interval = 0.01f;

			while (!_aborted && !_audioWasMissing && waitTime < timeToWait) {
				waitTime += interval;
				final long msToSleep = (long)(interval * 1000);
				try {
					Thread.sleep(msToSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void waitForTap() {
		// Returns before validateConnector, so an aborted, audio-missing or detached connector
		// never blocks here, even while paused.
		if (_aborted || _audioWasMissing || _program == null) return;
		
		validateConnector();
		// The flag is set before the controller is told, so a tap arriving right afterwards is
		// still caught by handleSingleTap or handleDoubleTap.
		_waitingForTap = true;

		if (!_aborted) _program.waitingForTap();

		while (!_aborted && _waitingForTap) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!_aborted && _program != null) _program.noWaitingForTap();
		_waitingForTap = false;
	}

	// Return value: false only if no toss was detected within 5 seconds
	//               and the connector was not aborted.
	public boolean waitForToss() {
		// Returns true without waiting when skipped. Otherwise it polls in 100 ms steps that count
		// only while not paused, so the 5-second limit is about 50 counted passes; handleToss ends
		// the wait early.
		if (_aborted || _audioWasMissing || _program == null) return true;
		
		boolean success = true;
		
		validateConnector();
		_waitingForToss = true;

		if (!_aborted) _program.waitingForToss();

		final float timeout = 5.0f;
		float timer = 0.0f;
		final float timerIncrement = .1f;

		while (!_aborted && _waitingForToss && timer < timeout) {
			if (!_paused)
				timer += timerIncrement;

			try {
				Thread.sleep((int)(timerIncrement * 1000));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!_aborted && _program != null) {
			_program.noWaitingForToss();
		}
		
		_waitingForToss = false;
		
		// A timeout makes the result false only if the connector was not aborted meanwhile.
		if (timer >= timeout && !_aborted) {
			success = false;
		}
		
		// A missed toss on an embedded toy whose activity allows interruption advances the
		// no-interaction sleep counter.
		if (!success && SmartToyApplication.getInstance().isEmbeddedToy() && _program != null && _program.allowInterruption()) {
			SmartToyNoInteractionManager.getInstance().updateSleepCounter();
		}

		return success;
		
	}

	public void handleToss() {
		_waitingForToss = false;
	}

	public void logMilestone(String responseStr) {
		validateConnector();
		if (_program != null && responseStr != null) {
			// Parsed on the script thread, so a non-numeric string throws into the script; the
			// logging itself runs on a worker thread and is not awaited.
			final int response = Integer.parseInt(responseStr);
			if (!_aborted) {
				new Thread(new Runnable() {
					public void run() {
						try {
							_program.logMilestone(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	public void notifyApp(final String status) {
		validateConnector();
		if (_program != null && status != null) {
			// Cleared before the worker starts, so only a setNotifyAppComplete() after this point,
			// or an abort, releases the loop below.
			_notifyAppComplete = false;
			if (!_aborted) {
				new Thread(new Runnable() {
					public void run() {
						try {
							_program.notifyApp(status);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
			while (!_aborted && !_notifyAppComplete) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setNotifyAppComplete() {
		_notifyAppComplete = true;
	}

	/**
	 * Fire-and-forget: the amount is parsed on the script thread, and the award runs on a worker
	 * thread that the script does not wait for.
	 */
	public void awardCoins(String amountStr) {
		validateConnector();
		if (amountStr != null) {
			final int amount = Integer.parseInt(amountStr);
			if (!_aborted) {
				new Thread(new Runnable() {
					public void run() {
						try {
							_program.awardCoins(amount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	public boolean isNameAvailable() {
		validateConnector();
		return (_program == null) ? false : _program.isNameAvailable();
	}

	public boolean isMusicAvailable() {
		validateConnector();

		// Returns the player's availability only while not aborted and when the "EnableMusic"
		// default reads false; otherwise false.
		boolean isMusicOff = SmartToyUserDefaults.getBooleanValue("EnableMusic");
		return (!_aborted && !isMusicOff) ? SmartToyMusicPlayer.sharedMusicPlayer().isMusicAvailable() : false;
	}

	public void playMusic() {
		validateConnector();
		if (!_aborted && _program != null) {
			// Set before posting to the main thread so the wait loop below does not see "not
			// playing" and exit before playback starts; the loop then blocks until the controller
			// clears the flag or the connector aborts.
			_program.setIsPlayingMusic(true);

			SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					_program.playMusic();
				}
			});

			while (!_aborted && _program != null && _program.isPlayingMusic()) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void stopMusic() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.stopMusic();
		}
	}

	public void animate(final String animationType) {
		validateConnector();
		if (_program != null && animationType != null && !_aborted) {
			_program.animate(animationType);
		}
	}

	public void stopAnimation() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.stopAnimation();
		}
	}

	public void waitForAnimationToComplete() {
		validateConnector();
		if (!_aborted) {
			// Cleared at call time, so a completion signalled before this call is discarded and
			// only a later setAnimationComplete(true), an abort or a detached controller ends the
			// wait.
			_animationComplete = false;
			while (_program != null && !_animationComplete && !_aborted) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void canInterruptActivity(String allowInterruptionStr) {
		validateConnector();
		if (_program != null && allowInterruptionStr != null) {
			// Boolean.parseBoolean gives true only for "true" in any case, so any other text
			// disallows interruption.
			final boolean allowInterruption = Boolean.parseBoolean(allowInterruptionStr);
			if (!_aborted) {
				_program.canInterruptActivity(allowInterruption);
			}
		}
	}

	public void handleAccelerometerInput(String handleAccelStr) {
		validateConnector();
		if (!_aborted && _program != null && handleAccelStr != null) {
			final boolean handleAccelerometerInput = Boolean.parseBoolean(handleAccelStr);
			_program.handleAccelerometerInput(handleAccelerometerInput);
		}
	}

	public void sleep() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.programRequestedSleep();
		}
	}

	public void checkForInterruption() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.checkForInterruption();
		}
	}

	public void resumeAfterInterruption() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.resumeAfterInterruption();
		}
	}

	public void friendGoesNext(String nextActivity) {
		validateConnector();
		if (_program != null && nextActivity != null && !_aborted) {
			_program.friendGoesNext(nextActivity);
		}
	}

	public void vibrate() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.vibrate();
		}
	}

	public void stopVibrate() {
		validateConnector();
	}

	public void waitForBackgroundEffectsToComplete() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.waitForBackgroundEffectsToComplete();
		}
	}

	public void stopBackgroundEffects() {
		validateConnector();
		if (_program != null && !_aborted) {
			_program.stopBackgroundEffects();
		}
	}

	public boolean canVibrate() {
		validateConnector();
		return (!_aborted && _program != null) ? _program.canVibrate() : false;
	}

	public boolean isPhysicalToy() {
		validateConnector();
		return (!_aborted && _program != null) ? _program.isPhysicalToy() : false;
	}

	public void onTap(final String event) {
		validateConnector();
		if (event != null && !_aborted) {
			// The stored event replaces the default skip: handleDoubleTap loads it as the next
			// activity. newSkipAction sets the same field.
			_customTapEvent = event;
		}
	}

	public void newSkipAction(String event) {
		validateConnector();
		if (event != null && !_aborted) {
			_customTapEvent = event;
		}
	}

	public void consoleLog(String message) {
		validateConnector();
		if (!_aborted && message != null) {
			Log.e(message);
		}
	}

	public void markComplete() {
		_scriptFinished = true;
	}
	
	public void end() {
		validateConnector();
		markComplete();
		setRunning(false);
	}

	public boolean scriptFinished() {
		return _scriptFinished;
	}
	
	public void abort() {
		// Clearing _program turns every guarded call into a no-op, and every wait loop checks
		// _aborted, so a blocked script thread returns promptly. No method here sets _aborted back
		// to false.
		_aborted = true;
		_program = null;
	}
	
	public void clearCustomTapEvent() {
		_customTapEvent = null;
	}
	
	public void clearVoiceResponse() {
		_voiceResponse = null;
	}
	
	public void setVoiceResponse(String voiceResponse, boolean finalHypothesis, int confidenceScore) {
		// Called from the recognizer side; the listen loop in listenFor reads these three fields
		// to decide when to stop.
		clearVoiceResponse();
		
		_finalHypothesis = finalHypothesis;
		_voiceResponse = voiceResponse;
		_confidenceScore = confidenceScore;
	}
	
	public void setAudioComplete(boolean audioComplete) {
		_audioComplete = audioComplete;
	}
	
	public void setAnimationComplete(boolean b) {
		_animationComplete = b;
	}

	public void setSpeechHeard(boolean speechHeard) {
		_speechHeard = speechHeard;
	}
	
	/**
	 * Consumes the tap only when a waitForTap is pending; clearing the flag releases that loop.
	 */
	public boolean handleSingleTap() {
		// Returns true if caller should return (JS will handle)
		// Returns false if caller should continue processing (JS may be waiting for two taps--caller needs to handle)
		
		boolean handled = false;
		if (!_aborted) {
			if (_waitingForTap) {
				_waitingForTap = false;
				handled = true;
			}
		}
		
		return handled;
	}
	
	public void handleDoubleTap() {
		if (!_aborted && _program != null) {
			if (_waitingForTap) {
				_waitingForTap = false;
			}
			
			// The controller is detached before acting, so the script's remaining calls become
			// no-ops while it moves on. A custom event from onTap loads that activity; otherwise
			// the activity is skipped, and either happens only while the script is marked running.
			if (_program.allowInterruption()) {
				JavaScriptController program = _program;
				_program = null;
				if (_customTapEvent != null) {
					program.setNextActivity(_customTapEvent); 
					if (isRunning()) {
						program.loadNextActivity();
					}

				} else {
					if (isRunning()) {
						program.skipActivity();
					}
						
				}
			}	
		}
	}
	
	public boolean isRunning() {
		return _bRunning;
	}
	
	public void setRunning(boolean bRunning) {
		_bRunning = bRunning;
	}
	
	public void pause() {
		_paused = true;
	}
	
	public void resume() {
		_paused = false;
	}
	
	public boolean isPaused() {
		return _paused;
	}

	// Blocks while paused, unless aborted
	private void validateConnector() {
		// Nearly every method exposed to scripts calls this first; pause() and resume() come from
		// other threads, and abort() also releases the loop.
		while (_paused && !_aborted) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void skipActivity() {
		handleDoubleTap();
	}
	
	public String loadJSLibrary() {
		String jsLibrary = null;
		try {
			// Reads the raw jssimulator resource as a string; returns null if reading fails.
			InputStream stream = SmartToyApplication.getInstance().getApplicationContext().getResources().openRawResource(R.raw.jssimulator);
			jsLibrary = SmartToy.convertStreamToString(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsLibrary;
	}

	// ---------------------------------------------------------------------------------
	private volatile boolean _bRunning = false;
	/**
	 * These flags are volatile because UI, audio and recognizer threads write them while the
	 * script thread polls them in its wait loops.
	 */
	private volatile boolean _audioComplete;
	private volatile boolean _animationComplete;
	private volatile boolean _scriptFinished;
	private volatile boolean _aborted = false;
	private volatile boolean _finalHypothesis;
	private volatile String _voiceResponse;
	private volatile int _confidenceScore;
	private volatile boolean _waitingForTap;
	private volatile boolean _waitingForToss;
	private volatile String _customTapEvent;
	private volatile boolean _paused;
	private volatile boolean _speechHeard;
	
	/**
	 * Null when no controller is attached, after abort(), or after handleDoubleTap has detached
	 * it.
	 */
	volatile JavaScriptController _program;
	private Scriptable _scriptExecutionScope = null;
	private volatile boolean _notifyAppComplete;

	public static String kConnectorKey = "_connectorKey";

	/**
	 * Rhino would otherwise pass the caller's this, usually the global scope, to an instance
	 * method; call swaps in the function's parent scope, the connector given at registration, so
	 * every bound method runs on that connector.
	 */
	private static class ConnectorBoundFunction extends FunctionObject {
		private ConnectorBoundFunction(String name, Member methodOrConstructor, Scriptable parentScope) {
			super(name, methodOrConstructor, parentScope);
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj,
				Object[] args) {
			return super.call(cx, scope, this.getParentScope(), args);
		}
	}
	
	/**
	 * Set by audioWasMissing() and cleared at the start of each say; while set, wait, waitForTap,
	 * waitForToss and listenFor return early.
	 */
	private volatile boolean _audioWasMissing;

	public void audioWasMissing() {
		_audioWasMissing = true;
	}

	public String makeGetRequest(String urlString, String headers) {
		validateConnector();
		// Returns "0" when aborted or when the URL or headers are null; otherwise it returns the
		// fetcher's response string.
		return (!_aborted && urlString != null && headers != null) ? SmartToyServer.webFetcherForJS("GET", urlString, headers, null) : "0";
	}

	public String makePutRequest(String urlString, String headers, String body) {
		validateConnector();
		// Sends url, headers and body through the same fetcher with the method string "POST"; any
		// null argument or an abort gives "0".
		return (!_aborted && urlString != null && headers != null && body != null) ? SmartToyServer.webFetcherForJS("POST", urlString, headers, body) : "0";
	}

	public String getBirthday() {
		validateConnector();
		// Each profile getter returns "" when no profile is active.
		return (SmartToyProfiles.activeProfile() != null) ? SmartToyProfiles.activeProfile().getBirthday() : "";
	}

	public String getName() {
		validateConnector();
		return (SmartToyProfiles.activeProfile() != null) ? SmartToyProfiles.activeProfile().getName() : "";
	}

	public String getGender() {
		validateConnector();
		return (SmartToyProfiles.activeProfile() != null) ? SmartToyProfiles.activeProfile().getGender() : "";
	}

	public String getLanguage() {
		validateConnector();
		// Read from app-wide settings rather than the profile, so it works without an active
		// profile.
		return SmartToy.getLanguage();
	}

	public void logPackCompletion() {
		validateConnector();
		if (!_aborted && _program != null) {
			_program.logPackCompletion();
		}
	}

	public void activatePack(String packId) {
		validateConnector();
		if (packId != null && !_aborted) {
			// Only a pack whose current state differs is changed: the account service is told, the
			// local flag flips, and the pack list is saved. Every entry with a matching ID is
			// handled.
			ArrayList<Pack> packsList = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
			if (packsList != null) {
				for (Pack pack : packsList) {
					if (pack.getPackID().equals(packId)) {
						if (!pack.isActivated()) {
							ArrayList<String> packIds = new ArrayList<String>();
							packIds.add(packId);
							SmartToyAccounts.activatePacks(packIds, SmartToyProfiles.activeProfileID());
							pack.setActivated(true);
							SmartToyFileManager.savePacksToDefaults();
						}
					}
				}
			}
		}
	}

	public void deactivatePack(String packId) {
		validateConnector();
		if (packId != null && !_aborted) {
			ArrayList<Pack> packsList = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
			if (packsList != null) {
				for (Pack pack : packsList) {
					if (pack.getPackID().equals(packId)) {
						if (pack.isActivated()) {
							ArrayList<String> packIds = new ArrayList<String>();
							packIds.add(packId);
							SmartToyAccounts.deactivatePacks(packIds, SmartToyProfiles.activeProfileID());
							pack.setActivated(false);
							SmartToyFileManager.savePacksToDefaults();
						}
					}
				}
			}
		}
	}

	public boolean isItemUnlocked(String itemId) {
		validateConnector();
		return (!_aborted && _program != null && itemId != null) ? _program.isItemUnlocked(itemId) : false;
	}

	public void unlockItem(String itemId) {
		validateConnector();
		if (!_aborted && _program != null && itemId != null) {
			_program.unlockItem(itemId);
		}
	}

	public void activateItem(String itemId) {
		validateConnector();
		if (!_aborted && _program != null && itemId != null) {
			_program.activateItem(itemId);
		}
	}

	public void deactivateItem(String itemId) {
		validateConnector();
		if (!_aborted && _program != null && itemId != null) {
			_program.deactivateItem(itemId);
		}
	}

	public String getActiveCustomizations() {
		validateConnector();
		// Returns null after an abort instead of asking the application delegate.
		return !_aborted ? SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getActiveCustomizations() : null;
	}

	// ---------------------------------------------------------------
	// Happiness and Relationship Score
	// Happiness is written through storeValue and read from the active profile json.
	// ---------------------------------------------------------------

	public void addHappiness() {
		validateConnector();
		if (!_aborted) {
			// The step is 100^-h, capped at 0.1. At h = 0.5 the step is exactly 0.1, giving 0.6;
			// at 0.6 it is about 0.063, giving about 0.663; below 0.5 the cap holds it at 0.1. The
			// result is clamped to 1.
			float happiness = getHappinessScore();
			float amount = (float)Math.pow(100, -happiness);
			if (amount > 0.1f) amount = 0.1f;
			happiness += amount;
			if (happiness > 1f) happiness = 1f;
			storeValue("happinessScore", String.valueOf(happiness));
		}
	}

	public void subtractHappiness() {
		validateConnector();
		if (!_aborted) {
			// Uses the same step from the current score: at 0.8 the step is about 0.025, giving
			// about 0.775; at 0 the capped 0.1 is clamped back to 0.
			float happiness = getHappinessScore();
			float amount = (float)Math.pow(100, -happiness);
			if (amount > 0.1f) amount = 0.1f;
			happiness -= amount;
			if (happiness < 0f) happiness = 0f;
			storeValue("happinessScore", String.valueOf(happiness));
		}
	}

	public Float getHappinessScore() {
		validateConnector();
		// Reads only the profile JSON, without getValue's user-defaults fallback; with no stored
		// value it returns the neutral 0.5, and a non-numeric value throws.
		if (!_aborted) {
			String key = "happinessScore";
			String value = null;
			if (SmartToyProfiles.activeProfile() != null) {
				value = SmartToyProfiles.activeProfile().getValueFromJson(key);
			}
			if (value != null) {
				return Float.valueOf(value);
			}
		}
		return 0.5f;
	}

	public Float getRelationshipScore() {
		validateConnector();

		// Defaults to 0.0 when nothing is stored; no method here writes this key.
		if (!_aborted) {
			String key = "relationshipScore";
			String value = null;
			if (SmartToyProfiles.activeProfile() != null) {
				value = SmartToyProfiles.activeProfile().getValueFromJson(key);
			}
			if (value != null) {
				return Float.valueOf(value);
			}
		}
		return 0.0f;
	}

	public String getCurrentActivityID() {
		validateConnector();
		return (!_aborted && _program != null) ? _program.getCurrentActivityID() : "";
	}

	public String getCardHandle() {
		validateConnector();
		// Asks JavaScriptController.program() directly rather than _program, so it still answers
		// after abort or detachment.
		return JavaScriptController.program().getCardHandle();
	}

}
