// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
    public static class Builder
    {
        private List<String> skusList;
        private String type;

        public Builder setSkusList(List<String> skusList)
        {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type)
        {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            if (type == null)
                throw new IllegalArgumentException("no SKU type set");
            if (skusList == null)
                throw new IllegalArgumentException("no SKU list set");
            return new SkuDetailsParams(skusList, type);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    final List<String> skusList;
    /**
     * This stub's BillingClient never reads type. It lists every SKU asked for, whatever its type.
     */
    final String type;

    private SkuDetailsParams(List<String> skusList, String type)
    {
        this.skusList = skusList;
        this.type = type;
    }
}
