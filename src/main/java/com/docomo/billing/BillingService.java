package com.docomo.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.docomo.billing.Consts.ResponseCode;

import java.util.LinkedList;

/**
 * Client of the Market in-app billing service (version 2 protocol). Requests wait until the
 * service is bound; answers go to the observer registered with ResponseHandler. When the service
 * cannot be reached, billing is reported as not supported and purchase requests as
 * RESULT_SERVICE_UNAVAILABLE.
 *
 * The service reports finished purchases later through signed broadcasts; those are not received
 * here, so this client never reports a purchase as PURCHASED.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final int API_VERSION = 1;

	private Context mContext;
	private IBinder mService;
	private boolean mBound = false;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	public BillingService() {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	abstract class BillingRequest {
		/** Runs the request now or once the service is bound. False if the service cannot be bound. */
		boolean runRequest() {
			if (mService != null) {
				run();
				return true;
			}
			if (!mBound && !bindToMarketBillingService())
				return false;
			mPendingRequests.add(this);
			return true;
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		abstract void run();

		/** Reports that the service was bound but cannot be used. */
		abstract void serviceUnavailable();
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		void run() {
			Bundle response = sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			ResponseHandler.checkBillingSupportedResponse(response != null && responseCode(response) == ResponseCode.RESULT_OK);
		}

		@Override
		void serviceUnavailable() {
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void run() {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = sendBillingRequest(request);
			PendingIntent pendingIntent = response == null ? null
					: (PendingIntent) response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				ResponseHandler.responseCodeReceived(this, response == null ? ResponseCode.RESULT_SERVICE_UNAVAILABLE : responseCode(response));
				return;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
		}

		@Override
		void serviceUnavailable() {
			ResponseHandler.responseCodeReceived(this, ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	/** A request to restore earlier purchases; this client sends none. */
	public class RestoreTransactions {
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/** False when the billing service cannot be bound. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public void unbind() {
		if (mBound) {
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Billing service was not bound.");
			}
		}
		mBound = false;
		mService = null;
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		intent.setPackage(Consts.MARKET_PACKAGE);
		try {
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mBound = false;
		}
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = service;
		while (!mPendingRequests.isEmpty()) {
			BillingRequest request = mPendingRequests.removeFirst();
			if (service != null)
				request.run();
			else
				request.serviceUnavailable();
		}
		if (service == null)
			unbind();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** One call of the service's sendBillingRequest; null when the call fails. */
	private Bundle sendBillingRequest(Bundle request) {
		IBinder service = mService;
		if (service == null)
			return null;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(Consts.MARKET_BILLING_INTERFACE);
			data.writeInt(1);
			request.writeToParcel(data, 0);
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} catch (RemoteException | RuntimeException e) {
			Log.w(TAG, "billing service call failed", e);
			return null;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	private static ResponseCode responseCode(Bundle response) {
		return ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
	}
}
