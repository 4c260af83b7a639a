/*
 * Supplies translated UI text downloaded from a server in place of built-in Android string
 * resources. The translations are held as a JSON object keyed by English source text, and each
 * entry maps language codes to translated strings. A separate fixed map links Android resource
 * entry names to those English keys. loadSavedLocalizations fills the JSON from saved preferences,
 * falling back to a bundled asset, and downloadLocalizations replaces it from the server and saves
 * it. getServerLocalizedString turns a resource ID into an entry name, the entry name into an
 * English key, and the key plus the current language into text; initStringKeysMap must have run
 * first or every lookup returns null.
 */
package com.zalvivo.managers;

import android.text.TextUtils;

import com.draletix.SmartToy;
import com.draletix.SmartToyUserDefaults;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class is used without instances and its two maps are process-wide
 * state shared by every caller.
 */
public class ZalvivoLocalizedStringsManager {
	/**
	 * Maps an Android resource entry name to the English text that serves as the key into
	 * _serverStringsMap. It stays empty until initStringKeysMap runs.
	 */
	private static HashMap<String, String> _iOSAndStringKeysMap = new HashMap<String, String>();
    /**
     * Holds the current translation table. Each top-level key is an English text whose value is an
     * object from language code to translated text, the shape getServerLocalizedString reads. It
     * starts as an empty object, so lookups return null until a load or download succeeds. It is
     * replaced whole and never edited in place.
     */
    private static JSONObject _serverStringsMap = new JSONObject();
    
