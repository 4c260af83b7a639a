/*
 * Keeps Zalvivo's happiness and energy in memory, each clamped to 0 through 100. It persists them
 * per active profile as their complements, sadness and fatigue, so setup converts stored values
 * back as max minus stored. It also stores a per-profile colour index as a string and maps the
 * active profile's index to one of five fixed colours.
 */
package com.zalvivo.managers;

import com.google.gson.reflect.TypeToken;
import com.draletix.Profile;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyUserPreferences;

import java.lang.reflect.Type;

import org.cocos2d.types.ccColor3B;

/**
 * Manage the happiness and fatigue of Zalvivo.
 */
public class ZalvivoStatsManager {

	private static float _currentHappiness = 0f;
	private static float _maxHappiness     = 100.0f;

	private static float _currentEnergy = 0f;
	private static float _maxEnergy     = 100.0f;

	public static final String  kZalvivoColorIndex        = "ZalvivoColor-";

	public final static String kEnergyNotificationName = "ZalvivoEnergyNotification";
	public final static String kEnergyNotificationNameKey = "ZalvivoEnergyNotificationKey";
    

    public static void setup() {
    	// Keys use the active profile id at call time. For example, a stored sadness of 30 gives
    	// happiness 70.
    	_currentHappiness = _maxHappiness - SmartToyUserDefaults.getFloatValue(String.format("ZalvivoSadnessF_%s",SmartToyProfiles.activeProfileID()));
    	_currentEnergy = _maxEnergy - SmartToyUserDefaults.getFloatValue(String.format("ZalvivoFatigueF_%s",SmartToyProfiles.activeProfileID()));
    }

    //==================================================================================================
    // Happiness / Sadness 
    //==================================================================================================

    public static void modifyHappiness(float change) {
        // Clamps to 0 through max and writes only when the value actually changed. At 95, +10
        // clamps to 100 and stores sadness 0; a further +10 leaves 100 and writes nothing.
        float previousHappiness = _currentHappiness;
        _currentHappiness += change;
        
        if (_currentHappiness < 0) 
        	_currentHappiness=0;
        if (_currentHappiness > _maxHappiness)
        	_currentHappiness =  _maxHappiness;
        
        if (previousHappiness != _currentHappiness) {
            SmartToyUserDefaults.putFloat(String.format("ZalvivoSadnessF_%s",SmartToyProfiles.activeProfileID()),_maxHappiness - _currentHappiness);
            
        }
    }

	/**
	 * Same clamp-and-write-on-change rule as modifyHappiness, stored as fatigue. At 3, −5 clamps
	 * to 0 and stores fatigue 100.
	 */
	public static void modifyEnergy(float change) {
		float previousEnergy = _currentEnergy;
		_currentEnergy += change;
		
		if (_currentEnergy < 0) 
        	_currentEnergy=0;
        if (_currentEnergy > _maxEnergy)
        	_currentEnergy =  _maxEnergy;
		
		if (previousEnergy != _currentEnergy) {
			SmartToyUserDefaults.putFloat(String.format("ZalvivoFatigueF_%s",SmartToyProfiles.activeProfileID()),_maxEnergy - _currentEnergy);
			
		}
	}


    /**
     * A null profile or a missing entry gives 0. The value is stored as a string and parsed here,
     * so a non-numeric stored string throws NumberFormatException.
     */
    public static int getZalvivoColorIndexForProfileID(String profileID) {
        if (profileID == null) {
            return 0;
        } else {
            String key = kZalvivoColorIndex + profileID;
            Type type = new TypeToken<String>(){}.getType();
            String object = (String) SmartToyUserPreferences.getObjectValueForType(key,type);

            if (object == null) {
                object = "0";
            }

            return Integer.parseInt(object);
        }
    }

    /**
     * Stores the index as its decimal string, matching the parse in the getter; a null id stores
     * nothing.
     */
    public static void setZalvivoColorIndexForProfileID(String profileID, int color) {
        if (profileID != null) {
            String key = ZalvivoStatsManager.kZalvivoColorIndex + profileID;
            Type type = new TypeToken<String>(){}.getType();
            SmartToyUserPreferences.setObjectValue(key,""+color,type);
            SmartToyUserPreferences.synchronize();
        }
    }

    /**
     * Uses the active profile's own colour when there is one, otherwise the stored index for
     * activeProfileID. Indexes 0 through 4 pick fixed RGB values, and any other index falls back
     * to the colour of index 0.
     */
    public static ccColor3B getZalvivoColor() {
		
        Profile active = SmartToyProfiles.activeProfile();

        int colorIndex = 0;
        if (active != null) {
            colorIndex = active.getColor();
        } else {
            colorIndex = ZalvivoStatsManager.getZalvivoColorIndexForProfileID(SmartToyProfiles.activeProfileID());
        }

        ccColor3B c;

        switch (colorIndex) {
            case 0: c = ccColor3B.ccc3(252,114,0); break;
            case 1: c = ccColor3B.ccc3(231,106,197); break;
            case 2: c = ccColor3B.ccc3(70,182,59); break;
            case 3: c = ccColor3B.ccc3(35,187,255); break;
            case 4: c = ccColor3B.ccc3(135,0,238); break;
            default: c = ccColor3B.ccc3(252,114,0); break;
        }

        return c;
    }

	public static float currentHappiness() {
    	return _currentHappiness;
    }

	public static float maxHappiness() {
		return _maxHappiness;
	}
	
	public static float currentEnergy() {
		return _currentEnergy;
	}

	public static float maxEnergy() {
		return _maxEnergy;
	}
}
