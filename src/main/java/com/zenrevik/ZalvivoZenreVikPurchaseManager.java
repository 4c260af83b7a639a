/*
 * Links the app to Amazon in-app purchasing for credit packs. setup stores the activity and
 * registers an observer that shares a purchase-data store with this class. onResume asks for the
 * user id and item data, and buyCreditsWithSku starts a purchase and remembers its request id. A
 * purchase success, or a restore pass when the user id arrives, marks the purchase fulfilled, adds
 * credits, then consumes the SKU record, retrying on the main thread when awarding throws. The
 * activity, the instance, the current request id and the item map are static, and setup must run
 * before buying, consuming or any callback.
 */
package com.zenrevik;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.draletix.SmartToyAccounts;
import com.draletix.SmartToyObservationCenter;
import com.draletix.android.SmartToyApplication;
import com.zalvivo.constants.InAppConstants;
import com.zalvivo.managers.ZalvivoInAppManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.utils.ZalvivoUtil;

import java.util.Map;
import java.util.Set;

public class ZalvivoZenreVikPurchaseManager implements KindleAppPurchasingObserverListener {
	
	private static final String TAG = "ZenreVik";	
	
	/**
	 * Set by setup, and read only when the storage and observer are built.
	 */
	private static Activity _activity = null; 
	
	private static ZalvivoZenreVikPurchaseManager sharedInstance = null;
	
	/**
	 * Only one purchase is tracked at a time. A second buy before the first response overwrites
	 * this, and consumePurchase clears it.
	 */
	private static String _currentRequestId = null;
	
	/**
	 * Stays null until item data arrives. Award then skips the confirmation email, since it needs
	 * the item's price.
	 */
	private static Map<String, Item> _validItemsMap = null;
	
	/**
	 * Created in setupIAPOnCreate and shared with the observer, so both read and write the same
	 * request and SKU records.
	 */
	private KindleAppPurchasingObserver.PurchaseDataStorage purchaseDataStorage;
	
	public static ZalvivoZenreVikPurchaseManager getSharedInstance(){
		if(sharedInstance == null){
			sharedInstance = new ZalvivoZenreVikPurchaseManager();
		}
		
		return sharedInstance;
	}
	
	/**
	 * Only the instance reference is dropped. The static fields keep their values, and the
	 * observer already registered still holds the old instance as its listener.
	 */
	public static void release(){
		sharedInstance = null;
	}
	
	/**
	 * The activity must be stored first, because setupIAPOnCreate reads _activity to build the
	 * storage and observer.
	 */
	public static void setup(Activity activity){
		_activity = activity;
		
		ZalvivoZenreVikPurchaseManager.getSharedInstance().setupIAPOnCreate();
	}
	
	public void setupIAPOnCreate(){
        // The storage is built before the observer because the observer takes it as a constructor
        // argument.
        purchaseDataStorage = new KindleAppPurchasingObserver.PurchaseDataStorage(_activity);
        final KindleAppPurchasingObserver purchasingObserver = new KindleAppPurchasingObserver(_activity,
                        purchaseDataStorage);
        
        purchasingObserver.setListener(this);
        Log.d(TAG, "onCreate: registering AppPurchasingObserver");
        PurchasingManager.registerObserver(purchasingObserver);
	}
	
	
	/**
	 * Both requests are asynchronous. Their results come back through
	 * onGetUserIdResponseSuccessful and onItemDataResponseSuccessful.
	 */
	public void onResume(){
		/* Requests the user id and item data so pending purchases can be restored at app start. */
		        
		Log.d(TAG, "onResume: call initiateGetUserIdRequest");
        PurchasingManager.initiateGetUserIdRequest();
        
        Log.d(TAG, "onResume: call initiateItemDataRequest for skus: " + InAppConstants.ZalvivoKindleSku.getAll());
        PurchasingManager.initiateItemDataRequest(InAppConstants.ZalvivoKindleSku.getAll());
	}
	
	/**
	 * The request id returned by Amazon is stored before newPurchaseData so that the success
	 * callback can find this record through _currentRequestId.
	 */
	public void buyCreditsWithSku(final String sku){
		 // Make the purchase request.
        _currentRequestId = PurchasingManager.initiatePurchaseRequest(sku);
        
        // Get the purchase data object stored for this request.
        final KindleAppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(_currentRequestId);
        
        Log.d(TAG,"Buy Called: "
                + "sku = " + sku
                + ", requestId (" + _currentRequestId
                + ") requestState (" + purchaseData.getRequestState() + ")");
	}
	
