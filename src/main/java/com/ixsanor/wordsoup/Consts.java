package com.ixsanor.wordsoup;

/**
 * Values shared by the billing service, the response handler and the purchase observers.
 */
public class Consts
{
    /**
     * State of an item after a purchase request.
     */
    public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

    /**
     * Answer of the store to a billing request.
     */
    public enum ResponseCode
    {
        /**
         * These are the codes that reach observers through onRequestPurchaseResponse and
         * onRestoreTransactionsResponse.
         */
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
