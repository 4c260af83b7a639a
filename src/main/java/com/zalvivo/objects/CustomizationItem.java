/*
 * Holds one customization item: category, ID, name, icon, coin price, purchase and active flags,
 * last-update time and unlock message, with Gson names for JSON mapping. Changes to purchase,
 * active and last-update state are written to SmartToyUserDefaults under keys built from the item
 * ID and a profile ID, and synchronized at once. createWithParams fills fields through those
 * setters and reads back the stored last-update date. getUnlockMessage builds a localized hint on
 * first call and caches it.
 */
package com.zalvivo.objects;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.draletix.DateUtil;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.Date;

public class CustomizationItem {

	/**
	 * Values stored in _category.
	 */
	public static final int kAccessoryCustomization = 0;
	public static final int kFaceCustomization = 1;
	public static final int kHairCustomization = 2;
	public static final int kOutfitCustomization = 3;

	@SerializedName("category")
	private int _category;
	@SerializedName("itemID")
	private String _itemID;
	@SerializedName("name")
	private String _name;
	@SerializedName("iconName")
	private String _iconName;
	@SerializedName("coinPrice")
	private String _coinPrice;
	@SerializedName("purchased")
	private boolean _purchased;
	@SerializedName("isActive")
	private boolean _isActive;
	@SerializedName("lastUpdate")
	private Date _lastUpdate;
	
	@SerializedName("unlockMessage")
	private String _unlockMessage;
	
	
	/**
	 * Passing null clears the cache so the next getUnlockMessage rebuilds the text.
	 */
	public void setUnlockMessage(String unlockMessage) {
		this._unlockMessage = unlockMessage;
	}
	
	public static CustomizationItem createWithParams(String activeProfileID, String itemID,
			String name, String iconName, String coinPrice, int category, boolean purchased, boolean isActive) {
		
		CustomizationItem item = new CustomizationItem();	
		// Item ID must be set before setPurchased and setActive, since their storage keys use
		// getItemID.
		item.setCategory(category);
		item.setItemID(itemID);
		item.setName(name);
		item.setIconName(iconName);
		item.setCoinPrice(coinPrice);
		// A new item starts false, so only true is written, e.g. key "c2-purchased-p1" for item
		// "c2" and profile "p1".
		item.setPurchased(purchased, activeProfileID);
		item.setActive(isActive, activeProfileID);
		// Same key format setLastUpdate() writes, e.g. "LastUpdate-c2-p1".
		String lastUpdate = SmartToyUserDefaults.getStringValue(String.format("LastUpdate-%s-%s", itemID, activeProfileID));
		
		// Null or empty leaves _lastUpdate null.
		if (!TextUtils.isEmpty(lastUpdate))
				item.setLastUpdate(DateUtil.dateFromString(lastUpdate));
		// Leaves the message to be built lazily by getUnlockMessage.
		item.setUnlockMessage(null);
		return item;
	}

	public int getCategory() {
		return _category;
	}

	public void setCategory(int category) {
		this._category = category;
	}

	public String getItemID() {
		return _itemID;
	}

	public void setItemID(String itemID) {
		this._itemID = itemID;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getIconName() {
		return _iconName;
	}

	public void setIconName(String iconName) {
		this._iconName = iconName;
	}

	public String getCoinPrice() {
		return _coinPrice;
	}

	public void setCoinPrice(String coinPrice) {
		this._coinPrice = coinPrice;
	}

	/**
	 * True with an active subscription even when the stored flag is false; setPurchased still
	 * compares only the raw field.
	 */
	public boolean isPurchased() {
		return (_purchased || (SmartToyAccounts.isActiveSubscription()));
	}

	public void setPurchased(boolean purchased, String activeProfileID) {
		// Writes and synchronizes only on an actual change, so repeating a value costs no storage
		// write.
		if (_purchased != purchased) {
			_purchased = purchased;
			SmartToyUserDefaults.put(String.format("%s-purchased-%s", this.getItemID(), activeProfileID), Boolean.toString(_purchased));
			SmartToyUserDefaults.synchronize();
		}
		
	}

	public boolean isActive() {
		return _isActive;
	}

	public void setActive(boolean isActive, String activeProfileID) {
		if (_isActive != isActive) {
			_isActive = isActive;
			SmartToyUserDefaults.put(String.format("%s-active-%s", this.getItemID(), activeProfileID), Boolean.toString(_isActive));
			SmartToyUserDefaults.synchronize();
		}
	}
	
	public Date getLastUpdate() {
		return _lastUpdate;
	}

	/**
	 * Stamps the current time and stores it under the active profile from SmartToyProfiles, unlike
	 * setPurchased and setActive, which take the profile ID as an argument.
	 */
	public void setLastUpdate() {
		_lastUpdate = new Date();
		String activeProfileID = SmartToyProfiles.activeProfileID();
		SmartToyUserDefaults.put(String.format("LastUpdate-%s-%s", getItemID(), activeProfileID), DateUtil.stringFromDate(getLastUpdate()));
		SmartToyUserDefaults.synchronize();
	}
	
	/**
	 * Sets memory only; nothing is stored.
	 */
	public void setLastUpdate(Date lastUpdate) {
		_lastUpdate = lastUpdate;
	}
	
	public String getUnlockMessage() {
		
		if(_unlockMessage != null) {
			return _unlockMessage;
		} else {
			boolean isPack = false;
			String stringToReturn = null;

			// Each listed pack ID maps to a pack name, and several IDs share one name, e.g. c2,
			// c29 and c36 all give Space.
			if (_itemID.equals("c2")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Space);
			} 
			else if (_itemID.equals("c3")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Stories);
			} 
			else if (_itemID.equals("c4")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Grammar);
			} 
			else if (_itemID.equals("c6")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Teeth_Brushing);
			} 
			else if (_itemID.equals("c10")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Oceans);
			} 
			else if (_itemID.equals("c19")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Road_Trip);
			} 
			else if (_itemID.equals("c20")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Spanish);
			} 
			else if (_itemID.equals("c22")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Rainforest);
			} 
			else if (_itemID.equals("c25")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Superhero);
			} 
			else if (_itemID.equals("c26")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Spanish);
			} 
			else if (_itemID.equals("c29")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Space);
			} 
			else if (_itemID.equals("c33")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Princess);
			} 
			else if (_itemID.equals("c36")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Space);
			} 
			else if (_itemID.equals("c44")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Oceans);
			} 
			else if (_itemID.equals("c53")) {
				isPack = true;
				stringToReturn = ZalvivoUtil.getLocalizedString(R.string.Rainforest);
			} 
			else if (_itemID.equals("c55")) {
				isPack = true;
				stringToReturn  = ZalvivoUtil.getLocalizedString(R.string.Oceans);
			}
			else {
				// Any unlisted ID gets the generic hidden-item hint with no pack name inserted.
				stringToReturn  = ZalvivoUtil.getLocalizedString(R.string.find_hidden_item);
			}

			if (isPack)
				stringToReturn = String.format(ZalvivoUtil.getLocalizedString(R.string.find_hidden_in_pack), stringToReturn);
			_unlockMessage = stringToReturn;
			return _unlockMessage;
		}
	}
}
