/*
 * Tracks lesson progress in SmartToyUserDefaults: each lesson id moves through five parts, and
 * finishing the last part sets a replay flag, clears that pack's playthrough keys and records the
 * date. The per-account lesson list is cached in _lessons as a JSON object mapping profile ids to
 * arrays of lesson pack ids. loadLessons fills it from storage, updateLessonsFromActivatedPacks
 * rebuilds it, and replayLesson drops a lesson from the active profile's array. saveLessons and
 * replayLesson read _lessons, so loadLessons or updateLessonsFromActivatedPacks must run first.
 * _lessonToLaunch holds a lesson id to start on wake.
 */
package com.zalvivo.managers;

import com.draletix.DateUtil;
import com.draletix.Pack;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvivoLessonManager {
    
    /**
     * Parts per lesson; advancing past this count marks the lesson for replay instead of storing a
     * higher part.
     */
    private final static int kLessonParts = 5;
    /**
     * Part, replay and date keys take the lesson id as %s.
     */
    private final static String kLessonPartsKey = "LessonPart_%s";
    private final static String kLessonReplayKey = "ReplayLesson_%s";
    private final static String kLessonDateKey = "LessonDate_%s";
    public final static String kLessonHandleKey = "LessonHandle_%s_%s";
    
    private static JSONObject _lessons;
    /**
     * Takes the account's user id, so each account keeps its own lesson list.
     */
    private final static String kLessonsKey = "Lessons_%s";
    
    private static String _lessonToLaunch;
    
    /**
     * Always leaves _lessons non-null: an empty stored string, or JSON that fails to parse, falls
     * back to an empty object.
     */
    public static void loadLessons() {
        if (_lessons != null) {
            _lessons = null;
        }
        
        String lessonHash = SmartToyUserDefaults.getStringValue(String.format(kLessonsKey, SmartToyAccounts.getUserID()));
        if (!lessonHash.isEmpty()) {
            try {
                _lessons = new JSONObject(lessonHash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        if (_lessons == null) {
            _lessons = new JSONObject();
        }
    }
    
    /**
     * Writes the whole cache as JSON under the current account's key and flushes it.
     */
    public static void saveLessons() {
        String key = String.format(kLessonsKey, SmartToyAccounts.getUserID());
        SmartToyUserDefaults.put(key, _lessons.toString());
        SmartToyUserDefaults.synchronize();
    }
    
    /**
     * A stored 0 is treated as the start: part 1 is written back and flushed, so this read can
     * also persist.
     */
    public static int currentPartForLesson(String lessonId) {
        String key = String.format(kLessonPartsKey, lessonId);
        
        int part = SmartToyUserDefaults.getIntValue(key);
        if (part == 0) {
            part = 1; //current part is one
            SmartToyUserDefaults.put(key, Integer.toString(part));
            SmartToyUserDefaults.synchronize();
        }
        return part;
    }
    
    /**
     * For example, from part 3 it stores 4. From part 5, nextPart is 6 > 5, so the part stays 5
     * and the replay flag is set. The lesson date is written in both cases.
     */
    public static void advanceToNextPartForLesson(String lessonId) {
        int nextPart = ZalvivoLessonManager.currentPartForLesson(lessonId) + 1;
        
        if (nextPart > kLessonParts) {
            // The playthrough keys use the lesson id as the pack id. Clearing the responses and id
            // and setting the question index to 0 makes the pack start fresh.
            SmartToyUserDefaults.put(String.format(kLessonReplayKey, lessonId), Boolean.toString(true));
            
            //Reset the pack when the lesson is complete.
            SmartToyUserDefaults.remove(String.format("PlayThroughResponses_ForPack%s", lessonId));
            SmartToyUserDefaults.put(String.format("PlaythroughQuestionIndex_ForPack%s", lessonId), Integer.toString(0));
            SmartToyUserDefaults.remove(String.format("PlayThroughID_ForPack%s", lessonId));
        } else {
            SmartToyUserDefaults.put(String.format(kLessonPartsKey, lessonId), Integer.toString(nextPart));
        }
        
        //set the date that zalvivo gave the last lesson
        SmartToyUserDefaults.put(String.format(kLessonDateKey, lessonId), DateUtil.stringFromDate(new Date()));
    }
    
    /**
     * True only when the saved date has the same year, month and day as now in the default time
     * zone; no saved date gives false.
     */
    public static boolean hasZalvivoGivenLessonToday(String lessonId) {
        String savedDateStr = SmartToyUserDefaults.getStringValue(String.format(kLessonDateKey,lessonId));
        if (!savedDateStr.isEmpty()) {
            Date otherDate = DateUtil.dateFromString(savedDateStr);
            Date today = new Date();
            
            if (otherDate.getYear() == today.getYear() &&
                otherDate.getMonth() == today.getMonth() &&
                otherDate.getDate() == today.getDate()) {
                return true;
            }
        }
        
        return false;
    }
        
    public static boolean shouldReplayLesson(String lessonId) {
        return SmartToyUserDefaults.getBooleanValue(String.format(kLessonReplayKey, lessonId));
    }
    
    /**
     * Acts only when the replay flag is set and the lesson is on its last part. It resets the part
     * to 1 and clears the flag. With an active profile, it also removes every copy of the id from
     * that profile's list. synchronize runs in every case.
     */
    public static void replayLesson(String lessonId) {
        if (ZalvivoLessonManager.shouldReplayLesson(lessonId) &&
            currentPartForLesson(lessonId) == kLessonParts) {
            SmartToyUserDefaults.put(String.format(kLessonPartsKey, lessonId), Integer.toString(1));
            SmartToyUserDefaults.put(String.format(kLessonReplayKey, lessonId), Boolean.toString(false));
            
            if (SmartToyProfiles.activeProfile() != null) {
                
                JSONArray lessonsForProfile = _lessons.optJSONArray(SmartToyProfiles.activeProfileID());
                if (lessonsForProfile != null && lessonsForProfile.length() > 0) {
                    
                    JSONArray tempArray = new JSONArray();
                    for (int i = 0; i < lessonsForProfile.length(); i++) {
                        String tempLesson = lessonsForProfile.optString(i);
                        if (!tempLesson.equals(lessonId)) {
                            tempArray.put(tempLesson);
                        }
                    }
                    
                    // A shorter filtered array means at least one entry matched, so the cache is
                    // saved only when something was removed.
                    if (tempArray.length() != lessonsForProfile.length()) {
                        try {
                            _lessons.put(SmartToyProfiles.activeProfileID(), tempArray);
                            saveLessons();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                }
            }
        }
        
        SmartToyUserDefaults.synchronize();
    }
    
    /**
     * Pending lesson id, or null when none; set by launchLessonOnWake and reset by clearLesson.
     */
    public static String lessonToLaunch() {
        return _lessonToLaunch;
    }
    
    public static void launchLessonOnWake(String lessonId) {
        _lessonToLaunch = lessonId;
    }
    
    public static void clearLesson() {
        _lessonToLaunch = null;
    }
    
    /**
     * Replaces the cache entirely and saves it, so profiles absent from the map lose their
     * entries. For example, a profile with packs A (tagged lesson) and B gets ["A"], and a profile
     * with no lesson packs gets an empty array.
     */
    public static void updateLessonsFromActivatedPacks(HashMap<String, ArrayList<Pack>> activiatedPacks) {
        JSONObject lessons = new JSONObject();
        
        Iterator<String> keys = activiatedPacks.keySet().iterator();
        try {
            while (keys.hasNext()) {
                String profileId = keys.next();
                ArrayList<Pack> packsForProfile = activiatedPacks.get(profileId);
                
                JSONArray lessonsForProfile = new JSONArray();
                // The array is added before it is filled; the object holds it by reference, so ids
                // put into it later appear in the saved JSON.
                lessons.put(profileId, lessonsForProfile);
                
                for (int i = 0; i < packsForProfile.size(); i++) {
                    Pack currentPack = packsForProfile.get(i);
                    
                    if (currentPack.getTags().indexOf("lesson") != -1) {
                        String packId = currentPack.getPackID();
                        lessonsForProfile.put(packId);
                    }
                }
            }
        }catch (JSONException e) {
            
        }
        
        // If a JSONException stopped the loop, the partly built object is still stored and saved.
        _lessons = lessons;
        saveLessons();
    }
}
