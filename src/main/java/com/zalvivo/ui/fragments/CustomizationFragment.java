/*
 * Shows the customization items of one category (0 accessory, 1 face, 2 hair, chosen by the three
 * segment buttons) as a list of cells, and rebuilds that list through loadCustomizationItems
 * whenever the category changes or a refresh is asked for. Each cell's id is its position and its
 * tag is its CustomizationItem, so a cell index, a child index and an index in the category list
 * all mean the same item. Tapping a locked item opens the main screen's unlock view, and tapping a
 * purchased one goes to itemSelectedInColumn. That method toggles which item is active, redraws
 * the face sprites and records the new state through SmartToyAccounts. The last active index of
 * each category is cached in fields that setup resets on each resume.
 */
package com.zalvivo.ui.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.DateUtil;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.SmartToyProfiles;
import com.draletix.SmartToyUserPreferences;
import com.zalvivo.layers.Zalvivo;
import com.zalvivo.managers.ZalvivoCustomizationManager;
import com.zalvivo.managers.UnlockItemAnimationController;
import com.zalvivo.objects.CustomizationItem;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomizationFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener, SmartToyObservationCenter.SmartToyObserver{

	/**
	 * Holds one child per item of the current category; child index, cell id and item index match
	 * because loadCustomizationItems sets the id to the loop position.
	 */
	private LinearLayout 	_itemsListView;
	private Button          _accessoryBtn;
	private Button          _faceBtn;
	private Button          _hairBtn;
	/**
	 * Current category, or -1 before any segment is chosen; while it is -1, refreshTableView does
	 * nothing.
	 */
	private int 			_selectedSegmentIndex;
	/**
	 * Cached index of the active item in each category; -1 means unknown and makes
	 * previouslySelectedItemIndexForCategory rescan the items' isActive flags.
	 */
	private int 			_oldSelectedAccessoryItemIndex;
	private int				_oldSelectedHairItemIndex;
	private int				_oldSelectedFaceItemIndex;
	/**
	 * Index of the item awaiting purchase confirmation; -1 means none is pending.
	 */
	private int				_purchasingItemIndex;
	
	public CustomizationFragment(){
		// Starting at -1 means the first segment tap never matches the early return in onClick and
		// always loads a list.
		this._selectedSegmentIndex = -1;
	}
	
	@Override
    public View uOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        this._rootView = (ViewGroup)inflater.inflate(R.layout.customization_fragment,container,false);
        
        _itemsListView = (LinearLayout)this._rootView.findViewById(R.id.customization_items_list);
        this._accessoryBtn = (Button)this._rootView.findViewById(R.id.button_accessory);
        this._faceBtn = (Button)this._rootView.findViewById(R.id.button_face);
        this._hairBtn = (Button)this._rootView.findViewById(R.id.button_hair);
        
        // All three segment buttons share onClick(View), which reads the category from the view
        // id.
        this._accessoryBtn.setOnClickListener(this);
        this._faceBtn.setOnClickListener(this);
        this._hairBtn.setOnClickListener(this);  
        
        return this._rootView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this._activity = (ZalvivoActivity)getActivity();
		// The observer added here is removed in onDestroy; handleNotification depends on this
		// registration.
		this.registerForNotification();  
		
		//Setup the button label 
		this.onClick(this._accessoryBtn);           
        Typeface medium = this._activity.gotham_medium;
        this._accessoryBtn.setTypeface(medium);
        this._faceBtn.setTypeface(medium);
        this._hairBtn.setTypeface(medium);
        
        this._accessoryBtn.setText(ZalvivoUtil.getLocalizedString(R.string.accessory));
        this._faceBtn.setText(ZalvivoUtil.getLocalizedString(R.string.face));  
        this._hairBtn.setText(ZalvivoUtil.getLocalizedString(R.string.hair));
        
        // Runs after the accessory list has already been built by the onClick call above.
        ZalvivoCustomizationManager.setup();
    }  
	
	@Override
    public void onResume() {
		super.onResume();

		// If the main fragment is null, neither step runs, so the cached indices are not reset on
		// this resume.
		ZalvivoMainScreenFragment	mainscreenFragment = (ZalvivoMainScreenFragment) this._activity.getMainFragment();

		if (null != mainscreenFragment) {
			if ( mainscreenFragment.isShowingCustomizationView()) {
				this.setupCocos2D();
			}
			
			// Resets the cached indices and the pending purchase, then reloads the current
			// category so state changed elsewhere is shown.
			this.setup();
		}
    }
	
	/************************************************************
     * @category Notification observer
     */
	@Override
    public void onAppear(Object parameter) {    	
    	// Reached through handleNotification; it rebuilds the list for the current category and
    	// releases the unlock-animation lock.
    	this.setupCocos2D();
    	this.refreshTableView(null);
    	this._activity.removePurchasePackAnimation();
    	
    	/* unlock the animation controller lock */
    	UnlockItemAnimationController.sharedUnlockItemAnimationController().unlockAnimationFinished();
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterForNotification();        
    } 
	
	@Override
	public void onPause() {
		super.onPause();
		// Flushes preferences on pause so activation changes made here are written out.
		SmartToyUserPreferences.synchronize();
	}
	
	@Override
	public void onStop() {
		super.onStop();

	}
	 
	/************************************************************
     * @category click event
     */
	@Override
	public void onClick(View v) {   
		// Do nothing if they taped on same segment
		int tappedSegmentIndex = Integer.valueOf((String)v.getTag());
		// Tapping the segment that is already selected returns here, so the list is not rebuilt.
		if (tappedSegmentIndex == this._selectedSegmentIndex )
			return;
		
		//set the segment select state
		this._accessoryBtn.setSelected(false);
		this._faceBtn.setSelected(false);
		this._hairBtn.setSelected(false);
		
		// The stored index comes from the button's tag, while the switch below picks the category
		// from the view id.
		this._selectedSegmentIndex = tappedSegmentIndex;
		v.setSelected(true);
		
		int tappedSegment = v.getId();
		switch(tappedSegment){
			case R.id.button_accessory:				
				this.loadCustomizationItems(0);
				break;
			case R.id.button_face:
				this.loadCustomizationItems(1);
				break;
			case R.id.button_hair:
				this.loadCustomizationItems(2);
				break;
			default:
				break;
		}
	}
	
	/************************************************************
     * @category In App Purchase Method
     */
	private boolean canAffordItem(CustomizationItem item){
		// Shows the item's unlock message with only an OK button and returns false in every case.
		ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.unlock_question_mark),
								item.getUnlockMessage(),
								null, // cancel button title
								ZalvivoUtil.getLocalizedString(R.string.ok_button), // other button title
								null); //listener
		return false;
	}
	
	private void showPurchaseAlertForItem(CustomizationItem item){
		// OK calls back onClick(DialogInterface, int) on this fragment; Cancel has no listener, so
		// nothing changes.
		new AlertDialog.Builder(this.getActivity())
        .setTitle(ZalvivoUtil.getLocalizedString(R.string.confirm_purchase))
        .setMessage(String.format(ZalvivoUtil.getLocalizedString(R.string.buy_for_coins), item.getName(),item.getCoinPrice()))
        .setPositiveButton(ZalvivoUtil.getLocalizedString(R.string.ok_button), this)
        .setNegativeButton(ZalvivoUtil.getLocalizedString(R.string.cancel_button), null)
        .show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {	
			// Looks the item up in the current category by the pending index, marks it purchased
			// and deducts its price; a price of 50 gives modifyCoinsOfActiveProfile(-50).
			if (this._purchasingItemIndex != -1) {
				//get selected customization item from data source
				CustomizationItem purchasingItem = ZalvivoCustomizationManager.itemsForCategory(this._selectedSegmentIndex).get(this._purchasingItemIndex);
				
				// mark the customization item as purchased
				ZalvivoCustomizationManager.setPurchased(true,purchasingItem);
				
				//update & synchronize Zalvivo coins 
				int coins = Integer.valueOf(purchasingItem.getCoinPrice());
				SmartToyProfiles.modifyCoinsOfActiveProfile(-coins);
				
				// itemCellForIndex returns null past the last child; the purchase is still
				// recorded, but the item is not selected.
				View itemView = this.itemCellForIndex(this._purchasingItemIndex);
				if (itemView != null) {
					this.itemSelectedInColumn(itemView); 
				}
				
				purchasingItem.setLastUpdate();
				
				// Both flags are stored as the string "true" here, while itemSelectedInColumn
				// stores boolean values.
				JSONObject meta_data = new JSONObject();
				try {
					meta_data.put("activated", Boolean.toString(true));
					meta_data.put("purchased", Boolean.toString(true)); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				/* store record in cloud */
				SmartToyAccounts.recordItemPurchased(purchasingItem.getItemID(), meta_data);
			}
			
			//unlock IAP
			this._purchasingItemIndex = -1;		
		}
	
	/************************************************************
     * @category Utility Method
     */
    private void setup()
    {
        // -1 forces the next lookup to read the active item from the data rather than from a stale
        // cache.
        this._oldSelectedAccessoryItemIndex = -1;
        this._oldSelectedHairItemIndex = -1;
        this._oldSelectedFaceItemIndex = -1;
        
        this._purchasingItemIndex = -1;
        this.refreshTableView(null);
    }
    
    public void refreshTableView (Object sender){
    	if (this._selectedSegmentIndex != -1) {
    		this.loadCustomizationItems(this._selectedSegmentIndex); 
    	}
    }
    
    public  Zalvivo getFace (){
    	return 	Zalvivo.sharedFace();
    }
    
    /**
     * Category 3 shares the accessory slot with category 0; other values are ignored.
     */
    private void setActiveItemIndex(int value, int custom_category){
    	switch (custom_category) {
		case 0:
		case 3:
			this._oldSelectedAccessoryItemIndex = value;
			break;
		case 1:
			_oldSelectedFaceItemIndex = value;
			break;
		case 2:
			_oldSelectedHairItemIndex = value;
			break;
		default:
			break;
		}
    }    
    
    /**
	 *	return the view's index in items list
	 *	@param itemCategory The category from which we want to search for an index
	 */
    private int previouslySelectedItemIndexForCategory(int itemCategory){
        // Returns the cached index if set, else the first item whose isActive is true, else -1;
        // with a cache of -1 and items [inactive, active, active], it returns 1.
        int index = -1;
        
        switch (itemCategory) {
			case 0:
			case 3:
				index = this._oldSelectedAccessoryItemIndex;
				break;
			case 1:
				index = _oldSelectedFaceItemIndex;
				break;
			case 2:
				index = _oldSelectedHairItemIndex;
				break;
			default:
				break;
		}
        
        // Get from the user's preference  	
        if (index == -1) {    	
        	
        	ArrayList<CustomizationItem> data = ZalvivoCustomizationManager.itemsForCategory(itemCategory);
        	
            for (int i = 0, count = data.size (); i < count; i++) {
                CustomizationItem item = data.get(i);
                
                if (item.isActive()) {
                    index = i;
                    break;
                }
            }
        }
        
        return index;
    }
	
	/**
	 * Starts the director when no scene runs, replaces the scene only when a different one runs,
	 * and does nothing when the same scene is already running.
	 */
	public void runScene(CCScene scene) {
		if (CCDirector.sharedDirector().getRunningScene () == null) {
			CCDirector.sharedDirector().runWithScene(scene);
		}else if (CCDirector.sharedDirector().getRunningScene () != scene) {
			CCDirector.sharedDirector().replaceScene(scene);
		}
	}
	
	public void setupCocos2D(){
		// Only hides the instruction tip of the face layer.
		Zalvivo.showInstructionTip(false);
	}
	
	private void lockClickedInColumn( View cell){
		// The cell is not used; the unlock view opens only if the main fragment exists.
		ZalvivoMainScreenFragment mainFrag = (ZalvivoMainScreenFragment)_activity.getMainFragment();
		if (mainFrag != null) {
			mainFrag.showUnlockCustomizations();
		}
	}
	/**
	 * 	@category private method
	 */
	private void itemSelectedInColumn(View cell){
		// Index of the item that was active before this tap, used to switch that item off.
		int oldItemIndex = this.previouslySelectedItemIndexForCategory(this._selectedSegmentIndex); //get previously index
        
		CustomizationItem selectedItem = (CustomizationItem)cell.getTag();
        
        // Get profile id by smarttoy 
        String profileID = SmartToyProfiles.activeProfileID();
        
        // compare the index, not the id
        if (oldItemIndex != -1 && oldItemIndex != cell.getId() ) {
        	CustomizationItem preSelectedItem = ZalvivoCustomizationManager.
        					itemsForCategory(this._selectedSegmentIndex).get(oldItemIndex); 
        	preSelectedItem.setActive(false,profileID);
        	
        	// change previous selected item's view
        	View oldView = _itemsListView.getChildAt(oldItemIndex);
        	if (oldView != null) {
        		this.setActiveItemView(oldView,false); 
			}
        	this.setActiveItemIndex(-1,this._selectedSegmentIndex);
		}
        
        boolean isDefaultItem = false;
        // Items whose id starts with "c0" are treated as defaults: tapping one always activates it
        // and never toggles it off.
        if (selectedItem.getItemID().startsWith("c0")) {
        	isDefaultItem = true;
		}
        
        boolean selectedItemIsActive = selectedItem.isActive();
        
        if (isDefaultItem) {
        	this.setActiveItemIndex(cell.getId(),this._selectedSegmentIndex);
        	selectedItem.setActive(true,profileID);
        	
        	ZalvivoCustomizationManager.setItem(selectedItem.getItemID(), true, this._selectedSegmentIndex);
        	this.setActiveItemView(cell,true);	
		}else if (selectedItemIsActive == false) {
			this.setActiveItemIndex(cell.getId(),this._selectedSegmentIndex);
			selectedItem.setActive(!selectedItemIsActive,profileID);
			
			ZalvivoCustomizationManager.setItem(selectedItem.getItemID(), !selectedItemIsActive, this._selectedSegmentIndex);
			this.setActiveItemView(cell,!selectedItemIsActive);
		}else {
			// Tapping an already active non-default item switches it off and falls back to item 0;
			// tapping an active item at index 3 leaves item 0 active and the cache at 0.
			CustomizationItem defaultItem = ZalvivoCustomizationManager.itemsForCategory(_selectedSegmentIndex).get(0);
			this.setActiveItemIndex(0,this._selectedSegmentIndex);
			selectedItem.setActive(false,profileID);
			
			ZalvivoCustomizationManager.setItem(defaultItem.getItemID(),true, this._selectedSegmentIndex);
			this.setActiveItemView(cell,false);	
			defaultItem.setActive(true,profileID);
			View defaultView = _itemsListView.getChildAt(0);
			if (defaultView != null) {
	        	this.setActiveItemView(defaultView,true); 
			}			
		}
   
        // Sprites are refreshed after the item flags change so the face shows the new choice.
        this.getFace().updateCustomizationSprites();
        
        selectedItem.setLastUpdate();
        //store user preference to cloud account
        SimpleDateFormat df = DateUtil.internetDateTimeFormatter();
        df.applyLocalizedPattern("yyyy-MM-dd HH:mm:ss");
       
        JSONObject meta_data = new JSONObject();
        try {
			meta_data.put("activated", selectedItem.isActive());
			meta_data.put("purchased", selectedItem.isPurchased());
			meta_data.put("lastUpdate", df.format(selectedItem.getLastUpdate()));		
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        /* store record in cloud */
		SmartToyAccounts.updateItemPurchased(selectedItem.getItemID(),meta_data);
        
        // Hide the notification flag
		ImageView imgNotif = (ImageView) cell.findViewById(R.id.notif_image);
		// A tap clears the unlock badge both on the cell and in the manager, then the manager's
		// cache is updated with the item.
		imgNotif.setVisibility(View.INVISIBLE);
        ZalvivoCustomizationManager.setItemUnlockBadge(selectedItem.getItemID(), false);
        ZalvivoCustomizationManager.updateCacheForCustomizationItem(selectedItem);
	}
	
	private void setActiveItemView (View cell_view, boolean isActive){
		
		// Lock and price are always hidden here; the button's selected state and the lock overlay
		// follow isActive, so an active item shows as selected with no overlay.
		TextView priceLbl = (TextView) cell_view.findViewById(R.id.item_price_label);
		ImageView imgLock = (ImageView) cell_view.findViewById(R.id.lock_icon_view);
		imgLock.setVisibility(View.INVISIBLE);
		priceLbl.setVisibility(View.INVISIBLE);
		ImageButton itemBtn = (ImageButton) cell_view.findViewById(R.id.button_custom_item);
		itemBtn.setSelected(isActive);
		ImageView imgOverlay = (ImageView) cell_view.findViewById(R.id.over_lay_lock);
		imgOverlay.setVisibility(isActive == true? View.INVISIBLE:View.VISIBLE); 
	}
	
	public void loadCustomizationItems(int customization_category){
		
		// Clear previous views
		_itemsListView.removeAllViews();
		
		// Becomes each cell's id, so it always equals i.
		int _position = 0;
        
		ArrayList<CustomizationItem> items = ZalvivoCustomizationManager.itemsForCategory(customization_category);		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		getActivity();
		
		for (int i = 0, count = items.size (); i < count; i++) {
			
			CustomizationItem item = items.get(i);
			
			// Inflated with attachToRoot false and added at the end of the loop, after the id is
			// set.
			final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.customization_item,
	                _itemsListView, false);
			
			// Click handlers and itemSelectedInColumn read the item back from this tag.
			itemView.setTag(item);
			
			InputStream is = null;
			// If the icon asset cannot be opened, the stack trace is printed, is stays null and
			// the close step is skipped.
			try {
				is = getResources().getAssets().open(item.getIconName());
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			Bitmap image = BitmapFactory.decodeStream(is);			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ImageButton imgButton = (ImageButton) itemView.findViewById(R.id.button_custom_item);
			imgButton.setImageBitmap(image);
									
			// A cell's selection and overlay start from the item's isActive flag.
			imgButton.setSelected(item.isActive());
			
			ImageView imgOverlay = (ImageView) itemView.findViewById(R.id.over_lay_lock);
			imgOverlay.setVisibility(item.isActive() == true? View.INVISIBLE:View.VISIBLE);					
			

			ImageView notifImage = (ImageView) itemView.findViewById(R.id.notif_image);			
			notifImage.setVisibility(ZalvivoCustomizationManager.isItemUnlockBadge(item.getItemID())?View.VISIBLE:View.INVISIBLE);
			
			//connect the select event
			imgButton.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					//... - If not purchased, show the unlock options,
					//      else the item has been purchased
					CustomizationItem item = (CustomizationItem)itemView.getTag();
					
					// Unpurchased items open the unlock view; any purchased item goes on to
					// itemSelectedInColumn.
					if (!item.isPurchased()) {
						lockClickedInColumn(itemView);
					}
					
					//when unlocked, tapping to activate item , tapping again to deactivate it
					else if (item.isActive() || item.isPurchased()) {
						itemSelectedInColumn(itemView);
					}
				}
			});	
			
			TextView priceLbl = (TextView) itemView.findViewById(R.id.item_price_label);
			priceLbl.setVisibility(View.INVISIBLE);
			
			ImageView lockImage = (ImageView) itemView.findViewById(R.id.lock_icon_view);
			// The lock and price show only for unpurchased items, and the next check hides them
			// again for active ones.
			if (item.isPurchased() == false) {
				/*only purchased items not locked*/
				lockImage.setVisibility(View.VISIBLE);
				priceLbl.setVisibility(View.VISIBLE);
			}
			
			if (item.isActive() || item.isPurchased()) {
				/*items activated or purchased have no price and lock*/
				lockImage.setVisibility(View.INVISIBLE);
				priceLbl.setVisibility(View.INVISIBLE);
			}
			
			itemView.setId(_position++);
			_itemsListView.addView(itemView);
		}
	}
	
	private View itemCellForIndex(int index){	
		// Returns null for an index past the last child.
		if (index < this._itemsListView.getChildCount()) {
			View cell = this._itemsListView.getChildAt(index);
			return cell;		
		}
		
		return null;
	}
	/************************************************************
     * @category Notification <Observer Pattern>
     */
	private void registerForNotification(){
		// The key registered here must match the one removed in unregisterForNotification.
		SmartToyObservationCenter.getInstance().addObserver("tab_moustache", this);
	}
	
	private void unregisterForNotification(){
		SmartToyObservationCenter.getInstance().removeObserver("tab_moustache", this);
	}

	@Override
	public void handleNotification(String key, Object... params) {
		// Any notification reaching this observer, whatever its key, refreshes the list through
		// onAppear.
		this.onAppear(params);		
	}
}
