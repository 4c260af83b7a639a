/*
 * Turns the Amazon store's callbacks into stored purchase state and listener calls. The store
 * calls the three on...Response methods; each checks the status, updates PurchaseDataStorage where
 * a purchase is involved, then forwards to the listener given to setListener. PurchaseDataStorage
 * keeps each request as a JSON string under "request-" plus its id, the set of known ids under one
 * key, and each SKU's count under "sku-" plus the SKU, all in one private SharedPreferences file.
 * Writes go through apply, so later reads see them at once while the disk write happens in the
 * background.
 */
package com.zenrevik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives the Amazon store's answers, keeps the purchase requests and bought quantities in
 * PurchaseDataStorage and tells the listener. A request that did not end in a purchase is
 * dropped from the storage, so only a successful purchase can ever be restored.
 */
public class KindleAppPurchasingObserver implements PurchasingObserver {
	private static final String TAG = "KindleObserver";

	private final PurchaseDataStorage storage;
	/**
	 * Null until setListener; user-id and item-data answers are dropped while it is null, but
	 * purchase answers still update the storage.
	 */
	private KindleAppPurchasingObserverListener listener;

	public KindleAppPurchasingObserver(Activity activity, PurchaseDataStorage storage) {
		this.storage = storage;
	}

	public void setListener(KindleAppPurchasingObserverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		// Without a listener the answer is ignored entirely, so the stored user id is not updated
		// either.
		if (listener == null)
			return;
		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			// Runs before the listener call so the listener learns whether this account differs
			// from the one stored last.
			boolean userChanged = storage.setUserId(response.getUserId());
			listener.onGetUserIdResponseSuccessful(response.getUserId(), userChanged);
		} else {
			listener.onGetUserIdResponseFailed(response.getRequestId());
		}
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		if (listener == null)
			return;
		switch (response.getItemDataRequestStatus()) {
		// Partial success: the listener first hears which SKUs are unavailable, then gets the item
		// data for the rest through the same call a full success makes.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
			listener.onItemDataResponseSuccessful(response.getItemData());
			break;
		case SUCCESSFUL:
			listener.onItemDataResponseSuccessful(response.getItemData());
			break;
		// Any other status ends in onItemDataResponseFailed with the request id.
		default:
			listener.onItemDataResponseFailed(response.getRequestId());
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String requestId = response.getRequestId();
		String sku = response.getSku();
		// Storage is updated whether or not a listener is set, so a purchase answered while none
		// is attached is still recorded.
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			// Reuses the entry made by newPurchaseData if the request was registered; otherwise a
			// fresh one is made so the purchase is recorded anyway.
			PurchaseData data = storage.getPurchaseData(requestId);
			if (data == null)
				data = new PurchaseData(requestId);
			data.sku = sku;
			data.purchaseToken = response.getPurchaseToken();
			data.requestState = RequestState.RECEIVED;
			storage.savePurchaseData(data);
			SKUData skuData = storage.getSKUData(sku);
			// The count starts at 0 for a SKU never seen, so its first purchase stores 1 and a
			// second purchase stores 2.
			if (skuData == null)
				skuData = new SKUData(sku, 0);
			skuData.quantity++;
			storage.saveSKUData(skuData);
			if (listener != null)
				listener.onPurchaseResponseSuccess(response.getUserId(), sku, response.getPurchaseToken());
			return;
		}
		// Any non-successful status deletes the request's entry and its id from the id set; the
		// SKU count is left unchanged.
		storage.removePurchaseData(requestId);
		if (listener == null)
			return;
		switch (response.getPurchaseRequestStatus()) {
		case ALREADY_ENTITLED:
			listener.onPurchaseResponseAlreadyEntitled(response.getUserId(), sku);
			break;
		case INVALID_SKU:
			listener.onPurchaseResponseInvalidSKU(response.getUserId(), sku);
			break;
		default:
			listener.onPurchaseResponseFailed(requestId, sku);
			break;
		}
	}

	/**
	 * SENT when created, RECEIVED once the store reports a successful purchase, FULFILLED after
	 * setRequestStateFulfilled.
	 */
	public enum RequestState { SENT, RECEIVED, FULFILLED }

	/** One purchase request: its state and, once bought, the SKU and the store's purchase token. */
	public static class PurchaseData {
		private final String requestId;
		private RequestState requestState = RequestState.SENT;
		private String sku;
		private String purchaseToken;
		/**
		 * Set by setPurchaseTokenFulfilled, independently of requestState.
		 */
		private boolean purchaseTokenFulfilled;

		PurchaseData(String requestId) {
			this.requestId = requestId;
		}

		public RequestState getRequestState() { return requestState; }
		public String getSKU() { return sku; }
		public String getPurchaseToken() { return purchaseToken; }
		public boolean isPurchaseTokenFulfilled() { return purchaseTokenFulfilled; }

		@Override
		public String toString() {
			return "PurchaseData [requestId=" + requestId + ", state=" + requestState + ", sku=" + sku
					+ ", purchaseToken=" + purchaseToken + ", fulfilled=" + purchaseTokenFulfilled + "]";
		}
	}

	/** How many of a consumable SKU were bought and not yet consumed. */
	public static class SKUData {
		private final String sku;
		private int quantity;

		SKUData(String sku, int quantity) {
			this.sku = sku;
			this.quantity = quantity;
		}

		public void consume(int count) {
			// Clamps at zero: consuming 3 from a quantity of 2 leaves 0, not -1.
			quantity = Math.max(0, quantity - count);
		}
	}

	/** Keeps purchase requests and SKU quantities in the app's SharedPreferences. */
	public static class PurchaseDataStorage {
		/**
		 * Key of the string set listing every stored request id, used to find all entries when
		 * searching by token.
		 */
		private static final String REQUEST_IDS = "requestIds";
		private static final String USER_ID = "userId";
		private final SharedPreferences prefs;

		public PurchaseDataStorage(Activity activity) {
			prefs = activity.getSharedPreferences("KindleAppPurchases", Context.MODE_PRIVATE);
		}

		/** Stores the current Amazon user; true if it differs from the one stored before. */
		boolean setUserId(String userId) {
			String previous = prefs.getString(USER_ID, null);
			prefs.edit().putString(USER_ID, userId).apply();
			// A first stored id counts as a change unless the new one is null too; with "a"
			// stored, "a" gives false and "b" gives true.
			return previous == null ? userId != null : !previous.equals(userId);
		}

		public Set<String> getAllRequestIds() {
			// Copied because the set returned by getStringSet must not be modified; callers change
			// the copy and write it back.
			return new HashSet<String>(prefs.getStringSet(REQUEST_IDS, new HashSet<String>()));
		}

		public PurchaseData newPurchaseData(String requestId) {
			PurchaseData data = new PurchaseData(requestId);
			// Persisted at once, so the request sits in the id set in SENT state before the store
			// answers.
			savePurchaseData(data);
			return data;
		}

		public PurchaseData getPurchaseData(String requestId) {
			// A null id or a missing key yields null, as does an unreadable entry below.
			String json = requestId == null ? null : prefs.getString("request-" + requestId, null);
			if (json == null)
				return null;
			try {
				JSONObject o = new JSONObject(json);
				PurchaseData data = new PurchaseData(requestId);
				// valueOf throws IllegalArgumentException for an unknown state name, caught below
				// together with the JSON errors.
				data.requestState = RequestState.valueOf(o.getString("state"));
				data.sku = o.has("sku") ? o.getString("sku") : null;
				data.purchaseToken = o.has("token") ? o.getString("token") : null;
				// optBoolean gives false when the key is absent.
				data.purchaseTokenFulfilled = o.optBoolean("fulfilled");
				return data;
			} catch (JSONException | IllegalArgumentException e) {
				Log.e(TAG, "unreadable purchase data for " + requestId, e);
				return null;
			}
		}

		void savePurchaseData(PurchaseData data) {
			try {
				JSONObject o = new JSONObject();
				o.put("state", data.requestState.name());
				// putOpt skips null values, so a SENT entry has no sku or token keys and
				// getPurchaseData reads them back as null.
				o.putOpt("sku", data.sku);
				o.putOpt("token", data.purchaseToken);
				o.put("fulfilled", data.purchaseTokenFulfilled);
				Set<String> ids = getAllRequestIds();
				ids.add(data.requestId);
				// The entry and the updated id set go into one editor, so they are applied
				// together.
				prefs.edit().putString("request-" + data.requestId, o.toString()).putStringSet(REQUEST_IDS, ids).apply();
			} catch (JSONException e) {
				Log.e(TAG, "cannot store purchase data for " + data.requestId, e);
			}
		}

		void removePurchaseData(String requestId) {
			Set<String> ids = getAllRequestIds();
			ids.remove(requestId);
			prefs.edit().remove("request-" + requestId).putStringSet(REQUEST_IDS, ids).apply();
		}

		public boolean isRequestStateSent(String requestId) {
			PurchaseData data = getPurchaseData(requestId);
			return data != null && data.requestState == RequestState.SENT;
		}

		public void setRequestStateFulfilled(String requestId) {
			PurchaseData data = getPurchaseData(requestId);
			if (data != null) {
				data.requestState = RequestState.FULFILLED;
				savePurchaseData(data);
			}
		}

		/** Marks every request that carries this purchase token as fulfilled. */
		public void setPurchaseTokenFulfilled(String purchaseToken) {
			if (purchaseToken == null)
				return;
			// Entries are keyed by request id, not token, so every stored request is loaded and
			// each match rewritten.
			for (String requestId : getAllRequestIds()) {
				PurchaseData data = getPurchaseData(requestId);
				if (data != null && purchaseToken.equals(data.purchaseToken)) {
					data.purchaseTokenFulfilled = true;
					savePurchaseData(data);
				}
			}
		}

		public SKUData getSKUData(String sku) {
			// contains tells a SKU never bought (null) from one stored with quantity 0.
			if (sku == null || !prefs.contains("sku-" + sku))
				return null;
			return new SKUData(sku, prefs.getInt("sku-" + sku, 0));
		}

		public void saveSKUData(SKUData skuData) {
			prefs.edit().putInt("sku-" + skuData.sku, skuData.quantity).apply();
		}
	}
}
