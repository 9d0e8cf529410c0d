// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
    public static final class Builder
    {
        private boolean oneTimeProducts = false;

        public Builder enableOneTimeProducts()
        {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build()
        {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts)
    {
        this.oneTimeProducts = oneTimeProducts;
    }
}
