// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves:
// only the members BillingManager calls. Nothing here makes a purchase (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams
{
    public static final class ProductDetailsParams
    {
        public static final class Builder
        {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails)
            {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build()
            {
                if (productDetails == null)
                    throw new IllegalArgumentException("no ProductDetails set");
                return new ProductDetailsParams(productDetails);
            }
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails)
        {
            this.productDetails = productDetails;
        }
    }

    public static final class Builder
    {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public BillingFlowParams build()
        {
            if (skuDetails == null && (productDetailsParamsList == null || productDetailsParamsList.isEmpty()))
                throw new IllegalArgumentException("no product to buy set");
            return new BillingFlowParams(skuDetails, productDetailsParamsList);
        }
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Neither field is ever read by this stub's BillingClient. launchBillingFlow ends any flow on
     * a ready client as USER_CANCELED, whereas Play Billing shows the purchase screen for the
     * product given here.
     */
    final SkuDetails skuDetails;
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(SkuDetails skuDetails, List<ProductDetailsParams> productDetailsParamsList)
    {
        this.skuDetails = skuDetails;
        this.productDetailsParamsList = productDetailsParamsList;
    }
}
