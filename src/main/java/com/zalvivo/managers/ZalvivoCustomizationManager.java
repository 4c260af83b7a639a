/*
 * Keeps the per-profile catalog of face, hair, accessory and outfit customization items in static
 * state, along with which items are purchased, which is selected in each category, and which carry
 * an unlock badge. setup rebuilds everything for the active profile. It loads the three item lists
 * from the profile cache or builds the default catalog, then indexes every item by id in
 * _allItems. It also splits each category into purchased and unpurchased lists sorted by the
 * number after "c", and restores the saved per-category selection. The lookup, sorting and
 * purchase methods read the maps setup builds, so setup must run first. Purchase and activation
 * calls update an item, move it between the sorted lists, persist the selection and the cached
 * list, and report the change through SmartToyAccounts. Server records come in through
 * updateItemsIfNeeded, which reruns setup before applying the flags it receives.
 */
package com.zalvivo.managers;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.draletix.DateUtil;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserDefaults;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.objects.CustomizationItem;
import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.ZalvivoUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.cocos2d.nodes.CCSpriteFrameCache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvivoCustomizationManager
{
    /**
     * Format string for the preferences key of the unlock-badge list. The %s is filled with
     * SmartToyAccounts.getUserID(), so badges are kept per user account rather than per profile.
     */
    static private String kUnlockItemsListKey = "kUnlockItemsListKey_%s";
    static private String kPurchasedKey = "purchased";
    static private String kUnpurchasedKey = "unpurchased";
    static private String kFaceKey = "face";
    static private String kHairKey = "hair";
    static private String kAccessoryKey = "accessory";

    /**
     * Appended to every item-list cache key, giving keys like HairArray-<profile>-1. A different
     * value points initCustomizations and the three save methods at other keys than the ones
     * written before.
     */
    static private String kCustomizationItemsCacheVersion = "1";

    static private boolean _setupHasRun = false;

    /**
     * Item lists per category, loaded from cache or built in setup. Outfit items (category 3) live
     * in _accessoryItems together with accessories (category 0).
     */
    static private ArrayList<CustomizationItem> _hairItems = null;
    static private ArrayList<CustomizationItem> _faceItems = null;
    static private ArrayList<CustomizationItem> _accessoryItems = null;
    /**
     * Every item from the three lists, keyed by item id. The id lookups and updateItemsIfNeeded
     * use it, and each call to setup replaces it with a new map.
     */
    static private HashMap<String,CustomizationItem> _allItems = null;

    /**
     * Current selection per category, keyed faceCategory, hairCategory or accessoryCategory with
     * an item id as value. It is persisted as a string under kSavedCustomizations().
     */
    static private JSONObject _selectedCustomizations = null;

    /**
     * Two levels: kPurchasedKey or kUnpurchasedKey first, then kFaceKey, kHairKey or
     * kAccessoryKey, giving a list sorted by item number. setPurchased moves items between the two
     * halves.
     */
    static private HashMap<String,HashMap<String, ArrayList<CustomizationItem> > > _sortedItemsDict = null;

    /**
     * Preferences key for the saved selection, built from the active profile each time it is
     * called. Switching profile therefore switches which selection setup and setItem read and
     * write.
     */
    static private String kSavedCustomizations()
    {
        return String.format("SavedCustomization-%s", SmartToyProfiles.activeProfileID());
    }

    /**
     * Reads the three cached lists written by the save methods for this profile, casting each
     * result without a check. setup treats a null in any of the three as a missing cache and
     * rebuilds all of them.
     */
    static public void initCustomizations(String profileID)
    {
        String hairKey = String.format("HairArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        String faceKey = String.format("FaceArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        String accessoryKey = String.format("AccessoryArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        // The Gson TypeToken captures the generic type, so the store can rebuild an ArrayList of
        // CustomizationItem rather than untyped objects.
        Type type = new TypeToken<ArrayList<CustomizationItem>>(){}.getType();
        _hairItems = (ArrayList<CustomizationItem>) SmartToyUserDefaults.getObjectValueForType(hairKey,type);
        _faceItems = (ArrayList<CustomizationItem>) SmartToyUserDefaults.getObjectValueForType(faceKey,type);
        _accessoryItems = (ArrayList<CustomizationItem>) SmartToyUserDefaults.getObjectValueForType(accessoryKey,type);
    }

    /**
     * Writes _hairItems under the same key initCustomizations reads, so the next setup for this
     * profile can load the list instead of rebuilding it.
     */
    static public void saveHairItem(String profileID)
    {
        String hairKey = String.format("HairArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        Type type = new TypeToken<ArrayList<CustomizationItem>>(){}.getType();
        SmartToyUserDefaults.setObjectValue(hairKey, _hairItems, type);
    }

    static public void saveFaceItem(String profileID)
    {
        String faceKey = String.format("FaceArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        Type type = new TypeToken<ArrayList<CustomizationItem>>(){}.getType();
        SmartToyUserDefaults.setObjectValue(faceKey,_faceItems,type);
    }

    static public void saveAccessoryItem(String profileID)
    {
        String accessoryKey = String.format("AccessoryArray-%s-%s", profileID, kCustomizationItemsCacheVersion);
        Type type = new TypeToken<ArrayList<CustomizationItem>>(){}.getType();
        // Serializes a new ArrayList holding the same item objects rather than _accessoryItems
        // itself. Outfit items are saved here too, since they share the list.
        ArrayList<CustomizationItem> copyArray = new ArrayList<CustomizationItem>(_accessoryItems);
        SmartToyUserDefaults.setObjectValue(accessoryKey,copyArray,type);
    }

    /**
     * Rebuilds all state for the active profile: the lists, the id index, the sorted
     * purchased/unpurchased split, the saved selection, and a default selection for any category
     * without one. The lists are reset to null first, so a skipped or failed cache load always
     * falls into the rebuild branch. Being synchronized, two concurrent calls run one after the
     * other.
     */
    static public synchronized void setup()
    {
        _allItems = new HashMap<String, CustomizationItem>();

        _hairItems = null;
        _faceItems = null;
        _accessoryItems = null;

        String profileID = SmartToyProfiles.activeProfileID();

        // Cached lists are read only once the flag set below exists for this profile. Before that,
        // the catalog is always built from code.
        if(SmartToyUserDefaults.getBooleanValue("PortingDoneForProfileNew"+profileID))
        {
            initCustomizations(profileID);
        }

        // If any list failed to load, all three are rebuilt together so they stay consistent.
        // setupOutfitItems appends to _accessoryItems after setupAccessoryItems and before
        // saveAccessoryItem, so the cached accessory list includes outfits. Each item's purchased
        // and active flags come from the per-profile defaults keys read in itemWithID.
        if (_hairItems ==null || _faceItems== null || _accessoryItems== null)
        {
            _hairItems = new ArrayList<CustomizationItem>();
            _faceItems = new ArrayList<CustomizationItem>();
            _accessoryItems = new ArrayList<CustomizationItem>();
            setupHairItems(profileID);
            saveHairItem(profileID);
            setupFaceItems(profileID);
            saveFaceItem(profileID);
            setupAccessoryItems(profileID);
            setupOutfitItems(profileID);
            saveAccessoryItem(profileID);
            // Marks the cache as written, so the next setup for this profile takes the
            // initCustomizations path.
            SmartToyUserDefaults.putBoolean("PortingDoneForProfileNew" + profileID, true);
        }

        ArrayList<CustomizationItem> allItemsArray = new ArrayList<CustomizationItem>();
        allItemsArray.addAll(_hairItems);
        allItemsArray.addAll(_faceItems);
        allItemsArray.addAll(_accessoryItems);

        // A later item with the same id replaces an earlier one. The blanks use distinct ids (c0,
        // c00 and c000), so each category keeps its own.
        for(int i=0;i< allItemsArray.size();i++)
        {
            CustomizationItem item = allItemsArray.get(i);
            _allItems.put(item.getItemID(),item);
        }

        // The two maps are registered in _sortedItemsDict before they are filled. The lists added
        // below stay unsorted until updateSortedItems replaces each one with a sorted copy.
        _sortedItemsDict = new HashMap<String,HashMap<String, ArrayList<CustomizationItem> >>();
        HashMap<String,ArrayList<CustomizationItem>> purchasedMap = new HashMap<String,ArrayList<CustomizationItem>>();
        HashMap<String,ArrayList<CustomizationItem>> unpurchasedMap = new HashMap<String,ArrayList<CustomizationItem>>();

        _sortedItemsDict.put(kPurchasedKey,purchasedMap);
        _sortedItemsDict.put(kUnpurchasedKey,unpurchasedMap);

        String key = kSavedCustomizations();
        if(!TextUtils.isEmpty(key))
        {
            // Reads the selection saved by setItem. If the string is not valid JSON, the exception
            // is printed and _selectedCustomizations keeps whatever it held before this call.
            String data = SmartToyUserPreferences.getString(kSavedCustomizations(), "");
            if(!data.isEmpty())
            {
                try{
                    _selectedCustomizations = new JSONObject(data);
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }else{
                _selectedCustomizations = new JSONObject();
            }
        }else{
            _selectedCustomizations = new JSONObject();
        }

        // Items are split by isPurchased, keeping list order. The maps already hold these list
        // objects, so adding to the local variables fills the maps.
        ArrayList<CustomizationItem> purchasedArray = new ArrayList<CustomizationItem>();
        ArrayList<CustomizationItem> unpurchasedArray = new ArrayList<CustomizationItem>();
        purchasedMap.put(kFaceKey, purchasedArray);
        unpurchasedMap.put(kFaceKey,unpurchasedArray);
        for(int i=0;i<_faceItems.size();i++)
        {
            CustomizationItem item = _faceItems.get(i);
            if(item.isPurchased()){
                purchasedArray.add(item);
            }else{
                unpurchasedArray.add(item);
            }
        }

        // Each category gets fresh lists; reusing the previous ones would put face and hair items
        // under both keys.
        purchasedArray = new ArrayList<CustomizationItem>();
        unpurchasedArray = new ArrayList<CustomizationItem>();
        purchasedMap.put(kHairKey, purchasedArray);
        unpurchasedMap.put(kHairKey,unpurchasedArray);
        for(int i=0;i<_hairItems.size();i++)
        {
            CustomizationItem item = _hairItems.get(i);
            if(item.isPurchased()){
                purchasedArray.add(item);
            }else{
                unpurchasedArray.add(item);
            }
        }

        purchasedArray = new ArrayList<CustomizationItem>();
        unpurchasedArray = new ArrayList<CustomizationItem>();
        purchasedMap.put(kAccessoryKey, purchasedArray);
        unpurchasedMap.put(kAccessoryKey,unpurchasedArray);
        for(int i=0;i<_accessoryItems.size();i++)
        {
            CustomizationItem item = _accessoryItems.get(i);
            if(item.isPurchased()){
                purchasedArray.add(item);
            }else{
                unpurchasedArray.add(item);
            }
        }
        // Sorting puts each category's blank item (number 0, marked purchased when the catalog is
        // built) at index 0 of its purchased list. The default-selection loop below takes that
        // index.
        updateSortedItems();

        // Covers categories 0 to 2 only. Category 3 maps to the same accessoryCategory key as 0,
        // so it needs no separate default.
        for(int i=0;i<3;i++)
        {
            // 'stringKeyForCategoryType' converts int to string key (ex: '1' --> faceCategory)
            String categoryKey = stringKeyForCategoryType(i);
            // optString returns an empty string when the key is missing, which counts as no saved
            // selection.
            String itemId = _selectedCustomizations.optString(categoryKey);
            // No saved item for this category: activate the first purchased one

            boolean empty =  TextUtils.isEmpty(itemId);
            try {
                if (empty)
            {
                // Turns the loop index into a sorted-list key that matches
                // stringKeyForCategoryType: 0 is accessory, 1 is face and 2 is hair.
                if(i==0){
                    key = kAccessoryKey;
                }else if(i ==1){
                    key = kFaceKey;
                }else if(i == 2){
                    key = kHairKey;
                }else{
                    key = kAccessoryKey;
                }
                // Takes the lowest-numbered purchased item, e.g. c00 for face. An empty purchased
                // list throws here; the catch below prints it and leaves that category without a
                // selection.
                CustomizationItem item = _sortedItemsDict.get(kPurchasedKey).get(key).get(0);
                item.setActive(true, profileID);
                // Saves the id under the category key, so later setups find a selection and skip
                // this branch.
                setItem(item.getItemID(), true, i);
                } }catch (Exception e){
                e.printStackTrace();
            }
        }
        SmartToyUserPreferences.synchronize();
    }

    /**
     * Replaces each of the six lists in _sortedItemsDict with a sorted copy. A caller holding a
     * list fetched earlier does not see later moves. setPurchased reads the lists from the map
     * each time, so it always works on the current ones.
     */
    static public void updateSortedItems()
    {
        ArrayList<CustomizationItem> array = _sortedItemsDict.get(kPurchasedKey).get(kFaceKey);
        array = sortArray(array);
        _sortedItemsDict.get(kPurchasedKey).put(kFaceKey, array);

        ArrayList<CustomizationItem> array1 = _sortedItemsDict.get(kPurchasedKey).get(kHairKey);
        array1 = sortArray(array1);
        _sortedItemsDict.get(kPurchasedKey).put(kHairKey,array1);

        ArrayList<CustomizationItem> array2 = _sortedItemsDict.get(kPurchasedKey).get(kAccessoryKey);
        array2 = sortArray(array2);
        _sortedItemsDict.get(kPurchasedKey).put(kAccessoryKey,array2);

        ArrayList<CustomizationItem> array3 = _sortedItemsDict.get(kUnpurchasedKey).get(kFaceKey);
        array3 = sortArray(array3);
        _sortedItemsDict.get(kUnpurchasedKey).put(kFaceKey,array3);

        ArrayList<CustomizationItem> array4 = _sortedItemsDict.get(kUnpurchasedKey).get(kHairKey);
        array4 = sortArray(array4);
        _sortedItemsDict.get(kUnpurchasedKey).put(kHairKey,array4);

        ArrayList<CustomizationItem> array5 = _sortedItemsDict.get(kUnpurchasedKey).get(kAccessoryKey);
        array5 = sortArray(array5);
        _sortedItemsDict.get(kUnpurchasedKey).put(kAccessoryKey,array5);
    }

    /**
     * Returns purchased items first, then unpurchased, each already in numeric order; an unknown
     * key yields an empty list. The result is a new list, so changing its membership leaves
     * _sortedItemsDict untouched.
     */
    static public ArrayList<CustomizationItem> getSortedItems(String key)
    {
        ArrayList<CustomizationItem> purchased = _sortedItemsDict.get(kPurchasedKey).get(key);
        ArrayList<CustomizationItem> unpurchased = _sortedItemsDict.get(kUnpurchasedKey).get(key);
        ArrayList<CustomizationItem> finalArray = new ArrayList<CustomizationItem>();

        if(purchased!=null){
            finalArray.addAll(purchased);
        }

        if(unpurchased!=null){
            finalArray.addAll(unpurchased);
        }

        return finalArray;
    }

    /**
     * Categories 0 and 3 both return the accessory list, which holds accessories and outfits
     * together. Any other number returns null.
     */
    static public ArrayList<CustomizationItem> itemsForCategory(int category)
    {
        return category==1?getSortedItems(kFaceKey): category==2? getSortedItems(kHairKey): (category==0||category==3)?getSortedItems(kAccessoryKey):null;
    }

    /**
     * Returns a sorted copy ordered by the integer after the "c". If any id cannot be parsed, the
     * exception is printed and the original list object comes back unsorted. Collections.sort is
     * stable, so items with equal numbers keep their input order.
     */
    static public ArrayList<CustomizationItem> sortArray(ArrayList<CustomizationItem> array)
    {
        ArrayList<CustomizationItem> sortedArray = new ArrayList<CustomizationItem>();
        sortedArray.addAll(array);
        try{
            Collections.sort(sortedArray, new Comparator<CustomizationItem>() {
                @Override
                public int compare(CustomizationItem lhs, CustomizationItem rhs) {

                    // "c15".split("c") gives ["", "15"], so index 1 is 15. Both "c00" and "c000"
                    // give 0 and sort with c0 at the front.
                    int num1 = Integer.parseInt(lhs.getItemID().split("c")[1]);
                    int num2 = Integer.parseInt(rhs.getItemID().split("c")[1]);

                    // Returns -1 when lhs is lower and 1 when it is higher. The middle test is
                    // reached only when num1 >= num2, so it returns 0 only for equal numbers.
                    return num1 < num2 ? -1 : num2 >= num1 ? 0 : 1;
                }
            });

        }catch(Exception e){
            e.printStackTrace();
            sortedArray = array;
        }

        return sortedArray;
    }

    /**
     * Sets the flag on the item for the active profile, moves the item between the purchased and
     * unpurchased lists of its category, then re-sorts all lists. Categories 0 and 3 both use the
     * accessory lists.
     */
    static public void setPurchased(boolean flag,CustomizationItem item)
    {
        item.setPurchased(flag, SmartToyProfiles.activeProfileID());

        String key = "";
        switch(item.getCategory())
        {
            case 1:
                key = kFaceKey;
                break;
            case 2:
                key = kHairKey;
                break;
            case 0:
                key = kAccessoryKey;
                break;
            case 3:
                key = kAccessoryKey;
                break;
        }

        ArrayList<CustomizationItem> purchased = _sortedItemsDict.get(kPurchasedKey).get(key);
        ArrayList<CustomizationItem> unpurchased = _sortedItemsDict.get(kUnpurchasedKey).get(key);
        // remove finds the item by equals and leaves the list as it is when the item is not there.
        // add appends at the end, and updateSortedItems restores the order.
        if(flag){
            purchased.add(item);
            unpurchased.remove(item);
        }else{
            purchased.remove(item);
            unpurchased.add(item);
        }
        updateSortedItems();
    }

    static public JSONObject selectedCustomizations()
    {
         return _selectedCustomizations;
    }

    /**
     * Gives the selection JSON key for a category number. Categories 0 and 3 share
     * accessoryCategory; other numbers give null.
     */
    static public String stringKeyForCategoryType(int category)
    {
        return category==1?"faceCategory": category==2? "hairCategory": category==0||category==3?"accessoryCategory": null;
    }

    /**
     * Records or clears the selection for a category and writes the whole selection object to
     * preferences. Before overwriting, the previously selected id is used to drop its sprite frame
     * from the cocos2d SpriteFrameCache.
     */
    static public void setItem(String itemId, boolean isActive, int category)
    {
        String categoryKey = stringKeyForCategoryType(category);
        String oldItemID = _selectedCustomizations.optString(categoryKey);
        if (!TextUtils.isEmpty(oldItemID))
        {
            // Everything from the first _ICON on is cut off, so a stored c15_ICON and a stored c15
            // both remove frame c15.png.
            oldItemID = oldItemID.split("_ICON")[0];
            CCSpriteFrameCache.sharedSpriteFrameCache().removeSpriteFrame(oldItemID+".png");
        }

        if (isActive)
        {
            try{
                _selectedCustomizations.put(categoryKey, itemId);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        else
        {
            // With isActive false the category has no saved selection, so the next setup picks a
            // default for it.
            _selectedCustomizations.remove(categoryKey);
        }
        String key = kSavedCustomizations();

        if(!TextUtils.isEmpty(key))
        {
            // The whole object is rewritten on each call, not just the changed key.
            SmartToyUserPreferences.putString(key, _selectedCustomizations.toString());
        }
    }

    /**
     * Needs setup to have run first, since each list is cleared before it is nulled. _allItems and
     * _sortedItemsDict keep their item references until the next setup replaces them.
     */
    static public void cleanup()
    {

        _hairItems.clear();
        _hairItems = null;

        _faceItems.clear();
        _faceItems = null;

        _accessoryItems.clear();
        _accessoryItems = null;

        _setupHasRun = false;
    }

    /**
     * Creates an item whose purchased and active flags come from defaults keys such as
     * c15-purchased-<profile> and c15-active-<profile>. With a null profile, both start false. The
     * price is passed on as a decimal string, e.g. 500 becomes "500".
     */
    static public CustomizationItem itemWithID(String itemID, String name, String icon, int price, int category, String profileID)
    {
        boolean purchased = false;
        boolean active = false;
        if (profileID !=null)
        {
            purchased = SmartToyUserDefaults.getBooleanValue(itemID + "-purchased-" + profileID);
            active = SmartToyUserDefaults.getBooleanValue(itemID + "-active-" + profileID);
        }

        CustomizationItem item = CustomizationItem.createWithParams(profileID,itemID,name,icon,Integer.toString(price),category,purchased,active);
        return item;
    }

    /**
     * Builds the hair catalog in insertion order, where c4 comes before c2; setup later sorts it
     * by number. Only the blank c0 and c1 are marked purchased here; the rest keep the stored
     * flags read in itemWithID.
     */
    static public void setupHairItems(String profileID)
    {
        int currentCategory =2;
        String itemID = "c0";
        String itemName = "Blank Item";
        String icon = iconNameForCustomizationItemID(itemID);

        CustomizationItem item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _hairItems.add(item);
        // setPurchased runs after the item is already in the list. The list holds the same object,
        // so the flag shows in the list and in the saved cache.
        item.setPurchased(true,profileID);

        itemID = "c1";
        itemName = ZalvivoUtil.getLocalizedString(R.string.combed_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _hairItems.add(item);
        item.setPurchased(true,profileID);

        itemID = "c3";
        itemName = ZalvivoUtil.getLocalizedString(R.string.point_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c4";
        itemName = ZalvivoUtil.getLocalizedString(R.string.hipster_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,1200,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c2";
        itemName = ZalvivoUtil.getLocalizedString(R.string.parted_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c5";
        itemName = ZalvivoUtil.getLocalizedString(R.string.shag_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c6";
        itemName = ZalvivoUtil.getLocalizedString(R.string.curly_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c51";
        itemName = ZalvivoUtil.getLocalizedString(R.string.elvis_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c52";
        itemName = ZalvivoUtil.getLocalizedString(R.string.princess_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _hairItems.add(item);

        itemID = "c53";
        itemName = ZalvivoUtil.getLocalizedString(R.string.tiger_hair);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _hairItems.add(item);

    }

    /**
     * Face catalog for category 1. The blank uses c00, which parses to 0 like c0, so it sorts
     * first and gets the blank icon while keeping an id distinct from the hair blank. c00 and c7
     * are marked purchased.
     */
    static public void setupFaceItems(String profileID)
    {
        int currentCategory =1;
        String itemID = "c00";
        String itemName = "Blank Item";
        String icon = iconNameForCustomizationItemID(itemID);

        CustomizationItem item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _faceItems.add(item);
        item.setPurchased(true,profileID);

        itemID = "c7";
        itemName = ZalvivoUtil.getLocalizedString(R.string.forehead_bolt);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _faceItems.add(item);
        item.setPurchased(true,profileID);

        itemID = "c8";
        itemName = ZalvivoUtil.getLocalizedString(R.string.football_paint);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _faceItems.add(item);

        itemID = "c10";
        itemName = ZalvivoUtil.getLocalizedString(R.string.freckles);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _faceItems.add(item);

        itemID = "c13";
        itemName = ZalvivoUtil.getLocalizedString(R.string.whiskers);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,1200,currentCategory,profileID);
        _faceItems.add(item);

        itemID = "c46";
        itemName = ZalvivoUtil.getLocalizedString(R.string.elvis_makeup);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _faceItems.add(item);

        itemID = "c48";
        itemName = ZalvivoUtil.getLocalizedString(R.string.native_paint);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _faceItems.add(item);

        itemID = "c49";
        itemName = ZalvivoUtil.getLocalizedString(R.string.princess_makeup);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _faceItems.add(item);
    }

    /**
     * Accessory catalog for category 0. The blank c000 and c15 are marked purchased; the others
     * keep their stored flags.
     */
    static public void setupAccessoryItems(String profileID)
    {
        int currentCategory =0;
        String itemID = "c000";
        String itemName = "Blank Item";
        String icon = iconNameForCustomizationItemID(itemID);

        CustomizationItem item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _accessoryItems.add(item);
        item.setPurchased(true,profileID);

        itemID = "c15";
        itemName = ZalvivoUtil.getLocalizedString(R.string.hipster_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _accessoryItems.add(item);
        item.setPurchased(true,profileID);

        itemID = "c18";
        itemName = ZalvivoUtil.getLocalizedString(R.string.pink_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,500,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c19";
        itemName = ZalvivoUtil.getLocalizedString(R.string.purple_aviators);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,1200,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c20";
        itemName = ZalvivoUtil.getLocalizedString(R.string.shutter_shades);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,1200,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c22";
        itemName = ZalvivoUtil.getLocalizedString(R.string.monocle);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c23";
        itemName = ZalvivoUtil.getLocalizedString(R.string.patch);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c24";
        itemName = ZalvivoUtil.getLocalizedString(R.string.pilot_goggles);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c25";
        itemName = ZalvivoUtil.getLocalizedString(R.string.reading_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,3000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c26";
        itemName = ZalvivoUtil.getLocalizedString(R.string.round_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c27";
        itemName = ZalvivoUtil.getLocalizedString(R.string.snow_goggles);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c28";
        itemName = ZalvivoUtil.getLocalizedString(R.string.black_bowtie);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c29";
        itemName = ZalvivoUtil.getLocalizedString(R.string.blue_bowtie);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c30";
        itemName = ZalvivoUtil.getLocalizedString(R.string.red_bowtie);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c31";
        itemName = ZalvivoUtil.getLocalizedString(R.string.black_gooci_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c32";
        itemName = ZalvivoUtil.getLocalizedString(R.string.blue_gooci_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c33";
        itemName = ZalvivoUtil.getLocalizedString(R.string.pink_gooci_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c34";
        itemName = ZalvivoUtil.getLocalizedString(R.string.heart_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c35";
        itemName = ZalvivoUtil.getLocalizedString(R.string.peace_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c36";
        itemName = ZalvivoUtil.getLocalizedString(R.string.hippy_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,5000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c40";
        itemName = ZalvivoUtil.getLocalizedString(R.string.elvis_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _accessoryItems.add(item);

        itemID = "c59";
        itemName = ZalvivoUtil.getLocalizedString(R.string.rayban_glasses);
        icon = iconNameForCustomizationItemID(itemID);
        item = itemWithID(itemID,itemName,icon,6000,currentCategory,profileID);
        _accessoryItems.add(item);
    }

    /**
     * Outfits use category 3 but are appended to _accessoryItems, so they appear in the accessory
     * lists and are saved with them. None is marked purchased and none is a blank, so index 0 of
     * itemsForCategory(3) is the accessory blank c000.
     */
    static public void setupOutfitItems(String profileID)
    {
        int currentCategory = 3;
        String itemID = "c42";
        String itemName = ZalvivoUtil.getLocalizedString(R.string.pirate_patch);
        String icon = iconNameForCustomizationItemID(itemID);
        CustomizationItem item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c39";
        itemName = ZalvivoUtil.getLocalizedString(R.string.doctor_gear);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);


        itemID = "c41";
        itemName = ZalvivoUtil.getLocalizedString(R.string.native_feathers);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000,currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c43";
        itemName = ZalvivoUtil.getLocalizedString(R.string.princess_tiara);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c44";
        itemName = ZalvivoUtil.getLocalizedString(R.string.scuba_gear);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c45";
        itemName = ZalvivoUtil.getLocalizedString(R.string.uboolibre_mask);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c54";
        itemName = ZalvivoUtil.getLocalizedString(R.string.ninja_outfit);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c55";
        itemName = ZalvivoUtil.getLocalizedString(R.string.adventure_hat);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c56";
        itemName = ZalvivoUtil.getLocalizedString(R.string.royal_crown);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c57";
        itemName = ZalvivoUtil.getLocalizedString(R.string.snow_outfit);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000, currentCategory, profileID);
        _accessoryItems.add(item);

        itemID = "c58";
        itemName = ZalvivoUtil.getLocalizedString(R.string.workout_hoodie);
        icon = iconNameForCustomizationItemID(itemID);
        item  = itemWithID(itemID,itemName, icon, 6000,currentCategory, profileID);
        _accessoryItems.add(item);
    }

    /**
     * Maps the number after the first character to an icon file. "c00" gives the substring "00"
     * and the number 0, so all three blanks share blank_ICON.png. A number with no case returns
     * null, and a non-numeric remainder makes Integer.valueOf throw NumberFormatException.
     */
    static public String iconNameForCustomizationItemID(String itemID)
    {
        String icon = null;

        String integerPart = itemID.substring(1);
       int index = Integer.valueOf(integerPart);
        switch (index)
        {
            case 0:
                icon = "blank_ICON.png";
                break;

            case 13:
                icon = "face_whiskers_ICON.png";
                break;
            case 14:
                icon = "face_unibrow_ICON.png";
                break;

            case 15:
                icon = "accessory_hipsterGlasses_ICON.png";
                break;
            case 18:
                icon = "accessory_gaudyPinkGlasses_ICON.png";
                break;
            case 19:
                icon = "accessory_aviatorsPurple_ICON.png";
                break;
            case 20:
                icon = "accessory_kanyeGlasses_ICON.png";
                break;
            case 26:
                icon = "accessory_roundGlasses_ICON.png";
                break;
            case 7:
                icon = "face_foreheadBolt_ICON.png";
                break;
            case 8:
                icon = "face_footballPaint_ICON.png";
                break;
            case 9:
                icon = "face_brownBushyEyebrows_ICON.png";
                break;
            case 22:
                icon = "accessory_monocle_ICON.png";
                break;
            case 23:
                icon = "accessory_patch_ICON.png";
                break;
            case 2:
                icon = "hair_comb2_ICON.png";
                break;
            case 24:
                icon = "accessory_pilotGoggles_ICON.png";
                break;
            case 25:
                icon = "accessory_readingGlasses_ICON.png";
                break;
            case 1:
                icon = "hair_comb1_ICON.png";
                break;
            case 27:
                icon = "accessory_snowGoggles_ICON.png";
                break;
            case 28:
                icon = "accessory_bowtie_BLACK_ICON.png";
                break;
            case 10:
                icon = "face_freckles_ICON.png";
                break;
            case 29:
                icon = "accessory_bowtie_BLUE_ICON.png";
                break;
            case 4:
                icon = "hair_hipster_ICON.png";
                break;
            case 30:
                icon = "accessory_bowtie_RED_ICON.png";
                break;
            case 31:
                icon = "accessory_goociGlasses_BLACK_ICON.png";
                break;
            case 32:
                icon = "accessory_goociGlasses_BLUE_ICON.png";
                break;
            case 33:
                icon = "accessory_goociGlasses_PINK_ICON.png";
                break;
            case 34:
                icon = "accessory_heartGlasses_ICON.png";
                break;
            case 35:
                icon = "accessory_hippyGlasses_ICON.png";
                break;
            case 3:
                icon = "hair_point_ICON.png";
                break;
            case 36:
                icon = "accessory_peaceGlasses_ICON.png";
                break;
            case 12:
                icon = "face_flowerMakeup_ICON.png";
                break;
            case 37:
                icon = "face_butterflyMakeup_ICON.png";
                break;
            case 38:
                icon = "face_birdMakeup_ICON.png";
                break;
            case 5:
                icon = "hair_shag_ICON.png";
                break;
            case 6:
                icon = "hair_curlyTuft_ICON.png";
                break;
            case 39:
                icon = "accessory_doctorGear_ICON.png";
                break;
            case 40:
                icon = "accessory_elvisGlasses_ICON.png";
                break;
            case 41:
                icon = "accessory_nativeFeathers_ICON.png";
                break;
            case 42:
                icon = "accessory_piratePatch_ICON.png";
                break;
            case 43:
                icon = "accessory_princessTiara_ICON.png";
                break;
            case 44:
                icon = "accessory_scubaGear_ICON.png";
                break;
            case 45:
                icon = "accessory_uboolibreMask_ICON.png";
                break;
            case 46:
                icon = "face_elvisMakeup_ICON.png";
                break;
            case 47:
                icon = "face_handlebarMustache_ICON.png";
                break;
            case 48:
                icon = "face_nativePaint_ICON.png";
                break;
            case 49:
                icon = "face_princessMakeup_ICON.png";
                break;
            case 50:
                icon = "face_tiger_ICON.png";
                break;
            case 51:
                icon = "hair_elvis_ICON.png";
                break;
            case 52:
                icon = "hair_princess_ICON.png";
                break;
            case 53:
                icon = "hair_tiger_ICON.png";
                break;
            case 54:
                icon = "accessory_ninjaOutfit_ICON.png";
                break;
            case 55:
                icon = "accessory_indianaHat_ICON.png";
                break;
            case 56:
                icon = "accessory_royalCrown_ICON.png";
                break;
            case 57:
                icon = "accessory_snowDayWear_ICON.png";
                break;
            case 58:
                icon = "accessory_workoutHoodie_ICON.png";
                break;
            case 59:
                icon = "accessory_raybans_ICON.png";
                break;
        }
        return icon;
    }

    /**
     * Applies server item records to the local catalog. setup reruns only when at least one
     * record's "item" starts with "c". Then every record is walked, and any whose id is not in
     * _allItems is passed over at the lookup.
     */
    static public void updateItemsIfNeeded(JSONArray items) throws JSONException
    {
        if(items!=null)
        {
            ArrayList<JSONObject> customizationItems = new ArrayList<JSONObject>();
            for(int i=0;i<items.length();i++)
            {
                JSONObject obj = items.optJSONObject(i);
                // optString returns "" for a missing "item" key, which does not start with "c", so
                // such a record does not trigger setup.
                if (obj.optString("item").startsWith("c"))
                {
                    customizationItems.add(obj);
                }
            }

            if (customizationItems.size() > 0)
            {
                // Reloads the lists and rebuilds _allItems, so the lookups below return the item
                // objects the rest of this class now holds.
                setup();
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject obj = items.optJSONObject(i);
                    String itemID = obj.optString("item");
                    CustomizationItem currentItem = _allItems.get(itemID);

                    if (currentItem != null)
                    {
                        currentItem.setItemID(itemID);
                        Date lastUpdated = null;

                        // "lastUpdate" is parsed as RFC 3339 first. "timestamp" is tried, with no
                        // format hint, only when that leaves lastUpdated null.
                        if (!TextUtils.isEmpty(obj.optString("lastUpdate")))
                        {
                            lastUpdated = DateUtil.dateFromInternetDateTimeString(obj.optString("lastUpdate"), DateUtil.DateFormatHintRFC3339);
                        }

                        if (lastUpdated == null && !TextUtils.isEmpty(obj.optString("timestamp")))
                        {
                            lastUpdated = DateUtil.dateFromInternetDateTimeString(obj.optString("timestamp"), DateUtil.DateFormatHintNone);
                        }

                        if (lastUpdated != null)
                        {
                            // Applies the record when the item has no local date, or when the
                            // local date is equal to or later than the record's (compareTo >= 0).
                            if (currentItem.getLastUpdate() == null ||
                                    currentItem.getLastUpdate().compareTo(lastUpdated) >= 0)
                            {
                                String string = obj.optString("json");
                                // The "json" field holds a JSON string. Invalid content throws
                                // JSONException out of this method and ends the loop.
                                JSONObject json = new JSONObject(string);
                                // Only true values are applied; a false "activated" or "purchased"
                                // leaves the local flag unchanged. Activation here sets only the
                                // item flag and does not change the saved selection.
                                if (json.optBoolean("activated"))
                                {
                                    currentItem.setActive(json.optBoolean("activated"), SmartToyProfiles.activeProfileID());
                                }
                                if (json.optBoolean("purchased")){
                                    setPurchased(json.optBoolean("purchased"), currentItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null id; otherwise returns the _allItems entry, which is null for an
     * unknown id. _allItems exists only after setup.
     */
    static public CustomizationItem getItemWithItemId(String pItemId) {
        CustomizationItem fetchingItem = null;

        if(pItemId == null){
            return fetchingItem;
        }

        fetchingItem = _allItems.get(pItemId);
        return fetchingItem;
    }

    /**
     * Returns false for a null or unknown id.
     */
    static public boolean isItemPurchased(String itemId) {
        boolean isPurchased = false;

        if(itemId != null) {
            CustomizationItem purchasingItem = _allItems.get(itemId);

            if (purchasingItem != null){
                isPurchased = purchasingItem.isPurchased();
            }
        }

        return isPurchased;
    }

    static public void setItemAsPurchased(String selectedItemId) {
        CustomizationItem selectedItem = getItemWithItemId(selectedItemId);

        // Skips blank items: among the built-in ids, only c0, c00 and c000 start with c0. The
        // timestamp is set first so the metadata carries it. setPurchased then moves the item to
        // the purchased list, the metadata goes to SmartToyAccounts, and the category list is
        // re-cached.
        if (selectedItem != null && !selectedItemId.startsWith("c0")) {
            selectedItem.setLastUpdate();
            setPurchased(true, selectedItem);
            // applyLocalizedPattern replaces the formatter's own pattern, so lastUpdate is sent in
            // the yyyy-MM-dd HH:mm:ss shape.
            SimpleDateFormat dateFormatter = DateUtil.internetDateTimeFormatter();
            dateFormatter.applyLocalizedPattern("yyyy-MM-dd HH:mm:ss");
            JSONObject metadata = new JSONObject();
            try {
                metadata.put("activated", selectedItem.isActive());
                metadata.put("purchased", selectedItem.isPurchased());
                metadata.put("lastUpdate", dateFormatter.format(selectedItem.getLastUpdate()));
            }catch (JSONException e){
                e.printStackTrace();
            }
            SmartToyAccounts.updateItemPurchased(selectedItem.getItemID(), metadata);
            updateCacheForCustomizationItem(selectedItem);
        }
    }

    static public void setItemActive(String selectedItemId) {
        CustomizationItem selectedItem = getItemWithItemId(selectedItemId);

        // Makes the item its category's selection. The method finds the first active item in the
        // category's sorted list and deactivates it if it differs, clears the blank at index 0,
        // activates the chosen item, saves it as the selection and refreshes the face sprites.
        // Finally it reports the change and re-caches the list.
        if (selectedItem != null && !selectedItemId.startsWith("c0")) {
            CustomizationItem oldSelectedItem = null;

            ArrayList<CustomizationItem> items = itemsForCategory(selectedItem.getCategory());
            // Stops at the first active item. Purchased items come first, so this is the
            // lowest-numbered active purchased item; any later active item stays active.
            for (int i=0;i<items.size();i++)
            {
                CustomizationItem item = items.get(i);
                if(item.isActive()){
                    oldSelectedItem = item;
                    break;
                }
            }
            String profileId = SmartToyProfiles.activeProfileID();
            if (oldSelectedItem!= null && !oldSelectedItem.getItemID().equals(selectedItem.getItemID())) {
                oldSelectedItem.setActive(false, profileId);
            }
            // Index 0 holds the blank when it is purchased, since its number is 0. It is cleared
            // even when it was the item found above.
            CustomizationItem blankItem = itemsForCategory(selectedItem.getCategory()).get(0);
            blankItem.setActive(false, profileId);
            selectedItem.setActive(true, profileId);
            // Categories 0 and 3 both map to accessoryCategory, so choosing an outfit replaces a
            // selected accessory and the other way round.
            setItem(selectedItem.getItemID(), true, selectedItem.getCategory());
            Zalvivo.sharedFace().updateCustomizationSprites();
            selectedItem.setLastUpdate();
            SimpleDateFormat dateFormatter = DateUtil.internetDateTimeFormatter();
            dateFormatter.applyLocalizedPattern("yyyy-MM-dd HH:mm:ss");
            JSONObject metadata = new JSONObject();
            try {
                metadata.put("activated", selectedItem.isActive());
                metadata.put("purchased", selectedItem.isPurchased());
                metadata.put("lastUpdate", dateFormatter.format(selectedItem.getLastUpdate()));
            }catch(JSONException e){
                e.printStackTrace();
            }
            SmartToyAccounts.updateItemPurchased(selectedItem.getItemID(), metadata);
            updateCacheForCustomizationItem(selectedItem);
        }
    }


    static public void setItemDeactive(String selectedItemId) {
        CustomizationItem selectedItem = getItemWithItemId(selectedItemId);

        // Undoes setItemActive only when the given item is the category's first active item. In
        // that case the blank at index 0 becomes the saved selection and the active item, so the
        // category still has a selection. Otherwise nothing changes.
        if (selectedItem != null && !selectedItemId.startsWith("c0")) {
            CustomizationItem oldSelectedItem = null;

            ArrayList<CustomizationItem> items = itemsForCategory(selectedItem.getCategory());
            for (int i=0;i<items.size();i++) {
                CustomizationItem item = items.get(i);
                if (item.isActive()) {
                    oldSelectedItem = item;
                    break;
                }
            }

            String profileID = SmartToyProfiles.activeProfileID();
            // Compares by id, so when another item in the category is active, this call does
            // nothing.
            if (oldSelectedItem != null && oldSelectedItem.getItemID().equals(selectedItem.getItemID())) {
                oldSelectedItem.setActive(false, profileID);
                CustomizationItem blankItem = itemsForCategory(selectedItem.getCategory()).get(0);
                setItem(blankItem.getItemID(), true, selectedItem.getCategory());
                blankItem.setActive(true, profileID);
                Zalvivo.sharedFace().updateCustomizationSprites();
                selectedItem.setLastUpdate();
                SimpleDateFormat dateFormatter = DateUtil.internetDateTimeFormatter();
                dateFormatter.applyLocalizedPattern("yyyy-MM-dd HH:mm:ss");
                JSONObject metadata = new JSONObject();
                try {
                    // The deactivated item is the one reported, so "activated" is false. The blank
                    // is not reported separately; it is saved with the rest of the category list
                    // below.
                    metadata.put("activated", selectedItem.isActive());
                    metadata.put("purchased", selectedItem.isPurchased());
                    metadata.put("lastUpdate", dateFormatter.format(selectedItem.getLastUpdate()));
                }catch(JSONException e) {
                    e.printStackTrace();
                }
                SmartToyAccounts.updateItemPurchased(selectedItem.getItemID(), metadata);
                updateCacheForCustomizationItem(selectedItem);
            }
        }
    }

    /**
     * Saves the whole list the item lives in. Categories 0 and 3 share the accessory list, and
     * other numbers save nothing.
     */
    static public void updateCacheForCustomizationItem(CustomizationItem cItem) {
        if(cItem != null) {
            String profileID = SmartToyProfiles.activeProfileID();
            switch (cItem.getCategory()) {
                case 0:
                case 3: {
                    saveAccessoryItem(profileID);
                    break;
                }
                case 1: {
                    saveFaceItem(profileID);
                    break;
                }
                case 2: {
                    saveHairItem(profileID);
                    break;
                }
            }
        }
    }

    /**
     * The badge list is a list of item ids stored in preferences for the current user. Enabling
     * appends the id without checking for it first, and disabling removes one occurrence. The list
     * is written and synced only when it changed, but the badge controller is asked to refresh in
     * every case.
     */
    static public void setItemUnlockBadge(String itemId, boolean enable) {
        String key = String.format(kUnlockItemsListKey, SmartToyAccounts.getUserID());
        boolean callSync = false;

        Type type = new TypeToken<ArrayList<String>>(){}.getType();

        ArrayList<String> unlockItems = (ArrayList<String>) SmartToyUserPreferences.getObjectValueForType(key, type);

        if(unlockItems == null) {
            unlockItems = new ArrayList<String>();
        }

        if(enable) {
            unlockItems.add(itemId);
            callSync = true;
        }
        else if(unlockItems.contains(itemId)) {
            unlockItems.remove(itemId);
            callSync = true;
        }

        if(callSync) {
            SmartToyUserPreferences.setObjectValue(key, unlockItems, type);
            SmartToyUserPreferences.synchronize();
        }

        UnlockItemAnimationController.sharedUnlockItemAnimationController().addBadgeOnCustomizationIconIfNeeded();
    }

    /**
     * True when the id is in the current user's badge list; false when none is stored.
     */
    static public boolean isItemUnlockBadge(String itemId) {
        boolean result = false;
        String key = String.format(kUnlockItemsListKey, SmartToyAccounts.getUserID());

        Type type = new TypeToken<ArrayList<String>>(){}.getType();

        ArrayList<String> unlockItems = (ArrayList<String>) SmartToyUserPreferences.getObjectValueForType(key, type);
        
        if(unlockItems != null && unlockItems.contains(itemId)) {
            result = true;
        }

        return result;
    }

    /**
     * Counts the entries in the current user's badge list, returning 0 when none is stored.
     */
    static public int getItemUnlockCount() {
        String key = String.format(kUnlockItemsListKey, SmartToyAccounts.getUserID());
        Type type = new TypeToken<ArrayList<String>>(){}.getType();

        ArrayList<String> unlockItems = (ArrayList<String>) SmartToyUserPreferences.getObjectValueForType(key, type);
        int count = 0;

        if(unlockItems != null) {
            count = unlockItems.size();
        }
        return count;
    }
}