	/**
	 * Uses up one unit on the stored SKU record and saves it. Clearing the request id keeps a
	 * later success callback from matching this finished purchase.
	 */
	public void consumePurchase(final String sku){
		_currentRequestId = null;
        final KindleAppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);
       
        Log.d(TAG, "Consume Called, " + "with sku = " + sku);
        skuData.consume(1);
        purchaseDataStorage.saveSKUData(skuData);
	}
	
	/**
	 * Maps the SKU to a price and credit count. For example, tier22 gives amount 21.99 and credit
	 * 3 * 10 = 30. An unknown or null SKU leaves credit 0 and still counts as purchased. Any
	 * exception thrown before isPurchased is set triggers a retry with the same arguments.
	 */
	public void awardPurchasedToUser(final String sku,final String purchaseToken){
		Log.e(TAG, "award in-app, sku = " + sku);
        boolean isPurchased = false;
        try {
        	
        	double amount = 0;
			int credit = 0;
			Item item = _validItemsMap != null ? _validItemsMap.get(sku) : null;
			
			if (sku != null){
				if (sku.equals("com.zalvivo.purchase.tier3")) {
					amount = 2.99;
					credit = 3;
				} else if (sku.equals("com.zalvivo.purchase.tier13")) {
					amount = 12.99;
					credit = 15;
				} else if (sku.equals("com.zalvivo.purchase.tier22")) {
					amount = 21.99;
					credit = 3 * 10;
				} else if (sku.equals("com.zalvivo.purchase.tier40")) {
					amount = 39.99;
					credit = 6 * 10;
				}
			}
			
			// Credits are added locally first. The server update below runs on an executor, so an
			// error there never reaches this catch.
			SmartToyAccounts.creditsPurchased(credit);
			
			SmartToyApplication.getInstance().runOnExecutor(new Runnable(){
				@Override
				public void run() {
					SmartToyAccounts.updateCreditsOnServer();
				}
			});
			 		
			SmartToyObservationCenter.getInstance().notifyObservers("CreditsPurchased", sku);
			
			// The email needs the store price from the item map, so it is sent only once item data
			// has arrived.
			if (item != null){
				final String uniqueId = ZalvivoInAppManager.uniqueToken();
				SmartToyAccounts.sendConfirmationEmailWithProductInfo(item.getPrice(), credit, amount, uniqueId);
			}
			
			isPurchased = true;
			
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // After success the SKU record is consumed. On failure the award is repeated after a
        // delay, again and again until a call completes without throwing.
        if(isPurchased == true){
        	consumePurchase(sku);
        }else{
        	// Update failed, try again later.
        	rescheduleAwardPurchasedToUser(sku, purchaseToken);
        }
	}
	
	final private void rescheduleAwardPurchasedToUser(final String sku, final String purchaseToken){
		// Posting to the main looper runs each retry on the main thread, whichever thread made the
		// first call.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				awardPurchasedToUser(sku, purchaseToken);
			}
		}, ZalvivoInAppManager.INAPP_RETRY_TIME);
	}
	
	
	public String getPriceOfSKU(String sku){
		// Gives the same localized string whatever SKU is passed.
		return ZalvivoUtil.getLocalizedString(R.string.buy2);
	}
	
	
	// AMAZON - IN-APP LISTENERS
	
	  @Override
    public void onGetUserIdResponseSuccessful(final String userId, final boolean userChanged) {
             // Runs after the user id request from onResume and replays purchases stored in
             // earlier sessions.
             Log.d(TAG, "onGetUserIdResponseSuccessful: " + "update display based on current userId");
             
             // Restore unfulfilled purchases from previous requestIds.
             final Set<String> completedRequestIds = purchaseDataStorage.getAllRequestIds();
             Log.d(TAG, "onGetUserIdResponseSuccessful: (" + completedRequestIds.size() + ") saved requestIds");
             // Records with no stored data are skipped. Records still in the SENT state are
             // skipped too, since no purchase response has come for them yet.
             for (final String requestId : completedRequestIds) {
                 final KindleAppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
                 if (purchaseData == null) {
                     Log.d(TAG, "onGetUserIdResponseSuccessful: " + "could NOT find purchaseData for requestId (" + requestId + "), skipping");
                     continue;
                 }
                 if (purchaseDataStorage.isRequestStateSent(requestId)) {
                     Log.d(TAG, "onGetUserIdResponseSuccessful: " + "have not received purchase response for requestId still in SENT status: requestId (" + requestId + "), skipping");
                     continue;
                 }
                 Log.d(TAG, "onGetUserIdResponseSuccessful: " + "requestId ("+
                                 requestId +") " + purchaseData);
 
                 final String sku = purchaseData.getSKU();
                 /* Restore all purchased and entitled skus. */
                 final KindleAppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);
                 
                 // Only unfulfilled tokens whose SKU record exists are awarded, so a record
                 // already fulfilled here or in onPurchaseResponseSuccess is not credited twice.
                 if (!purchaseData.isPurchaseTokenFulfilled() && skuData != null) {
                     Log.d(TAG, "onGetUserIdResponseSuccessful: "
                                     + "purchaseToken ("
                                     + purchaseData.getPurchaseToken()
                                     + ") was NOT fulfilled, fulfilling purchase now");
                     // Both fulfilled flags are set before awarding, so a retry that is still
                     // pending cannot be started again by a later restore pass.
                     purchaseDataStorage.setPurchaseTokenFulfilled(purchaseData.getPurchaseToken());
                     purchaseDataStorage.setRequestStateFulfilled(requestId);
                     awardPurchasedToUser(sku,purchaseData.getPurchaseToken());
                 }
             }
         }
     

     @Override
     public void onGetUserIdResponseFailed(final String requestId) {
         Log.d(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");
     }

     @Override
     public void onItemDataResponseSuccessfulWithUnavailableSkus(final Set<String> unavailableSkus) {
         // Unavailable SKUs are ignored.
     }

     @Override
     public void onItemDataResponseSuccessful(final Map<String, Item> itemData) {
         // Replaces the whole map with each response, and award reads the price from it.
         _validItemsMap = itemData;
     }

     @Override
     public void onItemDataResponseFailed(final String requestId) {
         Log.d(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
     }

     @Override
     public void onPurchaseResponseSuccess(final String userId, final String sku, final String purchaseToken) {
    
         Log.d(TAG, "onPurchaseResponseSuccess: "
                         + "for userId (" + userId + ") sku (" + sku + ")");

         final KindleAppPurchasingObserver.SKUData skuData = purchaseDataStorage.getSKUData(sku);

         // The record is found through _currentRequestId, not through the callback's token, so it
         // belongs to the latest buyCreditsWithSku call.
         final KindleAppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(_currentRequestId);
         if(!purchaseData.isPurchaseTokenFulfilled() && skuData != null){
	         purchaseDataStorage.setPurchaseTokenFulfilled(purchaseData.getPurchaseToken());
	         purchaseDataStorage.setRequestStateFulfilled(_currentRequestId);
	         // The award uses the token from the callback, while the fulfilled flag was set from
	         // the stored record's token.
	         awardPurchasedToUser(sku,purchaseToken);	
         }
         
     }

     @Override
     public void onPurchaseResponseAlreadyEntitled(final String userId, final String sku) {
         // Already-entitled responses are only logged, and no credits are given.
         Log.d(TAG, "onPurchaseResponseAlreadyEntitled: " + "for userId (" + userId + ") sku (" + sku + ")");
     }

     @Override
     public void onPurchaseResponseInvalidSKU(final String userId, final String sku) {
         Log.d(TAG, "onPurchaseResponseInvalidSKU: " + "for userId (" + userId + ") sku (" + sku + ")");
         // Invalid SKUs and failed purchases both report the failure to accounts and show the same
         // retry alert.
         SmartToyAccounts.packPurchaseFailed();
         ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.pack_purchase), ZalvivoUtil.getLocalizedString(R.string.purchase_retry), null,ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
         
     }

     @Override
     public void onPurchaseResponseFailed(final String requestId, final String sku) {
         Log.d(TAG, "onPurchaseResponseFailed: " + "for requestId (" + requestId + ") sku (" + sku + ")");
         SmartToyAccounts.packPurchaseFailed();
         ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.pack_purchase), ZalvivoUtil.getLocalizedString(R.string.purchase_retry), null,ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
     }

     @Override
     public void onPurchaseUpdatesResponseSuccess(final String userId, final String sku, final String purchaseToken) {
         // Purchase update responses, including revoked SKUs and failures, are only logged.
         Log.d(TAG, "onPurchaseUpdatesResponseSuccess: " + "for userId ("
                         + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
     }

     @Override
     public void onPurchaseUpdatesResponseSuccessRevokedSku(final String userId, final String revokedSku) {
         Log.d(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: " + "for userId ("
                         + userId + ")");
     }

     @Override
     public void onPurchaseUpdatesResponseFailed(final String requestId) {
         Log.d(TAG, "onPurchaseUpdatesResponseFailed: " + "for requestId (" + requestId + ")");
     }

}
