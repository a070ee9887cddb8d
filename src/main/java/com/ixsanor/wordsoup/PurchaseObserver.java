package com.ixsanor.wordsoup;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing results that ResponseHandler passes on. Every callback runs on the
 * observer's Handler, so a subclass may touch the activity's views.
 */
public abstract class PurchaseObserver
{
    protected final Activity activity;
    /**
     * Every callback runs on this handler's thread, in the order it was posted.
     */
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler)
    {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * ResponseHandler always passes a quantity of 1.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    /**
     * This is package-private. ResponseHandler calls it to run each callback on the observer's
     * thread.
     */
    void post(Runnable runnable)
    {
        handler.post(runnable);
    }
}
