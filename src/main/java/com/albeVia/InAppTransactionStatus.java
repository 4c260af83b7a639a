/*
 * Holds one purchase's order id, token, SKU and award status (0 pending, 1 awarded in
 * InAppBillingPurchase), and converts it to and from a JSONObject with the keys order_id, tokens,
 * sku and status.
 */
package com.albeVia;

import org.json.JSONObject;

public class InAppTransactionStatus
{
    private int status;
    private String sku;
    private String token;
    private String orderId;

    public InAppTransactionStatus(String orderId, String token, String sku, int status) {
        this.token = token;
        this.sku = sku;
        this.status = status;
        this.orderId=orderId;
    }
    
    /**
     * Errors are swallowed. Keys are read in the order tokens, sku, status, order_id, so fields
     * before a missing key stay set and later ones keep null or 0.
     */
    public InAppTransactionStatus(JSONObject jsonObj) {
        try {
            token = jsonObj.getString("tokens");
            sku = jsonObj.getString("sku");
            status = jsonObj.getInt("status");
            orderId = jsonObj.getString("order_id");
		} catch (Exception e) {
		}
	}

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getSku()
    {
        return sku;
    }

    public String getToken()
    {
        return token;
    }
    
    public String getOrderId() {
		return orderId;
	}
    
    /**
     * Uses the same keys the JSON constructor reads, so its output can be read back by that
     * constructor.
     */
    public JSONObject getJsonObject() {
        JSONObject obj = new JSONObject();
        try {
			obj.put("order_id", getOrderId());
			obj.put("status", getStatus());
			obj.put("tokens", getToken());
			obj.put("sku", getSku());
		} catch (Exception e) {
		}
        
        return obj;
    }
}
