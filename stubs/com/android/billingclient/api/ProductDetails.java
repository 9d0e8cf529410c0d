// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

/** What a product listing carries; the stand-in lists every product asked for. */
public final class ProductDetails
{
    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }

    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails)
    {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    public String getProductId()
    {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return oneTimePurchaseOfferDetails;
    }
}
