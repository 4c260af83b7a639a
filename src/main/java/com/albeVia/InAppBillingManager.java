/*
 * Runs in-app billing through one lazily created instance: processAllInApps sets up IabHelper,
 * queries four tier SKUs, keeps the returned inventory for price lookups and then reconciles owned
 * purchases with a JSON map of transaction statuses saved under "IATS_ENTRIES_KEY". Purchase flows
 * get increasing request codes and wait in a map until handleActivityResult removes and forwards
 * the matching result. Reconciliation gathers the content-pack purchase, adds saved entries for
 * unsaved order IDs and deletes saved entries no longer owned. On success each gathered purchase
 * is awarded; on failure the whole sync is posted again on the main looper after INAPP_RETRY_TIME.
 */
package com.albeVia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.albeVia.util.IabHelper;
import com.albeVia.util.IabResult;
import com.albeVia.util.Inventory;
import com.albeVia.util.Purchase;
import com.albeVia.util.SkuDetails;
import com.draletix.SmartToyUserDefaults;
import com.zalvivo.managers.ZalvivoInAppManager;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.utils.ZalvivoUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingManager
{
	private static InAppBillingManager manager = null;
	/**
	 * Static counter handed out by getRequestCode, so codes begin at 10001 and rise by one per
	 * launched purchase.
	 */
	private static int requestCodes = 10001;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, InAppBillingPurchase> handleActivityResponseMap = new HashMap<Integer, InAppBillingPurchase>();
    /**
     * Holds the value startSetup returned, before its listener has run.
     */
    private boolean newApiSupported = false;
	private static IabHelper mHelper;
    /**
     * Stays null until an inventory query succeeds, so the price lookups return null before then.
     */
    private Inventory _validProducts;
	private InAppBillingManager()
	{
	}
	Stack<Purchase> stackSku;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static InAppBillingManager getInstance()
	{
		if (manager == null)
		{
			manager = new InAppBillingManager();
		}

		return manager;
	}

	public boolean isNewApiSupported()
	{
		return newApiSupported;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Removing the entry means each request code is handled once; the code must be one
		// registered by a launchPurchaseFlow call, since the removed value is used directly.
		InAppBillingPurchase iabPurchase = handleActivityResponseMap.remove(requestCode);
		return iabPurchase.handleActivityResult(requestCode, resultCode, data);
	}

	public void launchPurchaseFlow(String bundleID)
	{
		InAppBillingPurchase iabPurchase = new InAppBillingPurchase(bundleID);
		int requestCode = getRequestCode();
		iabPurchase.launchPurchaseFlow(requestCode);
		// The purchase is registered only after its flow has been launched with that code.
		handleActivityResponseMap.put(requestCode, iabPurchase);

	}

	public void launchPurchaseFlow(String bundleID, String packID)
	{
		InAppBillingPurchase iabPurchase = new InAppBillingPurchase(bundleID);
		int requestCode = getRequestCode();
		iabPurchase.launchPurchaseFlow(requestCode, packID);
		handleActivityResponseMap.put(requestCode, iabPurchase);
	}


    public void processAllInApps() {

        mHelper = new IabHelper(ZalvivoActivity.getInstance(),
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Only the setup result is synchronous; the SKU query and sync run later inside the
        // listeners.
        newApiSupported = mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    ArrayList<String> skus = new ArrayList<String>();
                    skus.add("com.zalvivo.purchase.tier3");
                    skus.add("com.zalvivo.purchase.tier13");
                    skus.add("com.zalvivo.purchase.tier22");
                    skus.add("com.zalvivo.purchase.tier40");
                    mHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                // handle error
                                showErrorDialog(result.getMessage());
                                return;
                            }
                            // Inventory is stored before syncing, so price lookups work even while
                            // the sync keeps retrying.
                            setValidSkuDetails(inventory);
                            trySyncingSavedTransactionStatuses(inventory);
                        }
                    });
                }
            }
        });


    }
    private void setValidSkuDetails(Inventory inventory){
        _validProducts=inventory;
    }
    /**
     * Returns null when no inventory is loaded yet or the inventory has no details for that ID.
     */
    public String productPriceForProductID(String productID){
        if(_validProducts!=null){
            SkuDetails detail=_validProducts.getSkuDetails(productID);
            if(detail!=null){
                return detail.getPrice();
            }
        }
        return null;
    }
    public SkuDetails skuDetailForProductID(String productID){
        if (_validProducts!=null){
            return _validProducts.getSkuDetails(productID);
        } else {
            return null;
        }
    }

    private void trySyncingSavedTransactionStatuses(final Inventory inventory){
        // Uses the same singleton's methods; the stack holds at most the content-pack purchase.
        Stack<Purchase> stackSku =InAppBillingManager.getInstance().getSkusNotConsumed(inventory);
        if(InAppBillingManager.getInstance().syncSavedTransactionStatuses(inventory,stackSku)){
            if(stackSku.size() > 0) {
                // Size is read once because pop shrinks the stack; with one item the loop pops and
                // awards it once.
                int l=stackSku.size();
                for(int i=0;i<l;i++) {
                    final Purchase purchase=stackSku.pop();
                    InAppBillingPurchase iabPurchase = new InAppBillingPurchase(purchase.getSku());
                    iabPurchase.awardPurchasedToUser(purchase);
                }
            }
        } else {
            // Retries with the same inventory object and has no retry limit, so it repeats until
            // the sync reports success.
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trySyncingSavedTransactionStatuses(inventory);
                }
            }, ZalvivoInAppManager.INAPP_RETRY_TIME);
        }
    }

    /**
     * Returns false at the first failed write, and entries written before that point stay saved.
     */
    public boolean syncSavedTransactionStatuses(Inventory inventory,Stack<Purchase> serverItems){
        boolean result=false;
        final Stack<InAppTransactionStatus> savedItems=new Stack<InAppTransactionStatus>();
        HashMap<String, String> savedStatuses=getPendingInAppSkusWithStatus();
        if (savedStatuses!=null) {
            // Entries whose JSON fails to parse are skipped, so a server purchase with that order
            // ID is treated as unsaved and written again.
            Iterator<?> keys = savedStatuses.keySet().iterator();
            while (keys.hasNext()) {
                try {
                    String key = (String) keys.next();
                    JSONObject jsonObj = new JSONObject(savedStatuses.get(key));
                    InAppTransactionStatus tranStatus= new InAppTransactionStatus(jsonObj);

                    savedItems.push(tranStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // find missed items from saved ordersIDs
        for (int i = 0;i < serverItems.size();i++) {
            boolean found=false;
            for (InAppTransactionStatus tranStatus : savedItems) {
                if (tranStatus.getOrderId().equals(serverItems.get(i).getOrderId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A new entry takes the purchase's order ID, token and SKU with status 1.
                InAppTransactionStatus transStatus=new InAppTransactionStatus(serverItems.get(i).getOrderId(), serverItems.get(i).getToken(), serverItems.get(i).getSku(),1);
                boolean status=insertOrUpdateInAppTransactionStatus(transStatus);
                if (status==false)
                    return false;
            }
        }

        // find obsolete entries from purchases success log
        for (InAppTransactionStatus tranStatus : savedItems) {
            boolean found=false;
            for (int i = 0;i < serverItems.size();i++){
                if (tranStatus.getOrderId().equals(serverItems.get(i).getOrderId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // deleteInAppTransactionStatus returns true in every path, so this check does not
                // end the loop.
                boolean status=deleteInAppTransactionStatus(tranStatus.getOrderId());
                if (status==false){
                    result=false;
                    return result;
                }
            }
        }
        result=true;
        return result;
    }

    public HashMap<String, String> getPendingInAppSkusWithStatus(){
        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
        // Every caller in this class treats a null map as having no entries.
        HashMap<String, String> inappStatusObjects = (HashMap<String, String>) SmartToyUserDefaults.getObjectValueForType("IATS_ENTRIES_KEY", type);
        return inappStatusObjects;
    }

    /**
     * Returns null when no map is stored, the order ID has no entry, or its JSON cannot be parsed.
     */
    public InAppTransactionStatus getPendingInAppSkusWithStatus(String orderId){
        InAppTransactionStatus transStatus = null;
        HashMap<String, String> inappStatusObjects=getPendingInAppSkusWithStatus();
        if (inappStatusObjects!=null) {
            try {
                String jObj=inappStatusObjects.get(orderId);
                if (jObj!=null) {
                    transStatus= new InAppTransactionStatus(new JSONObject(jObj));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return transStatus;
    }

    /**
     * Reads the whole map, adds or overwrites the entry keyed by order ID, then writes the whole
     * map back; returns false if the status gives no JSON or the write throws.
     */
    public boolean insertOrUpdateInAppTransactionStatus(InAppTransactionStatus status){
        boolean result=false;
        HashMap<String, String> inappStatusObjects = getPendingInAppSkusWithStatus();
        if (inappStatusObjects==null){
            inappStatusObjects = new HashMap<String, String>();
        }
        JSONObject statusJSONObj = status.getJsonObject();
        if (statusJSONObj!=null) {
            try {
                inappStatusObjects.put(status.getOrderId(),statusJSONObj.toString());
                Type type=new TypeToken<HashMap<String,String>>(){}.getType();
                SmartToyUserDefaults.setObjectValue("IATS_ENTRIES_KEY", inappStatusObjects,type);
                SmartToyUserDefaults.synchronize();
                result=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * With no stored map nothing is written, yet the method still reports success.
     */
    public boolean deleteInAppTransactionStatus(String orderID){
        boolean result=false;
        HashMap<String, String> inappStatusObjects = getPendingInAppSkusWithStatus();
        if (inappStatusObjects!=null) {
            inappStatusObjects.remove(orderID);
            Type type=new TypeToken<HashMap<String,String>>(){}.getType();
            SmartToyUserDefaults.setObjectValue("IATS_ENTRIES_KEY", inappStatusObjects, type);
            SmartToyUserDefaults.synchronize();
        }
        result=true;
        return result;
    }

    /**
     * Only the content-pack SKU is checked, so the stack has zero or one purchase.
     */
    public Stack<Purchase> getSkusNotConsumed(Inventory inventory){
        Stack<Purchase> skus = new Stack<Purchase>();
        String bundleID="com.zalvivo.purchase.contentpack";
        if (inventory.hasPurchase(bundleID)) {
            skus.push(inventory.getPurchase(bundleID));
        }

        return skus;
    }
    private void showErrorDialog(String errorMsg) {

    }
	public int getRequestCode()
	{
		// Post-increment: the first call returns 10001 and leaves 10002 for the next.
		int returnValue = requestCodes;
		requestCodes++;
		return returnValue;
	}

	public boolean isRequestCodeOfPendingTransaction(int requestCode)
	{
		// True from a launchPurchaseFlow call until handleActivityResult consumes that code.
		return handleActivityResponseMap.keySet().contains(requestCode);
	}
	
    public static void alert(String message)
    {
        // Builds the dialog on the shared ZalvivoActivity instance; Android requires it to be
        // shown from the UI thread.
        AlertDialog.Builder bld = new AlertDialog.Builder(ZalvivoActivity.getInstance());
        bld.setMessage(message);
        bld.setNeutralButton(ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
        bld.create().show();
    }

    public void disposeHelper(){
        // The helper exists only after processAllInApps has run, hence the null check.
        if(mHelper !=null){
            mHelper.dispose();
        }
    }
}
