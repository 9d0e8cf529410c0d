// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** What a purchase record carries; the stand-in's queries return one only for a test's own purchase. */
public class Purchase
{
    public static final class PurchaseState
    {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;
    private final List<String> products;

    Purchase(String purchaseToken, int purchaseState, boolean acknowledged, List<String> products)
    {
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.products = products;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public List<String> getProducts()
    {
        return products;
    }

    /** The older name for the purchased product ids. */
    public ArrayList<String> getSkus()
    {
        return new ArrayList<>(products);
    }
}