    /**
     * Parses the given text and swaps it in as the translation table only if it parses as a JSON
     * object. On a parse error the stack trace is printed and the earlier table stays. It is
     * synchronized on the class, so concurrent loads and downloads replace the table one at a
     * time.
     */
    private static synchronized void setServerStrings(String strJsonObject) {
        try {
            JSONObject serverStrings = new JSONObject(strJsonObject);
            _serverStringsMap = serverStrings; 
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills the translation table for the current language at startup. The preference key is built
     * from the language code, for example "localizations-en" for "en". When nothing is saved, the
     * bundled asset "localizations/localizations-en.json" is read and saved under that same key.
     * Returns false only when no text was found at all. Text that is found but does not parse
     * still returns true and leaves the previous table in place.
     */
    public static boolean loadSavedLocalizations() {
        boolean result = true;
        
    	String localizations = SmartToyUserDefaults.getStringValue(String.format("localizations-%s", SmartToy.getLanguage()));
    	// TextUtils.isEmpty treats null and "" alike, so an empty saved value also falls back to
    	// the asset.
    	if (TextUtils.isEmpty(localizations)) {
    		localizations = SmartToy.readFileAsStringFromAssets("localizations/" + String.format("localizations-%s", SmartToy.getLanguage())+".json");
    		// The asset text is saved before it is parsed, so the next call finds it at the
    		// preference step and skips the asset read, until downloadLocalizations overwrites it.
    		SmartToyUserDefaults.put(String.format("localizations-%s", SmartToy.getLanguage()), localizations);
    		SmartToyUserDefaults.synchronize();
    	}
    	
    	// Only a null result means neither source had text. An empty string reaching this point is
    	// passed on and fails to parse inside setServerStrings.
    	if (localizations != null) {
            setServerStrings(localizations);    		
    	}
    	else {
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Fetches the latest strings for the current language. On an empty or missing response it
     * returns false at once and schedules another attempt after 5.0. Each such attempt schedules
     * the next, so retries continue until the server returns content. Content that does not parse
     * returns false and is not retried. The results of retries are discarded.
     */
    public static boolean downloadLocalizations() {
        // The server call runs on the calling thread before either branch is chosen.
        String localizations = SmartToyServer.downloadLocalizations();
        boolean result = false;
        
        // Both null and "" count as no response and lead to the scheduled retry.
        if (TextUtils.isEmpty(localizations)) {
        	// The Runnable captures no state, so each retry rereads the current language when it
        	// builds the preference key. A language change between attempts is therefore saved
        	// under the new language.
        	SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
				
				@Override
				public void run() {
					downloadLocalizations();
				}
			}, 5.0);
        }
        else {
            // Applied before persisting, so the new strings take effect in this session. A result
            // of true means a non-empty response arrived and parsed.
            try {
                // Parses once only to validate and discards the object. This check keeps
                // unparseable content out of both the live table and preferences, because
                // setServerStrings alone would swallow the error and the save below would still
                // run.
                new JSONObject(localizations);
            }
            catch (JSONException e) {
                e.printStackTrace();
                // Returning here skips the save, so the previously saved localizations remain for
                // the next loadSavedLocalizations.
                return false;
            }
            // The text is parsed a second time here. It is already known to be valid, so the table
            // is always replaced at this point.
            setServerStrings(localizations);
            // Saved under the same per-language key that loadSavedLocalizations reads, so later
            // starts use this downloaded copy instead of the bundled asset.
            SmartToyUserDefaults.put(String.format("localizations-%s", SmartToy.getLanguage()), localizations);
            SmartToyUserDefaults.synchronize();
            
            // Reached only after the text both parsed and was saved.
            result = true;
        }
        
        return result;
    }
	
    /**
     * Returns the server translation for a string resource, or null so the caller can fall back to
     * its own text. Trace: the resource ID gives its entry name (a string named "loading" gives
     * "loading"). The keys map turns that into "Loading...", the table gives the object under
     * "Loading...", and that object gives the value under the current language code. Null comes
     * from an empty table, a missing keys-map entry, a key or language absent from the table (the
     * JSONException is swallowed) or an empty language object.
     */
    public static String getServerLocalizedString(int resID) {
        String serverString = null;
        // The length check returns null before any resource lookup when nothing has been loaded.
        if (_serverStringsMap != null && _serverStringsMap.length() > 0) {
            // resID must name an existing resource. getResourceEntryName throws
            // Resources.NotFoundException otherwise, and this method does not catch it.
            String key = SmartToyApplication.getInstance().getApplicationContext().getResources().getResourceEntryName(resID);
            String serverStringKey = getIOSStringKeyFromAndStringKey(key);
            // A null key means the entry name has no put in initStringKeysMap, or the map was
            // never built; the table is not consulted in that case.
            if (serverStringKey != null) {
                try {
                	// Keys in the keys map may contain real line breaks, while the table's keys
                	// hold a backslash followed by n in their place. For "insert_device", the line
                	// break after "toy and" becomes those two characters so the lookup matches the
                	// table key.
                	String serverStringKey2 = serverStringKey.replace("\n","\\n");
                    // getJSONObject throws if the key is absent or its value is not an object. The
                    // catch below then leaves serverString null.
                    JSONObject lngStrings = _serverStringsMap.getJSONObject(serverStringKey2);
                    // An empty language object is treated like a missing one and leaves the result
                    // null.
                    if (lngStrings != null && lngStrings.length() > 0) {
                    	// getString throws when the current language has no entry, which again
                    	// ends in null.
                    	serverString = lngStrings.getString(SmartToy.getLanguage());
                    	
                    	if (serverString != null && !serverString.isEmpty()) {
                    		// Converts the %@ placeholder to %s so the text can go through
                    		// String.format. For example, "Your %@ has been registered!" becomes
                    		// "Your %s has been registered!". Other specifiers such as %d are left
                    		// unchanged.
                    		serverString = serverString.replace("%@", "%s");
                    	}
                    	
                    	// Turns each stored backslash-n pair back into a real line break for
                    	// display. It has no effect on text without that pair.
                    	serverString = serverString.replace("\\n", "\n");
                    }
                } catch (JSONException e) {
                }
            }
        }
        
        return serverString;
    }
	
    /**
     * Returns the English key for a resource entry name. A null name returns null without touching
     * the map, and a name with no entry also yields null.
     */
    public static String getIOSStringKeyFromAndStringKey(String key) {
    	return key == null ? null : _iOSAndStringKeysMap.get(key);
    }
    
	/**
	 * Rebuilds the fixed table from Android resource entry names to the English texts used as keys
	 * in the downloaded translations. Each value must match a table key character for character,
	 * placeholders and punctuation included, or getServerLocalizedString returns null for that
	 * entry. This method loads no translations itself.
	 */
	public static void initStringKeysMap() {
		
		// Clearing first means a second call rebuilds the same entries instead of merging them
		// with earlier ones.
		_iOSAndStringKeysMap.clear();
    	
    	// Each value here is used only as a lookup key; the text actually shown comes from the
    	// translation table.
    	_iOSAndStringKeysMap.put("parent_acct_set", "Parent's Cloud Account");
    	_iOSAndStringKeysMap.put("elvis_hair", "Elvis Hair");
    	_iOSAndStringKeysMap.put("cancel_sub", "Cancel Subscription");
    	_iOSAndStringKeysMap.put("registration_success", "Registration Success");
    	_iOSAndStringKeysMap.put("confirm_password", "Confirm Password");
    	_iOSAndStringKeysMap.put("password_updated", "Your password has been updated.");
    	_iOSAndStringKeysMap.put("enter_sum", "To access, please enter the sum");
    	_iOSAndStringKeysMap.put("year", "year");
    	_iOSAndStringKeysMap.put("headphone_volume", "Headphone Volume");
    	// Keys keep the %@ placeholder exactly as written. Only the translated values are
    	// rewritten to %s by getServerLocalizedString.
    	_iOSAndStringKeysMap.put("unsub_done_msg", "Your %@ subscription has been cancelled.");
    	_iOSAndStringKeysMap.put("pick_date", "Please pick a date in the past.");
    	_iOSAndStringKeysMap.put("loading", "Loading...");
    	_iOSAndStringKeysMap.put("doctor_gear", "Doctor Gear");
    	_iOSAndStringKeysMap.put("submit_btn", "Submit");
    	_iOSAndStringKeysMap.put("update_available_msg", "An update to this application is available in the app store.");
    	_iOSAndStringKeysMap.put("go", "GO");
    	_iOSAndStringKeysMap.put("face", "Face");
    	_iOSAndStringKeysMap.put("pause_play_str", "Pause/Play");
    	_iOSAndStringKeysMap.put("enter_unlock_code", "You must enter a 6-digit code to continue.");
    	_iOSAndStringKeysMap.put("color_green", "Green");
    	_iOSAndStringKeysMap.put("toy_mode", "Mode");
    	// Entry names need not resemble their key: "locked_packs" and "unlock_item" both map to
    	// "Unlocked!" and share one translation.
    	_iOSAndStringKeysMap.put("locked_packs", "Unlocked!");
    	_iOSAndStringKeysMap.put("enter_password_msg", "Please enter a password.");
    	// Several entry names share one English key. "add_another_child", "add_playmate" and
    	// "add_child_label" all map to "Add Child", so they resolve to the same translation.
    	_iOSAndStringKeysMap.put("add_another_child", "Add Child");
    	_iOSAndStringKeysMap.put("elvis_glasses","Elvis Glasses");
    	_iOSAndStringKeysMap.put("six", "SIX");
    	_iOSAndStringKeysMap.put("unlock_msg", "Best deal: %@ to unlock all extra content, including educational lessons, helpers, and play packs. All future content will be unlocked as well.");
    	_iOSAndStringKeysMap.put("enable_music", "Music Enabled");
    	_iOSAndStringKeysMap.put("pink_glasses", "Pink Glasses");
    	_iOSAndStringKeysMap.put("hair", "Hair");
    	_iOSAndStringKeysMap.put("looking_for_wifi", "Looking for Wi-Fi Connection");
    	// %d placeholders pass through unchanged in the translated text, so formatting "%d
    	// minutes" with 5 gives "5 minutes".
    	_iOSAndStringKeysMap.put("mins_time", "%d minutes");
    	_iOSAndStringKeysMap.put("buy_for_coins", "Buy %@ for %d coins");
    	// The two %d slots are filled in order by String.format. Balances 12 and 3 give "You have
    	// a balance of 12 credits. Do you want to buy this pack for 3 credits?"
    	_iOSAndStringKeysMap.put("purchase_pack_msg", "You have a balance of %d credits. Do you want to buy this pack for %d credits?");
    	_iOSAndStringKeysMap.put("check_email", "Please check your email for your new password.");
    	_iOSAndStringKeysMap.put("update_email_failed", "Update Email Failed");
    	_iOSAndStringKeysMap.put("zalvivo_color", "Color");
    	_iOSAndStringKeysMap.put("whiskers", "Whiskers");
    	_iOSAndStringKeysMap.put("child_profile_set", "Child's Zalvivo Profile");
    	_iOSAndStringKeysMap.put("digits_length_msg", "You must enter a 6-digit code to continue.");
    	_iOSAndStringKeysMap.put("shutter_shades", "Shutter Shades");
    	_iOSAndStringKeysMap.put("pilot_goggles", "Pilot Goggles");
    	_iOSAndStringKeysMap.put("settings", "Settings");
    	_iOSAndStringKeysMap.put("download_profiles_failed","Download Profiles Failed");
    	_iOSAndStringKeysMap.put("select_a_gender", "Please select a gender.");
    	_iOSAndStringKeysMap.put("delete_profile_msg", "Are you sure you want to delete this profile?");
    	_iOSAndStringKeysMap.put("confirm_cancel_msg", "Are you sure you want to cancel your Zalvivo content subscription?");
    	_iOSAndStringKeysMap.put("handlebar_mustache", "Handlebar Mustache");

    	_iOSAndStringKeysMap.put("email_updated", "Your email has been updated.");
    	_iOSAndStringKeysMap.put("download_for", "Click to download for %@");
    	_iOSAndStringKeysMap.put("gender", "Gender");
    	_iOSAndStringKeysMap.put("login", "Login");
    	_iOSAndStringKeysMap.put("login_filed", "Login Failed");
    	_iOSAndStringKeysMap.put("forgot_password", "Forgot Password?");
    	_iOSAndStringKeysMap.put("colors", "Colors");

    	_iOSAndStringKeysMap.put("native_feathers", "Native Feathers");
    	_iOSAndStringKeysMap.put("gender_field_hint", "Gender");

    	_iOSAndStringKeysMap.put("hipster_hair", "Hipster Hair");
    	_iOSAndStringKeysMap.put("delete_profile_btn", "Delete Profile");
    	_iOSAndStringKeysMap.put("shop_button_text", "SHOP");
    	_iOSAndStringKeysMap.put("general_settings", "App Settings");

    	_iOSAndStringKeysMap.put("enable_notification", "Enable Notifications");

    	_iOSAndStringKeysMap.put("connection_problem_msg", "Please check your network. There was a problem connecting to the server.");

    	_iOSAndStringKeysMap.put("edit_account", "Edit Account");
    	_iOSAndStringKeysMap.put("brown_eyebrows", "Brown Bushy Eyebrows");
    	_iOSAndStringKeysMap.put("start_playpack", "Start playpack activity");
    	// "peace_glasses" and "pink_glasses" share the key "Pink Glasses", so one server entry
    	// serves both. Likewise "hippy_glasses", "heart_glasses" and "hipster_glasses" all use
    	// "Hipster Glasses".
    	_iOSAndStringKeysMap.put("peace_glasses", "Pink Glasses");
    	_iOSAndStringKeysMap.put("add_playmate","Add Child");
    	_iOSAndStringKeysMap.put("purple_aviators", "Purple Aviators");
    	_iOSAndStringKeysMap.put("princess_makeup", "Princess Makeup");
    	_iOSAndStringKeysMap.put("toy", "Toy");
    	_iOSAndStringKeysMap.put("new_account", "New Account");

    	_iOSAndStringKeysMap.put("accessory", "Accessory");
    	_iOSAndStringKeysMap.put("remove_profile_failed", "Remove Profile Failed");
    	_iOSAndStringKeysMap.put("four", "FOUR");
    	_iOSAndStringKeysMap.put("ninja_outfit", "Ninja Outfit");
    	_iOSAndStringKeysMap.put("elvis_makeup", "Elvis Makeup");
    	_iOSAndStringKeysMap.put("five", "FIVE");
    	_iOSAndStringKeysMap.put("tiger_hair", "Tiger Hair");
    	_iOSAndStringKeysMap.put("topics", "Topics");
    	_iOSAndStringKeysMap.put("months", "months");
    	_iOSAndStringKeysMap.put("seven", "SEVEN");
    	// "unlocked_packs" and "playmates" both resolve through "Play Packs".
    	_iOSAndStringKeysMap.put("unlocked_packs", "Play Packs");
    	_iOSAndStringKeysMap.put("email_address_hint", "Email Address");
    	_iOSAndStringKeysMap.put("new_password", "Edit password");
    	_iOSAndStringKeysMap.put("boy", "Boy");
    	_iOSAndStringKeysMap.put("email_error", "Email is required to send password information.");
    	_iOSAndStringKeysMap.put("nine", "NINE");
    	_iOSAndStringKeysMap.put("invalid_email_msg", "Please enter a valid email address.");
    	_iOSAndStringKeysMap.put("color_orange", "Orange");
    	_iOSAndStringKeysMap.put("zero", "ZERO");
    	_iOSAndStringKeysMap.put("start_btn", "START");
    	_iOSAndStringKeysMap.put("scuba_gear", "Scuba Gear");
    	_iOSAndStringKeysMap.put("round_glasses", "Round Glasses");
    	// Entry names are case-sensitive. "ERROR" and "error" are separate resource names, and
    	// both map to "Error".
    	_iOSAndStringKeysMap.put("YES", "YES");
    	_iOSAndStringKeysMap.put("pack_purchase", "Confirm Purchase");
    	_iOSAndStringKeysMap.put("choose_from", "...or, choose from...");
    	_iOSAndStringKeysMap.put("pass_not_matched", "Passwords does not match.");

    	_iOSAndStringKeysMap.put("animals", "Animals");
    	_iOSAndStringKeysMap.put("register_account", "Register account:");
    	_iOSAndStringKeysMap.put("parted_hair", "Parted Hair");

    	// Both %d slots survive translation, so formatting with 1 and 20 gives "1 hour 20
    	// minutes".
    	_iOSAndStringKeysMap.put("hours_mins_time", "%d hour %d minutes");
    	_iOSAndStringKeysMap.put("downloading", "Downloading...");
    	_iOSAndStringKeysMap.put("hobbies", "Hobbies");
    	_iOSAndStringKeysMap.put("lifesaver_message", "Login at www.zalvivo.com/lab to activate packs.");
    	_iOSAndStringKeysMap.put("monocle", "Monocle");
    	_iOSAndStringKeysMap.put("unsub_text", "Unsubscribe");
    	_iOSAndStringKeysMap.put("play_notification_msg", "Your zalvivo wants to play.");
    	_iOSAndStringKeysMap.put("update_password_failed", "Update Password Failed");
    	_iOSAndStringKeysMap.put("native_paint", "Native Paint");
    	_iOSAndStringKeysMap.put("butterfly_makeup", "Flower Makeup");

    	_iOSAndStringKeysMap.put("unlock_all", "Unlock All");
    	_iOSAndStringKeysMap.put("month", "month");
    	_iOSAndStringKeysMap.put("auto", "Auto");
    	_iOSAndStringKeysMap.put("years", "years");
    	_iOSAndStringKeysMap.put("curly_hair", "Curly Tuft Hair");
    	_iOSAndStringKeysMap.put("close_btn", "Close");
    	_iOSAndStringKeysMap.put("princess_hair", "Princess Hair");

    	_iOSAndStringKeysMap.put("confirm_cancel", "Confirm Cancel");
    	_iOSAndStringKeysMap.put("update_available", "Update Available");
    	_iOSAndStringKeysMap.put("try_again", "Please try again.");
    	_iOSAndStringKeysMap.put("updating", "Updating...");
    	_iOSAndStringKeysMap.put("pirate_patch", "Pirate Patch");
    	_iOSAndStringKeysMap.put("NO", "NO");
    	_iOSAndStringKeysMap.put("offline", "Offline");
    	_iOSAndStringKeysMap.put("mode", "Device Mode");
    	_iOSAndStringKeysMap.put("birthday_field_hint", "Birthday");
    	_iOSAndStringKeysMap.put("clear", "CLEAR");
    	_iOSAndStringKeysMap.put("min_password_length_msg", "Password must be at least 3 characters.");

    	_iOSAndStringKeysMap.put("save_btn", "Save");
    	_iOSAndStringKeysMap.put("unibrow", "Unibrow");
    	_iOSAndStringKeysMap.put("ERROR", "Error");
    	_iOSAndStringKeysMap.put("confirm_purchase", "Confirm Purchase");
    	_iOSAndStringKeysMap.put("enable_tutorial", "Tutorial Enabled");
    	_iOSAndStringKeysMap.put("color_blue", "Blue");
    	_iOSAndStringKeysMap.put("play_for_costumes", "Play with me to discover fun new costumes and accessories.");
    	_iOSAndStringKeysMap.put("tiger_outlook", "Tiger Outlook");

    	_iOSAndStringKeysMap.put("completed", "Completed");
    	_iOSAndStringKeysMap.put("app", "App");
    	_iOSAndStringKeysMap.put("ask_parent", "Please ask your parent to create an account, to enable Play Pack purchase.");
    	_iOSAndStringKeysMap.put("play_pack", "Play");
    	_iOSAndStringKeysMap.put("football_paint", "Football Paint");
    	_iOSAndStringKeysMap.put("snow_goggles", "Snow Goggles");
    	_iOSAndStringKeysMap.put("registration_sharp", "Special Unlock Code");
    	_iOSAndStringKeysMap.put("cancel_button", "Cancel");
    	_iOSAndStringKeysMap.put("logout", "Logout");
    	_iOSAndStringKeysMap.put("incorrect_answer_msg", "Your answer is incorrect.");
    	_iOSAndStringKeysMap.put("create_acct_failed", "Create Account Failed");
    	_iOSAndStringKeysMap.put("new_email_address", "Edit email address");
    	_iOSAndStringKeysMap.put("princess_tiara", "Princess Tiara");
    	_iOSAndStringKeysMap.put("point_hair", "Point Hair");
    	_iOSAndStringKeysMap.put("init_toy_msg", "Updating Smart Toy\ufffd");
    	_iOSAndStringKeysMap.put("account", "Account");
    	_iOSAndStringKeysMap.put("unlock_feature", "Unlock feature");
    	_iOSAndStringKeysMap.put("patch", "Patch");
    	_iOSAndStringKeysMap.put("warning", "Warning");
    	_iOSAndStringKeysMap.put("purchase_pack", "Purchase Pack");
    	_iOSAndStringKeysMap.put("enter_playmate_name", "Please enter name of the playmate.");
    	_iOSAndStringKeysMap.put("grown_ups", "Grown-Ups Area");
    	_iOSAndStringKeysMap.put("language_label", "Language");
    	_iOSAndStringKeysMap.put("speaker_volume", "Speaker Volume");
    	_iOSAndStringKeysMap.put("lessons_for_sale", "Lessons for Sale");
    	_iOSAndStringKeysMap.put("ok_button", "OK");
    	_iOSAndStringKeysMap.put("eight", "EIGHT");
    	_iOSAndStringKeysMap.put("update_info", "Update info");
    	_iOSAndStringKeysMap.put("three", "THREE");
    	_iOSAndStringKeysMap.put("unlock_item", "Unlocked!");
    	_iOSAndStringKeysMap.put("uboolibre_mask", "Uboolibre Mask");
    	_iOSAndStringKeysMap.put("connection_problem", "Connection Problem");
    	_iOSAndStringKeysMap.put("less_than_a_min", "Less than a minute");
    	_iOSAndStringKeysMap.put("color_pink", "Pink");
    	_iOSAndStringKeysMap.put("flower_makeup", "Flower Makeup");
    	_iOSAndStringKeysMap.put("restart_prev_str", "Restart/Previous Activity");
    	_iOSAndStringKeysMap.put("hipster_glasses", "Hipster Glasses");
    	_iOSAndStringKeysMap.put("create_account", "Create Account");
    	_iOSAndStringKeysMap.put("first_name_field_hint", "First Name");
    	_iOSAndStringKeysMap.put("play_tutorial", "Enable Tutorial");
    	_iOSAndStringKeysMap.put("enter_email_password_msg", "You must enter email or password to update");
    	
    	_iOSAndStringKeysMap.put("food", "Food");
    	_iOSAndStringKeysMap.put("best_of_zalvivo", "Best of Zalvivo");
    	_iOSAndStringKeysMap.put("update_information", "Update info");
    	// "installing" and "updating" share the key "Updating...", so both show the same
    	// translation.
    	_iOSAndStringKeysMap.put("installing", "Updating...");
    	_iOSAndStringKeysMap.put("forgot_fassword_failed", "Forgot Password Failed");
    	_iOSAndStringKeysMap.put("one", "ONE");
    	_iOSAndStringKeysMap.put("shag_hair", "Shag Hair");
    	_iOSAndStringKeysMap.put("hippy_glasses", "Hipster Glasses");
    	_iOSAndStringKeysMap.put("registration_failed", "Registration Failed");
    	_iOSAndStringKeysMap.put("email_password_updated", "Your email and password have been updated.");
    	_iOSAndStringKeysMap.put("controls", "Controls");
    	_iOSAndStringKeysMap.put("forehead_bolt", "Forehead Bolt");
    	_iOSAndStringKeysMap.put("signin", "Sign in");
    	_iOSAndStringKeysMap.put("girl", "Girl");
    	_iOSAndStringKeysMap.put("password_hint", "Password");
    	_iOSAndStringKeysMap.put("create_profile_failed", "Create Profile Failed");
    	_iOSAndStringKeysMap.put("create_parent_account", "Create parent account");
    	_iOSAndStringKeysMap.put("heart_glasses", "Hipster Glasses");
    	_iOSAndStringKeysMap.put("update_required_msg", "This version of the application is no longer supported. Please update by downloading the latest version in the app store.");
    	_iOSAndStringKeysMap.put("update_required", "Update Required");
    	_iOSAndStringKeysMap.put("reading_glasses", "Reading Glasses");
    	_iOSAndStringKeysMap.put("all_set_label", "ALL SET.");
    	_iOSAndStringKeysMap.put("two", "TWO");
    	_iOSAndStringKeysMap.put("add_child_label", "Add Child");
    	_iOSAndStringKeysMap.put("playmates", "Play Packs");
    	_iOSAndStringKeysMap.put("registration_success_msg", "Your %@ has been registered!");
    	_iOSAndStringKeysMap.put("setup_btn", "SETUP");
    	_iOSAndStringKeysMap.put("combed_hair", "Combed Hair");
    	_iOSAndStringKeysMap.put("freckles", "Freckles");
    	_iOSAndStringKeysMap.put("forw_new_str", "Forward/New Activity");
    	_iOSAndStringKeysMap.put("user", "User");
    	_iOSAndStringKeysMap.put("adventure_hat", "Adventure Hat");
    	_iOSAndStringKeysMap.put("royal_crown", "Royal Crown");
    	_iOSAndStringKeysMap.put("snow_outfit", "Snow Outfit");
    	_iOSAndStringKeysMap.put("workout_hoodie", "Workout Hoodie");
    	_iOSAndStringKeysMap.put("confirm_reset", "Confirm Reset");
    	_iOSAndStringKeysMap.put("confirm_reset_msg", "Are you sure you want to reset your password?");
    	_iOSAndStringKeysMap.put("dont_have_acct", "Nevermind, I don't have an account.");
    	_iOSAndStringKeysMap.put("version", "Version");
    	_iOSAndStringKeysMap.put("credits", "You have %d credits");
    	_iOSAndStringKeysMap.put("get_credits", "Get Credits");
    	_iOSAndStringKeysMap.put("get_credits_details", "You and your friend will get %@ when your friend enters the code: %@");
    	_iOSAndStringKeysMap.put("three_credits", "3 credits");
    	_iOSAndStringKeysMap.put("send_email", "Send an Email");
    	_iOSAndStringKeysMap.put("share_on_fb", "Share on Facebook");
    	_iOSAndStringKeysMap.put("enter_spcial_code", "Enter Special Code:");
    	_iOSAndStringKeysMap.put("credits_policy", "Credits & Play Packs are applied to all profiles & devices under this account. (5 device limit)");
    	_iOSAndStringKeysMap.put("allow_child", "Allow child to spend credits");
    	_iOSAndStringKeysMap.put("get_x_credits", "Get %@ Credits");
    	// "%%" is String.format's escape for a literal percent sign and is untouched by the %@
    	// rewrite. Formatting "SAVE %d%%" with 30 yields "SAVE 30%". The same holds for
    	// "content_experience" below.
    	_iOSAndStringKeysMap.put("best_value", "SAVE %d%%");
    	_iOSAndStringKeysMap.put("buy2", "BUY");
    	_iOSAndStringKeysMap.put("pull_to_refresh_pull_label", "Pull down to refresh...");
    	_iOSAndStringKeysMap.put("pull_to_refresh_release_label", "Release to refresh...");
    	_iOSAndStringKeysMap.put("pull_to_refresh_refreshing_label", "Loading\ufffd");
    	_iOSAndStringKeysMap.put("allow_spend_credits", "Allow child to spend credits");
    	_iOSAndStringKeysMap.put("enable_toddler_mode", "Toddler Mode (recommended for ages 0-3)");
    	_iOSAndStringKeysMap.put("have_an_account", "I have an account");
    	_iOSAndStringKeysMap.put("available_credits", "You have %@ credits");
    	_iOSAndStringKeysMap.put("new_profile", "New Profile");
    	_iOSAndStringKeysMap.put("grownup_menu", "GROWN-UP MENU");
    	_iOSAndStringKeysMap.put("question_label", "To Continue, Enter");
    	_iOSAndStringKeysMap.put("ask_parent_unlock", "Oops! looks like this play pack is locked! Ask your parents to get this unlocked.");
    	_iOSAndStringKeysMap.put("insufficient_credits", "You have insufficient credits to purchase this pack. Ask your parent to buy you more credits.");
    	_iOSAndStringKeysMap.put("insufficient_credits_parent", "You have insufficient credits to purchase this pack. Please purchase additional credits.");
    	_iOSAndStringKeysMap.put("purchase_with_credits", "You have %d credits. Use %@ to unlock %@ play pack?");
    	_iOSAndStringKeysMap.put("inapp_purchase", "In-App Purchase");
    	_iOSAndStringKeysMap.put("inapp_unsupported_msg", "In-App Purchase is unsupported on this device version.");
    	_iOSAndStringKeysMap.put("credits_purchased", "%d credits have been added to your account.");
    	_iOSAndStringKeysMap.put("personalize", "personalize");
    	_iOSAndStringKeysMap.put("earn", "earn");
    	_iOSAndStringKeysMap.put("save", "save");
    	// A key with three %@ slots becomes three %s slots in the translated text, filled in order
    	// by String.format.
    	_iOSAndStringKeysMap.put("register_tutorial", "Create an account to %@ your Zalvivo, %@ credits, and %@ your progress!");
    	
    	_iOSAndStringKeysMap.put("register_tutorial_2", "Create an account to personalize your zalvivo, earn credits, and save your progress!");
    	_iOSAndStringKeysMap.put("welcome", "Welcome");
    	_iOSAndStringKeysMap.put("back_", "back!");
    	_iOSAndStringKeysMap.put("create_child_tutorial", "We need to set up a child's profile so we can have the best time playing together!");
    	_iOSAndStringKeysMap.put("first", "First");
    	_iOSAndStringKeysMap.put("you_can_setup", "(You can set up additional accounts later.)");
    	_iOSAndStringKeysMap.put("congratulation", "Congratulations!");
    	_iOSAndStringKeysMap.put("packs_tutorial", "You've setup a child's profile. Now you can add content and personalize their experience in this Grown-Up Menu!");
    	_iOSAndStringKeysMap.put("credit_center", "This is the credit center!");
    	_iOSAndStringKeysMap.put("credit_center_tutorial", "You can purchase or earn credits and use them to buy new play packs!");
    	_iOSAndStringKeysMap.put("child_name_tutorial", "Tell me about");
    	_iOSAndStringKeysMap.put("child_name_in_common", "Maybe we'll have something in common!");
    	_iOSAndStringKeysMap.put("tap_to_dismiss", "[Tap to dismiss]");
    	// These entry names start with capitals and use underscores where the English keys use
    	// spaces, as "Teeth_Brushing" maps to "Teeth Brushing".
    	_iOSAndStringKeysMap.put("Space", "Space");
    	_iOSAndStringKeysMap.put("Stories", "Stories");
    	_iOSAndStringKeysMap.put("Grammar", "Grammar");
    	_iOSAndStringKeysMap.put("Teeth_Brushing", "Teeth Brushing");
    	_iOSAndStringKeysMap.put("Oceans", "Oceans");
    	_iOSAndStringKeysMap.put("Road_Trip", "Road Trip");
    	_iOSAndStringKeysMap.put("Spanish", "Spanish");
    	_iOSAndStringKeysMap.put("Rainforest", "Rainforest");
    	_iOSAndStringKeysMap.put("Superhero", "Superhero");
    	_iOSAndStringKeysMap.put("Princess", "Princess");
    	_iOSAndStringKeysMap.put("find_hidden_item", "Find this hidden item during general play.");
    	_iOSAndStringKeysMap.put("find_hidden_in_pack", "Find this hidden item in the %@ pack.");
    	_iOSAndStringKeysMap.put("unlock_question_mark", "Unlock?");
    	_iOSAndStringKeysMap.put("Favorite", "Favorite");
    	_iOSAndStringKeysMap.put("rayban_glasses", "Rayban Glasses");
    	_iOSAndStringKeysMap.put("loading_packs_msg", "Please wait for the play packs to load.");
    	_iOSAndStringKeysMap.put("free_credits_title", "Send email to get Free Credits!");
    	_iOSAndStringKeysMap.put("free_credits", "Free Credits");
    	_iOSAndStringKeysMap.put("free_credits_body", "Give a little magic, get a little magic! Send this %@ code to someone you love (or like a whole lot). Once they enter the code you'll both instantly receive three credits to unlock any Play Pack you want! Did we just make your day or what?");
    	_iOSAndStringKeysMap.put("free_credits_fail", "There are no email clients installed.");
    	_iOSAndStringKeysMap.put("popular_helper", "Popular - Helper");
    	_iOSAndStringKeysMap.put("popular_lesson", "Popular - Lesson");
    	_iOSAndStringKeysMap.put("fb_post_failed", "We were unable to post your share code to Facebook. Please try again.");
    	_iOSAndStringKeysMap.put("fb_post_success", "Your share code was posted to Facebook. We will add 3 credits to your account for each of your friends that enters the code.");
    	_iOSAndStringKeysMap.put("free_credits_body_fb", "Don't keep the magic all to yourself! When you share this special code %@ with a friend, you'll both receive credits to unlock a Play Pack! It's like instant karma (the good kind)!");
    	
    	_iOSAndStringKeysMap.put("Mega_Bundle", "Mega Bundle");
    	_iOSAndStringKeysMap.put("Family_Bundle", "Family Pack Bundle");
    	_iOSAndStringKeysMap.put("content_experience","%d%% available content experienced");
    	_iOSAndStringKeysMap.put("termsandconditions", "Terms");
    	_iOSAndStringKeysMap.put("privacypolicy", "Policy &");
    	_iOSAndStringKeysMap.put("Purchase_Bundle", "Purchase Bundle");
    	_iOSAndStringKeysMap.put("x_credits", "%@ credits");
    	_iOSAndStringKeysMap.put("bundle_purchase_confirmation", "You have a balance of %d credits. Do you want to buy this pack for %d credits?");
    	_iOSAndStringKeysMap.put("bundle_purchase_failure", "You have insufficient credits to purchase this bundle. Please purchase additional credits.");
    	_iOSAndStringKeysMap.put("general_play", "General Play");
    	_iOSAndStringKeysMap.put("credits_tab_text", "Credits");
    	_iOSAndStringKeysMap.put("profiles_tab_text", "Profiles");
    	_iOSAndStringKeysMap.put("done", "Done");
    	_iOSAndStringKeysMap.put("activity", "Activity");
    	// The escaped quotation marks are part of the key, so the server key must include the
    	// surrounding quotes too.
    	_iOSAndStringKeysMap.put("madventure", "\"Go on an adventure!\"");
    	_iOSAndStringKeysMap.put("mmusic", "\"Listen to music.\"");
    	_iOSAndStringKeysMap.put("mstory", "\"Tell me a story.\"");
    	_iOSAndStringKeysMap.put("mjoke", "\"Tell me a joke.\"");
    	_iOSAndStringKeysMap.put("mgame", "\"Play a game!\"");
    	_iOSAndStringKeysMap.put("msleep", "\"Go to sleep.\"");
    	_iOSAndStringKeysMap.put("mquiet", "\"Be quiet.\"");
    	_iOSAndStringKeysMap.put("taptwice", "Tap Zalvivo's face twice");
    	_iOSAndStringKeysMap.put("givedirection", "to give Zalvivo direction:");
    	_iOSAndStringKeysMap.put("uboolyperforms", "Zalvivo performs best");
    	_iOSAndStringKeysMap.put("inserted", "when inserted into the");
    	_iOSAndStringKeysMap.put("plush", "plush.");
    	_iOSAndStringKeysMap.put("pretend", "PRETEND");
    	_iOSAndStringKeysMap.put("howtoplay", "HOW TO PLAY");
    	_iOSAndStringKeysMap.put("introslide11", "Meet Zalvivo.");
    	_iOSAndStringKeysMap.put("introslide21", "Zalvivo isn't about staring at a screen and tapping buttons.");
    	_iOSAndStringKeysMap.put("introslide31", "Zalvivo is all about playing in the real world.");
    	_iOSAndStringKeysMap.put("introslide41", "Just tell Zalvivo what you want to do!");
    	_iOSAndStringKeysMap.put("introslide51", "\"Play a game!\"");
    	_iOSAndStringKeysMap.put("introslide53", "\"Tell me a story!\"");
    	_iOSAndStringKeysMap.put("introslide54", "\"Tell me a joke!\"");
    	_iOSAndStringKeysMap.put("introslide55", "\"Listen to some music!\"");
    	_iOSAndStringKeysMap.put("advawaits", "Let the adventure begin!");
    	_iOSAndStringKeysMap.put("signinwait", "Sign in while I wait");
    	_iOSAndStringKeysMap.put("skipfornow", "Skip for now");
    	_iOSAndStringKeysMap.put("skip", "Skip");
    	_iOSAndStringKeysMap.put("increase_volume_msg", "Please turn up your volume, you\ufffdre gonna want to hear this!");
    	_iOSAndStringKeysMap.put("toddler_mode", "Toddler Mode");
    	_iOSAndStringKeysMap.put("toddler_text", "Zalvivo will make funny sounds and play content for little kids.");
    	_iOSAndStringKeysMap.put("enable", "Enable");
    	_iOSAndStringKeysMap.put("disable", "Disable");
    	_iOSAndStringKeysMap.put("help", "Help");
    	_iOSAndStringKeysMap.put("unlock_code", "Unlock Code");
    	// This key holds a real line break. getServerLocalizedString turns it into backslash-n
    	// before the table lookup.
    	_iOSAndStringKeysMap.put("insert_device", "Insert your device into the toy and\ninspire real world creative play!");
    	_iOSAndStringKeysMap.put("get_one", "Get one!");
    	_iOSAndStringKeysMap.put("not_for_me", "Not for me");
    	_iOSAndStringKeysMap.put("scan_card", "Scan card");
    	_iOSAndStringKeysMap.put("secure_ssl", "Secure SSL");
    	_iOSAndStringKeysMap.put("or", "OR");
    	_iOSAndStringKeysMap.put("credit_card_security", "Credit Card Security");
    	_iOSAndStringKeysMap.put("cvv_code", "CVV code (back of card)");
    	_iOSAndStringKeysMap.put("expiry_date", "Card Expiration Date");
    	_iOSAndStringKeysMap.put("billing_address", "Billing address");
    	_iOSAndStringKeysMap.put("last_name", "Last Name");
    	_iOSAndStringKeysMap.put("address", "Address");
    	_iOSAndStringKeysMap.put("city", "City");
    	_iOSAndStringKeysMap.put("state", "State");
    	_iOSAndStringKeysMap.put("zip", "ZIP");
    	_iOSAndStringKeysMap.put("postal_code", "Postal Code");
    	_iOSAndStringKeysMap.put("shipping_address", "Shipping address");
    	_iOSAndStringKeysMap.put("same_as_billing", "Same as billing address");
    	_iOSAndStringKeysMap.put("email_digital", "Email address for digital receipt");
    	_iOSAndStringKeysMap.put("shipping_info", "Shipping info");
    	_iOSAndStringKeysMap.put("domestic_shipping", "Domestic shipping");
    	_iOSAndStringKeysMap.put("estimated_delivery", "Estimated delivery date");
    	_iOSAndStringKeysMap.put("place_order", "Place Order");
    	_iOSAndStringKeysMap.put("total", "Total");
    	_iOSAndStringKeysMap.put("order_complete", "Order Complete!");
    	_iOSAndStringKeysMap.put("order_ship", "Your order will ship to:");
    	_iOSAndStringKeysMap.put("confirmation_receipt", "Your confirmation receipt was sent to:");
    	_iOSAndStringKeysMap.put("pick_future_date", "Please pick a future date.");
    	_iOSAndStringKeysMap.put("select_color", "Select color");
    	_iOSAndStringKeysMap.put("select_country", "Select country");
    	_iOSAndStringKeysMap.put("invalid_card_number", "Please enter correct card number.");
    	_iOSAndStringKeysMap.put("invalid_exipry_date", "Please correct CVV code and expiry dates.");
    	_iOSAndStringKeysMap.put("invalid_billing_info", "Please correct the billing info.");
    	_iOSAndStringKeysMap.put("invalid_shipping_info", "Please correct the shipping info.");
    	_iOSAndStringKeysMap.put("submitting_order", "Submitting Order");
    	_iOSAndStringKeysMap.put("thankyou_patience", "Thank you for your patience");
    	_iOSAndStringKeysMap.put("operation_cancel", "Operation Cancelled.");
    	_iOSAndStringKeysMap.put("invalid_card_details", "The card details that you entered are invalid.");
    	_iOSAndStringKeysMap.put("enter_email_adress", "Enter email address");
    	_iOSAndStringKeysMap.put("enter_password", "Enter password");
    	_iOSAndStringKeysMap.put("edit_password", "Edit password");
    	_iOSAndStringKeysMap.put("enable_lib_music", "Enable Library Music");
    	_iOSAndStringKeysMap.put("connect_with_plush", "Connect with a plush");
    	_iOSAndStringKeysMap.put("zalvivo_coming_soon", "Zalvivo : Coming Soon");
    	_iOSAndStringKeysMap.put("invalid_email_enter", "Invalid Email Entered");
    	_iOSAndStringKeysMap.put("enter_valid_email", "Please enter a valid email address.");
    	_iOSAndStringKeysMap.put("invalid_password", "Invalid Password Entered");
    	_iOSAndStringKeysMap.put("password_length_characters", "Password must be at least 3 characters.");
    	_iOSAndStringKeysMap.put("account_updated", "Account Updated");
    	_iOSAndStringKeysMap.put("create_child_profile", "Create: Child's Profile");
    	_iOSAndStringKeysMap.put("enter_birthdate", "Please select your birthdate.");
    	_iOSAndStringKeysMap.put("error", "Error");
    	_iOSAndStringKeysMap.put("invalid_birthdate", "Invalid Birthdate");
    	_iOSAndStringKeysMap.put("pick_date_in_past", "Please pick a date in the past.");
    	_iOSAndStringKeysMap.put("first_comma", "First,");
    	_iOSAndStringKeysMap.put("setup_profile_msg", "We need to set up a child's profile so we can have the best time playing together!");
    	_iOSAndStringKeysMap.put("additional_accounts_msg", "(You can set up additional accounts later.)");
    	_iOSAndStringKeysMap.put("whos_playing", "WHO\u2019S PLAYING?");
    	_iOSAndStringKeysMap.put("connect_with_toy", "Connect with a toy!");
    	_iOSAndStringKeysMap.put("start_playing", "Kids:Start Playing");
    	_iOSAndStringKeysMap.put("singup_while_wait", "Sign up while I wait");
    	_iOSAndStringKeysMap.put("looking_wifi", "LOOKING FOR WI-FI");
    	_iOSAndStringKeysMap.put("connect_to_wifi_msg", "Make sure you are connected to Wi-Fi");
    	_iOSAndStringKeysMap.put("downloading_content", "DOWNLOADING CONTENT");
    	// This key already uses %s, which the %@ rewrite leaves alone, while "buy_for_coins" above
    	// uses %@ for the same kind of slot.
    	_iOSAndStringKeysMap.put("buy_coins", "Buy %s for %d coins");
    	_iOSAndStringKeysMap.put("unlock_all_acc", "Unlock all the accessories by getting the toy!");
    	_iOSAndStringKeysMap.put("unlock", "UNLOCK");
    	_iOSAndStringKeysMap.put("coins_earned", "Coins Earned");
    	_iOSAndStringKeysMap.put("earned_coins_msg", "Congrats! You have earned %d coins while playing with Zalvivo. Use your coins to buy furniture and accessories for your Zalvivo.");
    	_iOSAndStringKeysMap.put("something_in_common", "Maybe we'll have something in common!");
    	_iOSAndStringKeysMap.put("am", "AM");
    	_iOSAndStringKeysMap.put("pm", "PM");
    	// The %s slot takes the formatted text directly, with no rewrite needed after translation.
    	_iOSAndStringKeysMap.put("last_update", "Last Updated: %s");
    	_iOSAndStringKeysMap.put("grownups_email_address", "Grown-up's Email Address");
    	_iOSAndStringKeysMap.put("account_login", "Account Login");
    	_iOSAndStringKeysMap.put("play_without_account", "Play without an account");
    	_iOSAndStringKeysMap.put("create_an_account", "Create an account!");
    	_iOSAndStringKeysMap.put("say_child_name", "I\u2019ll say your child\u2019s name and learn their interests.");
    	_iOSAndStringKeysMap.put("when_voice_command", "When can I give Zalvivo voice commands?");
    	_iOSAndStringKeysMap.put("which_voice_command", "Which voice commands will Zalvivo understand?");
    	_iOSAndStringKeysMap.put("zalvivo_not_listening", "Zalvivo is having difficulty listening. What can I do?");
    	_iOSAndStringKeysMap.put("what_is_plush", "What is the Zalvivo plush?");
    	_iOSAndStringKeysMap.put("answer", "Answer");
    	_iOSAndStringKeysMap.put("when_command_answer", "Zalvivo often asks questions and will listen and understand based on the question that was just asked.");
    	_iOSAndStringKeysMap.put("when_command_answer_2", "You can also double tap Zalvivo\u2019s face any time to give commands.");
    	_iOSAndStringKeysMap.put("which_command_answer", "If you double tap Zalvivo\u2019s face at any time, Zalvivo will be ready to receive the following commands");
    	_iOSAndStringKeysMap.put("go_on_adventure", "Let\u2019s go on an adventure!");
    	_iOSAndStringKeysMap.put("not_listening_answer_1", "If you have the plush toy, insert your device upside down for best voice reception.");
    	_iOSAndStringKeysMap.put("not_listening_answer_2", "Any pending activities that are still downloading may interfere with Zalvivo\u2019s speech recognition. You can see the download progress of each activity by tapping the book icon in the top left of the home Zalvivo screen.");
    	_iOSAndStringKeysMap.put("not_listening_answer_3", "Make sure the that the Zalvivo app and your device\u2019s operating system are updated to the latest and greatest version.");
    	_iOSAndStringKeysMap.put("what_plush_answer", "You can insert your device into the plush and bring Zalvivo to life to encourage real world play.");
    	_iOSAndStringKeysMap.put("contact_support_msgs", "Contact support: %d messages");
    	_iOSAndStringKeysMap.put("web_address", "Available at www.zalvivo.com");
    	_iOSAndStringKeysMap.put("access_to_microphone", "Playing with Zalvivo requires access to your device\u2019s microphone.");
    	_iOSAndStringKeysMap.put("the_toy", "The Toy?");
    	_iOSAndStringKeysMap.put("volumes_up", "Volume's Up!");
    	_iOSAndStringKeysMap.put("voice_interactive_app", "Zalvivo is a voice interactive app.");
    	_iOSAndStringKeysMap.put("turn_up_volume", "Turn up your volume!");
    	_iOSAndStringKeysMap.put("turn_up_volume_now", "Please turn up your volume, you\u2019re gonna want to hear this!");
    	_iOSAndStringKeysMap.put("dont_remember_password", "I don\u2019t remember my password");
    	_iOSAndStringKeysMap.put("privacy_policy", "Privacy Policy");
    	_iOSAndStringKeysMap.put("enter_answer_below", "Grown-ups only! Enter the answer below:");
    	_iOSAndStringKeysMap.put("yes_i_do", "Yes, I do!");
    	_iOSAndStringKeysMap.put("not_yet", "Not yet");
    	_iOSAndStringKeysMap.put("have_toy", "DO YOU HAVE THE TOY?");
    	_iOSAndStringKeysMap.put("where_code", "Where's my code?");
    	_iOSAndStringKeysMap.put("input_code_manual", "Connect: Input the code you received on your manual.");
    	_iOSAndStringKeysMap.put("awsome", "Awesome!");
    	_iOSAndStringKeysMap.put("connected_", "Connected!");
    	_iOSAndStringKeysMap.put("have_access_now", "Now you have access to toy content and features!");
    	_iOSAndStringKeysMap.put("email_support", "Email Support");
    	_iOSAndStringKeysMap.put("do_this_later", "Do this later");
    	_iOSAndStringKeysMap.put("your_code", "YOUR CODE");
    	// Each of the three line breaks here is rewritten to backslash-n before the table lookup.
    	// The translated text gets real line breaks back on return.
    	_iOSAndStringKeysMap.put("look_into_manual", "Look for it in the manual that came in the Zalvivo box.\n\nIf you ordered from zalvivo.com\nthe code will also appear in your confirmation email.");	
    	_iOSAndStringKeysMap.put("ship_order", "Your order will ship to:");	
    	_iOSAndStringKeysMap.put("invalid", "Invalid");	
    	_iOSAndStringKeysMap.put("enter_correct_email_adress", "Please enter correct email address.");	
    	_iOSAndStringKeysMap.put("enter_birth_date", "This next section is just for grown-ups. Enter your birth date to continue.");	
    	_iOSAndStringKeysMap.put("skip_ahead", "Kids, skip ahead");	
    	_iOSAndStringKeysMap.put("age_restrictoin", "Ask your parent to check out the Zalvivo app and create an account, to further customize your Zalvivo.");	
    	_iOSAndStringKeysMap.put("lets_start", "Let's Start");	
    	// HashMap.put with a key already present replaces the earlier value, so the map keeps one
    	// "always_leaning" entry.
    	_iOSAndStringKeysMap.put("always_leaning", "Zalvivo is always learning! \n Get updated about new activites.");
    	_iOSAndStringKeysMap.put("always_leaning", "Zalvivo is always learning! \n Get updated about new activites.");
    	// Unlike the entries above, this text already holds a literal backslash followed by n. The
    	// lookup's newline rewrite leaves it as it is, so the table key must contain the same two
    	// characters.
    	_iOSAndStringKeysMap.put("must_have_account_msg", "You must create an Zalvivo account \\n in order to contact email support within the app.");
    	_iOSAndStringKeysMap.put("zalvivo_support", "Zalvivo Support");
    	_iOSAndStringKeysMap.put("us_country", "United States");
    	// Entry names with no put in this method always resolve to null. A new translatable string
    	// therefore needs an entry here as well as one in the server table.
    	_iOSAndStringKeysMap.put("visit", "To learn more, visit");
	}
	   
}
