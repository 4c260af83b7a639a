/*
 * Wraps a billing response code together with a readable message, and offers checks and a mapping
 * from the code to text for display. The message is built once in the constructor from
 * IabHelper.getResponseDesc, and every getter reads the stored code or message.
 */
package com.albeVia.util;

public class IabResult {
	int mResponse;
    String mMessage;
    
    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or blank message keeps only the description; any other message gets the
        // description appended, so "Timeout" becomes "Timeout (response: " plus the description
        // plus ")".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only code 0 is success, so the negative helper codes and every positive billing code count
     * as failures.
     */
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
    public boolean isNotOwned(){ return mResponse == 8; }
    public boolean isCancelled(){ return mResponse == -1005; }
    /**
     * The text is chosen from this object's own code. Negative helper codes give key-like strings,
     * and the listed positive codes give sentences. Codes with no case, such as 0 or 2, fall to
     * the generic default.
     */
    public String getCorrespondingErrorMessage(IabResult result){
    	String errorMessage = "Error occured during purchase!";
    	switch (mResponse) {
		// Helper error codes
		case -1011: errorMessage = "iabhelper_unexpected_bundle_type";
			break;
		case -1010: errorMessage = "iabhelper_async_operation_failed";
			break;
		case -1009: errorMessage = "iabhelper_not_setup";
			break;
		case -1008: errorMessage = "iabhelper_unknown_error";
			break;
		case -1007: errorMessage = "iabhelper_missing_token";
			break;
		case -1006: errorMessage = "iabhelper_unknown_purchase_response";
			break;
		case -1005: errorMessage = "iabhelper_user_cancelled";
			break;
		case -1004: errorMessage = "iabhelper_send_intent_failed";
			break;
		case -1003: errorMessage = "iabhelper_verification_failed";
			break;
		case -1002: errorMessage = "iabhelper_bad_response";
			break;
		case -1001: errorMessage = "iabhelper_remote_exception";
			break;
		case -1000: errorMessage = "iabhelper_error_base";
			break;

		// Billing response codes
		case 1 : errorMessage = "Purchase is cancelled!";
			break;
		case 3 : errorMessage = "Unable to perform purchase!";
			break;
		case 4 : errorMessage = "Invalid item, unable to purchase!";
			break;
		case 5 : errorMessage = "There is some developer error, unable to continue!";
			break;
		case 6 : errorMessage = "Error occured during purchase!";
			break;
		case 7 : errorMessage = "Purchase for this item is in progress!";
			break;
		case 8 : errorMessage = "This item is not owned!";
			break;
			
		default: errorMessage = "Error occured during purchase!";
			break;
		}
    	
    	return errorMessage;
	}
}
