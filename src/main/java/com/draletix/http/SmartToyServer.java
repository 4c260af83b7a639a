/*
 * Wraps the play server's HTTP API as static methods: each builds a parameter map, usually with
 * the stored ApiToken, sends it through HttpClient with the shared Basic-auth headers in mHeaders,
 * and turns the status code and JSON body into a boolean, parsed object or string. initHeaders
 * must run before any call that passes mHeaders. Successful account and profile calls write
 * results into SmartToyUserPreferences, SmartToyAccounts and SmartToyProfiles and chain further
 * requests; getProfiles, for example, triggers pack reloads, purchased-item loads and name-audio
 * downloads. Failures are mostly shown through the application delegate's message and alert
 * methods. A profile ID of null or "0" stands for no profile and makes most profile requests
 * return early.
 */
package com.draletix.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.draletix.Pack;
import com.draletix.Profile;
import com.draletix.SmartToy;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyFileManager;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyUserPreferences;
import com.draletix.android.SmartToyApplication;
import com.draletix.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base64 from android.util exists only from API level 8 (FROYO); these annotations mark that level
 * for the class and silence lint's NewApi check.
 */
@TargetApi(Build.VERSION_CODES.FROYO) @SuppressLint("NewApi")
public class SmartToyServer {
	/**
	 * Shared request headers holding the Basic Authorization value; null until initHeaders runs,
	 * and passed to most HttpClient calls below.
	 */
	private static HashMap<String, String> mHeaders;
	/**
	 * Preference key under which downloadDictionary stores the raw dictionary response body.
	 */
	public static final String kSpeech_Dictionary = "Speech_Dictionary";
	
	/**
	 * Builds mHeaders from the API credentials; every method that passes mHeaders depends on this
	 * having been called first. Calling it again replaces the map, so later requests use the
	 * credentials read at that moment.
	 */
	public static void initHeaders() {
		mHeaders = new HashMap<String, String>();
		
		// Basic auth joins username and password with a colon before encoding, e.g. "user:pass"
		// becomes "dXNlcjpwYXNz"; getBytes uses the platform default charset.
		String authorzation = (SmartToy.apiUsername() + ":" + SmartToy.apiPassword());
		// NO_WRAP keeps the encoded value on one line, since a line break inside a header value
		// would split the header.
		mHeaders.put("Authorization", "Basic " + Base64.encodeToString(authorzation.getBytes(), Base64.NO_WRAP));
	}

	/**
	 * Extracts the readable message from an error body shaped like {"error":{"message":"..."}}. A
	 * body such as {"error":{"message":"Email taken"}} yields "Email taken". If "error" is not an
	 * object, or the text is not JSON, it yields null. If "message" is missing, optString yields
	 * an empty string, so callers test for both null and empty before showing it.
	 */
	private static String errorMessageFromBody(String errorBody) {
		try {
			JSONObject errorObject = new JSONObject(errorBody).optJSONObject("error");
			return errorObject != null ? errorObject.optString("message") : null;
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Creates a profile on the server. On status 200 the returned "ProfileID" is written into the
	 * profile, the profile is added to SmartToyProfiles, packs are reloaded and the name audio is
	 * fetched. Any other status shows the connection-problem alert and returns false. A 200 body
	 * that is not a JSON object throws JSONException to the caller.
	 */
	public static boolean addProfile(Profile profile) throws Exception {
		boolean returnValue = true;
		String url = (String.format("%s/api/customer-create-profile", "https://www.playserver.example"));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", profile.getName());
		params.put("birthdate", profile.getBirthday());
		params.put("gender", profile.getGender());
		params.put("customerId", profile.getCustomerID());

        // A missing ApiToken is sent as an empty string rather than left out; the same pattern
        // repeats in the later requests.
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);

        String language = SmartToy.getLanguage();
        params.put("lng", language);
		
		// passing the productID
		params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));
		
		HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        System.out.println(response.getBody());
		if (response != null && response.getCode() == 200) {
			// optString gives an empty ProfileID when the key is absent, and that empty value is
			// still stored on the profile.
			JSONObject responseDictionary = new JSONObject(response.getBody());
			String profileID = responseDictionary.optString("ProfileID");
			profile.setProfileID(profileID);
			SmartToyProfiles.addProfile(profile);
			// Reloads packs for the currently active profile, which is read from SmartToyProfiles
			// and may differ from the profile just created.
			SmartToyServer.reloadPacksForProfileID(SmartToyProfiles.activeProfileID());
			SmartToyFileManager.downloadNameAudio(profile.getName());
		} else {
            String errorBody = response.getBody();
            // Both branches show the same connection-problem alert, so the server's error text is
            // not displayed here, unlike most other calls in this class.
            if (errorBody != null && !errorBody.equals("")) {
                SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
            } else {
                SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
            }
            returnValue = false;
		}

