// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    public static final class Builder
    {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            if (purchaseToken == null)
                throw new IllegalArgumentException("no purchase token set");
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }
}
