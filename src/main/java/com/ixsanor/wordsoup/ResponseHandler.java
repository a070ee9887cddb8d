/*
 * Holds one static observer. register replaces any earlier one, and unregister clears it only for
 * the same instance, so an old screen that unregisters late cannot drop a newer one. Each result
 * is handed to the observer's own Handler via post.
 */
package com.ixsanor.wordsoup;

import android.content.Context;

/**
 * Passes billing results from BillingService to the one registered PurchaseObserver. A purchase
 * is first stored as pending coins, so it is credited by MainMenu even when no observer is
 * registered at the time.
 */
public class ResponseHandler
{
    private static PurchaseObserver purchaseObserver;

    public static synchronized void register(PurchaseObserver observer)
    {
        purchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer)
    {
        if (purchaseObserver == observer)
            purchaseObserver = null;
    }

    public static void responseCodeReceived(Context context, final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode)
    {
        // The field is read once into a local, so an unregister between the null check and the
        // post cannot cause a null dereference. The observer may still get this callback after
        // unregistering.
        final PurchaseObserver observer = purchaseObserver;
        if (observer != null)
            observer.post(new Runnable() {
                public void run() { observer.onRequestPurchaseResponse(request, responseCode); }
            });
    }

    public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String itemId,
            final long purchaseTime, final String developerPayload)
    {
        // Only PURCHASED adds coins; CANCELED and REFUNDED leave the pending count unchanged.
        if (purchaseState == Consts.PurchaseState.PURCHASED)
        {
            synchronized (MainMenu.lock)
            {
                // The read, add and save happen under one lock, so two purchases arriving together
                // cannot lose an increment.
                long pending = MainMenu.loadPendingCoinPurchases(MainMenu.lock, context);
                pending += MainMenu.getNumCoinsFromItemId(itemId, context.getPackageName());
                MainMenu.savePendingCoinPurchases(MainMenu.lock, context, pending);
            }
        }
        final PurchaseObserver observer = purchaseObserver;
        if (observer != null)
            observer.post(new Runnable() {
                // The quantity passed to the observer is always 1.
                public void run() { observer.onPurchaseStateChange(purchaseState, itemId, 1, purchaseTime, developerPayload); }
            });
    }
}
