// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    public static final class Builder
    {
        private String productType;

        public Builder setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            if (productType == null)
                throw new IllegalArgumentException("no product type set");
            return new QueryPurchasesParams(productType);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    final String productType;

    private QueryPurchasesParams(String productType)
    {
        this.productType = productType;
    }
}
