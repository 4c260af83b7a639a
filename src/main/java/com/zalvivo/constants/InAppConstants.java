/*
 * Declares in-app purchase constants: status codes, product SKUs, error keys and display messages
 * for billing responses, storage key names, and store service settings. As interface fields they
 * are all implicitly public static final. The nested enum maps the four tier SKUs to quantities
 * and offers lookup by SKU string and the full SKU set.
 */
package com.zalvivo.constants;

import java.util.HashSet;
import java.util.Set;

public interface InAppConstants {

    /**
     * Stored purchase states: 0 means bought but not yet awarded, 1 means awarded.
     */
    int INAPP_STATUS_PURCHASED_NOT_AWARDED = 0;
    int INAPP_STATUS_PURCHASED_SUCCESSFULLY_AWARDED = 1;

    String SKU_CONTENT_PACK = "com.zalvivo.purchase.contentpack";
    String SKU_TIER3 = "com.zalvivo.purchase.tier3";
    String SKU_TIER13 = "com.zalvivo.purchase.tier13";
    String SKU_TIER22 = "com.zalvivo.purchase.tier22";
    String SKU_TIER40 = "com.zalvivo.purchase.tier40";

    String SKU_Unlock_All_Packs = "com.zalvivo.purchase.unlockall";

    /**
     * Error keys whose value is the same as the constant's own name.
     */
    String iabhelper_not_setup = "iabhelper_not_setup";
    String iabhelper_remote_exception = "iabhelper_remote_exception";
    String iabhelper_bad_response = "iabhelper_bad_response";
    String iabhelper_verification_failed = "iabhelper_verification_failed";
    String iabhelper_send_intent_failed = "iabhelper_send_intent_failed";
    String iabhelper_user_cancelled = "iabhelper_user_cancelled";
    String iabhelper_unknown_purchase_response = "iabhelper_unknown_purchase_response";
    String iabhelper_missing_token = "iabhelper_missing_token";
    String iabhelper_unknown_error = "iabhelper_unknown_error";
    String iabhelper_error_base = "iabhelper_error_base";

    /**
     * Messages for display to the user; the already-owned case is worded as a purchase in
     * progress.
     */
    String billing_response_billing_unavailable = "Unable to perform purchase!";
    String billing_response_developer_error = "There is some developer error, unable to continue!";
    String billing_response_error = "Error occured during purchase!";
    String billing_response_item_already_owned = "Purchase for this item is in progress!";
    String billing_response_item_not_owned = "This item is not owned!";
    String billing_response_item_unavailable = "Invalid item, unable to purchase!";
    String billing_response_user_canceled = "Purchase is cancelled!";
    String iabhelper_async_operation_failed = "iabhelper_async_operation_failed";
    String iabhelper_unexpected_bundle_type = "iabhelper_unexpected_bundle_type";

    String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * IATS_TOKEN holds the plural "tokens", so code must use the constant rather than spelling the
     * key as token.
     */
    String IATS_ENTRIES_KEY = "IATS_ENTRIES_KEY";
    String IATS_SKU = "sku";
    String IATS_STATUS = "status";
    String IATS_TOKEN = "tokens";
    String IATS_ORDER_ID = "order_id";

    String NOOK_ALLPACK_SERVICE_ID = "YOUR_NOOK_SERVICE_ID";
    String NOOK_ALLPACK_SERVICE_INAPP_SECRET = "YOUR_NOOK_INAPP_SECRET";
    String NOOK_ALLPACK_PRODUCT_NAME = "Zalvivo All Packs";
    String NOOK_PACK_SERVICE_ID = "YOUR_NOOK_SERVICE_ID";
    String NOOK_PACK_SERVICE_INAPP_SECRET = "YOUR_NOOK_INAPP_SECRET";
    String NOOK_PACK_PRODUCT_NAME = "Zalvivo Content Pack";

    String NOOK_DATA_UPDATED = "com.zalvivo.zalvivo.intents.DATA_UPDATED";


    String SKU_SHELLS_10 = "com.zalvivo.purchase.shells10";
    String SKU_COINS_1000 = "com.zalvivo.purchase.coins1000";
    String SKU_COINS_5000 = "com.zalvivo.purchase.coins5000";
    String SKU_COINS_25000 = "com.zalvivo.purchase.coins25000";

    /**
     * Pairs each of the four tier SKUs with a quantity of 1; the content pack, unlock-all, shells
     * and coins SKUs are not included.
     */
    enum ZalvivoKindleSku {
        KINDLE_SKU_TIER3(SKU_TIER3, 1),
        KINDLE_SKU_TIER13(SKU_TIER13, 1),
        KINDLE_SKU_TIER22(SKU_TIER22, 1),
        KINDLE_SKU_TIER40(SKU_TIER40, 1);

        private String sku;
        private int quantity;
        /**
         * Filled by the static block, which in an enum runs after all four constants exist, so
         * getSku can be called there.
         */
        private static Set<String> SKUS = new HashSet<String>();

        static {
            SKUS.add(KINDLE_SKU_TIER3.getSku());
            SKUS.add(KINDLE_SKU_TIER13.getSku());
            SKUS.add(KINDLE_SKU_TIER22.getSku());
            SKUS.add(KINDLE_SKU_TIER40.getSku());
        }

        ZalvivoKindleSku(String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }

        /**
         * Calls equals on each stored SKU rather than on the argument, so a null or unknown SKU
         * returns null instead of throwing.
         */
        public static ZalvivoKindleSku valueForSKU(String sku) {
            if (KINDLE_SKU_TIER3.getSku().equals(sku)) return KINDLE_SKU_TIER3;
            if (KINDLE_SKU_TIER13.getSku().equals(sku)) return KINDLE_SKU_TIER13;
            if (KINDLE_SKU_TIER22.getSku().equals(sku)) return KINDLE_SKU_TIER22;
            if (KINDLE_SKU_TIER40.getSku().equals(sku)) return KINDLE_SKU_TIER40;
            return null;
        }

        public String getSku() {
            return sku;
        }

        public int getQuantity() {
            return quantity;
        }

        /**
         * Returns the same HashSet on every call, not a copy, so a change made by one caller is
         * seen by all others.
         */
        public static Set<String> getAll() {
            return SKUS;
        }
    }
}
