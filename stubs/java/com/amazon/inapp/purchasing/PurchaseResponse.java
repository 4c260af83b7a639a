/*
 * Stand-in for PurchaseResponse of Amazon In-App Purchasing (v1). The receipt is reduced to the
 * SKU and purchase token it carries.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus status;
	private final String sku;
	private final String purchaseToken;

	public PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, String sku, String purchaseToken) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getRequestId() { return requestId; }
	public String getUserId() { return userId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return status; }
	public String getSku() { return sku; }
	public String getPurchaseToken() { return purchaseToken; }
}
