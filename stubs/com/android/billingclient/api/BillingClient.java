// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client with no store behind it: the connection always sets up, every query on the set-up client
 * answers OK, listing each product asked for (with "-" as its price) and no purchase, and a purchase
 * flow ends cancelled. Callbacks arrive on the main thread, after the call that asked for them has
 * returned.
 */
public class BillingClient
{
    /**
     * The product ids a test's own call has put here; purchase queries report each one as bought
     * (and acknowledged). Nothing else adds to it.
     */
    public static final List<String> purchasedByTest = new CopyOnWriteArrayList<>();

    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class FeatureType
    {
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build()
        {
            if (listener == null)
                throw new IllegalArgumentException("no PurchasesUpdatedListener set");
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts)
                throw new IllegalArgumentException("pending one-time purchases not enabled");
            return new BillingClient(listener);
        }
    }

    /** Nothing here talks to a store, so the context is not kept. */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;
    private volatile boolean ended = false;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        purchasesUpdatedListener = listener;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener)
    {
        mainHandler.post(() -> {
            if (ended)
                return;
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection()
    {
        ended = true;
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature)
    {
        if (!ready)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        if (FeatureType.PRODUCT_DETAILS.equals(feature))
            return new BillingResult(BillingResponseCode.OK);
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener)
    {
        BillingResult result = connectedResult();
        List<Purchase> purchases = new ArrayList<>();
        for (String product : purchasedByTest)
            purchases.add(new Purchase("test:" + product, Purchase.PurchaseState.PURCHASED, true,
                    Collections.singletonList(product)));
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        queryPurchasesAsync(params.productType, listener);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        BillingResult result = connectedResult();
        List<SkuDetails> listed = new ArrayList<>();
        for (String sku : params.skusList)
            listed.add(new SkuDetails(sku, "-"));
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, listed));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
    {
        BillingResult result = connectedResult();
        List<ProductDetails> listed = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
            listed.add(new ProductDetails(product.productId, new ProductDetails.OneTimePurchaseOfferDetails("-")));
        mainHandler.post(() -> listener.onProductDetailsResponse(result, listed));
    }

    /**
     * The flow starts (OK) and ends with the buyer backing out, reported to the client's
     * PurchasesUpdatedListener without any purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        BillingResult result = connectedResult();
        if (result.getResponseCode() == BillingResponseCode.OK)
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return result;
    }

    /** No purchase was ever made here (a test's are acknowledged), so there is none to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        BillingResult result = ready ? new BillingResult(BillingResponseCode.ERROR)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private BillingResult connectedResult()
    {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