		return returnValue;
	}

    /**
     * Reports app play status. os and mic_access are always sent. launched, started and registered
     * are sent as "1" only when true, customer_id only when non-null, and download_time only when
     * non-zero, so the server sees absent fields for false, null and zero. For example,
     * launched=true with download_time=0 sends launched but no download_time. Returns false on any
     * status other than 200.
     */
    public static boolean LogPlayStatus( String id, boolean launched, int download_time,  boolean started,  boolean registered, String customerID) throws Exception

    {
        boolean returnValue = true;
        String url = (String.format("%s/api/log-play-status", "https://www.playserver.example"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);

        params.put("os", "android");
        params.put("mic_access", "1");
        if ( launched == true)
            params.put("launched", "1");

        // passing the productID
        params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));

        if ( customerID != null)
            params.put("customer_id", customerID);

        if ( download_time != 0)
            params.put("download_time", "" + download_time);
        if ( started == true)
            params.put("started", "1");
        if ( registered == true)
            params.put("registered", "1");

        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        if (response.getCode() != 200) {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Deletes a profile by ID. A null or "0" ID returns false without a request. On failure,
     * MSG_DELETE_PROFILE_FAILED is shown with the server's error message when the body carries
     * one; otherwise MSG_CONNECTION_PROBLEM is shown.
     */
    public static boolean removeProfileWithProfileID(String profileID) throws JSONException {
        boolean success = true;
        
        if (profileID == null || profileID.equals("0")) {
            return false;
        }
        
        String url = (String.format("%s/api/customer-delete-profile", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profileId", profileID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);

        System.out.println(response.getBody());

        if (response == null || response.getCode() != 200) {
            success = false;
        
            String errorBody = response.getBody();
            if (errorBody != null && !errorBody.equals("")) {
                String errorMessage = errorMessageFromBody(errorBody);
                if (errorMessage != null && errorMessage.length() > 0) {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_DELETE_PROFILE_FAILED, null, errorMessage);
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            } else {
                SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
            }
        }
        
        return success;
    }

    /**
     * Re-entry guard for getProfiles: a call made while another is running returns false without
     * sending a request.
     */
    private static boolean _downloadingProfiles = false;

    /**
     * Downloads every profile of the logged-in customer, hands the list to SmartToyProfiles and
     * chains follow-up work. When any profile exists it updates coins and reloads packs. With two
     * or more it also runs a pack-metadata check on the executor. It then loads purchased items
     * and name audio for the active profile, downloads name audio for all profiles in the
     * background and runs an update check. Returns true only on status 200; errors show a delegate
     * message and return false.
     */
    public static boolean getProfiles() throws Exception {
        if (_downloadingProfiles) return false;
        _downloadingProfiles = true;
        // The finally block clears the guard on every exit, including early returns and exceptions
        // from the request or JSON parsing.
        try {
        String url = (String.format("%s/api/customer-get-profiles", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customerId", SmartToyAccounts.getUserID());
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);

        System.out.println(response.getBody());

        if (response != null) {
            if (response.getCode() == 200) {
                // A 200 body must be a JSON array of profile objects; each element goes to the
                // Profile constructor in server order.
                JSONArray responseArray = new JSONArray(response.getBody());
                // Declared final so the anonymous Runnable further down can capture it.
                final ArrayList<Profile> fetchedProfilesArray = new ArrayList<Profile>();
                
                if (responseArray.length() > 0) {
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject obj = responseArray.getJSONObject(i);
                        
                        Profile profile = new Profile(obj);
                        fetchedProfilesArray.add(profile);
                    }
                }
                
                // Called even when the array is empty, so SmartToyProfiles receives an empty list
                // in that case.
                SmartToyProfiles.setProfiles(fetchedProfilesArray);
                if (fetchedProfilesArray.size() > 0) {
                    // update the coins
                    SmartToyAccounts.updateProfileCoins();
                    SmartToyServer.reloadPacksForProfileID(SmartToyProfiles.activeProfileID());

                    // The metadata download runs only when there are two or more profiles, and it
                    // runs on the application executor rather than the calling thread.
                    if (fetchedProfilesArray.size() > 1) {
                        SmartToyApplication.getInstance().runOnExecutor (new Runnable() {
                            @Override
                            public void run() {
                                SmartToyAccounts.downloadPacksMetadataIfNeeded();
                            }
                        });
                    }
                }
                
                // when the active profile is set, try to download the items
                String activeProfileID = SmartToyProfiles.activeProfileID();
                // The active ID is read after setProfiles, so it reflects the freshly set list;
                // "0" means no active profile and skips the item and audio loads.
                if (!activeProfileID.equals("0")) {
                    SmartToyServer.loadPurchasedItemsForProfileID(activeProfileID);
                    SmartToyFileManager.downloadNameAudio(SmartToyProfiles.activeProfile().getName());
                }
                
                // fire up the thread to download all profile names data
                SmartToyApplication.getInstance().runOnExecutor (new Runnable() {
					@Override
					public void run() {
                        
						// Each download has its own try/catch, so one failing name does not stop
						// the rest of the loop.
						for (Profile profile : fetchedProfilesArray) {
							try {
								SmartToyFileManager.downloadNameAudio(profile.getName());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
                
                // Reached for any 200 response, including one with zero profiles.
                SmartToyFileManager.checkForUpdateAsync();
                _downloadingProfiles = false;
                return true; // everything went well
            } else {
                // MSG_DOWNLOAD_PROFILE_FAILED is shown with the server's error text when present;
                // an empty body, or one without an error message, falls back to
                // MSG_CONNECTION_PROBLEM.
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_DOWNLOAD_PROFILE_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            }
        }

        // Reached when the response is null or the status is not 200.
        _downloadingProfiles = false;
        return false;
        } finally {
            _downloadingProfiles = false;
        }
    }

    /**
     * Fetches packs for the given profile and passes them to SmartToyFileManager.updatePacks only
     * when at least one pack came back, so updatePacks is not called after a failed or empty
     * fetch.
     */
    public static void reloadPacksForProfileID(String profileID) {
    	ArrayList<Pack> packs = SmartToyServer.packsArrayForProfileID(profileID);
    	if (packs != null && packs.size() > 0) {
    		SmartToyFileManager.updatePacks(packs, profileID);
    	}
    }
    
    /**
     * Builds a map from profile ID to that profile's packs, keeping only profiles with at least
     * one pack, plus key "0" for the packs fetched without a profile. Because the method is static
     * synchronized, concurrent calls take the class lock and run one at a time. Each profile costs
     * one network request, made one after another.
     */
    public static synchronized HashMap<String, ArrayList<Pack> > getAllPacks(ArrayList<Profile> profiles) {
    	HashMap<String, ArrayList<Pack> > dictionary = new HashMap<String, ArrayList<Pack> >();
    	
        if (profiles != null && profiles.size() > 0) {
        	for (int i=0;i<profiles.size();i++){
        		Profile profile = profiles.get(i);
	            ArrayList<Pack> packsForProfile = SmartToyServer.packsArrayForProfileID(profile.getProfileID());
	            if (packsForProfile.size() > 0) {
	            	dictionary.put(profile.getProfileID(), packsForProfile);
	            }
        	}
        }
        
        // Passing null takes the no-profile branch of packsArrayForProfileID, whose URL leaves
        // profileID out.
        ArrayList<Pack> packsWithoutProfile = SmartToyServer.packsArrayForProfileID(null);
        if (packsWithoutProfile != null) {
        	dictionary.put("0", packsWithoutProfile);
        }
        
        if (dictionary.size() <= 0) {
        	dictionary = null;
        }
        
        return dictionary;
    }
    
    /**
     * Requests each profile's activated packs in turn and collects the arrays into one JSONObject
     * keyed by profile ID, e.g. {"12":[...],"15":[...]}. Profiles whose request fails are left
     * out. Returns null when profiles is null or when no request returned 200. A 200 body that is
     * not a JSON array throws JSONException to the caller.
     */
    public static JSONObject getActivatedPacks(ArrayList<Profile> profiles) throws JSONException {
    	JSONObject dictionary = null;
    	
        if (profiles != null) {
	        dictionary = new JSONObject();
	        boolean packsFound = false;
        	for (Profile profile : profiles) {
	        	String url = (String.format("%s/api/customer-get-activated-packs", "https://www.playserver.example"));
	        	
	        	HashMap<String, String> params = new HashMap<String, String>();
	        	params.put("profileId", profile.getProfileID());
	        
	        	String token = SmartToyUserPreferences.getString("ApiToken", "");
	        	params.put("token", token);
	        
	        	// passing the productID
	        	params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));
	        
	        	HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        
	        	if (response != null) {
	            	if (response.getCode() == 200) {
	                	JSONArray responseArray = new JSONArray(response.getBody());
	                	if (responseArray != null) {
	                    	dictionary.putOpt(profile.getProfileID(), responseArray);
	                	}
	                	// Set for any 200 response, even one whose array is empty, so an all-empty
	                	// result still returns a non-null object.
	                	packsFound = true;
	            	}
	        	}
        	}
        	if (!packsFound) {
        		dictionary = null;
        	}
        }
        
        return dictionary;
    }

    /**
     * Registers a new account. On 200 the returned id is stored as LoggedInUserID and set as the
     * current user ID, and the returned token becomes ApiToken. A null response returns false
     * without an alert. Other failures show ALERT_CREATE_ACCOUNT_FAILED with the server's message,
     * or else the connection-problem alert.
     */
    public static boolean registerCustomerWithEmail(String email, String password) throws JSONException {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-register", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);

        String language = SmartToy.getLanguage();
        params.put("lng", language);
        
        // passing the productID
		params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null) {
            if (response.getCode() == 200) {
                JSONObject responseDictionary = new JSONObject(response.getBody());

                SmartToyUserPreferences.putString("LoggedInUserID", responseDictionary.optString("id"));
                SmartToyAccounts.setUserID(responseDictionary.optString("id"));
                SmartToyUserPreferences.putString("ApiToken", responseDictionary.optString("token"));
                SmartToyUserPreferences.synchronize();

            } else {
            	returnValue = false;
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showAlert(SmartToyApplication.SmartToyApplicationDelegate.ALERT_CREATE_ACCOUNT_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                }
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Logs in with email and password. On 200 it stores the user ID and token, caches credits and
     * share code under user-scoped keys, applies the two subscription flags and starts an update
     * check. Failures show MSG_LOGIN_FAILED with the server's message, or else
     * MSG_CONNECTION_PROBLEM. No token parameter is sent; this call is where ApiToken gets set.
     */
    public static boolean validateCustomerWithEmail(String email, String password) throws JSONException {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-login", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null) {
            if (response.getCode() == 200) {
                JSONObject responseDictionary = new JSONObject(response.getBody());

                SmartToyUserPreferences.putString("LoggedInUserID", responseDictionary.optString("id"));
                SmartToyAccounts.setUserID(responseDictionary.optString("id"));
                SmartToyUserPreferences.putString("ApiToken", responseDictionary.optString("token"));
                // The key is formatted with getUserID() read after setUserID above, e.g. a user ID
                // of "42" gives "42-UserCredits". An absent "Credits" is stored as 0 by optInt,
                // and the absent subscription booleans below become false.
                SmartToyUserPreferences.putInt(String.format("%s-UserCredits", SmartToyAccounts.getUserID()), responseDictionary.optInt("Credits"));
                SmartToyUserPreferences.putString(String.format("%s-ShareCode", SmartToyAccounts.getUserID()), responseDictionary.optString("shareCode"));
                
                // check for the value of activeSubscription flag
                SmartToyAccounts.setActiveSubscription(responseDictionary.optBoolean("activeSubscription"));
                
                // check for the value of app managed subscription flag
                SmartToyAccounts.setAppManagesSubscription(responseDictionary.optBoolean("appManagesSubscription"));

                SmartToyUserPreferences.synchronize();
                SmartToyFileManager.checkForUpdateAsync();
            } else {
            	returnValue = false;
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_LOGIN_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Refreshes account data for a known user ID and reports device details. An empty or null
     * userID returns false without a request. os_version, device and app_version are sent only
     * when available. Returns true for any 200 response, even when the body fails to parse as
     * JSON.
     */
    public static boolean validateCustomerWithUserID(String userID) {
    	boolean returnValue = false;
    	// String literals are interned, so every call locks the same object and concurrent
    	// validations run one after another.
    	synchronized ("validateCustomerWithUserID") {
	        if (!TextUtils.isEmpty(userID)) {
	        	String url = (String.format("%s/api/customer-validate-customer", "https://www.playserver.example"));
	            
	            HashMap<String, String> params = new HashMap<String, String>();
	            params.put("customerId", userID);
	            params.put("platform", "Android");

	            String osVersion = SmartToy.getDeviceOS();
	            if (osVersion != null)
	            {
		            params.put("os_version", osVersion);
	            }

	            String deviceName = SmartToy.getDeviceName();
	            if (deviceName != null)
	            {
	            	params.put("device", deviceName);
	            }
	            
	            String appVersion = SmartToy.getAppVersion();
	            if (appVersion != null)
	            {
	            	params.put("app_version", appVersion);
	            }
	            
	            String token = SmartToyUserPreferences.getString("ApiToken", "");
	            params.put("token", token);
	            
	            HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	            
	            if (response != null && response.getCode() == 200) {
					try {
						JSONObject responseDictionary = new JSONObject(response.getBody());
		                if (responseDictionary != null) {
			                // The keys use SmartToyAccounts.getUserID(), not the userID argument;
			                // an absent "Credits" is stored as 0 and absent flags as false.
			                SmartToyUserPreferences.putInt(String.format("%s-UserCredits", SmartToyAccounts.getUserID()), responseDictionary.optInt("Credits"));
			                SmartToyUserPreferences.putString(String.format("%s-ShareCode", SmartToyAccounts.getUserID()), responseDictionary.optString("shareCode"));
			                
			                // check for the value of activeSubscription flag
			                SmartToyAccounts.setActiveSubscription(responseDictionary.optBoolean("activeSubscription"));
			                
			                // check for the value of app managed subscription flag
			                SmartToyAccounts.setAppManagesSubscription(responseDictionary.optBoolean("appManagesSubscription"));

			                SmartToyUserPreferences.synchronize();
		                }
					} catch (JSONException e) {
						e.printStackTrace();
					}
		            
                    returnValue = true;
	            }
	        		
	        }
		}
        return returnValue;
    }

    /**
     * Asks the server to start a password reset for the email. Returns true on 200 and false
     * otherwise. A failure with an error message shows MSG_FORGOT_PASSWORD_FAILED with that text,
     * other failures show MSG_CONNECTION_PROBLEM, and a null response shows nothing.
     */
    public static boolean forgotPassword(String email) throws JSONException {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-forgot-password", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null) {
            if (response.getCode() != 200) {
            	returnValue = false;
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_FORGOT_PASSWORD_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Changes the account email. The new address is saved locally as UserEmail only after the
     * server returns 200, so a failed request leaves the stored preference as this method found
     * it.
     */
    public static boolean updateEmail(String newEmail) throws JSONException {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-update-email", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", newEmail);
        params.put("customerId", SmartToyAccounts.getUserID());
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null) {
            if (response.getCode() == 200) {
                SmartToyUserPreferences.putString("UserEmail", newEmail);
                SmartToyUserPreferences.synchronize();
            } else {
            	returnValue = false;
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_UPDATE_EMAIL_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            }
            
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Changes the account password. On 200, a non-empty body is taken as the replacement ApiToken,
     * and the stored UserPassword entry is removed whether or not a new token came back. Failures
     * show MSG_UPDATE_PASSWORD_FAILED with the server's text, or else MSG_CONNECTION_PROBLEM.
     */
    public static boolean updatePassword(String newPassword) throws JSONException {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-update-password", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("password", newPassword);
        params.put("customerId", SmartToyAccounts.getUserID());
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);

        if (response != null) {
            if (response.getCode() == 200) {
                // The raw body is stored as the token as-is; it is not parsed as JSON.
                String newToken = response.getBody();
                if(!TextUtils.isEmpty(newToken)) {
                    SmartToyUserPreferences.putString("ApiToken", newToken);
                    SmartToyUserPreferences.synchronize();
                }
                SmartToyUserPreferences.remove("UserPassword");
                SmartToyUserPreferences.synchronize();
            } else {
            	returnValue = false;
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_UPDATE_PASSWORD_FAILED, null, errorMessage);
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
                }
            }
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Sets the customer's credit balance on the server. The "<userID>-UserCredits" preference is
     * written only after a 200, so this method leaves the local value unchanged when the update
     * fails.
     */
    public static boolean updateCredits(int credits) {
    	boolean returnValue = true;
    	String url = (String.format("%s/api/customer-set-credits", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("credits", String.valueOf(credits));
        params.put("customerId", SmartToyAccounts.getUserID());
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
            SmartToyUserPreferences.putInt(String.format("%s-UserCredits", SmartToyAccounts.getUserID()), credits);
            SmartToyUserPreferences.synchronize();
            
        } else {
        	returnValue = false;
        }
        
        return returnValue;
    }

    /**
     * Sets a profile's coin count on the server; nothing is stored locally. Null or "0" profile
     * IDs return false without a request.
     */
    public static boolean updateCoins(int coins, String profileID) {
    	boolean returnValue = true;
    	
        if (profileID == null || profileID.equals("0")) {
            return false;
        }
        
        String url = (String.format("%s/api/customer-set-coins", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("coins", String.valueOf(coins));
        params.put("profileId", profileID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response == null || response.getCode() != 200) {
        	returnValue = false;
        }
        
        return returnValue;
    }

    /**
     * Redeems an unlock code. On 200 it marks the subscription active, revalidates the account,
     * reloads purchased items and packs for the active profile, then shows the body's "success"
     * text with ALERT_REGISTRATION_SUCCESS. The refresh calls run before the body is parsed, so a
     * body that is not JSON still leaves them done but throws JSONException instead of returning
     * true. A null response returns false with no alert.
     */
    public static boolean submitUnlockCode(String code, String customerID) throws JSONException {
        String url = (String.format("%s/api/customer-unlock-code", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("unlockCode", code);
        params.put("customerId", customerID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null) {
            if (response.getCode() == 200) {
                SmartToyAccounts.setActiveSubscription(true);

                // Runs synchronously before the item and pack reloads, so those requests start
                // only after the account data has been refreshed.
                SmartToyServer.validateCustomerWithUserID(SmartToyAccounts.getUserID());

                // ideally update purchased items and then pack lists
                SmartToyServer.loadPurchasedItemsForProfileID(SmartToyProfiles.activeProfileID());
                SmartToyServer.reloadPacksForProfileID(SmartToyProfiles.activeProfileID());
                JSONObject responseDictionary = new JSONObject(response.getBody());
                String responseMessage = responseDictionary.optString("success");
                SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showAlert(SmartToyApplication.SmartToyApplicationDelegate.ALERT_REGISTRATION_SUCCESS, null, responseMessage);
                return true;
            }
            else
            {
                String errorBody = response.getBody();
                if (errorBody != null && !errorBody.equals("")) {
                    String errorMessage = errorMessageFromBody(errorBody);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showAlert(SmartToyApplication.SmartToyApplicationDelegate.ALERT_REGISTRATION_FAILED, null, errorMessage);
                        return false;
                    } else {
                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                    }
                } else {
                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showConnectionProblemOKAlert();
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sends the push token for the current customer; the response is not inspected and nothing is
     * returned, so a failure here goes unreported.
     */
    public static void setDeviceToken(String token) {
    	String url = (String.format("%s/api/customer-set-push-token", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pushToken", token);
        params.put("customerId", SmartToyAccounts.getUserID());
        
        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", tokenString);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
        }
    }
    
    /**
     * Records an activity as completed. On 200, a non-empty JSON body updates the profile's
     * played-activity count from "progress" and saves the profiles. Any other outcome hands the
     * activity to SmartToyAccounts.cacheActivityCompleted and returns false. A 200 whose body
     * fails to parse still returns true.
     */
    public static boolean completeActivity(String activityID, String profileID) {
    	boolean returnValue = true;
        if (profileID == null || profileID.equals("0")) {
            return false;
        }
        
        String url = (String.format("%s/api/customer-complete-activity", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("activityId", activityID);
        params.put("profileId", profileID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
        	String jsonPayload = response.getBody();
        	if (!TextUtils.isEmpty(jsonPayload)) {
				try {
					JSONObject responseObject = new JSONObject(jsonPayload);
					SmartToyProfiles.profileWithProfileID(profileID).setActivitiesPlayedCount(responseObject.optInt("progress"));
					SmartToyProfiles.saveProfiles();
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        } else {
        	SmartToyAccounts.cacheActivityCompleted(activityID, profileID);
            returnValue = false;
        }
        
        return returnValue;
    }

    /**
     * Fetches version information with a GET and returns the parsed JSON object. Returns null on a
     * non-200 status, an empty body or unparseable JSON. It builds its own Authorization header
     * from the same credentials instead of using mHeaders, so it does not depend on initHeaders
     * having run.
     */
    public static JSONObject getVersionInfo() {
    	JSONObject versionInfo = null;
    	
        String url = "https://www.playserver.example/api/version";
        
        HashMap<String, String> headers = new HashMap<String, String>();
        String authorzation = (SmartToy.apiUsername() + ":" + SmartToy.apiPassword());
		headers.put("Authorization", "Basic " + Base64.encodeToString(authorzation.getBytes(), Base64.NO_WRAP));
        
        HttpResponse response = HttpClient.get(url, headers, null, null);
        
        if (response != null && response.getCode() == 200) {
        	String jsonPayload = response.getBody();
        	if (!TextUtils.isEmpty(jsonPayload)) {
				try {
					JSONObject responseObject = new JSONObject(jsonPayload);
					versionInfo = responseObject;
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
        return versionInfo;        
    }

    /**
     * Records an item purchase for a profile. metaData must not be null, because its JSON text is
     * sent in the "json" field. Returns false without a request for null or "0" profile IDs, and
     * false for any non-200 result.
     */
    public static boolean purchaseItem(String itemID, String profileID, JSONObject metaData) {
    	boolean returnValue = true;
        if (profileID == null || profileID.equals("0")) {
            return false;
        }
        
        String url = (String.format("%s/api/customer-purchase-item", "https://www.playserver.example"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("itemId", itemID);
        params.put("profileId", profileID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);

        params.put("json", metaData.toString());

        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response == null || response.getCode() != 200) {
        	returnValue = false;
        }
        return returnValue;

    }

    /**
     * Same request shape as purchaseItem but against the update endpoint, with metadata serialized
     * into "json". The profile guard sets false instead of returning early, which gives the same
     * outcome.
     */
    public static boolean updatePurchasedItem(String itemID, String profileID, JSONObject metadata) {
    	boolean returnValue = true;
        if (profileID == null || profileID.equals("0")) {
            returnValue = false;
        } else {        
	        String url = (String.format("%s/api/customer-update-purchased-item", "https://www.playserver.example"));
	        
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("itemId", itemID);
	        params.put("profileId", profileID);
	        
	        String token = SmartToyUserPreferences.getString("ApiToken", "");
	        params.put("token", token);

	        params.put("json", metadata.toString());

	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);

	        if (response == null || response.getCode() != 200) {
	        	returnValue = false;
	        }
        }
        return returnValue;
    }
    
    /**
     * Fetches the profile's purchased items. The full array goes to the delegate's
     * updateItemsIfNeeded only when at least one entry's "item" value starts with "c". For
     * [{"item":"c12"},{"item":"p3"}] the delegate receives both entries, not just "c12". Non-200
     * results do nothing, and a 200 body that is not a JSON array throws JSONException.
     */
    public static void loadPurchasedItemsForProfileID(String profileID) throws JSONException {
        if (profileID == null || profileID.equals("0")) {
            return;
        }
        
        String url = (String.format("%s/api/customer-get-purchased-items", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profileId", profileID);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
            JSONArray itemsArray = new JSONArray(response.getBody());
            
        	// collect the customization items (those with a 'c' prefix)
        	JSONArray customizationItems = new JSONArray();
        	for (int i=0;i<itemsArray.length();i++) {
                JSONObject obj = itemsArray.optJSONObject(i);
                if (obj.optString("item").startsWith("c")) {
                	customizationItems.put(obj);
                }
        	}
        	
        	// delegate callback
        	if (customizationItems.length() > 0) {
                SmartToyApplication.getInstance().getSmartToyApplicationDelegate().updateItemsIfNeeded(itemsArray);
        	}        	
        }
    }
    
    /**
     * Fetches the pack list with a GET, optionally scoped to a profile, and always returns a list,
     * which is empty on a failure, a non-200 status or an unparseable body. Packs whose tags
     * contain "helper" or "lesson" are inserted at index 0, so they end up at the front in the
     * reverse of their server order.
     */
    public static ArrayList<Pack> packsArrayForProfileID(String profileID) {
    	String bundleVersion = SmartToy.bundleVersion();
    	
    	ArrayList<Pack> packsArray = new ArrayList<Pack>();
    	String url = null;

    	String productId = (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId());
    	String characterId = (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getCharacterId());
        // A null or "0" ID leaves profileID out of the query string; both URLs carry the app
        // version, language, product ID and character ID.
        if (profileID == null || profileID.equals("0")) {
            url = (String.format("%s/api/packs?appVersion=%s&lng=%s&productID=%s&characterID=%s",
                     "https://www.playserver.example", bundleVersion, SmartToy.getLanguage(), productId, characterId));
        } else {
            url = (String.format("%s/api/packs?profileID=%s&appVersion=%s&lng=%s&productID=%s&characterID=%s",
                     "https://www.playserver.example", profileID, bundleVersion, SmartToy.getLanguage(), productId, characterId));
        }
        
        HttpResponse response = HttpClient.get(url, mHeaders, null, null);
        // A body that is not a JSON object is printed and leaves result null, so the empty list is
        // returned.
        if (response != null && response.getCode() == 200) {
        	JSONObject result = null;
        	try {
        		result = new JSONObject(response.getBody());	
        	} catch(JSONException e) {
        		e.printStackTrace();
        	}
        	
            if (result != null && result.length() > 0) {
                JSONArray array = result.optJSONArray("packs");
            	for (int i=0;i<array.length();i++) {
	                Pack pack = Pack.packFromJSON(array.optJSONObject(i));
	                // Trace with A (untagged), B (helper) and C (lesson) in server order: after A
	                // the list is [A], after B it is [B, A], after C it is [C, B, A].
	                if (pack.getTags().indexOf("helper") == -1 && pack.getTags().indexOf("lesson") == -1) {
	                	packsArray.add(pack);
	                } else {
	                	packsArray.add(0, pack);
	                }
            	}
            }
        }
        
        return packsArray;
    }

    /**
     * Activates a single pack for the active profile. Returns false without a request when no
     * profile is active ("0"), and true only on a 200.
     */
    public static boolean activatePack(String packID) {
    	boolean returnValue = false;
        if (!SmartToyProfiles.activeProfileID().equals("0")) {
    		String url = (String.format("%s/api/customer-activate-pack", "https://www.playserver.example"));
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("packId", packID);
	        params.put("profileId", SmartToyProfiles.activeProfileID());
	        
            String token = SmartToyUserPreferences.getString("ApiToken", "");
            params.put("token", token);
            
            HttpResponse response = HttpClient.post(url, mHeaders, null, params);
            
	        if (response != null && response.getCode() == 200) {
	        	returnValue = true;
	        }
        }
        return returnValue;
    }

    /**
     * Reports a pack purchase for the active profile and the current customer; returns false
     * without a request when the active profile ID is "0".
     */
    public static boolean packPurchased(String packID) {
    	boolean returnValue = false;
    	if (!SmartToyProfiles.activeProfileID().equals("0")) {
    		
    		String url = (String.format("%s/api/customer-purchase-pack", "https://www.playserver.example"));
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("packId", packID);
	        params.put("profileId", SmartToyProfiles.activeProfileID());
	        params.put("customerId", SmartToyAccounts.getUserID());
            
	        String token = SmartToyUserPreferences.getString("ApiToken", "");
            params.put("token", token);
            
	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        if (response != null && response.getCode() == 200) {
	        	returnValue = true;
	        }
    	}
    	return returnValue;
    }

    /**
     * Starts a playthrough and returns the raw 200 body as the playthrough value. Returns null for
     * a null or "0" profile or for any failed request.
     */
    public static String startPlaythrough(String packId, String profileID) {
    	String playthrough = null;
        if (profileID == null || profileID.equals("0")) {
            return playthrough;
        }
        
        String url = (String.format("%s/api/playthrough-start", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profileID", profileID);
        params.put("packID", packId);
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
            playthrough = response.getBody();
        }
        return playthrough;
    }

    /**
     * Sends progress for a playthrough with no profile guard; status and question index go as
     * decimal text, e.g. status 2 with index 5 sends "2" and "5".
     */
    public static boolean updatePlaythrough(String playthroughID, int status, int questionIndex) {
    	boolean returnValue = true;
        String url = (String.format("%s/api/playthrough-update", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("playthrough", playthroughID);
        params.put("question", Integer.toString(questionIndex));
        params.put("status", Integer.toString(status));
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response == null || response.getCode() != 200) {
        	returnValue = false;
        }
        return returnValue;
    }

    /**
     * Posts a log message tagged with a profile ID; null or "0" returns false without a request.
     */
    public static boolean logToServer(String message, String profileID) {
        boolean returnValue = true;
        
        if (profileID == null || profileID.equals("0")) {
            returnValue = false;
        } else {        
	        String url = (String.format("%s/api/log", "https://www.playserver.example"));
	        
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("message", message);
	        params.put("profileID", profileID);
	        
	        String token = SmartToyUserPreferences.getString("ApiToken", "");
	        params.put("token", token);
	        
	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        
	        if (response == null || response.getCode() != 200) {
	        	returnValue = false;
	        }
        }
        return returnValue;
    }
    
    /**
     * Fetches one version of a pack with a GET and returns the raw body on 200, otherwise null.
     * packId and versionId fill the path segments, and the query carries language, product ID and
     * character ID.
     */
    public static String getRemoteSnapshot(String packId, String versionId) {
        String url = null;

    	String productId = (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId());
    	String characterId = (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getCharacterId());

        url = (String.format("%s/api/packs/%s/versions/%s?lng=%s&productID=%s&characterID=%s",
                     "https://www.playserver.example", packId, versionId, SmartToy.getLanguage(), productId, characterId));

        HttpResponse response = HttpClient.get(url, mHeaders, null, null);
        if (response != null && response.getCode() == 200) {
        	return response.getBody();
        }
        return null;
    }
    
    /**
     * Delegates to a fresh HttpClient instance's download with the shared headers, passing
     * userInfo and the listener straight through and returning download's boolean unchanged.
     */
    public static boolean downloadFile(String url, String downloadPath, Object userInfo, HttpClient.FileDownloadListener downloadListener) {
    	boolean returnValue = false;
    	HttpClient httpClient = new HttpClient();
    	returnValue = httpClient.download(url, mHeaders, downloadPath, userInfo, downloadListener);
    	return returnValue;
    }

    /**
     * Re-entry guard for downloadDictionary; a call made while one is running returns immediately.
     */
    private static boolean _downloadingDictionary = false;

    /**
     * Downloads the speech dictionary, optionally for one language, and stores the raw body under
     * kSpeech_Dictionary. Without a language the lng parameter is left out. Non-200 results show
     * MSG_CONNECTION_PROBLEM whatever the body says. Exceptions inside the response handling are
     * printed and swallowed, so the guard is still cleared at the end.
     */
    public static void downloadDictionary(String language) {
        if(_downloadingDictionary) return;
        _downloadingDictionary = true;
    	String url = null;
    	if(language == null) {
    		url = (String.format("%s/api/dictionary", "https://www.playserver.example"));
    	} else {
    		url = (String.format("%s/api/dictionary?lng=%s","https://www.playserver.example", language));
    	}
        
        HttpResponse response = HttpClient.get(url, mHeaders, null, null);
        
        if (response != null) {
            try {
				if (response.getCode() == 200) {
					// TypeToken<String> tells SmartToyUserDefaults to store the body as a plain
					// string value.
					Type type = new TypeToken<String>(){}.getType();
					SmartToyUserDefaults.setObjectValue(kSpeech_Dictionary, response.getBody(), type);
					SmartToyUserDefaults.synchronize();
				} else {

	                String errorBody = response.getBody();
	                if (errorBody != null && !errorBody.equals("")) {
	                    String errorMessage = errorMessageFromBody(errorBody);
	                    if (errorMessage != null && errorMessage.length() > 0) {
	                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
	                    } else {
	                        SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
	                    }
	                } else {
	                    SmartToyApplication.getInstance().getSmartToyApplicationDelegate().showMessage(SmartToyApplication.SmartToyApplicationDelegate.MSG_CONNECTION_PROBLEM, null, null);
	                }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        _downloadingDictionary = false;
    }

	/**
	 * Activates several packs in one request, sending the IDs as a JSON array string, e.g.
	 * ["p1","p2"]. The guard checks the active profile, while the request carries the profileID
	 * argument.
	 */
	public static boolean activatePacks(ArrayList<String> packIds, String profileID) {
		boolean returnValue = false;
		if (!SmartToyProfiles.activeProfileID().equals("0")) {
			String url = (String.format("%s/api/customer-activate-pack", "https://www.playserver.example"));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("packId", new JSONArray(packIds).toString());
			params.put("profileId", profileID);

			String token = SmartToyUserPreferences.getString("ApiToken", "");
			params.put("token", token);

			HttpResponse response = HttpClient.post(url, mHeaders, null, params);

			if (response != null && response.getCode() == 200) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	/**
	 * Mirror of activatePacks on the deactivate endpoint, with the same JSON-array packId field
	 * and the same active-profile guard.
	 */
	public static boolean deactivatePacks(ArrayList<String> packIds, String profileID) {
		boolean returnValue = false;
		if (!SmartToyProfiles.activeProfileID().equals("0")) {
			String url = (String.format("%s/api/customer-deactivate-pack", "https://www.playserver.example"));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("packId", new JSONArray(packIds).toString());
			params.put("profileId", profileID);

			String token = SmartToyUserPreferences.getString("ApiToken", "");
			params.put("token", token);

			HttpResponse response = HttpClient.post(url, mHeaders, null, params);

			if (response != null && response.getCode() == 200) {
				returnValue = true;
			}
		}
		return returnValue;
	}
	
	/**
	 * Returns the active profile's progress on a pack as a float parsed from the "count" field,
	 * e.g. "0.75" gives 0.75f. Returns 0 when packID is null, when no profile is active, when the
	 * request fails, or when the body lacks "count".
	 */
	public static float getProgressForPackID(String packID) {
		float progress = 0.0f;
        if ((packID != null) && (SmartToyProfiles.activeProfile() != null) && (!SmartToyProfiles.activeProfileID().equals("0"))) {
            String url = (String.format("%s/api/customer-get-progress-by-pack-id", "https://www.playserver.example"));
            
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("packID", packID);
            params.put("profileID", SmartToyProfiles.activeProfileID());
            
            String token = SmartToyUserPreferences.getString("ApiToken", "");
            params.put("token", token);
            
            HttpResponse response = HttpClient.post(url, mHeaders, null, params);
            
            if (response != null && response.getCode() == 200) {
            	try {
            		JSONObject responseDict = new JSONObject(response.getBody());
            		String countString = responseDict.getString("count");
            		progress = Float.parseFloat(countString);
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        }
        
        return progress;
    }

    /**
     * Sends a store receipt to create a subscription for the customer. The signature parameter is
     * included only when non-null. Returns true only on 200.
     */
    public static boolean createSubscriptionForCustomer(String userID, String transactionReceipt, String signature) {
    	boolean returnValue = true;
        String url = (String.format("%s/api/customer-create-subscription", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customerID", userID);
        params.put("managedBy", "Android");
        params.put("AndroidRceceiptData", transactionReceipt);
        if (signature != null) {
            params.put("AndroidRceceiptSignature", signature);
        }
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response == null || response.getCode() != 200) {
        	returnValue = false;
        }
        
        return returnValue;
    }

    /**
     * Reports a toy as owned once per user, remembering success under "<userID>-HasToyReported",
     * e.g. "42-HasToyReported". Returns false both when it was already reported and when the
     * request fails, so false does not tell those cases apart.
     */
    public static boolean reportHasToy() {
        boolean success = true;

        String key = (String.format("%s-HasToyReported", SmartToyAccounts.getUserID()));
        boolean hasToyReported = SmartToyUserPreferences.getBoolean(key, false);

        if (!hasToyReported) {
            String url = (String.format("%s/api/customer-register-toy", "https://www.playserver.example"));

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("customerId", SmartToyAccounts.getUserID());

            String token = SmartToyUserPreferences.getString("ApiToken", "");
            params.put("token", token);

            HttpResponse response = HttpClient.post(url, mHeaders, null, params);

            try{
                if (response != null && response.getCode() == 200) {
                    SmartToyUserPreferences.putBoolean(key, true);
                    SmartToyUserPreferences.synchronize();
				} else success = false;
			}catch (Exception e){
                e.printStackTrace();
                success=false;
            }
        } else {
            success = false;
        }

        return success;
    }
    
    /**
     * Performs a request on behalf of script code. A type of exactly "GET" (case-sensitive) uses
     * HttpClient.get, and any other type posts the body. Headers arrive as one comma-separated
     * string of name:value pairs, so headers must not be null. Returns the body on 200, otherwise
     * null.
     */
    public static String webFetcherForJS( String requestType, String urlString, String headers, String body) {

    	String returnString = null;

        HashMap<String, String> requestHeaders = new HashMap<String, String>();

        // Splitting on commas means a header value that contains a comma is cut into separate
        // entries.
        String[] headersArray = headers.split(",");
        for (String header : headersArray) {
            // The limit of 2 splits at the first colon only, so values may themselves contain
            // colons. Trim applies to the whole entry, so "Accept: text/html" gives the name
            // "Accept" and the value " text/html" with its leading space kept.
            String[] headerParts = header.trim().split(":", 2);
            // skip entries without a "name:value" pair
            if (headerParts.length > 1) {
                requestHeaders.put(headerParts[0], headerParts[1]);
            }
        }

        HttpResponse response = null;
        if (requestType.equals("GET")) {
        	response = HttpClient.get(urlString, requestHeaders, null, null);
        } else {
        	response = HttpClient.postBody(urlString, requestHeaders, body);
        }

        if (response != null && response.getCode() == 200) {
			returnString = response.getBody();
        }

		return returnString;
    }

    /**
     * Re-entry guard for downloadLocalizations; it is package-private, unlike the other guard
     * flags here.
     */
    static boolean _downloadingLocalizations = false;

    /**
     * Returns the localization payload for the current language and product. Returns null on
     * failure, on a null body, or when a download is already in progress. The guard is cleared on
     * both the success return and the fall-through.
     */
    public static String downloadLocalizations() {
        if (_downloadingLocalizations) {
        	return null;
        }
        
        _downloadingLocalizations = true;
    	String url = (String.format("%s/api/localizations?lng=%s&productID=%s", 
                "https://www.playserver.example", SmartToy.getLanguage(), SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));
        
        HashMap<String, String> params = new HashMap<String, String>();
        HttpResponse response = HttpClient.get(url, mHeaders, null, params);
        
        if (response != null) {
            try {
				if (response.getCode() == 200) {
				    String payLoad = response.getBody();
				    if (payLoad != null) {
				    	_downloadingLocalizations = false;
				    	return payLoad;
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        _downloadingLocalizations = false;
        return null;
    }
    
    /**
     * Pushes a profile's edited fields, including the JSON text from getJson, to the server.
     * Returns true only on 200 and changes no local state.
     */
    public static boolean updateEditProfileJsonOnServer(Profile profile) {
        String url = (String.format("%s/api/customer-edit-profile", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", tokenString);
        params.put("profileID", profile.getProfileID());
        params.put("name", profile.getName());
        params.put("birthdate", profile.getBirthday());
        params.put("gender", profile.getGender());
        params.put("lng", SmartToy.getLanguage());
        params.put("json", profile.getJson());
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
        	return true;
        }
        return false;
    }

    /**
     * Asks the server to send a purchase confirmation. Numbers are sent as text by concatenation,
     * e.g. credits 100 and amountUSD 4.99 become "100" and "4.99". price is sent as
     * amountDescription and purchaseToken as orderKey.
     */
    public static boolean sendConfirmationEmailForProduct(String price, int credits, double amountUSD, String purchaseToken) {
        String url = (String.format("%s/api/customer-purchase-confirmation", "https://www.playserver.example"));
        
        HashMap<String, String> params = new HashMap<String, String>();
        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", tokenString);
        params.put("customerId", SmartToyAccounts.getUserID());
        params.put("credits", "" + credits);
        params.put("amountUSD", "" + amountUSD);
        params.put("amountDescription", price);
        params.put("orderKey", purchaseToken);
        
        // passing the productID
        params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        
        if (response != null && response.getCode() == 200) {
            return true;
        }
        return false;
    }

    /**
     * Records that a profile completed a pack, including the product ID; a null or "0" profile
     * returns false without a request.
     */
    public static boolean logPackCompletion(String packID, String profileID) {
    	boolean returnValue = true;

        if (profileID == null || profileID.equals("0")) {
            returnValue = false;
        } else {
	        String url = (String.format("%s/api/customer-complete-pack", "https://www.playserver.example"));
	        
	        HashMap<String, String> params = new HashMap<String, String>();
	        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
	        params.put("token", tokenString);
            
            params.put("profileId", profileID);
            params.put("packId", packID);
            
            // passing the productID
            params.put("productID", (SmartToyApplication.getInstance().getSmartToyApplicationDelegate().getProductId()));

            HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        if (response == null || response.getCode() != 200) {
	        	returnValue = false;
	        }
        }
        return returnValue;
    }
    
    /**
     * Records a pack launch. The arguments are profile first, then pack, which is the opposite
     * order to logPackCompletion.
     */
    public static boolean logPackLaunched(String profileID, String packID) {
    	boolean returnValue = true;

        if (profileID == null || profileID.equals("0")) {
            returnValue = false;
        } else {
	        String url = (String.format("%s/api/customer-launch-pack", "https://www.playserver.example"));
	        
	        HashMap<String, String> params = new HashMap<String, String>();
	        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
	        params.put("token", tokenString);
            
            params.put("profileId", profileID);
            params.put("packId", packID);
            
	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        if (response == null || response.getCode() != 200) {
	        	returnValue = false;
	        }
        }
        return returnValue;
    }
    
    /**
     * Serializes the activity-to-score map to JSON text through SmartToyUserDefaults and posts it
     * as "scores", e.g. {"a1":"80"}; a null or "0" profile returns false without a request.
     */
    public static boolean submitActivityScores(HashMap<String, String> activityScores, String profileID) {
    	boolean returnValue = true;
        if (profileID == null || profileID.equals("0")) {
            returnValue = false;
        } else {
	        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
	        String activityScoresString =  SmartToyUserDefaults.toJsonString(activityScores, type);
	
	        String url = (String.format("%s/api/activity-submit-score", "https://www.playserver.example"));
	        HashMap<String, String> params = new HashMap<String, String>();
	        
	        String tokenString = SmartToyUserPreferences.getString("ApiToken", "");
	        params.put("token", tokenString);
            
            params.put("scores", activityScoresString);
            params.put("profileId", profileID);
            
	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        if (response == null || response.getCode() != 200) {
	        	returnValue = false;
	        }
        }
        return returnValue;
    }
    
    /**
     * Returns a map from activity ID to score for the profile;
     * {"Scores":[{"activityId":"a1","score":"80"}]} becomes a1 -> 80. Returns null for a null or
     * "0" profile, a failed request, or any entry missing either field, because the catch discards
     * the partly filled map.
     */
    public static HashMap<String, String> getActivityScoresForProfile(String profileID) {
    	HashMap<String, String> returnDict = null;
        if (profileID == null || profileID.equals("0")) {

        } else {
	        String url = (String.format("%s/api/get-profile-activity-scores", "https://www.playserver.example"));
	        HashMap<String, String> params = new HashMap<String, String>();
	        
	        params.put("profileId", profileID);
            
	        String token = SmartToyUserPreferences.getString("ApiToken", "");
            params.put("token", token);
            
	        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
	        if (response != null && response.getCode() == 200) {
            	try {
					JSONArray scoresArray = new JSONObject(response.getBody()).getJSONArray("Scores");
					if (scoresArray != null) {
		                // The array length is only the initial capacity; a later duplicate
		                // activity ID overwrites the earlier score.
		                returnDict = new HashMap<String, String>(scoresArray.length());
		                for (int i=0; i<scoresArray.length(); i++) {
                			JSONObject dict = scoresArray.getJSONObject(i);
                        	String score = dict.getString("score");
                        	String activityID = dict.getString("activityId");
		                	returnDict.put(activityID, score);
		                }
					}
				} catch (Exception e) {
					e.printStackTrace();
					returnDict = null;
				}
	        }
        }
        return returnDict;
    }
    
    /**
     * Same parsing as getActivityScoresForProfile, but it reads "averageScore" instead of "score"
     * and has no profile scope. Any malformed entry makes the whole result null.
     */
    public static HashMap<String, String> getAverageActivityScoresOfAllProfiles() {
    	String url = (String.format("%s/api/activity-avg-scores", "https://www.playserver.example"));
        HashMap<String, String> params = new HashMap<String, String>();
        
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);
        
        HttpResponse response = HttpClient.post(url, mHeaders, null, params);
        if (response != null && response.getCode() == 200) {
        	try {
        		JSONArray scoresArray = new JSONObject(response.getBody()).getJSONArray("Scores");
            	if (scoresArray != null) {
	                HashMap<String, String> scoresDict = new HashMap<String, String>(scoresArray.length());
	                for (int i=0; i<scoresArray.length(); i++) {
                		JSONObject dict = scoresArray.getJSONObject(i);
                    	String averageScore = dict.getString("averageScore");
                    	String activityID = dict.getString("activityId");
	                	scoresDict.put(activityID, averageScore);
	                }
	                return scoresDict;
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return null;
    }

	/**
	 * Fetches the Stripe publishable key. Returns null on failure or on an empty or unparseable
	 * body, and an empty string when the JSON lacks "StripePubKey".
	 */
	public static String getStripePublicKey() {
		String key = null;

		String url = ("https://www.playserver.example/api/orders/get-stripe-pub-key");
		HttpResponse response = HttpClient.get(url, mHeaders, null, null);

		if (response != null) {
			if (response.getCode() == 200) {
				String body = response.getBody();
				if (!TextUtils.isEmpty(body)) {
					JSONObject responseDictionary = null;

					try {
						responseDictionary = new JSONObject(body);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (responseDictionary != null) {
						key = responseDictionary.optString("StripePubKey");
					}
				}
			}
		}

		return key;
	}

	/**
	 * Fetches product SKUs of type "Physical" as a JSON array; returns null on failure or when the
	 * body is not an array.
	 */
	public static JSONArray getSalesProducts() {
		JSONArray array = null;

		String url = (String.format("%s/api/orders/get-skus", "https://www.playserver.example"));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "Physical");

		HttpResponse response = HttpClient.post(url, mHeaders, null, params);

		if (response != null) {
			if (response.getCode() == 200) {
				try {
					array = new JSONArray(response.getBody());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return array;
	}


	/**
	 * Prices a one-item order for a shipping country. The JSON body is
	 * {"shippingCountry":...,"items":[{"id":skuId,"quantity":"1"}]}, with the quantity as a
	 * string. Returns the parsed response, or null when the response is missing or not JSON, or
	 * when it has a non-empty "error" field.
	 */
	public static JSONObject calculateSalesOrder(String skuId, String shippingCountry) {
		JSONObject responseDictionary = null;

		String url = (String.format("%s/api/orders/calculate-order", "https://www.playserver.example"));

		JSONObject params = null;
		try {
			JSONObject itemDic = new JSONObject();
			// putOpt leaves out keys whose value is null, so a null skuId produces an item without
			// "id".
			itemDic.putOpt("id", skuId);
			itemDic.putOpt("quantity", "1");

			JSONArray items = new JSONArray();
			items.put(itemDic);

			params = new JSONObject();
			params.putOpt("shippingCountry", shippingCountry);
			params.putOpt("items", items);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String body = params.toString();

        // Builds its own Basic header from the same credentials instead of using mHeaders, as
        // getVersionInfo does.
        HashMap<String, String> headers = new HashMap<String, String>();
        String authorzation = (SmartToy.apiUsername() + ":" + SmartToy.apiPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(authorzation.getBytes(), Base64.NO_WRAP));
		String responseString = HttpClient.postJsonBody(url, headers, body);

		if (responseString != null) {
			try {
				responseDictionary = new JSONObject(responseString);

				if (!responseDictionary.optString("error").equals("")) {
					responseDictionary = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return responseDictionary;
	}

	/**
	 * Submits a one-item order with billing, shipping and payment details as a JSON body and
	 * returns the parsed response, or null when it is not JSON. Unlike calculateSalesOrder, a
	 * response carrying an "error" field is returned as-is. putOpt drops null arguments from the
	 * body.
	 */
	public static JSONObject checkoutSalesOrder(String skuId, String email,
												String billingFirstName, String billingLastName,
												String billingStreet, String billingCity,
												String billingCountry, String billingState,
												String billingZip,
												String shippingFirstName, String shippingLastName,
												String shippingStreet, String shippingCity,
												String shippingCountry, String shippingState,
												String shippingZip,
												String processor, String token, String confirmationURL) {

		JSONObject responseDictionary = null;

		String url = (String.format("%s/api/orders/checkout-order", "https://www.playserver.example"));

		JSONObject params = null;
		try {
			JSONObject itemDic = new JSONObject();
			itemDic.putOpt("id", skuId);
			itemDic.putOpt("quantity", "1");

			JSONArray items = new JSONArray();
			items.put(itemDic);

			params = new JSONObject();
			params.putOpt("items", items);
			params.putOpt("email", email);

			params.putOpt("billingFirstName", billingFirstName);
			params.putOpt("billingLastName", billingLastName);
			params.putOpt("billingStreet", billingStreet);
			params.putOpt("billingCity", billingCity);
			params.putOpt("billingCountry", billingCountry);
			params.putOpt("billingState", billingState);
			params.putOpt("billingZip", billingZip);

			params.putOpt("shippingFirstName", shippingFirstName);
			params.putOpt("shippingLastName", shippingLastName);
			params.putOpt("shippingStreet", shippingStreet);
			params.putOpt("shippingCity", shippingCity);
			params.putOpt("shippingCountry", shippingCountry);
			params.putOpt("shippingState", shippingState);
			params.putOpt("shippingZip", shippingZip);

			params.putOpt("processor", processor);

			// StripeToken is added only when processor equals "Stripe" ignoring case. A null
			// processor throws inside the try, so the method then returns null.
			if (processor.equalsIgnoreCase("Stripe")) {
				params.putOpt("StripeToken", token);
			}

			params.putOpt("confirmationURL", confirmationURL);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String body = params.toString();

        HashMap<String, String> headers = new HashMap<String, String>();
        String authorzation = (SmartToy.apiUsername() + ":" + SmartToy.apiPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(authorzation.getBytes(), Base64.NO_WRAP));

		String responseString = HttpClient.postJsonBody(url, headers, body);

		if (responseString != null) {
			try {
				responseDictionary = new JSONObject(responseString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return responseDictionary;
	}

	/**
	 * Posts a message for a device to the service on port 3000 of the same host; returns true only
	 * on 200.
	 */
	public static boolean postDataToSocketIO(String data, String deviceID) {
		String url = (String.format("%s:3000/socketIO", "https://www.playserver.example"));

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("token", SmartToyUserPreferences.getString("ApiToken", ""));
		params.put("message", data);
		params.put("deviceID", deviceID);

		HttpResponse response = HttpClient.post(url, mHeaders, null, params);

		if (response != null && response.getCode() == 200) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks the port-3000 service whether the toy with this device ID is online and returns the
	 * "isToyOnline" flag. Failures, empty bodies and unparseable JSON all give false, so false
	 * also covers an unreachable server.
	 */
	public static boolean isToyReachableOverSocketIO(String uniqueToyID) {

		String url = (String.format("%s:3000/api/get-toy-online-status", "https://www.playserver.example"));

		url = url + "?deviceID=" + uniqueToyID;

		HttpResponse response = HttpClient.get(url, mHeaders, null, null);

		if (response != null && response.getCode() == 200) {

			String body = response.getBody();
			if (!TextUtils.isEmpty(body))
			{
				try{
					JSONObject responseObj  = new JSONObject(body);

					if (responseObj != null) {
						boolean toyOnline = responseObj.optBoolean("isToyOnline");

						return toyOnline;

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Returns the raw status object for the parent linked to this toy device ID. Returns null for
	 * an empty ID, a failed request, an empty body or unparseable JSON.
	 */
	public static JSONObject isParentReachableOverSocketIO(String uniqueToyID) {
		if (TextUtils.isEmpty(uniqueToyID))
		{
			return null;
		}
		
		JSONObject parentObj = null;
		String url = (String.format("%s:3000/api/get-parent-online-status", "https://www.playserver.example"));

		url = url + "?deviceID=" + uniqueToyID;

		HttpResponse response = HttpClient.get(url, mHeaders, null, null);

		if (response != null && response.getCode() == 200) {

			String body = response.getBody();
			if (!TextUtils.isEmpty(body))
			{
				try{
					parentObj  = new JSONObject(body);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return parentObj;
	}

    /**
     * Fetches the customer's paired toy IDs from a body shaped like {"toys":[...]} via
     * SmartToyUserDefaults.fromJson. It sends an empty header map, not mHeaders. Returns null on
     * failure, on parse errors (which are logged) or when the body has no "toys" entry.
     */
    public static ArrayList<String> getListOfPairedToysForUserID(String userID) {

        String url = (String.format("%s/api/parent-toy-interface/getToys?customerId=%s", "https://www.playserver.example", userID));

        HashMap<String, String> headers = new HashMap<>();

        HttpResponse response = HttpClient.get(url, headers, null, null);

        if (response != null && response.getCode() == 200) {
            try {
                Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType();
                HashMap<String, ArrayList<String>> dict = (HashMap<String, ArrayList<String>>)SmartToyUserDefaults.fromJson(response.getBody(), type);
                return dict.get("toys");
            } catch (Exception e) {
                Log.e(e);
            }
        }
        
        return null;
    }

    /**
     * Posts the given JSON text as the customer's toy list; returns true only on 200.
     */
    public static boolean updateToysList(String toysJsonList, String customerID) {
        
        String url = (String.format("%s/api/parent-toy-interface/updateToys", "https://www.playserver.example"));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("customerId", customerID);
        params.put("toys", toysJsonList);
        String token = SmartToyUserPreferences.getString("ApiToken", "");
        params.put("token", token);

        HttpResponse response = HttpClient.post(url, mHeaders, null, params);

        if (response != null && response.getCode() == 200) {
            return true;
        }

        return false;
    }

    // Registers a reference token for the given device and profile
	public static boolean registerReferenceToken(String referenceToken, String deviceID, String profileID) {

		// Returns true only on a 200 response; nothing is stored locally either way.
		String url = (String.format("%s/api/reference-token", "https://www.playserver.example"));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("referenceToken", referenceToken);
		params.put("deviceID", deviceID);
		params.put("profileID", profileID);
		String token = SmartToyUserPreferences.getString("ApiToken", "");
		params.put("token", token);

		HttpResponse response = HttpClient.post(url, mHeaders, null, params);

		if (response != null && response.getCode() == 200) {
			return true;
		}
		return false;
	}
}
