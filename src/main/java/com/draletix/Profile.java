/*
 * Holds a profile's fields plus a JSON text field that stores a tutorial flag, a color and other
 * string values, and converts the profile to and from a JSONObject. The json helpers parse that
 * text, change one key and write it back through setJson, which also calls
 * SmartToyProfiles.saveProfiles(). When the text is null, they build a fresh one by string
 * concatenation instead, which skips the save. The tutorial flag falls back to
 * SmartToyUserDefaults when the text is missing or unreadable. A static, lazily loaded toy profile
 * name is kept both in memory and in SmartToyUserDefaults.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

	@Expose
	@SerializedName("name")	
	private String _name;
	
	@Expose
	@SerializedName("age")	
	private int _age;
	
	@Expose
	@SerializedName("coins")		
	private int _coins;
	
	@Expose
	@SerializedName("gender")		
	private String _gender;
	
	@Expose
	@SerializedName("customer")		
	private String _customerID;
	
	@Expose
	@SerializedName("json")		
	private String _json;

	@Expose
	@SerializedName("profile")		
	private String _profileID;
	
	@Expose
	@SerializedName("playedActivitiesCount")		
	private int _playedActivitiesCount;
	
	@Expose
	@SerializedName("birthdate")		
	private String _birthday;
	
	@Expose
	@SerializedName("interests")		
	private HashMap<String,String> _interests;
	
	// the profile name used with the toy
    public final static String TOY_PROFILE_NAME_KEY = "TOY_PROFILE_NAME_KEY";
    /**
     * Cache for getProfileNameForToy; null means either not loaded yet or nothing stored.
     */
    private static String _toyProfileName = null;
	
	/**
	 * The setJson call here runs SmartToyProfiles.saveProfiles(), as it does in the JSONObject
	 * constructor. The default text holds tutorial_completed and color as the strings "false" and
	 * "0".
	 */
	public Profile(String name) {
		setName( name);
		setBirthday( "");
		setCustomerID( "");
		setProfileID( "");
		setGender( "");
		setCoins( 0);
		setAge( 0);
		setJson( "{\"tutorial_completed\": \"false\",\"color\": \"0\"}");
		setActivitiesPlayedCount( 0);
		
	}
	
	/**
	 * Reads "id" and "progress" rather than the Gson names "profile" and "playedActivitiesCount",
	 * and getJSONObject writes the same keys back. Missing keys give "" or 0, except json, which gives null.
	 */
	public Profile(JSONObject obj) {
		
		setName( obj.optString("name"));
		setBirthday( obj.optString("birthdate"));
		setCustomerID( obj.optString("customer"));
		setProfileID( obj.optString("id"));
		setGender( obj.optString("gender"));
		setCoins( obj.optInt("coins"));
		setAge( obj.optInt("age"));
	    setJson( obj.optString("json", null));
	    setActivitiesPlayedCount( obj.optInt("progress"));
	}	
	
	/**
	 * Leaves out json when it is null and swallows any JSONException, returning the object as
	 * built so far.
	 */
	public JSONObject getJSONObject() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("name", getName());
			obj.put("birthdate", getBirthday());
			
			obj.put("customer", getCustomerID() );
			obj.put("id", getProfileID());
			obj.put("gender", getGender());
			obj.put("coins", getCoins());
			obj.put("age", getAge());
			if( getJson() != null ) {
				obj.put("json", getJson() );
			}
			obj.put("progress", _playedActivitiesCount);
		} catch (JSONException e) {
			
		}
		
		return obj;
	}
	
	public String getName(){
		return _name;
	}
	
	public String getProfileID(){
		return _profileID;
	}
	
	public String getBirthday(){
		return _birthday;
	}
	
	public String getGender(){
		return _gender;
	}
	
	public String getCustomerID(){
		return _customerID;
	}
	
	public int getAge(){
		return _age;
	}	

	public int getCoins(){
		return _coins;
	}
	
	public void setProfileID(String profileID){
		_profileID = profileID;
	}	
	
	public void setName(String name){
		_name  = name;
	}	
	
	public void setCoins(int coins ){
		_coins = coins;
	}
	
	public void setBirthday(String birthday){
		_birthday = birthday;
	}
	
	public void setCustomerID(String userID){
		_customerID = userID;
	}
	
	public void setGender(String gender){
		_gender = gender;
	}
	
	public void setAge(int age){
		_age = age;
	}
	
	public String getJson(){
		return _json;
	}
	
	public void setJson(String json){
		// The literal text "null" counts as no json.
		if(json!=null && !json.equals("null")) {
			_json = json;
		} else {
			_json = null;
		}
		SmartToyProfiles.saveProfiles();
	}	
	
	/**
	 * With null json, a new text is built from this color and isTutorialCompleted, which then
	 * reads SmartToyUserDefaults, and setJson is not called. Otherwise color goes in as a number,
	 * and unparseable json is left unchanged.
	 */
	public void setColorInJSON(int color) {

		if( _json == null ) {
			boolean tutorialCompleted = isTutorialCompleted();
			_json = "{\"tutorial_completed\": \"" + tutorialCompleted + "\",\"color\": \"" + color + "\"}";
		} else {
		    JSONObject json;
			try {
				json = new JSONObject(_json);
				json.put("color", color);
				setJson(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Gives 0 when json is null or has no readable color. getInt reads both the string "0" of the
	 * default text and a number written by setColorInJSON.
	 */
	public int getColor() {
		int color = 0;
		if( getJson() != null ) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject( getJson() );
				if( jsonObject != null)
					color = jsonObject.getInt("color");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return color;
	}
	
	public void setTutorialCompletedInJSON(boolean tutorialCompleted) {

		if( _json == null ) {
			// json is null here, so getColor returns 0.
			int color = getColor();
			_json = "{\"tutorial_completed\": \"" + tutorialCompleted + "\",\"color\": \"" + color + "\"}";
		} else {
			JSONObject json;
			try {
				json = new JSONObject( _json);
				json.put("tutorial_completed", tutorialCompleted);
				setJson(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}		
	}
	
	/**
	 * Null json, unparseable json or a missing tutorial_completed key falls back to the stored
	 * flag under "ToyTutorialComplete_<profileID>", for example "ToyTutorialComplete_17".
	 * getString turns a boolean written by setTutorialCompletedInJSON into text for parseBoolean.
	 */
	public boolean isTutorialCompleted() {
		boolean tutorialCompleted = false;
		if( getJson() != null ) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(getJson());
				if( jsonObject != null)
					tutorialCompleted = Boolean.parseBoolean(jsonObject.getString("tutorial_completed"));
			} catch (JSONException e) {
				e.printStackTrace();
				tutorialCompleted = SmartToyUserDefaults.getBooleanValue(String.format("ToyTutorialComplete_%s", _profileID));
			}
		} else {
			tutorialCompleted = SmartToyUserDefaults.getBooleanValue(String.format("ToyTutorialComplete_%s", _profileID));
		}
		return tutorialCompleted;
	}
	
	/**
	 * With null json, the new text takes tutorial_completed and color from isTutorialCompleted and
	 * getColor, which then give the stored flag and 0. It then adds the key and value as strings.
	 */
	public void setValueInJson(String key, String value) {
		if( _json == null ) {
			_json = "{\"tutorial_completed\": \"" + isTutorialCompleted() + "\",\"color\": \"" + getColor() + "\",\"" + key + "\":\"" + value + "\"}"; 
		} else {
			JSONObject json;
			try {
				json = new JSONObject(_json);
				json.put(key, value);
				setJson(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}			
	}	
	
    /**
     * Null when json is null or lacks the key.
     */
    public String getValueFromJson(String key) {
		String res = null;
		if( _json != null ) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(getJson());
				if( jsonObject != null)
					res = jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	return res;
		
	}    
    
    public void setActivitiesPlayedCount(int playedActivitiesCount){
    	_playedActivitiesCount  = playedActivitiesCount;
    }
    
    public int getPlayedActivitiesCount(){
    	return _playedActivitiesCount ;
    }
    
    /**
     * Stores the string "true" under "PackCompleted_<packID>", for example "PackCompleted_42".
     */
    public void logPackCompletionInJSON(String packID){
        setValueInJson(String.format("PackCompleted_%s", packID), "true");
    }    
    
    /**
     * Caches the name and persists it, so later reads skip storage.
     */
    public static void saveProfileNameForToy(String name) {
    	_toyProfileName = name;
        SmartToyUserDefaults.putString(TOY_PROFILE_NAME_KEY, name);
        SmartToyUserDefaults.synchronize();
    }
    
    /**
     * An empty stored name becomes null and stays uncached, so each call reads
     * SmartToyUserDefaults again until a name is saved.
     */
    public static String getProfileNameForToy() {
        if (_toyProfileName == null) {
            _toyProfileName = SmartToyUserDefaults.getStringValue(TOY_PROFILE_NAME_KEY);
            if( TextUtils.isEmpty(_toyProfileName )) {
            	_toyProfileName = null;
            }
        }
        
        return _toyProfileName;
    }

}
