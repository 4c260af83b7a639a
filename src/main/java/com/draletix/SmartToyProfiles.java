/*
 * Keeps the signed-in user's profiles in memory as an ordered list plus a map keyed by profile ID,
 * saves the list to user preferences under a per-user key, and tracks the active profile by
 * storing its list index. init loads the list and rebuilds the map, and add, remove and
 * setProfiles change both collections and then save. activeProfile resolves the stored index, and
 * on a non-parent device it first applies any profile ID that setActiveProfileId had to hold back.
 * Coin balances and a cached content-progress value per profile are derived from stored counters
 * and pack data.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class SmartToyProfiles {

	/**
	 * Holds a profile ID that setActiveProfileId could not yet match against the loaded list.
	 * activeProfile retries it on non-parent devices, and it is removed once it matches.
	 */
	static final String TEMP_SAVED_ACTIVE_PROFILE_ID = "TEMP_SAVED_ACTIVE_PROFILE_ID";
	
	private static ArrayList<Profile> profilesArray = new ArrayList<Profile>();
	/**
	 * Mirrors profilesArray keyed by profile ID, and each path that changes the list also updates
	 * or rebuilds this map so lookups stay in step.
	 */
	private static HashMap<String ,Profile> profilesDictionary = new HashMap<String ,Profile>();
	/**
	 * Maps a profile ID to "ratio_nanoTime", for example "0.5_123456789", which is the progress
	 * ratio and when it was computed. Reads and writes lock on the map because a background thread
	 * fills it.
	 */
	private static HashMap<String ,String> profileProgressMap = new HashMap<String ,String>();

	private static boolean isActiveProfileDeleted = false;

	public static void init(){
		if (profilesDictionary == null) {
			profilesDictionary = new HashMap<String ,Profile>();
		}
		// The key includes the user ID, so each account keeps its own saved list.
		String key = String.format("ProfilesArray-%s", SmartToyAccounts.getUserID());
		Type type = new TypeToken<ArrayList<Profile>>() {}.getType();
		profilesArray = (ArrayList<Profile>) SmartToyUserPreferences.getObjectValueForType(key, type);
		if( profilesArray == null){
			profilesArray = new ArrayList<Profile>();;
		}else{
			profilesDictionary.clear();
			for( Profile profile : profilesArray){
				profilesDictionary.put(profile.getProfileID(), profile);
			}
			// Runs only when a saved list existed, and gives the active profile a default JSON if
			// it has none.
			updateActiveProfileJsonOnServer();
		}
	}

	public static String activeProfileID() {
		Profile currProfile = activeProfile();

		// "0" stands for no active profile when the list is empty.
		return (currProfile != null) ? currProfile.getProfileID() : "0";
	}

	public static void addProfile(final Profile profile) {
		if (profile != null) {
			profilesArray.add(profile);
			profilesDictionary.put(profile.getProfileID(), profile);

			saveProfiles();
			try {
				SmartToyFileManager.downloadNameAudio(profile.getName());
				// The new profile was appended, so size - 1 is its index, and it becomes active
				// with customisations updated. If downloadNameAudio throws, this step is skipped
				// and the active selection is unchanged, though the profile is already added and
				// saved.
				setActiveProfileIndex(profilesArray.size() - 1, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void removeProfileWithProfileID(Profile profile) {
		if( (profile == null) || (profilesArray == null) ){
			return;
		}

		// This is checked before removal because activeProfileID resolves through the stored
		// index, which points elsewhere once the list shrinks.
		boolean wasActive = profile.getProfileID().equals(activeProfileID());
		profilesArray.remove(profile);
		profilesDictionary.remove(profile.getProfileID());
		if (wasActive) {
			// The last remaining profile becomes active, so removing the active one of three
			// leaves two and index 1 is chosen. With an empty list, index 0 is then rejected by
			// the bounds check in setActiveProfileIndex.
			int activeIndex = (profilesArray.size() - 1);
			if (activeIndex < 0) {
				activeIndex = 0;
			}
			setActiveProfileIndex(activeIndex, true);
			updateActiveProfileJsonOnServer();
		}

		saveProfiles();
	}

	public static Profile profileWithProfileID(String profileID) {
		return profilesDictionary.get(profileID);
	}

	public static Profile activeProfile() {

		if (!SmartToyApplication.getInstance().isParent()) {
			String activeProfileID = SmartToyUserDefaults.getStringValue(TEMP_SAVED_ACTIVE_PROFILE_ID);
			if (!TextUtils.isEmpty(activeProfileID)) {
				setActiveProfileId(activeProfileID);
			}
		}
		// activeProfileIndex clamps to the list bounds, so this get stays in range whenever the
		// list is non-empty.
		return (getProfiles() == null || getProfiles().size() == 0) ? null
				: profilesArray.get(activeProfileIndex());
	}

	public static int getProfileIndex(Profile profile) {
		return (getProfiles() == null || getProfiles().size() == 0) ? -1 : profilesArray.indexOf(profile);
	}

	public static Profile getProfileAtIndex(int index) {
		ArrayList<Profile> profiles = getProfiles();
		return (profiles == null || profiles.size() == 0 || index >= profiles.size()) ? null : profilesArray.get(index);
	}

	private static int activeProfileIndex() {
		String key = String.format("SelectedProfile-%s", SmartToyAccounts.getUserID());

		// The selection is read as a string first. When it is absent, the value from user
		// preferences (default 0) is used and copied into user defaults.
		String idx = SmartToyUserDefaults.getStringValue(key);
		int activeIndex;
		if (idx != null && !idx.isEmpty()) {
			activeIndex = Integer.valueOf(idx);
		} else {
			activeIndex = SmartToyUserPreferences.getInt(key, 0);
			SmartToyUserDefaults.putInt(key, activeIndex);
		}
		
		// An out-of-range index falls back to the last profile, or to 0 for an empty list, so a
		// stored 5 with 3 profiles gives 2. The corrected value is written to user preferences.
		if( (activeIndex < 0 ) || (activeIndex > getProfiles().size() - 1) ){
			activeIndex = getProfiles().size() - 1;
			if(activeIndex == -1){
				activeIndex = 0;
			}
		
			SmartToyUserPreferences.putInt(key, activeIndex);
		}

		return activeIndex;
	}

	public static void setActiveProfileIndex(int selectedIndex, boolean updateCustomisations) {
		// Out-of-range requests return without error, and that includes every index when the list
		// is empty.
		if ((selectedIndex < 0) || selectedIndex > getProfiles().size() - 1) {
			return;
		}

		String key = String.format("SelectedProfile-%s", SmartToyAccounts.getUserID());
		SmartToyUserDefaults.putInt(key, selectedIndex);
		if (updateCustomisations) {
			// This runs only when the caller asks for it; setActiveProfileId passes false, so
			// restoring a saved choice does not trigger it.
			SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
		}
	}

	public static void modifyCoinsOfActiveProfile(int delta) {
		Profile profile = activeProfile();
		if (profile == null) {
			return;
		}
		// Coin changes are kept as a running local delta per profile and customer ID, separate
		// from the profile's own coin count.
		String key = String.format("CoinsChanged-%s-%s", profile.getProfileID(), profile.getCustomerID());
		int changedCoins = SmartToyUserPreferences.getInt(key, 0);
		changedCoins += delta;
		SmartToyUserPreferences.putInt(key, changedCoins);
		// Small changes are only written, while a change of more than 2 in either direction, such
		// as +3 or -5, also calls synchronize.
		if (Math.abs(delta) > 2) {
			SmartToyUserPreferences.synchronize();
		}
	}

	public static int availableCoins() {
		int coins = 0;
		Profile profile = activeProfile();
		if (profile != null) {
			String key = String.format("CoinsChanged-%s-%s", profile.getProfileID(), profile.getCustomerID());
			int value = SmartToyUserPreferences.getInt(key, 0);
			// The balance is the profile's coins plus the local delta, so 10 coins with a delta of
			// -3 gives 7.
			coins = value + profile.getCoins();
		}
		return coins;
	}

	public static ArrayList<Profile> getProfiles() {
		return profilesArray;
	}

	public static void setProfiles(ArrayList<Profile> fetchedProfileArray) {
		// Locks on the current list object and replaces its contents, keeping the same instance
		// that getProfiles hands out.
		synchronized(profilesArray){
			profilesArray.clear();
			profilesArray.addAll(fetchedProfileArray);
			profilesDictionary.clear();
			for( Profile profile : fetchedProfileArray ){
				profilesDictionary.put(profile.getProfileID(), profile);
			}

			saveProfiles();
		}
	}
	
	/**
	 * The method is synchronized on the class, so concurrent saves from executor tasks run one at
	 * a time.
	 */
	synchronized public static void saveProfiles(){
		String key = String.format("ProfilesArray-%s", SmartToyAccounts.getUserID());
		Type type = new TypeToken<ArrayList<Profile>>() {}.getType();
		SmartToyUserPreferences.setObjectValue(key, profilesArray, type);
		SmartToyUserPreferences.synchronize();
	}

	public static void cleanup(){
		if( profilesArray != null ){
			profilesArray.clear();
		}
		if( profilesDictionary != null ){
			profilesDictionary.clear();
		}
		profilesArray = null;
		profilesDictionary = null;
	}

	public static void setIsActiveProfileDeleted(boolean isActiveProfileDeleted) {
		SmartToyProfiles.isActiveProfileDeleted = isActiveProfileDeleted;
	}

	public static boolean getIsActiveProfileDeleted() {
		return isActiveProfileDeleted;
	}

	public static void updateActiveProfileJsonOnServer(){

		Profile activeProfile = SmartToyProfiles.activeProfile();
		if ( activeProfile != null){

			String profileJson = activeProfile.getJson();
			// Runs only when the profile has no JSON or holds the text "null". A default object
			// with the tutorial flag and color as strings is set locally at once, the server
			// update runs on the executor, and the list is saved only if the server reports
			// success.
			if(profileJson == null || profileJson.equals("null")){

				final boolean isTutorial = activeProfile.isTutorialCompleted();
				final int color = activeProfile.getColor();

				profileJson = "{\"tutorial_completed\": \"" + isTutorial + "\",\"color\": \"" + color + "\"}";
				activeProfile.setJson(profileJson);


				SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
					@Override
					public void run() {

						boolean ok = SmartToyServer.updateEditProfileJsonOnServer(activeProfile);

						if(ok){
							saveProfiles();
						}
					}
				});
			}
		}
	}
	

	/**
	 * Returns the cached progress at once and may start a thread that recomputes it in the
	 * background. The first call for a profile returns 0.
	 */
	public static float availableContentExperienceForProfile(final Profile profile) {
		
		if( profile == null ){
			return 0;
		}
		
		final ArrayList<Pack> packsArray = SmartToyFileManager.packsForProfile(profile.getProfileID());
		if( packsArray == null ){
			return 0;
		}

		String prog = null;
		synchronized( profileProgressMap ){
			prog = profileProgressMap.get(profile.getProfileID());
		}
		
		final String progress = prog;
		(new Thread( new Runnable() {
			@Override
			public void run() {
				long timeInterval = Long.MAX_VALUE;
				if( progress != null ){
					// The stored nanoTime difference is divided down to seconds. A cached value
					// older than 1800 seconds, or no cached value, triggers a recompute, and
					// threads started inside that window do nothing.
					long value = Long.parseLong( progress.split("_")[1] );
					long currTime = System.nanoTime();
					timeInterval = (currTime - value)/1000/1000/1000;
				}

				if ( timeInterval > 1800){
					float progress = 0;

					int activitesCount = 0;
					int requiredCount = 0;
					for( Pack pack : packsArray ){

						String tags = pack.getTags();
						// Packs tagged coming soon or hidden are skipped. Required packs always
						// count toward the total, and other packs count only if they are tagged
						// helper, lesson or status:visible and are also purchased.
						if( ( tags.indexOf("status:comingsoon") == -1 ) && ( tags.indexOf("status:hidden") == -1 ) ){

							if( tags.indexOf("status:required") != -1 ){
								requiredCount += SmartToy.activitiesCountForPack(pack);

							}else if( ( tags.indexOf("helper") == -1 ) && (tags.indexOf("lesson") == -1 ) && (tags.indexOf("status:visible") == -1 ) ){
								continue;
							}else if( SmartToy.isPackPurchased(pack) ){
								int value = SmartToy.activitiesCountForPack(pack);
								activitesCount += value;
							}
						}
					}

					activitesCount += requiredCount;

					if( activitesCount > 0 ){
						// Progress is played activities divided by counted activities, capped at
						// 1, so 4 of 8 gives 0.5 and 12 of 8 gives 1.0. With no counted activities
						// it stays 0.
						progress = (float)profile.getPlayedActivitiesCount() / (float)activitesCount;
						if( progress > 1.0f ){
							progress = 1.0f;
						}
					}

					synchronized( profileProgressMap ){
						profileProgressMap.put(profile.getProfileID(), progress+"_"+System.nanoTime());
					}
					// Tells observers of this profile's view, so they can call again and read the
					// new cached value.
					SmartToyObservationCenter.getInstance().notifyObservers("UpdateViewProfile-"+profile.getProfileID());
				}
			}
		})).start();
		
		if( prog == null ){
			return 0;
		}
		
		// The part before the underscore is the stored ratio.
		float progressValue = Float.parseFloat( prog.split("_")[0] );
		return progressValue;
	}

	public static void updateEditProfileJsonOnServerAsync(){
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {

				// Uses whichever profile is active when the task runs, not when it was queued.
				boolean ok = SmartToyServer.updateEditProfileJsonOnServer(SmartToyProfiles.activeProfile());

				if(ok){
					saveProfiles();
				}
			}
		});
	}

    /**
     * Matches the ID case-insensitively, makes that position active without updating
     * customisations, and clears any held-back ID. When nothing matches, the ID is stored under
     * TEMP_SAVED_ACTIVE_PROFILE_ID for activeProfile to retry and false is returned. An empty ID
     * changes nothing.
     */
    public static boolean setActiveProfileId(String currentProfileId) {
        // remember active profile choice
        if (!TextUtils.isEmpty(currentProfileId)) {
            ArrayList<Profile> profiles = SmartToyProfiles.getProfiles();
            for (int i=0; i < profiles.size(); i++) {
                Profile profile = profiles.get(i);
                if (profile.getProfileID().equalsIgnoreCase(currentProfileId)) {
                    setActiveProfileIndex(i, false);
                    SmartToyUserDefaults.remove(TEMP_SAVED_ACTIVE_PROFILE_ID);
                    SmartToyUserDefaults.synchronize();
                    return true;
                }
            }
            SmartToyUserDefaults.putString(TEMP_SAVED_ACTIVE_PROFILE_ID, currentProfileId);
            SmartToyUserDefaults.synchronize();
        }
        return false;
    }
}
