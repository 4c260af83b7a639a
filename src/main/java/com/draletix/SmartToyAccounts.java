/*
 * Keeps the signed-in customer's account state in static fields that mirror two key-value stores,
 * and wraps the server calls for login, signup, guest accounts, credits, purchases, subscriptions,
 * packs and activity scores. init() loads the mirrored flags, and loginWithEmail writes them back
 * before calling init() again. Most per-user data lives under keys built by formatting a template
 * with getUserID(), so values written while no user is set go under the "0" key. Offline work is
 * queued in the stores and pushed later by the submit methods; this covers completed activities,
 * pack purchases, pending coins and payments in progress. Static flags stop overlapping runs of
 * those methods, and several server calls run on the application executor, some retrying until
 * they succeed.
 */
package com.draletix;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartToyAccounts
{
	/**
	 * Keys into the preferences store for the account flags, the logged-in user ID and the email;
	 * kPassword is only ever read or removed in this class.
	 */
	public static final String kAccountPresent = "UserAccountExists";
	public static final String kLoggedIn = "UserLoggedIn";
	public static final String kUserID = "LoggedInUserID";
	public static final String kEmail = "UserEmail";
	public static final String kPassword = "UserPassword";
	/**
	 * Templates holding %s are formatted with getUserID() before use, so each customer keeps
	 * separate credit, subscription and share-code entries; the recently-played methods format the
	 * same text as kChildPacksArrayKey with the active profile ID instead.
	 */
	public static final String kCredits = "%s-UserCredits";
	public static final String kUsedCredits = "UsedCredits-%s";
	public static final String kPurchasedCredits = "PurchaseCredits-%s";
	/**
	 * Names the stored JSON array of objects, each with an activityID and a profileID field named
	 * by the two keys below.
	 */
	public static final String kCachedCompletedActivities = "CachedCompletedActivities";
	public static final String kActiveSubscription = "ActiveSubscription-%s";
	public static final String kManagesSubscription = "ManagesSubscription-%s";
	public static final String kChildPacksArrayKey = "kChildPacksArrayKey-%s";
	public static final String kGuestLoggedIn = "GuestLoggedIn";
	public static final String kGuestExists = "GuestExists";
	public static final String kShareCode = "%s-ShareCode";
	public static final String kHasToyReported = "%s-HasToyReported";
	public static final String kGuestEmail = "GuestEmail";
	public static final String kGuestPassword = "GuestPassword";
	
	public static final String kActivityID = "activityID";
	public static final String kProfileID = "profileID";
	
	/**
	 * In-memory copies of the persisted account flags; init() and the login paths refresh them,
	 * and getUserID() maps a null or empty _userID to "0".
	 */
	public static boolean _accountExists = false;    
    public static boolean _loggedIn = false;
    public static String _userID = null;
    static boolean _activeSubscription = false;
    static boolean _managesSubscription = false;
    /**
     * Re-entry guards: each one is set while its method runs and cleared on the way out, so a call
     * that arrives during a run returns without doing any work.
     */
    private static boolean _submittingCachedActivities = false;
    private static boolean _creatingSubscriptionInProgress;
    private static boolean _purchasesSubmissionInProcess = false;
	private static boolean _packsMetadataDownloadInProcess = false;
	
	public static void init()
	{
		// Loads the flags from preferences; loginWithEmail persists them before calling init(), so
		// the values read here are the fresh ones.
		_accountExists = SmartToyUserPreferences.getBoolean(kAccountPresent, false);
		_loggedIn = SmartToyUserPreferences.getBoolean(kLoggedIn, false);
		_userID = SmartToyUserPreferences.getString(kUserID, "");
		// Subscription flags are per user, so they are only loaded once a user ID is known;
		// otherwise the in-memory values stay as they were.
		if(! _userID.equals("")){
			_activeSubscription = SmartToyUserDefaults.getBooleanValue(String.format(kActiveSubscription,getUserID()));
			_managesSubscription = SmartToyUserDefaults.getBooleanValue(String.format(kManagesSubscription,getUserID()));
	    }
	    // Profiles are only set up for a logged-in user.
	    if(_loggedIn){
	    	SmartToyProfiles.init();
	    }
	}
	
	public static boolean isActiveSubscription()
	{
	    return _activeSubscription;
	}
	
	/**
	 * Memory and storage are both updated, so a later init() for the same user restores the value.
	 */
	public static void setActiveSubscription(boolean isActive)
	{
	    _activeSubscription = isActive;
	    SmartToyUserDefaults.putBoolean(String.format(kActiveSubscription,getUserID()), isActive); 
	    SmartToyUserDefaults.synchronize();
	}
	
	public static void setAppManagesSubscription(boolean shouldManage)
	{
		_managesSubscription = shouldManage;
	    SmartToyUserDefaults.putBoolean(String.format(kManagesSubscription,getUserID()), shouldManage);
	    SmartToyUserDefaults.synchronize();
	}

	public static String getUserID()
	{
	    // An unset ID falls back to "0", so key templates and server calls always get a non-empty
	    // value; uniqueParentID treats "0" as no user.
	    return (_userID != null && !_userID.equals("")) ? _userID : "0";
	}
	
	/**
	 * Fetches profiles off the calling thread; a false result from the server schedules a retry,
	 * while an exception is only printed and does not retry.
	 */
	public static void getProfilesInBackground()
	{    	
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				try {
					if (!SmartToyServer.getProfiles()) {
						scheduleProfilesUpdateRetry();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Picks the delay, 5 when the network is up and 30 otherwise, and passes it as is to
	 * scheduleOnExecutor. The scheduled task calls getProfilesInBackground, which schedules again
	 * on failure, so the pair repeats until getProfiles succeeds.
	 */
	public static void scheduleProfilesUpdateRetry()
	{
		long retryTime = 30L;
		if (SmartToy.isNetworkAvailable()) { // If connected to the network, try again within a short amount of time.
			retryTime = 5L;
		}
		
    	SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
			@Override
			public void run() {
				getProfilesInBackground();
			}
		}, retryTime);
	}
	
	/**
	 * Synchronous counterpart of getProfilesInBackground: it runs on the caller's thread, never
	 * retries, and reports false both for a failed call and for an exception.
	 */
	public static boolean downloadProfilesForLoggedInUser()
	{
		boolean initialized = false;
		try 
		{
			initialized = SmartToyServer.getProfiles();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return initialized; 
	}
	
	/**
	 * Returns false when the request throws JSONException as well as when the server rejects the
	 * code.
	 */
	public static boolean submitUnlockCode(String unlockCode)
	{
	    boolean success = false;
	    try {
			success = SmartToyServer.submitUnlockCode(unlockCode, getUserID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
	}
	
	/**
	 * Sends the stored push token only for a logged-in user with a non-empty token; otherwise
	 * nothing is sent.
	 */
	public static void setPushTokenIfNeeded()
	{
	    if (isLoggedIn())
	    {
	        String deviceToken = SmartToyUserPreferences.getString("deviceToken", ""); // retrieve the stored device token
	        if (!TextUtils.isEmpty(deviceToken))
	            SmartToyServer.setDeviceToken(deviceToken);
	    }
	}
	
	/**
	 * Only sets memory; the kUserID preference is not written here, so a later init() reloads
	 * whatever is stored there.
	 */
	public static void setUserID(String userID)
	{
	    _userID = userID;
	}
	
	/**
	 * The balance is base credits minus locally used credits plus locally purchased credits, each
	 * read from a per-user key. Example: 10 base, 3 used and 5 purchased give 12.
	 */
	public static int availableCredits()
	{
	    int credits = SmartToyUserPreferences.getInt(String.format(kCredits, getUserID()), 0);
	    int usedCredits = SmartToyUserPreferences.getInt(String.format(kUsedCredits, getUserID()), 0);
	    int purchasedCredits = SmartToyUserPreferences.getInt(String.format(kPurchasedCredits, getUserID()), 0);
	    return credits - usedCredits + purchasedCredits;
	}
	
	/**
	 * Adds to the running used total rather than replacing it; zero is skipped, so no write
	 * happens for it. Example: 3 already used plus 4 stores 7.
	 */
	public static void creditsUsed(int usedCredits)
	{
		if(usedCredits != 0) {
		    String usedCreditKey = String.format(kUsedCredits, getUserID());
		    int alreadyUsed = SmartToyUserPreferences.getInt(usedCreditKey, 0);
		    alreadyUsed += usedCredits;
		    SmartToyUserPreferences.putInt(usedCreditKey,alreadyUsed);
		    SmartToyUserPreferences.synchronize();
		}
	}
	
	/**
	 * Same accumulation as creditsUsed, applied to the purchased counter.
	 */
	public static void creditsPurchased(int purchasedCredits)
	{
		if(purchasedCredits != 0) {
		    String kPurchasedCreditsKey = String.format(kPurchasedCredits, getUserID());
		    int alreadyPurchased = SmartToyUserPreferences.getInt(kPurchasedCreditsKey, 0);
		    alreadyPurchased += purchasedCredits;
		    SmartToyUserPreferences.putInt(kPurchasedCreditsKey,alreadyPurchased);
		    SmartToyUserPreferences.synchronize();
		}
	}
	
	/**
	 * Pushes the computed balance; a zero balance returns false without contacting the server. The
	 * used and purchased counters are reset only on success, so a failed push keeps them for the
	 * next attempt; the base credits entry is not touched here.
	 */
	public static boolean updateCreditsOnServer()
	{
	    int credits = availableCredits();
	    if (credits == 0)
	        return false;
	    boolean creditsUpdated = SmartToyServer.updateCredits(credits);
	    if(creditsUpdated){
	    	String usedCreditKey = String.format(kUsedCredits, getUserID());
		    String kPurchasedCreditsKey = String.format(kPurchasedCredits, getUserID());
		    
            SmartToyUserPreferences.putInt(usedCreditKey,0);
            SmartToyUserPreferences.putInt(kPurchasedCreditsKey,0);
            SmartToyUserPreferences.synchronize();
	    }
	    return creditsUpdated;
	}
	
	public static boolean isAccountExists()
	{
	    return _accountExists;
	}
	
	public static boolean isLoggedIn()
	{
	    return _loggedIn;
	}
	
	/**
	 * Checks the ID stored in preferences with the server, not the in-memory _userID; an empty
	 * stored ID is sent as is.
	 */
	public static boolean validateLoggedInUser()
	{
		String userId = SmartToyUserPreferences.getString(SmartToyAccounts.kUserID, "");
		boolean validUser = SmartToyServer.validateCustomerWithUserID(userId);
	    return validUser;
	}
	
	public static String getUserEmail(){
		return SmartToyUserPreferences.getString(SmartToyAccounts.kEmail, "");
	}
	
	/**
	 * Returns true only when the server accepts the credentials; on failure a login-failed message
	 * is posted to the main thread.
	 */
	public static boolean loginWithEmail(String email, String password)
	{
	    boolean success = false;
	    // Copies the current ID before any login step runs, so newUserLoggedIn receives the user
	    // that was active before this login.
	    String oldUserID = String.format("%s", getUserID());
	    // A null or empty email or password skips the server and counts as a failure.
	    if (email != null && !email.equals("") && password != null && !password.equals(""))
	    {
	    	try {
				success = SmartToyServer.validateCustomerWithEmail(email, password);
			}
	    	catch (Exception e) {
			   e.printStackTrace();
			}
		  
	    }
	    
	    // The flags are persisted before init() runs because init() reloads them from preferences;
	    // the stored password entry is removed.
	    if (success)
	    {
	        _loggedIn = true;
	        _accountExists = true;
	        SmartToyUserPreferences.putString(kEmail, email);
			SmartToyUserPreferences.remove(kPassword);
			SmartToyUserPreferences.putBoolean(kLoggedIn, _loggedIn);
			SmartToyUserPreferences.putBoolean(kAccountPresent, _accountExists);
			SmartToyUserPreferences.synchronize();
	        
			// Runs on the calling thread, so login waits for the pack metadata download when the
			// network is up.
			downloadPacksMetadataIfNeeded();
	        
	        SmartToyProfiles.init();
	        // Reloads the user ID and the per-user subscription flags; because _loggedIn is now
	        // true, it also calls SmartToyProfiles.init() a second time.
	        init();
	        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().registerUserWithAnalytics();
	        
	        ActivityScoringManager.sharedInstance().newUserLoggedIn(oldUserID);
	        // Reports the logged-in play status in the background; once the stored flag is true no
	        // further report is sent, while a false result lets a later login try again.
	        SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				
				@Override
				public void run() {
					try {
		            	if(!SmartToyUserDefaults.getBooleanValue("play-status-loggedIn")) {
		            		String playID = SmartToyUserDefaults.getStringValue("play-status-uuid");
		            		if(playID != null) {
		            			String customerID = null;
		            			// An empty user ID is sent as null rather than as an empty string.
		            			if(!TextUtils.isEmpty(_userID)){
		            				customerID = _userID;
		            			}
		            			boolean loginSuccess  = SmartToyServer.LogPlayStatus(playID, true, 0, false, true, customerID);
		            			SmartToyUserDefaults.putBoolean("play-status-loggedIn", loginSuccess);
		            		}
		            	}
		            } catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
	    }
	    else {
	    	SmartToyApplication.getInstance().runOnMainThread(new Runnable(){
				public void run(){
					SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_LOGIN_FAILED, null, null);
				}
			});
	    }
	   
	    return success;
	}
	
	/**
	 * Unlike loginWithEmail, this has no empty-input check, no failure message, no metadata
	 * download and no init() reload; a success sets up profiles, persists the flags and email, and
	 * registers analytics.
	 */
	public static boolean signupWithEmail(String email, String password)
	{
	    boolean success = false;
	    String oldUserID = String.format("%s", getUserID());
	    try {
			success = SmartToyServer.registerCustomerWithEmail(email, password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    if (success)
	    {
	        _loggedIn = true;
	        _accountExists = true;
	        SmartToyProfiles.init();
	        SmartToyUserPreferences.putString(kEmail, email);
			SmartToyUserPreferences.remove(kPassword);
			SmartToyUserPreferences.putBoolean(kLoggedIn, _loggedIn);
			SmartToyUserPreferences.putBoolean(kAccountPresent, _accountExists);
			SmartToyUserPreferences.synchronize();
			SmartToyApplication.getInstance().getSmartToyApplicationDelegate().registerUserWithAnalytics();
	        ActivityScoringManager.sharedInstance().newUserLoggedIn(oldUserID);
	    }
	    return success;
	}
	
	/**
	 * Each of these wrappers returns false both when the server refuses and when a JSONException
	 * is thrown.
	 */
	public static boolean forgotPassword(String email)
	{
	    boolean success = false;
	    try {
			success = SmartToyServer.forgotPassword(email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
	}
	
	public static boolean updateEmail(String newEmail)
	{
	    boolean success = false;
	    try {
			success = SmartToyServer.updateEmail(newEmail);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
	}
	
	public static boolean updatePassword(String newPassword)
	{
	    boolean success = false;
	    try {
			success = SmartToyServer.updatePassword(newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
	}
	
	/**
	 * Catches any exception, not only JSONException, so a failed call of any kind returns false.
	 */
	public static boolean createProfileWithProfileObject(Profile profile)
	{
	    boolean success = false;
	    try {
			success = SmartToyServer.addProfile(profile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Returns false both when the server refuses the removal and when a JSONException is thrown.
	 */
	public static boolean deleteProfile(String profileID)
	{
		boolean success = false;
		try {
			success = SmartToyServer.removeProfileWithProfileID(profileID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return success;
	}
	
	/**
	 * Clears the login and guest flags, the stored email, password and API token, and the
	 * in-memory user ID. _accountExists and its stored flag stay true, so isAccountExists still
	 * reports a known account.
	 */
	public static void logout()
	{
	    _loggedIn = false;
	    _activeSubscription = false;
	    // Captured before _userID is nulled, since afterwards getUserID() would return "0".
	    String oldUserID = String.format("%s", getUserID());
	    SmartToyUserPreferences.putBoolean(kLoggedIn, _loggedIn);
	    SmartToyUserDefaults.putBoolean(kGuestLoggedIn,false);
	    SmartToyUserPreferences.remove(kEmail);
	    SmartToyUserPreferences.remove(kPassword);
	    SmartToyUserPreferences.remove("ApiToken");
	    SmartToyUserPreferences.synchronize();
	    _userID = null;
	    SmartToyProfiles.cleanup(); // cleanup profiles related information
	    ActivityScoringManager.sharedInstance().activeUserLoggedOut(oldUserID);
	}
	
	public static void cleanup()
	{
	
	}
	
	/**
	 * Appends one activityID/profileID entry to the stored JSON array unless the same pair is
	 * already there, so repeated completions cache a single entry. Both arguments must be
	 * non-null, since equals is called on them.
	 */
	public static void cacheActivityCompleted(String activityID, String profileID)
	{
	    JSONArray cachedActivitiesArray = null;
	    try {
	    	String data = SmartToyUserDefaults.getStringValue(kCachedCompletedActivities);
			// A missing or empty value, or text that fails to parse, yields a new empty array;
			// after a parse failure the stored text is overwritten with just the new entry.
			if(data != null && data.length() != 0) {
				cachedActivitiesArray = new JSONArray(data);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    if (cachedActivitiesArray == null)
	        cachedActivitiesArray = new JSONArray();
	    boolean addFlag = true;
	    for (int i=0; i<cachedActivitiesArray.length(); i++)
	    {
	        JSONObject dict = cachedActivitiesArray.optJSONObject(i); 
	        String _activityID = dict.optString(kActivityID);
	        String _profileID = dict.optString(kProfileID);
	        if (activityID.equals(_activityID) && profileID.equals(_profileID))
	        {
	            addFlag = false;
	            break;
	        }
	    }
	    // Nothing is written when the pair was already cached.
	    if (addFlag)
	    {
	        JSONObject activityDetails = new JSONObject();
	        try {
		        activityDetails.putOpt(kActivityID,activityID);
				activityDetails.putOpt(kProfileID,profileID);
				cachedActivitiesArray.put(activityDetails);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			SmartToyUserDefaults.put(kCachedCompletedActivities, cachedActivitiesArray.toString());
	    	SmartToyUserDefaults.synchronize();
	    }
	}
	
	/**
	 * Runs only when online, for a logged-in user, and when no other run is in progress. A first
	 * pass removes duplicate pairs and stores the cleaned array; a second pass submits each entry
	 * and removes it from storage on success.
	 */
	public static void submitCachedActivitiesIfNeeded()
	{
	    if(SmartToy.isNetworkAvailable() && isLoggedIn() && !_submittingCachedActivities)
	    {
	        _submittingCachedActivities = true;
	        try {
	        	String data = SmartToyUserDefaults.getStringValue(kCachedCompletedActivities);
	        	
				JSONArray cachedActivitiesArray = new JSONArray();
				if(data != null && data.length() != 0) {
					cachedActivitiesArray = new JSONArray(data);
		    	}
	        
		        
		        if (cachedActivitiesArray != null && cachedActivitiesArray.length() > 0) // there are activities that need to be submitted
		        {
		        	// Keeps the first occurrence of each pair in its original order. Example: [A1,
		        	// B1, A1] becomes [A1, B1].
		        	JSONArray cleanedArray = new JSONArray();
		        	for (int i=0; i<cachedActivitiesArray.length(); i++)
		        	{
		        		boolean addFlag = true;
		        		JSONObject dict = cachedActivitiesArray.optJSONObject(i);
		        		String activityID = dict.optString(kActivityID);
		        		String profileID = dict.optString(kProfileID);
		        		
		        		for (int j=0; j<cleanedArray.length(); j++)
		        		{
		        			JSONObject _dict = cleanedArray.optJSONObject(j);
		        			String _activityID = _dict.optString(kActivityID);
		        			String _profileID = _dict.optString(kProfileID);
		        			
		        			if (activityID.equals(_activityID) && profileID.equals(_profileID))
		        			{
		        				addFlag = false;
		        				break;
		        			}
		        		}
		        		
		        		if (addFlag)
		        			cleanedArray.put(dict);
		        	}
		        	
		        	SmartToyUserDefaults.put(kCachedCompletedActivities, cleanedArray.toString());
			    	SmartToyUserDefaults.synchronize();
			    	
		        	JSONArray notSubmittedArray = new JSONArray();
		            // Login is checked before each entry: a logout mid-run stops the submission,
		            // clears the guard and leaves the unsent entries stored for the next run.
		            for (int i=0; i<cleanedArray.length(); i++)
		            {
		            	//false when logged out while uploading cache
		            	if(!isLoggedIn()) {
		            		_submittingCachedActivities = false;
		            		return;
		            	}
		                JSONObject dict = cleanedArray.optJSONObject(i);
		                String activityID = dict.optString(kActivityID);
		                String profileID = dict.optString(kProfileID);
	
		                // optString returns an empty string rather than null for a missing field,
		                // so this check also passes for entries without IDs.
		                if (activityID != null && profileID != null)
		                {
		                    boolean success = SmartToyServer.completeActivity(activityID, profileID);
		                    if (success)
		                    {
		                    	// Re-reads storage and makes it the array being walked, so entries
		                    	// added by cacheActivityCompleted during the run are seen.
		                    	data = SmartToyUserDefaults.getStringValue(kCachedCompletedActivities);
		                    	
		                    	JSONArray cachedActivitiesArray1 = new JSONArray();
		        				if(data != null && data.length() != 0) {
		        					cachedActivitiesArray1 = new JSONArray(data);
		        		    	}
		        				
		        				cleanedArray = cachedActivitiesArray1;
			        	    	for (int j=0; j<cleanedArray.length(); j++)
			        	    	{
			        	    		JSONObject _dict = cleanedArray.optJSONObject(j);
			        	    		String _activityID = _dict.optString(kActivityID);
			        	    		String _profileID = _dict.optString(kProfileID);
			        	    		if (activityID.equals(_activityID) && profileID.equals(_profileID))
			        	    		{
			        	    			cleanedArray = SmartToy.removeIndexFromJSONArray(cleanedArray, j);
			        	    			
			        	    			SmartToyUserDefaults.put(kCachedCompletedActivities, cleanedArray.toString());
								    	SmartToyUserDefaults.synchronize();
			        	    			
									    // The removal shifts the later entries down by one, so the
									    // index is stepped back to visit the entry that moved into
									    // this slot. Example: [A, B, C] with A sent becomes [B,
									    // C]; i goes 0, -1 and then 0 again, which reaches B.
									    i--;
			        	    			break;
			        	    		}
			        	    	}
		                    }
		                    else {
		                        notSubmittedArray.put(dict);
		                    }
		                }
		            }
		            
		         
		        }
		    } catch (JSONException e) {
				// A parse failure ends the run, and the guard below is still cleared.
				e.printStackTrace();
			}
		     _submittingCachedActivities = false;
	    }
	}
	
	/**
	 * Runs on the executor. Each profile's pending coin change is stored under a key built from
	 * its profile and customer IDs. A non-zero change is added to the profile's coins, floored at
	 * zero, and sent to the server; the pending value is zeroed only when the server accepts it.
	 * Example: 20 coins with -25 pending gives 0.
	 */
	public static void updateProfileCoins()
	{
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				ArrayList<Profile> profiles = SmartToyProfiles.getProfiles();
			    for (Profile profile : profiles)
			    {
			    	String key = String.format("CoinsChanged-%s-%s", profile.getProfileID(), profile.getCustomerID());
			        int deltaCoins = profile.getCoins();
			        int coinsPreviouslyUpdated = SmartToyUserPreferences.getInt(key, 0);
			        if (coinsPreviouslyUpdated != 0) {
			            deltaCoins = deltaCoins + coinsPreviouslyUpdated;
			            if (deltaCoins < 0)
			            	deltaCoins = 0;
			            profile.setCoins(deltaCoins);
			            boolean coinsSynced = SmartToyServer.updateCoins(profile.getCoins(), profile.getProfileID());
			            if (coinsSynced){
			                SmartToyUserPreferences.putInt(key,0);
			                SmartToyUserPreferences.synchronize();
			            }
			        }
			    }
			}
		});
	}
	
	/**
	 * Returns null when nothing has been stored for the current user; callers create a new list in
	 * that case.
	 */
	public static ArrayList<String> recentlyPurchasedPacks()
	{
		String purchasePacksKey = String.format("RecentlyPurchasedPackIDs-%s", getUserID());
		Type type = new TypeToken<ArrayList<String>>(){}.getType();
		ArrayList<String> purchasePacksArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(purchasePacksKey, type);
	    return purchasePacksArray;
	}
	
	/**
	 * Settles the oldest payment in progress for the current user by removing the head of the
	 * queue filled by addPackIDInPaymentInProgressQue. A pack ID marks the matching pack of the
	 * active profile as purchased and starts its download; the unlock-all identifier goes to
	 * subscription handling. Nothing happens when no queue is stored.
	 */
	public static void markAPackPurchased(final String purchase, final String signature) throws JSONException
	{
		final String unlockAllString = "com.zalvivo.purchase.unlockall";
		//get a queue that holds payment in progress pack ID's
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		String paymentsKey = String.format("PaymentsInProgress-%s", getUserID());
		ArrayList<String> paymentsArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(paymentsKey, type);
		if(paymentsArray != null) {
			String transactionID = null;
			if (paymentsArray.size() > 0) {
				
				//grab the first element from queue - FIFO
				transactionID = paymentsArray.get(0);
				//remove the transaction from queue
				paymentsArray.remove(0);
				
			    if (!transactionID.equals(unlockAllString)) {
			        ArrayList<Pack> allPacksForProfile = SmartToyFileManager.packsForProfile(SmartToyProfiles.activeProfileID());
			        int packIndex = -1;
			        for (int i = 0; i < allPacksForProfile.size(); i++) {
			        	Pack pack = allPacksForProfile.get(i);
			        	// IDs are compared as integers, so both must be numeric: "07" and "7"
			        	// match, and a non-numeric ID throws NumberFormatException out of this
			        	// method.
			        	if (Integer.parseInt(pack.getPackID()) == Integer.parseInt(transactionID)) {
			        		packIndex = i;
			        		break;
			        	}
			        }
			        
			        // A pack ID that is not found among the active profile's packs is still
			        // dequeued and is still recorded below as recently purchased.
			        if (packIndex >= 0) {
			        	final Pack purchasedPack = allPacksForProfile.get(packIndex);
			        	purchasedPack.setPurchased(true);
			        	// The content download and the purchase submission run off the calling
			        	// thread, after the pack has been flagged as purchased.
			        	SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			        		@Override
			        		public void run() {
			        			if (purchasedPack.isActivated() || purchasedPack.isPurchased())
			        			{
			        				if (purchasedPack.getVersionID() != null)
			        					ContentPackDownloadManager.startContentPackDownloadForContentPack(purchasedPack, false);
			        			}
			        			submitCachedPurchasesIfNeeded();
			        		}
			        	});
			        	SmartToyFileManager.addPackToPurchasedPacks(purchasedPack);
			        }
			    }
			    else {
			    	SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			    		@Override
			    		public void run() {
			    			// Without an active subscription, one is created from this purchase;
			    			// otherwise the purchase is stored Base64-encoded under the per-user
			    			// receipt key, which checkForExistingSubscription sends later.
			    			if(!SmartToyAccounts.isActiveSubscription()) {
			    				createSubscriptionWithTransaction(purchase, signature);
			    			}
			    			else {
			    				String key = String.format("subscriptionReceiptEncoded-%s", 
			    							SmartToyAccounts.getUserID());
			    				SmartToyUserDefaults.putString(key, Base64.encodeToString(purchase.toString().getBytes(), Base64.NO_WRAP) );
			    			}
			    		}
			    	});
			    }		    
			}
			// The shortened queue is written back, or its key is removed once the queue is empty.
			if (paymentsArray.size() > 0)
				SmartToyUserDefaults.put(paymentsKey, paymentsArray.toString());
		    else
		        SmartToyUserDefaults.remove(paymentsKey);
	
		    //Add pack id to recently purchased packs array
		    ArrayList<String> recentlyPurchasedPacksArray = recentlyPurchasedPacks();
			
			if (recentlyPurchasedPacksArray == null)
				recentlyPurchasedPacksArray = new ArrayList<String>();
			
			// Pack IDs and the unlock-all identifier are both appended; an empty queue leaves
			// transactionID null, so nothing is added.
			if( ! TextUtils.isEmpty(transactionID))
				recentlyPurchasedPacksArray.add(transactionID);
			
		    SmartToyUserDefaults.setObjectValue("RecentlyPurchasedPackIDs-" + getUserID(), recentlyPurchasedPacksArray, type);
		    SmartToyUserDefaults.synchronize();
		    SmartToyFileManager.checkForUpdateAsync();
		}
	}
	
	/**
	 * Buys a pack with local credits: the price, parsed as an integer, is added to the used
	 * counter, so a price of 5 lowers availableCredits() by 5. A non-numeric price throws before
	 * anything changes.
	 */
	public static void markPackPurchased(final Pack purchasedPack)
	{
		if (purchasedPack != null)
		{
			int amountToDebit = Integer.parseInt(purchasedPack.getPrice());
			creditsUsed(amountToDebit);
	        purchasedPack.setPurchased(true);
	        SmartToyFileManager.addPackToPurchasedPacks(purchasedPack);
	        ArrayList<String> purchasePacksArray = recentlyPurchasedPacks();
			if (purchasePacksArray == null)
				purchasePacksArray = new ArrayList<String>();
			
			// The ID is appended without a duplicate check, unlike in markPacksPurchased.
			if( ! TextUtils.isEmpty(purchasedPack.getPackID()))
				purchasePacksArray.add(purchasedPack.getPackID());
	
			Type type = new TypeToken<ArrayList<String>>() {}.getType();
			SmartToyUserDefaults.setObjectValue(String.format("RecentlyPurchasedPackIDs-%s", getUserID()), 
	                    purchasePacksArray, type);
	        SmartToyUserDefaults.synchronize();
	        SmartToyFileManager.checkForUpdateAsync();
	        SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
	    		@Override
	    		public void run() {
        			if (purchasedPack.isActivated() || purchasedPack.isPurchased())
        			{
        				if (purchasedPack.getVersionID() != null)
        					ContentPackDownloadManager.startContentPackDownloadForContentPack(purchasedPack, false);
        			}
	    			submitCachedPurchasesIfNeeded();
	    		}
	    	});
	        
	        // Observers listen on a per-pack topic: "PackPurchased-" followed by the pack ID.
	        SmartToyObservationCenter.getInstance().notifyObservers("PackPurchased-" + purchasedPack.getPackID());
		}
	}
	
	/**
	 * Both subscription flags follow the server result, so a failed creation sets both to false. A
	 * call made while a creation is in progress, or with a null purchase, does nothing.
	 */
	public static void createSubscriptionWithTransaction(String purchase, String signature)
	{
		if(null != purchase && purchase.toString() != null && !_creatingSubscriptionInProgress) {
			_creatingSubscriptionInProgress = true;
		    boolean isSuccess = SmartToyServer.createSubscriptionForCustomer(getUserID(), purchase,signature);
		    setActiveSubscription(isSuccess);
	        setAppManagesSubscription(isSuccess);
	        _creatingSubscriptionInProgress = false;
		}
	}
	
	/**
	 * Appends to the tail of the per-user payment queue and ignores an ID already present.
	 * markAPackPurchased and packPurchaseFailed both take the head, so payments are settled in the
	 * order they started.
	 */
	public static void addPackIDInPaymentInProgressQue(final String packID)
	{
		if(packID != null) {
			//maintain a array to hold plan names while payment is in progress
			String paymentsKey = String.format("PaymentsInProgress-%s", getUserID());
			Type type = new TypeToken<ArrayList<String>>() {}.getType();
			ArrayList<String> paymentsArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(paymentsKey, type);
			if (paymentsArray == null) {
				paymentsArray = new ArrayList<String>();
			}
			
			if(!paymentsArray.contains(packID)){
				//Add packID as last object.
				paymentsArray.add(packID);
				SmartToyUserDefaults.setObjectValue(paymentsKey, paymentsArray, type);
				SmartToyUserDefaults.synchronize();
			}
		}
	}
		
	/**
	 * Drops the oldest queued payment; the queue is written back even when none was stored.
	 */
	public static void packPurchaseFailed()
	{
		String paymentsKey = String.format("PaymentsInProgress-%s", getUserID());
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		ArrayList<String> paymentsArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(paymentsKey, type);
		if(paymentsArray != null && paymentsArray.size() > 0) {
			paymentsArray.remove(0);
		}
		SmartToyUserDefaults.setObjectValue(paymentsKey, paymentsArray, type);
    	SmartToyUserDefaults.synchronize();
	}
	
	public static boolean canPurchasePack()
	{
		return true;
	}
	
	/**
	 * Posts each recently purchased pack ID and then replaces the stored list with only the IDs
	 * that failed. Example: [1, 2, 3] with 2 failing stores [2]. A logout during the loop returns
	 * before the list is written, so every ID stays queued.
	 */
	public static void submitCachedPurchasesIfNeeded()
	{
		if(!_purchasesSubmissionInProcess) {
			_purchasesSubmissionInProcess = true;
			// The guard is taken before the network and login checks and is released on every exit
			// path below.
			if(SmartToy.isNetworkAvailable() && isLoggedIn()) {
		        ArrayList<String> purchasedPacksArray = recentlyPurchasedPacks();
		        if(purchasedPacksArray != null && purchasedPacksArray.size() > 0) {
		        	ArrayList<String> unsubmittedPurchases = new ArrayList<String>();
		        	//iterate through packIds in purchasedPackIds
		        	for(int i = 0 ; i < purchasedPacksArray.size(); i++) {
		        		if(!isLoggedIn()) {
		        			_purchasesSubmissionInProcess = false;
		        			return;
		        		}
		        		String packID = purchasedPacksArray.get(i);
		                boolean submitSuccess = SmartToyServer.packPurchased(packID);
		                if (!submitSuccess) {
		                    unsubmittedPurchases.add(packID);
		                }
		            }
		        	String purchasePacksKey = String.format("RecentlyPurchasedPackIDs-%s", getUserID());
					Type type = new TypeToken<ArrayList<String>>() {}.getType();
		            SmartToyUserDefaults.setObjectValue(purchasePacksKey, unsubmittedPurchases, type);
		        	SmartToyUserDefaults.synchronize();
		        	_purchasesSubmissionInProcess = false;
		            SmartToyFileManager.checkForUpdateAsync();
		       }
			}
			_purchasesSubmissionInProcess = false;
		}
	}
	
	/**
	 * Synchronous: fetches pack metadata for all profiles and stores it, then downloads the
	 * dictionary, which runs even when the pack fetch returned null. When offline or while another
	 * run is in progress, it returns at once.
	 */
	public static void downloadPacksMetadataIfNeeded()
	{
	    if (!_packsMetadataDownloadInProcess)
        {
            _packsMetadataDownloadInProcess = true;
            if (SmartToy.isNetworkAvailable())
            {
            	ArrayList<Profile> profilesArray = SmartToyProfiles.getProfiles();
				HashMap<String, ArrayList<Pack>> dictionary = SmartToyServer.getAllPacks(profilesArray);
                if (dictionary != null)
                	SmartToyFileManager.updatePacksDictionary(dictionary);
                SmartToyServer.downloadDictionary(null);
            }
            _packsMetadataDownloadInProcess = false;
        }
	}
	
	/**
	 * The active profile is read when the task runs, not when this method is called, so a profile
	 * switch in between changes which profile gets the item.
	 */
	public static void recordItemPurchased(final String itemID, final JSONObject metaData)
	{
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				String profileID = SmartToyProfiles.activeProfileID();
				SmartToyServer.purchaseItem(itemID, profileID, metaData);
			}
		});
	}
	
	/**
	 * Same deferred reading of the active profile as recordItemPurchased.
	 */
	public static void updateItemPurchased(final String itemID, final JSONObject metadata)
	{
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				String profileID = SmartToyProfiles.activeProfileID();
				SmartToyServer.updatePurchasedItem(itemID, profileID, metadata);
			}
		});
	}
	
	public static boolean isGuestLoggedIn()
	{
		return SmartToyUserDefaults.getBooleanValue(kGuestLoggedIn);
	}
	
	/**
	 * Retries on the executor thread until the server reports success, sleeping 5 seconds between
	 * tries when the network is up and 30 when it is not. There is no attempt limit, and an
	 * interrupt is only printed before the loop continues.
	 */
	public static void activatePacks(final ArrayList<String> activePacks, final String profileID)
	{
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				boolean activated = false;
				while(!activated) {
					//Get success state from server
					activated = SmartToyServer.activatePacks(activePacks, profileID);
					if(!activated) {
						long retryTime = 30L;
						if(SmartToy.isNetworkAvailable()){//If connected to the network, try again within a short amount of time.
							retryTime = 5L;
						}
						retryTime = retryTime * 1000;
						try {
							Thread.sleep(retryTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Same unbounded retry loop as activatePacks, applied to deactivation.
	 */
	public static void deactivatePacks(final ArrayList<String> inactivePacks, final String profileID)
	{
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run() {
				boolean deactivated = false;
				while(!deactivated) {
					//Get success state from server
					deactivated = SmartToyServer.deactivatePacks(inactivePacks, profileID);
					if(!deactivated) {
						long retryTime = 30L;
						if(SmartToy.isNetworkAvailable()){//If connected to the network, try again within a short amount of time.
							retryTime = 5L;
						}
						retryTime = retryTime * 1000;//convert to milliseconds from sec
						try {
							Thread.sleep(retryTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Logs in with the guest credentials saved by createGuestUserAccount; only a null email or
	 * password skips the attempt, while empty values reach loginWithEmail, which rejects them. On
	 * success the guest flag is set and packs fetched with a null profile ID are stored under the
	 * active profile ID. The application delegate then refreshes the profile and appearance.
	 */
	public static void loginGuestUserAccount()
	{
		String emailAddress = SmartToyUserDefaults.getStringValue(kGuestEmail);
		String password = SmartToyUserDefaults.getStringValue(kGuestPassword);
		boolean loginSuccess = false;
		ArrayList<Pack> packsFromServer = null;
		if(! (emailAddress == null || password == null)){
			loginSuccess = loginWithEmail(emailAddress, password);
			if(loginSuccess){
				SmartToyUserDefaults.putBoolean(kGuestLoggedIn, true);
				setPushTokenIfNeeded();
				packsFromServer = SmartToyServer.packsArrayForProfileID(null);
				if (packsFromServer != null ){
					HashMap<String, ArrayList<Pack>> packAndProfileDictionary = new HashMap<String, ArrayList<Pack>>();
					packAndProfileDictionary.put(SmartToyProfiles.activeProfileID(), packsFromServer);
					SmartToyFileManager.updatePacksDictionary(packAndProfileDictionary);
				}
				
				SmartToyUserDefaults.synchronize();
				SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
				SmartToyApplication.getInstance().getSmartToyApplicationDelegate().reloadSmartToyAppearance();
			}
		}
	}
	
	/**
	 * Creates a guest account only when no user ID is set, nobody is logged in and the network is
	 * up. The address is built from the device UUID and the password is a random UUID; both are
	 * stored so that loginGuestUserAccount can sign in again later.
	 */
	public static void createGuestUserAccount(){
		boolean signUpSuccess = false;
		if ((_userID == null || _userID.equals("")) && (_loggedIn == false)) {
			if(SmartToy.isNetworkAvailable()) {
				String UUID = SmartToy.getUUID();
				String emailAddress = String.format("guest%s@accounts.example", UUID);
				String password = java.util.UUID.randomUUID().toString();
				signUpSuccess = SmartToyAccounts.signupWithEmail(emailAddress, password);
				if ( signUpSuccess ){
					//mark the guest user as logged in
					SmartToyUserDefaults.putBoolean(kGuestLoggedIn, true);
					SmartToyUserDefaults.putBoolean(kGuestExists, true);
					SmartToyUserDefaults.putString(kGuestEmail, emailAddress);
					SmartToyUserDefaults.putString(kGuestPassword, password);
					SmartToyUserDefaults.synchronize();
					setPushTokenIfNeeded();
					ArrayList<Pack> packsFromServer = SmartToyServer.packsArrayForProfileID(null);
					if (packsFromServer != null ){
						HashMap<String, ArrayList<Pack>> packAndProfileDictionary = new HashMap<String, ArrayList<Pack>>();
						packAndProfileDictionary.put(SmartToyProfiles.activeProfileID(), packsFromServer);
						SmartToyFileManager.updatePacksDictionary(packAndProfileDictionary);
					}
					SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateForNewProfile();
					SmartToyApplication.getInstance().getSmartToyApplicationDelegate().reloadSmartToyAppearance();
					SmartToyApplication.getInstance().runOnExecutor(new Runnable() {			
						@Override
						public void run() {
						     try {
						    	// The guest play status is reported only if neither the guest
						    	// status nor the logged-in status has been reported yet; the
						    	// result is stored, so a failure can be retried on a later guest
						    	// creation.
						    	if(!(SmartToyUserDefaults.getBooleanValue("play-status-guestId")|| SmartToyUserDefaults.getBooleanValue("play-status-loggedIn"))) {
				            		String playID = SmartToyUserDefaults.getStringValue("play-status-uuid");
				            		if(playID != null) {
				            			String customerID = null;
				            			if(!TextUtils.isEmpty(_userID)){
				            				customerID = _userID;
				            			}
				            			boolean guestIdSuccess  = SmartToyServer.LogPlayStatus(playID, true, 0, false, false, customerID);
				            			SmartToyUserDefaults.putBoolean("play-status-guestId", guestIdSuccess);
				            		}
				            	}
				            } catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
			   }
			}
		}
	}
	
	/**
	 * Sends a receipt saved by markAPackPurchased, with an empty signature, to create the
	 * subscription. The receipt is removed after the attempt whatever the result, so it is sent at
	 * most once.
	 */
	public static void checkForExistingSubscription()
	{	
		String key = String.format("subscriptionReceiptEncoded-%s", getUserID());
		String subscriptionReceiptEncoded = SmartToyUserDefaults.getStringValue(key);
		boolean isSuccess = false;
		if(subscriptionReceiptEncoded != null && !subscriptionReceiptEncoded.isEmpty()) {//Existing user
			isSuccess = SmartToyServer.createSubscriptionForCustomer(getUserID(), subscriptionReceiptEncoded,"");
			setActiveSubscription(isSuccess);
	        setAppManagesSubscription(isSuccess);
	        //remove the stored receipt
	        SmartToyUserDefaults.remove(key);
		}
		
	}
	
	/**
	 * Same unbounded 5- or 30-second retry loop as activatePacks; a null product ID sends nothing.
	 */
	public static void sendConfirmationEmailWithProductInfo(final String productID,final int quantity,final double amountPaid, final String currencyID)
	{
		if(productID != null) {
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				@Override
				public void run() {
					boolean emailSent = false;
					while(!emailSent) {
						//Get success state from server
						emailSent = SmartToyServer.sendConfirmationEmailForProduct(productID, quantity,amountPaid , currencyID);
						if(!emailSent) {
							long retryTime = 30L;
							if(SmartToy.isNetworkAvailable()){//If connected to the network, try again within a short amount of time.
								retryTime = 5L;
							}
							retryTime = retryTime * 1000;//convert to milliseconds from sec
							try {
								Thread.sleep(retryTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Played-pack lists are kept per active profile rather than per user; the result is null when
	 * none has been stored.
	 */
	public static ArrayList<String> recentlyPlayedPacks()
	{
		String key = String.format("kChildPacksArrayKey-%s", SmartToyProfiles.activeProfileID());
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		ArrayList<String> playedPacksArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(key,type);
	    return playedPacksArray;
	}
	
	public static void setPackInRecentlyPlayedPacks(Pack pack)
	{
		String key = String.format("kChildPacksArrayKey-%s", SmartToyProfiles.activeProfileID());
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		ArrayList<String> playedPacksArray = (ArrayList<String>) SmartToyUserDefaults.getObjectValueForType(key,type);
		if (playedPacksArray == null)
			playedPacksArray = new ArrayList<String>();
		
		//New pack to be added is always added at index 0 (the most recent pack played).
		playedPacksArray.remove(pack.getPackID());
		// The earlier remove means a replayed pack moves to the front instead of appearing twice.
		// Example: [3, 7, 9] after playing 7 becomes [7, 3, 9]; the list has no size limit.
		playedPacksArray.add(0, pack.getPackID());
		SmartToyUserDefaults.setObjectValue(key, playedPacksArray, type);
    	SmartToyUserDefaults.synchronize();
	}
	
	/**
	 * Marks each pack that is not yet purchased as purchased, starts its download, and adds its ID
	 * to the recent list without duplicates; packs already purchased are skipped. The list is then
	 * saved and submitted on the calling thread.
	 */
	public static void markPacksPurchased(ArrayList<Pack> packsArray)
	{
		ArrayList<String> recentlyPurchasedPacksArray = recentlyPurchasedPacks();

		for (final Pack toBePurchasedPack : packsArray)
		{
			if (!toBePurchasedPack.isPurchased())
			{
				toBePurchasedPack.setPurchased(true);
				SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
		    		@Override
		    		public void run() {
			    				if (toBePurchasedPack.isActivated() || toBePurchasedPack.isPurchased())
			        			{
			        				if (toBePurchasedPack.getVersionID() != null)
			        					ContentPackDownloadManager.startContentPackDownloadForContentPack(toBePurchasedPack, false);
			        			}
	    				}	    		
		    	});
				SmartToyFileManager.addPackToPurchasedPacks(toBePurchasedPack);
				if (recentlyPurchasedPacksArray == null)
					recentlyPurchasedPacksArray = new ArrayList<String>();
				
				if (!recentlyPurchasedPacksArray.contains(toBePurchasedPack.getPackID()))
					recentlyPurchasedPacksArray.add(toBePurchasedPack.getPackID());
			}
		}
		Type type = new TypeToken<ArrayList<String>>() {}.getType();
		SmartToyUserDefaults.setObjectValue(String.format("RecentlyPurchasedPackIDs-%s", getUserID()), 
                recentlyPurchasedPacksArray, type);
		SmartToyUserDefaults.synchronize();
		// Runs synchronously here, whereas markPackPurchased submits from the executor.
		SmartToyAccounts.submitCachedPurchasesIfNeeded();
	    SmartToyFileManager.checkForUpdateAsync();
	}
	
	/**
	 * A null result from the server leaves the stored averages unchanged.
	 */
	public static void getAverageActivityScores()
	{
		HashMap<String, String> scores = SmartToyServer.getAverageActivityScoresOfAllProfiles();
		
		if (scores != null) {
			ActivityScoringManager.sharedInstance().updateAvergaeActivityScores(scores);
		}
	}
	
	/**
	 * Scores are fetched only for a logged-in user, and a null result changes nothing.
	 */
	public static void getActivityScoresForProfile(String profileID)
	{
		if(isLoggedIn()) {
			HashMap<String, String> activityScoresDict = SmartToyServer.getActivityScoresForProfile(profileID);
			
		   if ( activityScoresDict != null) {
		       ActivityScoringManager.sharedInstance().updateActivityScores(activityScoresDict, profileID);
		   }
		}
	}
	
	public static void updateActivityScoresForLoggedInUser(HashMap<String, HashMap<String, String>> activityScores)
	{
	    ActivityScoringManager.sharedInstance().updateActivityScoresForActiveUser(activityScores);
	}
	

	public static boolean submitActivityScores(HashMap<String, String> activityScores, String profileID)
	{
	    return SmartToyServer.submitActivityScores(activityScores, profileID); 		
	}
	
	/**
	 * Login, signup and logout each remove this entry, so after any of them this returns null
	 * until the entry is stored again.
	 */
	public static String getUserPassword()
	{
		return SmartToyUserPreferences.getString(kPassword, null);
	}
	/**
	 * A registered, logged-in, non-guest customer is identified by the user ID; guests, logged-out
	 * users and the "0" fallback all resolve to the device ID.
	 */
	public static String uniqueParentID()
	{
	    String parentID = null;
	    if (SmartToyAccounts.isAccountExists() && SmartToyAccounts.isLoggedIn() && !SmartToyAccounts.isGuestLoggedIn())
	    {
	        parentID = SmartToyAccounts.getUserID();
	        if (parentID.equals("0"))
	            parentID = SmartToy.getDeviceId();
	    }
	    else
	        parentID = SmartToy.getDeviceId();
	    return parentID;
	}
	
	/**
	 * Sends the toy list string together with the current user ID, which is "0" when none is set.
	 */
	public static boolean updateToysListOnServer(String nameWithAddressAndStatus) {
	    return SmartToyServer.updateToysList(nameWithAddressAndStatus,getUserID());
	}
	
	/**
	 * Returns null for guests and logged-out users, so callers must handle null.
	 */
	public static ArrayList<String> getListOfPairedToysForActiveUser()
	{
	    if (isLoggedIn() && !isGuestLoggedIn()) {
	        ArrayList<String> listOfPairedToys = SmartToyServer.getListOfPairedToysForUserID(getUserID());
	        return listOfPairedToys;
	    }
	    return null;
	}
}
