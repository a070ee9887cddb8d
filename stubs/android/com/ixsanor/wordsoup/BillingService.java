package com.ixsanor.wordsoup;

import android.content.Context;

/**
 * Stand-in for the in-app billing service of the app store, which can't be had here. Billing is
 * reported supported, but every purchase request is answered unpaid (RESULT_SERVICE_UNAVAILABLE),
 * so no coins are credited. Only a test's own call to reportPurchase makes it report a purchase.
 */
public class BillingService
{
    private Context context;

    /** A purchase request as the observer receives it. */
    public class RequestPurchase
    {
        public final String productId;
        public final String developerPayload;

        RequestPurchase(String productId, String developerPayload)
        {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }
    }

    /** A restore request; this stand-in never sends one. */
    public class RestoreTransactions
    {
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public boolean checkBillingSupported()
    {
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload)
    {
        // This is answered within this call; the real service gets the store's answer later.
        ResponseHandler.responseCodeReceived(context, new RequestPurchase(productId, developerPayload),
                Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        return true;
    }

    /** For tests only: reports that the store charged for productId. */
    public void reportPurchase(String productId)
    {
        ResponseHandler.purchaseResponse(context, Consts.PurchaseState.PURCHASED,
                context.getPackageName() + "." + productId, System.currentTimeMillis(), null);
    }

    public void unbind()
    {
    }
}
