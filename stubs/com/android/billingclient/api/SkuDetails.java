// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

/** What a product listing carries; the stand-in lists every product asked for. */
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
