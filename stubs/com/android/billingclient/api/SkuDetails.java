// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

/** The stand-in's queries never return one; it holds what a product listing carries. */
public class SkuDetails
{
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price)
    {
        this.sku = sku;
        this.price = price;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPrice()
    {
        return price;
    }
}
